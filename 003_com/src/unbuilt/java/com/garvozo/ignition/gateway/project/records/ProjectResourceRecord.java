/*
 * Persists one project resource as a row in the PROJECT_RESOURCES table, tied to its project by
 * ProjectId. Each resource carries its own ResourceId apart from the row's identity key. Its
 * Staging, Published and Deleted flags, together with LastEdit, track its state across edits. A
 * row is filled from a ProjectResource through setAllProps or from another row through cloneFrom.
 * markDeleted retires a row by keeping it but clearing its payload, while reallyDelete removes it;
 * the inherited deleteRecord is deprecated and points callers to markDeleted.
 */
package com.garvozo.ignition.gateway.project.records;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.UUID;

import fenmevik.dataset.SFieldFlags;

public class ProjectResourceRecord extends PersistentRecord {

    public static final RecordMeta<ProjectResourceRecord> META =
        new RecordMeta<>(ProjectResourceRecord.class, "PROJECT_RESOURCES");

    /**
     * Row identity key, separate from the indexed ResourceId below. cloneFrom copies ResourceId
     * but never this key.
     */
    public static final IdentityField PkId = new IdentityField(META);
    public static final LongField Id = new LongField(META, "ResourceId").setIndexed(true);
    /**
     * Mandatory. The static block below strips its default value, so a row must have ProjectId set
     * explicitly rather than falling back to a default.
     */
    public static final LongField ProjectId = new LongField(META, "ProjectId", SFieldFlags.SMANDATORY);
    public static final ReferenceField<ProjectRecord> Project =
        new ReferenceField<>(META, ProjectRecord.META, "Project", ProjectId);
    public static final StringField Name = new StringField(META, "Name");
    public static final StringField Documentation = new StringField(META, "Documentation");
    public static final StringField ModuleId = new StringField(META, "ModuleId");
    public static final StringField ModuleVersion = new StringField(META, "ModuleVersion");
    public static final StringField ResourceType = new StringField(META, "ResourceType");
    /**
     * Defaults to 1 for rows that never set it; setAllProps leaves it untouched.
     */
    public static final IntField SerializationVersion = new IntField(META, "SerializationVersion").setDefault(1);
    public static final IntField Scope = new IntField(META, "Scope");
    /**
     * Defaults to an empty string. getParentUuid maps empty or null to no parent.
     */
    public static final StringField ParentUUID = new StringField(META, "ParentUUID").setDefault("");
    public static final BlobField Data = new BlobField(META, "Data");
    public static final BooleanField Protected = new BooleanField(META, "Protected").setDefault(false);
    /**
     * Edit number of the last change to this resource; markDeleted writes the deleting edit's
     * number here.
     */
    public static final LongField LastEdit = new LongField(META, "LastEdit").setDefault(0L);
    public static final BooleanField Deleted = new BooleanField(META, "Deleted").setDefault(false);
    public static final BooleanField Published = new BooleanField(META, "Published").setDefault(false);
    /**
     * New rows default to staged and unpublished.
     */
    public static final BooleanField Staging = new BooleanField(META, "Staging").setDefault(true);
    public static final BooleanField IsOEMLocked = new BooleanField(META, "OEMLocked").setDefault(false);

    static {
        // ProjectId has no default value
        ProjectId.getUserProperties().remove(DEFAULT_VALUE);
    }

    private static final long serialVersionUID = -6055119311277501897L;

