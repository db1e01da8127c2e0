package net.minecraft;

/** Stand-in for Minecraft 1.21.1's ComponentType (intermediary class_9331): a key of an item stack's data. */
public record class_9331<T>(String id) {
}
