package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LocationTreePanelTest {

    /** The tag diagnostics' location tree loads its designer icon (and its selected form) as it opens. */
    @Test
    void designerIconLoads() {
        assertEquals(16, LocationTreePanel.Companion.getDESIGNER_ICON().getIconWidth());
    }
}
