package com.garvozo.ignition.drivers.omron.nj.requests.optimizer;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.digitalpetri.enip.cip.CipDataType;
import com.digitalpetri.enip.cip.epath.EPath;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.omron.nj.NjDriver;
import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.ignition.drivers.omron.nj.requests.AbstractReadRequest;
import com.garvozo.ignition.drivers.omron.nj.requests.ReadArraysRequest;
import com.garvozo.ignition.drivers.omron.nj.requests.ReadPartialArrayRequest;
import com.garvozo.ignition.drivers.omron.nj.requests.ReadScalarsRequest;
import com.garvozo.ignition.drivers.omron.nj.requests.read.ItemMerger;
import com.garvozo.ignition.drivers.omron.nj.requests.read.MergeableReadItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.MultipartItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjReadItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.SeparableReadItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.subscription.NjMultipartArraySubscription;
import com.garvozo.ignition.drivers.omron.nj.util.ArrayUtil;
import com.garvozo.ignition.drivers.omron.nj.util.DataTypeUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

/**
 * Groups read items into requests whose request and response sizes fit within the connection size.
 */
public class ReadOptimizer {

    /**
     * Threshold percentage to determine if a request for elements on an array item will
     * be treated as-is as an array request, or separated individually.
     */
    private static final double MAX_ARRAY_INDEX_RATIO = 0.75;

    /**
     * Overhead and per-field lengths, in bytes, used when sizing requests against the connection
     * size.
     */
    private static final int ENIP_OVERHEAD = 100;
    private static final int SVC_NUM_LEN = 2;
    private static final int OFFSET_LEN = 2;
    private static final int STATUS_LEN = 2;

    /**
     * Fixed overhead of a Multiple Service Packet response, in bytes.
     */
    private static final int RESPONSE_OVERHEAD = 106;

    private final NjDriver driver;
    private final CipConnectionPool connectionPool;
    private final CipClient client;
    private final int connectionSize;
    private final ItemMerger itemMerger;
    private final LoggerEx logger;
    private final long dateTimeOffsetNs;

    public ReadOptimizer(NjDriver driver,
                         ItemMerger itemMerger,
                         CipConnectionPool connectionPool,
                         CipClient client,
                         int connectionSize,
                         long dateTimeOffsetNs) {

        this.driver = driver;
        this.itemMerger = itemMerger;
        this.connectionPool = connectionPool;
        this.client = client;
        this.connectionSize = connectionSize;
        this.dateTimeOffsetNs = dateTimeOffsetNs;

        logger = LoggerEx.newBuilder()
                .mdcContext("device-name", driver.getDeviceName())
                .build(String.format("drivers.omron.NjDriver.%s", getClass().getSimpleName()));
    }

    /**
     * Builds scalar, array and partial-array requests from the items. Each request is sized to fit
     * both its request and its response within connectionSize.
     */
    public List<AbstractReadRequest> optimize(List<? extends NjReadItem> items, long rateNanos) {
        List<AbstractReadRequest> requests = Lists.newArrayList();

        FilteredItems filteredItems = filterItems(items);

        // Operate on scalar items
        requests.addAll(optimizeItems(filteredItems.scalars).stream()
                .map(optimized -> new ReadScalarsRequest(driver,
                        client,
                        connectionPool,
                        Lists.newArrayList(optimized),
                        rateNanos,
                        dateTimeOffsetNs)
                ).collect(Collectors.toList()));

        // Operate on normal array items
        requests.addAll(optimizeItems(filteredItems.arrays).stream()
                .map(optimized -> new ReadArraysRequest(driver,
                        client,
                        connectionPool,
                        Lists.newArrayList(optimized),
                        rateNanos,
                        dateTimeOffsetNs)
                ).collect(Collectors.toList()));

        // Operate on arrays too large to read in one CIP response packet
        filteredItems.oversizedArrays.forEach(multipart -> multipart.getBlocks().stream()
                .filter(p -> p.getSize() > 0)
                .forEach(p -> requests.add(new ReadPartialArrayRequest(driver,
                        client,
                        connectionPool,
                        Lists.newArrayList(p.getReadItem()),
                        p.getSize(),
                        rateNanos,
                        dateTimeOffsetNs)
                )));

        logger.debugf("Optimized READ: %s scalar, %s array, %s partial array items -> %s request(s).",
                filteredItems.scalars.size(), filteredItems.arrays.size(), filteredItems.oversizedArrays.size(),
                requests.size());

        return requests;
    }

