package net.minecraft;

/** Stand-in for Minecraft 1.21.1's MessageType (intermediary class_2556) and its Parameters: who sent a chat line. */
public class class_2556 {
    public record class_7602(class_2561 name) {
    }
}
