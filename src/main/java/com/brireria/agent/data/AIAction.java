package com.brireria.agent.data;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AIAction {

    // Action type, e.g. give_item or set_time
    private String type;

    // Parameters of the action, values as text, numbers or booleans
    private Map<String, Object> parameters;
}
