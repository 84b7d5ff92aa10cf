/*
 * Describes one node of the rule tree: a required name, an optional rule config, and a set of
 * child node configs of the same shape, so a whole tree is one nested value. GsonAdapter reads and
 * writes this shape through the Gson context and recurses into children by type.
 * MigrationGsonAdapter reads the rule from a differently named property. getJsonSchema describes
 * the same shape for a given registry.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.config.ConfigUtils;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class SecurityLevelRuleNodeConfig {

    /**
     * These names are shared by the adapter and the schema, so JSON read, JSON written and the
     * documented schema use the same keys.
     */
    public static final String NAME_PROP = "name";
    public static final String RULE_PROP = "rule";
    public static final String CHILDREN_PROP = "children";

    private final String name;
    /**
     * Null when the node has no rule; callers see it through getRule as an Optional.
     */
    private final SecurityLevelRuleConfig rule;
    /**
     * Copied into an immutable set, so later changes to the caller's collection cannot reach this
     * node.
     */
    private final ImmutableSet<SecurityLevelRuleNodeConfig> children;

    static {
        // Add this when performing initialization to ensure a bundle is registered with the system.
        BundleUtil.get().addBundle(SecurityLevelRuleNodeConfig.class);
    }

    /**
     * Every constructor rejects a null name. Forms without children use an empty set, and forms
     * without a rule leave it null.
     */
    public SecurityLevelRuleNodeConfig(String name) {
        this.name = Objects.requireNonNull(name, "name cannot be null");
        rule = null;
        children = ImmutableSet.of();
    }

    public SecurityLevelRuleNodeConfig(String name, SecurityLevelRuleConfig rule) {
        this.name = Objects.requireNonNull(name, "name cannot be null");
        this.rule = rule;
        children = ImmutableSet.of();
    }

    public SecurityLevelRuleNodeConfig(String name, ImmutableCollection<SecurityLevelRuleNodeConfig> children) {
        this.name = Objects.requireNonNull(name, "name cannot be null");
        rule = null;
        this.children = ImmutableSet.copyOf(Objects.requireNonNull(children, "children cannot be null"));
    }

    public SecurityLevelRuleNodeConfig(String name, SecurityLevelRuleConfig rule,
        ImmutableCollection<SecurityLevelRuleNodeConfig> children) {
        this.name = Objects.requireNonNull(name, "name cannot be null");
        this.rule = rule;
        this.children = ImmutableSet.copyOf(Objects.requireNonNull(children, "children cannot be null"));
    }

    public String getName() {
        return name;
    }

    public Optional<SecurityLevelRuleConfig> getRule() {
        return Optional.ofNullable(rule);
    }

    public ImmutableCollection<SecurityLevelRuleNodeConfig> getChildren() {
        return children;
    }


    public static class GsonAdapter implements JsonSerializer<SecurityLevelRuleNodeConfig>, JsonDeserializer<SecurityLevelRuleNodeConfig> {

        /**
         * Hook that chooses which JSON property deserialize reads the rule from; serialize does
         * not call it.
         */
        String getRuleProperty() {
            return RULE_PROP;
        }

        @Override
        public SecurityLevelRuleNodeConfig deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            String name = ConfigUtils.readRequiredProperty(jsonElement, NAME_PROP, JsonElement::getAsString);

            // Read through the hook rather than RULE_PROP directly, so a subclass can change only
            // the input property name.
            String ruleProperty = getRuleProperty();
            // The rule is optional: when its property is absent the Optional is empty and rule
            // stays null. The cast narrows the context's result to the config type.
            SecurityLevelRuleConfig rule = ConfigUtils.readProperty(
                jsonElement,
                ruleProperty,
                ruleJsonElement -> jsonDeserializationContext.deserialize(ruleJsonElement, SecurityLevelRuleConfig.class)
            )
            .map(SecurityLevelRuleConfig.class::cast)
            .orElse(null);

            // Children use the same required-property helper as the name, unlike the rule. Each
            // element is deserialized back into this class through the context, which is how
            // nested nodes of any depth are read.
            ImmutableSet<SecurityLevelRuleNodeConfig> children = ConfigUtils.readRequiredProperty(
                jsonElement,
                CHILDREN_PROP,
                childrenJsonElement -> ConfigUtils.toImmutableSet(
                    childrenJsonElement,
                    childJsonElement -> jsonDeserializationContext.deserialize(childJsonElement, SecurityLevelRuleNodeConfig.class)
                )
            );

            // Uses the constructor that accepts both a possibly null rule and children, since
            // either may be present.
            return new SecurityLevelRuleNodeConfig(name, rule, children);
        }

        @Override
        public JsonElement serialize(SecurityLevelRuleNodeConfig securityLevelRuleNodeConfig, Type type, JsonSerializationContext jsonSerializationContext) {
            // Output uses RULE_PROP even in the migration adapter, because only deserialize
            // consults getRuleProperty.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(NAME_PROP, securityLevelRuleNodeConfig.getName());
            // Writes the rule only when present, so a node without a rule round-trips with the
            // property still absent.
            securityLevelRuleNodeConfig.getRule()
                    .map(ruleConfig -> jsonSerializationContext.serialize(ruleConfig, SecurityLevelRuleConfig.class))
                    .ifPresent(ruleElement -> jsonObject.add(RULE_PROP, ruleElement));
            // Children are always written, each serialized through the context as this class,
            // recursing down the tree.
            jsonObject.add(CHILDREN_PROP, ConfigUtils.toJsonArray(securityLevelRuleNodeConfig.getChildren(), child -> jsonSerializationContext.serialize(child, SecurityLevelRuleNodeConfig.class)));
            return jsonObject;
        }
    }

    /**
     * Reads the rule from "policy" instead of "rule"; it inherits serialize unchanged, so a config
     * read from "policy" is written back under "rule".
     */
    public static class MigrationGsonAdapter extends GsonAdapter {

        @Override
        String getRuleProperty() {
            return "policy";
        }
    }

    /**
     * Builds the key ClassName.Property.sub, so NAME_PROP with "Title" gives
     * "SecurityLevelRuleNodeConfig.Name.Title".
     */
    private static String i18n(String property, String sub) {
        return BundleUtil.i18n(String.format("%s.%s.%s", SecurityLevelRuleNodeConfig.class.getSimpleName(),
            StringUtils.capitalize(property), sub));
    }

    private static String title(String property) {
        return i18n(property, "Title");
    }

    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * The rule property copies the registry's oneOf schema over all rule types and also sets its
     * type to object. Unlike name and children, it is not followed by required(), which matches
     * the adapter, where a rule may be absent.
     */
    public static JsonObject getJsonSchema(SecurityLevelRuleRegistry securityLevelRuleRegistry) {
        // Child items refer to the SecurityLevelRuleNode component rather than inlining this
        // schema, which lets nesting go to any depth without the builder recursing.
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .property(NAME_PROP, nameSchema -> nameSchema
                .type(JsonType.STRING)
                .title(title(NAME_PROP))
                .description(description(NAME_PROP))
            )
            .required()
            .property(RULE_PROP, ruleSchema -> ruleSchema
                .copy(securityLevelRuleRegistry.getJsonSchema())
                .type(JsonType.OBJECT)
                .title(title(RULE_PROP))
                .description(description(RULE_PROP))
            )
            .property(CHILDREN_PROP, childrenSchema -> childrenSchema
                .type(JsonType.ARRAY)
                .title(title(CHILDREN_PROP))
                .description(description(CHILDREN_PROP))
                .items(item -> item.ref("#/components/schemas/SecurityLevelRuleNode"))
            )
            .required()
            .build();
    }
}
