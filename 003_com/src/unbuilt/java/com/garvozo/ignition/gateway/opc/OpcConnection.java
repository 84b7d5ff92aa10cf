/*
 * Contract for one live connection to an OPC server: startup and shutdown, batch read, write and
 * browse by ServerNodeId, and status through its state, connection time and last fault.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public interface OpcConnection {

    String getName();

    String getType();

    boolean isEnabled();

    /**
     * Receives the shared subscription model, whose listener methods are keyed by connection name.
     */
    void startup(OpcSubscriptionModel subscriptionModel);

    void shutdown();

    List<QualifiedValue> read(List<ServerNodeId> serverNodeIds);

    List<QualityCode> write(List<OPCWriteRequest> writeRequests);

    List<OPCBrowseElement> browse(ServerNodeId node) throws Exception;

    OpcConnection.State getState();

    @Nullable
    LocalDateTime getConnectionTimestamp();

    @Nullable
    Throwable getFault();

    /**
     * No aliases unless an implementation overrides this.
     */
    default List<String> getAliases() {
        return Collections.emptyList();
    }

    enum State implements Localized {
        UNKNOWN,
        CONNECTING,
        CONNECTED,
        FAULTED,
        CLOSED,
        DISABLED;

        @Override
        public String toString(Locale locale) {
            // Looks up a localized label keyed by the lowercase constant name, e.g. CONNECTED uses
            // "words.connected".
            return BundleUtil.get().getStringLenient(locale, "words." + name().toLowerCase());
        }
    }

}
