package net.minecraft;

/** Stand-in for Minecraft 1.21.1's PlayerListHeaderS2CPacket (intermediary class_2772): the tab list's header and footer. */
public record class_2772(class_2561 header, class_2561 footer) implements class_2596<Object> {
    @Override
    public String toString() {
        return "tab list header '" + header.getString() + "' footer '" + footer.getString().replace("\n", " / ") + "'";
    }
}
