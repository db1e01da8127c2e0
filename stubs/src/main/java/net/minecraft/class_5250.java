package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

/** Stand-in for Minecraft 1.21.1's MutableText (intermediary class_5250): a literal with formatting and a style. */
public class class_5250 implements class_2561 {
    private final String string;
    public final List<class_124> formatting = new ArrayList<>();
    public class_2583 style = class_2583.field_24360;

    class_5250(String string) {
        this.string = string;
    }

    public class_5250 method_27692(class_124 formatting) {
        // Formatting is only collected, unlike Minecraft, which folds it into the style; here the
        // style holds just a click event.
        this.formatting.add(formatting);
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        formatting.addAll(Arrays.asList(formattings));
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return style.clickEvent() == null ? string : string + " (click: " + style.clickEvent().value() + ")";
    }
}
