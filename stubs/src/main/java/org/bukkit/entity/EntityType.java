// Stand-in for the Bukkit/Paper API (no registry here serves it): only the members this plug-in calls.
package org.bukkit.entity;

public enum EntityType {
    PIG, COW, SHEEP, CHICKEN, HORSE, WOLF, CAT, VILLAGER, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN
}
