package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Describes a form that can be used to add or edit extension point resources, based on the provided schemas and
 * resource type.
 */
@SuppressWarnings("unused")
public final class ExtensionPointResourceForm implements WebUiComponent {

    /**
     * Form component whose schemas are sent to the client as they are.
     */
    private final ResourceType resourceType;
    private final String resourceNoun;
    private final String extensionPointType;
    private final JsonObject profileSchema;
    private final JsonObject settingsSchema;
    private final Set<String> advancedCategories;

    /**
     * Constructor
     * @param resourceType the resource type that this form is for
     * @param extensionPointType the specific type of extension point that this form is for
     * @param resourceNoun the noun that describes the resource type. Will be used in UI in contexts like "Add New {resourceNoun}" or "Set whether this {resourceNoun} is enabled or disabled"
     * @param profileSchema a JSON schema that describes the structure of the 'config.profile' object of the resource
     * @param settingsSchema a JSON schema that describes the structure of the 'config.settings' object of the resource
     */
    public ExtensionPointResourceForm(
        ResourceType resourceType,
        String resourceNoun,
        String extensionPointType,
        JsonObject profileSchema,
        JsonObject settingsSchema
    ) {
        this.resourceType = resourceType;
        this.resourceNoun = resourceNoun;
        this.extensionPointType = extensionPointType;
        this.profileSchema = profileSchema;
        this.settingsSchema = settingsSchema;
        // Defaults to an immutable empty set, so this form serializes an empty advancedCategories
        // array.
        this.advancedCategories = Collections.emptySet();
    }

    /**
     * Constructor
     * @param resourceType the resource type that this form is for
     * @param extensionPointType the specific type of extension point that this form is for
     * @param resourceNoun the noun that describes the resource type. Will be used in UI in contexts like "Add New {resourceNoun}" or "Set whether this {resourceNoun} is enabled or disabled"
     * @param profileSchema a JSON schema that describes the structure of the 'config.profile' object of the resource
     * @param settingsSchema a JSON schema that describes the structure of the 'config.settings' object of the resource
     * @param advancedCategories a set of categories that should be shown in the Advanced section of the form
     */
    public ExtensionPointResourceForm(
        ResourceType resourceType,
        String resourceNoun,
        String extensionPointType,
        JsonObject profileSchema,
        JsonObject settingsSchema,
        Set<String> advancedCategories
    ) {
        this.resourceType = resourceType;
        this.resourceNoun = resourceNoun;
        this.extensionPointType = extensionPointType;
        this.profileSchema = profileSchema;
        this.settingsSchema = settingsSchema;
        // The set is stored without copying. A null set would make serialize throw.
        this.advancedCategories = advancedCategories;
    }

    @Override
    public WebUiComponentType getType() {
        return WebUiComponentType.EXTENSION_POINT_RESOURCE_FORM;
    }

    /**
     * Writes the JSON shape described by SCHEMA below. The "type" value comes from
     * WebUiComponentType.
     */
    public static class Serializer implements JsonSerializer<ExtensionPointResourceForm> {

        @Override
        public JsonElement serialize(ExtensionPointResourceForm form, Type type, JsonSerializationContext ctx) {
            var obj = new JsonObject();
            var advancedCategories = new JsonArray();
            // Builds the array before the other properties so that the set's iteration order is
            // kept in the output.
            form.advancedCategories.forEach(advancedCategories::add);

            obj.addProperty("type", form.getType().type);
            obj.addProperty("resourceType", form.resourceType.toString());
            obj.addProperty("resourceNoun", form.resourceNoun);
            obj.addProperty("extensionPointType", form.extensionPointType);
            // The schema objects are added by reference, not copied.
            obj.add("profileSchema", form.profileSchema);
            obj.add("settingsSchema", form.settingsSchema);
            obj.add("advancedCategories", advancedCategories);

            return obj;
        }
    }

    /**
     * Property names here must stay in step with the Serializer's keys.
     */
    @SuppressWarnings("unused")
    public static final JsonObject SCHEMA = SchemaUtil.builder()
        .title("ExtensionPointResourceForm")
        .description("A form that can be used to add or edit an extension point resource.")
        .property("type", (Consumer<SchemaUtil.Builder>) b -> b.constant(WebUiComponentType.EXTENSION_POINT_RESOURCE_FORM.type))
        .property("resourceType", JsonType.STRING, "The type of extension point resource that this extension point form is for.")
        .property("extensionPointType", JsonType.STRING, "The specific type of extension point that this form is for.")
        .property("resourceNoun", JsonType.STRING, "The noun that describes the resource type. For example, 'Connection' or 'Device'. Will be used in UI in contexts like 'Add New {resourceNoun}' or 'Set whether this {resourceNoun} is enabled or disabled'.")
        .property("profileSchema", JsonType.OBJECT, "A JSON schema that describes the structure of the 'config.profile' object of the resource.")
        .property("settingsSchema", JsonType.OBJECT, "A JSON schema that describes the structure of the 'config.settings' object of the resource.")
        .property("advancedCategories", JsonType.ARRAY, "A JSON array that defines categories that should be shown in the Advanced section.")
        .build();

}
