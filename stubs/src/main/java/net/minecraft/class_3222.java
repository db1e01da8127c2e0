/*
 * Derives the offline-mode UUID from the name and starts the player in the server's overworld at 0
 * 64 0; method_43496 goes through show, so chat lands in received too.
 */
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft 1.21.1's ServerPlayerEntity (intermediary class_3222): an offline-mode player; what it receives is printed and kept. */
public class class_3222 extends class_1657 {
    public final class_3244 field_13987 = new class_3244(this);
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public int permissionLevel;
    private final String ip;
    private class_3218 world;

    public class_3222(MinecraftServer server, String name, String ip) {
        super(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.ip = ip;
        this.world = server.method_30002();
        setPos(0, 64, 0);
    }

    @Override
    public void show(String line) {
        received.add(line);
        method_5682().print(method_5477().getString() + " " + line);
    }

    @Override
    public void method_43496(class_2561 message) {
        show("chat: " + message);
    }

    public String method_14209() {
        return ip;
    }

    /** Teleports; into another dimension the player is loaded into that world anew, which fires ENTITY_LOAD. */
    public void method_14251(class_3218 world, double x, double y, double z, float yaw, float pitch) {
        class_3218 from = this.world;
        this.world = world;
        setPos(x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
        show("teleported to " + x + " " + y + " " + z + " in " + world);
        if (world != from) ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(this, world);
    }

    public class_3218 method_51469() {
        return world;
    }
}
