package com.garvozo.ignition.drivers.siemens.aglink;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.SiemensAddressableItem;

import de.deltalogic.accon.aglink4.AglDataRw;

import java.util.List;

/**
 * A group of {@link SiemensAddressableItem}s associated with a single {@link AglDataRw}.
 *
 * <p>The {@link #payloadBytes()} figure is the byte span of the group's address range (i.e.
 * {@code count * elementSize}).
 */
public final class RequestGroup<T extends SiemensAddressableItem> {

    private final List<T> items;
    private final AglDataRw aglDataRw;
    private final ItemProcessor<T> itemProcessor;
    private final int payloadBytes;

    public RequestGroup(AglDataRw aglDataRw, List<T> items, int payloadBytes) {
        this.aglDataRw = aglDataRw;
        // The list is copied so later changes by the caller cannot shift items against the data
        // layout.
        this.items = List.copyOf(items);
        this.payloadBytes = payloadBytes;
        // Needs at least one item: an empty list throws here. The processor is chosen from the
        // first item's class, so all items should share that type.
        this.itemProcessor = ItemProcessor.from(this.items.get(0).getClass());
    }

    public void process(LoggerEx logger) {
        itemProcessor.process(aglDataRw, items, logger);
    }

    public AglDataRw getAglDataRw() {
        return aglDataRw;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Byte span of this group's address range: {@code count * elementSize}.
     *
     * <p>Used by {@link AbsolutePduPacker} to compute the per-group bundle cost.
     */
    public int payloadBytes() {
        return payloadBytes;
    }
}
