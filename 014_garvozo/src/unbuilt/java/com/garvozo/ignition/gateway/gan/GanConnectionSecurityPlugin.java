/*
 * Decides whether a remote gateway may register an incoming network connection, using the
 * persisted channel settings (allow-incoming flag and security policy) and a persisted
 * IncomingConnection record for the remote id. checkConnection finds, creates or re-keys that
 * record, picks a result by policy, and caches the record's database key against its remote id.
 * The inner record listener reads that shared cache to report the connection as removed when its
 * record is updated or deleted. setConnectionRemovedListener adds the listener that
 * removeIncomingConnectionListener later detaches and clears.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.RemoteSystemIdLegacy;
import com.garvozo.metro.api.security.SecurityPlugin;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionRemovedListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import fenmevik.dataset.SQuery;

public class GanConnectionSecurityPlugin implements SecurityPlugin {

    public static final String ID = "com.garvozo.gateway.gan.connection.securityplugin";

    // Incoming connection message line to show the connection requesting gateway
    private static final String INCOMING_INFO = "Incoming connection attempt was made by '%s'. ";

    /**
     * Filled by checkConnection for every record it finds or creates; read by recordUpdated and
     * cleared key by key by recordDeleted.
     */
    private final Map<Long, RemoteSystemId> dbKeyToRemoteId = new HashMap<Long, RemoteSystemId>();

    private IncomingConnectionRecordListener incomingRecordListener;

    private final GatewayContext context;

    public GanConnectionSecurityPlugin(GatewayContext context) {
        this.context = context;
    }

    public String id() {
        return ID;
    }


    /**
     * Each call builds and adds a new listener, and the field keeps only the latest one.
     */
    public void setConnectionRemovedListener(ConnectionRemovedListener connectionRemovedListener) {
        this.incomingRecordListener = new IncomingConnectionRecordListener(connectionRemovedListener);
        IncomingConnection.META.addRecordListener(incomingRecordListener);
    }

    public void removeIncomingConnectionListener(){
        IncomingConnection.META.removeRecordListener(incomingRecordListener);
        incomingRecordListener = null;
    }

    /**
     * The result is "SecurityOK", a "SecurityFail:" message, or null. It is null when no record
     * exists and this gateway is not master, or when the policy matches none of the three branches
     * below.
     */
    public String checkConnection(RemoteSystemId connectionId, String remoteNetworkAddress) {

        String result = null;


        WSChannelSettings generalSettings = context.getPersistenceInterface().queryOne(new SQuery<>(WSChannelSettings.META));
        boolean allowIncomingSetting = generalSettings.getBoolean(WSChannelSettings.AllowIncoming);
        ConnectionSecurityPolicy policy = (ConnectionSecurityPolicy) generalSettings.getEnum(WSChannelSettings.SecurityPolicy);

        // The check is refused before any record is looked up, created or changed.
        if (!allowIncomingSetting) {
            result = "SecurityFail:" + String.format(INCOMING_INFO + "Gateway Network settings currently do not allow any incoming connection.", connectionId.getSystemName());
            return result;
        }

        List<IncomingConnection> connections = context.getPersistenceInterface().query(new SQuery<>(IncomingConnection.META));
        IncomingConnection incoming = null;
        boolean remoteUpgradeToUuid = false;


        for (IncomingConnection theConnection : connections) {
            // Iterate all incoming connections looking for the connection ID to match
            if (theConnection.getConnectionId().equals(connectionId)) {
                incoming = theConnection;
            }
            // If the identifiers don't match, perhaps the remote client just upgraded from legacy, in which case
            // the stored id matches the remote address but the identifiers won't.
            else if (theConnection.getConnectionId().id.equals(remoteNetworkAddress) && theConnection.getConnectionId() instanceof RemoteSystemIdLegacy && !(connectionId instanceof RemoteSystemIdLegacy)) {
                // The old legacy connection is unregistered before the record is re-keyed to the
                // new id.
                context.getGatewayAreaNetworkManager().unregisterConnection(theConnection.getConnectionId(),false,"Updating legacy RemoteSystemId");
                remoteUpgradeToUuid = true;
                incoming = theConnection;
            }
            if (incoming != null) {
                break;
            }
        }

        // Only the master creates and saves a record. Elsewhere incoming stays null, so no policy
        // is applied and null is returned.
        if (incoming == null) {
            if (context.getRedundancyManager().isMaster()) {
                incoming = context.getPersistenceInterface().createNew(IncomingConnection.META);
                incoming.setConnectionId(connectionId);
                context.getPersistenceInterface().save(incoming);
            }
        } else if (incoming.getConnectionId() instanceof RemoteSystemIdLegacy || remoteUpgradeToUuid || !incoming.getConnectionId().getSystemName().equals(connectionId.getSystemName())) {
            // If the connection ID does not match the stored IncomingConnection, then its likely our
            // legacy or name update, so save it with the new ID.
            incoming.setConnectionId(connectionId);
            // Runs when the stored id is legacy, was upgraded, or its system name differs from the
            // caller's. The stored record then takes the caller's id.
            context.getPersistenceInterface().save(incoming);
            // notifyRecordUpdated reaches recordUpdated while the cache still holds the id from
            // any earlier check for this key. That older id is the one reported as removed, before
            // the put below replaces it.
            try {
                // Notify listeners of the updated record; failures are ignored
                context.getPersistenceInterface().notifyRecordUpdated(incoming);
            } catch (Exception e) {
                // swallow
            }
        }


        if (incoming != null) {
            IncomingConnection.SecurityStatus incomingStatus = incoming.getSecurityStatus();
            // Unrestricted accepts any record whatever its stored security status.
            if (policy == ConnectionSecurityPolicy.Unrestricted) {
                result = "SecurityOK";
            } else if (policy == ConnectionSecurityPolicy.ApprovedOnly) {
                if (incomingStatus == IncomingConnection.SecurityStatus.Approved) {
                    result = "SecurityOK";
                } else {
                    // ApprovedOnly only reads the status and never changes or saves it.
                    result = "SecurityFail:" + String.format(INCOMING_INFO + "The connection must be manually approved before it can be registered", connectionId);
                }
            } else if (policy == ConnectionSecurityPolicy.SpecifiedList) {
                // The system name of the remote gateway
                String incomingSystemName = incoming.getConnectionId().getSystemName();

                // Filter the allowed list from the channel settings for entries matching the name.
                // If the remote gateway name is in this list, it can register, otherwise it cannot.
                List<String> whitelist = generalSettings.getWhitelist().stream().filter(s -> s != null && s.equalsIgnoreCase(incomingSystemName)).collect(Collectors.toList());
                // Matching ignores case and skips null entries, so a system name "North" matches a
                // list entry "north".
                if (!whitelist.isEmpty()) {
                    result = "SecurityOK";
                    // record the result on the connection
                    incoming.setSecurityStatus(IncomingConnection.SecurityStatus.Approved);
                } else {

                    result = "SecurityFail:" + String.format(INCOMING_INFO + "This connection was not on the allowed connection list. The connection will not be registered", connectionId);
                    // record the result on the connection
                    incoming.setSecurityStatus(IncomingConnection.SecurityStatus.NotOnWhiteList);
                }
                // Only the SpecifiedList branch writes the security status back. Approved or
                // NotOnWhiteList is saved on every check.
                context.getPersistenceInterface().save(incoming);
            }
            // Cached whatever the outcome, including failures. After re-keying it stores the new
            // id.
            dbKeyToRemoteId.put(incoming.getId(), incoming.getConnectionId());
        }

        return result;
    }

    /**
     * Turns record events for cached incoming connections into removal callbacks with the Incoming
     * direction. It acts only when both the cached id and the callback are present.
     */
    private class IncomingConnectionRecordListener implements IRecordListener<IncomingConnection> {
        private final ConnectionRemovedListener connectionRemovedListener;

        private IncomingConnectionRecordListener(ConnectionRemovedListener connectionRemovedListener) {
            this.connectionRemovedListener = connectionRemovedListener;
        }

        /**
         * Any update to a cached record reports that connection as removed. The cache entry is
         * kept.
         */
        public void recordUpdated(IncomingConnection obj) {
            RemoteSystemId remoteSystemId = dbKeyToRemoteId.get(obj.getId());
            if (remoteSystemId != null && connectionRemovedListener != null) {
                connectionRemovedListener.onConnectionRemoved(remoteSystemId, Connection.Direction.Incoming);
            }
        }

        /**
         * Additions are ignored because no remote id has been cached for a new key yet.
         */
        public void recordAdded(IncomingConnection obj) {}

        public void recordDeleted(KeyValue key) {
            // Removing the entry means a later event for the same key reports nothing until
            // checkConnection caches it again.
            RemoteSystemId remoteSystemId = dbKeyToRemoteId.remove(key.getAsLong());
            if (remoteSystemId != null && connectionRemovedListener != null) {
                connectionRemovedListener.onConnectionRemoved(remoteSystemId, Connection.Direction.Incoming);
            }
        }
    }
}
