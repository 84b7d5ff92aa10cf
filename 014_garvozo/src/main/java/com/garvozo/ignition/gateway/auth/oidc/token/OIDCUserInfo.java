/*
 * Holds the claims of an OpenID Connect user-info response as an immutable value, together with a
 * JSON object of extra fields. Instances are made only through Builder, whose build step rejects a
 * missing subject and replaces a missing extras object with an empty one. GsonAdapter converts in
 * both directions: deserialize reads each standard claim key into a builder and hands over the
 * whole source object as extras, while serialize writes every present claim and merges the result
 * with a copy of the extras. Getters wrap the nullable fields in Optional, so an absent claim
 * shows up as an empty Optional rather than null.
 */
package com.garvozo.ignition.gateway.auth.oidc.token;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Every field is final and set once by the private constructor, so state can only be chosen
 * through Builder before build is called.
 */
public class OIDCUserInfo {

    /**
     * Never null on an instance returned by Builder.build, because build throws when sub was not
     * set.
     */
    private final String sub;
    private final String name;
    private final String givenName;
    private final String familyName;
    private final String middleName;
    private final String nickname;
    private final String preferredUsername;
    private final String profile;
    private final String picture;
    private final String website;
    private final String email;
    /**
     * Three states: null means the claim was absent, distinct from an explicit false.
     */
    private final Boolean emailVerified;
    private final String gender;
    private final String birthdate;
    private final String zoneinfo;
    private final String locale;
    private final String phoneNumber;
    /**
     * Same three-state rule as emailVerified: null means not supplied, not false.
     */
    private final Boolean phoneNumberVerified;
    /**
     * Nested claim object; when deserialized it is produced by whatever adapter the Gson context
     * has for OIDCUserAddress.
     */
    private final OIDCUserAddress address;
    /**
     * Read with getAsLong, so a fractional JSON number would be narrowed to a whole value.
     */
    private final Long updatedAt;

    /**
     * Not null for any instance from build, which substitutes an empty object. When filled by
     * GsonAdapter it holds the entire source object, so the standard claims appear here as well as
     * in their own fields.
     */
    private final JsonObject ext;

    /**
     * Stores each argument exactly as given, with no checks or copying; the non-null subject and
     * non-null ext rules are enforced by Builder.build before this runs.
     */
    private OIDCUserInfo(
        @Nonnull String sub,
        String name,
        String givenName,
        String familyName,
        String middleName,
        String nickname,
        String preferredUsername,
        String profile,
        String picture,
        String website,
        String email,
        Boolean emailVerified,
        String gender,
        String birthdate,
        String zoneinfo,
        String locale,
        String phoneNumber,
        Boolean phoneNumberVerified,
        OIDCUserAddress address,
        Long updatedAt,
        JsonObject ext
    ) {
        this.sub = sub;
        this.name = name;
        this.givenName = givenName;
        this.familyName = familyName;
        this.middleName = middleName;
        this.nickname = nickname;
        this.preferredUsername = preferredUsername;
        this.profile = profile;
        this.picture = picture;
        this.website = website;
        this.email = email;
        this.emailVerified = emailVerified;
        this.gender = gender;
        this.birthdate = birthdate;
        this.zoneinfo = zoneinfo;
        this.locale = locale;
        this.phoneNumber = phoneNumber;
        this.phoneNumberVerified = phoneNumberVerified;
        this.address = address;
        this.updatedAt = updatedAt;

        this.ext = ext;
    }

    // Unique identifier of the authenticated user
    @Nonnull
    public String getSub() {
        return sub;
    }

    // Full name of the user
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    // User's first name
    public Optional<String> getGivenName() {
        return Optional.ofNullable(givenName);
    }

    // User's last name
    public Optional<String> getFamilyName() {
        return Optional.ofNullable(familyName);
    }

    // User's middle name
    public Optional<String> getMiddleName() {
        return Optional.ofNullable(middleName);
    }

    // User's nickname
    public Optional<String> getNickname() {
        return Optional.ofNullable(nickname);
    }

