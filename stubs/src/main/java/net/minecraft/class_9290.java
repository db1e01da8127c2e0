package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft 1.21.1's LoreComponent (intermediary class_9290). */
public record class_9290(List<class_2561> lines) {
}
