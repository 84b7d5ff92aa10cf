/*
 * Immutable configuration of one remote tag provider; its annotations carry the API descriptions
 * and defaults for each component. Default holds empty strings for every name, GatewayNetwork
 * history, alarms enabled and Queried alarm mode. Changes go through copies, such as
 * updateDatasourceName, rather than by mutating the record.
 */
package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;

public record RemoteTagProviderSettings(

    @Description("Gateway to target")
    String serverName,
    @Description("Remote tag provider name")
    String remoteProviderName,
    @Description("""
        Dictates how history is queried for remote Tags.\
        **GatewayNetwork**, history requests will go through the Gateway Network.\
        **Database** history requests will run against the database directly.""")
    @DefaultValue("GatewayNetwork")
    HistoryAccessMode historyMode,

    @Description("Datasource name to query when History Access Mode is set to Database.")
    String historyDatasourceName,
    @Description("If querying the database directly, this is the Gateway name of the remote system.")
    String historyDriverName,

    @Description("If querying the database directly, this is the name of the Tag provider on the remote system.")
    String historyProviderName,
    @Description("If **true**, alarms configured on the remote Gateway will be enabled on the new Gateway")
    @DefaultValue("true")
    boolean alarmStatusEnabled,
    @Description("""
        How alarm state should be monitored. In **Queried**, state will be queried through the Gateway network when \
        necessary. In **Subscribed**, the state will be subscribed, and updates will be sent asynchronously.""")
    @DefaultValue("Queried")
    AlarmStatusMode alarmMode
){
    /**
     * Separate from RemoteTagProviderRecord.HistoryAccessMode, though the constants have the same
     * names.
     */
    public enum HistoryAccessMode { GatewayNetwork, Database }
    public enum AlarmStatusMode { Queried, Subscribed }

    /**
     * Empty serverName here makes the tag manager treat the server as blank when creating a
     * provider.
     */
    public static final RemoteTagProviderSettings Default = new RemoteTagProviderSettings(
        "",
        "",
        HistoryAccessMode.GatewayNetwork,
        "",
        "",
        "",
        true,
        AlarmStatusMode.Queried);

    /**
     * Copies every other component unchanged; the extension point calls this when the datasource
     * reference it declares is updated.
     */
    public RemoteTagProviderSettings updateDatasourceName(String historyDatasourceName) {
        return new RemoteTagProviderSettings(
            serverName,
            remoteProviderName,
            historyMode,
            historyDatasourceName,
            historyDriverName,
            historyProviderName,
            alarmStatusEnabled,
            alarmMode);
    }
}
