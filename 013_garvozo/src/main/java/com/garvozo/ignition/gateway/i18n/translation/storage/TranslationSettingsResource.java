/*
 * Defines the stored form of the gateway's translation settings: four matching flags and a map
 * from locale to source term to translation, where a null translation marks a term not yet
 * translated. META registers the record as a singleton resource with a default, an API schema and
 * a codec. The codec writes the flags as resource attributes and each locale's terms as a separate
 * JSON data file, then rebuilds the record from them. A second pair of codec methods converts the
 * whole record to and from one JSON tree. toTranslationPackage turns the stored map into a
 * translation package.
 */
package com.garvozo.ignition.gateway.i18n.translation.storage;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.i18n.translation.BasicTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.KeyHashRule;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.DecodedResourceImpl;
import com.garvozo.ignition.gateway.config.DecodingException;
import com.garvozo.ignition.gateway.config.JsonResourceCodec;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public record TranslationSettingsResource(

    @Description("Whether to ignore case differences in terms")
    @Required
    boolean caseInsensitive,

    @Description("Whether to ignore whitespace differences in terms")
    @Required
    boolean ignoreWhitespace,

    @Description("Whether to ignore punctuation differences in terms")
    @Required
    boolean ignorePunctuation,

    @Description("Whether to ignore HTML tags in terms")
    @Required
    boolean ignoreTags,

    Map<Locale, Map<String, String>> terms
) {

    public static final ResourceType TYPE =
        new ResourceType("ignition", "translations");


    /**
     * Default config given to META: all flags off and no locales.
     */
    public static final TranslationSettingsResource DEFAULT = new TranslationSettingsResource(
        false, false, false, false, Collections.emptyMap());


    /**
     * The terms property is described by hand as an object of objects of strings, because its keys
     * are locales and terms rather than fixed field names.
     */
    private static final JsonObject SCHEMA = SchemaUtil.fromType(TranslationSettingsResource.class, builder -> builder
        .description("The Gateway's defined translation terms and settings")
        .property("terms", (Consumer<SchemaUtil.Builder>) termsSchema -> termsSchema
            .type(JsonType.OBJECT)
            .description("A map of locales to term translations")
            .example(JsonParser.parseString("""
                {
                  "en-US": {
                    "hello": "hello",
                    "world": "world"
                  },
                  "es-MX": {
                    "hello": "hola",
                    "world": "mundo"
                  }
                }
                """))
            .additionalProperties(locale -> locale
                .type(JsonType.OBJECT)
                .description("A map of terms to translations")
                .additionalProperties(term -> term
                    .type(JsonType.STRING)
                    .description("The translation for the term")
                    .example(new JsonPrimitive("Hello"))
                )
            )
        )
    );

    /**
     * supportsExtraDataFiles matches the codec, which stores each locale's terms as a separate
     * data file beside the attributes.
     */
    public static final ResourceTypeMeta<TranslationSettingsResource> META = ResourceTypeMeta
        .newBuilder(TranslationSettingsResource.class)
        .resourceType(TYPE)
        .singleton()
        .categoryNameKey("Resources.Translations")
        .withCodec(new TranslationSettingsCodec())
        .buildRouteDelegate(routes -> routes
            .openApiGroupName("Ignition Platform")
            .openApiTagName("config-translations")
            .configSchema(SCHEMA)
            .supportsExtraDataFiles(true)
        )
        .defaultConfig(DEFAULT)
        .build();


    /**
     * Codec storing the settings as attributes and each locale's terms as a JSON data file.
     */
    private static class TranslationSettingsCodec implements JsonResourceCodec<TranslationSettingsResource> {

        /**
         * Gives Gson the generic type, so each locale's file decodes into a string-to-string map.
         */
        private static final TypeToken<Map<String, String>> TRANSLATIONS_TOKEN =
            new TypeToken<>() {};

        /**
         * Attribute names shared by encode and decode. Renaming one makes already stored resources
         * decode that flag as false.
         */
        private static final String CASE_INSENSITIVE = "caseInsensitive";
        private static final String IGNORE_WHITESPACE = "ignoreWhitespace";
        private static final String IGNORE_PUNCTUATION = "ignorePunctuation";
        private static final String IGNORE_TAGS = "ignoreTags";

        @Override
        public void encode(TranslationSettingsResource config, ResourceBuilder builder) {
            builder.putAttribute(CASE_INSENSITIVE, new JsonPrimitive(config.caseInsensitive));
            builder.putAttribute(IGNORE_WHITESPACE, new JsonPrimitive(config.ignoreWhitespace));
            builder.putAttribute(IGNORE_PUNCTUATION, new JsonPrimitive(config.ignorePunctuation));
            builder.putAttribute(IGNORE_TAGS, new JsonPrimitive(config.ignoreTags));

            config.terms.forEach((locale, termTranslationMap) -> {
                // Works on a copy, so the caller's map is left untouched. An
                // empty string and null are both written as null, so after a round trip they read
                // back the same way.
                Map<String, String> termCopy = new HashMap<>(termTranslationMap);
                termCopy.replaceAll((key, value) -> value == null || value.isEmpty() ? null : value);
                JsonElement rawTerms = GSON.toJsonTree(termCopy);
                JsonElement sortedTerms = JsonUtilities.createDeterministicCopy(rawTerms);
                // One file per locale, named by its language tag, so es-MX terms go to es-MX.json.
                // decode strips the .json suffix to get the locale back.
                builder.putData(locale.toLanguageTag() + ".json", GSON.toJson(sortedTerms));
            });
        }

        @Override
        public DecodedResource<TranslationSettingsResource> decode(Resource resource) {

            // A missing or non-primitive flag attribute reads as false, matching DEFAULT. Only
            // data keys ending in .json become locales, and a key with no data yields an empty
            // map. Collectors.toMap throws IllegalStateException if two file names give the same
            // locale.
            TranslationSettingsResource settings = new TranslationSettingsResource(
                resource.getAttribute(CASE_INSENSITIVE)
                    .filter(JsonElement::isJsonPrimitive)
                    .map(JsonElement::getAsBoolean)
                    .orElse(false),
                resource.getAttribute(IGNORE_WHITESPACE)
                    .filter(JsonElement::isJsonPrimitive)
                    .map(JsonElement::getAsBoolean)
                    .orElse(false),
                resource.getAttribute(IGNORE_PUNCTUATION)
                    .filter(JsonElement::isJsonPrimitive)
                    .map(JsonElement::getAsBoolean)
                    .orElse(false),
                resource.getAttribute(IGNORE_TAGS)
                    .filter(JsonElement::isJsonPrimitive)
                    .map(JsonElement::getAsBoolean)
                    .orElse(false),
                resource.getDataKeys().stream()
                    .filter(key -> key.endsWith(".json"))
                    .collect(Collectors.toMap(
                        key -> Locale.forLanguageTag(key.substring(0, key.length() - ".json".length())),
                        key -> resource.getData(key)
                            .map(bytes -> GSON.<Map<String, String>>fromJson(bytes.getBytesAsReader(), TRANSLATIONS_TOKEN))
                            .orElseGet(Collections::emptyMap)
                    ))
            );

            return new DecodedResourceImpl<>(resource, settings);
        }

        @Override
        public JsonElement encodeToJson(TranslationSettingsResource config) {
            return JsonUtilities.createDeterministicCopy(GSON.toJsonTree(config));
        }

        @Override
        public TranslationSettingsResource decodeFromJson(JsonElement json) throws DecodingException {
            try {
                // Any exception from Gson, including one for malformed JSON, is wrapped in a
                // DecodingException with the original as its cause.
                return GSON.fromJson(json, TranslationSettingsResource.class);
            } catch (Exception e) {
                throw new DecodingException("Failed to decode TranslationSettingsResource", e);
            }
        }
    }

    public KeyHashRule toKeyHashRule() {
        return new KeyHashRule(
            caseInsensitive,
            ignoreWhitespace,
            ignorePunctuation,
            ignoreTags
        );
    }

    public TranslationPackage toTranslationPackage() {

        KeyHashRule keyHashRule = toKeyHashRule();

        // The package always uses English as its base locale, whatever locales are stored.
        BasicTranslationPackage newPackage = new BasicTranslationPackage(Locale.ENGLISH, keyHashRule);

        terms.forEach((locale, translations) -> {
            // A null locale gets no ensureLocaleExists call, but its terms are still added below.
            if (locale != null) {
                newPackage.ensureLocaleExists(locale);
            }

            // For example, es-MX {hello: hola, world: null} adds hello's es-MX translation and
            // adds world as a term with no translation. A translation read back through the codec
            // is never an empty string, because encode writes empty strings as null.
            translations.forEach((term, translation) -> {
                if (translation == null) {
                    newPackage.addTerm(term);
                } else {
                    newPackage.addTranslation(term, locale, translation);
                }
            });
        });

        return newPackage;
    }


    /**
     * Copy with new terms and the same flags; applyDiff in InternalTermStore pushes the result.
     */
    public TranslationSettingsResource withTerms(Map<Locale, Map<String, String>> terms) {
        return new TranslationSettingsResource(
            caseInsensitive,
            ignoreWhitespace,
            ignorePunctuation,
            ignoreTags,
            terms
        );
    }

    /**
     * serializeNulls keeps terms whose translation is null in the written JSON, so untranslated
     * terms survive a save. disableHtmlEscaping writes characters such as < and & as they are,
     * which matters for terms that hold tags. Pretty printing spreads each data file over several
     * lines.
     */
    private final static Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .serializeNulls()
        .registerTypeAdapter(Locale.class, new JsonUtilities.LocaleAdapter())
        .create();

}
