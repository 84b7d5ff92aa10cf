/*
 * Serves an in-memory byte array over HTTP with byte-range support. doGet reads every Range header
 * and lets Jetty's ByteRange parse them against the array length. It then picks one of four
 * replies: the whole array, a 416 with an unsatisfiable Content-Range, a single 206 slice, or a
 * 206 multipart body. The multipart body is written by the nested MultiPartOutputStream, where
 * startPart then write is called for each range and close ends the body.
 * calculateMultipartContentLength predicts the exact size of that output so Content-Length can be
 * set before anything is written.
 */
package com.garvozo.ignition.gateway.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.eclipse.jetty.http.ByteRange;
import org.eclipse.jetty.http.HttpHeader;
import org.jspecify.annotations.NonNull;

/**
 * Utility to handle work of Ranged File Request with HTTP PARTIAL_CONTENT.
 */
public class FileResourceHandler {
    private final String mimeType;
    private final byte @NonNull [] bytes;

    private static final String RANGE = "Range";
    private static final String CONTENT_RANGE = "Content-Range";
    private static final String CONTENT_TYPE = "Content-Type";

    /**
     * Handler for sending file bytes.
     * @param mimeType to set response header
     * @param data file content
     */
    public FileResourceHandler(String mimeType, byte[] data) {
        this.mimeType = mimeType;
        // A null array becomes an empty one, so bytes.length can always be read and an unranged
        // GET sends a zero-length body.
        this.bytes = data != null ? data : new byte[0];
    }

    /**
     * Perform the header-only operation. Includes {@link HttpHeader#ACCEPT_RANGES} on the
     * response.
     * @param req the original request
     * @param resp the response to populate
     */
    public void doHead( HttpServletRequest req, HttpServletResponse resp ) {
        // Only advertises byte-range support; no status, length or other header is set here.
        resp.addHeader(HttpHeader.ACCEPT_RANGES.asString(), "bytes");
    }

    /**
     * Perform the GET operation for any or all of the bytes requested.
     * @param req the original request
     * @param resp the response to send
     * @throws IOException if anything should go wrong writing the results to outputstream
     */
    public void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        resp.setContentType(mimeType);

