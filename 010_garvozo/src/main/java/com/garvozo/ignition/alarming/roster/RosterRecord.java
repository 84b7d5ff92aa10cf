package com.garvozo.ignition.alarming.roster;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * Represents a roster parent record persisted to the SQL database.
 * <pre>
 *     ID          long        Unique id for the db entry
 *     Name        string      Readable name of the roster
 *     Description string      Readable description of the roster
 * </pre>
 */
@Deprecated(since = "8.3.0")
public class RosterRecord extends PersistentRecord {
  /**
   * The table name given here is the one the migration strategy reads from.
   */
  public static final RecordMeta<RosterRecord> META = new RecordMeta<>(RosterRecord.class, "ROSTER");

  public static final IdentityField ID = new IdentityField(META);
  /**
   * Name is mandatory and unique. The migration relies on this, because it uses Name as the
   * resource path.
   */
  public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);
  /**
   * Description is optional and may be null. The migration copies it into the resource
   * documentation.
   */
  public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE);

  @Override
  public RecordMeta<?> getMeta() { return META; }

  public Long getId() { return getLong(ID); }
  public String getName() { return getString(Name); }
  public String getDescription() { return getString(Description); }

}
