package com.garvozo.ignition.common.gui.barcode;

/**
 * A barcode strategy is used to describe a barcode format and handle the process of encoding data into that format.
 */
public interface BarcodeStrategy {

    /**
     * Indicates this symbology does not require or support a check digit.
     */
    public static final int NO_CHECKSUM = 0;

    /**
     * Indicates this symbology requires a check digit.
     */
    public static final int MANDATORY_CHECKSUM = 1;

    /**
     * Indicates this symbology will use a check digit if it is provided.
     */
    public static final int OPTIONAL_CHECKSUM = 2;

    /**
     * Encode the given data.
     * @param data the data to encode
     * @param append if true, a checksum character will be appended to the strategy's output
     * @return the strategy's encoded data
     * @throws BarcodeException if the data cannot be encoded
     */
    public EncodedBarcode encode(String data, boolean append) throws BarcodeException;

    /**
     * Indicates whether or not this symbology requires a check digit.
     */
    public int requiresChecksum();

}
