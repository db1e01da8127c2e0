package org.geysermc.cumulus.form;

/** Stand-in for Cumulus's Form: a Bedrock form that the client answers. */
public interface Form {
    String title();

    /** The client's answer: a button number (simple form) or the inputs, one word each (custom form); null when closed. */
    void handle(String answer);
}
