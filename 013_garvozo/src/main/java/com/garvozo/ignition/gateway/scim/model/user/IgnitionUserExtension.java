/*
 * Maps a user's extension attributes between the gateway's User objects and SCIM JSON. from copies
 * a user's badge, language, notes, contact info, schedule, schedule adjustments and registered
 * properties into an instance. addToUser writes an instance back onto a BasicUser, and
 * getSchemaResource publishes the matching SCIM schema. Registered properties are fetched from the
 * user source manager on every call, so the extra attributes follow whatever is registered at that
 * moment. Only registered properties whose class passes isSupportedType travel through the
 * extension, while addToUser keeps the others by copying them from the existing user.
 */
package com.garvozo.ignition.gateway.scim.model.user;

import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Hidden;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.scim.model.Meta;
import com.garvozo.ignition.gateway.scim.model.schema.SchemaResource;
import com.garvozo.ignition.gateway.scim.model.schema.ScimAttribute;
import com.garvozo.ignition.gateway.scim.rest.ScimRequestContext;
import com.garvozo.ignition.gateway.scim.rest.ScimUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Holds one user's extension attributes, where a null field means the attribute was absent; from,
 * addToUser and GsonAdapter all treat null that way.
 */
public class IgnitionUserExtension {

    /**
     * Serves both as the schema id and as the last path segment of the schema's resource location.
     */
    public static final String SCHEMA_URI = "urn:ietf:params:scim:schemas:extension:garvozo:2.0:User";

    @Description(Descriptions.BADGE)
    private String               badge;
    @Description(Descriptions.LANGUAGE)
    private String               language;
    @Description(Descriptions.NOTES)
    private String               notes;
    @Description(Descriptions.CONTACT_INFO)
    @ListType(ContactInfo.class)
    private List<ContactInfo>    contactInfo;
    @Description(Descriptions.SCHEDULE)
    private String               schedule;
    @Description(Descriptions.SCHEDULE_ADJUSTMENTS)
    @ListType(ScheduleAdjustment.class)
    private List<ScheduleAdjustment> scheduleAdjustments;

    /**
     * Registered property values keyed by property name. It stays null rather than empty when
     * there are none, because from and deserialize create it only once a value is added.
     * GsonAdapter writes these entries as top-level JSON members, not as a nested map.
     */
    @Hidden
    private Map<String, Object> registeredProperties;


    /**
     * Builds an extension from a user. It returns empty when the user has none of these
     * attributes, so callers can leave the extension out entirely.
     */
    @SuppressWarnings("deprecation")
    public static Optional<IgnitionUserExtension> from(ScimRequestContext context, User user) {

        IgnitionUserExtension userExtension = new IgnitionUserExtension();
        userExtension.badge = user.get(User.Badge);
        userExtension.language = user.get(User.Language);
        userExtension.notes = user.get(User.Notes);
        userExtension.contactInfo = ContactInfo.from(user);
        userExtension.schedule = user.get(User.Schedule);
        // scheduleAdjustments stays null when the user has no adjustments, because
        // ScheduleAdjustment.from returns empty for an empty list.
        ScheduleAdjustment.from(user).ifPresent(scheduleAdjustments ->
            userExtension.scheduleAdjustments = scheduleAdjustments
        );

        boolean hasRegisteredProperties = false;
        GatewayContext gatewayContext = context.requestContext().getGatewayContext();
        Set<ConfigurationProperty<?>> registeredUserProperties = gatewayContext.getUserSourceManager()
            .getRegisteredUserProperties();
        for (Property<?> registeredUserProperty : registeredUserProperties) {
            // A property is copied only when its value is non-null and its class is supported. For
            // example, a Long property holding 42 is stored as its name mapped to 42, while a
            // property of any other class is left out of the extension.
            if (user.get(registeredUserProperty) != null && isSupportedType(registeredUserProperty.getType())) {
                hasRegisteredProperties = true;
                // The map is created lazily, so an extension with no registered values keeps it
                // null, matching what deserialize produces.
                if (userExtension.registeredProperties == null) {
                    userExtension.registeredProperties = new HashMap<>();
                }
                userExtension.registeredProperties.put(
                    registeredUserProperty.getName(),
                    user.get(registeredUserProperty)
                );
            }
        }

        // The result is empty only when every field is null and no registered value was found; a
        // single non-null notes value is enough to return an extension.
        if (userExtension.badge == null
            && userExtension.language == null
            && userExtension.notes == null
            && userExtension.contactInfo == null
            && userExtension.schedule == null
            && userExtension.scheduleAdjustments == null
            && !hasRegisteredProperties
        ) return Optional.empty();

        return Optional.of(userExtension);
    }


