/*
 * Carries a score update; prints it briefly.
 */
package net.minecraft;

import java.util.Optional;

/** Stand-in for Minecraft 1.21.1's ScoreboardScoreUpdateS2CPacket (intermediary class_2757). */
public record class_2757(String scoreHolderName, String objectiveName, int score, Optional<class_2561> display, Optional<class_9022> numberFormat) implements class_2596<Object> {
    @Override
    public String toString() {
        return "score " + objectiveName + " '" + scoreHolderName + "' = " + score;
    }
}
