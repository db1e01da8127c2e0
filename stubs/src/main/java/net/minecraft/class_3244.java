package net.minecraft;

/** Stand-in for Minecraft 1.21.1's ServerPlayNetworkHandler (intermediary class_3244, with sendPacket of class_8609): packets are shown to the player. */
public class class_3244 {
    public final class_3222 field_14140;

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }

    public void method_14364(class_2596<?> packet) {
        field_14140.show("packet: " + packet);
    }
}
