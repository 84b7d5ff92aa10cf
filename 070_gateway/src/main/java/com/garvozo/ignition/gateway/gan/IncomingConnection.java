/*
 * Maps a deprecated local database record for incoming connections. Each row holds an identity, a
 * mandatory connection identifier string and a mandatory approval status that defaults to
 * PendingApproval. getConnectionId turns the stored string back into a RemoteSystemId.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.metro.api.RemoteSystemId;

import fenmevik.dataset.SFieldFlags;

@Deprecated(since = "8.3.0")
public class IncomingConnection extends PersistentRecord {

  /**
   * Declared before the field constants because they receive META during static initialization,
   * which runs in textual order. Moving it below them would hand them null.
   */
  public static final RecordMeta<IncomingConnection> META =
      new RecordMeta<>(IncomingConnection.class, "wsincomingconnection");

  public enum SecurityStatus {
    PendingApproval,
    Approved,
    NotOnWhiteList
  }

  public static final IdentityField Id = new IdentityField(META);
  public static final StringField ConnectionId =
      new StringField(META, "connectionid", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
  public static final EnumField<SecurityStatus> SecurityStatusFld =
      new EnumField<>(
          META, "securitystatus", SecurityStatus.class, SFieldFlags.SMANDATORY)
          .setDefault(SecurityStatus.PendingApproval);

  @Override
  public RecordMeta<?> getMeta() {
    return META;
  }

  public RemoteSystemId getConnectionId() {
    String idStr = getString(ConnectionId);
    return RemoteSystemId.parse(idStr);
  }
}
