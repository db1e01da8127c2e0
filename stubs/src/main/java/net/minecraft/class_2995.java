package net.minecraft;

/** Stand-in for Minecraft 1.21.1's ServerScoreboard (intermediary class_2995). */
public class class_2995 extends class_269 {
}
