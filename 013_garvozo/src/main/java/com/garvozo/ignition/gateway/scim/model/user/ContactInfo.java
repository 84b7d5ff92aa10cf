/*
 * Converts a user's contact entries between the gateway's own ContactInfo type and this form,
 * which holds a value string and a type string. from builds a list of these from a User, and
 * toContactInfo turns one back into the gateway type. getSchemaAttributes describes the two
 * attributes for schema output. The allowed type strings come from the user source manager's
 * registered contact types: the Enumeration provider reaches it through the static gateway, while
 * getSchemaAttributes goes through the request context. equals and hashCode compare both fields,
 * so two entries with the same value and type count as equal.
 */
package com.garvozo.ignition.gateway.scim.model.user;

import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Enumeration;
import com.garvozo.ignition.gateway.scim.model.schema.ScimAttribute;
import com.garvozo.ignition.gateway.scim.rest.ScimRequestContext;

import java.util.List;
import java.util.Objects;

/**
 * Represents arbitrary contact info relative to a user
 */
public class ContactInfo {

    @Description(Descriptions.VALUE)
    private String value;

    @Description(Descriptions.TYPE)
    @Enumeration(provider = ContactTypeProvider.class)
    private String type;

    /**
     * Provides canonical values for {@link ContactInfo} type
     */
    public static class ContactTypeProvider implements Enumeration.Provider {

        /**
         * Reads the registry on every call rather than caching it, and returns the getContactType
         * value of each registered type as an Object array.
         */
        @Override
        public Object[] values() {
            return IgnitionGateway.get().getUserSourceManager()
                .getRegisteredContactTypes()
                .stream()
                .map(ContactType::getContactType)
                .toArray();
        }
    }

    /**
     * Convert a gateway {@link User} to a list of {@link ContactInfo}
     */
    public static List<ContactInfo> from(User user) {
        // Copies value and type from each gateway entry into a new instance; Stream.toList gives
        // an unmodifiable list.
        List<ContactInfo> contactInfos = user.getContactInfo()
            .stream()
            .map(ci -> {
                ContactInfo contactInfo = new ContactInfo();
                contactInfo.value = ci.getValue();
                contactInfo.type = ci.getContactType();
                return contactInfo;
            })
            .toList();

        // A user with no contact entries gets null rather than an empty list, so callers must
        // check for null before iterating.
        if (contactInfos.isEmpty()) {
            return null;
        }
        return contactInfos;
    }

    /**
     * Generates ScimSchema information for contact info
     */
    public static List<ScimAttribute> getSchemaAttributes(ScimRequestContext context) {
        // Marks both attributes as required. The type attribute's canonical values are looked up
        // at call time from the request's gateway context, e.g. a registered type 'email' becomes
        // one canonical value.
        return List.of(
            new ScimAttribute()
                .setName("value")
                .setRequired(true)
                .setDescription(Descriptions.VALUE),
            new ScimAttribute()
                .setName("type")
                .setRequired(true)
                .setDescription(Descriptions.TYPE)
                .setCanonicalValues(context.requestContext()
                    .getGatewayContext()
                    .getUserSourceManager()
                    .getRegisteredContactTypes()
                    .stream()
                    .map(ContactType::getContactType)
                    .toList()));
    }

    /**
     * Convert this to a {@link com.garvozo.ignition.common.user.ContactInfo}
     */
    public com.garvozo.ignition.common.user.ContactInfo toContactInfo() {
        // The constructor takes type first and then value, the reverse of the field order in this
        // class.
        return new com.garvozo.ignition.common.user.ContactInfo(type, value);
    }

    @Override
    public boolean equals(Object other) {
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain ContactInfo.
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        ContactInfo that = (ContactInfo) other;
        return Objects.equals(value, that.value) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, type);
    }

    /**
     * Holds the shared text, so the field Description annotations and the schema attribute
     * descriptions always show the same wording.
     */
    private static class Descriptions {
        private static final String VALUE = """
            The contact value. For example: if the contact type is 'email', then the value should be the user's email \
            address.""";
        private static final String TYPE = "The contact type, such as 'email'.";
    }
}
