/*
 * Adapter that turns legacy SFC chart records into the "charts" type, stored as sfc.xml. The
 * stored gzip bytes are decompressed during conversion.
 */
package com.garvozo.ignition.common.project.resource.adapter;

import com.garvozo.ignition.common.util.LoggerEx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

public class SfcTypeAdapter extends DefaultResourceTypeAdapter {

    public SfcTypeAdapter() {
        super("charts");
    }

    @Override
    public String getResourceFileName() {
        return "sfc.xml";
    }


    @Override
    public byte[] adaptData(byte[] data) {
        // Try-with-resources closes the gzip stream and the byte stream whether decompression
        // succeeds or fails.
        try (
                ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
                GZIPInputStream gzipInputStream = new GZIPInputStream(byteInput)) {
            // legacy sfc data is gzip-compressed
            return IOUtils.toByteArray(gzipInputStream);
        } catch (IOException error) {
            LoggerEx.newBuilder()
                    .build("SfcResourceTypeAdapter")
                    .error("Error converting SFC resource record, unconverted bytes used instead.", error);
            // Input that is not gzip or is truncated raises an IOException and lands here. The
            // original bytes are then passed through instead of the exception.
            return data;
        }
    }
}
