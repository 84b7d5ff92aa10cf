/*
 * Combines several Transferables into one, so a single drag or clipboard payload offers every
 * flavor any of them offers. Each query is passed to the wrapped transferables in constructor
 * order, and for data the first one that returns a value wins.
 */
package com.garvozo.ignition.client.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public class MultiplexedTransferable implements Transferable {

    private Transferable[] xfers;

    public MultiplexedTransferable(@Nonnull Transferable... xfers) {
        this.xfers = xfers;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        Set<DataFlavor> set = new HashSet<>();
        for (Transferable t : xfers) {
            Collections.addAll(set, t.getTransferDataFlavors());
        }

        // The HashSet drops flavors offered by more than one delegate, and the order of the
        // returned array is not defined.
        return set.toArray(new DataFlavor[0]);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (Transferable t : xfers) {
            if (t.isDataFlavorSupported(flavor)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Only the first UnsupportedFlavorException is kept, so callers see the earliest
        // delegate's error; an IOException from any delegate propagates at once and stops the
        // search.
        UnsupportedFlavorException ufe = null;
        for (Transferable t : xfers) {
            try {
                return t.getTransferData(flavor);
            } catch (UnsupportedFlavorException e) {
                if (ufe == null) {
                    ufe = e;
                }
            }
        }
        // Reached with no saved exception only when no transferables were passed in.
        if (ufe == null) {
            ufe = new UnsupportedFlavorException(flavor);
        }
        throw ufe;
    }
}
