package net.minecraft;

/** Stand-in for Minecraft 1.21.1's GenericContainerScreenHandler (intermediary class_1707): a chest of rows x 9 slots, then the player's 36. */
public class class_1707 extends class_1703 {
    private final class_1263 inventory;
    private final int rows;

    public class_1707(class_3917<?> type, int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(type, syncId);
        this.inventory = inventory;
        this.rows = rows;
    }

    public class_1263 method_7629() {
        return inventory;
    }

    public int method_17388() {
        return rows;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }
}
