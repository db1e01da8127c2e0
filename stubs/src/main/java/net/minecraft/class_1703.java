package net.minecraft;

/** Stand-in for Minecraft 1.21.1's ScreenHandler (intermediary class_1703). The stand-in keeps no cursor stack, so a plain click moves nothing. */
public abstract class class_1703 {
    public final int field_7763;

    protected class_1703(class_3917<?> type, int syncId) {
        this.field_7763 = syncId;
    }

    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
    }

    public abstract boolean method_7597(class_1657 player);
}
