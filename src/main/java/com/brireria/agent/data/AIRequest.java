package com.brireria.agent.data;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.bukkit.Location;

/**
 * Lombok generates accessors, equals, hashCode, toString, a builder and both constructors, so
 * every field can be set through the builder or setters.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AIRequest {
    
    private UUID requestId;
    private UUID playerId;
    private String playerName;
    private String worldName;
    private Location location;
    private String biome;
    private String timeOfDay;
    private List<String> inventory; // List of item names/types
    private List<String> nearbyEntities; // List of nearby entity types
    private String serverVersion;
    private List<String> permissions; // Relevant permissions
    private String voiceCommand; // Converted text
    private byte[] audioData; // Raw audio data
    private long timestamp;
    private Map<String, Object> additionalContext; // Extensible context
}
