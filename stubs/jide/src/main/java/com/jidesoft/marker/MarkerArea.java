// Stand-in for com.jidesoft.marker.MarkerArea (JIDE, commercial, no registry serves it): the marker stripe of a text.
package com.jidesoft.marker;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * Owns the {@link MarkerStripe} of a text; the stripe is made when first asked for and may be put
 * anywhere beside the text.
 */
public class MarkerArea {

    private final RSyntaxTextArea text;
    private MarkerStripe stripe;

    public MarkerArea(RSyntaxTextArea text) {
        this.text = text;
    }

    public MarkerStripe getMarkerStripe() {
        if (stripe == null) {
            stripe = new MarkerStripe(text);
        }
        return stripe;
    }
}
