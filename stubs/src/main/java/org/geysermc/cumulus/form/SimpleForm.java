package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import org.geysermc.cumulus.response.SimpleFormResponse;

/** Stand-in for Cumulus's SimpleForm: a title, content and buttons. */
public final class SimpleForm implements Form {
    private final Builder builder;

    private SimpleForm(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String title() {
        return builder.title;
    }

    @Override
    public void handle(String answer) {
        int id = answer != null && answer.matches("\\d{1,3}") ? Integer.parseInt(answer) : -1;
        if (id >= 0 && id < builder.buttons.size()) {
            if (builder.valid != null) builder.valid.accept(this, new SimpleFormResponse(id));
        } else if (builder.closedOrInvalid != null) {
            builder.closedOrInvalid.run();
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(builder.title + " | " + builder.content);
        for (int i = 0; i < builder.buttons.size(); i++) text.append(" | [").append(i).append("] ").append(builder.buttons.get(i));
        return text.toString().replace("\n", " / ");
    }

    public static final class Builder {
        private String title = "";
        private String content = "";
        private final List<String> buttons = new ArrayList<>();
        private BiConsumer<SimpleForm, SimpleFormResponse> valid;
        private Runnable closedOrInvalid;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder button(String text) {
            buttons.add(text);
            return this;
        }

        public Builder validResultHandler(BiConsumer<SimpleForm, SimpleFormResponse> handler) {
            this.valid = handler;
            return this;
        }

        public Builder closedOrInvalidResultHandler(Runnable handler) {
            this.closedOrInvalid = handler;
            return this;
        }

        public SimpleForm build() {
            return new SimpleForm(this);
        }
    }
}
