package net.minecraft;

/** Stand-in for Minecraft 1.21.1's SlotActionType (intermediary class_1713): PICKUP, the plain click, and QUICK_MOVE, the shift-click. */
public enum class_1713 { field_7790, field_7794 }
