package net.minecraft;

/** Stand-in for Minecraft 1.21.1's PlayerAbilities (intermediary class_1656). */
public class class_1656 {
    public boolean field_7478;
    public boolean field_7479;
}
