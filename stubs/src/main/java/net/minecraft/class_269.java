package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft 1.21.1's Scoreboard (intermediary class_269): objectives by name. */
public class class_269 {
    private final Map<String, class_266> objectives = new HashMap<>();

    public class_266 method_1168(String name, class_274 criterion, class_2561 displayName, class_274.class_275 renderType, boolean displayAutoUpdate, class_9022 numberFormat) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        // Criterion, render type, auto-update and number format are ignored, unlike Minecraft.
        class_266 objective = new class_266(name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    public class_266 method_1170(String name) {
        return objectives.get(name);
    }
}
