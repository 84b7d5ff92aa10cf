package com.garvozo.ignition.gateway.scim.model.user;

import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.scim.model.schema.ScimAttribute;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * The SCIM "name" of a user: its given and family name, which are the gateway user's first and
 * last name.
 */
public class Name {

    @Description(Descriptions.GIVEN_NAME)
    private String givenName;

    @Description(Descriptions.FAMILY_NAME)
    private String familyName;

    /**
     * @return the name of the gateway user, or empty if it has neither a first nor a last name
     */
    public static Optional<Name> from(User user) {
        String first = user.get(User.FirstName);
        String last = user.get(User.LastName);
        // The name is left out only when both parts are blank. If just one is blank, it is kept as
        // is, so a user with only a last name gets a null or blank given name.
        if (StringUtils.isBlank(first) && StringUtils.isBlank(last)) {
            return Optional.empty();
        }
        Name name = new Name();
        name.givenName = first;
        name.familyName = last;
        return Optional.of(name);
    }

    public static List<ScimAttribute> getSchemaAttributes() {
        return List.of(
            new ScimAttribute()
                .setName("givenName")
                .setDescription(Descriptions.GIVEN_NAME),
            new ScimAttribute()
                .setName("familyName")
                .setDescription(Descriptions.FAMILY_NAME)
        );
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    private static class Descriptions {
        private static final String GIVEN_NAME = "The given name of the User, or first name in most Western languages.";
        private static final String FAMILY_NAME = "The family name of the User, or last name in most Western languages.";
    }
}
