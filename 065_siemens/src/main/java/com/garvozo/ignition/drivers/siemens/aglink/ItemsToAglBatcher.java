/*
 * Sorts Siemens items into area groups and turns each group into RequestGroups that wrap AGLink
 * read/write structures. ItemsGroupedByArea.from builds one group per data block, plus input,
 * output, counter, timer and flag groups, and a bit group that only write lists fill. Byte,
 * counter and timer groups go through RangeOptimizer coalescing and then AbsoluteRequestSplitter
 * to keep each call within the payload budget, unless limitOne gives each item its own group.
 * Separated bits become one AglDataRwBit per item. calculateAddressRange is the one span function
 * used for coalescing, splitting and the final AGLink lengths, so all three agree.
 */
package com.garvozo.ignition.drivers.siemens.aglink;

import com.garvozo.ignition.drivers.siemens.SiemensAddressableItem;
import com.garvozo.ignition.drivers.siemens.address.Area;
import com.garvozo.ignition.drivers.siemens.address.ArrayAddress;
import com.garvozo.ignition.drivers.siemens.address.DataBlocksArea;
import com.garvozo.ignition.drivers.siemens.address.SiemensAddress;
import com.garvozo.ignition.drivers.siemens.address.SiemensDataType;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensWriteItem;
import com.garvozo.ignition.drivers.siemens.requests.AbsoluteBatchConfig;
import com.garvozo.ignition.drivers.siemens.requests.ReadWriteDirection;
import com.garvozo.ignition.gateway.opcua.drivers.RangeOptimizer;

import de.deltalogic.accon.aglink4.AglDataArea;
import de.deltalogic.accon.aglink4.AglDataRwBit;
import de.deltalogic.accon.aglink4.AglDataRwByte;
import de.deltalogic.accon.aglink4.AglDataRwCounter;
import de.deltalogic.accon.aglink4.AglDataRwTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import kotlin.Pair;
import kotlin.ranges.IntRange;

/**
 * Converts and batches item read/write requests into groups of {@code AglDataRw} structures for use with the AGLink
 * library.
 */
public class ItemsToAglBatcher {

    /**
     * Shared by every createRequestGroups call; each optimize call gets the items and
     * calculateAddressRange as the span function.
     */
    private static final RangeOptimizer RANGE_OPTIMIZER = new RangeOptimizer();

    /**
     * Groups items by area and creates a {@link RequestGroup} for each batch, using the default
     * {@link AbsoluteBatchConfig}.
     *
     * @param items a list of items.
     * @param limitOne whether to limit each to a maximum size of one.
     * @return a list of {@link RequestGroup}.
     * @param <T> the item type.
     */
    public static <T extends SiemensAddressableItem> List<RequestGroup<T>> batch(
            List<T> items,
            boolean limitOne) {
        // Derive direction from the first item's type: a SiemensWriteItem selects the WRITE budget.
        ReadWriteDirection direction = (!items.isEmpty() && items.get(0) instanceof SiemensWriteItem)
                ? ReadWriteDirection.WRITE
                : ReadWriteDirection.READ;

        // An empty list or a list led by a non-write item selects READ. Bit separation in
        // ItemsGroupedByArea.from checks every item, not just the first.
        return batch(items, limitOne, AbsoluteBatchConfig.defaults(), direction);
    }

