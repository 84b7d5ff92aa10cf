/*
 * Defines the stored settings row for a datasource-backed alert storage profile. It names the
 * datasource, whether the table is auto-created, the table name, and one column name for each
 * alert attribute. The row shares its primary key with the owning profile record through
 * ProfileId, so each profile has at most one settings row. The two Category objects group the
 * editable fields.
 */
package com.garvozo.ignition.gateway.alert.storage;

import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class DatasourceAlertStorageProfileProperties extends PersistentRecord {

    /**
     * Every field below registers against this META, so it must be declared first, because static
     * initialisers run from top to bottom.
     */
    public static final RecordMeta<DatasourceAlertStorageProfileProperties> META =
            new RecordMeta<DatasourceAlertStorageProfileProperties>(DatasourceAlertStorageProfileProperties.class, "AlertStorageProfileProperties_Datasource"); //$NON-NLS-1$

    /**
     * The primary key is the owning profile's id rather than a generated one, which is why the
     * datasource type looks up the settings row by the profile id.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY); //$NON-NLS-1$

    /**
     * Binds ProfileId to the owning AlertStorageProfileRecord. Besides being hidden from the form,
     * it is left out of both categories below.
     */
    public static final ReferenceField<AlertStorageProfileRecord> Profile = new ReferenceField<AlertStorageProfileRecord>(
            META, AlertStorageProfileRecord.META, "Profile", ProfileId); //$NON-NLS-1$
    static {
        // don't show it
        Profile.getFormMeta().setVisible(false);
    }

    /**
     * Flagged mandatory; the Datasource reference below is backed by this id, and the type class
     * passes the id itself to the profile.
     */
    public static final LongField DatasourceId = new LongField(META, "DatasourceId", SFieldFlags.SMANDATORY); //$NON-NLS-1$

    public static final ReferenceField<DatasourceRecord> Datasource = new ReferenceField<DatasourceRecord>(
            META, DatasourceRecord.META, "Datasource", DatasourceId); //$NON-NLS-1$
    /**
     * Defaults to true and is handed to the profile constructor unchanged by the datasource type
     * class.
     */
    public static final BooleanField AutoCreate = new BooleanField(META, "AutoCreate").setDefault(true); //$NON-NLS-1$
    public static final StringField TableName = new StringField(META, "TableName", SFieldFlags.SMANDATORY).setDefault("ALERT_LOG"); //$NON-NLS-1$  //$NON-NLS-2$

    /**
     * Each column-name field from here on is mandatory and has an upper-case default, for example
     * KeyColumn defaults to ALERT_LOG_ID, so a new profile starts with a complete column mapping.
     */
    public static final StringField KeyColumn = new StringField(META, "KeyColumn", SFieldFlags.SMANDATORY).setDefault("ALERT_LOG_ID"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final StringField SystemColumn = new StringField(META, "SystemColumn", SFieldFlags.SMANDATORY).setDefault("SYSTEM"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final StringField PathColumn = new StringField(META, "PathColumn", SFieldFlags.SMANDATORY).setDefault("PATH"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final StringField StateNameColumn = new StringField(META, "StateNameColumn", SFieldFlags.SMANDATORY).setDefault("STATE_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final StringField SeverityColumn = new StringField(META, "SeverityColumn", SFieldFlags.SMANDATORY).setDefault("STATE_SEVERITY"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final StringField ActiveValueColumn = new StringField(META, "ActiveValueColumn", SFieldFlags.SMANDATORY).setDefault("ACTIVE_VALUE"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final StringField ActiveTimestampColumn = new StringField(META, "ActiveTimestampColumn", SFieldFlags.SMANDATORY).setDefault("ACTIVE_TIMESTAMP"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final StringField ClearedValueColumn = new StringField(META, "ClearedValueColumn", SFieldFlags.SMANDATORY).setDefault("CLEARED_VALUE"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final StringField ClearedTimestampColumn = new StringField(META, "ClearedTimestampColumn", SFieldFlags.SMANDATORY).setDefault("CLEARED_TIMESTAMP"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final StringField UserColumn = new StringField(META, "UserColumn", SFieldFlags.SMANDATORY).setDefault("ACK_USER"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final StringField DisplayPathColumn = new StringField(META, "DisplayPathColumn", SFieldFlags.SMANDATORY).setDefault("DISPLAYPATH"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final StringField AcknowledgedTimestampColumn = new StringField(META, "AcknowledgedTimestampColumn", SFieldFlags.SMANDATORY).setDefault("ACK_TIMESTAMP"); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * DB groups the datasource choice, the auto-create flag and the table name; ProfileId, Profile
     * and DatasourceId belong to no category.
     */
    static final Category DB = new Category("DatasourceAlertStorageProfileProperties.Category.Datasource", 1000).include(Datasource, AutoCreate, TableName);
    /**
     * FIELDS includes all twelve column-name fields, though not in the order they are declared
     * above.
     */
    static final Category FIELDS = new Category("DatasourceAlertStorageProfileProperties.Category.Fields", 2000, true).include(
            KeyColumn,
            SystemColumn,
            PathColumn,
            StateNameColumn,
            SeverityColumn,
            ActiveValueColumn,
            ClearedValueColumn,
            ClearedTimestampColumn,
            UserColumn,
            AcknowledgedTimestampColumn,
            ActiveTimestampColumn,
            DisplayPathColumn);

    @Override
    public RecordMeta<DatasourceAlertStorageProfileProperties> getMeta() {
        return META;
    }


}
