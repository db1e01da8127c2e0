package net.minecraft;

/** Stand-in for Minecraft 1.21.1's Packet (intermediary class_2596): what the server sends a player. */
public interface class_2596<T> {
}
