/*
 * Holds one row of legacy project resource data. Every column is set once by the constructor and
 * read through public final fields, with no validation or defaults applied.
 * ResourceTypeAdapter.getResourcePath reads parentUuid to rebuild the folder chain of a resource.
 */
package com.garvozo.ignition.common.project.resource.adapter;

import com.garvozo.ignition.common.model.Version;

import java.util.UUID;

/**
 * simple data holder representing deprecated projects_resources data.
 */
public class LegacyProjectResource {

    final public long id;
    final public long projectId;
    final public String name;
    final public String documentation;
    final public String moduleId;
    final public Version moduleVersion;
    final public int serializationVersion;
    final public int scope;
    /**
     * Uuid of the containing folder. A null value ends the folder walk in getResourcePath, and so
     * does a uuid that is absent from its folder map.
     */
    final public UUID parentUuid;
    /**
     * The array reference is stored as given by the constructor. final fixes only the reference,
     * so later writes into the caller's array are still visible through this field.
     */
    final public byte[] data;
    final public boolean protectedResource;
    final public long lastEdit;
    final public boolean deleted;
    final public boolean published;
    final public boolean staging;
    final public boolean isOemLocked;

    public LegacyProjectResource(long id,
                                 long projectId,
                                 String name,
                                 String documentation,
                                 String moduleId,
                                 Version moduleVersion,
                                 int serializationVersion,
                                 int scope,
                                 UUID parentUuid,
                                 byte[] data,
                                 boolean protectedResource,
                                 long lastEdit,
                                 boolean deleted,
                                 boolean published,
                                 boolean staging,
                                 boolean isOemLocked) {
        this.id = id;
        this.projectId = projectId;
        this.name = name;
        this.documentation = documentation;
        this.moduleId = moduleId;
        this.moduleVersion = moduleVersion;
        this.serializationVersion = serializationVersion;
        this.scope = scope;
        this.parentUuid = parentUuid;
        this.data = data;
        this.protectedResource = protectedResource;
        this.lastEdit = lastEdit;
        this.deleted = deleted;
        this.published = published;
        this.staging = staging;
        this.isOemLocked = isOemLocked;
    }
}
