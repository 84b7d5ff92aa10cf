package com.garvozo.ignition.client.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Transfers one object (drag and drop, clipboard) under the data flavor of its class, see
 * {@link #flavorForClass(Class)}.
 */
public class SerializableTransferable implements Transferable {

    private final Object data;
    private final DataFlavor flavor;

    public SerializableTransferable(Object data, Class<?> type) {
        this.data = data;
        this.flavor = flavorForClass(type);
    }

    /**
     * @return the flavor that stands for objects of the class, within this JVM
     */
    public static DataFlavor flavorForClass(Class<?> type) {
        try {
            // A JVM-local flavor hands over the object reference without serializing it. The
            // class's own loader is passed so that the representation class resolves; otherwise
            // DataFlavor's lookup can fail for classes outside the loader it uses.
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + type.getName() + "\"",
                type.getSimpleName(), type.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Thrown when that loader cannot load the class, for example with a null type.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{flavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor f) {
        // DataFlavor.equals compares MIME type and representation class, so a flavor made for the
        // same class matches.
        return flavor.equals(f);
    }

    @Override
    public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(f)) {
            throw new UnsupportedFlavorException(f);
        }
        // The same object is returned every time, not a copy.
        return data;
    }
}
