package net.minecraft;

/** Stand-in for Minecraft 1.21.1's PlayerInventory (intermediary class_1661): 36 slots, 0-8 the hotbar, and the selected one. */
public class class_1661 extends class_1277 {
    public final class_1657 field_7546;
    public int field_7545;

    public class_1661(class_1657 player) {
        super(36);
        this.field_7546 = player;
    }

    /** offerOrDrop: into the first empty slot, else dropped at the player's feet. */
    public void method_7398(class_1799 stack) {
        for (int i = 0; i < method_5439(); i++) {
            if (method_5438(i).method_7960()) {
                method_5447(i, stack);
                return;
            }
        }
        field_7546.show("dropped: " + stack);
    }
}
