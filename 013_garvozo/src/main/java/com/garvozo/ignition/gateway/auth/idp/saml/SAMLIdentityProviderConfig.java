/*
 * Holds one immutable set of SAML identity provider settings and converts it to and from JSON.
 * Instances come only from the Builder, whose build() passes every value to the private
 * constructor, which checks the entity id, ACS binding, NameID format, SSO service config and both
 * verification lists for null. GsonAdapter writes and reads the current key layout.
 * MigrationGsonAdapter reads an older layout with renamed keys and fills any gaps with the same
 * values the Builder uses by default. getJsonSchema describes the current layout with localized
 * titles, and customizeGson registers the adapters that the nested serialize and deserialize calls
 * rely on.
 */
package com.garvozo.ignition.gateway.auth.idp.saml;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.config.ConfigUtils;
import com.garvozo.ignition.gateway.auth.saml.SAMLNameIDFormat;
import com.garvozo.ignition.gateway.auth.saml.binding.SAMLBinding;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import static com.garvozo.ignition.gateway.auth.config.ConfigUtils.readProperty;
import static com.garvozo.ignition.gateway.auth.config.ConfigUtils.readRequiredProperty;
import static com.garvozo.ignition.gateway.auth.config.ConfigUtils.toImmutableList;
import static com.garvozo.ignition.gateway.auth.config.ConfigUtils.toJsonArray;

/**
 * Container class for SAML Identity Provider configurations.
 */
public class SAMLIdentityProviderConfig {

    /**
     * Keys of the current JSON layout. In this class they are used only by getJsonSchema, because
     * GsonAdapter declares its own copies and those shadow these inside the adapters. Both sets
     * must hold the same strings, or the schema would describe keys that the adapter never reads
     * or writes.
     */
    private static final String IDP_ENTITY_ID = "idpEntityId";
    private static final String SP_ENTITY_ID = "spEntityId";
    private static final String SP_ENTITY_ID_ENABLED = "spEntityIdEnabled";
    private static final String ACS_BINDING = "acsBinding";
    private static final String NAME_ID_FORMAT = "nameIdFormat";
    private static final String SSO_SERVICE_CONFIG = "ssoServiceConfig";
    private static final String FORCE_AUTHN_ENABLED = "forceAuthnEnabled";
    private static final String RESPONSE_SIGNATURES_REQUIRED = "responseSignaturesRequired";
    private static final String ASSERTION_SIGNATURES_REQUIRED = "assertionSignaturesRequired";
    private static final String IDP_METADATA_URL = "idpMetadataUrl";
    private static final String IDP_METADATA_URL_ENABLED = "idpMetadataUrlEnabled";
    private static final String SIGNATURE_VERIFYING_CERTIFICATES = "signatureVerifyingCertificates";
    private static final String SIGNATURE_VERIFYING_KEYS = "signatureVerifyingKeys";

    static {
        // Registers this class's resource bundle with BundleUtil in the static initializer, before
        // any static method runs. i18n builds its lookup keys under this class's simple name, so
        // the titles and descriptions in getJsonSchema resolve against this bundle.
        BundleUtil.get().addBundle(SAMLIdentityProviderConfig.class);
    }

    /**
     * Required. The constructor rejects null, and the migration adapter fills this value from the
     * old entityId key.
     */
    private final String idpEntityId;
    /**
     * May be null, meaning not set. getSpEntityId exposes it as an Optional, and serialize leaves
     * the key out entirely when it is absent.
     */
    private final String spEntityId;
    /**
     * Stored independently of whether spEntityId is present; nothing in this class ties the flag
     * to the value.
     */
    private final boolean spEntityIdEnabled;
    private final SAMLBinding acsBinding;
    private final SAMLNameIDFormat nameIdFormat;
    private final SAMLServiceConfig ssoServiceConfig;
    private final boolean forceAuthnEnabled;
    private final boolean responseSignaturesRequired;
    private final boolean assertionSignaturesRequired;
    /**
     * May be null. Like spEntityId, it is omitted from serialized JSON when absent, and its enable
     * flag below is kept separately from it.
     */
    private final URI idpMetadataUrl;
    private final boolean idpMetadataUrlEnabled;
    /**
     * Never null after construction, though it may be empty. The migration adapter supplies an
     * empty list when the old settings carry no certificates.
     */
    private final ImmutableList<SAMLCertificateConfig> signatureVerifyingCertificates;
    private final ImmutableList<SAMLKeyConfig> signatureVerifyingKeys;

