package com.garvozo.ignition.gateway.opcua.client

/**
 * An enumeration of the options for where we can source the timestamps used for "data" values.
 */
public enum class TimestampSource {
    /** Tag values will only be stamped with the time that the gateway receives the value. */
    IGNITION,
    /** Use the server timestamp if a server timestamp is available. Otherwise, use the timestamp that Ignition received
     * the value. */
    OPC_PREFER_SERVER,
    /** Use the source timestamp, if available. Otherwise, use the server timestamp. If neither of those are available,
     * use the timestamp that Ignition received the value. */
    OPC_PREFER_SOURCE,
}
