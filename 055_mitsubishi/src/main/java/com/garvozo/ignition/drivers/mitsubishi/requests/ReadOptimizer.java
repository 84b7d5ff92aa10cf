/*
 * Turns a flat list of read items into fewer read requests that stay within the PLC's point
 * limits. Items are grouped by device and then by command: dword devices on iQ-F use random word
 * reads and everything else uses batch word reads. Batch items are merged into address ranges by
 * RangeOptimizer under a gap and point limit, and random items are packed by item count with
 * RandomOptimizer. A group holding only one array item is handed to ArrayOptimizer, and getRequest
 * builds each request, turning construction failures into error requests that carry a status code.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.drivers.mitsubishi.melsec.Device;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecClient;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.drivers.mitsubishi.melsec.PointType;
import com.garvozo.ignition.gateway.opcua.drivers.RangeOptimizer;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.Pair;
import kotlin.ranges.IntRange;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class ReadOptimizer {
    /**
     * Point caps chosen by calculateMaxPointsForBatchWordRequest and optimizeRandomWordItems; the
     * _F values apply to the F series.
     */
    private static final int BATCH_WORD_MAX_POINTS = 960;
    private static final int BATCH_WORD_MAX_POINTS_F = 64;
    private static final int BATCH_WORD_WITH_BIT_MAX_POINTS = 15360;
    private static final int BATCH_WORD_WITH_BIT_MAX_POINTS_F = 256;
    private static final int LONG_COUNTER_VALUE_MAX_POINTS = 480;
    private static final int LONG_TIMER_VALUE_MAX_POINTS = 240;
    private static final int RANDOM_WORD_MAX_POINTS_IQR = 96;
    private static final int RANDOM_WORD_MAX_POINTS_IQF_QL = 192;

    private final MelsecSeries series;
    private final MelsecClient client;
    /**
     * Largest address gap allowed inside one batch range; a negative value means the gap is
     * limited only by the request's point cap.
     */
    private final int maxGap;
    LoggerEx logger = LoggerEx.newBuilder().build(getClass());

    public ReadOptimizer(MelsecSeries series, MelsecClient client, int maxGap) {
        this.series = series;
        this.client = client;
        this.maxGap = maxGap;
    }

    /**
     * Create optimized read requests based on the provided read items.
     * Optimization factors include:
     * - Request type (batch vs random)
     * - Device area
     * - Number of points per request type
     *
     * @param readItems items to read
     * @return list of optimized read requests
     */
    public List<AsyncRequest> optimize(List<? extends MitsubishiReadItem> readItems) {
        // first, group read items into areas/request types
        Map<Device, Map<RequestType, List<MitsubishiReadItem>>> byAreaAndType = readItems.stream()
            .collect(Collectors.groupingBy(item -> item.getAddress().getDevice()))
            .entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream()
                .collect(Collectors.groupingBy(item -> {
                    // The outer grouping is by device, so every item in one inner grouping has
                    // this same device.
                    Device device = item.getAddress().getDevice();

                    // if it's an iQ-F series dword, we send random word command.
                    if (series == MelsecSeries.iQF && device.getNativePointType() == PointType.DWORD) {
                        // Only iQ-F dword devices take this branch; ERROR is never produced by
                        // this grouping.
                        return RequestType.RANDOM_WORD;
                    } else {
                        return RequestType.BATCH_WORD;
                    }
                }))));


        // then, create optimized read request for each supported type
        var optimized = byAreaAndType.entrySet().stream().flatMap(e -> {
            // Each device yields its batch requests followed by its random requests, and the
            // flattened list keeps that order per device.
            List<MitsubishiReadItem> batchWordItems = getItemsByType(e.getValue(), RequestType.BATCH_WORD);
            List<MitsubishiReadItem> randomWordItems = getItemsByType(e.getValue(), RequestType.RANDOM_WORD);

            return Stream.of(
                optimizeBatchWordItems(batchWordItems).stream(),
                optimizeRandomWordItems(randomWordItems).stream()
            ).flatMap(Function.identity());
        }).collect(Collectors.toList());

        logger.debugf("Optimized %s items into %s read requests.", readItems.size(), optimized.size());

        return optimized;
    }

    // items of the given request type, or an empty list if there are none
    private List<MitsubishiReadItem> getItemsByType(Map<RequestType, List<MitsubishiReadItem>> map, RequestType requestType) {
        // groupingBy creates no key for a type with no items, so a missing entry becomes an empty
        // list.
        return Optional.ofNullable(map.get(requestType)).orElse(new ArrayList<>());
    }

    /**
     * creates optimized read requests for a list of read items interested in batch words.
     */
    private List<AsyncRequest> optimizeBatchWordItems(List<MitsubishiReadItem> readItems) {
        if (readItems.isEmpty()) {
            // Returning early avoids reading the device from an empty list below.
            return List.of();
        }

        // All items here share one device because of the grouping in optimize.
        Device device = readItems.get(0).getAddress().getDevice();
        int maxPoints = calculateMaxPointsForBatchWordRequest(device);
        // A negative maxGap falls back to maxPoints, for example 960 for a word device on a non-F
        // series.
        int allowedGap = maxGap >= 0 ? maxGap : maxPoints;

        // The second element of each result pair is one group of items, and each group becomes one
        // request.
        return new RangeOptimizer(allowedGap, maxPoints)
            .optimize(readItems, item -> calculateBatchWordItemAddressRange(item, device))
            .stream()
            .map(Pair::getSecond)
            .map(items -> createBatchWordRequest(items, maxPoints))
            .toList();
    }

    private AsyncRequest createBatchWordRequest(List<MitsubishiReadItem> items, int maxPoints) {
        // further optimize array address
        if (items.size() == 1 && items.get(0).getAddress() instanceof MitsubishiAddress.Array) {
            // A lone array item goes to ArrayOptimizer with the same point cap, which builds a
            // batch request from each partial item list.
            return new ArrayOptimizer(series, maxPoints).optimizeRead(items.get(0), partial ->
                getRequest(RequestType.BATCH_WORD, client, partial));
        } else {
            return getRequest(RequestType.BATCH_WORD, client, items);
        }
    }

    private static IntRange calculateBatchWordItemAddressRange(MitsubishiReadItem item, Device device) {
        var address = item.getAddress();

        // if the data type is a bit, we can batch read 16 bits (one word)
        // only if the device is not a long timer
        if (device.getNativePointType() == PointType.BIT && !device.isLongTimer()) {
            // Bit devices are read as whole words, so the range widens to 16-bit boundaries: start
            // 20 with 5 items gives start 16, last bit 24 and end 32.
            int start = address.getRange().getStart() / 16 * 16;
            // An item count of 0 is treated as one bit.
            int lastBit = address.getRange().getStart() + Math.max(address.getItemCount(), 1) - 1;
            int end = (lastBit / 16 + 1) * 16;

            return new IntRange(start, end);
        } else {
            // Word devices and long timers use their address range unchanged.
            return item.getAddress().getRange();
        }
    }

    private int calculateMaxPointsForBatchWordRequest(Device device) {
        // LCN and long timers are checked before the series, so their limits apply on every
        // series.
        if (device == Device.LCN) {
            return LONG_COUNTER_VALUE_MAX_POINTS;
        } else if (device.isLongTimer()) {
            return LONG_TIMER_VALUE_MAX_POINTS;
        }

        if (series == MelsecSeries.F) {
            return device.getNativePointType() == PointType.BIT ? BATCH_WORD_WITH_BIT_MAX_POINTS_F : BATCH_WORD_MAX_POINTS_F;
        } else {
            return device.getNativePointType() == PointType.BIT ? BATCH_WORD_WITH_BIT_MAX_POINTS : BATCH_WORD_MAX_POINTS;
        }
    }

    /**
     * creates optimized read requests for a list of read items interested in random words.
     */
    private List<AsyncRequest> optimizeRandomWordItems(List<MitsubishiReadItem> readItems) {
        // iQ-R uses the lower cap; every other series uses the higher one.
        int maxSize = series == MelsecSeries.iQR ? RANDOM_WORD_MAX_POINTS_IQR : RANDOM_WORD_MAX_POINTS_IQF_QL;

        // Groups are sized by item count, not bytes; an empty list yields no groups, so no guard
        // is needed, and an item larger than maxSize ends up in a group of its own.
        return new RandomOptimizer(maxSize).optimize(readItems, item -> item.getAddress().getItemCount()).stream()
            .map(items -> {
                // further optimize array address
                if (items.size() == 1 && items.get(0).getAddress() instanceof MitsubishiAddress.Array) {
                    return new ArrayOptimizer(series, maxSize)
                        .optimizeRead(
                            items.get(0),
                            partial -> getRequest(RequestType.RANDOM_WORD, client, partial));
                } else {
                    return getRequest(RequestType.RANDOM_WORD, client, items);
                }
            }).collect(Collectors.toList());
    }

    /**
     * retrieve the appropriate {@link AbstractReadRequest} based on {@link RequestType} with {@code readItems}
     */
    private AbstractReadRequest getRequest(
        RequestType type, MelsecClient client, List<MitsubishiReadItem> readItems) {
        // Any exception from a request constructor, such as an unsupported data type size, becomes
        // an ErrorReadRequest, so one bad group does not fail the whole optimize call.
        try {
            switch (type) {
                case BATCH_WORD:
                    return new BatchReadWordRequest(client, readItems);
                case RANDOM_WORD:
                    return new RandomReadWordRequest(client, readItems);
                case ERROR:
                default:
                    return new ErrorReadRequest(readItems, StatusCode.BAD);
            }
        } catch (Exception e) {
            // Uses the status code carried by a UaException when one can be extracted, and
            // Bad_UnexpectedError otherwise.
            StatusCode statusCode =
                UaException.extractStatusCode(e)
                    .orElse(new StatusCode(StatusCodes.Bad_UnexpectedError));
            return new ErrorReadRequest(readItems, statusCode);
        }
    }

    /**
     * ERROR is never chosen by optimize; getRequest maps it to an ErrorReadRequest with a generic
     * BAD status.
     */
    private enum RequestType {
        BATCH_WORD,
        RANDOM_WORD,
        ERROR
    }
}
