/*
 * Defines the user contract as a property set with profile, id, roles, contact info and schedule
 * adjustments, plus a Gson adapter that converts any user to and from a flat JSON object.
 * Serialization writes custom properties first, then every standard property, then the fixed keys
 * for profile, id, roles, contact info and schedule adjustments. Deserialization works in the
 * reverse direction and removes each known key from the incoming object as it reads it, so only
 * custom keys are left for the final loop. It builds a BasicUser, or wraps one as a
 * BasicAuthenticatedUser when that exact class is requested.
 */
package com.garvozo.ignition.common.user;

import com.google.common.collect.ImmutableMap;
import com.google.common.reflect.TypeToken;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Defines the interface for direct access to a user
 */
public interface User extends PropertySet {

    /**
     * Also the default value of the Schedule property below, so a user with no schedule set reads
     * as this one.
     */
    String DEFAULT_SCHEDULE_NAME = "Always";

    // Usernames start with an ASCII alphanumeric character, followed by word characters (letters,
    // digits, underscore), '@', '.', '-' or whitespace. Usernames are between 2-50 characters.
    Pattern USERNAME_PATTERN = Pattern.compile("\\p{Alnum}[@\\w.\\s\\-]{1,49}");


    //======================================= User Property Keys ========================================

    Property<String> Username = new BasicProperty<>("username", String.class);

    Property<String> FirstName = new BasicProperty<>("firstname", String.class);

    Property<String> LastName = new BasicProperty<>("lastname", String.class);

    Property<String> Password = new BasicProperty<>("password", String.class);

    Property<String> Notes = new BasicProperty<>("notes", String.class);

    Property<String> Schedule = new BasicProperty<>("schedule", String.class, DEFAULT_SCHEDULE_NAME);

    Property<String> Language = new BasicProperty<>("language", String.class, "en");

    Property<String> Badge = new BasicProperty<>("badge", String.class);

    /**
     * Properties that serialize and deserialize under fixed keys. Password is not in this map, so
     * it goes through the generic custom-property loop in serialize. toMap throws if two
     * properties share a name, which would fail interface initialization.
     */
    ImmutableMap<String, Property<String>> STANDARD_USER_PROPERTIES =
        Stream.of(
                Username, FirstName, LastName, Notes,
                Schedule, Language, Badge)
            .collect(Collectors.collectingAndThen(Collectors.toMap(Property::getName, Function.identity()),
                ImmutableMap::copyOf));

    /**
     * @return the name of this {@link User user's} profile, if they belong to one.
     */
    String getProfileName();

    /**
     * Null means the user belongs to no profile.
     */
    void setProfileName(@Nullable String profileName);

    /**
     * @return an identifier for this user.
     */
    String getId();

    /**
     * @return the names of roles to which this user belongs.
     */
    List<String> getRoles();

    /**
     * @return the contact information list for this {@link User}
     */
    List<ContactInfo> getContactInfo();

    /**
     * @return the schedule adjustments for this {@link User}
     */
    List<ScheduleAdjustment> getScheduleAdjustments();

    QualifiedPath getPath();

    /**
     * Assumes the JSON keys of custom properties never collide with the fixed keys below, since
     * deserialize removes the fixed keys before reading custom ones.
     */
    class GsonAdapter implements JsonSerializer<User>, JsonDeserializer<User> {
        private static final String ID = "id";
        private static final String PROFILE = "profile";
        private static final String ROLES = "roles";
        private static final String CONTACT_INFO = "contactInfo";
        private static final String SCHEDULE_ADJUSTMENTS = "scheduleAdjustments";

        /**
         * Anonymous subclasses keep the generic element type, which a plain List.class would lose
         * to erasure.
         */
        private final static TypeToken<List<String>> ROLES_TYPE_TOKEN = new TypeToken<List<String>>(){};
        private final static TypeToken<List<ContactInfo>> CONTACT_INFO_TYPE_TOKEN = new TypeToken<List<ContactInfo>>(){};
        private final static TypeToken<List<ScheduleAdjustment>> SCHEDULE_ADJ_TYPE_TOKEN = new TypeToken<List<ScheduleAdjustment>>(){};

        @Override
        @SuppressWarnings("unchecked")
        public JsonElement serialize(User user, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();

            for (Property<?> property : user.getProperties()) {
                Object userValue = user.get(property);
                Object defaultValue = property.getDefaultValue();
                if (!STANDARD_USER_PROPERTIES.containsKey(property.getName()) && userValue != defaultValue){
                    object.add(property.getName(),context.serialize(user.getOrDefault(property)));
                }
            }

            // Uses get rather than getOrDefault, so an unset standard property is written as
            // whatever get returns, not its default.
            STANDARD_USER_PROPERTIES.forEach((name, property) -> object.addProperty(name, user.get(property)));
            object.addProperty(PROFILE, user.getProfileName());
            object.addProperty(ID, user.getId());
            object.add(ROLES, context.serialize(user.getRoles()));
            object.add(CONTACT_INFO, context.serialize(user.getContactInfo()));
            object.add(SCHEDULE_ADJUSTMENTS, context.serialize(user.getScheduleAdjustments()));

            return object;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            // object::remove both reads and deletes the key. A missing key gives an empty
            // Optional, and a JSON null is filtered out, so both cases pass null to the
            // constructor.
            BasicUser basicUser = new BasicUser(
                Optional.of(PROFILE)
                    .map(object::remove)
                    .filter(Predicate.not(JsonElement::isJsonNull))
                    .map(JsonElement::getAsString)
                    .orElse(null),
                Optional.of(ID)
                    .map(object::remove)
                    .filter(Predicate.not(JsonElement::isJsonNull))
                    .map(JsonElement::getAsString)
                    .orElse(null),
                context.deserialize(object.remove(ROLES),ROLES_TYPE_TOKEN.getType()),
                context.deserialize(object.remove(CONTACT_INFO), CONTACT_INFO_TYPE_TOKEN.getType()));

            List<ScheduleAdjustment> adjustments = context.deserialize(object.remove(SCHEDULE_ADJUSTMENTS),
                    SCHEDULE_ADJ_TYPE_TOKEN.getType());
            basicUser.setScheduleAdjustments(adjustments);

            // Each standard key is removed as well, so it cannot reappear as a custom property in
            // the loop below.
            STANDARD_USER_PROPERTIES.forEach((name, property) ->
                    basicUser.set(property, context.deserialize(object.remove(name), property.getType())));

            // Only unknown keys remain here. Each becomes an ad hoc property typed by its
            // deserialized value's runtime class, or Object when the value is null.
            for (Map.Entry<String, JsonElement> remainingEntry : object.entrySet()) {
                Object deserialized = context.deserialize(remainingEntry.getValue(), Object.class);
                basicUser.set(new BasicProperty(remainingEntry.getKey(),
                        deserialized == null ? Object.class : deserialized.getClass()),
                    deserialized);
            }

            // Exact class comparison, so a subclass of BasicAuthenticatedUser still gets a plain
            // BasicUser. The wrapper is stamped with the current time.
            if (typeOfT == BasicAuthenticatedUser.class) {
                return new BasicAuthenticatedUser(basicUser, new Date());
            } else {
                return basicUser;
            }
        }
    }
}
