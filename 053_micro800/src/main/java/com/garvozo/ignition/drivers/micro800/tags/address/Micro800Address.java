/*
 * Holds one parsed static tag address: the raw text, the text before its last dot as the parent
 * address, the text after it as the name, and the name and index components from the parser. The
 * static parse turns an OPC UA NodeId into an address by extracting its node device address and
 * running the static parser, and it keeps successful results for a short time.
 */
package com.garvozo.ignition.drivers.micro800.tags.address;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.NodeDeviceAddress;
import com.garvozo.ignition.gateway.opcua.server.XniKt;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

public class Micro800Address {

    private static final LoggerEx logger = LoggerEx.newBuilder().build(Micro800Address.class);

    protected final String address;
    protected final String parentAddress;
    protected final String name;
    protected final List<Micro800AddressComponent> components;

    public Micro800Address(String address, List<Micro800AddressComponent> components) {
        this.address = address;
        // Splits on every dot, so "Motor.Speed[2]" gives the parent "Motor" and the name
        // "Speed[2]", while a top-level "Tank" gives an empty parent address.
        var parts = address.split("\\.");
        this.parentAddress = Arrays.stream(parts)
            .limit(parts.length - 1L)
            .collect(Collectors.joining("."));
        this.name = parts[parts.length - 1];
        this.components = components;
    }

    public String getAddress() {
        return address;
    }

    public String getParentAddress() {
        return parentAddress;
    }

    public String getName() {
        return name;
    }

    public List<Micro800AddressComponent> getComponents() {
        return components;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Micro800Address that)) return false;

        if (!address.equals(that.address)) return false;
        if (!parentAddress.equals(that.parentAddress)) return false;
        if (!name.equals(that.name)) return false;
        return components.equals(that.components);
    }

    @Override
    public int hashCode() {
        int result = address.hashCode();
        result = 31 * result + parentAddress.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + components.hashCode();
        return result;
    }

    /**
     * Holds at most 1024 entries, and each one is dropped one minute after it was written. Only
     * successful parses are stored, so a failing NodeId is parsed and logged again on every call.
     */
    private static final Cache<NodeId, Micro800Address> PARSE_CACHE = CacheBuilder.newBuilder()
        .maximumSize(1024)
        .expireAfterWrite(1, TimeUnit.MINUTES)
        .build();

    public static Optional<Micro800Address> parse(NodeId nodeId) {
        Micro800Address address = PARSE_CACHE.getIfPresent(nodeId);
        if (address != null) {
            return Optional.of(address);
        }

        // Null when the NodeId carries no node device address; the method then returns empty
        // without logging.
        NodeDeviceAddress nda = XniKt.parseNda(nodeId);
        if (nda != null) {
            try {
                address = Micro800AddressParser.parseStaticAddress(nda.getAddress());
                PARSE_CACHE.put(nodeId, address);
                return Optional.of(address);
            } catch (Micro800AddressParser.ParseException e) {
                logger.debugf("Failed to parse node id: %s", nodeId.getIdentifier(), e);
            }
        }
        return Optional.empty();
    }
}
