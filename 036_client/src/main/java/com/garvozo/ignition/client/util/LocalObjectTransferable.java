package com.garvozo.ignition.client.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * For transferring objects that must not be serialized between processes on the same machine. Returns the given object
 * (by reference) from {@link #getTransferData(DataFlavor)} for any flavors with the same MIME type as one created
 * from the {@link #flavorForClass} method with the given class. It is assumed both the drag source and drop target
 * exist in the same process.
 */
public class LocalObjectTransferable implements Transferable {
    private DataFlavor[] flavors;
    private Object object;
    private String string;

    public static DataFlavor flavorForClass(Class clazz) {
        try {
            // This MIME type marks the data as a same-JVM object reference, so it is handed over
            // without serialization. The class is part of the MIME type, so flavors for different
            // classes never match.
            String name = "application/x-java-jvm-local-objectref;class=" + clazz.getName();
            return new DataFlavor(name, clazz.getSimpleName(), clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public LocalObjectTransferable(Object object) {
        // object must be non-null; its runtime class selects the flavor.
        this(object, object.getClass());
    }

    public LocalObjectTransferable(Object object, Class<?> clazz) {
        this.object = object;
        this.flavors = new DataFlavor[]{flavorForClass(clazz)};
    }

    public void addStringTransferable(String stringRepresentation) {
        this.string = stringRepresentation;

        this.flavors = ArrayUtils.add(flavors, DataFlavor.stringFlavor);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Matches on the full MIME type, including the class parameter. The human-readable name is
        // ignored.
        return Arrays.stream(flavors).anyMatch(f -> flavor.getMimeType().equals(f.getMimeType()));
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (isDataFlavorSupported(flavor)) {
            // The string is returned only for the exact string flavor, and only once one has been
            // added. Every other supported flavor yields the object itself.
            return string != null && DataFlavor.stringFlavor.equals(flavor) ? string : object;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
