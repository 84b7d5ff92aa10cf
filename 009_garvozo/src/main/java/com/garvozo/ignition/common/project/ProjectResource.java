package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.Version;

import java.io.Serializable;
import java.util.UUID;

/**
 * Internal management class representing a project resource.
 */
public class ProjectResource implements Serializable {
	/**
	 * A resource with this type is treated as a folder by isFolder; comparing against it is
	 * case-sensitive.
	 */
	public static final String FOLDER_RESOURCE_TYPE = "__folder";
	
	private long resourceId;
	private String name;
	private String resourceType;
	/**
	 * Defaults to the empty string, not null, so the id-only constructor still has a module id;
	 * the full constructor overwrites it with whatever is passed, null included.
	 */
	private String moduleId = "";
	private Version moduleVersion;
	private long editCount;
	private int applicationScope;
	private byte[] data;
	private String documentation;
	private int serializationVersion;
	private UUID parentUUID;
	private boolean isLocked;
	
	/**
	 * Constructor with no data
	 * @param id the resource id
	 */
	public ProjectResource(long id) {
		this.resourceId = id;
	}
	
	@Override
	public String toString() {
		// Prints only the id, module, type and name, so data and documentation never show up in
		// log output.
		return String.format("ProjectResource(id=%d,module=%s,type=%s,name=%s)", resourceId, moduleId, resourceType, name); 
	}
	
	/**
	 * Constructor with all fields to initialize.
	 * 
	 * @param id the id
	 * @param module the module id
	 * @param resourceType the resource type
	 * @param name the resource name
	 * @param applicationScope the application scope
	 * @param data  byte data that is the resource contents
	 */
	public ProjectResource(long id, String module, String resourceType, String name, int applicationScope, byte[] data) {
		this.resourceId = id;
		this.moduleId = module;
		this.resourceType = resourceType;
		this.name = name;
		this.data = data;
		this.applicationScope = applicationScope;
	}
	
	/**
	 * Copy everything from the copy resource to the new ProjectResource.  The byte data is a reference not copy.
	 * 
	 * @param copy a ProjectResource to copy all fields from
	 */
	public ProjectResource(ProjectResource copy) {
		this.resourceId = copy.resourceId;
		this.name = copy.name;
		this.resourceType = copy.resourceType;
		this.moduleId = copy.moduleId;
		this.moduleVersion = copy.moduleVersion;
		this.editCount = copy.editCount;
		this.applicationScope = copy.applicationScope;
		// Both resources share the same data array, so writing into its bytes through either one
		// changes the other as well.
		this.data = copy.data;
		this.documentation = copy.documentation;
		this.serializationVersion = copy.serializationVersion;
		// The parent UUID and module version are also shared references, not copies.
		this.parentUUID = copy.parentUUID;
		this.isLocked = copy.isLocked;
	}
	
	/**
	 * Similar to copying, initialize all of the fields from the copy resource into a new ProjectResource,
	 * but with new data and lock flag.
	 * 
	 * @param copy a ProjectResource to copy all fields from
	 * @param newData a byte[] of data to use as the contents of the resource
	 * @param isLocked a flag indicating whether the resource is locked
	 */
	public ProjectResource(ProjectResource copy, byte[] newData, boolean isLocked) {
		// Copies every field first and then replaces the data and lock flag, so the call order
		// lets these two arguments win over the copied values.
		this(copy);
		setData(newData);
		this.isLocked = isLocked;
	}
	
	/**
	 * @return the id of the resource
	 */
	public long getResourceId() {
		return resourceId;
	}
	
	public void setResourceId(long id) {
		this.resourceId = id;
	}
	
	/**
	 * @return the name of the resource
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @param name the new name of the resource
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return whether the resource is locked
	 */
	public boolean isLocked() {
		return isLocked;
	}

	/**
	 * @param value whether the resource is locked
	 */
	public void setLocked(boolean value) {
		isLocked = value;
	}
	
	public boolean isFolder() {
		// The constant comes first so that a null resource type returns false instead of throwing.
		return FOLDER_RESOURCE_TYPE.equals(getResourceType());
	}

	/**
	 * @return the resources type
	 */
	public String getResourceType() {
		return resourceType;
	}
	
	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}
	
	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	/**
	 * @return the edit count of the resource
	 */
	public long getEditCount() {
		return editCount;
	}

	public void setEditCount(long editCount) {
		this.editCount = editCount;
	}
	
	/**
	 * @return the application scope of this resource
	 */
	public int getApplicationScope() {
		return applicationScope;
	}

	/**
	 * @param applicationScope the application scope of this resource
	 */
	public void setApplicationScope(int applicationScope) {
		this.applicationScope = applicationScope;
	}
	
	public Version getModuleVersion() {
		return moduleVersion;
	}

	public void setModuleVersion(Version moduleVersion) {
		this.moduleVersion = moduleVersion;
	}

	/**
	 * @return the data of the resource
	 */
	public byte[] getData() {
		// Returns the stored array itself, not a copy, and may return null when no data was set.
		return data;
	}

	/**
	 * @return the resource's data coerced to a UUID
	 */
	public UUID getDataAsUUID() {
		// The conversion from the raw bytes is done by TypeUtilities.coerce, and the cast expects
		// it to hand back a UUID.
		UUID uuid = (UUID) TypeUtilities.coerce(getData(), UUID.class);
		return uuid;
	}
	
	/**
	 * @param data the data of the resource will overwrite the existing data.
	 */
	public void setData(byte[] data) {
		// Stores the caller's array by reference, so later changes to that array show up in this
		// resource.
		this.data = data;
	}
	
	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public int getSerializationVersion() {
		return serializationVersion;
	}

	public void setSerializationVersion(int serializationVersion) {
		this.serializationVersion = serializationVersion;
	}

	public UUID getParentUuid() {
		return parentUUID;
	}

	public void setParentUuid(UUID uuid) {
		this.parentUUID = uuid;
	}
	
}
