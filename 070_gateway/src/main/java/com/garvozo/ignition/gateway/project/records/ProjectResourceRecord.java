/*
 * Persistent record of one project resource, stored in the PROJECT_RESOURCES table. The static
 * descriptors define the columns: a generated primary key, a separate indexed resource ID, the
 * owning project, identity and module metadata, the serialized data blob, and state flags.
 * Deletion is normally lazy: markDeleted flags the row, stamps it with the project edit count and
 * clears its content, while reallyDelete removes the row itself. Getters turn stored strings into
 * Version and UUID values and treat an empty string as absent.
 */
package com.garvozo.ignition.gateway.project.records;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.Version;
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
    public static final RecordMeta<ProjectResourceRecord> META = new RecordMeta<>(ProjectResourceRecord.class, "PROJECT_RESOURCES");

    /**
     * The primary key of this record. The {@link ProjectResourceRecord#Id} is the actual resource ID
     */
    public static final IdentityField PkId = new IdentityField(META);

    /**
     * The resource ID lives in the ResourceId column, apart from the generated primary key, and is
     * indexed so that lookups by resource ID do not scan the table.
     */
    public static final LongField Id = new LongField(META, "ResourceId").setIndexed(true);
    public static final LongField ProjectId = new LongField(META, "ProjectId", SFieldFlags.SMANDATORY);
    /**
     * Resolves the owning ProjectRecord through the mandatory ProjectId column.
     */
    public static final ReferenceField<ProjectRecord> Project = new ReferenceField<>(META, ProjectRecord.META, "Project", ProjectId);
    public static final StringField Name = new StringField(META, "Name");

    public static final StringField Documentation = new StringField(META, "Documentation");
    public static final StringField ModuleId = new StringField(META, "ModuleId");
    public static final StringField ModuleVersion = new StringField(META, "ModuleVersion");
    public static final StringField ResourceType = new StringField(META, "ResourceType");
    /**
     * Defaults to 1 for rows that do not set a serialization version.
     */
    public static final IntField SerializationVersion = new IntField(META, "SerializationVersion").setDefault(1);
    public static final IntField Scope = new IntField(META, "Scope");
    /**
     * Defaults to the empty string, which getParentUuid reports as null, meaning no parent.
     */
    public static final StringField ParentUUID = new StringField(META, "ParentUUID").setDefault("");
    public static final BlobField Data = new BlobField(META, "Data");
    public static final BooleanField Protected = new BooleanField(META, "Protected").setDefault(false);
    public static final LongField LastEdit = new LongField(META, "LastEdit").setDefault(0L);
    public static final BooleanField Deleted = new BooleanField(META, "Deleted").setDefault(false);
    public static final BooleanField Published = new BooleanField(META, "Published").setDefault(false);
    /**
     * New resources start out staged and unpublished.
     */
    public static final BooleanField Staging = new BooleanField(META, "Staging").setDefault(true);


    /**
     * Whether this resource is OEM locked.
     */
    public static final BooleanField IsOEMLocked = new BooleanField(META, "OEMLocked").setDefault(false);


    private static final long serialVersionUID = -6055119311277501897L;

    static {
        // Removes the default-value property from ProjectId, so no default is attached to that
        // column and, with SMANDATORY, it has to be set explicitly.
        ProjectId.getUserProperties().remove(DEFAULT_VALUE);
    }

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

    public Long getLastEdit() {
        return getLong(LastEdit);
    }

    public String getModuleId() {
        return getString(ModuleId);
    }

    public Version getModuleVersion() {
        final String v = getString(ModuleVersion);

        // Treats both null and "" as having no module version and returns null; any other text
        // goes to Version.parse.
        return v != null && !"".equals(v)
                ? Version.parse(getString(ModuleVersion))
                : null;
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

        // Returns null for a null or empty column, which covers both the "" default and the null
        // written by markDeleted; any other text must be a valid UUID, or fromString throws.
        if (!TypeUtilities.isNullOrEmpty(uuid)) {
            return UUID.fromString(uuid);
        }

        return null;
    }


    public boolean getDeleted() {
        return getBoolean(Deleted);
    }

    public boolean isPublished() {
        return getBoolean(Published);
    }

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
     * @deprecated please use {@link #markDeleted(long)} instead.
     */
    @Deprecated
    @Override
    public void deleteRecord() {
        // Still removes the row immediately, exactly as reallyDelete does; the lazy path is
        // markDeleted.
        super.deleteRecord();
    }

    /**
     * Delete this resource. Disregard any lazy delete flags.
     */
    public void reallyDelete() {
        // Bypasses the Deleted flag and removes the row itself.
        super.deleteRecord();
    }

    /**
     * Marks the record for 'lazy delete' and clears its content fields.
     *
     * @param editCount the current edit count for the project this deletion applies to
     */
    public void markDeleted(long editCount) {
        // Records the project edit count in LastEdit so the deletion is tied to that edit, for
        // example 42 when the project is at edit 42. The row keeps its key, resource ID, project
        // link and remaining flags, but its data, name, module, type and parent are cleared.
        setBoolean(Deleted, true);
        setLong(LastEdit, editCount);
        setNull(Data);
        setNull(Name);
        setNull(ModuleId);
        setNull(ResourceType);
        setNull(ParentUUID);
    }
}
