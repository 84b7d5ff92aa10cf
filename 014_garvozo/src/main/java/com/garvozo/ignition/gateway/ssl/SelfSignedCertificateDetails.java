/*
 * Holds the optional subject fields, subject alternative names, key settings and expiry for a
 * self-signed certificate, and turns them into a Bouncy Castle X500 subject, a GeneralNames list
 * and a new key pair. The nested Gson adapter reads a JSON object into the private constructor and
 * writes the same keys back out. Missing text fields stay null and come back as empty Optionals,
 * and missing lists become empty lists. When keys are generated, a missing key type or size falls
 * back to RSA with 2048 bits. Each static helper has an instance twin that passes this.
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

class SelfSignedCertificateDetails {

    private static final int DEFAULT_RSA_KEY_LENGTH = 2048;
    private static final int DEFAULT_EC_KEY_LENGTH = 256;
    /**
     * Key sizes that generateKeyPair accepts for RSA. Any other size, for example 1024 or 3072,
     * fails its precondition check.
     */
    private static final ImmutableSet<Integer> SUPPORTED_RSA_KEY_LENGTHS = ImmutableSet.of(2048, 4096);
    /**
     * Key sizes that generateKeyPair accepts for EC. Any other size, for example 521, fails its
     * precondition check.
     */
    private static final ImmutableSet<Integer> SUPPORTED_EC_KEY_LENGTHS = ImmutableSet.of(256, 384);

    enum KeyType {
        EC,
        RSA
    }

    enum SubjectAlternateName {
        DNS,
        IP
    }

    private final @Nullable String commonName;
    private final @Nullable String organization;
    private final ImmutableList<String> organizationalUnit;
    private final @Nullable String locality;
    private final @Nullable String state;
    private final @Nullable String country;
    private final ImmutableList<String> street;
    private final @Nullable String postalCode;
    private final @Nullable String email;

    /**
     * Lists of subject alternative names, keyed by kind. A kind with no entry reads as an empty
     * list through getSubjectAlternativeNames(SubjectAlternateName).
     */
    private final EnumMap<SubjectAlternateName, ImmutableList<String>> subjectAlternativeNames;

    private final @Nullable String applicationUri;
    /**
     * Null means no key type was given, and generateKeyPair then uses RSA. keySize works the same
     * way, with a default that depends on the type.
     */
    private final @Nullable KeyType keyType;
    private final @Nullable Integer keySize;
    private final @Nullable Integer expiresIn;

    /**
     * Private, so in the code here only GsonAdapter.deserialize creates instances. The lists and
     * the map are stored as given, without copying.
     */
    private SelfSignedCertificateDetails(
        @Nullable String commonName,
        @Nullable String organization,
        ImmutableList<String> organizationalUnit,
        @Nullable String locality,
        @Nullable String state,
        @Nullable String country,
        ImmutableList<String> street,
        @Nullable String postalCode,
        @Nullable String email,
        EnumMap<SubjectAlternateName, ImmutableList<String>> sans,
        @Nullable String applicationUri,
        @Nullable KeyType keyType,
        @Nullable Integer keySize,
        @Nullable Integer expiresIn
    ) {
        this.commonName = commonName;
        this.organization = organization;
        this.organizationalUnit = organizationalUnit;
        this.locality = locality;
        this.state = state;
        this.country = country;
        this.street = street;
        this.postalCode = postalCode;
        this.email = email;
        this.subjectAlternativeNames = sans;
        this.applicationUri = applicationUri;
        this.keyType = keyType;
        this.keySize = keySize;
        this.expiresIn = expiresIn;
    }

    Optional<String> getCommonName() {
        return Optional.ofNullable(commonName);
    }

    Optional<String> getOrganization() {
        return Optional.ofNullable(organization);
    }

    ImmutableList<String> getOrganizationalUnit() {
        return organizationalUnit;
    }

    Optional<String> getLocality() {
        return Optional.ofNullable(locality);
    }

    Optional<String> getState() {
        return Optional.ofNullable(state);
    }

    Optional<String> getCountry() {
        return Optional.ofNullable(country);
    }

    ImmutableList<String> getStreet() {
        return street;
    }

    Optional<String> getPostalCode() {
        return Optional.ofNullable(postalCode);
    }

    Optional<String> getEmail() {
        return Optional.ofNullable(email);
    }

    EnumMap<SubjectAlternateName, ImmutableList<String>> getSubjectAlternativeNames() {
        // Returns a new EnumMap so that callers cannot add or remove kinds in the stored map. The
        // lists inside are ImmutableLists and are shared with the stored map.
        return new EnumMap<>(subjectAlternativeNames);
    }

    ImmutableList<String> getSubjectAlternativeNames(SubjectAlternateName san) {
        // A kind with no map entry gives null from get, and the Optional turns that into an empty
        // list. A null argument fails in Optional.of with a NullPointerException.
        return Optional.of(san).map(subjectAlternativeNames::get).orElseGet(ImmutableList::of);
    }

    Optional<String> getApplicationUri() {
        return Optional.ofNullable(applicationUri);
    }

    Optional<KeyType> getKeyType() {
        return Optional.ofNullable(keyType);
    }

    Optional<Integer> getKeySize() {
        return Optional.ofNullable(keySize);
    }

    Optional<Integer> getExpiresIn() {
        return Optional.ofNullable(expiresIn);
    }

    /**
     * Picks the key type first (RSA if none is set), then a size for that type. For example, EC
     * with no size gives 256, and EC with size 2048 throws IllegalArgumentException because 2048
     * is only in the RSA set.
     */
    static KeyPair generateKeyPair(SelfSignedCertificateDetails selfSignedCertificateDetails) throws Exception {
        KeyType keyType = selfSignedCertificateDetails.getKeyType().orElse(KeyType.RSA);

        switch (keyType) {
            case RSA:
                // The default applies only when no size was given. A size that was given is
                // checked as it is and is never adjusted.
                Integer keySize = selfSignedCertificateDetails.getKeySize().orElse(DEFAULT_RSA_KEY_LENGTH);
                Preconditions.checkArgument(
                        SUPPORTED_RSA_KEY_LENGTHS.contains(keySize),
                        "RSA key size must be one of %s, but got %s",
                        SUPPORTED_RSA_KEY_LENGTHS,
                        keySize);

                return SelfSignedCertificateGenerator.generateRsaKeyPair(keySize);
            case EC:
                keySize = selfSignedCertificateDetails.getKeySize().orElse(DEFAULT_EC_KEY_LENGTH);
                Preconditions.checkArgument(
                        SUPPORTED_EC_KEY_LENGTHS.contains(keySize),
                        "EC key size must be one of %s, but got %s",
                        SUPPORTED_EC_KEY_LENGTHS,
                        keySize);

                return SelfSignedCertificateGenerator.generateEcKeyPair(keySize);
            default:
                // Reached only if KeyType gains a constant that this switch does not handle.
                throw new Exception(String.format("Unknown key type %s", keyType));
        }
    }

    KeyPair generateKeyPair() throws Exception {
        return generateKeyPair(this);
    }

    /**
     * Adds RDNs in this order: CN, O, every OU, every STREET, L, ST, C, POSTAL_CODE and E. The
     * builder keeps that order in the resulting name. A field that is absent adds nothing, so an
     * instance with no fields set produces an empty X500Name.
     */
    static X500Name getSubject(SelfSignedCertificateDetails selfSignedCertificateDetails) {
        X500NameBuilder x500NameBuilder = new X500NameBuilder();

        selfSignedCertificateDetails.getCommonName()
            .ifPresent(cn -> x500NameBuilder.addRDN(BCStyle.CN, cn));
        selfSignedCertificateDetails.getOrganization()
            .ifPresent(o -> x500NameBuilder.addRDN(BCStyle.O, o));
        // Each organizational unit becomes its own OU RDN, in list order. The same is done for
        // street lines below.
        selfSignedCertificateDetails.getOrganizationalUnit().stream()
            .filter(Objects::nonNull)
            .forEach(ou -> x500NameBuilder.addRDN(BCStyle.OU, ou));
        selfSignedCertificateDetails.getStreet().stream()
            .filter(Objects::nonNull)
            .forEach(street -> x500NameBuilder.addRDN(BCStyle.STREET, street));
        selfSignedCertificateDetails.getLocality()
            .ifPresent(l -> x500NameBuilder.addRDN(BCStyle.L, l));
        selfSignedCertificateDetails.getState()
            .ifPresent(st -> x500NameBuilder.addRDN(BCStyle.ST, st));
        selfSignedCertificateDetails.getCountry()
            .ifPresent(c -> x500NameBuilder.addRDN(BCStyle.C, c));
        selfSignedCertificateDetails.getPostalCode()
            .ifPresent(postalCode -> x500NameBuilder.addRDN(BCStyle.POSTAL_CODE, postalCode));
        selfSignedCertificateDetails.getEmail()
            .ifPresent(e -> x500NameBuilder.addRDN(BCStyle.E, e));

        return x500NameBuilder.build();
    }

    X500Name getSubject() {
        return getSubject(this);
    }

    /**
     * Builds a GeneralNames list with the application URI first (if set), then the DNS names, then
     * the IP addresses. Duplicates are removed within each kind, keeping the first occurrence. For
     * example, DNS ["a", "a", "b"] gives two dNSName entries.
     */
    static GeneralNames generateSubjectAlternativeNames(SelfSignedCertificateDetails selfSignedCertificateDetails) {
        List<GeneralName> generalNames = new ArrayList<>();

        selfSignedCertificateDetails.getApplicationUri()
            .ifPresent(appUri -> generalNames.add(new GeneralName(GeneralName.uniformResourceIdentifier, appUri)));

        selfSignedCertificateDetails.getSubjectAlternativeNames(SubjectAlternateName.DNS).stream()
            .filter(Objects::nonNull)
            .distinct()
            .map(s -> new GeneralName(GeneralName.dNSName, s))
            .forEach(generalNames::add);
        // Bouncy Castle parses each IP string into address bytes when the GeneralName is built, so
        // an entry that is not a valid address fails here.
        selfSignedCertificateDetails.getSubjectAlternativeNames(SubjectAlternateName.IP).stream()
            .filter(Objects::nonNull)
            .distinct()
            .map(s -> new GeneralName(GeneralName.iPAddress, s))
            .forEach(generalNames::add);

        return new GeneralNames(generalNames.toArray(new GeneralName[]{}));
    }

    GeneralNames generateSubjectAlternativeNames() {
        return generateSubjectAlternativeNames(this);
    }

    /**
     * The JSON keys below are shared by deserialize and serialize. Renaming one changes the stored
     * format, and documents written under the old name will no longer be read back.
     */
    static class GsonAdapter implements
        JsonDeserializer<SelfSignedCertificateDetails>,
        JsonSerializer<SelfSignedCertificateDetails> {

        static final String COMMON_NAME_KEY = "cn";

        static final String ORGANIZATION_KEY = "o";
        static final String ORGANIZATIONAL_UNIT_KEY = "ou";

        static final String LOCALITY_KEY = "l";
        static final String STATE_KEY = "st";
        static final String COUNTRY_KEY = "c";
        static final String STREET_KEY = "street";
        static final String POSTAL_CODE_KEY = "postalCode";

        static final String EMAIL_KEY = "e";

        static final String APPLICATION_URI_KEY = "applicationUri";

        static final String KEY_TYPE_KEY = "keyType";
        static final String KEY_SIZE_KEY = "keySize";
        static final String EXPIRES_IN_KEY = "expiresIn";

        static final String SANS_KEY = "sans";

        @Override
        public SelfSignedCertificateDetails deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
        ) {
            // A key that is missing maps to null, or to an empty list for ou and street. A key
            // that is present with the wrong JSON shape makes the getAs call throw.
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            String cn = jsonObject.has(COMMON_NAME_KEY) ? jsonObject.get(COMMON_NAME_KEY).getAsString() : null;
            String o = jsonObject.has(ORGANIZATION_KEY) ? jsonObject.get(ORGANIZATION_KEY).getAsString() : null;
            ImmutableList<String> ou =
                jsonObject.has(ORGANIZATIONAL_UNIT_KEY) ? StreamSupport.stream(
                    jsonObject.get(ORGANIZATIONAL_UNIT_KEY).getAsJsonArray().spliterator(), false)
                    .map(JsonElement::getAsString)
                    .collect(ImmutableList.toImmutableList()) : ImmutableList.of();
            String l = jsonObject.has(LOCALITY_KEY) ? jsonObject.get(LOCALITY_KEY).getAsString() : null;
            String st = jsonObject.has(STATE_KEY) ? jsonObject.get(STATE_KEY).getAsString() : null;
            String c = jsonObject.has(COUNTRY_KEY) ? jsonObject.get(COUNTRY_KEY).getAsString() : null;
            ImmutableList<String> street = jsonObject.has(STREET_KEY) ? StreamSupport
                .stream(
                    jsonObject.get(STREET_KEY).getAsJsonArray().spliterator(),
                    false)
                .map(JsonElement::getAsString)
                .collect(ImmutableList.toImmutableList()) : ImmutableList.of();
            String postalCode = jsonObject.has(POSTAL_CODE_KEY) ? jsonObject.get(POSTAL_CODE_KEY).getAsString() : null;
            String email = jsonObject.has(EMAIL_KEY) ? jsonObject.get(EMAIL_KEY).getAsString() : null;
            String applicationUri =
                jsonObject.has(APPLICATION_URI_KEY) ? jsonObject.get(APPLICATION_URI_KEY).getAsString() : null;
            // valueOf is case-sensitive and accepts only the exact constant names "EC" and "RSA".
            // Any other text throws IllegalArgumentException.
            KeyType keyType =
                jsonObject.has(KEY_TYPE_KEY) ? KeyType.valueOf(jsonObject.get(KEY_TYPE_KEY).getAsString()) : null;
            Integer keySize =
                jsonObject.has(KEY_SIZE_KEY) ? jsonObject.get(KEY_SIZE_KEY).getAsInt() : null;
            Integer expiresIn =
                jsonObject.has(EXPIRES_IN_KEY) ? jsonObject.get(EXPIRES_IN_KEY).getAsInt() : null;

            // Reuses jsonObject for the "sans" sub-object. Every top-level field must therefore be
            // read before this line, or it would be looked up in the wrong object. A missing
            // "sans" gives an empty object, which leads to an empty map.
            jsonObject = jsonObject.has(SANS_KEY) ? jsonObject.getAsJsonObject(SANS_KEY) : new JsonObject();
            EnumMap<SubjectAlternateName, ImmutableList<String>> sans = new EnumMap<>(SubjectAlternateName.class);
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                // Each key must be exactly "DNS" or "IP", and each value must be an array of
                // strings. For example, {"DNS": ["host"]} maps DNS to ["host"].
                SubjectAlternateName key = SubjectAlternateName.valueOf(entry.getKey());
                JsonArray jsonArray = entry.getValue().getAsJsonArray();

                ImmutableList.Builder<String> valuesBuilder = ImmutableList.builder();
                for (JsonElement value : jsonArray) {
                    valuesBuilder.add(value.getAsString());
                }
                ImmutableList<String> values = valuesBuilder.build();

                sans.put(key, values);
            }

            return new SelfSignedCertificateDetails(
                cn,
                o,
                ou,
                l,
                st,
                c,
                street,
                postalCode,
                email,
                sans,
                applicationUri,
                keyType,
                keySize,
                expiresIn
            );
        }

        @Override
        public JsonElement serialize(
            SelfSignedCertificateDetails selfSignedCertificateDetails,
            Type type,
            JsonSerializationContext jsonSerializationContext
        ) {
            // Text fields and key settings are written only when present. ou, street and sans are
            // always written, as an empty array or empty object when there is nothing in them.
            // deserialize reads both forms back the same way.
            JsonObject jsonObject = new JsonObject();

            selfSignedCertificateDetails.getCommonName().ifPresent(cn -> jsonObject.addProperty(COMMON_NAME_KEY, cn));
            selfSignedCertificateDetails.getOrganization().ifPresent(o -> jsonObject.addProperty(ORGANIZATION_KEY, o));
            jsonObject.add(ORGANIZATIONAL_UNIT_KEY, selfSignedCertificateDetails.getOrganizationalUnit().stream()
                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll));

            selfSignedCertificateDetails.getLocality().ifPresent(l -> jsonObject.addProperty(LOCALITY_KEY, l));
            selfSignedCertificateDetails.getState().ifPresent(st -> jsonObject.addProperty(STATE_KEY, st));
            selfSignedCertificateDetails.getCountry().ifPresent(c -> jsonObject.addProperty(COUNTRY_KEY, c));
            selfSignedCertificateDetails.getPostalCode()
                .ifPresent(postalCode -> jsonObject.addProperty(POSTAL_CODE_KEY, postalCode));
            jsonObject.add(STREET_KEY, selfSignedCertificateDetails.getStreet().stream()
                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll));

            selfSignedCertificateDetails.getEmail()
                .ifPresent(email -> jsonObject.addProperty(EMAIL_KEY, email));

            JsonObject sans = new JsonObject();
            // Kinds are written under their enum names, which matches the valueOf lookup in
            // deserialize.
            for (Map.Entry<SubjectAlternateName, ImmutableList<String>> san :
                selfSignedCertificateDetails.getSubjectAlternativeNames().entrySet()) {
                sans.add(
                    san.getKey().name(),
                    san.getValue().stream().collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
                );
            }
            selfSignedCertificateDetails.getApplicationUri()
                .ifPresent(applicationUri -> jsonObject.addProperty(APPLICATION_URI_KEY, applicationUri));
            jsonObject.add(SANS_KEY, sans);
            selfSignedCertificateDetails.getKeyType()
                .ifPresent(keyType -> jsonObject.addProperty(KEY_TYPE_KEY, keyType.name()));
            selfSignedCertificateDetails.getKeySize()
                .ifPresent(keySize -> jsonObject.addProperty(KEY_SIZE_KEY, keySize));
            selfSignedCertificateDetails.getExpiresIn()
                .ifPresent(expiresIn -> jsonObject.addProperty(EXPIRES_IN_KEY, expiresIn));

            return jsonObject;
        }
    }
}
