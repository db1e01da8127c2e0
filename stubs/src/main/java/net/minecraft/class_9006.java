package net.minecraft;

/** Stand-in for Minecraft 1.21.1's ScoreboardScoreResetS2CPacket (intermediary class_9006). */
public record class_9006(String scoreHolderName, String objectiveName) implements class_2596<Object> {
    @Override
    public String toString() {
        return "score reset " + objectiveName + " '" + scoreHolderName + "'";
    }
}