    /**
     * Reachable only through Builder.build(). It checks six references: idpEntityId, acsBinding,
     * nameIdFormat, ssoServiceConfig and both lists. If any is missing, it throws
     * NullPointerException with that field's name, so a half-filled Builder fails here rather than
     * at first use. Only spEntityId and idpMetadataUrl may be null.
     */
    private SAMLIdentityProviderConfig(
        String idpEntityId,
        String spEntityId,
        boolean spEntityIdEnabled,
        SAMLBinding acsBinding,
        SAMLNameIDFormat nameIdFormat,
        SAMLServiceConfig ssoServiceConfig,
        boolean forceAuthnEnabled,
        boolean responseSignaturesRequired,
        boolean assertionSignaturesRequired,
        URI idpMetadataUrl,
        boolean idpMetadataUrlEnabled,
        ImmutableList<SAMLCertificateConfig> signatureVerifyingCertificates,
        ImmutableList<SAMLKeyConfig> signatureVerifyingKeys
    ) {
        this.idpEntityId = Objects.requireNonNull(idpEntityId, "idpEntityId cannot be null");
        this.spEntityId = spEntityId;
        this.spEntityIdEnabled = spEntityIdEnabled;
        this.acsBinding = Objects.requireNonNull(acsBinding, "acsBinding cannot be null");
        this.nameIdFormat = Objects.requireNonNull(nameIdFormat, "nameIdFormat cannot be null");
        this.ssoServiceConfig = Objects.requireNonNull(ssoServiceConfig, "ssoServiceConfig cannot be null");
        this.forceAuthnEnabled = forceAuthnEnabled;
        this.responseSignaturesRequired = responseSignaturesRequired;
        this.assertionSignaturesRequired = assertionSignaturesRequired;
        this.idpMetadataUrl = idpMetadataUrl;
        this.idpMetadataUrlEnabled = idpMetadataUrlEnabled;
        // A Guava ImmutableList cannot be changed after it is built. The constructor therefore
        // keeps the caller's reference as is, and the getter returns that same list.
        this.signatureVerifyingCertificates = Objects.requireNonNull(
            signatureVerifyingCertificates,
            "signatureVerifyingCertificates cannot be null"
        );
        this.signatureVerifyingKeys = Objects.requireNonNull(
            signatureVerifyingKeys,
            "signatureVerifyingKeys cannot be null"
        );
    }

    public String getIdpEntityId() {
        return idpEntityId;
    }

    /**
     * Wraps the nullable field, so callers and serialize test for presence instead of comparing
     * with null.
     */
    public Optional<String> getSpEntityId() {
        return Optional.ofNullable(spEntityId);
    }

    public boolean isSpEntityIdEnabled() {
        return spEntityIdEnabled;
    }

    public SAMLBinding getAcsBinding() {
        return acsBinding;
    }

    public SAMLNameIDFormat getNameIdFormat() {
        return nameIdFormat;
    }

    public SAMLServiceConfig getSsoServiceConfig() {
        return ssoServiceConfig;
    }

    public boolean isForceAuthnEnabled() {
        return forceAuthnEnabled;
    }

    public boolean areResponseSignaturesRequired() {
        return responseSignaturesRequired;
    }

    public boolean areAssertionSignaturesRequired() {
        return assertionSignaturesRequired;
    }

    /**
     * Empty when no metadata URL was set. isIdpMetadataUrlEnabled is independent of it, so the
     * flag may be true while this is empty.
     */
    public Optional<URI> getIdpMetadataUrl() {
        return Optional.ofNullable(idpMetadataUrl);
    }

    public boolean isIdpMetadataUrlEnabled() {
        return idpMetadataUrlEnabled;
    }

    /**
     * Returns the stored immutable list itself, so callers can share it but cannot modify it.
     */
    public ImmutableList<SAMLCertificateConfig> getSignatureVerifyingCertificates() {
        return signatureVerifyingCertificates;
    }

    public ImmutableList<SAMLKeyConfig> getSignatureVerifyingKeys() {
        return signatureVerifyingKeys;
    }

