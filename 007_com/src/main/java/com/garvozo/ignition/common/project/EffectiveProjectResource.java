/*
 * Presents another project resource under a different project name, forwarding every content and
 * metadata query to the wrapped delegate. Only the project name is held locally. The resource id
 * and signature are rebuilt from that name, so they can differ from the delegate's own, while
 * path, digest, data, keys and attributes always come from the delegate.
 */
package com.garvozo.ignition.common.project;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceSignature;
import com.garvozo.ignition.common.project.resource.ResourceType;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Besides the name, the delegate is the only state, and neither field is reassigned after
 * construction.
 */
public class EffectiveProjectResource implements ProjectResource {

    private final String projectName;
    private final ProjectResource delegateResource;

    public EffectiveProjectResource(String projectName, ProjectResource delegateResource) {
        this.projectName = projectName;
        this.delegateResource = delegateResource;
    }

    @Override
    public String getProjectName() {
        return projectName;
    }

    @Override
    public ProjectResourceId getResourceId() {
        // Pairs this wrapper's project name with the delegate's path, so the id names the wrapping
        // project even when the delegate belongs to another one.
        return new ProjectResourceId(projectName, getResourcePath());
    }

    @Override
    public byte[] getContentDigest() {
        return delegateResource.getContentDigest();
    }

    @Override
    public ResourceSignature getResourceSignature() {
        // Built from the rebuilt id plus the delegate's digest. Two wrappers of the same delegate
        // under different project names therefore share a digest but produce different signatures.
        return new ResourceSignature(getResourceId(), getContentDigest());
    }

    @Override
    public String getResourceName() {
        return delegateResource.getResourceName();
    }

    @Override
    public ResourceType getResourceType() {
        return delegateResource.getResourceType();
    }

    @Override
    public ResourcePath getResourcePath() {
        return delegateResource.getResourcePath();
    }

    @Override
    @Nullable
    public String getDocumentation() {
        return delegateResource.getDocumentation();
    }

    @Override
    public int getApplicationScope() {
        return delegateResource.getApplicationScope();
    }

    @Override
    public int getVersion() {
        return delegateResource.getVersion();
    }

    @Override
    public boolean isFolder() {
        return delegateResource.isFolder();
    }

    @Override
    public boolean isLocked() {
        return delegateResource.isLocked();
    }

    @Override
    public boolean isRestricted() {
        return delegateResource.isRestricted();
    }

    @Override
    public boolean isOverridable() {
        return delegateResource.isOverridable();
    }

    @Override
    @Nullable
    public byte[] getData() {
        return delegateResource.getData();
    }

    @Override
    @Nullable
    public byte[] getData(String key) {
        return delegateResource.getData(key);
    }

    @Override
    @Nonnull
    public ImmutableSet<String> getDataKeys() {
        return delegateResource.getDataKeys();
    }

    @Override
    @Nonnull
    public Map<String, JsonElement> getAttributes() {
        return delegateResource.getAttributes();
    }
}
