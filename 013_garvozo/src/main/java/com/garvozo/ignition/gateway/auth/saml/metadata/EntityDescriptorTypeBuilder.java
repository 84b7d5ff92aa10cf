/*
 * Builds an EntityDescriptorType holding one SP SSO descriptor. At build time it checks that the
 * ID and entity ID are neither null nor blank and that the descriptor is set.
 */
package com.garvozo.ignition.gateway.auth.saml.metadata;

import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import java.util.Objects;

public class EntityDescriptorTypeBuilder {

    private static final int ID_ENTROPY_COUNT = 32;
    /**
     * The default comes from AuthUtil's random generator, so callers only need to call id to fix a
     * specific value.
     */
    private String id = AuthUtil.generateRandomBase64String(ID_ENTROPY_COUNT);
    private String entityId;
    private SPSSODescriptorType spSsoDescriptor;

    public EntityDescriptorTypeBuilder() {}

    public EntityDescriptorTypeBuilder id(String id) {

        this.id = id;
        return this;

    }

    public EntityDescriptorTypeBuilder entityId(String entityId) {

        this.entityId = entityId;
        return this;

    }

    public EntityDescriptorTypeBuilder spSsoDescriptor(SPSSODescriptorType spSsoDescriptor) {

        this.spSsoDescriptor = spSsoDescriptor;
        return this;

    }

    private static String requireNonBlank(String str, String message) {

        if (str.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return str;

    }

    public EntityDescriptorType build() {

        final EntityDescriptorType entityDescriptor = new EntityDescriptorType();
        // The null checks run before requireNonBlank, which would otherwise hit a
        // NullPointerException itself. The stored ID gets an M- prefix, so id abc becomes M-abc.
        entityDescriptor.setID(
            String.format("M-%s", requireNonBlank(Objects.requireNonNull(id, "id cannot be null"), "id cannot be blank"))
        );
        entityDescriptor.setEntityID(
            requireNonBlank(Objects.requireNonNull(entityId, "entityId cannot be null"), "entityId cannot be blank")
        );
        // The same descriptor instance is added on every build call, so all the built entity
        // descriptors share it.
        entityDescriptor.getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor().add(
            Objects.requireNonNull(spSsoDescriptor, "spSsoDescriptor cannot be null")
        );
        return entityDescriptor;

    }

}
