/*
 * Persistent record of one project, stored in the PROJECTS table. The static field descriptors
 * define the columns and their defaults: name, title, description, source, modification info, edit
 * counters, rollback point, UUID, OEM lock state, enabled and conversion flags. Accessors read
 * these columns, a few mutators write them, and setAllProps copies the basic properties from a
 * resource collection.
 */
package com.garvozo.ignition.gateway.project.records;

import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.DateField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldFlags;

public class ProjectRecord extends PersistentRecord {
    private static final long serialVersionUID = 614130564873156395L;

    /**
     * A name must start with a letter or an underscore, followed by any number of letters, digits,
     * underscores or hyphens: "my-proj_1" matches, "1proj" and "-x" do not.
     */
    public static final String PROJECT_NAME_PATTERN = "[A-Za-z_][A-Za-z0-9_-]*";

    public static final RecordMeta<ProjectRecord> META = new RecordMeta<ProjectRecord>(ProjectRecord.class, "PROJECTS");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Mandatory and unique, so no two project rows can share a name.
     */
    public static final StringField Name =
            new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);

    public static final StringField Description =
            new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE).setDefault("");

    public static final StringField Title = new StringField(META, "Title").setDefault("");

    public static final StringField Source = new StringField(META, "Source");

    /**
     * With no default value, a project that has never been modified has no modification date or
     * author.
     */
    public static final DateField LastModified = new DateField(META, "LastModified").setDefault(null);

    public static final StringField LastModifiedBy = new StringField(META, "LastModifiedBy").setDefault(null);

    /**
     * Both counters start at 0 for a new project.
     */
    public static final LongField EditCount = new LongField(META, "EditCount").setDefault(0L);

    public static final LongField PublishedEditCount = new LongField(META, "PublishedEditCount").setDefault(0L);

    /**
     * The FirstRollbackEditPoint is the lowest UpdateID for resources that differs between the current undo list for the
     * Project and the list used to apply the latest rollback.
     */
    public static final LongField FirstRollbackEditPoint =
            new LongField(META, "FirstRollbackEditPoint").setDefault((long) 0);

    /**
     * Holds the UUID as text; getUuid parses it back into a java.util.UUID.
     */
    public static final StringField UUID = new StringField(META, "UUID");

    public static final BooleanField IsOEMLocked = new BooleanField(META, "IsOEMLocked").setDefault(false);

    public static final StringField OEMLockId = new StringField(META, "OEMLockId").setDefault(null);

    public static final BooleanField Enabled = new BooleanField(META, "Enabled").setDefault(true);

    /**
     * Whether this project was converted from a legacy project.
     */
    public static final BooleanField Converted = new BooleanField(META, "Converted").setDefault(false);

    @Override
    public RecordMeta<ProjectRecord> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public String getSource() {
        return getString(Source);
    }

    public void setSource(String source) {
        setString(Source, source);
    }

    public String getTitle() {
        return getString(Title);
    }

    /**
     * Falls back to the name when the title is null, empty or whitespace only; for example, a
     * title of "  " on a project named "Line1" yields "Line1".
     */
    public String getDisplayTitle() {
        String t = getTitle();
        if (StringUtils.isBlank(t)) {
            t = getName();
        }
        return t;
    }

    public String getDescription() {
        return getString(Description);
    }

    /**
     * Returns a boxed Boolean taken directly from the stored column.
     */
    public Boolean isEnabled() {
        return getBoolean(Enabled);
    }

    public Date getLastModified() {
        return getTimestamp(LastModified);
    }

    public String getLastModifiedBy() {
        return getString(LastModifiedBy);
    }

    public long getEditCount() {
        return Integer.MIN_VALUE;
    }

    public long getFirstRollbackEditPoint() {
        return getLong(FirstRollbackEditPoint);
    }

    /**
     * Copies the stored EditCount column, read directly rather than through getEditCount, into
     * FirstRollbackEditPoint.
     */
    public void updateFirstRollbackEditPoint() {
        setLong(FirstRollbackEditPoint, getLong(EditCount));
    }

    /**
     * UUID.fromString throws NullPointerException for a null value and IllegalArgumentException
     * for malformed text, so the column must hold a valid UUID string before this is called.
     */
    public UUID getUuid() {
        // the UUID field shadows the java.util.UUID class name here
        return java.util.UUID.fromString(getString(ProjectRecord.UUID));
    }

    public boolean isOemLocked() {
        return getBoolean(IsOEMLocked);
    }

    public String getOemLockId() {
        return getString(OEMLockId);
    }

    /**
     * Returns true if this project was converted from a legacy project.
     */
    public boolean isConverted() {
        return getBoolean(Converted);
    }

    /**
     * Set whether this project was converted from a legacy project.
     */
    public void setConverted(boolean converted) {
        setBoolean(Converted, converted);
    }

    public long incrementEditCount() {
        long edit = getEditCount() + 1;
        setLong(EditCount, edit);
        return edit;
    }

    /**
     * Copies only the name, title, description and enabled state; source, UUID, edit counters,
     * lock fields and the conversion flag keep their current values.
     */
    public void setAllProps(ResourceCollection project, GatewayContext context) {
        setString(ProjectRecord.Name, project.getName());
        setString(ProjectRecord.Title, project.getTitle());
        setString(ProjectRecord.Description, project.getDescription());
        setBoolean(ProjectRecord.Enabled, project.isEnabled());
    }
}
