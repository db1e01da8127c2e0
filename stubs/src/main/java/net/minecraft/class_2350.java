package net.minecraft;

/** Stand-in for Minecraft 1.21.1's Direction (intermediary class_2350): UP, the face the stand-in server attacks. */
public enum class_2350 { field_11036 }
