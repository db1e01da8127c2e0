package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft 1.21.1's ServerCommandSource (intermediary class_2168): who runs a command. */
public class class_2168 {
    private final MinecraftServer server;
    private final class_1297 entity;

    public class_2168(MinecraftServer server, class_1297 entity) {
        this.server = server;
        this.entity = entity;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3218 method_9225() {
        return entity instanceof class_3222 player ? player.method_51469() : server.method_30002();
    }

    public boolean method_9259(int level) {
        // Non-player sources never pass here, unlike Minecraft, where the server console has level
        // 4.
        return entity instanceof class_3222 player && player.permissionLevel >= level;
    }

    public class_3222 method_44023() {
        return entity instanceof class_3222 player ? player : null;
    }

    public void method_45068(class_2561 message) {
        entity.method_43496(message);
    }
}