    /**
     * Describes the extension for the SCIM Schemas endpoint: six fixed attributes followed by one
     * attribute per registered user property, in the set's iteration order.
     */
    public static SchemaResource getSchemaResource(ScimRequestContext context) {

        List<ScimAttribute> attributes = new ArrayList<>();
        attributes.add(new ScimAttribute()
            .setName("badge")
            .setDescription(Descriptions.BADGE)
            .setCaseExact(true)
        );
        attributes.add(new ScimAttribute()
            .setName("language")
            .setDescription(Descriptions.LANGUAGE)
        );
        attributes.add(new ScimAttribute()
            .setName("notes")
            .setDescription(Descriptions.NOTES)
        );
        // contactInfo and scheduleAdjustments are multi-valued complex attributes whose
        // sub-attributes are supplied by their element classes.
        attributes.add(new ScimAttribute()
            .setName("contactInfo")
            .setType(ScimAttribute.Type.COMPLEX)
            .setMultiValued(true)
            .setDescription(Descriptions.CONTACT_INFO)
            .setSubAttributes(ContactInfo.getSchemaAttributes(context))
        );
        attributes.add(new ScimAttribute()
            .setName("schedule")
            .setDescription(Descriptions.SCHEDULE)
            .setCaseExact(true)
        );
        attributes.add(new ScimAttribute()
            .setName("scheduleAdjustments")
            .setType(ScimAttribute.Type.COMPLEX)
            .setMultiValued(true)
            .setDescription(Descriptions.SCHEDULE_ADJUSTMENTS)
            .setSubAttributes(ScheduleAdjustment.getSchemaAttributes())
        );

        // Every registered property gets an attribute named after it and typed by its class.
        // Integer, Long and Short map to INTEGER, Float and Double map to DECIMAL, Boolean maps to
        // BOOLEAN, and any other class, String included, maps to STRING. The description is the
        // property's description converted with toString.
        context.requestContext().getGatewayContext().getUserSourceManager().getRegisteredUserProperties().stream()
            .map(property -> {

                Class<?> propertyType = property.getType();
                ScimAttribute.Type scimAttributeType;
                if (Integer.class == propertyType
                    || Long.class == propertyType
                    || Short.class == propertyType
                ) {
                    scimAttributeType = ScimAttribute.Type.INTEGER;
                }
                else if (Float.class == propertyType || Double.class == propertyType) {
                    scimAttributeType = ScimAttribute.Type.DECIMAL;
                }
                else if (Boolean.class == propertyType) {
                    scimAttributeType = ScimAttribute.Type.BOOLEAN;
                }
                else {
                    scimAttributeType = ScimAttribute.Type.STRING;
                }

                return new ScimAttribute()
                    .setName(property.getName())
                    .setDescription(property.getDescription().toString())
                    .setType(scimAttributeType)
                ;
            })
            .forEach(attributes::add);

        // ScimUtils builds the location from the Schemas path and the schema URI, and the resource
        // itself is tagged with the core SCIM Schema schema.
        return new SchemaResource()
            .setMeta(new Meta()
                .setResourceType("Schema")
                .setLocation(ScimUtils.getResourcePath(
                    context,
                    "Schemas",
                    SCHEMA_URI
                ))
            )
            .setSchemas(List.of("urn:ietf:params:scim:schemas:core:2.0:Schema"))
            .setId(SCHEMA_URI).setName("IgnitionUser")
            .setDescription("Inductive Automation Ignition User")
            .setAttributes(attributes)
        ;
    }


    /**
     * Compares exact classes, so only these boxed types and String pass; a primitive class such as
     * int.class or any subclass is rejected. deserialize and serialize handle the same seven
     * classes through their own branches.
     */
    private static boolean isSupportedType(Class<?> type) {
        return type == String.class
            || type == Integer.class
            || type == Long.class
            || type == Short.class
            || type == Float.class
            || type == Double.class
            || type == Boolean.class;
    }


