package com.garvozo.ignition.drivers.siemens;

import com.garvozo.ignition.drivers.siemens.address.SiemensAddress;

import org.jspecify.annotations.Nullable;

/**
 * An item that addresses absolute memory of the PLC; batching and PDU packing group items by it.
 */
public interface SiemensAddressableItem {

    /**
     * @return the parsed address of this item, or null when it could not be parsed.
     */
    @Nullable SiemensAddress getSiemensAddress();

}
