package net.minecraft;

import java.util.OptionalInt;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft 1.21.1's PlayerEntity (intermediary class_1657, with LivingEntity's hands and health): a survival player. */
public abstract class class_1657 extends class_1297 {
    public class_1703 field_7512;
    public String screenTitle;
    private final class_1661 inventory = new class_1661(this);
    private final class_1656 abilities = new class_1656();
    private int nextSyncId;

    protected class_1657(MinecraftServer server, UUID uuid, String name) {
        super(server, uuid, name);
    }

    public class_1799 method_5998(class_1268 hand) {
        // The off hand is always empty here, unlike Minecraft, which returns its stack.
        return hand == class_1268.field_5808 ? method_6047() : class_1799.field_8037;
    }

    public float method_6032() {
        // Fixed at 20, unlike Minecraft, which returns the current health.
        return 20.0f;
    }

    public class_1799 method_6047() {
        return inventory.method_5438(inventory.field_7545);
    }

    public boolean method_7337() {
        return false;
    }

    public void method_7346() {
        if (field_7512 == null) return;
        field_7512 = null;
        show("screen closed: " + screenTitle);
    }

    public void method_7355() {
        show("abilities: allowFlying=" + abilities.field_7478 + " flying=" + abilities.field_7479);
    }

    public OptionalInt method_17355(class_3908 factory) {
        if (field_7512 != null) method_7346();
        nextSyncId = nextSyncId % 100 + 1;
        field_7512 = factory.createMenu(nextSyncId, inventory, this);
        screenTitle = factory.method_5476().getString();
        show("screen opened: " + screenTitle);
        return OptionalInt.of(nextSyncId);
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public class_1656 method_31549() {
        return abilities;
    }
}
