package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.geysermc.cumulus.response.CustomFormResponse;

/** Stand-in for Cumulus's CustomForm: a title and components (labels and text inputs). */
public final class CustomForm implements Form {
    private final Builder builder;

    private CustomForm(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String title() {
        return builder.title;
    }

    /** Each input takes the next word of the answer, or its default text; a label answers null. */
    @Override
    public void handle(String answer) {
        if (answer == null) {
            if (builder.closedOrInvalid != null) builder.closedOrInvalid.run();
            return;
        }
        String[] words = answer.isBlank() ? new String[0] : answer.trim().split("\\s+");
        List<String> values = new ArrayList<>();
        int next = 0;
        for (String[] component : builder.components) {
            values.add(component[0].equals("label") ? null : next < words.length ? words[next++] : component[3]);
        }
        if (builder.valid != null) builder.valid.accept(new CustomFormResponse(values));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(builder.title);
        for (String[] component : builder.components) {
            text.append(" | ").append(component[0].equals("label") ? component[1] : "input " + component[1] + " [" + component[2] + "]");
        }
        return text.toString().replace("\n", " / ");
    }

    public static final class Builder {
        private String title = "";
        private final List<String[]> components = new ArrayList<>();
        private Consumer<CustomFormResponse> valid;
        private Runnable closedOrInvalid;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder label(String text) {
            components.add(new String[] {"label", text});
            return this;
        }

        public Builder input(String text, String placeholder, String defaultText) {
            components.add(new String[] {"input", text, placeholder, defaultText});
            return this;
        }

        public Builder validResultHandler(Consumer<CustomFormResponse> handler) {
            this.valid = handler;
            return this;
        }

        public Builder closedOrInvalidResultHandler(Runnable handler) {
            this.closedOrInvalid = handler;
            return this;
        }

        public CustomForm build() {
            return new CustomForm(this);
        }
    }
}
