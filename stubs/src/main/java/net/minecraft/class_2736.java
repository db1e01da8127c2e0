package net.minecraft;

/** Stand-in for Minecraft 1.21.1's ScoreboardDisplayS2CPacket (intermediary class_2736). */
public record class_2736(class_8646 slot, class_266 objective) implements class_2596<Object> {
    @Override
    public String toString() {
        return "display " + slot + ": " + objective.name();
    }
}
