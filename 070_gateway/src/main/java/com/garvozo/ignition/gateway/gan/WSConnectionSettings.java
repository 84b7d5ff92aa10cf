package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * This will hold the properties needed to connect to another Ignition Gateway instance over a WebSockets connection.
 */
@Deprecated(since = "8.3.0")
public class WSConnectionSettings extends PersistentRecord {

    /**
     * Record persisted in the "wsconnectionsettings" table. WSConnectionSettingsResource carries
     * the same fields with the same defaults, so changes to one should be matched in the other.
     */
    public static final RecordMeta<WSConnectionSettings> META =
            new RecordMeta<>(WSConnectionSettings.class, "wsconnectionsettings");

    public static final IdentityField Id = new IdentityField(META);

    public static final StringField Host = new StringField(META, "host", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);

    /**
     * 8060 is also the port used when none is set.
     */
    public static final IntField Port = new IntField(META, "port", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault(8060);

    public static final BooleanField Enabled = new BooleanField(META, "enabled", SFieldFlags.SDESCRIPTIVE).setDefault(true);

    /**
     * The column name is "ssl" while the field is UseSSL. Renaming the field leaves stored data
     * untouched, but changing the column name string would not.
     */
    public static final BooleanField UseSSL = new BooleanField(META, "ssl", SFieldFlags.SMANDATORY).setDefault(true);

    public static final StringField Description = new StringField(META, "description", SFieldFlags.SDESCRIPTIVE).setDefault("");

    // How often (in millis) to send a ping.
    public static final IntField PingRateMillis = new IntField(META, "pingRate", SFieldFlags.SMANDATORY)
            .setDefault(1000);

    // Max time (in millis) to wait for a ping response before we consider it a missed ping.
    public static final IntField PingTimeoutMillis = new IntField(META, "pingTimeout", SFieldFlags.SMANDATORY)
            .setDefault(300);

    // Number of missed pings before we consider this connection bad.
    public static final IntField PingMaxMissed = new IntField(META, "pingMaxMissed", SFieldFlags.SMANDATORY)
            .setDefault(30);

    // Timeout for attempting to connect the websocket.
    public static final IntField WSTimeoutMillis = new IntField(META, "webSocketTimeout", SFieldFlags.SMANDATORY)
            .setDefault(10000);

    // Timeout for attempting to establish an HTTP connection.
    public static final IntField HttpConnectTimeoutMillis = new IntField(META,
            "httpConnectTimeout", SFieldFlags.SMANDATORY).setDefault(10000);

    // Timeout for reading / sending data over http.
    public static final IntField HttpReadTimeoutMillis = new IntField(META, "httpReadTimeout", SFieldFlags.SMANDATORY)
            .setDefault(60000);

    // The max number of threads to use for sending messages.
    // Outgoing connections use both a send and receive threadpool, while incoming just receive.
    public static final IntField SendThreads = new IntField(META, "sendThreads", SFieldFlags.SMANDATORY).setDefault(5);

    // The max number of threads to use for receiving messages.
    // Outgoing connections use both a send and receive thread pool, while incoming just receive.
    public static final IntField ReceiveThreads = new IntField(META, "receiveThreads").setDefault(5);

    /**
     * Every PersistentRecord returns its own static META so the persistence layer can find the
     * table and fields.
     */
    @Override
    public RecordMeta<WSConnectionSettings> getMeta() {
        return META;
    }
}
