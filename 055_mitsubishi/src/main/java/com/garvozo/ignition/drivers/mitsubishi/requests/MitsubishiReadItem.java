/*
 * Read item that pairs an OPC UA ReadValueId with a parsed MitsubishiAddress. Requests use
 * getAddress to group and place items, and they report results through the base class's value,
 * error and result future.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.gateway.opcua.drivers.CompletableReadItem;

import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.jspecify.annotations.NonNull;

public class MitsubishiReadItem extends CompletableReadItem<MitsubishiAddress, Object> {

    /**
     * The address is fixed at construction, so an item always reads the same device range.
     */
    private final MitsubishiAddress mitsubishiAddress;

    public MitsubishiReadItem(@NonNull ReadValueId readValueId,
                              @NonNull MitsubishiAddress address) {
        super(readValueId);

        this.mitsubishiAddress = address;
    }

    @Override
    public MitsubishiAddress getAddress() {
        return this.mitsubishiAddress;
    }
}
