/*
 * Holds a dynamic address made of a static base address and a bit index; the constructor is
 * protected, so instances come from within the package, such as from the parser. The static parse
 * resolves a NodeId the same way the static address parse does, through its node device address
 * and parseDynamicAddress, using its own cache.
 */
package com.garvozo.ignition.drivers.micro800.tags.address;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.NodeDeviceAddress;
import com.garvozo.ignition.gateway.opcua.server.XniKt;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

public class Micro800DynamicAddress {

    private final static LoggerEx logger = LoggerEx.newBuilder().build(Micro800DynamicAddress.class);

    /**
     * The static part exactly as the parser returned it, already checked as a valid static
     * address.
     */
    private final String baseAddress;
    private final int bitIndex;

    protected Micro800DynamicAddress(String baseAddress, Integer bitIndex) {
        this.baseAddress = baseAddress;
        this.bitIndex = bitIndex;
    }

    public String getBaseAddress() {
        return baseAddress;
    }

    public int getBitIndex() {
        return bitIndex;
    }

    /**
     * Kept separate from the static address cache but with the same limits: at most 1024 entries,
     * each expiring one minute after it was written. Only successful parses are stored.
     */
    private static final Cache<NodeId, Micro800DynamicAddress> PARSE_CACHE = CacheBuilder.newBuilder()
        .maximumSize(1024)
        .expireAfterWrite(1, TimeUnit.MINUTES)
        .build();

    public static Optional<Micro800DynamicAddress> parse(NodeId nodeId) {
        Micro800DynamicAddress dynamicAddress = PARSE_CACHE.getIfPresent(nodeId);
        if (dynamicAddress != null) {
            return Optional.of(dynamicAddress);
        }

        NodeDeviceAddress nda = XniKt.parseNda(nodeId);
        if (nda != null) {
            try {
                dynamicAddress = Micro800AddressParser.parseDynamicAddress(nda.getAddress());
                PARSE_CACHE.put(nodeId, dynamicAddress);
                return Optional.of(dynamicAddress);
            } catch (Micro800AddressParser.ParseException e) {
                logger.debugf("Failed to parse node id: %s", nodeId.getIdentifier(), e);
            }
        }
        return Optional.empty();
    }
}
