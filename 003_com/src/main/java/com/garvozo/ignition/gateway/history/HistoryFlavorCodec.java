package com.garvozo.ignition.gateway.history;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * Interface that describes how a set of historical data can be encoded/decoded
 */
public interface HistoryFlavorCodec {

    /**
     * TextFormat does not override equals, so formats match only by identity; codecs should list
     * and compare these shared instances.
     */
    public static final TextFormat XML = new TextFormat("XML");
    public static final TextFormat CSV = new TextFormat("CSV");
    public static final TextFormat JSON = new TextFormat("JSON");

    /**
     * Return the version of the HistoryFlavorCodec
     */
    public int version();

    /**
     * Encode HistoricalData as a byte array.
     * @param data {@link HistoricalData}
     * @return a byte[]
     */
    public byte[] encode(HistoricalData data);

    /**
     * Decode a byte array containing historical data into HistoricalData.
     * @param data a byte[]
     * @return {@link HistoricalData}
     */
    public HistoricalData decode(byte[] data);


    /**
     * Return a list of text formats supported.
     */
    List<TextFormat> getSupportedTextFormats();

    /**
     * Write the data to the writer in textual form.
     */
    void encodeText(Writer writer, HistoricalData data, TextFormat format) throws IOException;

    /**
     * Read a set of history from the reader in textual form.
     */
    HistoricalData decodeText(Reader reader, TextFormat format) throws IOException;


    /**
     * Name is stored as given; no check against null or duplicate names.
     */
    public static class TextFormat {

        private String format;

        public TextFormat(String format) {
            this.format = format;
        }

        public String getName() {
            return format;
        }

    }
}
