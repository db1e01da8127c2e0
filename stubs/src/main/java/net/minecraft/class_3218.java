package net.minecraft;

/** Stand-in for Minecraft 1.21.1's ServerWorld (intermediary class_3218): one dimension, known by its id. */
public class class_3218 extends class_1937 {
    public final String id;

    public class_3218(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
