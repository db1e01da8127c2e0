package net.minecraft;

/** Stand-in for Minecraft 1.21.1's ScreenHandler (intermediary class_1703). The stand-in keeps no cursor stack, so a plain click moves nothing; a shift-click moves the slot's stack by quickMove. */
public abstract class class_1703 {
    public final int field_7763;

    protected class_1703(class_3917<?> type, int syncId) {
        this.field_7763 = syncId;
    }

    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        if (actionType == class_1713.field_7794) method_7601(player, slotIndex);
    }

    public abstract class_1799 method_7601(class_1657 player, int slot);

    public abstract boolean method_7597(class_1657 player);
}
