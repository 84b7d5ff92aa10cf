/*
 * Turns a comma-separated connection path of port/address pairs into CIP port segments, e.g. "1,0"
 * gives port 1 with address byte 0; parse reports any failure as an empty Optional.
 */
package com.garvozo.ignition.drivers.micro800.util;

import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.digitalpetri.enip.cip.epath.PortSegment;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ConnectionPathParser {

    public static Optional<List<EPathSegment>> parse(String connectionPath) {
        try {
            return Optional.of(parseUnsafe(connectionPath));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * @throws IllegalArgumentException if {@code connectionPath} can not be parsed.
     */
    public static List<EPathSegment> parseUnsafe(String connectionPath) {
        String[] parts = connectionPath.split(",");

        // Each port needs an address; an empty string splits to one part and fails here.
        if (parts.length % 2 != 0) {
            throw new IllegalArgumentException("missing path component, count=" + parts.length);
        }

        List<PortSegment> segments = new ArrayList<>();

        for (int i = 0; i < parts.length; i += 2) {
            int portId = Integer.parseInt(parts[i]);

            String address = parts[i + 1];

            try {
                int nextAddress = Integer.parseInt(address);

                // The cast keeps only the low byte, so "300" becomes 44.
                segments.add(new PortSegment(portId, new byte[]{(byte) nextAddress}));
            } catch (Throwable t) {
                // "8#" prefix denotes an octal address; anything else is used as raw bytes
                if (address.startsWith("8#")) {
                    // For example "8#17" parses as octal 15.
                    int nextAddress = Integer.parseInt(address.substring(2), 8);

                    segments.add(new PortSegment(portId, new byte[]{(byte) nextAddress}));
                } else {
                    // Other non-numeric addresses, such as an IP string, are encoded with the
                    // platform default charset.
                    segments.add(new PortSegment(portId, address.getBytes()));
                }
            }
        }

        // Returns an unmodifiable list, typed as the wider segment type.
        return List.copyOf(segments);
    }

}
