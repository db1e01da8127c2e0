package net.minecraft;

/** Stand-in for Minecraft 1.21.1's ScoreboardDisplaySlot (intermediary class_8646). */
public enum class_8646 {
    field_45157;

    @Override
    public String toString() {
        return "sidebar";
    }
}
