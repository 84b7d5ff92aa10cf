/*
 * Builds an SPSSODescriptorType for a service provider from settings gathered by fluent calls:
 * signing flags, supported protocols, indexed assertion consumer services and name ID formats.
 * Protocols and formats go into sets, so duplicates are stored once and their output order is not
 * fixed, while consumer services keep insertion order. Build checks the ID and copies each
 * collection into the new descriptor.
 */
package com.garvozo.ignition.gateway.auth.saml.metadata;

import com.garvozo.ignition.gateway.auth.saml.SAMLNameIDFormat;
import com.garvozo.ignition.gateway.auth.saml.binding.SAMLBinding;
import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLNameSpace;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class SPSSODescriptorTypeBuilder {

    private static final int ID_ENTROPY_COUNT = 32;
    /**
     * A random default, as in the entity descriptor builder; build adds the M- prefix to it.
     */
    private String id = AuthUtil.generateRandomBase64String(ID_ENTROPY_COUNT);
    /**
     * Both signing flags stay false unless they are set.
     */
    private boolean wantAssertionsSigned = false;
    private boolean authnRequestsSigned = false;
    private final Set<String> supportedProtocols = new HashSet<>();
    private final List<IndexedEndpointType> assertionConsumerServices;
    private final Set<String> supportedNameIdFormats;

    public SPSSODescriptorTypeBuilder() {

        // The protocol namespace is always advertised, and addSupportedProtocol can only add more
        // entries, never remove it.
        supportedProtocols.add(SAMLNameSpace.PROTOCOL.getNameSpace());
        assertionConsumerServices = new ArrayList<>();
        supportedNameIdFormats = new HashSet<>();

    }

    public SPSSODescriptorTypeBuilder id(String id) {

        this.id = id;
        return this;

    }

    public SPSSODescriptorTypeBuilder wantAssertionsSigned(boolean wantAssertionsSigned) {

        this.wantAssertionsSigned = wantAssertionsSigned;
        return this;

    }

    public SPSSODescriptorTypeBuilder authnRequestsSigned(boolean authnRequestsSigned) {

        this.authnRequestsSigned = authnRequestsSigned;
        return this;

    }

    public SPSSODescriptorTypeBuilder addSupportedProtocol(String supportedProtocol) {

        supportedProtocols.add(supportedProtocol);
        return this;

    }

    public SPSSODescriptorTypeBuilder addAssertionConsumerService(SAMLBinding binding, String location) {

        return this.addAssertionConsumerService(binding, location, null);

    }

    /**
     * The index is the number of services already added, so the first service gets 0 and the
     * second gets 1. The binding is stored by its id, and isDefault may be null, which is what the
     * two-argument overload passes.
     */
    public SPSSODescriptorTypeBuilder addAssertionConsumerService(SAMLBinding binding, String location, Boolean isDefault) {

        final IndexedEndpointType indexedEndpoint = new IndexedEndpointType();
        indexedEndpoint.setIndex(assertionConsumerServices.size());
        indexedEndpoint.setIsDefault(isDefault);
        indexedEndpoint.setBinding(binding.getId());
        indexedEndpoint.setLocation(location);
        assertionConsumerServices.add(indexedEndpoint);
        return this;

    }

    public SPSSODescriptorTypeBuilder addNameIdFormat(SAMLNameIDFormat nameIdFormat) {

        // Formats are stored by URI, so adding the same format twice leaves one entry.
        supportedNameIdFormats.add(nameIdFormat.getUri());
        return this;

    }

    private static String requireNonBlank(String str, String message) {

        if (str.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return str;

    }

    public SPSSODescriptorType build() {

        final SPSSODescriptorType spSsoDescriptor = new SPSSODescriptorType();
        // Null is checked before blank so that requireNonBlank never sees null; for example, id
        // xyz becomes M-xyz.
        spSsoDescriptor.setID(
            String.format("M-%s", requireNonBlank(Objects.requireNonNull(id, "id cannot be null"), "id cannot be blank"))
        );
        spSsoDescriptor.setWantAssertionsSigned(this.wantAssertionsSigned);
        spSsoDescriptor.setAuthnRequestsSigned(this.authnRequestsSigned);
        spSsoDescriptor.getProtocolSupportEnumeration().addAll(supportedProtocols);
        // The same endpoint objects go into every descriptor built, so changing one after build
        // affects all of those descriptors.
        spSsoDescriptor.getAssertionConsumerService().addAll(assertionConsumerServices);
        spSsoDescriptor.getNameIDFormat().addAll(supportedNameIdFormats);
        return spSsoDescriptor;

    }

}
