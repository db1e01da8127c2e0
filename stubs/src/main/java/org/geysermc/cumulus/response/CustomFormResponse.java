package org.geysermc.cumulus.response;

import java.util.List;

/** Stand-in for Cumulus's CustomFormResponse: one value per component, labels included (as null). */
public final class CustomFormResponse {
    private final List<String> values;

    public CustomFormResponse(List<String> values) {
        this.values = values;
    }

    public String asInput(int index) {
        return values.get(index);
    }
}