    // User's preferred username
    public Optional<String> getPreferredUsername() {
        return Optional.ofNullable(preferredUsername);
    }

    // User's profile page URL
    public Optional<String> getProfile() {
        return Optional.ofNullable(profile);
    }

    // User's profile picture URL
    public Optional<String> getPicture() {
        return Optional.ofNullable(picture);
    }

    // User's Web page or blog URL
    public Optional<String> getWebsite() {
        return Optional.ofNullable(website);
    }

    // User's preferred e-mail address
    public Optional<String> getEmail() {
        return Optional.ofNullable(email);
    }

    // True if the user's e-mail address has been verified, or false if it has not been verified
    public Optional<Boolean> isEmailVerified() {
        return Optional.ofNullable(emailVerified);
    }

    // User's gender
    public Optional<String> getGender() {
        return Optional.ofNullable(gender);
    }

    // User's birthday, represented in ISO 8601:2004 YYYY-MM-DD format
    public Optional<String> getBirthdate() {
        return Optional.ofNullable(birthdate);
    }

    // User's time zone, e.g. 'Europe/Paris' or 'America/Los_Angeles'
    public Optional<String> getZoneinfo() {
        return Optional.ofNullable(zoneinfo);
    }

    // User's locale, represented as a BCP47 language tag. For example en-US or fr-FR
    public Optional<String> getLocale() {
        return Optional.ofNullable(locale);
    }

    // User's preferred phone number
    public Optional<String> getPhoneNumber() {
        return Optional.ofNullable(phoneNumber);
    }

    // True if the user's phone number has been verified; false if it has not been verified
    public Optional<Boolean> isPhoneNumberVerified() {
        return Optional.ofNullable(phoneNumberVerified);
    }

    // User's address, as per the JSON AddressClaim type
    public Optional<OIDCUserAddress> getAddress() {
        return Optional.ofNullable(address);
    }

    // Time the user's information was last updated
    public Optional<Long> getUpdatedAt() {
        return Optional.ofNullable(updatedAt);
    }

    /**
     * Extra fields that are part of the JSON object but not defined by specification
     */
    public Optional<JsonObject> getExt() {
        // deepCopy hands back a separate tree, so a caller editing the returned object cannot
        // change this instance's extras; since ext is never null after build, the Optional is
        // always present here.
        return Optional.ofNullable(ext.deepCopy());
    }

    /**
     * Sole public way to create instances, because both the OIDCUserInfo and Builder constructors
     * are private.
     */
    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable collector: each field starts null, each setter overwrites the previous value and
     * returns this for chaining, and any claim never set stays absent on the built object.
     */
    public static class Builder {
        private String sub;
        private String name;
        private String givenName;
        private String familyName;
        private String middleName;
        private String nickname;
        private String preferredUsername;
        private String profile;
        private String picture;
        private String website;
        private String email;
        private Boolean emailVerified;
        private String gender;
        private String birthdate;
        private String zoneinfo;
        private String locale;
        private String phoneNumber;
        private Boolean phoneNumberVerified;
        private OIDCUserAddress address;
        private Long updatedAt;

        private JsonObject ext;

        /**
         * Private so callers must go through OIDCUserInfo.builder().
         */
        private Builder() {}

        @Nonnull
        public Builder sub(@Nonnull String sub) {
            // A null passed here is accepted for now but makes build throw.
            this.sub = sub;
            return this;
        }

        @Nonnull
        public Builder name(@Nullable String name) {
            this.name = name;
            return this;
        }

        @Nonnull
        public Builder givenName(@Nullable String givenName) {
            this.givenName = givenName;
            return this;
        }

        @Nonnull
        public Builder familyName(@Nullable String familyName) {
            this.familyName = familyName;
            return this;
        }

        @Nonnull
        public Builder middleName(@Nullable String middleName) {
            this.middleName = middleName;
            return this;
        }

        @Nonnull
        public Builder nickname(@Nullable String nickname) {
            this.nickname = nickname;
            return this;
        }

        @Nonnull
        public Builder preferredUsername(@Nullable String preferredUsername) {
            this.preferredUsername = preferredUsername;
            return this;
        }

