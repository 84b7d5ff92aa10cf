/*
 * Describes one outgoing connection to a remote gateway as an immutable record. It translates that
 * record into the property sets and setup items other gateway code consumes. The compact
 * constructor rejects a missing host, port or SSL flag and fills every other null with a default,
 * so each accessor is non-null after construction. getConnectProperties builds the connection's
 * URL and tuning keys. getAllProperties flattens the same values under an indexed key prefix.
 * fromPojo and toPojo convert to and from GanSetupItem, and isTheSameAs compares against one using
 * toPojo plus the existing resource's enabled and description.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * This will hold the properties needed to connect to another Ignition Gateway instance over a WebSockets connection.
 */

public record WSConnectionSettingsResource(
    @Description("The address of the remote server, not including the port.") @Required String host,
    @Description("The port of the remote server.") @Required Integer port,
    @Description("Whether to use SSL for the connection.") @Required Boolean useSSL,
    @Description("How often, in milliseconds, to send a ping to a remote machine.") Integer pingRateMillis,
    @Description("The maximum time, in milliseconds, allowed for a ping response. Pings that time out are counted as missed pings.") Integer pingTimeoutMillis,
    @Description("The amount of missed pings that will force the connection to be considered faulted.") Integer pingMaxMissed,
    @Description("The maximum time, in milliseconds, allowed for a new web socket to connect to a remote machine.") Integer wsTimeoutMillis,
    @Description("The maximum time, in milliseconds, allowed to establish an HTTP connection to a remote machine.") Integer httpConnectTimeoutMillis,
    @Description("The maximum time, in milliseconds, allowed to read or send HTTP data to a remote machine.") Integer httpReadTimeoutMillis,
    @Description("The maximum number of threads that will be used to upload messages. Applies to outgoing connections.") Integer sendThreads,
    @Description("The maximum number of threads that will be used to download messages. Applies to outgoing connections.") Integer receiveThreads
) {

    public static final String OUTGOING_CONNECTIONS = "gateway-network-outgoing";
    /**
     * Uses the same "ignition" namespace as the channel settings resource, with its own type name.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", OUTGOING_CONNECTIONS);

    /**
     * The config schema is built from this record class, whose components carry the Description
     * and Required annotations. Unlike the channel settings META, this one does not call
     * singleton().
     */
    public static final ResourceTypeMeta<WSConnectionSettingsResource> META = ResourceTypeMeta
        .newBuilder(WSConnectionSettingsResource.class)
        .resourceType(RESOURCE_TYPE)
        .buildRouteDelegate(routes -> routes
            .configSchema(WSConnectionSettingsResource.class)
            .openApiGroupName("Ignition Platform")
            .openApiTagName("config-gateway-network"))
        .buildStatusDelegate(status -> status.instanceHealthCheck("status", "gateway-network-outgoing.%s.status"))
        .buildEntityDelegate(b -> b
            .includeInSectionOverview(true)
            .includeInDiagnosticsOverview(true))
        .iconPath("/res/sys/icons/gw-network.svg")
        .categoryNameKey("Resources.WSConnectionSettings")
        .build();

    /**
     * Host, port and useSSL must be non-null or an IllegalArgumentException is thrown. The
     * remaining defaults match those on the deprecated WSConnectionSettings record: 1000, 300, 30,
     * 10000, 10000, 60000, 5 and 5. Because every component ends up non-null, the Integer.toString
     * and Boolean.toString calls further down never unbox a null.
     */
    public WSConnectionSettingsResource {
        if (host == null) {
            throw new IllegalArgumentException("Host cannot be null");
        }
        if (port == null) {
            throw new IllegalArgumentException("Port cannot be null");
        }
        if (useSSL == null) {
            throw new IllegalArgumentException("UseSSL cannot be null");
        }
        if (pingRateMillis == null) {
            pingRateMillis = 1_000;
        }
        if (pingTimeoutMillis == null) {
            pingTimeoutMillis = 300;
        }
        if (pingMaxMissed == null) {
            pingMaxMissed = 30;
        }
        if (wsTimeoutMillis == null) {
            wsTimeoutMillis = 10_000;
        }
        if (httpConnectTimeoutMillis == null) {
            httpConnectTimeoutMillis = 10_000;
        }
        if (httpReadTimeoutMillis == null) {
            httpReadTimeoutMillis = 60_000;
        }
        if (sendThreads == null) {
            sendThreads = 5;
        }
        if (receiveThreads == null) {
            receiveThreads = 5;
        }
    }

    /**
     * Host "gw2" with port 8060 gives "gw2:8060". This is also the value sent as remote.system.id.
     */
    String getName() {
        return String.format("%s:%s", host(), port());
    }

    /**
     * Same pair joined by an underscore instead of a colon, so "gw2" and 8060 give "gw2_8060".
     */
    String getResourceName() {
        return String.format("%s_%s", host(), port());
    }

    String getFactoryId() {
        return "com.ia.websocket.factory";
    }

    Properties getConnectProperties() throws MalformedURLException {
        Properties props = new Properties();

        String urlStr = String.format("http://%s:%d/system", host(), port());
        if (Boolean.TRUE.equals(useSSL())) {
            urlStr = urlStr.replaceFirst("http", "https");
            props.put("webserver.use.ssl", "true");
        } else {
            props.put("webserver.use.ssl", "false");
        }

        // Parsing here makes a host that cannot form a URL fail with MalformedURLException before
        // any property is returned.
        URL remoteUrl = new URL(urlStr);

        props.put("remote.system.id", getName());
        props.put("remote.url", remoteUrl.toString());
        props.put("remote.datachannel.enabled", "true");

        // The connect delay is a fixed 5 seconds and is not configurable through this record.
        props.put("connect.delay.seconds", "5");

        props.put("ping.timeout.millis", Integer.toString(pingTimeoutMillis()));
        props.put("ping.rate.millis", Integer.toString(pingRateMillis()));
        props.put("ping.max.missed", Integer.toString(pingMaxMissed()));
        props.put("send.thread.max", Integer.toString(sendThreads()));
        props.put("queue.receive.threadpool.maxsize", Integer.toString(receiveThreads()));

        props.put("websocket.timeout.millis", Integer.toString(wsTimeoutMillis()));
        props.put("http.connect.timeout.millis", Integer.toString(httpConnectTimeoutMillis()));
        props.put("http.read.timeout.millis", Integer.toString(httpReadTimeoutMillis()));

        return props;
    }

    public Properties getAllProperties(int index) {
        Properties initProps = new Properties();

        // Every key shares an indexed prefix so several connections can sit in one Properties set.
        // Index 0 gives keys such as "gateway.network.0.Host".
        String key = "gateway.network." + index + ".";

        initProps.setProperty(key + "Host", host());
        initProps.setProperty(key + "Port", Integer.toString(port()));
        initProps.setProperty(key + "EnableSSL", Boolean.toString(useSSL()));
        initProps.setProperty(key + "PingRate", Integer.toString(pingRateMillis()));
        initProps.setProperty(key + "PingTimeout", Integer.toString(pingTimeoutMillis()));
        initProps.setProperty(key + "PingMaxMissed", Integer.toString(pingMaxMissed()));
        initProps.setProperty(key + "WebsocketTimeout", Integer.toString(wsTimeoutMillis()));
        initProps.setProperty(key + "HttpConnectTimeout", Integer.toString(httpConnectTimeoutMillis()));
        initProps.setProperty(key + "HttpReadTimeout", Integer.toString(httpReadTimeoutMillis()));
        initProps.setProperty(key + "SendThreads", Integer.toString(sendThreads()));
        initProps.setProperty(key + "ReceiveThreads", Integer.toString(receiveThreads()));

        return initProps;
    }

    /**
     * Checks whether some ganSetup values are the same as this resource
     */
    boolean isTheSameAs(GanSetupItem ganSetup, DecodedResource<WSConnectionSettingsResource> existingResource) {
        // Connection values are compared through GanSetupItem.equals on a freshly built item.
        // Enabled and description are not record components, so they are checked against the
        // existing decoded resource instead.
        return toPojo().equals(ganSetup) &&
                ganSetup.isEnabled() == existingResource.enabled() &&
                ganSetup.getDescription().equals(existingResource.description());
    }

    /**
     * Goes through the compact constructor, so null optional values in the item pick up defaults,
     * and a null host, port or SSL flag throws IllegalArgumentException.
     */
    static WSConnectionSettingsResource fromPojo(GanSetupItem ganSetup) {
        return new WSConnectionSettingsResource(
            ganSetup.getHost(),
            ganSetup.getPort(),
            ganSetup.sslEnabled(),
            ganSetup.getPingRate(),
            ganSetup.getPingTimeout(),
            ganSetup.getPingMaxMissed(),
            ganSetup.getWebsocketTimeout(),
            ganSetup.getHttpConnectTimeout(),
            ganSetup.getHttpReadTimeout(),
            ganSetup.getSendThreads(),
            ganSetup.getReceiveThreads()
        );
    }

    /**
     * Copies every component into a new GanSetupItem. It does not set enabled or description,
     * which is why isTheSameAs checks those separately.
     */
    private GanSetupItem toPojo() {
        GanSetupItem ganSetup = new GanSetupItem();
        ganSetup.setHost(host());
        ganSetup.setPort(port());
        ganSetup.setEnableSsl(useSSL());
        ganSetup.setPingRate(pingRateMillis());
        ganSetup.setPingTimeout(pingTimeoutMillis());
        ganSetup.setPingMaxMissed(pingMaxMissed());
        ganSetup.setWebsocketTimeout(wsTimeoutMillis());
        ganSetup.setHttpConnectTimeout(httpConnectTimeoutMillis());
        ganSetup.setHttpReadTimeout(httpReadTimeoutMillis());
        ganSetup.setSendThreads(sendThreads());
        ganSetup.setReceiveThreads(receiveThreads());
        return ganSetup;
    }
}
