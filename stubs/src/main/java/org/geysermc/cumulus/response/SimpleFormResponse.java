package org.geysermc.cumulus.response;

/** Stand-in for Cumulus's SimpleFormResponse: the button clicked. */
public record SimpleFormResponse(int clickedButtonId) {
}
