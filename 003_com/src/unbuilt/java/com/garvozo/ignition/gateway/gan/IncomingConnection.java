/*
 * Persists one inbound connection in the wsincomingconnection table. Each row has an identity id,
 * the remote system id stored as text, and a security status. The typed getters and setters
 * convert between those stored columns and RemoteSystemId and SecurityStatus values, so callers
 * work with typed values rather than raw column contents.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.metro.api.RemoteSystemId;

import fenmevik.dataset.SFieldFlags;

public class IncomingConnection extends PersistentRecord {
    public static final RecordMeta<IncomingConnection> META =
            new RecordMeta<IncomingConnection>(IncomingConnection.class, "wsincomingconnection");
    public static final IdentityField Id = new IdentityField(META);
    public static final StringField ConnectionId = new StringField(META, "connectionid",
            SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    /**
     * Mandatory, with PendingApproval as the default status for a new record whose status is not
     * set.
     */
    public static final EnumField<SecurityStatus> SecurityStatusFld =
            new EnumField<SecurityStatus>(META, "securitystatus", SecurityStatus.class, SFieldFlags.SMANDATORY)
                    .setDefault(SecurityStatus.PendingApproval);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(Id);
    }

    public RemoteSystemId getConnectionId() {
        // setConnectionId stores the id in its toString form, and this method rebuilds it with
        // RemoteSystemId.parse.
        String idStr = getString(ConnectionId);
        return RemoteSystemId.parse(idStr);
    }

    public void setConnectionId(RemoteSystemId connectionId) {
        setString(ConnectionId, connectionId.toString());
    }

    public SecurityStatus getSecurityStatus() {
        // getEnum returns an untyped value; the cast holds because the field is declared with
        // SecurityStatus.class.
        return (SecurityStatus) getEnum(SecurityStatusFld);
    }

    public void setSecurityStatus(SecurityStatus newStatus) {
        setEnum(SecurityStatusFld, newStatus);
    }

    public static enum SecurityStatus {
        PendingApproval,
        Approved,
        NotOnWhiteList
    }
}
