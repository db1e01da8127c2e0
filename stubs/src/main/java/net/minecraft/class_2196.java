package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

/** Stand-in for Minecraft 1.21.1's MessageArgumentType (intermediary class_2196): the rest of the line. */
public class class_2196 implements ArgumentType<String> {
    public static class_2196 method_9340() {
        return new class_2196();
    }

    public static class_2561 method_9339(CommandContext<class_2168> context, String name) {
        return class_2561.method_43470(context.getArgument(name, String.class));
    }

    @Override
    public String parse(StringReader reader) {
        // Taken verbatim, unlike Minecraft, which also expands entity selectors for permitted
        // sources.
        String rest = reader.getRemaining();
        reader.setCursor(reader.getCursor() + rest.length());
        return rest;
    }
}