    /**
     * Compares all thirteen fields. acsBinding and nameIdFormat are compared by reference with ==.
     * The rest use Objects.equals, so two configs with a null spEntityId or idpMetadataUrl still
     * count as equal. The lists compare element by element through their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SAMLIdentityProviderConfig that = (SAMLIdentityProviderConfig) o;
        return spEntityIdEnabled == that.spEntityIdEnabled &&
               forceAuthnEnabled == that.forceAuthnEnabled &&
               responseSignaturesRequired == that.responseSignaturesRequired &&
               assertionSignaturesRequired == that.assertionSignaturesRequired &&
               idpMetadataUrlEnabled == that.idpMetadataUrlEnabled &&
               Objects.equals(idpEntityId, that.idpEntityId) &&
               Objects.equals(spEntityId, that.spEntityId) &&
               acsBinding == that.acsBinding && nameIdFormat == that.nameIdFormat &&
               Objects.equals(ssoServiceConfig, that.ssoServiceConfig) &&
               Objects.equals(idpMetadataUrl, that.idpMetadataUrl) &&
               Objects.equals(signatureVerifyingCertificates, that.signatureVerifyingCertificates) &&
               Objects.equals(signatureVerifyingKeys, that.signatureVerifyingKeys);
    }

    /**
     * Hashes the same thirteen fields that equals compares, which keeps equal configs on equal
     * hash codes. Any new field needs matching changes in equals, hashCode, toString, the
     * constructor, the Builder and both adapters.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
            idpEntityId,
            spEntityId,
            spEntityIdEnabled,
            acsBinding,
            nameIdFormat,
            ssoServiceConfig,
            forceAuthnEnabled,
            responseSignaturesRequired,
            assertionSignaturesRequired,
            idpMetadataUrl,
            idpMetadataUrlEnabled,
            signatureVerifyingCertificates,
            signatureVerifyingKeys
        );
    }

    /**
     * Prints every field, including each certificate and key through its own toString. An absent
     * spEntityId prints as 'null' inside the quotes.
     */
    @Override
    public String toString() {
        return "SAMLIdentityProviderConfig{" +
            "idpEntityId='" + idpEntityId + '\'' +
            ", spEntityId='" + spEntityId + '\'' +
            ", spEntityIdEnabled=" + spEntityIdEnabled +
            ", acsBinding=" + acsBinding +
            ", nameIdFormat=" + nameIdFormat +
            ", ssoServiceConfig=" + ssoServiceConfig +
            ", forceAuthnEnabled=" + forceAuthnEnabled +
            ", responseSignaturesRequired=" + responseSignaturesRequired +
            ", assertionSignaturesRequired=" + assertionSignaturesRequired +
            ", idpMetadataUrl=" + idpMetadataUrl +
            ", idpMetadataUrlEnabled=" + idpMetadataUrlEnabled +
            ", signatureVerifyingCertificates=" + signatureVerifyingCertificates +
            ", signatureVerifyingKeys=" + signatureVerifyingKeys +
            '}';
    }

    /**
     * Mutable collector for the constructor's arguments. By default it uses the HTTP_POST binding,
     * the UNSPECIFIED NameID format and required response signatures; the other booleans start
     * false and the other references start null. idpEntityId, ssoServiceConfig and both lists have
     * no default, so build() throws until all four are set.
     */
    public static class Builder {

        private String idpEntityId;
        private String spEntityId;
        private boolean spEntityIdEnabled;
        /**
         * This default matches the migration adapter's fallback, so old settings without
         * acsBinding produce the same binding as a fresh Builder.
         */
        private SAMLBinding acsBinding = SAMLBinding.HTTP_POST;
        private SAMLNameIDFormat nameIdFormat = SAMLNameIDFormat.UNSPECIFIED;
        private SAMLServiceConfig ssoServiceConfig;
        private boolean forceAuthnEnabled;
        /**
         * The only flag that starts true. The migration adapter likewise falls back to true when
         * validateSignature is missing.
         */
        private boolean responseSignaturesRequired = true;
        private boolean assertionSignaturesRequired;
        private URI idpMetadataUrl;
        private boolean idpMetadataUrlEnabled;
        /**
         * No default. build() fails with NullPointerException unless a list is set, even if it is
         * just ImmutableList.of().
         */
        private ImmutableList<SAMLCertificateConfig> signatureVerifyingCertificates;
        private ImmutableList<SAMLKeyConfig> signatureVerifyingKeys;

        /**
         * Private, so builder() is the only way to obtain a Builder.
         */
        private Builder() {}

        public Builder setIdpEntityId(String idpEntityId) {
            this.idpEntityId = idpEntityId;
            return this;
        }

        public Builder setSpEntityId(String spEntityId) {
            this.spEntityId = spEntityId;
            return this;
        }

        public Builder setSpEntityIdEnabled(boolean spEntityIdEnabled) {
            this.spEntityIdEnabled = spEntityIdEnabled;
            return this;
        }

        /**
         * Passing null replaces the HTTP_POST default and makes build() throw.
         */
        public Builder setAcsBinding(SAMLBinding acsBinding) {
            this.acsBinding = acsBinding;
            return this;
        }

        /**
         * Passing null replaces the UNSPECIFIED default and makes build() throw.
         */
        public Builder setNameIdFormat(SAMLNameIDFormat nameIdFormat) {
            this.nameIdFormat = nameIdFormat;
            return this;
        }

        public Builder setSsoServiceConfig(SAMLServiceConfig ssoServiceConfig) {
            this.ssoServiceConfig = ssoServiceConfig;
            return this;
        }

        public Builder setForceAuthnEnabled(boolean forceAuthnEnabled) {
            this.forceAuthnEnabled = forceAuthnEnabled;
            return this;
        }

        public Builder setResponseSignaturesRequired(boolean responseSignaturesRequired) {
            this.responseSignaturesRequired = responseSignaturesRequired;
            return this;
        }

        public Builder setAssertionSignaturesRequired(boolean assertionSignaturesRequired) {
            this.assertionSignaturesRequired = assertionSignaturesRequired;
            return this;
        }

        public Builder setIdpMetadataUrl(URI idpMetadataUrl) {
            this.idpMetadataUrl = idpMetadataUrl;
            return this;
        }

        public Builder setIdpMetadataUrlEnabled(boolean idpMetadataUrlEnabled) {
            this.idpMetadataUrlEnabled = idpMetadataUrlEnabled;
            return this;
        }

