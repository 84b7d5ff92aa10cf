/*
 * Stores the settings of one distribution-group email alert notification profile as a persistent
 * record that is keyed by, and linked to, its parent AlertNotificationProfileRecord. The fields
 * cover mail server access, which alert events send mail, a datasource reference, and the table
 * and column names that DistributionEmailAlertNotificationProfileType reads and hands to the
 * running profile. The static block and the three categories shape the generated settings form. It
 * hides the parent link and every column-name field, puts a password editor on Password, and
 * groups the fields into email, notification and data sections.
 */
package com.garvozo.ignition.gateway.alert.notification;

import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldScalar;

public class DistributionEmailAlertNotificationProfileProperties extends PersistentRecord {

    /**
     * Shared metadata that every field below registers with, stored under the record name
     * "AlertNotificationProfileProperties_Distribution"; getMeta returns it.
     */
    public static final RecordMeta<DistributionEmailAlertNotificationProfileProperties> META =
            new RecordMeta(DistributionEmailAlertNotificationProfileProperties.class,
                    "AlertNotificationProfileProperties_Distribution");
    /**
     * The primary key is also the value the Profile reference stores, so a parent profile has at
     * most one properties row, and the profile type looks this row up by the parent profile's id.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<AlertNotificationProfileRecord> Profile =
            new ReferenceField(META, AlertNotificationProfileRecord.META, "Profile", ProfileId);
    
    
    /**
     * MailServer and Port are mandatory; Port starts at 25 when not set.
     */
    public static final StringField MailServer = new StringField(META, "MailServer", SFieldFlags.SMANDATORY);
    public static final IntField Port = new IntField(META, "Port", SFieldFlags.SMANDATORY).setDefault(25);
    public static final StringField FromAddress = new StringField(META, "FromAddress");
    /**
     * UseAuth defaults to false; Username and Password carry no mandatory flag.
     */
    public static final BooleanField UseAuth = new BooleanField(META, "UseAuth").setDefault(false);
    public static final StringField Username = new StringField(META, "Username");
    public static final StringField Password = new StringField(META, "Password");
    public static final BooleanField UseSSL = new BooleanField(META, "UseSSL").setDefault(false);
    /**
     * SendClear and SendInitial both default to false and form the Notification category.
     */
    public static final BooleanField SendClear = new BooleanField(META, "SendClear").setDefault(false);
    public static final BooleanField SendInitial = new BooleanField(META, "SendInitial").setDefault(false);
    
    /**
     * PollGroups defaults to false and sits in the Data category, not Notification.
     */
    public static final BooleanField PollGroups = new BooleanField(META, "PollGroups").setDefault(false);
    
    /**
     * Key of the DatasourceRecord that the Datasource reference resolves; it has no mandatory
     * flag, and the profile type passes it on with getLong.
     */
    public static final LongField DatasourceId = new LongField(META, "DatasourceId");
    public static final ReferenceField<DatasourceRecord> Datasource =
            new ReferenceField(META, DatasourceRecord.META, "Datasource", DatasourceId);
    /**
     * Contacts table name and its three column names are mandatory and default to
     * alert_distro_contacts with key, name and email columns; only the table name stays visible on
     * the form.
     */
    public static final StringField ContactsTableName = new StringField(META, "ContactsTableName", SFieldFlags.SMANDATORY)
            .setDefault("alert_distro_contacts");
    
    public static final StringField ContactsKeyColumn = new StringField(META, "ContactsKeyColumn", SFieldFlags.SMANDATORY)
            .setDefault("alert_distro_contacts_ndx");
    public static final StringField ContactsNameColumn = new StringField(META, "ContactsNameColumn", SFieldFlags.SMANDATORY)
            .setDefault("name");
    public static final StringField ContactsEmailColumn = new StringField(META, "ContactsEmailColumn", SFieldFlags.SMANDATORY)
            .setDefault("email");
    
    /**
     * Groups table settings follow the same pattern, with a name column and an expression column
     * beside the key column.
     */
    public static final StringField GroupsTableName = new StringField(META, "GroupsTableName", SFieldFlags.SMANDATORY)
            .setDefault("alert_distro_groups");
    
    public static final StringField GroupsKeyColumn = new StringField(META, "GroupsKeyColumn", SFieldFlags.SMANDATORY)
            .setDefault("alert_distro_groups_ndx");
    public static final StringField GroupsNameColumn = new StringField(META, "GroupsNameColumn", SFieldFlags.SMANDATORY)
            .setDefault("name");
    public static final StringField GroupsExpressionColumn = new StringField(META, "GroupsExpressionColumn", SFieldFlags.SMANDATORY)
            .setDefault("expression");
    
    /**
     * The GC table holds a group id column and a contact id column, defaulting to group_id and
     * contact_id, next to its own key column.
     */
    public static final StringField GCTableName = new StringField(META, "GCTableName", SFieldFlags.SMANDATORY)
            .setDefault("alert_distro_gc_map");
    
    public static final StringField GCKeyColumn = new StringField(META, "GCKeyColumn", SFieldFlags.SMANDATORY)
            .setDefault("alert_distro_gc_map_ndx");
    public static final StringField GCGroupIDColumn = new StringField(META, "GCGroupIDColumn", SFieldFlags.SMANDATORY)
            .setDefault("group_id");
    public static final StringField GCContactIDColumn = new StringField(META, "GCContactIDColumn", SFieldFlags.SMANDATORY)
            .setDefault("contact_id");

    static {  
        // Hiding Profile keeps the link to the parent profile off the form.
        Profile.getFormMeta().setVisible(false);
        
        // Password is edited through the shared password editor source rather than a plain text
        // field.
        Password.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());

        // Column-name fields are hidden, so they keep their defaults unless set outside this form.
        ContactsKeyColumn.getFormMeta().setVisible(false);
        ContactsNameColumn.getFormMeta().setVisible(false);
        ContactsEmailColumn.getFormMeta().setVisible(false);
        
        GroupsKeyColumn.getFormMeta().setVisible(false);
        GroupsNameColumn.getFormMeta().setVisible(false);
        GroupsExpressionColumn.getFormMeta().setVisible(false);
        
        GCKeyColumn.getFormMeta().setVisible(false);
        GCGroupIDColumn.getFormMeta().setVisible(false);
        GCContactIDColumn.getFormMeta().setVisible(false);
    }

    /**
     * Email lists UseSSL before UseAuth, so the form order differs from declaration order.
     */
    static final Category Email = new Category("DistributionEmailAlertNotificationProfileProperties.Category.Email", 1000).include(

    MailServer, Port, FromAddress, UseSSL, UseAuth, Username, Password
    );
    static final Category Notification = new Category("DistributionEmailAlertNotificationProfileProperties.Category.Notification", 1002).include(

    SendClear, SendInitial
    );

    /**
     * Hidden fields are still included in Data; their visibility comes only from the static block
     * above.
     */
    static final Category Data = new Category("DistributionEmailAlertNotificationProfileProperties.Category.Data", 1001).include(

            Datasource,
            ContactsTableName,
            ContactsKeyColumn,
            ContactsNameColumn,
            ContactsEmailColumn,
            GroupsTableName,
            GroupsKeyColumn,
            GroupsNameColumn,
            GroupsExpressionColumn,
            GCTableName,
            GCKeyColumn,
            GCGroupIDColumn,
            GCContactIDColumn,
            PollGroups
    );

    @Override
    public RecordMeta<DistributionEmailAlertNotificationProfileProperties> getMeta() {
        return META;
    }

}
