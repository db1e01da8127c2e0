package net.minecraft;

/** Stand-in for Minecraft 1.21.1's ScoreboardObjective (intermediary class_266): a name and a display name. */
public record class_266(String name, class_2561 displayName) {
}
