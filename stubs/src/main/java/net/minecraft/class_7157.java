package net.minecraft;

/** Stand-in for Minecraft 1.21.1's CommandRegistryAccess (intermediary class_7157). */
public interface class_7157 {
}