    /**
     * Writes the extension onto user. The four scalar attributes are passed to set even when null,
     * whereas the two lists are set only when non-null, so an absent list leaves user's current
     * list untouched. existingUser may be null, in which case no unsupported properties are
     * carried over.
     */
    public void addToUser(ScimRequestContext context, BasicUser user, User existingUser) {
        user.set(User.Badge, badge);
        user.set(User.Language, language);
        user.set(User.Notes, notes);
        user.set(User.Schedule, schedule);
        if (contactInfo != null) user.setContactInfo(contactInfo.stream()
            .map(ContactInfo::toContactInfo)
            .toList()
        );
        if (scheduleAdjustments != null) user.setScheduleAdjustments(scheduleAdjustments.stream()
            .map(ScheduleAdjustment::toScheduleAdjustment)
            .toList()
        );

        GatewayContext gatewayContext = context.requestContext().getGatewayContext();
        Set<ConfigurationProperty<?>> registeredUserProperties = gatewayContext.getUserSourceManager()
            .getRegisteredUserProperties();

        // Only names that are still registered are applied, and a map entry whose name matches no
        // registered property is ignored. The raw Property cast lets PropertyValue accept the
        // map's Object value.
        if (registeredProperties != null) {
            for (Property<?> registeredUserProperty : registeredUserProperties) {
                if (registeredProperties.containsKey(registeredUserProperty.getName())) {
                    user.set(new PropertyValue(
                        (Property) registeredUserProperty,
                        registeredProperties.get(registeredUserProperty.getName())
                    ));
                }
            }
        }

        // Registered properties of types the extension can't carry are copied over from the existing user so
        // their values are kept.
        if (existingUser != null) {
            // registeredProperties only ever holds values of supported classes, so this loop and
            // the one above never set the same property.
            for (Property<?> registeredUserProperty : registeredUserProperties) {
                Class<?> propertyType = registeredUserProperty.getType();
                if (existingUser.contains(registeredUserProperty) && !isSupportedType(propertyType)) {
                    user.set(new PropertyValue(
                        (Property) registeredUserProperty,
                        (Object) existingUser.get(registeredUserProperty)
                    ));
                }
            }
        }
    }


    /**
     * Compares all seven fields, registered properties included, so two extensions that differ
     * only in one registered value are unequal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        IgnitionUserExtension that = (IgnitionUserExtension) object;
        return Objects.equals(badge, that.badge)
            && Objects.equals(language, that.language)
            && Objects.equals(notes, that.notes)
            && Objects.equals(contactInfo, that.contactInfo)
            && Objects.equals(schedule, that.schedule)
            && Objects.equals(scheduleAdjustments, that.scheduleAdjustments)
            && Objects.equals(registeredProperties, that.registeredProperties);
    }

    /**
     * Hashes the same seven fields that equals compares, so equal extensions hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
            badge, language, notes, contactInfo, schedule, scheduleAdjustments, registeredProperties
        );
    }


    /**
     * Shared by the field annotations and by the schema attributes, so both describe each
     * attribute with the same text.
     */
    private static class Descriptions {
        public static final String BADGE = "The user's badge number.";
        public static final String LANGUAGE = "The user's language as an ISO 639 string.";
        public static final String NOTES = "A human-readable note about the user.";
        public static final String CONTACT_INFO = "The user's contact information.";
        public static final String SCHEDULE = "The user's schedule.";
        public static final String SCHEDULE_ADJUSTMENTS = "The user's schedule adjustments.";
    }



