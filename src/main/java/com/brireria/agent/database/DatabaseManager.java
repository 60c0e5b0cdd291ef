package com.brireria.agent.database;

import com.brireria.agent.VoiceCommandAgent;
import com.brireria.agent.data.VoiceCommandItem;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * Stores Voice Command Block records in an SQLite file in the plugin's data folder, one row per
 * item ID.
 */
public class DatabaseManager {

    private final VoiceCommandAgent plugin;
    private Connection connection;

    public DatabaseManager(VoiceCommandAgent plugin) {
        this.plugin = plugin;
    }

    public boolean initialize() {
        try {
            File folder = plugin.getDataFolder();
            if (!folder.exists() && !folder.mkdirs()) {
                plugin.getLogger().severe("Could not create plugin data folder: " + folder);
                return false;
            }
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "data.db").getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS voice_items ("
                        + "item_id TEXT PRIMARY KEY, owner_id TEXT, session_uses INTEGER NOT NULL, "
                        + "total_uses INTEGER NOT NULL, cooldown_until INTEGER NOT NULL, "
                        + "created_at INTEGER NOT NULL, destroyed INTEGER NOT NULL)");
            }
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Database error: " + e.getMessage());
            return false;
        }
    }

    public synchronized VoiceCommandItem getItem(UUID itemId) {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM voice_items WHERE item_id = ?")) {
            statement.setString(1, itemId.toString());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return null;
                }
                String owner = result.getString("owner_id");
                return new VoiceCommandItem(itemId, owner == null ? null : UUID.fromString(owner),
                        result.getInt("session_uses"), result.getInt("total_uses"),
                        result.getLong("cooldown_until"), result.getLong("created_at"),
                        result.getInt("destroyed") != 0);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not load item " + itemId + ": " + e.getMessage());
            return null;
        }
    }

    public synchronized void saveItem(VoiceCommandItem item) {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT OR REPLACE INTO voice_items (item_id, owner_id, session_uses, total_uses, "
                        + "cooldown_until, created_at, destroyed) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, item.getItemId().toString());
            statement.setString(2, item.getOwnerId() == null ? null : item.getOwnerId().toString());
            statement.setInt(3, item.getSessionUses());
            statement.setInt(4, item.getTotalUses());
            statement.setLong(5, item.getCooldownUntil());
            statement.setLong(6, item.getCreatedAt());
            statement.setInt(7, item.isDestroyed() ? 1 : 0);
            statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not save item " + item.getItemId() + ": " + e.getMessage());
        }
    }

    public synchronized void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not close database: " + e.getMessage());
        }
    }
}