    /**
     * Like {@link #batch(List, boolean)} but accepts an explicit {@link AbsoluteBatchConfig} and
     * {@link ReadWriteDirection}.
     *
     * <p>Unless {@code limitOne} is set, each byte/counter/timer group is split by {@link AbsoluteRequestSplitter} so
     * that accumulated payloads stay within the configured budget.
     */
    public static <T extends SiemensAddressableItem> List<RequestGroup<T>> batch(
            List<T> items,
            boolean limitOne,
            AbsoluteBatchConfig config,
            ReadWriteDirection direction) {
        // Data-block groups come first, then inputs, outputs, counters, timers, flags and bits.
        List<ItemsGroupedByArea<T>> itemGroups = ItemsGroupedByArea.from(items);

        // Groups are chained as lazy streams. Optimizing and splitting run inside this loop, but
        // the RequestGroup objects are only built when toList runs at the end.
        Stream<RequestGroup<T>> returns = Stream.of();

        for (ItemsGroupedByArea<T> grouping : itemGroups) {
            // from() always creates the six fixed groups, so most of them can be empty here.
            // Skipping them keeps empty lists away from the optimizer and the group factories.
            if (grouping.items().isEmpty()) {
                continue;
            }

            // Timers use an element size of 2 because their ranges count timer numbers, not bytes.
            // Timers 10..14 are 5 units, so the splitter budgets 10 bytes.
            if (grouping.type() == ItemsGroupedByArea.GroupType.TIMER) {
                returns = Stream.concat(
                        returns,
                        createRequestGroups(
                                grouping.items(),
                                limitOne, 2, config, direction,
                                ItemsToAglBatcher::createTimerPair));
                continue;
            }

            // Counters follow the same two-bytes-per-number rule as timers.
            if (grouping.type() == ItemsGroupedByArea.GroupType.COUNTER) {
                returns = Stream.concat(
                        returns,
                        createRequestGroups(
                                grouping.items(),
                                limitOne, 2, config, direction,
                                ItemsToAglBatcher::createCounterPair));
                continue;
            }

            // Only write lists put items here. Each bit gets its own AglDataRwBit with a payload
            // of 1 and is never coalesced or split, whatever limitOne says.
            if (grouping.type() == ItemsGroupedByArea.GroupType.BIT) {
                returns = Stream.concat(
                        returns,
                        grouping.items.stream().map(item -> {
                            SiemensAddress addr = item.getSiemensAddress();
                            return new RequestGroup<>(
                                    new AglDataRwBit(
                                            convertArea(addr.getArea()),
                                            convertIndex(addr.getArea()),
                                            addr.getOffset(),
                                            ((SiemensDataType.Bit) addr.getDataType()).bitIndex()
                                    ),
                                    List.of(item),
                                    1);
                        }));
                continue;
            }

            // Byte-size groups: Inputs, Outputs, Flags, DataBlocks
            returns = Stream.concat(
                    returns,
                    createRequestGroups(
                            grouping.items(),
                            limitOne, 1, config, direction,
                            pair -> createBytePair(grouping, pair)));
        }

        // Runs every lazy map built above. Stream.toList returns an unmodifiable list.
        return returns.toList();
    }

    /**
     * Shared dispatcher for timer, counter, and byte groups.
     *
     * <p>With {@code limitOne=true} each item gets its own request group.
     *
     * <p>Otherwise the coalesced ranges are passed through {@link AbsoluteRequestSplitter#split} before being
     * handed to the request-group factory.
     */
    private static <T extends SiemensAddressableItem> Stream<RequestGroup<T>> createRequestGroups(
            List<T> items,
            boolean limitOne,
            int elemSize,
            AbsoluteBatchConfig config,
            ReadWriteDirection direction,
            Function<Pair<IntRange, List<T>>, RequestGroup<T>> createRequestGroup) {
        // Coalescing can merge items across unpolled gaps. The splitter then breaks those merged
        // ranges where the accumulated payload would go over config.payloadBudgetBytes(direction).
        if (!limitOne) {
            List<Pair<IntRange, List<T>>> coalesced = RANGE_OPTIMIZER.optimize(
                    items,
                    ItemsToAglBatcher::calculateAddressRange);

            // The splitter gets the same span function as the optimizer, so it measures the same
            // extents. elemSize is 1 for byte groups and 2 for counters and timers.
            List<Pair<IntRange, List<T>>> split = AbsoluteRequestSplitter.split(
                    coalesced,
                    ItemsToAglBatcher::calculateAddressRange,
                    elemSize,
                    direction,
                    config);

            return split.stream().map(createRequestGroup);
        }

        // In limitOne mode the range is just the item's own span and no budget is checked. An item
        // larger than the budget still becomes one group.
        return items.stream().map(item -> {
            Pair<IntRange, List<T>> pair = new Pair<>(calculateAddressRange(item), List.of(item));
            return createRequestGroup.apply(pair);
        });
    }

    /**
     * Create a {@link RequestGroup} for a byte-size (1-byte-per-element) group.
     */
    private static <T extends SiemensAddressableItem> RequestGroup<T> createBytePair(
            ItemsGroupedByArea<T> grouping,
            Pair<IntRange, List<T>> pair) {
        // The AGLink length is end - start + 1 in bytes, and payloadBytes matches it. Range 10..13
        // gives start 10, length 4 and payload 4. dbNumber is 0 for input, output and flag groups.
        return new RequestGroup<>(
                new AglDataRwByte(
                        grouping.type().getArea(),
                        grouping.dbNumber(),
                        pair.component1().getStart(),
                        pair.component1().getEndInclusive() - pair.component1().getStart() + 1),
                pair.component2(),
                rangeBytes(pair.component1(), 1));
    }

