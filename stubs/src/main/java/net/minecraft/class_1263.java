package net.minecraft;

/** Stand-in for Minecraft 1.21.1's Inventory (intermediary class_1263), with Clearable's clear. */
public interface class_1263 {
    class_1799 method_5438(int slot);

    int method_5439();

    void method_5447(int slot, class_1799 stack);

    void method_5448();
}
