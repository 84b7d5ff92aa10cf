/*
 * Defines shared Quality constants: one Good quality with no description, two Unknown and eleven
 * Bad ones. The Unknown and Bad constants are built through make, which gives each one a
 * description key formed from its id.
 */
package com.garvozo.ignition.common.model.values;

public class CommonQualities {

    public static final Quality GOOD = new BasicQuality("GOOD", Quality.Level.Good);
    public static final Quality UNKNOWN = unk("UNKNOWN");
    public static final Quality WAITING = unk("WAITING");

    public static final Quality INTERNAL_ERROR = bad("INTERNAL_ERROR");
    public static final Quality DEMO_EXPIRED = bad("DEMO_EXPIRED");
    public static final Quality STALE = bad("STALE");
    public static final Quality TIMEOUT = bad("TIMEOUT");
    public static final Quality CONFIG_ERROR = bad("CONFIG_ERROR");
    public static final Quality NOT_CONNECTED = bad("NOT_CONNECTED");
    public static final Quality OUT_OF_RANGE = bad("OUT_OF_RANGE");
    public static final Quality OPERATION_FAILED = bad("OPERATION_FAILED");
    public static final Quality OPERATION_INCOMPLETE = bad("OPERATION_INCOMPLETE");
    public static final Quality PERMISSION_DENIED = bad("PERMISSION_DENIED");
    public static final Quality TYPE_CONVERSION_ERROR = bad("TYPE_CONVERSION_ERROR");

    private static Quality bad(String id) {
        return make(id, Quality.Level.Bad);
    }

    private static Quality unk(String id) {
        return make(id, Quality.Level.Unknown);
    }

    /**
     * Builds the description key by prefixing the id, so STALE gets the key
     * "common.qualities.STALE", which BasicQuality wraps in a LocalizedString.
     */
    private static Quality make(String id, Quality.Level sev) {
        return new BasicQuality(id, "common.qualities." + id, sev);
    }
}
