/*
 * Persists one outgoing websocket connection's settings in the wsconnectionsettings table: host
 * and port, enable and SSL flags, ping parameters, and websocket and HTTP timeouts.
 * getConnectProperties builds the property set for connecting, including the remote /system URL.
 * getAllProperties writes the same values under indexed gateway.network keys. fromPojo and toPojo
 * copy the same ten fields to and from a GanSetupItem, so a new field must be added to both
 * methods to survive a round trip.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.net.URL;
import java.util.Properties;

import fenmevik.dataset.SFieldFlags;

public class WSConnectionSettings extends PersistentRecord {
    public static final RecordMeta<WSConnectionSettings> META =
            new RecordMeta<WSConnectionSettings>(WSConnectionSettings.class, "wsconnectionsettings");
    public static final IdentityField Id = new IdentityField(META);
    public static final StringField Host =
            new StringField(META, "host", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    /**
     * The default port is 8060; the field is both mandatory and descriptive, as host is.
     */
    public static final IntField Port =
            new IntField(META, "port", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault(8060);
    public static final BooleanField Enabled =
            new BooleanField(META, "enabled", SFieldFlags.SDESCRIPTIVE).setDefault(true);
    public static final BooleanField UseSSL = new BooleanField(META, "ssl", SFieldFlags.SMANDATORY).setDefault(true);

    // ping rate and timeout used by the gan factory
    public static final IntField PingRateMillis =
            new IntField(META, "pingRate", SFieldFlags.SMANDATORY).setDefault(1000);
    public static final IntField PingTimeoutMillis =
            new IntField(META, "pingTimeout", SFieldFlags.SMANDATORY).setDefault(300);
    /**
     * Defaults to 30; getConnectProperties passes it on as ping.max.missed.
     */
    public static final IntField PingMaxMissed =
            new IntField(META, "pingMaxMissed", SFieldFlags.SMANDATORY).setDefault(30);

    // Timeout settings
    public static final IntField WSTimeoutMillis =
            new IntField(META, "webSocketTimeout", SFieldFlags.SMANDATORY).setDefault(10000);
    /**
     * Defaults to 10000, the same as the websocket timeout, while the HTTP read timeout below
     * defaults to 60000.
     */
    public static final IntField HttpConnectTimeoutMillis =
            new IntField(META, "httpConnectTimeout", SFieldFlags.SMANDATORY).setDefault(10000);
    public static final IntField HttpReadTimeoutMillis =
            new IntField(META, "httpReadTimeout", SFieldFlags.SMANDATORY).setDefault(60000);

    /**
     * Three categories group the fields for the form: connection basics, ping settings, then
     * timeouts. Id is in none of them.
     */
    static final Category Main = new Category("WSConnectionSettings.Category.Main", 0)
            .include(Enabled, Host, Port, UseSSL);
    static final Category Ping = new Category("WSConnectionSettings.Category.Ping", 10)
                    .include(PingRateMillis, PingTimeoutMillis, PingMaxMissed);
    static final Category Http =
            new Category("WSConnectionSettings.Category.Timeouts", 30)
                    .include(WSTimeoutMillis, HttpConnectTimeoutMillis, HttpReadTimeoutMillis);

    @Override
    public RecordMeta<WSConnectionSettings> getMeta() {
        return META;
    }

    /**
     * %S upper-cases the host, so host gw1 on port 8060 gives GW1:8060. getConnectProperties also
     * uses this string as remote.system.id.
     */
    public String getName() {
        return String.format("%S:%s", getHost(), getPort());
    }

    public String getHost() {
        return getString(Host);
    }

    public int getPort() {
        return getInt(Port);
    }

    public boolean isEnabled() {
        return getBoolean(Enabled);
    }

    public boolean isSSL() {
        return getBoolean(UseSSL);
    }

    public Long getId() {
        return getLong(Id);
    }

    /**
     * A fixed factory id, the same for every record regardless of its fields.
     */
    public String getFactoryId() {
        return "com.ia.websocket.factory";
    }

    public Properties getConnectProperties() throws Exception {
        Properties props = new Properties();

        String urlStr = String.format("http://%s:%d/system", getString(Host), getInt(Port));
        if (isSSL()) {
            urlStr = urlStr.replace("http", "https");
            props.put("webserver.use.ssl", "true");
        } else {
            props.put("webserver.use.ssl", "false");
        }

        // The URL constructor throws MalformedURLException for an address it cannot parse, and the
        // throws clause lets that exception escape to the caller.
        URL remoteUrl = new URL(urlStr);
        props.put("remote.system.id", getName());
        props.put("remote.url", remoteUrl.toString());
        props.put("remote.datachannel.enabled", "true");
        props.put("connect.delay.seconds", "5");
        props.put("ping.timeout.millis", Integer.toString(getInt(PingTimeoutMillis)));
        props.put("ping.rate.millis", Integer.toString(getInt(PingRateMillis)));
        props.put("ping.max.missed", Integer.toString(getInt(PingMaxMissed)));
        props.put("websocket.timeout.millis", Integer.toString(getInt(WSTimeoutMillis)));
        props.put("http.connect.timeout.millis", Integer.toString(getInt(HttpConnectTimeoutMillis)));
        props.put("http.read.timeout.millis", Integer.toString(getInt(HttpReadTimeoutMillis)));

        return props;
    }

    public Properties getAllProperties(int index) {
        Properties initProps = new Properties();
        // With index 2 the prefix is gateway.network.2., so the host is stored under
        // gateway.network.2.Host.
        String key = GatewayNetworkManager.GAN_SETUP_PROP_KEY + index + ".";

        initProps.setProperty(key + "Host", getHost());
        initProps.setProperty(key + "Port", Integer.toString(getPort()));
        initProps.setProperty(key + "Enabled", Boolean.toString(isEnabled()));
        initProps.setProperty(key + "EnableSSL", Boolean.toString(isSSL()));

        // Key suffixes here, such as PingRate and EnableSSL, differ from the dotted names that
        // getConnectProperties uses, so the two property sets are not interchangeable.
        initProps.setProperty(key + "PingRate", Integer.toString(getInt(PingRateMillis)));
        initProps.setProperty(key + "PingTimeout", Integer.toString(getInt(PingTimeoutMillis)));
        initProps.setProperty(key + "PingMaxMissed", Integer.toString(getInt(PingMaxMissed)));

        initProps.setProperty(key + "WebsocketTimeout", Integer.toString(getInt(WSTimeoutMillis)));
        initProps.setProperty(key + "HttpConnectTimeout", Integer.toString(getInt(HttpConnectTimeoutMillis)));
        initProps.setProperty(key + "HttpReadTimeout", Integer.toString(getInt(HttpReadTimeoutMillis)));

        return initProps;
    }

    /**
     * Overwrites the ten setting fields from the GanSetupItem and leaves Id untouched, so the
     * record keeps its identity.
     */
    public void fromPojo(GanSetupItem ganSetup) {
        setString(Host, ganSetup.getHost());
        setInt(Port, ganSetup.getPort());
        setBoolean(Enabled, ganSetup.isEnabled());
        setBoolean(UseSSL, ganSetup.sslEnabled());

        setInt(PingRateMillis, ganSetup.getPingRate());
        setInt(PingTimeoutMillis, ganSetup.getPingTimeout());
        setInt(PingMaxMissed, ganSetup.getPingMaxMissed());

        setInt(WSTimeoutMillis, ganSetup.getWebsocketTimeout());
        setInt(HttpConnectTimeoutMillis, ganSetup.getHttpConnectTimeout());
        setInt(HttpReadTimeoutMillis, ganSetup.getHttpReadTimeout());
    }

    /**
     * Builds a new GanSetupItem from the same ten fields that fromPojo writes; Id is not copied
     * into it.
     */
    public GanSetupItem toPojo() {
        GanSetupItem ganSetup = new GanSetupItem();

        ganSetup.setHost(getString(Host));
        ganSetup.setPort(getInt(Port));
        ganSetup.setEnabled(getBoolean(Enabled));
        ganSetup.setEnableSsl(getBoolean(UseSSL));

        ganSetup.setPingRate(getInt(PingRateMillis));
        ganSetup.setPingTimeout(getInt(PingTimeoutMillis));
        ganSetup.setPingMaxMissed(getInt(PingMaxMissed));

        ganSetup.setWebsocketTimeout(getInt(WSTimeoutMillis));
        ganSetup.setHttpConnectTimeout(getInt(HttpConnectTimeoutMillis));
        ganSetup.setHttpReadTimeout(getInt(HttpReadTimeoutMillis));

        return ganSetup;
    }
}
