package net.minecraft;

/** Stand-in for Minecraft 1.21.1's ServerWorld (intermediary class_3218). */
public class class_3218 extends class_1937 {
}
