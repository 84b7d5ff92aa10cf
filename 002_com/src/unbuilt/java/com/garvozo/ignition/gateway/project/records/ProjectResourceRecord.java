/*
 * Maps one row of the PROJECT_RESOURCES table: a project resource's identity, module info, parent
 * link, binary data and staging and publish flags, tied to its project through the mandatory
 * ProjectId. The table's own key, PkId, is separate from the resource id held in the ResourceId
 * column, so cloneFrom can write the same resource id into another row. setAllProps loads the
 * content of a ProjectResource, and the getters read it back, parsing the module version and the
 * parent UUID. deleteRecord(long) marks a row deleted, while reallyDelete removes it.
 */
package com.garvozo.ignition.gateway.project.records;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.project.ProjectResource;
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

    private static final long serialVersionUID = -6055119311277501897L;

    public static final RecordMeta<ProjectResourceRecord> META =
            new RecordMeta<ProjectResourceRecord>(ProjectResourceRecord.class, "PROJECT_RESOURCES");

    public static final IdentityField PkId = new IdentityField(META);
    /**
     * This is the resource id, which is distinct from the PkId row key; getId returns this value,
     * not PkId.
     */
    public static final LongField Id = new LongField(META, "ResourceId");

    public static final LongField ProjectId = new LongField(META, "ProjectId", SFieldFlags.SMANDATORY);

    public static final ReferenceField<ProjectRecord> Project =
            new ReferenceField<ProjectRecord>(META, ProjectRecord.META, "Project", ProjectId);
    static {
        // Runs after the Project reference has been built on ProjectId and strips any default
        // value entry from ProjectId's user properties, so the mandatory column carries no
        // default.
        ProjectId.getUserProperties().remove(PersistentRecord.DEFAULT_VALUE);
    }

    public static final StringField Name = new StringField(META, "Name");

    public static final StringField Documentation = new StringField(META, "Documentation");
    public static final StringField ModuleId = new StringField(META, "ModuleId");
    public static final StringField ModuleVersion = new StringField(META, "ModuleVersion");
    public static final StringField ResourceType = new StringField(META, "ResourceType");
    public static final IntField SerializationVersion = new IntField(META, "SerializationVersion").setDefault(1);
    public static final IntField Scope = new IntField(META, "Scope");

    /**
     * An empty string means no parent: setAllProps writes "" for a null parent UUID, and
     * getParentUUID turns it back into null.
     */
    public static final StringField ParentUUID = new StringField(META, "ParentUUID").setDefault("");

    // Our bytes are binary data and should not be searched on.
    public static final BlobField Data = new BlobField(META, "Data", SFieldFlags.SUNQUERIED);

    /**
     * Edit number of the last change to this resource; deleteRecord(long) sets it to the edit that
     * deleted the resource.
     */
    public static final LongField LastEdit = new LongField(META, "LastEdit").setDefault(0L);

    public static final BooleanField Deleted = new BooleanField(META, "Deleted").setDefault(false);
    public static final BooleanField Published = new BooleanField(META, "Published").setDefault(false);
    /**
     * New rows default to staging only: Staging is true, and Published and Deleted are false.
     */
    public static final BooleanField Staging = new BooleanField(META, "Staging").setDefault(true);

    // Is this resource locked by a project runtime lock?
    public static final BooleanField IsOEMLocked = new BooleanField(META, "OEMLocked").setDefault(false);

    @Override
    public RecordMeta<ProjectResourceRecord> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(ProjectResourceRecord.Id);
    }

    public String getName() {
        return getString(Name);
    }

    public String getDocumentation() {
        return getString(ProjectResourceRecord.Documentation);
    }

    public String getModuleId() {
        return getString(ModuleId);
    }

    public Version getModuleVersion() {
        String v = getString(ModuleVersion);
        // Null or empty text yields null without parsing. Any other text goes to Version.parse,
        // which matches what setAllProps writes with toParseableString.
        return v != null && !"".equals(v) ? Version.parse(getString(ModuleVersion)) : null;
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

    public UUID getParentUUID() {
        String uuid = getString(ParentUUID);
        // A non-empty value must be a valid UUID string, since UUID.fromString throws
        // IllegalArgumentException otherwise.
        if (!TypeUtilities.isNullOrEmpty(uuid)) {
            return UUID.fromString(uuid);
        }
        return null;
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
        return getBytes(ProjectResourceRecord.Data);
    }

    /**
     * Set all the project resource record props that are represented by a {@link ProjectResource} record.
     * 
     * Meta properties like resource ids and project ids are not set.
     */
    public void setAllProps(ProjectResource resource) {
        // Deleted, Published, Staging and LastEdit are left as they are, so a record that is
        // reused keeps its state flags.
        setString(Name, resource.getName());
        setString(Documentation, resource.getDocumentation());
        setString(ModuleId, resource.getModuleId());
        // A null module version is stored as null, which getModuleVersion reads back as null.
        setString(ModuleVersion, resource.getModuleVersion() == null ? null : resource.getModuleVersion()
                .toParseableString());
        setString(ResourceType, resource.getResourceType());
        setInt(SerializationVersion, resource.getSerializationVersion());
        setInt(Scope, resource.getApplicationScope());
        setString(ParentUUID, resource.getParentUuid() == null ? "" : resource.getParentUuid().toString());
        setBytes(ProjectResourceRecord.Data, resource.getData());
        setBoolean(IsOEMLocked, resource.isLocked());
    }

    /**
     * Copies every column except the PkId row key. This record keeps its own row identity while
     * taking the other record's resource id, project, content, edit number and flags.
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
    }

    /**
     * Deletes the underlying row. Deprecated in favor of {@link ProjectResourceRecord#deleteRecord(long)}, which marks
     * the record as deleted with a lastEdit value instead of removing it.
     */
    @Deprecated
    @Override
    public void deleteRecord() {
        super.deleteRecord();
    }

    /**
     * delete the underlying record from the database. This should be used cautiously.
     */
    public void reallyDelete() {
        super.deleteRecord();
    }

    /**
     * Marks the resource as deleted and clears its content, but leaves the ID on the row. The lastEdit number is set to
     * the given edit count (generally the new edit number).
     */
    public void deleteRecord(long editCount) {
        // Soft delete: the row keeps its PkId, resource id, project id, documentation and module
        // version, while its content and naming columns are set to null. For example,
        // deleteRecord(42) leaves Deleted true and LastEdit at 42.
        setBoolean(Deleted, true);
        setLong(LastEdit, editCount);
        setNull(Data);
        setNull(Name);
        setNull(ModuleId);
        setNull(ResourceType);
        // ParentUUID becomes null here, not the "" that setAllProps writes for a missing parent.
        setNull(ParentUUID);
    }
}
