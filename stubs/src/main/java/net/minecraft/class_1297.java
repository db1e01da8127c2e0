package net.minecraft;

import java.util.UUID;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft 1.21.1's Entity (intermediary class_1297): identity, position and rotation on a server. */
public class class_1297 {
    private final MinecraftServer server;
    private final UUID uuid;
    private final String name;
    protected double x, y, z;
    protected float yaw, pitch;

    public class_1297(MinecraftServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** What this entity is told or shown; only players receive anything. */
    public void show(String line) {
    }

    public void method_43496(class_2561 message) {
    }

    public class_2168 method_5671() {
        return new class_2168(server, this);
    }

    public MinecraftServer method_5682() {
        return server;
    }

    public void method_5783(class_3414 sound, float volume, float pitch) {
        // Only shown to this entity, ignoring volume and pitch, unlike Minecraft, which plays it
        // in the world for nearby players.
        show("sound: " + sound.id());
    }

    public boolean method_7325() {
        return false;
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }
}
