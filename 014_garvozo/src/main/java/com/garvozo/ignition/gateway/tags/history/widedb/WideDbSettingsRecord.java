/*
 * Defines the stored settings row for one history provider profile of this type. The row's primary
 * key ProfileId is also the key that links it to the owning profile record, so each profile has at
 * most one settings row. DatasourceId is the only value kept here, and it names the database that
 * history is read from. The static block hides both profile fields from the settings form, which
 * leaves the datasource as the one field a user edits.
 */
package com.garvozo.ignition.gateway.tags.history.widedb;

import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;

import fenmevik.dataset.SFieldFlags;

public class WideDbSettingsRecord extends PersistentRecord {

  public static final RecordMeta<WideDbSettingsRecord> META = new RecordMeta(WideDbSettingsRecord.class,
      "WideDbHistorianProviderSettings");

  /**
   * The primary key, which the Profile reference reuses as its key column.
   */
  public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

  public static final ReferenceField<TagHistoryProviderRecord> Profile =
      new ReferenceField<>(META, TagHistoryProviderRecord.META, "Profile", ProfileId);

  /**
   * Marked mandatory, so a saved settings row is expected to carry a datasource id.
   */
  public static final LongField DatasourceId =
      new LongField(META, "DatasourceId", SFieldFlags.SMANDATORY);

  public static final ReferenceField<DatasourceRecord> Datasource =
      new ReferenceField(META, DatasourceRecord.META, "Datasource", DatasourceId);


  static {
    // The profile link is set by the owning profile, not typed in, so it is hidden here.
    ProfileId.getFormMeta().setVisible(false);
    Profile.getFormMeta().setVisible(false);
  }

  @Override
  public RecordMeta<?> getMeta() {
    return META;
  }

  /**
   * Returns null when the column is null instead of unboxing a default, so callers must check
   * before calling longValue().
   */
  public Long getDatsourceId() {
    return isNull(DatasourceId) ? null : getLong(DatasourceId);
  }




}