    @Override
    public RecordMeta<ProjectResourceRecord> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(Id);
    }

    public long getProjectId() {
        return getLong(ProjectId);
    }

    public String getName() {
        return getString(Name);
    }

    public String getDocumentation() {
        return getString(Documentation);
    }

    /**
     * Boxes the primitive long returned by getLong.
     */
    public Long getLastEdit() {
        return getLong(LastEdit);
    }

    public String getModuleId() {
        return getString(ModuleId);
    }

    public Version getModuleVersion() {
        // Treats null or empty text as "no version" and returns null. Any other text goes to
        // Version.parse.
        String v = getString(ModuleVersion);
        return (v != null && !"".equals(v)) ? Version.parse(getString(ModuleVersion)) : null;
    }

    public String getResourceType() {
        return getString(ResourceType);
    }

    public int getSerializationVersion() {
        return getInt(SerializationVersion);
    }

    public int getApplicationScope() {
        return getInt(Scope);
    }

    public boolean isProtected() {
        return getBoolean(Protected);
    }

    public UUID getParentUuid() {
        String uuid = getString(ParentUUID);
        if (!TypeUtilities.isNullOrEmpty(uuid)) {
            // A non-empty value must be valid UUID text, or UUID.fromString throws
            // IllegalArgumentException.
            return UUID.fromString(uuid);
        } else {
            return null;
        }
    }

    /**
     * @return true if this resource has been marked as deleted. See also {@link #markDeleted(long)}.
     */
    public boolean getDeleted() {
        return getBoolean(Deleted);
    }

    /**
     * @return true if this resource has been published
     */
    public boolean isPublished() {
        return getBoolean(Published);
    }

    /**
     * @return true if this resource is part of the staging set for the project.
     */
    public boolean isStaging() {
        return getBoolean(Staging);
    }

    public boolean isLocked() {
        return getBoolean(IsOEMLocked);
    }

    public byte[] getData() {
        return getBytes(Data);
    }

    /**
     * Sets name, documentation, module and type ids, scope, data and the lock flag from the
     * resource. ProjectId, ResourceId, ModuleVersion, ParentUUID and the state flags are left as
     * they were.
     */
    public void setAllProps(ProjectResource resource) {
        setString(Name, resource.getResourceName());
        setString(Documentation, resource.getDocumentation());
        setString(ModuleId, resource.getResourceType().getModuleId());
        setString(ResourceType, resource.getResourceType().getTypeId());
        setInt(Scope, resource.getApplicationScope());
        setBytes(Data, resource.getData());
        setBoolean(IsOEMLocked, resource.isLocked());
    }

    /**
     * Copies every declared column except the PkId identity key, including ProjectId and the
     * Deleted, Published and Staging flags. This record keeps its own row identity while taking on
     * the source's content.
     */
    public void cloneFrom(ProjectResourceRecord publishedRecord) {
        setLong(Id, publishedRecord.getLong(Id));
        setLong(LastEdit, publishedRecord.getLong(LastEdit));
        setLong(ProjectId, publishedRecord.getLong(ProjectId));
        setString(Name, publishedRecord.getString(Name));
        setString(Documentation, publishedRecord.getString(Documentation));
        setString(ModuleId, publishedRecord.getString(ModuleId));
        setString(ModuleVersion, publishedRecord.getString(ModuleVersion));
        setString(ResourceType, publishedRecord.getString(ResourceType));
        setInt(SerializationVersion, publishedRecord.getInt(SerializationVersion));
        setInt(Scope, publishedRecord.getInt(Scope));
        setString(ParentUUID, publishedRecord.getString(ParentUUID));
        setBytes(Data, publishedRecord.getData());
        setBoolean(Deleted, publishedRecord.getBoolean(Deleted));
        setBoolean(Published, publishedRecord.isPublished());
        setBoolean(Staging, publishedRecord.isStaging());
        setBoolean(IsOEMLocked, publishedRecord.isLocked());
        setBoolean(Protected, publishedRecord.isProtected());
    }

    /**
     * Use markDeleted instead
     */
    @Override
    @Deprecated
    public void deleteRecord() {
        // Marked deprecated to steer callers toward markDeleted; it still removes the row
        // outright, just as reallyDelete does.
        super.deleteRecord();
    }

    /**
     * WARNING! Only use this if you actually want to delete the record. Generally what you would want is to
     * {@link #markDeleted(long)} first.
     */
    public void reallyDelete() {
        // Removes the row itself. Afterwards nothing of the resource remains, unlike markDeleted,
        // which keeps a flagged row.
        super.deleteRecord();
    }


    /**
     * Mark the resource as deleted and clear out some of its fields
     */
    public void markDeleted(long editNumber) {
        // Keeps the row, ResourceId, ProjectId and Documentation, but clears the payload and
        // identity columns. For example, markDeleted(42) leaves Deleted true and LastEdit 42, with
        // Data, Name, ModuleId, ResourceType and ParentUUID null.
        setBoolean(Deleted, true);
        setLong(LastEdit, editNumber);
        setNull(Data);
        setNull(Name);
        setNull(ModuleId);
        setNull(ResourceType);
        setNull(ParentUUID);
    }
}