        public Builder setSignatureVerifyingCertificates(
            ImmutableList<SAMLCertificateConfig> signatureVerifyingCertificates
        ) {
            this.signatureVerifyingCertificates = signatureVerifyingCertificates;
            return this;
        }

        public Builder setSignatureVerifyingKeys(ImmutableList<SAMLKeyConfig> signatureVerifyingKeys) {
            this.signatureVerifyingKeys = signatureVerifyingKeys;
            return this;
        }

        /**
         * Each call builds a new config from the current values, and the Builder can still be
         * changed and reused afterwards. Builder state is passed by reference, so both lists end
         * up shared with every config built from them.
         */
        public SAMLIdentityProviderConfig build() {
            return new SAMLIdentityProviderConfig(
                idpEntityId,
                spEntityId,
                spEntityIdEnabled,
                acsBinding,
                nameIdFormat,
                ssoServiceConfig,
                forceAuthnEnabled,
                responseSignaturesRequired,
                assertionSignaturesRequired,
                idpMetadataUrl,
                idpMetadataUrlEnabled,
                signatureVerifyingCertificates,
                signatureVerifyingKeys
            );
        }
    }

    /**
     * Returns a new Builder holding the defaults listed on Builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Handles the current JSON form. serialize always writes every key except spEntityId and
     * idpMetadataUrl, which appear only when present. deserialize treats exactly those two as
     * optional and reads the rest with readRequiredProperty, so the keys serialize writes match
     * the keys deserialize accepts.
     */
    public static class GsonAdapter implements JsonSerializer<SAMLIdentityProviderConfig>,
        JsonDeserializer<SAMLIdentityProviderConfig> {

        /**
         * These must hold the same strings as the outer class's constants, which describe the same
         * keys in getJsonSchema. MigrationGsonAdapter inherits them for the keys whose names did
         * not change.
         */
        static final String IDP_ENTITY_ID = "idpEntityId";
        static final String SP_ENTITY_ID = "spEntityId";
        static final String SP_ENTITY_ID_ENABLED = "spEntityIdEnabled";
        static final String ACS_BINDING = "acsBinding";
        static final String NAME_ID_FORMAT = "nameIdFormat";
        static final String SSO_SERVICE_CONFIG = "ssoServiceConfig";
        static final String FORCE_AUTHN_ENABLED = "forceAuthnEnabled";
        static final String RESPONSE_SIGNATURES_REQUIRED = "responseSignaturesRequired";
        static final String ASSERTION_SIGNATURES_REQUIRED = "assertionSignaturesRequired";
        static final String IDP_METADATA_URL = "idpMetadataUrl";
        static final String IDP_METADATA_URL_ENABLED = "idpMetadataUrlEnabled";
        static final String SIGNATURE_VERIFYING_CERTIFICATES = "signatureVerifyingCertificates";
        static final String SIGNATURE_VERIFYING_KEYS = "signatureVerifyingKeys";

        @Override
        public SAMLIdentityProviderConfig deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
        ) {
            // readRequiredProperty returns the converted value itself. readProperty returns an
            // Optional, which becomes null here for the two fields the constructor allows to be
            // null.
            final String idpEntityId = readRequiredProperty(jsonElement, IDP_ENTITY_ID, JsonElement::getAsString);
            final String spEntityId = readProperty(jsonElement, SP_ENTITY_ID, JsonElement::getAsString).orElse(null);
            final boolean spEntityIdEnabled =
                readRequiredProperty(jsonElement, SP_ENTITY_ID_ENABLED, JsonElement::getAsBoolean);
            // Read as the binding's id string, the same form that serialize writes with getId().
            // The two must stay in step for a config to read back its own binding.
            final SAMLBinding acsBinding =
                readRequiredProperty(jsonElement, ACS_BINDING, e -> SAMLBinding.fromId(e.getAsString()));
            // Read as the format's URI string, matching getUri() in serialize and the list of URIs
            // the schema offers.
            final SAMLNameIDFormat nameIdFormat =
                readRequiredProperty(jsonElement, NAME_ID_FORMAT, e -> SAMLNameIDFormat.parse(e.getAsString()));
            // Delegates to whatever adapter the Gson context holds for SAMLServiceConfig.
            // customizeGson registers SAMLServiceConfig.GsonAdapter for this purpose.
            final SAMLServiceConfig ssoServiceConfig = readRequiredProperty(
                jsonElement,
                SSO_SERVICE_CONFIG,
                e -> jsonDeserializationContext.deserialize(e, SAMLServiceConfig.class)
            );
            final boolean forceAuthnEnabled =
                readRequiredProperty(jsonElement, FORCE_AUTHN_ENABLED, JsonElement::getAsBoolean);
            final boolean responseSignaturesRequired =
                readRequiredProperty(jsonElement, RESPONSE_SIGNATURES_REQUIRED, JsonElement::getAsBoolean);
            final boolean assertionSignaturesRequired =
                readRequiredProperty(jsonElement, ASSERTION_SIGNATURES_REQUIRED, JsonElement::getAsBoolean);
            // Parsed with ConfigUtils.getAsUri. It is optional, and left null when the key is
            // absent.
            final URI idpMetadataUrl = readProperty(jsonElement, IDP_METADATA_URL, ConfigUtils::getAsUri).orElse(null);
            final boolean idpMetadataUrlEnabled =
                readRequiredProperty(jsonElement, IDP_METADATA_URL_ENABLED, JsonElement::getAsBoolean);
            // Each array element goes through the context's SAMLCertificateConfig adapter and is
            // collected into an ImmutableList by toImmutableList.
            final ImmutableList<SAMLCertificateConfig> signatureVerifyingCertificates = readRequiredProperty(
                jsonElement,
                SIGNATURE_VERIFYING_CERTIFICATES,
                e -> toImmutableList(
                    e,
                    certificateElement -> jsonDeserializationContext.deserialize(
                        certificateElement,
                        SAMLCertificateConfig.class
                    )
                )
            );
            // Same pattern as the certificates, with each element going through the context's
            // SAMLKeyConfig adapter.
            final ImmutableList<SAMLKeyConfig> signatureVerifyingKeys = readRequiredProperty(
                jsonElement,
                SIGNATURE_VERIFYING_KEYS,
                e -> toImmutableList(
                    e,
                    keyElement -> jsonDeserializationContext.deserialize(keyElement, SAMLKeyConfig.class)
                )
            );
            // Every field is set explicitly, so none of the Builder's defaults survive and the
            // JSON alone decides the result.
            return SAMLIdentityProviderConfig.builder()
                .setIdpEntityId(idpEntityId)
                .setSpEntityId(spEntityId)
                .setSpEntityIdEnabled(spEntityIdEnabled)
                .setAcsBinding(acsBinding)
                .setNameIdFormat(nameIdFormat)
                .setSsoServiceConfig(ssoServiceConfig)
                .setForceAuthnEnabled(forceAuthnEnabled)
                .setResponseSignaturesRequired(responseSignaturesRequired)
                .setAssertionSignaturesRequired(assertionSignaturesRequired)
                .setIdpMetadataUrl(idpMetadataUrl)
                .setIdpMetadataUrlEnabled(idpMetadataUrlEnabled)
                .setSignatureVerifyingCertificates(signatureVerifyingCertificates)
                .setSignatureVerifyingKeys(signatureVerifyingKeys)
                .build();
        }

