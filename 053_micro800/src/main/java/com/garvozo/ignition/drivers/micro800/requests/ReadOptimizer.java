/*
 * Turns a batch of read items into asynchronous read requests, one per grouping key. optimize puts
 * each item under its tag's parent, or under the tag itself when the tag is a short string or has
 * no parent. It then builds a ReadTagRequest for each scalar key and a ReadArrayTagRequest for
 * each other key, passing the fragmentation flag from shouldBeFragmented. That flag adds fixed CIP
 * field widths to the encoded path size and the value size, then compares both the request and the
 * response against the connection size.
 */
package com.garvozo.ignition.drivers.micro800.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.digitalpetri.enip.cip.epath.EPath;
import com.google.common.collect.ArrayListMultimap;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.cip.CipDataType;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;
import com.garvozo.ignition.drivers.micro800.util.Micro800ByteUtil;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;

import io.netty.buffer.Unpooled;

import java.util.List;

public class ReadOptimizer {

    private final CipClient client;
    private final CipConnectionPool connectionPool;
    /**
     * Byte limit that both the estimated request size and the estimated response size are checked
     * against in shouldBeFragmented.
     */
    private final int connectionSize;
    /**
     * Only passed through to array read requests; scalar requests never see it.
     */
    private final boolean routed;
    private final String deviceName;
    private final LoggerEx logger;

    public ReadOptimizer(CipClient client, CipConnectionPool connectionPool, int connectionSize, boolean routed, String deviceName) {
        this.client = client;
        this.connectionPool = connectionPool;
        this.connectionSize = connectionSize;
        this.routed = routed;
        this.deviceName = deviceName;

        logger = LoggerEx.newBuilder()
            .mdcContext("device-name", deviceName)
            .build(ReadOptimizer.class);
    }

    /**
     * Returns one request per distinct key, so it can return fewer requests than items; an empty
     * input gives an empty list.
     */
    public List<AsyncRequest> optimize(List<? extends Micro800ReadItem> readItems) {
        long startMillis = System.currentTimeMillis();

        // group requests - based on top-level tag (thus sending less packets)
        ArrayListMultimap<Micro800Tag, Micro800ReadItem> readItemsByTag = ArrayListMultimap.create();
        readItems.forEach(readItem -> {
            Micro800Tag tag = readItem.getTag();

            // Stays null for short strings and for parentless tags, so the item falls back to its
            // own tag as the key.
            Micro800Tag parentTag = null;
            // do not break the short string up into its member tags
            if (tag.getCipDataType() != CipDataType.SHORT_STRING) {
                parentTag = tag.getParent().orElse(null);
            }

            // Two members of the same parent land in one list and are served by a single request
            // on the parent tag.
            readItemsByTag.put(parentTag != null ? parentTag : tag, readItem);
        });

        // now generate a request for each bucket of (top level tag, list of items)
        List<AsyncRequest> optimized = readItemsByTag.keySet().stream()
            .map(tag -> {
                AsyncRequest request;
                // Scalar or array is decided by the key tag, not by the tags of the individual
                // items in its bucket.
                if (tag.isScalar()) {
                    request = new ReadTagRequest(client, connectionPool, tag, readItemsByTag.get(tag), deviceName);
                } else {
                    request = new ReadArrayTagRequest(
                        client, connectionPool, tag, readItemsByTag.get(tag), shouldBeFragmented(tag), routed, deviceName);
                }
                return request;
            }).toList();

        logger.debugf("Optimized %s items into %s read requests in %d ms",
            readItems.size(), optimized.size(), (System.currentTimeMillis() - startMillis)
        );
        return optimized;
    }

    private boolean shouldBeFragmented(Micro800Tag tag) {
        // Service byte, padded path and element count; for example, a 6-byte path gives 1 + 6 + 2
        // = 9 bytes.
        int requestSize = CipMessageFieldSizes.SERVICE + calculateRequestPathSize(tag) + CipMessageFieldSizes.NUMBER_OF_ELEMENTS;
        // Fixed overhead is 1 + 1 + 1 + 1 + 2 = 6 bytes plus the value; 100 elements of a 4-byte
        // type give 406, which exceeds a 400-byte connection.
        int responseSize = CipMessageFieldSizes.SERVICE
            + CipMessageFieldSizes.RESERVED
            + CipMessageFieldSizes.GENERAL_STATUS
            + CipMessageFieldSizes.EXTENDED_STATUS_SIZE
            + CipMessageFieldSizes.TAG_TYPE_VALUE
            + calculateReadValueSize(tag);
        // Exceeding the limit in either direction is enough to require fragmentation.
        return requestSize > connectionSize || responseSize > connectionSize;
    }

    private int calculateRequestPathSize(Micro800Tag tag) {
        // Encodes the path into a scratch buffer only to measure its padded length in bytes.
        return EPath.PaddedEPath.encode(tag.getTagPath(), Unpooled.buffer()).readableBytes();
    }

    private int calculateReadValueSize(Micro800Tag tag) {
        int dataTypeSize = Micro800ByteUtil.getCipDataTypeSize(tag);
        // A short string counts one byte more than its type size.
        if (tag.getCipDataType() == CipDataType.SHORT_STRING) dataTypeSize++;
        if (!tag.isScalar()) {
            // Arrays scale by element count; for example, a 2-byte type with 50 elements needs 100
            // bytes.
            return dataTypeSize * tag.getDimension().getElementCount();
        } else {
            return dataTypeSize;
        }
    }

    /**
     * Byte widths of the fixed CIP message fields used in the size estimate.
     */
    private static final class CipMessageFieldSizes {
        public static final int SERVICE = 1;
        public static final int TAG_TYPE_VALUE = 2;
        public static final int NUMBER_OF_ELEMENTS = 2;
        public static final int RESERVED = 1;
        public static final int GENERAL_STATUS = 1;
        public static final int EXTENDED_STATUS_SIZE = 1;
    }

}
