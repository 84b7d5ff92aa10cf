/*
 * Collects the settings of an SP SSO descriptor and turns them into an SPSSODescriptorType in
 * build(), which does no validation and can be called more than once. Protocols and NameID formats
 * are kept in hash sets, so duplicates collapse and their output order is unspecified. Assertion
 * consumer services are kept in a list in the order they were added.
 */
package com.garvozo.ignition.gateway.auth.saml.metadata;

import com.garvozo.ignition.gateway.auth.saml.SAMLNameIDFormat;
import com.garvozo.ignition.gateway.auth.saml.binding.SAMLBinding;
import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLNameSpace;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builder for {@code SPSSODescriptorType} instances
 */
public class SPSSODescriptorTypeBuilder {

    private static final int ID_ENTROPY_COUNT = 32;
    /**
     * A random default ID that only id() replaces; build() adds the "M-" prefix.
     */
    private String id = AuthUtil.generateRandomBase64String(ID_ENTROPY_COUNT);
    private boolean wantAssertionsSigned = false;
    private boolean authnRequestsSigned = false;
    private Set<String> supportedProtocols = new HashSet<>();
    private List<IndexedEndpointType> assertionConsumerServices;
    private Set<String> supportedNameIdFormats;

    public SPSSODescriptorTypeBuilder() {
        // The SAML 2.0 protocol namespace is always listed, so addSupportedProtocol only adds to
        // it, and adding the same namespace again has no effect.
        supportedProtocols.add(SAMLNameSpace.PROTOCOL.getNameSpace());
        assertionConsumerServices = new ArrayList<>();
        supportedNameIdFormats = new HashSet<>();
    }

    @Nonnull
    public SPSSODescriptorTypeBuilder id(@Nonnull final String id) {
        this.id = id;
        return this;
    }

    @Nonnull
    public SPSSODescriptorTypeBuilder wantAssertionsSigned(boolean wantAssertionsSigned) {
        this.wantAssertionsSigned = wantAssertionsSigned;
        return this;
    }

    @Nonnull
    public SPSSODescriptorTypeBuilder authnRequestsSigned(boolean authnRequestsSigned) {
        this.authnRequestsSigned = authnRequestsSigned;
        return this;
    }

    @Nonnull
    public SPSSODescriptorTypeBuilder addSupportedProtocol(@Nonnull final String supportedProtocol) {
        supportedProtocols.add(supportedProtocol);
        return this;
    }

    @Nonnull
    public SPSSODescriptorTypeBuilder addAssertionConsumerService(@Nonnull final SAMLBinding binding,
                                                                  @Nonnull final String location) {
        // Passes null for isDefault, so the endpoint's isDefault value stays unset.
        return addAssertionConsumerService(binding, location, null);
    }

    @Nonnull
    public SPSSODescriptorTypeBuilder addAssertionConsumerService(@Nonnull final SAMLBinding binding,
                                                                  @Nonnull final String location,
                                                                  @Nullable final Boolean isDefault) {
        final IndexedEndpointType indexedEndpoint = new IndexedEndpointType();
        // The index is the list size before the add, so endpoints are numbered 0, 1, 2 in the
        // order added; nothing in this builder removes entries, so no index repeats.
        indexedEndpoint.setIndex(assertionConsumerServices.size());
        indexedEndpoint.setIsDefault(isDefault);
        // The binding is stored as its id string, not as the enum itself.
        indexedEndpoint.setBinding(binding.getId());
        indexedEndpoint.setLocation(location);
        assertionConsumerServices.add(indexedEndpoint);
        return this;
    }

    @Nonnull
    public SPSSODescriptorTypeBuilder addNameIdFormat(@Nonnull final SAMLNameIDFormat nameIdFormat) {
        // Stored as the format's URI; adding the same format twice keeps one entry.
        supportedNameIdFormats.add(nameIdFormat.getUri());
        return this;
    }


    @Nonnull
    public SPSSODescriptorType build() {

        final SPSSODescriptorType spSsoDescriptor = new SPSSODescriptorType();
        spSsoDescriptor.setID(String.format("M-%s", id));
        spSsoDescriptor.setWantAssertionsSigned(wantAssertionsSigned);
        spSsoDescriptor.setAuthnRequestsSigned(authnRequestsSigned);
        spSsoDescriptor.getProtocolSupportEnumeration().addAll(supportedProtocols);
        // The same IndexedEndpointType objects go into every descriptor built from this builder,
        // so changing one after build() shows up in all of them.
        spSsoDescriptor.getAssertionConsumerService().addAll(assertionConsumerServices);
        spSsoDescriptor.getNameIDFormat().addAll(supportedNameIdFormats);

        return spSsoDescriptor;
    }


}
