package com.garvozo.ignition.drivers.omron.nj.requests.optimizer;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.digitalpetri.enip.cip.epath.EPath;
import com.google.common.collect.Lists;
import com.garvozo.ignition.drivers.omron.nj.NjDriver;
import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.ignition.drivers.omron.nj.requests.WriteTagsRequest;
import com.garvozo.ignition.drivers.omron.nj.requests.write.AggregateNjWriteItem;
import com.garvozo.ignition.drivers.omron.nj.requests.write.NjWriteItem;
import com.garvozo.ignition.drivers.omron.nj.util.DataTypeUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class WriteOptimizer {

    private final NjDriver driver;
    private final CipConnectionPool connectionPool;
    private final CipClient client;
    private final int connectionSize;
    private final long dateTimeOffsetNs;

    public WriteOptimizer(NjDriver driver, CipConnectionPool connectionPool, CipClient client, int connectionSize, long dateTimeOffsetNs) {
        this.driver = driver;
        this.connectionPool = connectionPool;
        this.client = client;
        this.connectionSize = connectionSize;
        this.dateTimeOffsetNs = dateTimeOffsetNs;
    }

    /**
     * Groups individual {@link NjWriteItem}s into a list of {@link WriteTagsRequest}s to be executed. Optimization is
     * performed by grouping write items into multi-service packets (MSP) which can fit in the size of the connected
     * controller's receive buffer.
     *
     * @param items - list of {@link NjWriteItem}s.
     * @return a {@link List} of {@link WriteTagsRequest} objects which are the final write requests to be executed.
     */
    public List<WriteTagsRequest> optimize(List<? extends NjWriteItem> items) {
        // Every item sharing an address is folded into one aggregate, so duplicates in the input
        // produce a single write entry per address within each packet.
        Map<String, List<NjWriteItem>> byAddress = items.stream()
            .collect(Collectors.groupingBy(NjWriteItem::getAddress));

        // Packing uses the original item list, so an address listed twice is counted twice in the
        // size budget even though it is written once.
        List<List<? extends NjWriteItem>> optimizedItems = optimizeItems(items);
        return optimizedItems.stream()
            .map(optimized -> {
                // Tags missing from the driver fall back to a derived aggregate built only from
                // the write items themselves.
                List<AggregateNjWriteItem> aggregate = optimized.stream()
                    .map(NjWriteItem::getAddress)
                    .map(address -> driver.getTag(address)
                        .map(tag -> new AggregateNjWriteItem(tag, byAddress.get(address)))
                        .orElse(AggregateNjWriteItem.createDerived(byAddress.get(address))))
                    .collect(Collectors.toList());

                return new WriteTagsRequest(driver, client, connectionPool, aggregate, dateTimeOffsetNs);
            }).collect(Collectors.toList());
    }

    /**
     * Organizes a {@link List} of {@link NjWriteItem}s into a {@link List} of {@link List}s by accounting for the size
     * of the addresses as well as the size of the data to be written.
     *
     * @param items - a {@link List} of {@link NjWriteItem}s
     * @return a {@link List} of {@link List} of  {@link NjWriteItem}s
     */
    private List<List<? extends NjWriteItem>> optimizeItems(List<? extends NjWriteItem> items) {
        List<List<? extends NjWriteItem>> optimized = Lists.newArrayList();
        List<NjWriteItem> current = Lists.newArrayList();

        ByteBuf pathBuffer = Unpooled.buffer();

        // max size for a single write request (10 byte header + item headers + item data = connection size )
        int currentByteCount = 10;

        // Greedy packing in input order: an item that would push the running total past
        // connectionSize starts a new packet with itself as the first entry.
        for (NjWriteItem item : items) {
            int itemHeaderSize = getItemHeaderSize(item, pathBuffer);
            int itemDataSize = getDataSize(item);
            // The extra 2 bytes per item cover the service offset entry in the multi-service
            // packet.
            int itemSize = itemHeaderSize + itemDataSize + 2;

            currentByteCount += itemSize;

            // When the very first item already overflows, an empty list is added before it; an
            // item larger than connectionSize on its own still gets a packet of its own.
            if (currentByteCount > connectionSize) {
                // The new packet starts at the 10 byte header plus the overflowing item, for
                // example 10 + 20 = 30 for a 20 byte item.
                currentByteCount = 10 + itemSize;
                optimized.add(current);
                current = new ArrayList<>();
            }

            current.add(item);
        }

        // An empty input list yields no packets at all.
        if (!current.isEmpty()) {
            optimized.add(current);
        }

        return optimized;
    }

    /**
     * Calculates the size of an item header for an {@link NjWriteItem}
     *
     * @param item       - a {@link NjWriteItem} to be executed in a write request
     * @param pathBuffer - a {@link ByteBuf} used to encode the path to the tag
     * @return the size, in bytes, of the item header for the supplied {@link NjWriteItem}.
     */
    private int getItemHeaderSize(NjWriteItem item, ByteBuf pathBuffer) {
        // The buffer is reused for every item, so resetting the writer index makes the encoded
        // length equal this item's path only.
        pathBuffer.writerIndex(0);

        // path length byte
        EPath.encode(item.getTagPath(), pathBuffer);
        int pathLengthAndSegments = pathBuffer.writerIndex();
        // Worked size: an 8 byte encoded path gives 1 + 8 + 2 + 2 = 13 header bytes.
        int sizeInBytes = 1;

        // path length and segments
        sizeInBytes += pathLengthAndSegments;

        // write service code byte
        sizeInBytes += 2;

        // element count byte
        sizeInBytes += 2;
        return sizeInBytes;
    }

    /**
     * Calculates the size of the data to be written in an {@link NjWriteItem}.
     *
     * @param item - a {@link NjWriteItem} to be executed in a write request
     * @return the size, in bytes, that the data to be written in the {@link NjWriteItem}
     */
    private int getDataSize(NjWriteItem item) {
        Optional<NjTag> tagOpt = driver.getTag(item.getAddress());
        if (tagOpt.isEmpty()) {
            // Array element addresses that are not registered tags are sized by their base tag,
            // taken from the first capture group.
            Matcher matcher = NjDriver.ARRAY_BASE_PATTERN.matcher(item.getAddress());
            if (matcher.matches()) {
                tagOpt = driver.getTag(matcher.group(1));
            }
        }

        return tagOpt.map(tag -> {
            Optional<OpcUaDataType> dataType = DataTypeUtil.getDataType(tag.getTagType());
            boolean isScalarString = dataType.isPresent() && dataType.get() == OpcUaDataType.String;
            // Strings are sized by the character count of the value plus 2 length bytes, so "abc"
            // counts as 5; a null value counts as 2.
            if (tag.getDimensions().hasCharacters() || isScalarString) {
                Variant v = item.getWriteValue();
                return (v.getValue() == null ? 0 : v.getValue().toString().length()) + 2;
            }

            // Unknown tags or types count as 0 data bytes, which can make a packet larger than
            // estimated.
            return DataTypeUtil.getDataTypeSize(tag.getTagType()).orElse(0);
        }).orElse(0);
    }
}