        // Headers and status are set before each write below because writing can commit the
        // response; the stream is closed when this try block exits.
        try ( OutputStream cos = resp.getOutputStream() ) {
            Enumeration<String> rawRanges = req.getHeaders(RANGE);
            if ( rawRanges != null && rawRanges.hasMoreElements() ) {
                // All Range header values are parsed together against the array size; a null or
                // empty result means no requested range could be served.
                List<ByteRange> ranges = ByteRange.parse(Collections.list(rawRanges), bytes.length);

                if ( CollectionUtils.isEmpty(ranges) ) {
                    // error out!
                    resp.setContentLength(0);
                    resp.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    // The 416 reply carries the total array size in Content-Range, as HTTP defines
                    // for unsatisfiable ranges.
                    resp.setHeader(HttpHeader.CONTENT_RANGE.asString(), ByteRange.toNonSatisfiableHeaderValue(bytes.length));
                } else if ( ranges.size() == 1 ) {
                    // Valid inbound request indicating a single ranged request
                    ByteRange requestedRange = ranges.get(0);

                    // The int casts rely on the parsed range lying inside the array, whose size is
                    // an int. Example: a range of bytes 0 through 99 in a 1000-byte array gives
                    // offset 0 and length 100, and only those 100 bytes are written.
                    int offset = (int) requestedRange.first();
                    int length = (int) requestedRange.getLength();

                    resp.setContentLength(length);
                    resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                    resp.addDateHeader(HttpHeader.DATE.asString(), System.currentTimeMillis());
                    resp.setHeader(HttpHeader.CONTENT_RANGE.asString(), requestedRange.toHeaderValue(bytes.length));

                    cos.write(bytes, offset, length);
                } else {
                    // Valid inbound request indicating MULTIPART ranged request
                    resp.setContentLength(-1);
                    resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                    resp.addDateHeader(HttpHeader.DATE.asString(), System.currentTimeMillis());

                    // Use the x-byteranges content type when the request carries a Request-Range header
                    String ctp;
                    if ( req.getHeader(HttpHeader.REQUEST_RANGE.asString()) != null ) {
                        ctp = "multipart/x-byteranges; boundary=";
                    } else {
                        ctp = "multipart/byteranges; boundary=";
                    }

                    // The -1 length set above is replaced by setContentLengthLong here, once the
                    // boundary exists, because the multipart size depends on the boundary's
                    // length.
                    try ( MultiPartOutputStream multi = new MultiPartOutputStream(cos) ) {
                        resp.setContentType(ctp + multi.getBoundary());
                        resp.setContentLengthLong(calculateMultipartContentLength(ranges, multi));

                        for ( ByteRange range : ranges ) {
                            // Each part carries the response MIME type and its own Content-Range
                            // line; startPart also writes the boundary and the blank line that
                            // ends the part headers.
                            multi.startPart(mimeType, new String[]{ CONTENT_RANGE + ": " + range.toHeaderValue(bytes.length) });

                            int start = (int) range.first();
                            int size = (int) range.getLength();

                            multi.write(bytes, start, size);
                        }
                    }
                }
            } else {
                // With no Range header the status keeps its default and the full array is sent
                // with its exact length.
                resp.setContentLength(bytes.length);
                cos.write(bytes);
            }
        }
    }

    /**
     * Mirrors what MultiPartOutputStream emits, so any change to the part layout there must be
     * matched here. The 10 per part covers two ': ' separators, the CRLF after each of the two
     * header lines and the blank CRLF ending the headers. Example: a 20-char boundary, type
     * text/plain (10 chars), a 15-char range value and one 100-byte range give 24 + 32 + 28 + 100
     * = 184 for the part plus 28 for the closing delimiter, 212 in total.
     */
    private long calculateMultipartContentLength( List<ByteRange> ranges, MultiPartOutputStream multi ) {
        long length = 0;
        String[] header = new String[ranges.size()];
        for ( int i = 0; i < ranges.size(); i++ ) {
            ByteRange ibr = ranges.get(i);
            header[i] = ibr.toHeaderValue(bytes.length);
            // LF
            length += (i > 0) ? 2 : 0;
            // --
            length += 2;
            // boundary
            length += multi.getBoundary().length();
            // LF
            length += 2;
            // Content-Type and Content-Range header separators and line endings
            length += CONTENT_TYPE.length() + mimeType.length() + 10;
            // Content-Range
            length += CONTENT_RANGE.length() + header[i].length();
            // Content
            length += ibr.last() - ibr.first() + 1;
        }
        // LF
        length += 2;
        // --
        length += 2;
        // boundary
        length += multi.getBoundary().length();
        // -- and LF
        length += 4;
        return length;
    }

    /**
     * Writes a multipart body under its own boundary. inPart records whether a part is open, so
     * the CRLF that ends a part's content is written only before the next boundary or the closing
     * one.
     */
    public static final class MultiPartOutputStream extends FilterOutputStream {
        private static final byte[] LINE_ENDING = { '\r', '\n' };
        private static final byte[] SEPARATOR = { '-', '-' };

        private final String boundary;
        private final byte[] boundaryBytes;
        private boolean inPart = false;

        MultiPartOutputStream( OutputStream out ) {
            super(out);

            // The boundary joins a fixed prefix, this object's identity hash and the current time
            // in base 36, all ASCII, so its char count equals its UTF-8 byte count, which the
            // length calculation depends on.
            this.boundary = String.format("ignition%d%s", System.identityHashCode(this), Long.toString(System.currentTimeMillis(), 36));
            this.boundaryBytes = boundary.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void close() throws IOException {
            // Writes the closing delimiter '--' boundary '--' CRLF, preceded by a CRLF when a part
            // was open; super.close runs even if these writes fail and closes the wrapped stream.
            try {
                if ( inPart ) {
                    out.write(LINE_ENDING);
                }

                out.write(SEPARATOR);
                out.write(boundaryBytes);
                out.write(SEPARATOR);
                out.write(LINE_ENDING);
                inPart = false;
            } finally {
                super.close();
            }
        }

        public String getBoundary() {
            return boundary;
        }

        /**
         * Ends any previous part's content with a CRLF, writes '--' boundary CRLF, then the
         * Content-Type line when a type is given, always followed by CRLF.
         */
        void writePart( String contentType ) throws IOException {
            if ( inPart ) {
                out.write(LINE_ENDING);
            }

            inPart = true;
            out.write(SEPARATOR);
            out.write(boundaryBytes);
            out.write(LINE_ENDING);

            if ( contentType != null ) {
                out.write(("Content-Type: " + contentType).getBytes(StandardCharsets.UTF_8));
            }
            out.write(LINE_ENDING);
        }

        /**
         * Each header string becomes one full line, then an empty CRLF line ends the part headers,
         * so the part's content must follow directly through write.
         */
        void startPart( String contentType, String[] headers ) throws IOException {
            writePart(contentType);

            for ( String header : headers ) {
                out.write(header.getBytes(StandardCharsets.UTF_8));
                out.write(LINE_ENDING);
            }

            out.write(LINE_ENDING);
        }

        @Override
        public void write( byte @NonNull [] b, int off, int len ) throws IOException {
            // Passes the whole slice to the wrapped stream in one call; FilterOutputStream's
            // inherited version would write it one byte at a time.
            out.write(b, off, len);
        }
    }
}