    /**
     * Split the requested items into three groups: items that will be read as scalars, items that will be read
     * as arrays, and array items that are too large to be read in a single response packet.
     * @param items the {@link NjReadItem items} to be filtered into groups according to the read method expected
     * @return a {@link FilteredItems filtered items} object with the filtered groups
     */
    private FilteredItems filterItems(List<? extends NjReadItem> items) {
        List<NjReadItem> arrays = Lists.newArrayList();
        List<MultipartItem> oversizedArrays = Lists.newArrayList();

        // Items that are neither mergeable nor separable are read as scalars
        List<NjReadItem> scalars = items.stream()
                .filter(item -> !(item instanceof MergeableReadItem) && !(item instanceof SeparableReadItem))
                .collect(Collectors.toList());

        // Merge suitable nodes to arrays
        groupElementsByArrayAddress(items).forEach((address, elementList) -> {
            // Assumes every host address of a mergeable item resolves to a known tag. An unknown
            // address throws NoSuchElementException here.
            NjTag arrayTag = driver.getTag(address).get();

            // If fewer than 75% of the elements are requested, reading them one by one beats
            // reading the whole array. For example, 7 of 10 elements is below 7.5, so they are
            // read separately.
            if (willRemainElements(arrayTag, elementList)) {
                // Treat all requested elements individually when many of them are missing
                elementList.forEach(scalars::add);
            } else if (exceedsResponseSize(arrayTag)) {
                int blockSize = getArrayBlockSize(arrayTag);
                oversizedArrays.add(itemMerger.mergePartial(arrayTag, elementList, blockSize));
            } else {
                arrays.add(itemMerger.merge(arrayTag, elementList));
            }
        });

        // Separable items are sorted on their own. Items that are both mergeable and separable
        // fall into both branches.
        items.forEach(item -> {
            if (item instanceof SeparableReadItem) {
                if (willSeparate((SeparableReadItem) item)) {
                    // Break up array subscriptions with few requested elements into individual reads
                    scalars.addAll(itemMerger.separate((SeparableReadItem) item));
                } else if (item instanceof NjMultipartArraySubscription) {
                    oversizedArrays.add((MultipartItem) item);
                } else {
                    arrays.add(item);
                }
            }
        });

        return new FilteredItems(scalars, arrays, oversizedArrays);
    }


    /**
     * Splits an oversized array into blocks that fit one response. For example, with a limit of
     * 400 bytes and 1000 DINTs (4000 bytes), parts = 10 and the block size is 100 elements.
     * Integer division can leave the last elements over for a trailing block. A zero or negative
     * limit would divide by zero or give a bad part count.
     */
    private int getArrayBlockSize(NjTag arrayTag) {
        int dataSize = arrayTag.getTagType() == CipDataType.BOOL.getCode() ? 1 :
                DataTypeUtil.getDataTypeSize(arrayTag.getTagType()).orElse(0);
        // The limit is what a response has room for after the fixed and per-item overhead.
        int limit = connectionSize - (RESPONSE_OVERHEAD + getPerResponseOverhead());
        int totalElements = ArrayUtil.getTotalElements(arrayTag.getDimensions().getElements());
        int expanded = dataSize * totalElements;
        int parts = expanded / limit;
        if (expanded % limit > 0) {
            // remainder
            parts++;
        }
        return totalElements / parts;
    }

