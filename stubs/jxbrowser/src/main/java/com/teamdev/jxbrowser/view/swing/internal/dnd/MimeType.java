// Stand-in for the engine's MIME type of drag and drop data.
package com.teamdev.jxbrowser.view.swing.internal.dnd;

import java.awt.datatransfer.DataFlavor;
import java.util.Locale;

final class MimeType {

    private final String primaryType;
    private final String subType;

    private MimeType(String primaryType, String subType) {
        this.primaryType = primaryType;
        this.subType = subType;
    }

    /**
     * @param mimeType e.g. "text/uri-list"
     */
    static MimeType newInstance(String mimeType) {
        String[] parts = mimeType.split("/", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Not a MIME type: " + mimeType);
        }
        return new MimeType(parts[0].trim().toLowerCase(Locale.ROOT), parts[1].split(";")[0].trim().toLowerCase(Locale.ROOT));
    }

    /**
     * @return whether the flavor carries data of this type (its parameters aside)
     */
    boolean matches(DataFlavor flavor) {
        return primaryType.equalsIgnoreCase(flavor.getPrimaryType()) && subType.equalsIgnoreCase(flavor.getSubType());
    }

    @Override
    public String toString() {
        return primaryType + "/" + subType;
    }
}
