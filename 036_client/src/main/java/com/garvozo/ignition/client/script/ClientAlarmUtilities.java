/*
 * Exposes alarm scripting functions under system.alarm on the client by forwarding every query,
 * shelve, cancel and acknowledge request to the gateway through one alarming RPC proxy. The proxy
 * is created per instance when the field is initialised, and each method returns whatever that
 * call returns or throws, with no local caching. A static block registers the class's
 * documentation bundle once, when the class loads.
 */
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.rpc.impl.AlarmingRpc;
import com.garvozo.ignition.common.script.builtin.AbstractAlarmUtilities;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@SystemLibrary(
        mountPath = "system.alarm"
)
public class ClientAlarmUtilities extends AbstractAlarmUtilities {
    /**
     * All gateway calls in this class go through this one proxy, built with the alarming
     * serializer.
     */
    private final AlarmingRpc rpc = GatewayConnection.getRpcInterface(
        AlarmingRpc.SERIALIZER,
        "ignition",
        AlarmingRpc.class
    );

    static {
        // Registered under the simple name "ClientAlarmUtilities", which matches the
        // docBundlePrefix used on the script methods. The bundle path comes from the class name,
        // so com.garvozo.ignition.client.script.ClientAlarmUtilities becomes
        // com/garvozo/ignition/client/script/ClientAlarmUtilities.
        BundleUtil.get().addBundle(
            ClientAlarmUtilities.class.getSimpleName(),
            ClientAlarmUtilities.class.getClassLoader(),
            ClientAlarmUtilities.class.getName().replace('.', '/')
        );
    }

    public ClientAlarmUtilities() {
    }

    @JythonElement(
            docBundlePrefix = "ClientAlarmUtilities"
    )
    public List<ShelvedPath> getShelvedPaths() throws Exception {
        return this.rpc.getShelvedPaths();
    }

    @NoHint
    protected List<AlarmEvent> queryStatusImpl(AlarmFilter filter) throws Exception {
        return this.rpc.queryStatus(filter);
    }

    @NoHint
    protected List<AlarmEvent> queryJournalImpl(String journalName, AlarmFilter filter) throws Exception {
        return this.rpc.queryJournal(journalName, filter);
    }

    @NoHint
    protected void shelveImpl(Collection<Path> paths, int timeoutSeconds) throws Exception {
        // List.copyOf turns any Collection into an unmodifiable List, and throws
        // NullPointerException if paths or any element in it is null.
        this.rpc.shelve(List.copyOf(paths), timeoutSeconds);
    }

    @NoHint
    protected void cancelImpl(Set<UUID> almIds) throws Exception {
        this.rpc.cancel(almIds);
    }

    @JythonElement(
            docBundlePrefix = "ClientAlarmUtilities"
    )
    public Set<UUID> acknowledge(
        @ScriptArg("alarmIds") String[] alarmIds,
        @ScriptArg("notes") String notes
    ) throws Exception {
        // The set removes duplicate ids, and a null array leaves it empty, which is still sent. A
        // malformed id makes UUID.fromString throw IllegalArgumentException before the RPC call,
        // so none of the alarms are acknowledged.
        Set<UUID> almIds = new HashSet<>();
        if (alarmIds != null) {
            for(String id : alarmIds) {
                almIds.add(UUID.fromString(id));
            }
        }

        // The acknowledgement time comes from the client's clock at the moment of the call.
        return this.rpc.acknowledge(almIds, System.currentTimeMillis(), notes);
    }
}
