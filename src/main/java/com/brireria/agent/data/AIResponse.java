package com.brireria.agent.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AIResponse {

    private boolean success;

    // Text shown to the player
    private String message;

    // Reason the request failed
    private String error;

    private List<AIAction> actions;
}
