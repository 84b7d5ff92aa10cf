/*
 * Holds static descriptors for the properties the launcher reads; each captures its value when
 * this class initializes. forwardArguments builds the argument set for a launched process from
 * four sources: JVM trust-store and graphics properties, the memory and screen parameters, values
 * taken from a LaunchSpec through FORWARD_ARGS, and whatever ignition. or javaws.sr. properties
 * PROP_FILTER lets through from this JVM. Everything lands in one set, so identical strings
 * collapse and order is not kept. FORWARD_ARGS must stay below the fields it maps, since Map.of
 * rejects the null they would hold before initialization.
 */
package com.garvozo.ignition.client.launch.util;

import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchSpec;
import com.garvozo.ignition.client.launch.util.LaunchSysProp.BooleanLaunchSysProp;
import com.garvozo.ignition.client.launch.util.LaunchSysProp.IntLaunchSysProp;
import com.garvozo.ignition.client.launch.util.LaunchSysProp.LaunchSysPropWithJvm;
import com.garvozo.ignition.client.launch.util.LaunchSysProp.LongLaunchSysProp;
import com.garvozo.ignition.client.launch.util.LaunchSysProp.SequenceLaunchSysProp;
import com.garvozo.ignition.client.launch.util.LaunchSysProp.StringLaunchSysProp;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Main registry of specific launch {@link System} properties
 */
public final class LaunchSysProps {

    /**
     * These JVM properties have no legacy key and are forwarded only when set and non-blank here.
     */
    public static final StringLaunchSysProp JVM_TRUST_STORE       = new StringLaunchSysProp("javax.net.ssl.trustStore");
    public static final StringLaunchSysProp JVM_TRUST_STORE_TYPE  = new StringLaunchSysProp("javax.net.ssl.trustStoreType");
    public static final StringLaunchSysProp JVM_TRUST_STORE_PW    = new StringLaunchSysProp("javax.net.ssl.trustStorePassword");
    public static final StringLaunchSysProp JVM_JAVA2D_NODRAW     = new StringLaunchSysProp("sun.java2d.noddraw");
    public static final StringLaunchSysProp JVM_JAVA2D_D3D        = new StringLaunchSysProp("sun.java2d.d3d");

    /**
     * Read as ignition.gateway.addr.0, .1 and so on, each index falling back to the javaws.sr.
     * form.
     */
    public static final SequenceLaunchSysProp GATEWAY_ADDRESSES  = new SequenceLaunchSysProp(ign("gateway.addr"), sr("gateway.addr"));
    public static final StringLaunchSysProp   SCOPE              = new StringLaunchSysProp(ign("scope"), sr("scope"));
    public static final StringLaunchSysProp   PROJECT            = new StringLaunchSysProp(ign("project"), sr("project"));
    public static final LongLaunchSysProp     TIMESTAMP          = new LongLaunchSysProp(ign("launchts"), sr("launchts"));
    public static final StringLaunchSysProp   MAIN               = new StringLaunchSysProp(ign("main"), sr("main"));
    public static final IntLaunchSysProp      SCREEN             = new IntLaunchSysProp(ign("screen"), sr("screen"));
    /**
     * Besides the two -D entries, formatting adds a -Xms option built from the same value.
     */
    public static final LaunchSysPropWithJvm  INIT_MEMORY        = new LaunchSysPropWithJvm(ign("memory.init"), sr( "memory.init"), value -> "-Xms" + value);
    public static final LaunchSysPropWithJvm  MAX_MEMORY         = new LaunchSysPropWithJvm(ign("memory.max"), sr("memory.max"), value -> "-Xmx" + value);

    /**
     * The legacy key differs from the main key's suffix here: ignition.edition falls back to
     * javaws.sr.platform.edition.
     */
    public static final StringLaunchSysProp EDITION              = new StringLaunchSysProp(ign("edition"), sr("platform.edition"));
    public static final StringLaunchSysProp PLUGINS              = new StringLaunchSysProp(ign("plugins"), sr("platform.plugins"));
    /**
     * The legacy key is not javaws.sr.-prefixed, and PROP_FILTER separately keeps both names out
     * of the generic copy of live properties.
     */
    public static final StringLaunchSysProp RETARGET_TOKEN       = new StringLaunchSysProp(ign("retarget.token"), "ia.retarget.token");

    public static final StringLaunchSysProp TRUST_STORE_TYPE     = new StringLaunchSysProp(ign("net.ssl.trustStoreType"));
    public static final StringLaunchSysProp TRUST_STORE_PEM      = new StringLaunchSysProp(ign("net.ssl.pemBundle"));
    public static final StringLaunchSysProp TRUST_STORE_DIR      = new StringLaunchSysProp(ign("net.ssl.certDir"));

    /**
     * Boolean properties have no legacy key and read null when absent.
     */
    public static final BooleanLaunchSysProp RUNTIME_OVERRIDE        = new BooleanLaunchSysProp(ign("runtimeOverride"));
    public static final BooleanLaunchSysProp SERIAL_FILTER_ALLOW     = new BooleanLaunchSysProp(ign("serialFilter.allow"));
    public static final BooleanLaunchSysProp BOOTSTRAP_DEBUG         = new BooleanLaunchSysProp(ign("bootstrap.debugLog"));
    public static final BooleanLaunchSysProp CLASS_REJECT_LIST_FILTER_DEBUG  = new BooleanLaunchSysProp(ign("CompositeClassRejectListFilter.debug"));

