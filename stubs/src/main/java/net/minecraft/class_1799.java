package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** Stand-in for Minecraft 1.21.1's ItemStack (intermediary class_1799): an item, a count and data components. */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);
    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item.method_8389();
        this.count = count;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public boolean method_7960() {
        return item == class_1802.field_8162 || count <= 0;
    }

    /** split: takes up to amount items out of this stack into a new one. */
    public class_1799 method_7971(int amount) {
        int taken = Math.min(amount, method_7947());
        class_1799 part = new class_1799(item, taken);
        part.components.putAll(components);
        count -= taken;
        return part;
    }

    public boolean method_31574(class_1792 other) {
        return method_7909() == other;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) {
        return (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    @Override
    public String toString() {
        // Minecraft prints only the count and item; this also adds the custom name and lore.
        class_2561 name = method_57824(class_9334.field_49631);
        class_9290 lore = method_57824(class_9334.field_49632);
        return method_7909() + " x" + method_7947() + (name == null ? "" : " \"" + name.getString() + "\"")
                + (lore == null ? "" : " lore: " + lore.lines().stream().map(class_2561::getString).collect(Collectors.joining(" | ")));
    }
}
