package net.minecraft;

/** Stand-in for Minecraft 1.21.1's DataComponentTypes (intermediary class_9334): custom name and lore. */
public class class_9334 {
    public static final class_9331<class_2561> field_49631 = new class_9331<>("custom_name");
    public static final class_9331<class_9290> field_49632 = new class_9331<>("lore");
}
