package net.minecraft;

/** Stand-in for Minecraft 1.21.1's ScoreboardObjectiveUpdateS2CPacket (intermediary class_2751); mode 0 adds. */
public record class_2751(class_266 objective, int mode) implements class_2596<Object> {
    @Override
    public String toString() {
        return "objective " + objective.name() + " '" + objective.displayName().getString() + "' mode " + mode;
    }
}