    /**
     * Converts extensions to and from JSON. It keeps the gateway context so that registered
     * properties can be looked up each time a conversion runs.
     */
    public static class GsonAdapter implements
        JsonSerializer<IgnitionUserExtension>,
        JsonDeserializer<IgnitionUserExtension>
    {

        private final GatewayContext gatewayContext;

        public GsonAdapter(GatewayContext gatewayContext) {
            this.gatewayContext = gatewayContext;
        }


        @Override
        public IgnitionUserExtension deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext context
        ) throws JsonParseException {

            // The element is read as a JSON object. Missing members and JSON null members both
            // leave the matching field null.
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            IgnitionUserExtension ignitionUserExtension = new IgnitionUserExtension();
            if (jsonObject.has("badge") && !jsonObject.get("badge").isJsonNull()) {
                ignitionUserExtension.badge = jsonObject.get("badge").getAsString();
            }
            if (jsonObject.has("language") && !jsonObject.get("language").isJsonNull()) {
                ignitionUserExtension.language = jsonObject.get("language").getAsString();
            }
            if (jsonObject.has("notes") && !jsonObject.get("notes").isJsonNull()) {
                ignitionUserExtension.notes = jsonObject.get("notes").getAsString();
            }
            // The list is created inside the loop, so an empty array leaves contactInfo null, just
            // as an absent member does. For example, "contactInfo": [] yields null, and addToUser
            // then keeps the user's existing contact info.
            if (jsonObject.has("contactInfo") && !jsonObject.get("contactInfo").isJsonNull()) {
                JsonArray contactInfoArray = jsonObject.get("contactInfo").getAsJsonArray();
                for (JsonElement ci_jsonElement : contactInfoArray) {
                    if (ignitionUserExtension.contactInfo == null) {
                        ignitionUserExtension.contactInfo = new ArrayList<>(contactInfoArray.size());
                    }
                    ignitionUserExtension.contactInfo.add(context.deserialize(ci_jsonElement, ContactInfo.class));
                }
            }
            // Unlike the other strings, schedule has no has or null check and is handed straight
            // to the context, including when the member is absent.
            ignitionUserExtension.schedule = context.deserialize(
                jsonObject.get("schedule"), String.class
            );
            // Uses the same lazy creation as contactInfo, so "scheduleAdjustments": [] also yields
            // null.
            if (jsonObject.has("scheduleAdjustments") && !jsonObject.get("scheduleAdjustments").isJsonNull()) {
                JsonArray scheduleAdjustmentsArray = jsonObject.get("scheduleAdjustments").getAsJsonArray();
                for (JsonElement sa_jsonElement : scheduleAdjustmentsArray) {
                    if (ignitionUserExtension.scheduleAdjustments == null) {
                        ignitionUserExtension.scheduleAdjustments = new ArrayList<>(scheduleAdjustmentsArray.size());
                    }
                    ignitionUserExtension.scheduleAdjustments.add(
                        context.deserialize(sa_jsonElement, ScheduleAdjustment.class)
                    );
                }
            }

            // Registered properties are read from top-level members named after each property and
            // converted according to the property's class. For example, a Boolean property named
            // active with the member "active": true stores active mapped to true. JSON null values
            // and properties of other classes are skipped.
            Map<String, Object> registeredProperties = new HashMap<>();
            Set<ConfigurationProperty<?>> registeredUserProperties = gatewayContext
                .getUserSourceManager()
                .getRegisteredUserProperties();
            for (Property<?> registeredUserProperty : registeredUserProperties) {
                String name = registeredUserProperty.getName();
                if (jsonObject.has(name)) {
                    Class<?> propertyType = registeredUserProperty.getType();
                    JsonElement jsonValue = jsonObject.get(name);
                    if (!jsonValue.isJsonNull()) {
                        if (Integer.class == propertyType) {
                            registeredProperties.put(name, jsonValue.getAsInt());
                        }
                        else if (Long.class == propertyType) {
                            registeredProperties.put(name, jsonValue.getAsLong());
                        }
                        else if (Short.class == propertyType) {
                            registeredProperties.put(name, jsonValue.getAsShort());
                        }
                        else if (Float.class == propertyType) {
                            registeredProperties.put(name, jsonValue.getAsFloat());
                        }
                        else if (Double.class == propertyType) {
                            registeredProperties.put(name, jsonValue.getAsDouble());
                        }
                        else if (Boolean.class == propertyType) {
                            registeredProperties.put(name, jsonValue.getAsBoolean());
                        }
                        else if (String.class == propertyType) {
                            registeredProperties.put(name, jsonValue.getAsString());
                        }
                    }
                }
            }
            // An empty map is not stored, which keeps registeredProperties null when no registered
            // value was present.
            if (!registeredProperties.isEmpty()) {
                ignitionUserExtension.registeredProperties = registeredProperties;
            }

            return ignitionUserExtension;
        }

        /**
         * Writes the fixed attributes first. It then writes each registered property that is still
         * registered and has a non-null value as a top-level member typed like its class, with all
         * five numeric classes written as JSON numbers.
         */
        @Override
        public JsonElement serialize(
            IgnitionUserExtension ignitionUserExtension,
            Type type,
            JsonSerializationContext context
        ) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("badge", ignitionUserExtension.badge);
            jsonObject.addProperty("language", ignitionUserExtension.language);
            jsonObject.addProperty("notes", ignitionUserExtension.notes);
            jsonObject.add("contactInfo", context.serialize(
                ignitionUserExtension.contactInfo, List.class
            ));
            jsonObject.addProperty("schedule", ignitionUserExtension.schedule);
            jsonObject.add("scheduleAdjustments", context.serialize(
                ignitionUserExtension.scheduleAdjustments, List.class
            ));

            // A null map and an empty map both skip the registry lookup.
            if (ignitionUserExtension.registeredProperties != null && !ignitionUserExtension.registeredProperties.isEmpty()) {
                Set<ConfigurationProperty<?>> registeredUserProperties = gatewayContext
                    .getUserSourceManager()
                    .getRegisteredUserProperties();
                for (Property<?> registeredUserProperty : registeredUserProperties) {
                    String propertyName = registeredUserProperty.getName();
                    if (ignitionUserExtension.registeredProperties.containsKey(propertyName)) {
                        Class<?> propertyType = registeredUserProperty.getType();
                        Object value = ignitionUserExtension.registeredProperties.get(propertyName);
                        if (value != null) {
                            if (Short.class == propertyType
                                || Integer.class == propertyType
                                || Long.class == propertyType
                                || Float.class == propertyType
                                || Double.class == propertyType
                            ) {
                                jsonObject.addProperty(propertyName, (Number) value);
                            }
                            else if (Boolean.class == propertyType) {
                                jsonObject.addProperty(propertyName, (Boolean) value);
                            }
                            else if (String.class == propertyType) {
                                jsonObject.addProperty(propertyName, (String) value);
                            }
                        }
                    }
                }
            }

            // Returns null instead of an object with no members.
            return jsonObject.isEmpty() ? null : jsonObject;
        }
    }
}
