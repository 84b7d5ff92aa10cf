package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;

import java.util.List;
import java.util.Locale;

/**
 * An SR OPC server is used by the OPC manager to write/read/subscribe/browse values for one server.
 * Once an OPC server is created, the OPC manager will request it do certain things that require
 * state. For instance, it may be requested to start subscriptions and read values from those subs.
 *
 */
public interface SROPCServer {

    public enum State implements Localized {
        UNKNOWN,
        CONNECTING,
        CONNECTED,
        FAULTED,
        CLOSED,
        DISABLED;

        @Override
        public String toString(Locale locale) {
            // Looks up the bundle key "words." plus the lower-cased constant name, for example
            // "words.connected". The lenient lookup is used so that a missing key does not throw.
            return BundleUtil.get().getStringLenient(locale, "words." + name().toLowerCase());
        }
    };
    
    /**
     * The subscription model passed in here is the source of the SubscriptionChangeEvents this
     * server receives.
     */
    public void startup(SubscriptionModel subModel);

    public void shutdown();

    public List<QualifiedValue> read(List<ServerNodeId> nodeIds);

    public List<Quality> write(List<OPCWriteRequest> requests);

    public List<OPCBrowseElement> browse(ServerNodeId nodeId) throws Exception;

    public void verifyConnectionState();

    public State getState();

    public Throwable getProblem();

    public String getName();

    public List<String> getAliases();

    public String getType();

    public StatMetric getReadStats();

    public StatMetric getWriteStats();

    public StatMetric getUpdateStats();

    public boolean isEnabled();
}
