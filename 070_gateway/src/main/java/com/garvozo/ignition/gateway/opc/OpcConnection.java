/*
 * Describes a lifecycle-managed link to an OPC server. It reads and writes batches of nodes and
 * browses from a starting node. It also reports its state, when it connected and its last fault. A
 * connection exposes no aliases unless an implementation overrides the default.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.common.lifecycle.Lifecycle;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public interface OpcConnection extends Lifecycle {
    List<QualifiedValue> read(List<ServerNodeId> serverNodeIds);

    List<QualityCode> write(List<OPCWriteRequest> writeRequests);

    List<OPCBrowseElement> browse(ServerNodeId startingNode) throws Exception;

    State getState();

    Optional<LocalDateTime> getConnectionTimestamp();

    Optional<Throwable> getFault();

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
            // Builds the bundle key from the lower-cased constant name, e.g. CONNECTED looks up
            // words.connected and FAULTED looks up words.faulted.
            return BundleUtil.get()
                .getStringLenient(locale, "words." + name().toLowerCase());
        }
    }
}
