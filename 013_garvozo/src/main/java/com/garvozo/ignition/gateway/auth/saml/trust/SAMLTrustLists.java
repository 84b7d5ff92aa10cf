/*
 * Holds the certificates and keys that identity-provider signatures are checked against.
 * fromConfig decodes the configured certificates, then the keys, through one shared helper, and
 * any entry that fails to decode fails the whole build.
 */
package com.garvozo.ignition.gateway.auth.saml.trust;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.functional.FragileFunction;
import com.garvozo.ignition.gateway.auth.idp.saml.SAMLCertificateConfig;
import com.garvozo.ignition.gateway.auth.idp.saml.SAMLIdentityProviderConfig;
import com.garvozo.ignition.gateway.auth.idp.saml.SAMLKeyConfig;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.function.Function;

public record SAMLTrustLists(ImmutableList<X509Certificate> certificates, ImmutableList<Key> keys) {

    /**
     * Shared instance returned by empty(); managers fall back to it when no lists have been
     * loaded.
     */
    private static final SAMLTrustLists EMPTY = new SAMLTrustLists(ImmutableList.of(), ImmutableList.of());

    /**
     * Both lists must be non-null, so empty lists, not null, mean that nothing is trusted.
     */
    public SAMLTrustLists(ImmutableList<X509Certificate> certificates, ImmutableList<Key> keys) {
        this.certificates = Objects.requireNonNull(certificates, "certificates cannot be null");
        this.keys = Objects.requireNonNull(keys, "keys cannot be null");
    }

    public static SAMLTrustLists empty() {
        return EMPTY;
    }

    /**
     * Reads one list from the config, then decodes each element in order into an immutable list of
     * the same size.
     */
    private static <C, T, E extends Exception> ImmutableList<T> createTrustList(
        SAMLIdentityProviderConfig config,
        Function<SAMLIdentityProviderConfig, ImmutableList<C>> settingFunction,
        FragileFunction<C, T, E> decodeFunction
    ) {
        ImmutableList<C> setting = settingFunction.apply(config);
        var count = setting.size();
        var builder = ImmutableList.<T>builderWithExpectedSize(count);
        for (int i = 0; i < count; i++) {
            C element = setting.get(i);
            T decoded;
            try {
                decoded = decodeFunction.apply(element);
            } catch (Exception e) {
                // A decode failure is wrapped with its one-based position, so the third of five
                // entries reports "(3 of 5)", and it aborts the whole list.
                throw new IllegalArgumentException(String.format(
                    "Unable to decode %s (%d of %d)",
                    element,
                    i + 1,
                    count
                ), e);
            }
            builder.add(decoded);
        }

        return builder.build();
    }

    @SuppressWarnings("UnstableApiUsage")
    public static SAMLTrustLists fromConfig(SAMLIdentityProviderConfig config) {
        ImmutableList<X509Certificate> certificates = createTrustList(
            config,
            SAMLIdentityProviderConfig::getSignatureVerifyingCertificates,
            SAMLCertificateConfig::toCertificate
        );

        ImmutableList<Key> keys = createTrustList(
            config,
            SAMLIdentityProviderConfig::getSignatureVerifyingKeys,
            SAMLKeyConfig::toKey
        );

        return new SAMLTrustLists(certificates, keys);
    }
}