    // the values of these properties are taken from the launch spec rather than from this JVM's system properties,
    // and are added to each launched window
    private static final
    Map<LaunchSysProp<?>, Function<LaunchSpec, Set<String>>> FORWARD_ARGS = Map.of(
            GATEWAY_ADDRESSES, it -> GATEWAY_ADDRESSES.toDPropsWith(it.getAddresses().stream().map(GatewayAddress::toParseableString).collect(Collectors.toList())),
            SCOPE, it -> SCOPE.toDPropsWith(it.getScope()),
            EDITION, it -> EDITION.toDPropsWith(it.getPlatformEdition()),
            PROJECT, it -> PROJECT.toDPropsWith(it.getProjectName()),
            MAIN, it -> MAIN.toDPropsWith(it.getMainClass()),
            PLUGINS, it -> PLUGINS.toDPropsWith(String.join(",", it.getEdgeFlags())),
            TIMESTAMP, it -> TIMESTAMP.toDPropsWith(it.getTimestamp())
    );
    private static final String IGN_PREFX = "ignition.";
    private static final String IGN_EPHEM_PREFX = "ignition.ephemeral.";
    private static final String JAVAWS_SR = "javaws.sr.";
    /**
     * Accepts names starting with "ignition.", except those under "ignition.ephemeral." and three
     * names matched case-insensitively, as well as any name starting with "javaws.sr.". It then
     * rejects names that begin with a key or legacy key of a FORWARD_ARGS entry or RETARGET_TOKEN,
     * so live values cannot duplicate spec-derived ones. Matching is by prefix, so
     * "ignition.projectName" is rejected because of "ignition.project".
     */
    private static final Predicate<String> PROP_FILTER = it ->
            ((
                it.startsWith(IGN_PREFX) &&
                        !it.startsWith(IGN_EPHEM_PREFX) &&
                        !it.equalsIgnoreCase("ignition.version") &&
                        !it.equalsIgnoreCase("ignition.fullscreen") &&
                        !it.equalsIgnoreCase("ignition.client.fullscreen")) ||
                    it.startsWith(JAVAWS_SR)) &&
            FORWARD_ARGS.keySet().stream().noneMatch(prop -> propStartsWith(it, prop)) &&
            !propStartsWith(it, RETARGET_TOKEN);

    /**
     * Passing null for initMemory or maxMemory adds nothing for it, including no -Xms or -Xmx.
     * screenIndex is boxed and so always produces an entry.
     */
    public static Set<String> forwardArguments(LaunchSpec spec, String initMemory, String maxMemory, int screenIndex) {
        final Set<String> props = new HashSet<>();
        props.addAll(Stream.of(JVM_TRUST_STORE, JVM_TRUST_STORE_TYPE, JVM_TRUST_STORE_PW, JVM_JAVA2D_NODRAW, JVM_JAVA2D_D3D)
                .map(LaunchSysProp::toDProps)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()));
        props.addAll(INIT_MEMORY.toDPropsWith(initMemory));
        props.addAll(MAX_MEMORY.toDPropsWith(maxMemory));
        props.addAll(SCREEN.toDPropsWith(screenIndex));

        // Each FORWARD_ARGS function reads one spec field. A null field adds nothing, but PLUGINS
        // joins the edge flags with commas, so an empty flag list still emits
        // "-Dignition.plugins=" and its legacy form.
        props.addAll(FORWARD_ARGS.values()
                .stream()
                .map(it -> it.apply(spec))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()));

        // Unlike the registry fields, these values are read at call time, so properties set after
        // class initialization are included.
        props.addAll(System.getProperties()
                .stringPropertyNames()
                .stream()
                .filter(PROP_FILTER)
                .map(it -> String.format("-D%s=%s", it, System.getProperty(it)))
                .collect(Collectors.toSet()));

        return props;
    }

    /**
     * @param liveIgnitionPropName A system property name.
     *                             It is considered to belong to {@code prop} if it starts with that
     *                             property's key or legacy key.
     *
     * @param prop A {@link LaunchSysProp} instance, possibly with a legacy key
     *
     * @return <ul>
     *           <li>{@code true} if {@code liveIgnitionPropName} starts with the key or the legacy key of {@code prop}, else</li>
     *           <li>{@code false}</li>
     *         </ul>
     */
    private static boolean propStartsWith(String liveIgnitionPropName, LaunchSysProp<?> prop) {
        // A prefix test, not an equality test, so indexed names like "ignition.gateway.addr.3"
        // match the sequence key.
        final boolean startsWithKey = prop.key != null && liveIgnitionPropName.startsWith(prop.key);
        final boolean startsWithLegacyKey = prop.legacyKey != null && liveIgnitionPropName.startsWith(prop.legacyKey);
        return startsWithKey || startsWithLegacyKey;
    }

    /**
     * Builds the main keys used in the field initializers above, for example "scope" becoming
     * "ignition.scope".
     */
    private static String ign(String key) {
        return "ignition." + key;
    }

    /**
     * Builds the legacy keys, for example "scope" becoming "javaws.sr.scope".
     */
    private static String sr(String key) {
        return "javaws.sr." + key;
    }

    /**
     * Throwing also makes reflective instantiation fail, not only ordinary construction.
     */
    private LaunchSysProps() {
        // static util class
        throw new IllegalStateException("Cannot be instantiated");
    }
}
