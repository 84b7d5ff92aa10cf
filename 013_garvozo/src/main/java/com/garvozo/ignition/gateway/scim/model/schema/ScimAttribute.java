/*
 * Defines one attribute inside a SCIM schema: its data type, plurality, case handling, mutability,
 * return rule, uniqueness and allowed reference targets. Complex attributes nest further
 * ScimAttribute objects through subAttributes, so one instance can head a tree. Fields start with
 * defaults (string type, read-write, default return, no uniqueness, all flags false), and chained
 * setters change them. Five nested enums each keep a wire keyword twice, once in SerializedName
 * and once in a private field that toString returns.
 */
package com.garvozo.ignition.gateway.scim.model.schema;

import com.garvozo.ignition.common.gson.annotations.SerializedName;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Hidden;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;

import java.util.List;

@SuppressWarnings("unused")
public class ScimAttribute {

    @Description("The attribute's name.")
    private String name;

    /**
     * Defaults to STRING, so an attribute whose type is never set keeps STRING. Passing null to
     * setType clears it.
     */
    @Description("The attribute's data type.")
    private Type type = Type.STRING;

    /**
     * Meant for type COMPLEX, but nothing here ties the two together: setSubAttributes accepts a
     * list whatever the type is, and a complex attribute may be left with null sub-attributes.
     */
    @Description("When an attribute is of type \"complex\", defines a a set of sub-attributes.")
    private List<ScimAttribute> subAttributes;

    /**
     * Primitive flags such as this one, required and caseExact start as false, and the explicit
     * initialisers only restate the Java default.
     */
    @Description("A Boolean value indicating the attribute's plurality.")
    private boolean multiValued = false;

    @Description("The attribute's human-readable description.")
    private String description;

    @Description("A Boolean value that specifies whether or not the attribute is required.")
    private boolean required = false;

    @Description("A collection of suggested canonical values.")
    private List<String> canonicalValues;

    @Description("A Boolean value that specifies whether or not the attribute is case-sensitive.")
    private boolean caseExact = false;

    /**
     * Starts as READ_WRITE. Together with the returned and uniqueness defaults below, it describes
     * a plain editable attribute until setters say otherwise.
     */
    @Description("A single keyword indicating the circumstances under which the value of the attribute can be (re)defined.")
    private Mutability mutability = Mutability.READ_WRITE;

    @Description("A single keyword that indicates when an attribute and associated values are returned in response to a GET request or in response to a PUT, POST, or PATCH request.")
    private Returned returned = Returned.DEFAULT;

    @Description("A single keyword that specifies how the service provider enforces uniqueness of attribute values.")
    private Uniqueness uniqueness = Uniqueness.NONE;

    /**
     * Left null unless setReferenceTypes is called, and no check links it to type REFERENCE.
     */
    @Description("The SCIM resource types that may be referenced.")
    @ListType(ReferenceType.class)
    private List<ReferenceType> referenceTypes;

    // region fluent setters
    public ScimAttribute setName(String name) {
        this.name = name;
        return this;
    }

    public ScimAttribute setType(Type type) {
        this.type = type;
        return this;
    }

    /**
     * Stores the list reference directly, so two attributes given the same list share it. A list
     * that contains this attribute itself would make the tree cyclic.
     */
    public ScimAttribute setSubAttributes(List<ScimAttribute> subAttributes) {
        this.subAttributes = subAttributes;
        return this;
    }

    public ScimAttribute setMultiValued(boolean multiValued) {
        this.multiValued = multiValued;
        return this;
    }

    public ScimAttribute setDescription(String description) {
        this.description = description;
        return this;
    }

    public ScimAttribute setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public ScimAttribute setCanonicalValues(List<String> canonicalValues) {
        this.canonicalValues = canonicalValues;
        return this;
    }

    public ScimAttribute setCaseExact(boolean caseExact) {
        this.caseExact = caseExact;
        return this;
    }

    public ScimAttribute setMutability(Mutability mutability) {
        this.mutability = mutability;
        return this;
    }

    public ScimAttribute setReturned(Returned returned) {
        this.returned = returned;
        return this;
    }

    public ScimAttribute setUniqueness(Uniqueness uniqueness) {
        this.uniqueness = uniqueness;
        return this;
    }

    public ScimAttribute setReferenceTypes(List<ReferenceType> referenceTypes) {
        this.referenceTypes = referenceTypes;
        return this;
    }
    //endregion fluent setters

    //region types
    public enum Type {
        /**
         * Each constant passes the same keyword to its constructor as to SerializedName, so
         * toString matches the wire form, and a new constant must repeat its keyword in both
         * places. For example, DATETIME.toString() returns dateTime while name() still returns
         * DATETIME.
         */
        @SerializedName("string")
        STRING("string"),

        @SerializedName("boolean")
        BOOLEAN("boolean"),

