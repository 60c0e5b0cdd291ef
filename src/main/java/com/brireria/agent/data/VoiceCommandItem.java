package com.brireria.agent.data;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VoiceCommandItem {
    
    // Internal metadata UUID
    private UUID itemId;
    
    // UUID of the player who owns this Voice Command Block
    private UUID ownerId;
    
    // Number of uses in current cooldown session
    private int sessionUses;
    
    // Total uses across all sessions
    private int totalUses;
    
    // Timestamp when cooldown ends (0 if not in cooldown)
    private long cooldownUntil;
    
    // Timestamp when the item was created
    private long createdAt;
    
    // Whether the item has been destroyed
    private boolean destroyed;
}
