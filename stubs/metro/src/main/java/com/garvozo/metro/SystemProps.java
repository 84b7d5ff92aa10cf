// Stands in for com.garvozo.metro.SystemProps of the gateway network library.
package com.garvozo.metro;

import com.garvozo.ignition.common.SystemProp;

import java.util.Collection;
import java.util.List;

/**
 * The system properties of the gateway network library, for the gateway's registry of system
 * properties.
 */
public final class SystemProps {
    /**
     * Encoded messages of at least this many bytes are sent gzip-compressed.
     */
    public static final SystemProp<Integer> PROTOBUF_GZIP_THRESHOLD = SystemProp.forInteger(
        "metro.protobuf.gzipThreshold", null, "props.desc.metro.protobufGzipThreshold", 32768);

    private SystemProps() {
    }

    public static Collection<SystemProp<?>> get() {
        return List.of(PROTOBUF_GZIP_THRESHOLD);
    }
}
