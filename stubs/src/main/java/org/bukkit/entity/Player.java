// Stand-in for the Bukkit/Paper API (no registry here serves it): only the members this plug-in calls.
package org.bukkit.entity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * One online player. Whatever reaches the player (messages, opened inventories) is kept in
 * getMessages and handed to the output the server sets, so a console or a test can read it.
 */
public class Player extends HumanEntity implements CommandSender {
    private final UUID uniqueId;
    private final String name;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Inventory enderChest = new Inventory(InventoryType.ENDER_CHEST, 27, "Ender Chest");
    private final Consumer<String> output;
    private volatile boolean op;
    private volatile Inventory openInventory;

    public Player(UUID uniqueId, String name, Location location, Consumer<String> output) {
        super(location);
        this.uniqueId = uniqueId;
        this.name = name;
        this.output = output;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // plugin.yml gives the plug-in's permissions to ops only.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        output.accept(message);
    }

    public List<String> getMessages() {
        return messages;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public java.util.Collection<PotionEffect> getActivePotionEffects() {
        return effects.values();
    }

    public Inventory getOpenInventory() {
        return openInventory;
    }

    /** Opening a window closes the one open before, with its close event. */
    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
        StringBuilder shown = new StringBuilder("[inventory] " + inventory.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                shown.append("\n  ").append(slot).append(": ").append(inventory.getItem(slot).describe());
            }
        }
        output.accept(shown.toString());
    }

    public void closeInventory() {
        Inventory closed = openInventory;
        if (closed != null) {
            openInventory = null;
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, closed));
        }
    }
}
