package net.minecraft;

/** Stand-in for Minecraft 1.21.1's World (intermediary class_1937); the stand-in server has no blocks. */
public class class_1937 {
}
