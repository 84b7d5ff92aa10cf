/*
 * Legacy internal-database record in the table "WSChannelSettings" that holds Gateway Network
 * channel settings as typed columns bound to META. It covers enable, SSL and two-way-auth flags,
 * receive limit and overload wait, incoming connection policy and whitelist, allowed proxy hops,
 * session idle timeout, temp file age, incoming ping timing and proxy interception. setDefault
 * gives each column its default value, and getMeta exposes META to the persistence layer.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

@Deprecated(since = "8.3.0")
public class WSChannelSettings extends PersistentRecord {

    public static final RecordMeta<WSChannelSettings> META =
        new RecordMeta<>(WSChannelSettings.class, "WSChannelSettings");

    /**
     * The Long primary key, Id.
     */
    public static final LongField Id = new LongField(META, "Id", SFieldFlags.SPRIMARY_KEY);

    public static final BooleanField Enabled =
        new BooleanField(META, "enabled", SFieldFlags.SDESCRIPTIVE)
            .setDefault(true);

    public static final BooleanField RequireSSL =
        new BooleanField(META, "requiressl", SFieldFlags.SDESCRIPTIVE)
            .setDefault(true);

    public static final BooleanField RequireTwoWayAuth =
        new BooleanField(META, "requireTwoWayAuth", SFieldFlags.SMANDATORY)
            .setDefault(Boolean.FALSE);

    /**
     * Defaults: receivemax 100 and overloadwait 60.
     */
    public static final IntField Receive_Queue_Max =
        new IntField(META, "receivemax")
            .setDefault(100);

    public static final IntField Overload_Wait_Secs =
        new IntField(META, "overloadwait")
            .setDefault(60);

    public static final BooleanField AllowIncoming =
        new BooleanField(META, "allowincoming")
            .setDefault(true);

    /**
     * Defaults to ConnectionSecurityPolicy.ApprovedOnly.
     */
    public static final EnumField<ConnectionSecurityPolicy> SecurityPolicy =
        new EnumField<>(META, "securitypolicy", ConnectionSecurityPolicy.class)
            .setDefault(ConnectionSecurityPolicy.ApprovedOnly);

    /**
     * Defaults to an empty string rather than null.
     */
    public static final StringField Whitelist =
        new StringField(META, "whitelist")
            .setDefault("");

    /**
     * Defaults to 0.
     */
    public static final IntField AllowedProxyHops =
        new IntField(META, "allowedproxyhops")
            .setDefault(0);

    public static final IntField WebsocketSessionIdleTimeout =
        new IntField(META, "websocketSessionIdleTimeout")
            .setDefault(30000);

    public static final IntField TempFilesMaxAgeHours =
        new IntField(META, "tempFilesMaxAgeHours")
            .setDefault(24);

    /**
     * The three incoming ping fields are mandatory, with defaults 5000, 300 and 12.
     */
    public static final IntField IncomingPingRateMillis =
        new IntField(META, "incomingPingRate", SFieldFlags.SMANDATORY)
            .setDefault(5000);

    public static final IntField IncomingPingTimeoutMillis =
        new IntField(META, "incomingPingTimeout", SFieldFlags.SMANDATORY)
            .setDefault(300);

    public static final IntField IncomingPingMaxMissed =
        new IntField(META, "incomingPingMaxMissed", SFieldFlags.SMANDATORY)
            .setDefault(12);

    public static final BooleanField ProxyInterceptServiceCalls = new BooleanField(
        META,
        "proxyintercept"
    ).setDefault(Boolean.FALSE);

    /**
     * Returns the narrower RecordMeta<WSChannelSettings> type, where QueueOverrideSettings
     * declares RecordMeta<?>.
     */
    @Override
    public RecordMeta<WSChannelSettings> getMeta() {
        return META;
    }
}
