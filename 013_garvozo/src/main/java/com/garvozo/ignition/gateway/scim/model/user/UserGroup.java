/*
 * Describes one group a SCIM user belongs to: the group's identifier, its resource URI serialized
 * under the name $ref, and a display name. The schema marks all three read-only, and the setters
 * return this so a caller can fill an entry in one chained expression.
 */
package com.garvozo.ignition.gateway.scim.model.user;

import com.garvozo.ignition.common.gson.annotations.SerializedName;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.scim.model.schema.ScimAttribute;

import java.util.List;

public class UserGroup {

    @Description(Descriptions.VALUE)
    private String value;
    /**
     * A Java field cannot be named $ref, so SerializedName supplies that member name; the schema
     * attribute uses the same name and allows references to users or groups.
     */
    @Description(Descriptions.REF)
    @SerializedName("$ref")
    private String ref;
    @Description(Descriptions.DISPLAY)
    private String display;


    public static List<ScimAttribute> getSchemaAttributes() {

        return List.of(
            new ScimAttribute()
                .setName("value")
                .setDescription(Descriptions.VALUE)
                .setMutability(ScimAttribute.Mutability.READ_ONLY),
            new ScimAttribute()
                .setName("$ref")
                .setType(ScimAttribute.Type.REFERENCE)
                .setReferenceTypes(List.of(ScimAttribute.ReferenceType.USER, ScimAttribute.ReferenceType.GROUP))
                .setDescription(Descriptions.REF)
                .setMutability(ScimAttribute.Mutability.READ_ONLY),
            new ScimAttribute()
                .setName("display")
                .setDescription(Descriptions.DISPLAY)
                .setMutability(ScimAttribute.Mutability.READ_ONLY)
        );
    }


    public UserGroup setValue(String value) {
        this.value = value;
        return this;
    }

    public UserGroup setRef(String ref) {
        this.ref = ref;
        return this;
    }

    public UserGroup setDisplay(String display) {
        this.display = display;
        return this;
    }

    private static class Descriptions {

        public static final String VALUE = "The identifier of the User's group.";
        public static final String REF = "The URI of the corresponding 'Group' resource to which the user belongs.";
        public static final String DISPLAY = "A human-readable name, primarily used for display purposes.";
    }
}
