/*
 * Pairs an OPC UA WriteValue, handed to the CompletableWriteItem base, with the parsed Mitsubishi
 * address it targets, so write requests can take the value and its device, offset and data type
 * from one item.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.gateway.opcua.drivers.CompletableWriteItem;

import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.jspecify.annotations.NonNull;

public class MitsubishiWriteItem extends CompletableWriteItem<MitsubishiAddress> {
    private final MitsubishiAddress mitsubishiAddress;

    public MitsubishiWriteItem(@NonNull WriteValue value, @NonNull MitsubishiAddress mitsubishiAddress) {
        super(value);
        this.mitsubishiAddress = mitsubishiAddress;
    }

    @Override
    public MitsubishiAddress getAddress() {
        return mitsubishiAddress;
    }
}