    private boolean willRemainElements(NjTag arrayTag, List<MergeableReadItem> elementList) {
        if (arrayTag.getTagType() == CipDataType.STRING.getCode()) {
            // String array elements are always read individually
            return true;
        }
        int totalElements = ArrayUtil.getTotalElements(arrayTag.getDimensions().getElements());
        int requestedElements = elementList.size();
        return requestedElements < (totalElements * MAX_ARRAY_INDEX_RATIO);
    }

    private boolean willSeparate(SeparableReadItem item) {
        int totalElements = item.getCapacity();
        int requestedElements = item.getSubItems().size();
        return requestedElements < (totalElements * MAX_ARRAY_INDEX_RATIO);
    }

    private boolean exceedsResponseSize(NjTag arrayTag) {
        int tagType = arrayTag.getTagType();
        int dataSize = DataTypeUtil.getDataTypeSize(tagType).orElse(0);
        int numElements = ArrayUtil.getTotalElements(arrayTag.getDimensions().getElements());
        int limit = connectionSize - (RESPONSE_OVERHEAD + getPerResponseOverhead());

        if (tagType == CipDataType.BOOL.getCode()) {
            // BOOL arrays are sized in 16-bit words. For example, with 20 elements, (20-1)/16 = 1,
            // so 1 * dataSize + 2 bytes. This assumes the reported BOOL size is 2.
            return ((dataSize * ((numElements - 1) / 16)) + 2) > limit;
        } else {
            return (dataSize * numElements) > limit;
        }
    }


    private Map<String, List<MergeableReadItem>> groupElementsByArrayAddress(List<? extends NjReadItem> items) {
        return items.stream()
                .filter(item -> item instanceof MergeableReadItem)
                .map(item -> (MergeableReadItem) item)
                .collect(Collectors.groupingBy(MergeableReadItem::getHostAddress));
    }

    /**
     * Packs items greedily, in order, into groups. An item that would push the request or the
     * response past connectionSize starts a new group. A single item larger than the limit still
     * gets a group of its own. If the very first item overflows, an empty group is added before
     * it.
     */
    private List<List<? extends NjReadItem>> optimizeItems(List<? extends NjReadItem> items) {

            /*
             Request size:
             - 2 bytes for sequence count
             - 1 byte for CIP service
             - 5 bytes for the multi-service request path
             - 2 bytes for the number of services
             - 2 bytes per service for the offset list
            */
        int totalRequestBytes = CipSizes.MULTIPLE_SERVICE_PACKET_BASE;

        int totalResponse = 0;

        List<List<? extends NjReadItem>> optimized = Lists.newArrayList();
        List<NjReadItem> current = Lists.newArrayList();

        // One scratch buffer is reused to measure each EPath, so no buffer is allocated per item.
        ByteBuf tempBuffer = Unpooled.buffer();

        for (NjReadItem item : items) {
            // The request counts the encoded path, service and count bytes, plus this item's
            // 2-byte offset-list entry.
            int currentRequestBytes = getRequestSize(item, tempBuffer) + CipSizes.OFFSET_LIST_MULTIPLIER;
            totalRequestBytes += currentRequestBytes;

            int responseSize = getResponseSize(item);

            // The response size counts offset entries for every item already grouped plus the one
            // being tried.
            int offsets = (current.size() + 1) * OFFSET_LEN;
            boolean requestOverConnectionSize = totalRequestBytes > connectionSize;
            boolean responseOverConnectionSize =
                    (RESPONSE_OVERHEAD + offsets + totalResponse + responseSize) > connectionSize;

            if (requestOverConnectionSize || responseOverConnectionSize) {
                if (logger.isDebugEnabled()) {
                    logger.debugf("Exceeded size %d. Building - Items: %d, Request size: %d, Response size: %d",
                            connectionSize, current.size(), totalRequestBytes, RESPONSE_OVERHEAD + totalResponse + (offsets - OFFSET_LEN));
                }

                optimized.add(current);
                // Reset to new build set
                current = Lists.newArrayList(item);
                // The new group starts with the fixed base plus only this item's bytes.
                totalRequestBytes = CipSizes.MULTIPLE_SERVICE_PACKET_BASE + currentRequestBytes;
                totalResponse = responseSize;
            } else {
                totalResponse += responseSize;
                current.add(item);
            }
        }

        if (!current.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debugf("Building - Items: %d, Request size: %d, Response size: %d", current.size(), totalRequestBytes,
                        RESPONSE_OVERHEAD + totalResponse + (current.size() * OFFSET_LEN));
            }

            optimized.add(current);
        }

