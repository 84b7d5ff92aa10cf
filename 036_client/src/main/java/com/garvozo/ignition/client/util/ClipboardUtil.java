package com.garvozo.ignition.client.util;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ClipboardUtil {
    private ClipboardUtil() {}
    /**
     * Copy the supplied transferable into the system clipboard.  This method uses the toolkit's
     * <code>getSystemClipboard</code> method to get the running system's clipboard, and then
     * <code>setContents</code> to copy the transferable to it.  If the supplied Transferable
     * is a ClipboardOwner instance then it is passed as the owner to the clipboard.
     * @param data the transferable to copy to the clipboard.
     */
    public static void doCopyTransferableToClipboard(Transferable data) {
        // The owner is notified when it loses the clipboard, which only happens if the data
        // implements ClipboardOwner.
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        if (data instanceof ClipboardOwner) {
            cb.setContents(data, (ClipboardOwner) data);
        } else {
            cb.setContents(data, null);
        }
    }

    public static String doPasteTransferableFromClipboard() {
        return (String) doPasteTransferableFromClipboard(DataFlavor.stringFlavor);
    }

    public static boolean isDataFlavorAvailable(DataFlavor flavor) {
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        return cb.isDataFlavorAvailable(flavor);
    }

    /**
     * Returns null when the flavor is not available. An I/O failure shows an error dialog and also
     * returns null.
     */
    public static Object doPasteTransferableFromClipboard(DataFlavor flavor) {
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable t = cb.getContents(ClipboardUtil.class);
        if (t == null) {
            return null;
        }

        try {
            // An empty clipboard can give null contents, which is handled above.
            return t.getTransferData(flavor);
        }
        catch (UnsupportedFlavorException e) {
            return null;
        }
        catch (IOException e) {
            ErrorUtil.showError(BundleUtil.get().getStringLenient("errors.ClipboardRetrievalError"), e);
            return null;
        }
    }
}
