package net.minecraft;

/** Stand-in for Minecraft 1.21.1's Registries (intermediary class_7923): the item registry, filled by class_1802. */
public class class_7923 {
    public static final class_7922<class_1792> field_41178 = new class_7922<>("air");

    static {
        try {
            Class.forName("net.minecraft.class_1802");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