    /**
     * Create a {@link RequestGroup} for a counter (2-byte-per-element) group.
     */
    private static <T extends SiemensAddressableItem> RequestGroup<T> createCounterPair(
            Pair<IntRange, List<T>> pair) {
        // The length counts counters while the payload counts bytes. Counters 5..7 give a length
        // of 3 and a payload of 6.
        return new RequestGroup<>(
                new AglDataRwCounter(
                        pair.component1().getStart(),
                        pair.component1().getEndInclusive() - pair.component1().getStart() + 1),
                pair.component2(),
                rangeBytes(pair.component1(), 2));
    }

    /**
     * Create a {@link RequestGroup} for a timer (2-byte-per-element) group.
     */
    private static <T extends SiemensAddressableItem> RequestGroup<T> createTimerPair(
            Pair<IntRange, List<T>> pair) {
        // Same rule as counters: timers 0..3 give a length of 4 and a payload of 8.
        return new RequestGroup<>(
                new AglDataRwTimer(
                        pair.component1().getStart(),
                        pair.component1().getEndInclusive() - pair.component1().getStart() + 1),
                pair.component2(),
                rangeBytes(pair.component1(), 2));
    }

    /**
     * Convert an address span (inclusive) and element-size byte width to a byte-length int.
     *
     * <p>Intermediate computation uses a {@code long}.
     */
    private static int rangeBytes(IntRange range, int elemSize) {
        // Computed as a long so end - start + 1 cannot wrap before the multiplication.
        long count = (long) range.getEndInclusive() - range.getStart() + 1L;
        return (int) (count * elemSize);
    }

    /**
     * Returns an inclusive span in the units that area addresses with. Counters and timers count
     * element numbers, and every other area counts bytes from the address offset.
     */
    private static <T extends SiemensAddressableItem> IntRange calculateAddressRange(T item) {
        SiemensAddress address = item.getSiemensAddress();
        int offset = address.getOffset();

        if (address.getArea().getSiemensArea() == Area.SiemensArea.COUNTERS
                || address.getArea().getSiemensArea() == Area.SiemensArea.TIMERS) {
            // A counter or timer array covers one number per flattened element. A 3-element array
            // at 7 spans 7..9.
            if (address instanceof ArrayAddress arrayCounterOrTimer) {
                int arrayLengthInTags = arrayCounterOrTimer.getFlatLength();
                return new IntRange(offset, offset + arrayLengthInTags - 1);
            } else {
                return new IntRange(offset, offset);
            }
        } else if (address instanceof ArrayAddress arrayAddress) {
            // Other arrays cover elements times element width. Three 2-byte elements at offset 100
            // give 100..105.
            int arrayLengthInBytes = arrayAddress.getFlatLength() * arrayAddress.getDataType().getByteCount();
            return new IntRange(offset, offset + arrayLengthInBytes - 1);
        } else if (address.getDataType() instanceof SiemensDataType.Bit) {
            // A bit occupies the byte that holds it. In reads this lets bits coalesce with byte
            // items, so the whole byte is read.
            return new IntRange(offset, offset);
        } else {
            // A 4-byte scalar at offset 20 spans 20..23.
            return new IntRange(offset, offset + address.getDataType().getByteCount() - 1);
        }
    }

    /**
     * Only the bit path uses this. Counters and timers have their own AGLink types and no byte
     * area, so they throw.
     */
    private static AglDataArea convertArea(Area area) {
        return switch (area.getSiemensArea()) {
            case DATA_BLOCKS -> AglDataArea.AREA_DATA;

            case INPUTS -> AglDataArea.AREA_IN;

            case OUTPUTS -> AglDataArea.AREA_OUT;

            case FLAGS -> AglDataArea.AREA_FLAG;

            case COUNTERS, TIMERS -> throw new IllegalArgumentException(
                    "Unexpected value: " + area.getSiemensArea());
        };
    }

    /**
     * Returns the DB number for data-block addresses and 0 for every other area.
     */
    private static int convertIndex(Area area) {
        if (area instanceof DataBlocksArea dbArea) {
            return dbArea.getIndex();
        } else {
            return 0;
        }
    }

