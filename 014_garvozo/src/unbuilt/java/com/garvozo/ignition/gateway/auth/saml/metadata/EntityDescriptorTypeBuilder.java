/*
 * Builds an EntityDescriptorType that wraps one SP SSO descriptor. The fluent setters fill in
 * fields, and build() checks them before copying them into a new descriptor.
 */
package com.garvozo.ignition.gateway.auth.saml.metadata;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Builder for {@code EntityDescriptorType} instances
 */
public class EntityDescriptorTypeBuilder {

    private static final int ID_ENTROPY_COUNT = 32;
    /**
     * Each builder gets a fresh random ID when it is constructed, so calling id() is optional and
     * only replaces this default.
     */
    private String id = AuthUtil.generateRandomBase64String(ID_ENTROPY_COUNT);
    private String entityId;
    private SPSSODescriptorType spSsoDescriptor;

    @Nonnull
    public EntityDescriptorTypeBuilder id(@Nonnull final String id) {
        this.id = id;
        return this;
    }

    @Nonnull
    public EntityDescriptorTypeBuilder entityId(@Nonnull final String entityId) {
        this.entityId = entityId;
        return this;
    }

    @Nonnull
    public EntityDescriptorTypeBuilder spSsoDescriptor(@Nonnull final SPSSODescriptorType spSsoDescriptor) {
        this.spSsoDescriptor = spSsoDescriptor;
        return this;
    }

    @Nonnull
    public EntityDescriptorType build() {

        // Each check throws IllegalArgumentException. entityId and spSsoDescriptor have no
        // default, so build() fails unless both setters ran; a null or blank id also fails.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "ID cannot be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(entityId), "Entity ID cannot be blank");
        Preconditions.checkArgument(spSsoDescriptor != null, "SP SSO Descriptor cannot be null");

        final EntityDescriptorType entityDescriptor = new EntityDescriptorType();
        // The stored ID gets an "M-" prefix; for example, id "abc" becomes "M-abc".
        entityDescriptor.setID(String.format("M-%s", id));
        entityDescriptor.setEntityID(entityId);
        entityDescriptor.getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor().add(spSsoDescriptor);

        return entityDescriptor;
    }

}
