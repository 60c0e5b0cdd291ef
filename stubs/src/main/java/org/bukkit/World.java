// Stand-in for the Bukkit/Paper API (no registry here serves it): only the members this plug-in calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/** A world of blocks (air where none was set), with time, weather and spawned entities. */
public class World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private volatile long time;
    private volatile boolean storm;
    private volatile boolean thundering;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) {
            blocks.remove(List.of(x, y, z));
        } else {
            blocks.put(List.of(x, y, z), type);
        }
    }

    public int getBlockCount() {
        return blocks.size();
    }

    /**
     * Bukkit reports the time of day, kept within 0 to 23999, while this stub returns whatever
     * setTime stored, without wrapping.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = new Entity(type, new Location(this, location.getX(), location.getY(), location.getZ()));
        entities.add(entity);
        return entity;
    }

    /**
     * Only entities spawned through spawnEntity appear here, while Bukkit's list also includes the
     * players in the world.
     */
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }
}
