package net.minecraft;

import java.util.Arrays;

/** Stand-in for Minecraft 1.21.1's SimpleInventory (intermediary class_1277): a fixed row of stacks. */
public class class_1277 implements class_1263 {
    private final class_1799[] stacks;

    public class_1277(int size) {
        stacks = new class_1799[size];
        method_5448();
    }

    @Override
    public class_1799 method_5438(int slot) {
        // An out-of-range slot throws here, unlike SimpleInventory, which returns the empty stack.
        return stacks[slot];
    }

    @Override
    public int method_5439() {
        return stacks.length;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        stacks[slot] = stack;
    }

    @Override
    public void method_5448() {
        Arrays.fill(stacks, class_1799.field_8037);
    }
}
