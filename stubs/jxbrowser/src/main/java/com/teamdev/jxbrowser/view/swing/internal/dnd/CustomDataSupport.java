// Stand-in for the engine's recognition of its own drag and drop flavors (web "custom data").
package com.teamdev.jxbrowser.view.swing.internal.dnd;

import java.awt.datatransfer.DataFlavor;

final class CustomDataSupport {

    /**
     * The parameter the engine marks the flavors of a page's custom drag data with.
     */
    static final String CUSTOM_DATA_PARAMETER = "jxbrowser-custom-data";

    private CustomDataSupport() {
    }

    static boolean isCustomDataFlavor(DataFlavor flavor) {
        return flavor.getParameter(CUSTOM_DATA_PARAMETER) != null;
    }
}