    /**
     * One bucket of items that share an area, and for data blocks the same DB number. The items
     * list is the mutable ArrayList that add() appends to.
     */
    private record ItemsGroupedByArea<T extends SiemensAddressableItem>(
            ItemsGroupedByArea.GroupType type,
            List<T> items,
            int dbNumber) {

        /**
         * Used for the non-DB buckets, which carry 0 as dbNumber.
         */
        private ItemsGroupedByArea(GroupType type, List<T> items) {
            this(type, items, 0);
        }

        private static <T extends SiemensAddressableItem> List<ItemsGroupedByArea<T>> from(List<T> items) {
            // When writing, bits get their own requests instead of being part of a byte group, so a write
            // doesn't overwrite sibling bits in the same byte. Reads keep bits in the byte groups.
            boolean keepBitsSeparate = items.stream().anyMatch(SiemensWriteItem.class::isInstance);

            // Keyed by DB index, so items from different data blocks never share a group and never
            // coalesce. Its values come out in HashMap order, not in DB-number or input order.
            HashMap<Integer, ItemsGroupedByArea<T>> dbsSeen = new HashMap<>();

            ItemsGroupedByArea<T> inputs = new ItemsGroupedByArea<>(
                    ItemsGroupedByArea.GroupType.INPUT,
                    new ArrayList<>());
            ItemsGroupedByArea<T> outputs = new ItemsGroupedByArea<>(
                    ItemsGroupedByArea.GroupType.OUTPUT,
                    new ArrayList<>());
            ItemsGroupedByArea<T> counters = new ItemsGroupedByArea<>(
                    ItemsGroupedByArea.GroupType.COUNTER,
                    new ArrayList<>());
            ItemsGroupedByArea<T> timers = new ItemsGroupedByArea<>(
                    ItemsGroupedByArea.GroupType.TIMER,
                    new ArrayList<>());
            ItemsGroupedByArea<T> flags = new ItemsGroupedByArea<>(
                    ItemsGroupedByArea.GroupType.FLAG,
                    new ArrayList<>());
            ItemsGroupedByArea<T> bits = new ItemsGroupedByArea<>(
                    ItemsGroupedByArea.GroupType.BIT,
                    new ArrayList<>());

            for (T item : items) {
                SiemensAddress address = item.getSiemensAddress();
                // This check runs before the area switch. A write bit in a data block therefore
                // goes to the bit group, not to that DB's byte group.
                if (keepBitsSeparate && address.getDataType() instanceof SiemensDataType.Bit) {
                    bits.add(item);
                    continue;
                }

                switch (address.getArea().getSiemensArea()) {
                    case DATA_BLOCKS:
                        addToDataBlockGroup(item, address, dbsSeen);
                        break;
                    case INPUTS:
                        inputs.add(item);
                        break;
                    case OUTPUTS:
                        outputs.add(item);
                        break;
                    case FLAGS:
                        flags.add(item);
                        break;
                    case COUNTERS:
                        counters.add(item);
                        break;
                    case TIMERS:
                        timers.add(item);
                        break;
                    default:
                        // Every SiemensArea value used in this code is handled above, so this
                        // throw is not reached for them.
                        throw new IllegalArgumentException("Checkstyle, there aren't other cases.");
                }
            }

            // The fixed groups are returned even when empty, and batch skips those.
            return Stream.concat(
                    dbsSeen.values().stream(),
                    Stream.of(inputs, outputs, counters, timers, flags, bits))
                    .toList();
        }

        private void add(T readItem) {
            items.add(readItem);
        }

        private enum GroupType {
            INPUT,
            OUTPUT,
            COUNTER,
            TIMER,
            FLAG,
            BIT,
            DATA_BLOCK;

            /**
             * Only createBytePair calls this. COUNTER and TIMER fall to the default branch, since
             * their groups never build an AglDataRwByte.
             */
            private AglDataArea getArea() {
                return switch (this) {
                    case INPUT -> AglDataArea.AREA_IN;
                    case OUTPUT -> AglDataArea.AREA_OUT;
                    case FLAG -> AglDataArea.AREA_FLAG;
                    case DATA_BLOCK -> AglDataArea.AREA_DATA;
                    case BIT -> throw new IllegalArgumentException("Bits aren't actually grouped by area");
                    default -> throw new IllegalArgumentException(
                            "This is a programmer error, should not occur");
                };
            }
        }

        /**
         * The first item seen for a DB index creates that DB's group, with the index stored as
         * dbNumber. Later items with the same index are appended to it.
         */
        private static <T extends SiemensAddressableItem> void addToDataBlockGroup(
                T item,
                SiemensAddress address,
                HashMap<Integer, ItemsGroupedByArea<T>> dbsSeen) {
            if (address.getArea() instanceof DataBlocksArea db) {
                if (dbsSeen.containsKey(db.getIndex())) {
                    dbsSeen.get(db.getIndex()).add(item);
                } else {
                    ArrayList<T> dbItems = new ArrayList<>();
                    dbItems.add(item);
                    dbsSeen.put(
                            db.getIndex(),
                            new ItemsGroupedByArea<>(ItemsGroupedByArea.GroupType.DATA_BLOCK, dbItems,
                                    db.getIndex()));
                }
            }
        }
    }
}
