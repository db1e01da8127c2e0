package net.minecraft;

/** Stand-in for Minecraft 1.21.1's ItemConvertible (intermediary class_1935). */
public interface class_1935 {
    class_1792 method_8389();
}
