/*
 * Pairs one Aglink data block with the items that share it and hands both to a single processor.
 * The processor is chosen from the first item's runtime class only, so the list must not be empty.
 */
package com.garvozo.ignition.drivers.siemens.aglink;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.SiemensAddressableItem;

import de.deltalogic.accon.aglink4.AglDataRw;

import java.util.List;

public class RequestGroup<T extends SiemensAddressableItem> {

    private final List<T> items;
    private final AglDataRw aglDataRw;
    private final ItemProcessor<T> itemProcessor;

    public RequestGroup(AglDataRw aglDataRw, List<T> items) {
        this.aglDataRw = aglDataRw;
        this.items = items;
        // An empty list throws IndexOutOfBoundsException here.
        this.itemProcessor = ItemProcessor.from(items.get(0).getClass());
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
}