        @SerializedName("decimal")
        DECIMAL("decimal"),

        @SerializedName("integer")
        INTEGER("integer"),

        @SerializedName("dateTime")
        DATETIME("dateTime"),

        @SerializedName("reference")
        REFERENCE("reference"),

        @SerializedName("complex")
        COMPLEX("complex");

        /**
         * Named toString, the same as the method below. Java keeps field names and method names
         * apart, so this compiles and the method simply returns the field.
         */
        @Hidden
        private final String toString;
        Type(String toString) {
            this.toString = toString;
        }

        @Override
        public String toString() {
            return toString;
        }
    }

    /**
     * Keywords use lower camel case, such as readOnly, and differ from the upper-case constant
     * names. Mutability.valueOf("readOnly") therefore throws IllegalArgumentException, and only
     * "READ_ONLY" is accepted there.
     */
    public enum Mutability {
        @Description("The attribute SHALL NOT be modified.")
        @SerializedName("readOnly")
        READ_ONLY("readOnly"),

        @Description("The attribute MAY be updated and read at any time.")
        @SerializedName("readWrite")
        READ_WRITE("readWrite"),

        @Description("The attribute MAY be defined at resource creation (e.g., POST) or at record replacement via a request"+
                "(e.g., a PUT).  The attribute SHALL NOT be updated.")
        @SerializedName("immutable")
        IMMUTABLE("immutable"),

        @Description("The attribute MAY be updated at any time, but its value SHALL NOT be returned.")
        @SerializedName("writeOnly")
        WRITE_ONLY("writeOnly");

        @Hidden
        private final String toString;
        Mutability(String toString) {
            this.toString = toString;
        }

        @Override
        public String toString() {
            return toString;
        }
    }
    /**
     * The keyword default is a Java reserved word, so it lives only in the string while the
     * constant is DEFAULT. New ScimAttribute objects start with this constant.
     */
    public enum Returned {
        @Description("The attribute is always returned, regardless of the contents of the \"attributes\" parameter.")
        @SerializedName("always")
        ALWAYS("always"),

        @Description("The attribute is never returned.")
        @SerializedName("never")
        NEVER("never"),

        @Description("The attribute is returned by default in all SCIM operation responses where attribute values are returned." +
                     "If the GET request \"attributes\" parameter is specified, attribute values are only returned if the " +
                     "attribute is named in the \"attributes\" parameter.")
        @SerializedName("default")
        DEFAULT("default"),

        @Description("The attribute is returned in response to any PUT, POST, or PATCH operations if the attribute was specified by the client " +
                "(for example, the attribute was modified). The attribute is returned in a SCIM query operation only if " +
                "specified in the \"attributes\" parameter. ")
        @SerializedName("request")
        REQUEST("request");

        @Hidden
        private final String toString;
        Returned(String toString) {
            this.toString = toString;
        }

        @Override
        public String toString() {
            return toString;
        }
    }

    /**
     * NONE is the starting value for every ScimAttribute. SERVER and GLOBAL only carry the rule as
     * data, since nothing in this class checks values against it.
     */
    public enum Uniqueness {
        @Description("The values are not intended to be unique in any way.")
        @SerializedName("none")
        NONE("none"),

        @Description("The value SHOULD be unique within the context of the current SCIM endpoint (or tenancy) and MAY be"+
                "globally unique (e.g., a \"username\", email address or other server-gnerated key or counter). No " +
                "two resources on the same server SHOULD posses the same value.")
        @SerializedName("server")
        SERVER("server"),

        @Description("The value SHOULD be globally unique (e.g., an email address, a GUID or other value). No "+
                "two resources on" +
                "any server SHOULD posses the same value.")
        @SerializedName("global")
        GLOBAL("global");

        @Hidden
        private final String toString;
        Uniqueness(String toString) {
            this.toString = toString;
        }

        @Override
        public String toString() {
            return toString;
        }
    }

    /**
     * Unlike the other enums, two keywords here begin with an upper-case letter, User and Group,
     * while external and uri stay lower case. So toString of USER yields User.
     */
    public enum ReferenceType {
        @Description("The referenced can be to a User.")
        @SerializedName("User")
        USER("User"),

        @Description("The reference can be to a Group.")
        @SerializedName("Group")
        GROUP("Group"),

        @Description("The reference can be to an external resource (e.g., a photo).")
        @SerializedName("external")
        EXTERNAL("external"),

        @Description("The reference can be to a service endpoint or an identifier (e.g., a schema URN).")
        @SerializedName("uri")
        URI("uri");

        @Hidden
        private final String toString;
        ReferenceType(String toString) {
            this.toString = toString;
        }

        /**
         * Returns the stored keyword rather than the constant name; for example, URI gives uri.
         */
        @Override
        public String toString() {
            return toString;
        }
    }
    // endregion types
}
