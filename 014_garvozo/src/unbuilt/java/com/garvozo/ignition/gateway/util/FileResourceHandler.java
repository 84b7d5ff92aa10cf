/*
 * Serves an in-memory byte array over HTTP and honors Range headers. With no Range header, doGet
 * sends the whole array. When no requested range fits, it sends a 416. For one range it sends a
 * single 206 slice. For several ranges it sends a multipart 206 body, using the nested
 * MultiPartOutputStream to write boundaries and per-part headers around each slice. The multipart
 * Content-Length is computed from the same ranges before any part is written, so
 * calculateMultipartContentLength and the part-writing loop must stay in step.
 */
package com.garvozo.ignition.gateway.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.InclusiveByteRange;

/**
 * Handler for file resource requests
 * Uses http range request lib to process multi-ranges
 */
public class FileResourceHandler {

    private final String mimeType;

    @Nonnull
    private final byte[] bytes;

    private static final String RANGE = "Range";
    private static final String CONTENT_RANGE = "Content-Range";
    private static final String CONTENT_TYPE = "Content-Type";

    public FileResourceHandler(String mimeType, byte[] data) {
        this.mimeType = mimeType;
        // A null array becomes an empty one, so later code can read bytes.length and slice the
        // array without a null check.
        this.bytes = data != null ? data : new byte[0];
    }

    public void doHead(HttpServletRequest req, HttpServletResponse resp) {
        // Only advertises byte-range support; no status, length or body is set here.
        resp.addHeader("Accept-Ranges", "bytes");
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType(mimeType);
        // try-with-resources closes the servlet output stream on every branch, including the 416
        // branch that writes no body.
        try (OutputStream cos = resp.getOutputStream()) {
            Enumeration<String> rawRanges = req.getHeaders(RANGE);
            // An absent or empty header enumeration means a plain full response, with
            // Content-Length equal to the whole array.
            if (rawRanges == null || !rawRanges.hasMoreElements()) {
                resp.setContentLength(this.bytes.length);
                cos.write(this.bytes);
            } else {
                // Jetty parses every Range header value against the array length and keeps only
                // ranges that fall inside it. A null or empty result means nothing can be served.
                List<InclusiveByteRange> ranges = InclusiveByteRange.satisfiableRanges(rawRanges, this.bytes.length);
                if (CollectionUtils.isEmpty(ranges)) {
                    resp.setContentLength(0);
                    resp.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    // The 416 Content-Range reports the full length, so the client can learn which
                    // ranges would be valid.
                    resp.setHeader(CONTENT_RANGE, InclusiveByteRange.to416HeaderRangeString(this.bytes.length));
                } else if (ranges.size() == 1) {
                    InclusiveByteRange requestedRange = ranges.get(0);
                    // The range lies within the array, so its bounds fit in an int. For example, a
                    // range of 10-19 on a 100-byte array gives offset 10 and length 19 - 10 + 1 =
                    // 10.
                    int offset = (int) requestedRange.getFirst();
                    int length = (int) requestedRange.getSize();
                    resp.setContentLength(length);
                    resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                    resp.addDateHeader(HttpHeader.DATE.asString(), System.currentTimeMillis());
                    resp.setHeader(CONTENT_RANGE, requestedRange.toHeaderRangeString(this.bytes.length));
                    cos.write(this.bytes, offset, length);
                } else {
                    // The length is set again below, once the multipart stream and the boundary it
                    // depends on exist.
                    resp.setContentLength(-1);
                    resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                    resp.addDateHeader(HttpHeader.DATE.asString(), System.currentTimeMillis());

                    String ctp;
                    // A Request-Range request header selects the x-byteranges content type;
                    // otherwise the multipart/byteranges type is used.
                    if (req.getHeader(HttpHeader.REQUEST_RANGE.asString()) != null) {
                        ctp = "multipart/x-byteranges; boundary=";
                    } else {
                        ctp = "multipart/byteranges; boundary=";
                    }
                    // Write out a multi-part response
                    try (MultiPartOutputStream multi = new MultiPartOutputStream(cos)) {
                        resp.setContentType(ctp + multi.getBoundary());
                        // The length is fixed before the first part is written, because it counts
                        // exactly the boundaries, part headers and slice bytes that the loop below
                        // produces.
                        resp.setContentLength(calculateMultipartContentLength(ranges, multi));

                        for (InclusiveByteRange range : ranges) {
                            // Each part repeats the resource MIME type and carries its own
                            // Content-Range. For example, the first ten bytes of a 100-byte array
                            // give bytes 0-9/100.
                            multi.startPart(this.mimeType, new String[]{CONTENT_RANGE + ": " + range.toHeaderRangeString(this.bytes.length)});
                            int start = (int) range.getFirst();
                            int size = (int) range.getSize();
                            multi.write(this.bytes, start, size);
                        }
                    } // End multi
                }
            }
        }
    }

