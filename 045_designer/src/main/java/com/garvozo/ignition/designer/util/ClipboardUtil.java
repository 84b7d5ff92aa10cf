package com.garvozo.ignition.designer.util;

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
	
	private ClipboardUtil() {
	}

	/**
	 * Copy the specified Transferable on to the system clipboard.
	 * <p>Proxies the Toolkit.getDefaultToolkit().getSystemClipboard() and
	 * clipboard.setContents(Transferable, ClipboardOwner) methods.
	 * 
	 * @param data  The Transferable to copy to the clipboard.
	 */
	public static void doCopyTransferableToClipboard(Transferable data) {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		// When the data is its own ClipboardOwner it is registered as owner, so it is told when
		// another copy replaces it; other data is placed with no owner.
		if (data instanceof ClipboardOwner)
			cb.setContents(data, (ClipboardOwner)data);
		else
			cb.setContents(data, null);
	}

	public static String doPasteTransferableFromClipboard() {
		// The cast can only fail if the string flavor returns a non-String; a null result (flavor
		// missing or read error) passes through as null.
		return (String)doPasteTransferableFromClipboard(DataFlavor.stringFlavor); 
	}

	public static boolean isDataFlavorAvailable(DataFlavor flavor) {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		return cb.isDataFlavorAvailable(flavor);
	}
	
	public static Object doPasteTransferableFromClipboard(DataFlavor flavor) {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		// The contents can be null when the clipboard is empty, in which case null is returned.
		Transferable t = cb.getContents(ClipboardUtil.class);
		if (t == null)
			return null;
		try {
			return t.getTransferData(flavor);
		}
		catch (UnsupportedFlavorException e) { return null; /* Do nothing.  This is expected */ }
		catch (IOException ioe) {
			// An I/O failure is reported to the user and then falls through to return null, so
			// callers cannot tell it apart from a missing flavor.
			ErrorUtil.showError(
					BundleUtil.get().getStringLenient("errors.ClipboardRetrievalError"), ioe); //$NON-NLS-1$
		}
		return null;
	}
	
	
}