        return optimized;
    }

    /**
     * The per-item response is the fixed reply overhead plus the data size. An unknown size counts
     * as 0 and may be underestimated.
     */
    private int getResponseSize(NjReadItem item) {
        int responseSize = getPerResponseOverhead() + getDataSize(item);
        logger.tracef("Calculated %d RESPONSE size for %s", responseSize, item);
        return responseSize;
    }

    /**
     * @return a calculated overhead to ensure {@link ReadOptimizer#optimizeItems(List) optimizeItems} does not build a
     * set of nodes that would exceed the connection size when doing Multiple Service Packet Reads.
     */
    private int getPerResponseOverhead() {

        // Per-item response overhead in bytes
        return 6;
    }

    /**
     * @return the calculated data size for this item
     */
    private int getDataSize(NjReadItem item) {
        // Falls back to the base tag when the address is an indexed element, so that element sizes
        // resolve to the array's type.
        Optional<NjTag> tagOpt = driver.getTag(item.getAddress());
        if (!tagOpt.isPresent()) {
            Matcher matcher = NjDriver.ARRAY_BASE_PATTERN.matcher(item.getAddress());
            if (matcher.matches()) {
                tagOpt = driver.getTag(matcher.group(1));
            }
        }
        int dataSize = tagOpt.map(tag -> {
            Optional<Integer> size = Optional.empty();
            // String-like tags hold their character count plus a 2-byte length prefix.
            if (tag.getDimensions().hasCharacters()) {
                // Character count plus 2 bytes
                return tag.getDimensions().getNumCharacters() + 2;
            } else {
                size = DataTypeUtil.getDataTypeSize(tag.getTagType());
            }
            return size.orElse(0);
        }).orElse(0);

        if (item.getDimensions().isArray()) {
            int totalElements = ArrayUtil.getTotalElements(item.getDimensions().getElements());
            if (tagOpt.map(t -> t.getTagType() == CipDataType.BOOL.getCode()).orElse(false)) {
                // BOOL arrays are packed 16 to a word, so the size is counted in words.
                // So if we were watching 20 of the bools in an array, we'd need 2 words worth of data.
                dataSize = (dataSize * ((totalElements - 1) / 16)) + 2;
            } else {
                dataSize = totalElements * dataSize;
            }
        }

        return dataSize;
    }

    private static class FilteredItems {
        List<NjReadItem> scalars;
        List<NjReadItem> arrays;
        List<MultipartItem> oversizedArrays;

        public FilteredItems(List<NjReadItem> scalars, List<NjReadItem> arrays, List<MultipartItem> oversizedArrays) {
            this.arrays = arrays;
            this.oversizedArrays = oversizedArrays;
            this.scalars = scalars;
        }
    }

    private int getRequestSize(NjReadItem item, ByteBuf tempBuffer) {
        // Resets the buffer so that writerIndex gives only this item's encoded path length.
        tempBuffer.writerIndex(0);
        EPath.encode(item.getTagPath(), tempBuffer);
        int pathLengthAndSegments = tempBuffer.writerIndex();

        // Start with the EPATH
        int sizeInBytes = pathLengthAndSegments;

        // 1 byte for the service
        sizeInBytes += 1;

        // 2 byte for number of elements
        sizeInBytes += 2;

        logger.tracef("Calculated %d REQUEST size for %s", sizeInBytes, item);

        return sizeInBytes;
    }
}
