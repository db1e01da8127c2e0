/*
 * Registers each named item into the item registry as it loads; only these items exist in this
 * stub, so other ids resolve to air.
 */
package net.minecraft;

/** Stand-in for Minecraft 1.21.1's Items (intermediary class_1802): air and the items the mod names. */
public class class_1802 {
    public static final class_1792 field_8162 = register("air");
    public static final class_1792 field_8054 = register("gunpowder");
    public static final class_1792 field_8077 = register("barrier");
    public static final class_1792 field_8085 = register("cyan_stained_glass_pane");
    public static final class_1792 field_8106 = register("chest");
    public static final class_1792 field_8137 = register("nether_star");
    public static final class_1792 field_8153 = register("feather");
    public static final class_1792 field_8196 = register("light_blue_stained_glass_pane");
    public static final class_1792 field_8239 = register("hopper");
    public static final class_1792 field_8251 = register("compass");
    public static final class_1792 field_8407 = register("paper");
    public static final class_1792 field_8529 = register("book");
    public static final class_1792 field_8542 = register("bedrock");
    public static final class_1792 field_8557 = register("clock");
    public static final class_1792 field_8575 = register("player_head");
    public static final class_1792 field_8634 = register("ender_pearl");
    public static final class_1792 field_8687 = register("emerald");
    public static final class_1792 field_8695 = register("gold_ingot");
    public static final class_1792 field_8739 = register("purple_stained_glass_pane");
    public static final class_1792 field_8789 = register("red_bed");
    public static final class_1792 field_8871 = register("gray_stained_glass_pane");

    private static class_1792 register(String id) {
        return class_7923.field_41178.register(id, new class_1792());
    }
}
