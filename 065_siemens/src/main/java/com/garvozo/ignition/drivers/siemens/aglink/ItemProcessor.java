package com.garvozo.ignition.drivers.siemens.aglink;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.SiemensAddressableItem;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensReadItem;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensWriteItem;

import de.deltalogic.accon.aglink4.AglDataRw;

import java.util.List;

/**
 * Moves the values of a {@link RequestGroup}'s items between the items and the group's AGLink
 * buffer: a read fills the items from the buffer, a write fills the buffer from the items.
 */
interface ItemProcessor<T extends SiemensAddressableItem> {

    void process(AglDataRw aglDataRw, List<T> items, LoggerEx logger);

    /**
     * The processor for items of the given class: read items (subscription items included) are
     * read, write items are written.
     */
    @SuppressWarnings("unchecked")
    static <T extends SiemensAddressableItem> ItemProcessor<T> from(Class<?> itemClass) {
        // Read is checked first, so a class that is both a read and a write item gets the
        // ReadProcessor.
        if (SiemensReadItem.class.isAssignableFrom(itemClass)) {
            // The cast is unchecked: T must be the item type of itemClass, and the compiler does
            // not check it.
            return (ItemProcessor<T>) new ReadProcessor();
        } else if (SiemensWriteItem.class.isAssignableFrom(itemClass)) {
            return (ItemProcessor<T>) new WriteProcessor();
        }
        // Any other item class is rejected here, before any item is processed.
        throw new IllegalArgumentException("No item processor for " + itemClass.getName());
    }
}