        @Override
        public JsonElement serialize(
            SAMLIdentityProviderConfig samlIdentityProviderConfig,
            Type type,
            JsonSerializationContext jsonSerializationContext
        ) {
            // Keys are added in the same order as the fields are declared. The order matters only
            // for how the output reads, since deserialize looks values up by key.
            final JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(IDP_ENTITY_ID, samlIdentityProviderConfig.getIdpEntityId());
            // Omitted when absent instead of being written as a JSON null, which matches the
            // optional read in deserialize.
            samlIdentityProviderConfig.getSpEntityId()
                .ifPresent(spEntityIdProp -> jsonObject.addProperty(SP_ENTITY_ID, spEntityIdProp));
            jsonObject.addProperty(SP_ENTITY_ID_ENABLED, samlIdentityProviderConfig.isSpEntityIdEnabled());
            // Both enum-like values are written as strings, the binding by id and the format by
            // URI, to match their parsing in deserialize.
            jsonObject.addProperty(ACS_BINDING, samlIdentityProviderConfig.getAcsBinding().getId());
            jsonObject.addProperty(NAME_ID_FORMAT, samlIdentityProviderConfig.getNameIdFormat().getUri());
            // Serialized through the context, so the adapter registered for SAMLServiceConfig
            // decides the nested shape.
            jsonObject.add(
                SSO_SERVICE_CONFIG,
                jsonSerializationContext.serialize(
                    samlIdentityProviderConfig.getSsoServiceConfig(),
                    SAMLServiceConfig.class
                )
            );
            jsonObject.addProperty(FORCE_AUTHN_ENABLED, samlIdentityProviderConfig.isForceAuthnEnabled());
            jsonObject.addProperty(
                RESPONSE_SIGNATURES_REQUIRED,
                samlIdentityProviderConfig.areResponseSignaturesRequired()
            );
            jsonObject.addProperty(
                ASSERTION_SIGNATURES_REQUIRED,
                samlIdentityProviderConfig.areAssertionSignaturesRequired()
            );
            // Written as the URI's string form and read back with ConfigUtils.getAsUri. Omitted
            // when absent.
            samlIdentityProviderConfig.getIdpMetadataUrl()
                .map(URI::toString)
                .ifPresent(idpMetadataUrlProp -> jsonObject.addProperty(IDP_METADATA_URL, idpMetadataUrlProp));
            jsonObject.addProperty(IDP_METADATA_URL_ENABLED, samlIdentityProviderConfig.isIdpMetadataUrlEnabled());
            // Both lists are always written, even when empty, because deserialize requires both
            // keys.
            jsonObject.add(
                SIGNATURE_VERIFYING_CERTIFICATES,
                toJsonArray(
                    samlIdentityProviderConfig.getSignatureVerifyingCertificates(),
                    signatureVerifyingCertificate -> jsonSerializationContext
                        .serialize(signatureVerifyingCertificate, SAMLCertificateConfig.class)
                )
            );
            jsonObject.add(
                SIGNATURE_VERIFYING_KEYS,
                toJsonArray(
                    samlIdentityProviderConfig.getSignatureVerifyingKeys(),
                    signatureVerifyingKey -> jsonSerializationContext
                        .serialize(signatureVerifyingKey, SAMLKeyConfig.class)
                )
            );
            return jsonObject;
        }
    }

    /**
     * Adapter that reads older settings as {@link SAMLIdentityProviderConfig} instances. Some property keys have
     * changed, and missing optional properties fall back to defaults.
     */
    public static class MigrationGsonAdapter extends GsonAdapter {

        /**
         * Old name of the identity provider entity id key, now idpEntityId.
         */
        private static final String ENTITY_ID = "entityId";

        /**
         * Old names of forceAuthnEnabled, responseSignaturesRequired, assertionSignaturesRequired
         * and idpMetadataUrlEnabled, in that order.
         */
        private static final String FORCE_AUTHN = "forceAuthn";
        private static final String VALIDATE_SIGNATURE = "validateSignature";
        private static final String WANT_ASSERTIONS_SIGNED = "wantAssertionsSigned";
        private static final String USE_IDP_METADATA_URL = "useIdpMetadataUrl";

        /**
         * Only entityId and ssoServiceConfig are required here. For example,
         * {"entityId":"a","ssoServiceConfig":{...},"validateSignature":false} yields idpEntityId
         * a, the HTTP_POST binding, the UNSPECIFIED format, response signatures not required,
         * forceAuthn and assertion signatures off, no metadata URL or SP entity id, and two empty
         * lists. The result is in the current form, so serializing it writes the new key names.
         */
        @Override
        public SAMLIdentityProviderConfig deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
        ) {
            final String idpEntityId = readRequiredProperty(jsonElement, ENTITY_ID, JsonElement::getAsString);
            // spEntityId and spEntityIdEnabled keep their current names and use the inherited
            // constants. They are read through JsonUtilities.read, which yields the raw element as
            // an Optional before it is converted.
            final String spEntityId =
                JsonUtilities.read(jsonElement, SP_ENTITY_ID).map(JsonElement::getAsString).orElse(null);
            final boolean spEntityIdEnabled = JsonUtilities.read(jsonElement, SP_ENTITY_ID_ENABLED)
                .map(JsonElement::getAsBoolean)
                .orElse(false);
            // Falls back to HTTP_POST, matching the Builder default, when the old settings have no
            // binding.
            final SAMLBinding acsBinding = readProperty(
                jsonElement,
                ACS_BINDING,
                e -> SAMLBinding.fromId(e.getAsString())
            ).orElse(SAMLBinding.HTTP_POST);
            // Falls back to UNSPECIFIED when no format is stored.
            final SAMLNameIDFormat nameIdFormat = readProperty(
                jsonElement,
                NAME_ID_FORMAT,
                e -> SAMLNameIDFormat.parse(e.getAsString())
            ).orElse(SAMLNameIDFormat.UNSPECIFIED);
            // Read with the same key and nested adapter as in GsonAdapter, so the service config
            // must be present in the old layout too.
            final SAMLServiceConfig ssoServiceConfig = readRequiredProperty(
                jsonElement,
                SSO_SERVICE_CONFIG,
                e -> jsonDeserializationContext.deserialize(e, SAMLServiceConfig.class)
            );
            final boolean forceAuthnEnabled =
                readProperty(jsonElement, FORCE_AUTHN, JsonElement::getAsBoolean).orElse(false);
            // The old validateSignature value becomes responseSignaturesRequired and defaults to
            // true when missing, the same as the Builder.
            final boolean responseSignaturesRequired =
                readProperty(jsonElement, VALIDATE_SIGNATURE, JsonElement::getAsBoolean).orElse(true);
            final boolean assertionSignaturesRequired =
                readProperty(jsonElement, WANT_ASSERTIONS_SIGNED, JsonElement::getAsBoolean).orElse(false);
            // Parsed with URI.create, which throws IllegalArgumentException on malformed text,
            // whereas the current adapter uses ConfigUtils.getAsUri.
            final URI idpMetadataUrl = readProperty(
                jsonElement,
                IDP_METADATA_URL,
                e -> URI.create(e.getAsString())
            ).orElse(null);
            // The old useIdpMetadataUrl flag becomes idpMetadataUrlEnabled and defaults to false
            // when missing.
            final boolean idpMetadataUrlEnabled =
                readProperty(jsonElement, USE_IDP_METADATA_URL, JsonElement::getAsBoolean).orElse(false);
            // A missing list becomes an empty ImmutableList, created only when needed by
            // orElseGet, so the constructor's null check passes for settings without these keys.
            // The cast fixes the element type that the lambda yields to toImmutableList.
            final ImmutableList<SAMLCertificateConfig> signatureVerifyingCertificates = readProperty(
                jsonElement,
                SIGNATURE_VERIFYING_CERTIFICATES,
                e -> toImmutableList(
                    e,
                    certificateElement -> (SAMLCertificateConfig) jsonDeserializationContext.deserialize(
                        certificateElement,
                        SAMLCertificateConfig.class
                    )
                )
            ).orElseGet(ImmutableList::of);
            // Same fallback for the keys, so a config read from old settings never holds a null
            // list.
            final ImmutableList<SAMLKeyConfig> signatureVerifyingKeys = readProperty(
                jsonElement,
                SIGNATURE_VERIFYING_KEYS,
                e -> toImmutableList(
                    e,
                    keyElement -> (SAMLKeyConfig) jsonDeserializationContext.deserialize(
                        keyElement,
                        SAMLKeyConfig.class
                    )
                )
            ).orElseGet(ImmutableList::of);
            // Uses the same Builder chain as GsonAdapter, so configs read from either layout
            // compare and hash alike.
            return SAMLIdentityProviderConfig.builder()
                .setIdpEntityId(idpEntityId)
                .setSpEntityId(spEntityId)
                .setSpEntityIdEnabled(spEntityIdEnabled)
                .setAcsBinding(acsBinding)
                .setNameIdFormat(nameIdFormat)
                .setSsoServiceConfig(ssoServiceConfig)
                .setForceAuthnEnabled(forceAuthnEnabled)
                .setResponseSignaturesRequired(responseSignaturesRequired)
                .setAssertionSignaturesRequired(assertionSignaturesRequired)
                .setIdpMetadataUrl(idpMetadataUrl)
                .setIdpMetadataUrlEnabled(idpMetadataUrlEnabled)
                .setSignatureVerifyingCertificates(signatureVerifyingCertificates)
                .setSignatureVerifyingKeys(signatureVerifyingKeys)
                .build();
        }
    }

    /**
     * Builds the key "<simple class name>.<capitalized property>.<sub>" and looks it up through
     * BundleUtil. For example, property idpEntityId with sub Title gives
     * SAMLIdentityProviderConfig.IdpEntityId.Title, because StringUtils.capitalize upper-cases
     * only the first character.
     */
    private static String i18n(String property, String sub) {
        return BundleUtil.i18n(
            String.format(
                "%s.%s.%s",
                SAMLIdentityProviderConfig.class.getSimpleName(),
                StringUtils.capitalize(property),
                sub
            )
        );
    }

    /**
     * Title text for a schema property, using the Title suffix.
     */
    private static String title(String property) {
        return i18n(property, "Title");
    }

    /**
     * Description text for a schema property, using the Description suffix.
     */
    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * Describes GsonAdapter's key layout, not the migration layout. required() follows every
     * property that the adapter reads with readRequiredProperty; only spEntityId and
     * idpMetadataUrl go without it, which are the two keys serialize may leave out. The acsBinding
     * enumeration lists only the HTTP_REDIRECT and HTTP_POST ids, while nameIdFormat lists the URI
     * of every SAMLNameIDFormat value. The nested SSO service, certificate and key schemas are
     * copied from those classes' own getJsonSchema.
     */
    public static JsonObject getJsonSchema() {
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .property(
                IDP_ENTITY_ID,
                (Consumer<SchemaUtil.Builder>) idpEntityIdSchema -> idpEntityIdSchema
                    .type(JsonType.STRING)
                    .title(title(IDP_ENTITY_ID))
                    .description(description(IDP_ENTITY_ID))
            )
            .required()
            .property(
                SP_ENTITY_ID,
                (Consumer<SchemaUtil.Builder>) spEntityIdSchema -> spEntityIdSchema
                    .type(JsonType.STRING)
                    .title(title(SP_ENTITY_ID))
                    .description(description(SP_ENTITY_ID))
            )
            .property(
                SP_ENTITY_ID_ENABLED,
                (Consumer<SchemaUtil.Builder>) spEntityIdEnabledSchema -> spEntityIdEnabledSchema
                    .type(JsonType.BOOLEAN)
                    .title(title(SP_ENTITY_ID_ENABLED))
                    .description(description(SP_ENTITY_ID_ENABLED))
            )
            .required()
            .property(
                ACS_BINDING,
                (Consumer<SchemaUtil.Builder>) acsBindingSchema -> acsBindingSchema
                    .type(JsonType.STRING)
                    .title(title(ACS_BINDING))
                    .description(description(ACS_BINDING))
                    .enumeration(SAMLBinding.HTTP_REDIRECT.getId(), SAMLBinding.HTTP_POST.getId())
            )
            .required()
            .property(
                NAME_ID_FORMAT,
                (Consumer<SchemaUtil.Builder>) nameIdFormatSchema -> nameIdFormatSchema
                    .type(JsonType.STRING)
                    .title(title(NAME_ID_FORMAT))
                    .description(description(NAME_ID_FORMAT))
                    .enumeration(
                        Arrays.stream(SAMLNameIDFormat.values())
                            .map(SAMLNameIDFormat::getUri)
                            .toArray()
                    )
            )
            .required()
            .property(
                SSO_SERVICE_CONFIG,
                (Consumer<SchemaUtil.Builder>) subSchema -> subSchema
                    .copy(SAMLServiceConfig.getJsonSchema())
                    .title(title(SSO_SERVICE_CONFIG))
                    .description(description(SSO_SERVICE_CONFIG))
            )
            .required()
            .property(
                FORCE_AUTHN_ENABLED,
                (Consumer<SchemaUtil.Builder>) forceAuthnEnabledSchema -> forceAuthnEnabledSchema
                    .type(JsonType.BOOLEAN)
                    .title(title(FORCE_AUTHN_ENABLED))
                    .description(description(FORCE_AUTHN_ENABLED))
            )
            .required()
            .property(
                RESPONSE_SIGNATURES_REQUIRED,
                (Consumer<SchemaUtil.Builder>) responseSignaturesRequiredSchema -> responseSignaturesRequiredSchema
                    .type(JsonType.BOOLEAN)
                    .title(title(RESPONSE_SIGNATURES_REQUIRED))
                    .description(description(RESPONSE_SIGNATURES_REQUIRED))
            )
            .required()
            .property(
                ASSERTION_SIGNATURES_REQUIRED,
                (Consumer<SchemaUtil.Builder>) assertionSignaturesRequiredSchema -> assertionSignaturesRequiredSchema
                    .type(JsonType.BOOLEAN)
                    .title(title(ASSERTION_SIGNATURES_REQUIRED))
                    .description(description(ASSERTION_SIGNATURES_REQUIRED))
            )
            .required()
            .property(
                IDP_METADATA_URL,
                (Consumer<SchemaUtil.Builder>) idpMetadataUrlSchema -> idpMetadataUrlSchema
                    .type(JsonType.STRING)
                    .title(title(IDP_METADATA_URL))
                    .description(description(IDP_METADATA_URL))
                    .example(new JsonPrimitive("https://test.local:8043/saml/metadata"))
            )
            .property(
                IDP_METADATA_URL_ENABLED,
                (Consumer<SchemaUtil.Builder>) idpMetadataUrlEnabledSchema -> idpMetadataUrlEnabledSchema
                    .type(JsonType.BOOLEAN)
                    .title(title(IDP_METADATA_URL_ENABLED))
                    .description(description(IDP_METADATA_URL_ENABLED))
            )
            .required()
            .property(
                SIGNATURE_VERIFYING_CERTIFICATES,
                (Consumer<SchemaUtil.Builder>) signatureVerifyingCertificatesSchema -> signatureVerifyingCertificatesSchema
                    .type(JsonType.ARRAY)
                    .title(title(SIGNATURE_VERIFYING_CERTIFICATES))
                    .description(description(SIGNATURE_VERIFYING_CERTIFICATES))
                    .items((Consumer<SchemaUtil.Builder>) item -> item.copy(SAMLCertificateConfig.getJsonSchema()))
            )
            .required()
            .property(
                SIGNATURE_VERIFYING_KEYS,
                (Consumer<SchemaUtil.Builder>) signatureVerifyingKeysSchema -> signatureVerifyingKeysSchema
                    .type(JsonType.ARRAY)
                    .title(title(SIGNATURE_VERIFYING_KEYS))
                    .description(description(SIGNATURE_VERIFYING_KEYS))
                    .nonSecret(true)
                    .items((Consumer<SchemaUtil.Builder>) item -> item.copy(SAMLKeyConfig.getJsonSchema()))
            )
            .required()
            .build();
    }

    /**
     * Registers all required GSON adapters to serialize / deserialize {@link SAMLIdentityProviderConfig} types to JSON.
     *
     * @param gsonBuilder The target {@link GsonBuilder} builder
     */
    public static void customizeGson(GsonBuilder gsonBuilder) {
        // The three nested adapters are registered next to the outer one because GsonAdapter hands
        // SAMLServiceConfig, certificate and key elements to the context, which must find an
        // adapter for each. Only the current-format adapter is registered for
        // SAMLIdentityProviderConfig; MigrationGsonAdapter is not registered here. A null
        // gsonBuilder throws NullPointerException before anything is registered.
        Objects.requireNonNull(gsonBuilder, "gsonBuilder cannot be null")
            .registerTypeAdapter(SAMLCertificateConfig.class, new SAMLCertificateConfig.GsonAdapter())
            .registerTypeAdapter(SAMLKeyConfig.class, new SAMLKeyConfig.GsonAdapter())
            .registerTypeAdapter(SAMLServiceConfig.class, new SAMLServiceConfig.GsonAdapter())
            .registerTypeAdapter(SAMLIdentityProviderConfig.class, new SAMLIdentityProviderConfig.GsonAdapter());
    }
}