    /**
     * Adds up the size of the multipart body. For each range it counts a separator after the first
     * part, the boundary line, the Content-Type line, the Content-Range line and the slice itself,
     * then adds the closing boundary. Header strings come from the same toHeaderRangeString call
     * that doGet writes. For a range of 0-9, the slice term is (9 - 0) + 1 = 10 bytes.
     */
    private int calculateMultipartContentLength(List<InclusiveByteRange> ranges, MultiPartOutputStream multi) {
        int length = 0;
        String[] header = new String[ranges.size()];

        for (int i = 0; i < ranges.size(); i++) {
            InclusiveByteRange ibr = ranges.get(i);
            header[i] = ibr.toHeaderRangeString(this.bytes.length);
            // separator
            length += i > 0 ? 2 : 0;
            // boundary plus leading and trailing "--"
            length += 4 + multi.getBoundary().length();
            // Content-Type: mimetype
            length += CONTENT_TYPE.length() + mimeType.length() + 10;
            // Content-Range: range, plus the range data
            length += CONTENT_RANGE.length() + header[i].length() + (ibr.getLast() - ibr.getFirst()) + 1;
        }
        // closing boundary
        length += 4 + multi.getBoundary().length() + 4;
        return length;
    }

    /**
     * Wraps the servlet stream and frames each slice as one part. startPart must come before each
     * slice's bytes, and close, which runs at the end of the try-with-resources in doGet, writes
     * the closing boundary and then closes the wrapped stream.
     */
    public static final class MultiPartOutputStream extends FilterOutputStream {
        private static final byte[] LINE_ENDING = {13, 10};
        private static final byte[] SEPARATOR = {45, 45};

        private final String boundary;
        private final byte[] boundaryBytes;
        /**
         * True once a part has started, so the next part or the close first ends the previous
         * part's data with LINE_ENDING.
         */
        private boolean inPart = false;

        MultiPartOutputStream(OutputStream out) {
            super(out);

            // The boundary combines the instance identity hash with the current time in base 36.
            // It is computed once, so getBoundary returns the same string that every boundary line
            // writes.
            boundary = String.format(
                "ignition%d%s",
                System.identityHashCode(this),
                Long.toString(System.currentTimeMillis(), 36)
            );
            boundaryBytes = boundary.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void close() throws IOException {
            // The finally block closes the wrapped stream even if writing the closing boundary
            // throws.
            try {
                if (inPart) {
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
         * Writes the boundary line that opens a part, then an optional Content-Type header. The
         * following LINE_ENDING ends that header, or stands alone when contentType is null.
         */
        void writePart(String contentType) throws IOException {
            if (inPart) {
                out.write(LINE_ENDING);
            }
            inPart = true;
            out.write(SEPARATOR);
            out.write(boundaryBytes);
            out.write(LINE_ENDING);
            if (contentType != null) {
                out.write((CONTENT_TYPE + ": " + contentType).getBytes(StandardCharsets.UTF_8));
            }
            out.write(LINE_ENDING);
        }

        /**
         * After writePart, each extra header goes on its own line, and a blank line ends the
         * header block, so the next bytes written are part data.
         */
        void startPart(String contentType, String[] headers) throws IOException {
            writePart(contentType);
            for (String header : headers) {
                out.write(header.getBytes(StandardCharsets.UTF_8));
                out.write(LINE_ENDING);
            }
            out.write(LINE_ENDING);
        }

        /**
         * Overridden to pass the whole slice straight through; FilterOutputStream's own version
         * writes one byte at a time.
         */
        @Override
        public void write(@Nonnull byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }
    }
}
