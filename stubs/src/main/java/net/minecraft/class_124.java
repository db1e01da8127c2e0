package net.minecraft;

/** Stand-in for Minecraft 1.21.1's Formatting (intermediary class_124): the colours and styles the mod uses, with their § codes. */
public enum class_124 {
    field_1054('e'), field_1060('a'), field_1061('c'), field_1065('6'), field_1067('l'),
    field_1068('f'), field_1075('b'), field_1076('d'), field_1080('7');

    public final char code;

    class_124(char code) { this.code = code; }
}