        @Nonnull
        public Builder profile(@Nullable String profile) {
            this.profile = profile;
            return this;
        }

        @Nonnull
        public Builder picture(@Nullable String picture) {
            this.picture = picture;
            return this;
        }

        @Nonnull
        public Builder website(@Nullable String website) {
            this.website = website;
            return this;
        }

        @Nonnull
        public Builder email(@Nullable String email) {
            this.email = email;
            return this;
        }

        @Nonnull
        public Builder emailVerified(@Nullable Boolean emailVerified) {
            this.emailVerified = emailVerified;
            return this;
        }

        @Nonnull
        public Builder gender(@Nullable String gender) {
            this.gender = gender;
            return this;
        }

        @Nonnull
        public Builder birthdate(@Nullable String birthdate) {
            this.birthdate = birthdate;
            return this;
        }

        @Nonnull
        public Builder zoneinfo(@Nullable String zoneinfo) {
            this.zoneinfo = zoneinfo;
            return this;
        }

        @Nonnull
        public Builder locale(@Nullable String locale) {
            this.locale = locale;
            return this;
        }

        @Nonnull
        public Builder phoneNumber(@Nullable String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        @Nonnull
        public Builder phoneNumberVerified(@Nullable Boolean phoneNumberVerified) {
            this.phoneNumberVerified = phoneNumberVerified;
            return this;
        }

        @Nonnull
        public Builder address(@Nullable OIDCUserAddress address) {
            this.address = address;
            return this;
        }

        @Nonnull
        public Builder updatedAt(@Nullable Long updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        @Nonnull
        public Builder ext(@Nullable JsonObject ext) {
            // Stored as passed; a null here is replaced with an empty object when build runs.
            this.ext = ext;
            return this;
        }

        @Nonnull
        public OIDCUserInfo build() {
            // Fails fast with a NullPointerException carrying this message, so no instance can
            // exist without a subject.
            Objects.requireNonNull(sub, "Subject cannot be null");
            // Local shadowing keeps the builder's own field untouched: a builder with no ext set
            // gives each built instance a fresh empty object, while a builder given an object
            // passes that same object through.
            JsonObject ext = (this.ext == null) ? new JsonObject() : this.ext;

            return new OIDCUserInfo(
                sub,
                name,
                givenName,
                familyName,
                middleName,
                nickname,
                preferredUsername,
                profile,
                picture,
                website,
                email,
                emailVerified,
                gender,
                birthdate,
                zoneinfo,
                locale,
                phoneNumber,
                phoneNumberVerified,
                address,
                updatedAt,
                ext
            );
        }
    }

    /**
     * Registered with Gson to map between the snake_case JSON claim names below and the camelCase
     * fields; the two methods use the same key constants so output keys match input keys.
     */
    public static class GsonAdapter implements JsonDeserializer<OIDCUserInfo>, JsonSerializer<OIDCUserInfo> {

        //
        // Required claims
        //
        static final String SUB = "sub";

        //
        // Standard claims
        //
        static final String NAME = "name";
        static final String GIVEN_NAME = "given_name";
        static final String FAMILY_NAME = "family_name";
        static final String MIDDLE_NAME = "middle_name";
        static final String NICKNAME = "nickname";
        static final String PREFERRED_USERNAME = "preferred_username";
        static final String PROFILE = "profile";
        static final String PICTURE = "picture";
        static final String WEBSITE = "website";
        static final String EMAIL = "email";
        static final String EMAIL_VERIFIED = "email_verified";
        static final String GENDER = "gender";
        static final String BIRTHDATE = "birthdate";
        static final String ZONEINFO = "zoneinfo";
        static final String LOCALE = "locale";
        static final String PHONE_NUMBER = "phone_number";
        static final String PHONE_NUMBER_VERIFIED = "phone_number_verified";
        /**
         * Value is a nested JSON object rather than a primitive, so it is handled through the Gson
         * context instead of addProperty.
         */
        static final String ADDRESS = "address";
        static final String UPDATED_AT = "updated_at";

        /**
         * True only when the key exists and its value is not JSON null; for {"name": null} it
         * returns false, so the claim is treated the same as a missing one.
         */
        static boolean present(JsonObject jsonObject, String key) {
            return jsonObject.has(key) && !jsonObject.get(key).isJsonNull();
        }

        @Override
        public OIDCUserInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Throws if the input is not a JSON object, for example an array or a bare string.
            JsonObject jsonObject = json.getAsJsonObject();

            // Read without a present check: a missing sub makes get return null and the call fail,
            // and a JSON-null sub also throws, so deserialization stops here instead of yielding
            // an object without a subject.
            String sub = jsonObject.get(SUB).getAsString();

            // Each optional string follows the same pattern: present claims are read with
            // getAsString and absent or null ones become null, which later makes the getter return
            // an empty Optional. A value of the wrong shape, such as an object, throws instead of
            // becoming null.
            String name = present(jsonObject, NAME) ? jsonObject.get(NAME).getAsString() : null;

            String givenName = present(jsonObject, GIVEN_NAME) ? jsonObject.get(GIVEN_NAME).getAsString() : null;

            String familyName = present(jsonObject, FAMILY_NAME) ? jsonObject.get(FAMILY_NAME).getAsString() : null;

            String middleName = present(jsonObject, MIDDLE_NAME) ? jsonObject.get(MIDDLE_NAME).getAsString() : null;

            String nickname = present(jsonObject, NICKNAME) ? jsonObject.get(NICKNAME).getAsString() : null;

            String preferredUsername = present(jsonObject, PREFERRED_USERNAME) ? jsonObject.get(PREFERRED_USERNAME)
                .getAsString() : null;

            String profile = present(jsonObject, PROFILE) ? jsonObject.get(PROFILE).getAsString() : null;

            String picture = present(jsonObject, PICTURE) ? jsonObject.get(PICTURE).getAsString() : null;

            String website = present(jsonObject, WEBSITE) ? jsonObject.get(WEBSITE).getAsString() : null;

            String email = present(jsonObject, EMAIL) ? jsonObject.get(EMAIL).getAsString() : null;

            // Boolean claims use getAsBoolean; the ternary yields a boxed Boolean so the absent
            // case can stay null.
            Boolean emailVerified = present(jsonObject, EMAIL_VERIFIED) ? jsonObject.get(EMAIL_VERIFIED).getAsBoolean()
                : null;

            String gender = present(jsonObject, GENDER) ? jsonObject.get(GENDER).getAsString() : null;
            String birthdate = present(jsonObject, BIRTHDATE) ? jsonObject.get(BIRTHDATE).getAsString() : null;
            String zoneinfo = present(jsonObject, ZONEINFO) ? jsonObject.get(ZONEINFO).getAsString() : null;
            String locale = present(jsonObject, LOCALE) ? jsonObject.get(LOCALE).getAsString() : null;
            String phoneNumber = present(jsonObject, PHONE_NUMBER) ? jsonObject.get(PHONE_NUMBER).getAsString() : null;

            Boolean phoneNumberVerified = present(jsonObject, PHONE_NUMBER_VERIFIED) ? jsonObject
                .get(PHONE_NUMBER_VERIFIED)
                .getAsBoolean() : null;

            // Delegates to the context so any adapter registered for OIDCUserAddress decides how
            // the nested object is read.
            OIDCUserAddress address = present(jsonObject, ADDRESS) ?
                context.deserialize(jsonObject.get(ADDRESS), OIDCUserAddress.class) :
                null;

            // Boxed Long keeps the absent case as null instead of defaulting to 0.
            Long updatedAt = present(jsonObject, UPDATED_AT) ? jsonObject.get(UPDATED_AT).getAsLong() : null;

            // Passing jsonObject as ext keeps every key of the input, including unknown ones.
            // Example: {"sub":"abc","name":null,"x":1} gives sub "abc", an empty name and an ext
            // holding all three keys.
            return OIDCUserInfo.builder()
                .sub(sub)
                .name(name)
                .givenName(givenName)
                .familyName(familyName)
                .middleName(middleName)
                .nickname(nickname)
                .preferredUsername(preferredUsername)
                .profile(profile)
                .picture(picture)
                .website(website)
                .email(email)
                .emailVerified(emailVerified)
                .gender(gender)
                .birthdate(birthdate)
                .zoneinfo(zoneinfo)
                .locale(locale)
                .phoneNumber(phoneNumber)
                .phoneNumberVerified(phoneNumberVerified)
                .address(address)
                .updatedAt(updatedAt)
                .ext(jsonObject)
                .build();
        }

        @Override
        public JsonElement serialize(OIDCUserInfo src, Type typeOfSrc, JsonSerializationContext context) {
            // Fresh object, so building the output never touches the instance's stored extras.
            JsonObject jsonObject = new JsonObject();

            // Written unconditionally because getSub is never null for a built instance.
            jsonObject.addProperty(SUB, src.getSub());
            // Absent claims are skipped entirely rather than written as JSON null, so reading this
            // output back through deserialize leaves them absent again.
            src.getName().ifPresent(name -> jsonObject.addProperty(NAME, name));
            src.getGivenName().ifPresent(givenName -> jsonObject.addProperty(GIVEN_NAME, givenName));
            src.getFamilyName().ifPresent(familyName -> jsonObject.addProperty(FAMILY_NAME, familyName));
            src.getMiddleName().ifPresent(middleName -> jsonObject.addProperty(MIDDLE_NAME, middleName));
            src.getNickname().ifPresent(nickname -> jsonObject.addProperty(NICKNAME, nickname));
            src.getPreferredUsername()
                .ifPresent(preferredUsername -> jsonObject.addProperty(PREFERRED_USERNAME, preferredUsername));
            src.getProfile().ifPresent(profile -> jsonObject.addProperty(PROFILE, profile));
            src.getPicture().ifPresent(picture -> jsonObject.addProperty(PICTURE, picture));
            src.getWebsite().ifPresent(website -> jsonObject.addProperty(WEBSITE, website));
            src.getEmail().ifPresent(email -> jsonObject.addProperty(EMAIL, email));
            // The Boolean is written as a JSON boolean, matching the getAsBoolean read in
            // deserialize.
            src.isEmailVerified().ifPresent(emailVerified -> jsonObject.addProperty(EMAIL_VERIFIED, emailVerified));
            src.getGender().ifPresent(gender -> jsonObject.addProperty(GENDER, gender));
            src.getBirthdate().ifPresent(birthdate -> jsonObject.addProperty(BIRTHDATE, birthdate));
            src.getZoneinfo().ifPresent(zoneinfo -> jsonObject.addProperty(ZONEINFO, zoneinfo));
            src.getLocale().ifPresent(locale -> jsonObject.addProperty(LOCALE, locale));
            src.getPhoneNumber().ifPresent(phoneNumber -> jsonObject.addProperty(PHONE_NUMBER, phoneNumber));
            src.isPhoneNumberVerified()
                .ifPresent(phoneNumberVerified -> jsonObject.addProperty(PHONE_NUMBER_VERIFIED, phoneNumberVerified));
            // Uses the context so the same OIDCUserAddress adapter that read the nested object
            // also writes it.
            src.getAddress().ifPresent(address -> jsonObject.add(ADDRESS, context.serialize(address, OIDCUserAddress.class)));
            // Written as a JSON number, matching the getAsLong read in deserialize.
            src.getUpdatedAt().ifPresent(updatedAt -> jsonObject.addProperty(UPDATED_AT, updatedAt));
            src.getUpdatedAt().ifPresent(updatedAt -> jsonObject.addProperty(UPDATED_AT, updatedAt));

            // getExt already returns a deep copy, so passing it to the merge below cannot alter
            // src.
            JsonObject ext = src.getExt().orElse(new JsonObject());

            // The copied extras and the rebuilt claim object are combined by JsonUtilities.merge,
            // and its result is the serialized form; for a deserialized instance the extras
            // already contain the standard keys as well.
            return JsonUtilities.merge(ext, jsonObject);
        }
    }

}
