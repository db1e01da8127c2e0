package org.geysermc.geyser.api;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import org.geysermc.cumulus.form.Form;

/** Stand-in for the Geyser API: which players joined as Bedrock, and the form each one has open. */
public final class GeyserApi {
    private static final GeyserApi API = new GeyserApi();
    private final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Form> openForms = new ConcurrentHashMap<>();
    /** How the host shows a player a form that was sent. */
    public volatile BiConsumer<UUID, Form> formSent = (uuid, form) -> { };

    public static GeyserApi api() {
        return API;
    }

    public boolean isBedrockPlayer(UUID uuid) {
        return bedrockPlayers.contains(uuid);
    }

    public boolean sendForm(UUID uuid, Form form) {
        if (!isBedrockPlayer(uuid)) return false;
        openForms.put(uuid, form);
        formSent.accept(uuid, form);
        return true;
    }

    /** A player connects (bedrock or not) or, with false, leaves; either way no form is open. */
    public void connect(UUID uuid, boolean bedrock) {
        openForms.remove(uuid);
        if (bedrock) bedrockPlayers.add(uuid);
        else bedrockPlayers.remove(uuid);
    }

    /** The form the player answers now; it is no longer open. */
    public Form takeForm(UUID uuid) {
        return openForms.remove(uuid);
    }
}
