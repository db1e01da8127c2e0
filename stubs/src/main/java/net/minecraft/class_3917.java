package net.minecraft;

/** Stand-in for Minecraft 1.21.1's ScreenHandlerType (intermediary class_3917): the generic chests of 3, 4 and 6 rows. */
public class class_3917<T extends class_1703> {
    public static final class_3917<class_1707> field_17326 = new class_3917<>();
    public static final class_3917<class_1707> field_18666 = new class_3917<>();
    public static final class_3917<class_1707> field_17327 = new class_3917<>();
}
