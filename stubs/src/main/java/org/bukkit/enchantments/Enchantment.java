// Stand-in for the Bukkit/Paper API (no registry here serves it): only the members this plug-in calls.
package org.bukkit.enchantments;

import java.util.Map;

public final class Enchantment {
    public static final Enchantment UNBREAKING = new Enchantment("UNBREAKING");
    private static final Map<String, Enchantment> BY_NAME = Map.of(UNBREAKING.name, UNBREAKING);

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    /** Current names only; the older DURABILITY name is gone, as in recent servers. */
    public static Enchantment getByName(String name) {
        return name == null ? null : BY_NAME.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
