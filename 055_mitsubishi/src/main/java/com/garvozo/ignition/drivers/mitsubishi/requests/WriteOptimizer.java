/*
 * Turns a list of Mitsubishi write items into asynchronous write requests. Items are grouped first
 * by device, then by a request kind chosen from the device, the PLC series and the data type. Each
 * kind goes through its own optimizer, which packs items into chunks under a series-specific point
 * cap and builds one request per chunk. A chunk holding a single array item goes to ArrayOptimizer
 * instead, which can split it further. Items that fit no supported kind, and chunks whose request
 * constructor throws, become error requests rather than being dropped.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiDataType;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.Pair;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class WriteOptimizer {

    /**
     * Per-request point caps. Each batch kind has one cap for the F series and one for every other
     * series. Each random kind has separate caps for iQR, for F and for the rest.
     */
    private static final int BATCH_BIT_MAX_POINTS = 7168;
    private static final int BATCH_BIT_MAX_POINTS_F = 160;
    private static final int BATCH_WORD_MAX_POINTS = 960;
    private static final int BATCH_WORD_MAX_POINTS_F = 64;
    private static final int RANDOM_BIT_MAX_POINTS_IQR = 94;
    private static final int RANDOM_BIT_MAX_POINTS_IQF_QL = 188;
    private static final int RANDOM_BIT_MAX_POINTS_F = 80;
    private static final int RANDOM_WORD_MAX_POINTS_IQR = 68;
    private static final int RANDOM_WORD_MAX_POINTS_IQF_QL = 137;
    private static final int RANDOM_WORD_MAX_POINTS_F = 10;

    /**
     * Series selects both the caps and part of the classification; client is handed to every
     * request constructor.
     */
    private final MelsecSeries series;
    private final MelsecClient client;

    LoggerEx logger = LoggerEx.newBuilder().build(getClass());

    public WriteOptimizer(MelsecSeries series, MelsecClient client) {
        this.series = series;
        this.client = client;
    }

    public List<AsyncRequest> optimize(List<MitsubishiWriteItem> writeItems) {

        // Produces Map<Device, Map<RequestType, List>>. The outer keys come from groupingBy, so
        // toMap never sees a duplicate key. Every item lands in exactly one device and one kind.
        var byAreaAndType = writeItems.stream()
                // group by area
                .collect(Collectors.groupingBy(item -> item.getAddress().getDevice()))
                .entrySet().stream()
                // group by write type
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream().collect(
                        Collectors.groupingBy(item -> {
                            // Classification order matters: device checks run before data-type
                            // checks, so the first matching branch wins.
                            MitsubishiAddress address = item.getAddress();
                            Device device = address.getDevice();
                            MitsubishiDataType dataType = address.getDataType();
                            // These four devices always use random bit writes, whatever the item's
                            // data type.
                            if (device == Device.LTS || device == Device.LTC || device == Device.LSTS || device == Device.LSTC) {
                                return RequestType.RANDOM_BIT;
                            } else if (device == Device.LTN || device == Device.LSTN ||
                                    ((series == MelsecSeries.iQF) && device.getNativePointType() == PointType.DWORD)) {
                                return RequestType.RANDOM_WORD;
                            } else if (dataType instanceof MitsubishiDataType.Bit) {
                                return RequestType.ERROR;
                            } else {
                                // Bool goes to batch bit; every remaining data type goes to batch
                                // word.
                                if (dataType instanceof MitsubishiDataType.Bool) {
                                    return RequestType.BATCH_BIT;
                                } else {
                                    return RequestType.BATCH_WORD;
                                }
                            }
                        })
                ))
        );

        // optimize each write group and create AsyncRequests for it
        List<AsyncRequest> optimized = byAreaAndType.entrySet().stream()
                .flatMap(e -> {
                    // getItemsByType yields an empty list for an absent kind, so each optimizer
                    // gets a non-null list and returns nothing for it.
                    var batchBitItems = getItemsByType(e.getValue(), RequestType.BATCH_BIT);
                    var batchWordItems = getItemsByType(e.getValue(), RequestType.BATCH_WORD);
                    var randomBitItems = getItemsByType(e.getValue(), RequestType.RANDOM_BIT);
                    var randomWordItems = getItemsByType(e.getValue(), RequestType.RANDOM_WORD);
                    var errorItems = getItemsByType(e.getValue(), RequestType.ERROR);
                    // Within one device, requests come out as batch bit, batch word, random bit,
                    // random word, then error. The order across devices follows the map's
                    // iteration and is not fixed by this code. Error items here get a status built
                    // from a literal, not the StatusCode.BAD that getRequest uses.
                    return Stream.of(
                            optimizeBatchBitItems(batchBitItems).stream(),
                            optimizeBatchWordItems(batchWordItems).stream(),
                            optimizeRandomBitItems(randomBitItems).stream(),
                            optimizeRandomWordItems(randomWordItems).stream(),
                            optimizeErrorItems(errorItems, new StatusCode(0x803D0000L)).stream()
                    ).flatMap(Function.identity());
                })
                .collect(Collectors.toList());

        logger.debugf("Optimized %s items into %s write requests.", writeItems.size(), optimized.size());

        return optimized;
    }

    private List<MitsubishiWriteItem> getItemsByType(Map<RequestType, List<MitsubishiWriteItem>> map,
                                                     RequestType requestType) {
        // A missing key in the per-device map means no items of that kind; a fresh empty list
        // stands in for it.
        return Optional.ofNullable(map.get(requestType)).orElse(new ArrayList<>());
    }

    /*
     * Optimize a list of MitsubishiWriteItems and return a list of Batch Write Requests.
     * A single array item is split with an ArrayOptimizer if required.
     * */
    private List<AsyncRequest> optimizeBatchBitItems(List<MitsubishiWriteItem> writeItems) {

        // The cap is held in an AtomicInteger so the lambdas below can read it; a local assigned
        // in two branches would not be effectively final.
        AtomicInteger maxPoints = new AtomicInteger();

        if (series == MelsecSeries.F) {
            maxPoints.set(BATCH_BIT_MAX_POINTS_F);
        } else {
            maxPoints.set(BATCH_BIT_MAX_POINTS);
        }

        // RangeOptimizer receives start 0 and the cap, and measures each item by its address
        // range. Only the item list of each resulting pair is kept.
        return new RangeOptimizer(0, maxPoints.get())
                .optimize(writeItems, item -> item.getAddress().getRange())
                .stream()
                .map(Pair::getSecond)
                .map(items -> {
                    // A chunk that is a lone array item goes to ArrayOptimizer with the same cap.
                    // Each partial item it yields is built through getRequest as a batch bit
                    // request.
                    if (items.size() == 1 && items.get(0).getAddress() instanceof MitsubishiAddress.Array) {
                        return new ArrayOptimizer(series, maxPoints.get())
                                .optimizeWrite(items.get(0),
                                        partial -> getRequest(RequestType.BATCH_BIT, series, client, partial));
                    } else {
                        return getRequest(RequestType.BATCH_BIT, series, client, items);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Same flow as the batch bit path, using word caps. On the F series, for example, the cap is
     * 64 instead of 960.
     */
    private List<AsyncRequest> optimizeBatchWordItems(List<MitsubishiWriteItem> writeItems) {
        AtomicInteger maxPoints = new AtomicInteger();

        if (series == MelsecSeries.F) {
            maxPoints.set(BATCH_WORD_MAX_POINTS_F);
        } else {
            maxPoints.set(BATCH_WORD_MAX_POINTS);
        }

        return new RangeOptimizer(0, maxPoints.get())
                .optimize(writeItems, item -> item.getAddress().getRange())
                .stream()
                .map(Pair::getSecond)
                .map(items -> {
                    if (items.size() == 1 && items.get(0).getAddress() instanceof MitsubishiAddress.Array) {
                        return new ArrayOptimizer(series, maxPoints.get())
                                .optimizeWrite(items.get(0),
                                        partial -> getRequest(RequestType.BATCH_WORD, series, client, partial));
                    } else {
                        return getRequest(RequestType.BATCH_WORD, series, client, items);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * The cap depends on the series: 94 for iQR, 80 for F, and 188 for every other series.
     */
    private List<AsyncRequest> optimizeRandomBitItems(List<MitsubishiWriteItem> writeItems) {
        AtomicInteger maxPoints = new AtomicInteger();

        if (series == MelsecSeries.iQR) {
            maxPoints.set(RANDOM_BIT_MAX_POINTS_IQR);
        } else if (series == MelsecSeries.F) {
            maxPoints.set(RANDOM_BIT_MAX_POINTS_F);
        } else {
            maxPoints.set(RANDOM_BIT_MAX_POINTS_IQF_QL);
        }
        // RandomOptimizer sizes items by item count, not address range, and returns plain item
        // lists instead of pairs.
        return new RandomOptimizer(maxPoints.get())
                .optimize(writeItems, item -> item.getAddress().getItemCount())
                .stream()
                .map(items -> {
                    // A lone array item is split through ArrayOptimizer with the random-bit cap.
                    if (items.size() == 1 && items.get(0).getAddress() instanceof MitsubishiAddress.Array) {
                        return new ArrayOptimizer(series, maxPoints.get())
                                .optimizeWrite(items.get(0),
                                        partial -> getRequest(RequestType.RANDOM_BIT, series, client, partial));
                    } else {
                        return getRequest(RequestType.RANDOM_BIT, series, client, items);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Random word caps are much smaller; on iQR a chunk holds at most 68 points, on F only 10.
     */
    private List<AsyncRequest> optimizeRandomWordItems(List<MitsubishiWriteItem> writeItems) {
        AtomicInteger maxPoints = new AtomicInteger();

        if (series == MelsecSeries.iQR) {
            maxPoints.set(RANDOM_WORD_MAX_POINTS_IQR);
        } else if (series == MelsecSeries.F) {
            maxPoints.set(RANDOM_WORD_MAX_POINTS_F);
        } else {
            maxPoints.set(RANDOM_WORD_MAX_POINTS_IQF_QL);
        }
        return new RandomOptimizer(maxPoints.get())
                .optimize(writeItems, item -> item.getAddress().getItemCount())
                .stream()
                .map(items -> {
                    // As with the other kinds, a chunk made of a single array item is split and
                    // rebuilt as random word requests.
                    if (items.size() == 1 && items.get(0).getAddress() instanceof MitsubishiAddress.Array) {
                        return new ArrayOptimizer(series, maxPoints.get())
                                .optimizeWrite(items.get(0),
                                        partial -> getRequest(RequestType.RANDOM_WORD, series, client, partial));
                    } else {
                        return getRequest(RequestType.RANDOM_WORD, series, client, items);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * All error items of one device share a single request carrying the given status. An empty
     * list yields no request at all.
     */
    private List<AsyncRequest> optimizeErrorItems(List<MitsubishiWriteItem> items, StatusCode statusCode) {
        if (!items.isEmpty()) {
            return List.of(new ErrorWriteRequest(items, statusCode));
        } else {
            return List.of();
        }
    }

    /**
     * Maps a kind to its request constructor. Only the random bit request also receives the
     * series.
     */
    private AbstractWriteRequest getRequest(RequestType type,
                                            MelsecSeries series,
                                            MelsecClient client,
                                            List<MitsubishiWriteItem> writeItems) {
        try {
            switch (type) {
                case BATCH_BIT:
                    return new BatchWriteBitRequest(client, writeItems);
                case BATCH_WORD:
                    return new BatchWriteWordRequest(client, writeItems);
                case RANDOM_BIT:
                    return new RandomWriteBitRequest(series, client, writeItems);
                case RANDOM_WORD:
                    return new RandomWriteWordRequest(client, writeItems);
                // A directly requested ERROR kind carries the generic StatusCode.BAD.
                case ERROR:
                    return new ErrorWriteRequest(writeItems, StatusCode.BAD);
                default:
                    throw new IllegalArgumentException(String.format("unsupported request type: %s", type));
            }
        } catch (Exception e) {
            // Any constructor exception, including the IllegalArgumentException above, still
            // yields a request for the same items. Its status comes from the exception when
            // UaException.extractStatusCode finds one, otherwise from the fixed fallback literal.
            StatusCode statusCode = UaException.extractStatusCode(e)
                    .orElse(new StatusCode(0x80010000L));

            return new ErrorWriteRequest(writeItems, statusCode);
        }
    }

    /**
     * Internal write kinds. They pick both the optimizer path and the request class in getRequest.
     */
    private enum RequestType {
        BATCH_BIT,
        BATCH_WORD,
        RANDOM_BIT,
        RANDOM_WORD,
        ERROR
    }

}
