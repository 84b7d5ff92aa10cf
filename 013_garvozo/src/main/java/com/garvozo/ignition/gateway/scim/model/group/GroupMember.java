/*
 * Describes one member of a group as listed in a group resource: the member id, its resource path,
 * a display name and whether it is a user or a group. getSchemaAttributes gives the matching
 * attribute definitions, which GroupResource nests under members in its schema. The enum
 * serializes to the same capitalised labels that its toString returns.
 */
package com.garvozo.ignition.gateway.scim.model.group;

import com.garvozo.ignition.common.gson.annotations.SerializedName;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.scim.model.schema.ScimAttribute;

import java.util.List;

public class GroupMember {
    @Description("The value of an \"id\" attribute of a SCIM resource.")
    private String value;

    /**
     * Serialized as $ref, the same name used in the schema attribute list below.
     */
    @Description("The URI of a SCIM resource such as a \"User\", or a \"Group\".")
    @SerializedName("$ref")
    private String ref;

    @Description("A human-readable name, primarily used for display purposes.")
    private String display;

    @Description("A label indicating the type of resource, e.g., \"User\" or \"Group\".")
    private Type type;

    /**
     * Builds a new list of four attributes on every call, and all four are marked immutable. Only
     * $ref sets a type, reference, with user and group as targets; the others keep whatever type
     * ScimAttribute assigns by default.
     */
    public static List<ScimAttribute> getSchemaAttributes() {
        return List.of(
            new ScimAttribute()
                .setName("value")
                .setMutability(ScimAttribute.Mutability.IMMUTABLE)
                .setDescription(Descriptions.VALUE),
            new ScimAttribute()
                .setName("$ref")
                .setType(ScimAttribute.Type.REFERENCE)
                .setReferenceTypes(List.of(ScimAttribute.ReferenceType.USER, ScimAttribute.ReferenceType.GROUP))
                .setMutability(ScimAttribute.Mutability.IMMUTABLE)
                .setDescription(Descriptions.REF),
            new ScimAttribute()
                .setName("display")
                .setMutability(ScimAttribute.Mutability.IMMUTABLE)
                .setDescription(Descriptions.DISPLAY),
            new ScimAttribute()
                .setName("type")
                .setCanonicalValues(List.of("User", "Group"))
                .setMutability(ScimAttribute.Mutability.IMMUTABLE)
                .setDescription(Descriptions.TYPE)
        );

    }

    /**
     * Used only by getSchemaAttributes; the field annotations repeat the same texts as literals.
     */
    private static class Descriptions {
        static final String VALUE = "The value of an \"id\" attribute of a SCIM resource.";
        static final String REF = "The URI of a SCIM resource such as a \"User\", or a \"Group\".";
        static final String DISPLAY = "A human-readable name, primarily used for display purposes.";
        static final String TYPE = "A label indicating the type of resource, e.g., \"User\" or \"Group\".";
    }

    public String getValue() {
        return value;
    }

    public GroupMember setValue(String value) {
        this.value = value;
        return this;
    }

    public String getRef() {
        return ref;
    }

    public GroupMember setRef(String ref) {
        this.ref = ref;
        return this;
    }

    public String getDisplay() {
        return display;
    }

    public GroupMember setDisplay(String display) {
        this.display = display;
        return this;
    }

    public Type getType() {
        return type;
    }

    public GroupMember setType(Type type) {
        this.type = type;
        return this;
    }

    /**
     * Each constant's SerializedName and toString give the same label, so JSON output and string
     * output agree; for example, USER becomes User.
     */
    public enum Type {
        @SerializedName("User")
        USER("User"),
        @SerializedName("Group")
        GROUP("Group");

        private final String toString;

        Type(String toString) {
            this.toString = toString;
        }

        @Override
        public String toString() {
            return toString;
        }
    }
}
