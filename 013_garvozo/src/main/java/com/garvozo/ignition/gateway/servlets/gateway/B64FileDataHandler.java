/*
 * Wraps a file name and its base-64 text as a read-only DataSource. The content type is derived
 * from the file name once, in the constructor, while the bytes are decoded on every getInputStream
 * call.
 */
package com.garvozo.ignition.gateway.servlets.gateway;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.gateway.util.MimeTypeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Read-only data source for a file held as base-64 encoded data.
 */
public class B64FileDataHandler implements DataSource {

    private final String b64Data;
    private final String fileName;
    private final String contentType;

    public B64FileDataHandler(String name, String data) {
        fileName = name;
        b64Data = data;
        contentType = MimeTypeUtils.determineMimeType(fileName);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Decodes the whole string again on each call and returns a new stream positioned at the
        // start, so the full content sits in memory.
        return new ByteArrayInputStream(Base64.decode(b64Data));
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Writing is not supported, so any attempt fails at once.
        throw new IOException("Output stream not supported.");
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getName() {
        return fileName;
    }
}
