package net.minecraft;

/** Stand-in for Minecraft 1.21.1's GenericContainerScreenHandler (intermediary class_1707): a chest of rows x 9 slots, then the player's 36. */
public class class_1707 extends class_1703 {
    private final class_1263 inventory;
    private final class_1661 playerInventory;
    private final int rows;

    public class_1707(class_3917<?> type, int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(type, syncId);
        this.inventory = inventory;
        this.playerInventory = playerInventory;
        this.rows = rows;
    }

    public class_1263 method_7629() {
        return inventory;
    }

    public int method_17388() {
        return rows;
    }

    /** quickMove: a chest slot's stack goes to the player's first empty slot, a player's stack (main slots, then the hotbar) to the chest's. */
    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        int chest = rows * 9;
        class_1263 from = slot < chest ? inventory : playerInventory;
        class_1263 to = slot < chest ? playerInventory : inventory;
        int index = slot < chest ? slot : (slot - chest + 9) % 36;
        class_1799 stack = from.method_5438(index);
        for (int i = 0; i < to.method_5439(); i++) {
            if (to.method_5438(i).method_7960()) {
                to.method_5447(i, stack);
                from.method_5447(index, class_1799.field_8037);
                return stack;
            }
        }
        return class_1799.field_8037;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }
}
