package net.minecraft;

/** Stand-in for Minecraft 1.21.1's SlotActionType (intermediary class_1713): PICKUP, the plain click. */
public enum class_1713 { field_7790 }
