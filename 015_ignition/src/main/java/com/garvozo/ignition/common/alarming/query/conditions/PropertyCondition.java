/*
 * Decides whether a PropertySet matches a filter built from value comparisons, presence checks and
 * override checks, and converts such filters to and from JSON. A filter is held either as flat
 * lists that passes walks in a fixed order, or as a tree of GroupCondition nodes that, once set,
 * replaces the flat evaluation entirely. SubPropertyCondition does the value comparison, trying
 * numbers first and falling back to a pattern-based string comparison. GsonAdapter reads a flat
 * JSON shape or a nested op/conditions shape, and for flat input without optional entries it also
 * builds an equivalent tree. setGroupCondition copies the first And branch of an Or root back into
 * the flat lists.
 */
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.query.TagQueryProps;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * A condition based on a {@link PropertySet}.
 *
 * <h2>Using {@code #and} and {@code #or}</h2>
 * <p>
 * Using {@link #requiredProperty(Property, Object, ComparisonOperator)} adds the property to the top level {@code and} list.
 * Using {@link #optionalProperty(Property, Object, ComparisonOperator)} adds a property to the top level {@code or} list.
 * That means using both will result in a condition in the format of {@code and(a, b, ..., or(x, y, ..))}. A target
 * that fails a required condition does not pass. If the {@code or} list is not empty, at least one (any) condition
 * from it must pass. If the {@code or} list is empty, all {@code and} conditions need to pass.
 * </p>
 * <p>
 * If a group condition is set with {@link #setGroupCondition}, only that group is evaluated.
 * </p>
 */
public class PropertyCondition implements Condition<PropertySet> {

    /**
     * Logical operator of a GroupPropertyCondition node; the JSON tree form stores its name and
     * reads it back with valueOf, so input must match the constant names exactly, including case.
     */
    public enum GroupConditionOperator {
        And,
        Or
    }

    /**
     * Presence tests used by PropertyStateCondition; in the JSON tree form the comp key holds
     * either one of these names or a ComparisonOperator name, and fromString is tried first to
     * tell the two apart.
     */
    public enum PropertyStateOperator {
        Defined,
        Not_Defined,
        Overridden;

        /**
         * Matches the constant name ignoring case, so "not_defined" resolves to Not_Defined; an
         * unknown name throws IllegalArgumentException, which parsePropCondition catches to fall
         * back to a value comparison.
         */
        static PropertyStateOperator fromString(String value) {
            for (PropertyStateOperator op : values()) {
                if (op.name().equalsIgnoreCase(value)) {
                    return op;
                }
            }
            throw new IllegalArgumentException(
                String.format("The enum PropertyStateOperator does not contain the value '%s'", value));
        }
    }

    private static final long serialVersionUID = 8057759893933916051L;

    /**
     * Node of the condition tree: check tests one PropertySet, and isEmpty reports whether the
     * node carries no real test, which for a group means every child is itself empty.
     */
    public interface GroupCondition extends Serializable {
        boolean check(PropertySet target);

        boolean isEmpty();
    }

    /**
     * Compares one property of the target against a fixed value with a ComparisonOperator. The
     * value is converted once into a number and a string; check extracts the target's value, tries
     * a numeric comparison when both sides are numeric, and otherwise compares strings through a
     * lazily built SimplePatternSearcher.
     */
    public static class SubPropertyCondition implements GroupCondition, Serializable {
        private static final long serialVersionUID = 3342293337210604697L;

        /**
         * These three fields define the condition for equals, hashCode and serialization; the
         * derived fields below are computed from them only in the constructor and in readObject,
         * so assigning them later does not refresh numericValue, stringValue or isValueProp.
         */
        public Property<?> prop;
        public Object value;
        public ComparisonOperator op;

        /**
         * numericValue stays null when the value cannot be read as a number, which disables the
         * numeric branch of check; stringValue is null for a null or array value.
         */
        private Number numericValue;
        private String stringValue;
        private boolean isValueProp;
        /**
         * Built on the first string comparison; the reference itself may hold null, meaning no
         * string comparison is possible for this operator and value. Being transient, this and
         * unwrap are rebuilt lazily after deserialization.
         */
        private transient AtomicReference<SimplePatternSearcher> searcher;
        /**
         * Extracts the compared value from a target; chosen once by setUnwrap because the choice
         * depends only on prop.
         */
        private transient Function<PropertySet, Object> unwrap = null;

        /**
         * Lower-case words that toStrictNumber hands to TypeUtilities.toNumber instead of the
         * locale parsers, so boolean-like words and infinities get a chance at numeric comparison.
         */
        private static final Set<String> CANONICAL_WORDS = Set.of(
            "off", "false", "f", "no", "n",
            "on", "true", "t", "yes", "y",
            "infinity", "-infinity"
        );

        public SubPropertyCondition(Property<?> property, Object value, ComparisonOperator op) {
            this.prop = property;
            this.value = value;
            this.op = op;

            initValues();
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * The condition value is first unwrapped from any qualified value, then rendered as a
         * string and, if possible, as a number. A ClassCastException from the number conversion
         * just leaves numericValue null, so a value such as "abc" gets only the string comparison.
         */
        private void initValues() {
            // Remembered so the unwrap function can skip folder and complex tag targets when
            // comparing the Value property.
            isValueProp = WellKnownTagProps.Value.equals(prop);

            Object unwrappedValue = BasicQualifiedValue.unwrap(value);
            stringValue = unwrapString(unwrappedValue);

            try {
                numericValue = toStrictNumber(unwrappedValue);
            } catch (ClassCastException ignored) {
            }
        }

        /**
         * Document values use their unindented text form so they compare as a single line; an
         * array condition value leaves stringValue null, so setSearcher builds no searcher for it.
         */
        private String unwrapString(Object value) {
            if (value != null) {
                if (value instanceof DocumentElement) {
                    return ((DocumentElement) value).toStringNoIndent();
                } else if (value.getClass().isArray()) {
                    return null;
                } else {
                    return value.toString();
                }
            } else {
                return null;
            }
        }

        @Override
        public boolean check(PropertySet target) {
            // Lazy because unwrap is transient: it is null both before the first call and after
            // deserialization.
            if (unwrap == null) {
                setUnwrap();
            }

            Object targetVal = unwrap.apply(target);

            // The operator is not consulted here, so a target lacking the value passes only when
            // the condition value is null, and a null condition value fails every target that has
            // one unless a later branch accepts it.
            if (targetVal == null) {
                return value == null;
            }

            // This branch can only accept: a target that is not numeric, or a false numeric
            // comparison, falls through to the string comparison rather than failing, so a
            // condition value of 10 against target "abc" is retried as strings.
            if (numericValue != null) {
                try {
                    Number targetNumber = toStrictNumber(targetVal);
                    if (op.evaluate(targetNumber, numericValue)) {
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }

            // Lazy for the same reason as unwrap, and reached only when the numeric comparison did
            // not already pass.
            if (searcher == null) {
                setSearcher();
            }

            // Passes only if a searcher exists, which needs an operator that can evaluate strings
            // and a non-null stringValue; the target is rendered with the same unwrapString rules
            // as the condition value.
            return searcher.get() != null && op.evaluate(searcher.get(), this.stringValue, unwrapString(targetVal));

        }

        /**
         * Strings are parsed strictly: after the canonical-word check, the whole stripped text
         * must parse in the default format locale, otherwise in US format, and any unparsed
         * trailing character rejects that attempt. Non-strings go to TypeUtilities.toNumber.
         * Example: "1,5" in a locale with comma decimals parses as 1.5 on the first attempt;
         * "12abc" fails both attempts and throws.
         */
        private static Number toStrictNumber(Object value) {
            if (value instanceof String string) {
                // Normalize Unicode minus sign (U+2212) to ASCII hyphen-minus
                String normalized = string.replace('\u2212', '-');

                // Allow canonical words (booleans, infinity) and blank strings
                Number canonical = parseCanonicalNumber(normalized);
                if (canonical != null) {
                    return canonical;
                }

                // Stripping comes after the canonical check, which trims on its own, and before
                // locale parsing, which would treat leading or trailing whitespace as unparsed
                // text and reject the string.
                normalized = normalized.strip();

                // Plain spaces become non-breaking spaces so that text typed with ordinary spaces
                // can match a locale whose grouping separator is a non-breaking space.
                String localStr = normalized.replace(' ', '\u00A0');

                Number localNum = parseStrict(localStr, FormatUtil.getNumberInstance(Locale.getDefault(Locale.Category.FORMAT)));
                if (localNum != null) {
                    return localNum;
                }

                // The US attempt uses the string without that replacement, so "1 000" here stops
                // after "1" at index 1 and is rejected as a partial parse.
                Number usNum = parseStrict(normalized, FormatUtil.getNumberInstance(Locale.US));
                if (usNum != null) {
                    return usNum;
                }

                // Fail explicitly
                throw new ClassCastException("Error trying to coerce '%s' to a number.".formatted(value));
            }

            return TypeUtilities.toNumber(value);
        }

        /**
         * Returns null for ordinary text so the locale parsers handle it; only blank strings and
         * CANONICAL_WORDS, matched case-insensitively after trimming, reach
         * TypeUtilities.toNumber, and the original un-lowered source is what it receives.
         */
        private static @Nullable Number parseCanonicalNumber(String source) {
            String str = source.toLowerCase(Locale.ROOT).trim();

            if (!str.isBlank() && !CANONICAL_WORDS.contains(str)) {
                return null;
            }

            return TypeUtilities.toNumber(source);
        }

        /**
         * Accepts a result only when the whole string was consumed; NumberFormat otherwise stops
         * silently at the first bad character, for example "3.5kg" yields 3.5 with the index left
         * at 3 of 5.
         */
        private static @Nullable Number parseStrict(String source, NumberFormat format) {
            ParsePosition pos = new ParsePosition(0);

            Number parsed = format.parse(source, pos);

            return (parsed != null && pos.getIndex() == source.length()) ? parsed : null;
        }

        /**
         * Three extraction modes: the query pseudo-property for the qualified value reads the
         * target's Value, any other query pseudo-property reads that Value's timestamp, and an
         * ordinary property reads its own value unwrapped from any qualified value.
         */
        private void setUnwrap() {
            if (TagQueryProps.ALL.contains(prop)) {
                if (TagQueryProps.QualifiedValue.equals(prop)) {
                    unwrap = target -> {
                        if (unsupportedType(target)) {
                            return null;
                        }

                        // Returned without unwrapping, unlike the ordinary-property branch below,
                        // so the whole qualified value is what gets compared.
                        return target.getOrDefault(WellKnownTagProps.Value);
                    };
                } else {
                    unwrap = target -> {
                        QualifiedValue qv = target.getOrDefault(WellKnownTagProps.Value);

                        return qv != null ? qv.getTimestamp() : null;
                    };
                }
            } else {
                unwrap = (PropertySet target) -> {
                    // Only the Value property is blocked for folders and complex tags; other
                    // properties of those targets are still compared.
                    if (isValueProp && unsupportedType(target)) {
                        return null;
                    }

                    return BasicQualifiedValue.unwrap(target.getOrDefault(prop));
                };
            }
        }

        /**
         * The result is wrapped even when null so a missing searcher is not rebuilt on every
         * check.
         */
        private void setSearcher() {
            final SimplePatternSearcher pattern = (op.canEvaluateStrings() && stringValue != null)
                ? new SimplePatternSearcher(stringValue)
                : null;

            searcher = new AtomicReference<>(pattern);
        }

        /**
         * Returning null from unwrap for such targets sends check to its null branch, so folders
         * and complex tags match a value condition only when the condition value is null.
         */
        private boolean unsupportedType(PropertySet target) {
            TagObjectType type = target.getOrDefault(WellKnownTagProps.TagType);
            return TagObjectType.Folder.equals(type) || type.isComplexTag();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SubPropertyCondition that = (SubPropertyCondition) o;
            // Only prop, value and op take part; the cached numeric, string and function fields
            // are derived from them and left out.
            return prop.equals(that.prop) && Objects.equals(value, that.value) && op == that.op;
        }

        @Override
        public int hashCode() {
            return Objects.hash(prop, value, op);
        }

        /**
         * Writes the cached numericValue, stringValue and isValueProp along with the three
         * defining fields; the transient searcher and unwrap are not written.
         */
        private void writeObject(final ObjectOutputStream oos) throws IOException {
            ObjectOutputStream.PutField fields = oos.putFields();
            fields.put("prop", prop);
            fields.put("value", value);
            fields.put("op", op);
            fields.put("numericValue", numericValue);
            fields.put("stringValue", stringValue);
            fields.put("isValueProp", isValueProp);

            oos.writeFields();
        }

        /**
         * Only the three defining fields are read back, defaulting to Value, null and Equal when
         * absent from the stream; the cached fields are recomputed by initValues instead of being
         * read, and the transient caches start null and are rebuilt lazily by check.
         */
        private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
            ObjectInputStream.GetField fields = ois.readFields();
            prop = (Property<?>) fields.get("prop", WellKnownTagProps.Value);
            value = fields.get("value", null);
            op = (ComparisonOperator) fields.get("op", ComparisonOperator.Equal);

            initValues();
        }
    }

    /**
     * A class representing a node in the logic tree of Property conditions.
     *
     * @see GroupCondition
     * @see SubPropertyCondition
     */
    public static class GroupPropertyCondition implements GroupCondition, Serializable {
        private static final long serialVersionUID = -5239974339701142061L;

        /**
         * This node's logical {@link GroupConditionOperator}
         */
        public final GroupConditionOperator op;

        /**
         * The conditions in this node.
         */
        public final GroupCondition[] conditions;

        /**
         * Create a new {@code GroupPropertyCondition} as an {@link GroupConditionOperator#Or} with the specified
         * conditions.
         *
         * @param conditions Sub-conditions of this condition.
         * @return A new condition.
         */
        public static GroupPropertyCondition or(GroupCondition... conditions) {
            return new GroupPropertyCondition(GroupConditionOperator.Or, conditions);
        }

        /**
         * Create a new {@code GroupPropertyCondition} as an {@link GroupConditionOperator#And} with the specified
         * conditions.
         *
         * @param conditions Sub-conditions of this condition.
         * @return A new condition.
         */
        public static GroupPropertyCondition and(GroupCondition... conditions) {
            return new GroupPropertyCondition(GroupConditionOperator.And, conditions);
        }

        /**
         * Private, so nodes are created through and() and or(); the given array is stored as is.
         */
        private GroupPropertyCondition(GroupConditionOperator op, GroupCondition[] conditions) {
            this.op = op;
            this.conditions = conditions;
        }

        /**
         * A node with no children, or whose children are all empty groups, is empty; any leaf
         * makes it non-empty because value and state leaves always report false.
         */
        @Override
        public boolean isEmpty() {
            for (GroupCondition condition : conditions) {
                if (!condition.isEmpty()) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public boolean check(PropertySet target) {
            // Handled first so checkAnd and checkOr never see an empty array; an Or with no
            // children therefore passes every target instead of failing.
            if (conditions.length == 0) {
                return true;
            }

            switch (op) {
                case And:
                    return checkAnd(target);
                case Or:
                    return checkOr(target);
                default:
                    return false;
            }
        }

        /**
         * Stops at the first failing child, so later children are not evaluated; checkOr likewise
         * stops at the first passing child.
         */
        private boolean checkAnd(PropertySet target) {
            for (GroupCondition condition : conditions) {
                if (!condition.check(target)) {
                    return false;
                }
            }

            return true;
        }

        private boolean checkOr(PropertySet target) {
            for (GroupCondition condition : conditions) {
                if (condition.check(target)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Tests presence rather than value: Defined and Not_Defined ask whether the target contains
     * the property, Overridden asks target.isExtended.
     */
    public static class PropertyStateCondition implements GroupCondition, Serializable {
        private static final long serialVersionUID = 7489403641333901784L;

        public final Property<?> property;
        public final PropertyStateOperator op;

        public PropertyStateCondition(Property<?> property, PropertyStateOperator op) {
            this.property = property;
            this.op = op;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean check(PropertySet target) {
            switch (op) {

                case Defined:
                    return target.contains(property);
                case Not_Defined:
                    return !target.contains(property);
                case Overridden:
                    return target.isExtended(property);
            }

            return false;
        }
    }

    /**
     * Converts PropertyCondition to and from JSON in two shapes: a flat shape with and/or arrays
     * of [prop, comp, value] entries plus defined, notDefined and overridden name arrays, and a
     * tree shape of op and conditions keys whose leaves are objects with prop, comp and value.
     * Names are turned back into Property objects through the resolver given at construction.
     */
    public static class GsonAdapter implements JsonSerializer<PropertyCondition>, JsonDeserializer<PropertyCondition> {

        PropertyResolver propertyResolver;

        /**
         * Creates a new adapter that resolves property names with the given resolver.
         */
        public GsonAdapter(PropertyResolver resolver) {
            this.propertyResolver = resolver;
        }

        /**
         * Flat keys are always read first, then an op key switches to the tree shape; when both
         * appear, setGroupCondition appends the tree's first And branch to the flat lists already
         * filled from the flat keys.
         */
        @Override
        public PropertyCondition deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx)
                throws JsonParseException {
            PropertyCondition pc = new PropertyCondition();

            JsonObject o = jsonElement.getAsJsonObject();

            if (o.has("and")) {
                deserializeSubCondition(ctx, o.getAsJsonArray("and"), pc.andConds);
            }

            if (o.has("or")) {
                deserializeSubCondition(ctx, o.getAsJsonArray("or"), pc.orConds);
            }

            if (o.has("defined")) {
                // defined and notDefined names become BasicProperty instances via
                // BasicProperty.of, while overridden names go through locate and so may resolve to
                // a known property.
                o.get("defined").getAsJsonArray().iterator().forEachRemaining(e -> pc.defined(e.getAsString()));
            }

            if (o.has("notDefined")) {
                o.get("notDefined").getAsJsonArray().iterator().forEachRemaining(e -> pc.notDefined(e.getAsString()));
            }

            if (o.has("overridden")) {
                o.get("overridden").getAsJsonArray().iterator()
                    .forEachRemaining(e -> pc.overridden(locate(e.getAsString())));
            }

            if (o.has("op")) {
                pc.setGroupCondition(parseGroupCondition(o));
            } else {
                // Without an op key the flat lists are also mirrored into a tree, which passes
                // then evaluates instead of the flat lists; when optional entries exist no tree is
                // built and the flat path stays in effect.
                pc.groupPropertyCondition = mapToGroupCondition(pc);
            }

            return pc;
        }

        /**
         * Builds Or(And(required comparisons, Defined, Not_Defined and Overridden leaves)), the
         * shape setGroupCondition recognises, so re-serializing writes the tree form. Example: and
         * [[A, Equal, 1]] with defined [B] becomes Or(And(A Equal 1, Defined B)). Returns null
         * whenever orConds is non-empty.
         */
        private @Nullable GroupPropertyCondition mapToGroupCondition(PropertyCondition pc) {
            ArrayList<GroupCondition> topLevelConditions = new ArrayList<>();

            if (pc.orConds.isEmpty()) {
                ArrayList<GroupCondition> andConditions = new ArrayList<>(pc.andConds);

                pc.defined.forEach(prop -> andConditions.add(new PropertyStateCondition(prop, PropertyStateOperator.Defined)));
                pc.notDefined.forEach(prop -> andConditions.add(new PropertyStateCondition(prop, PropertyStateOperator.Not_Defined)));
                pc.overridden.forEach(prop -> andConditions.add(new PropertyStateCondition(prop, PropertyStateOperator.Overridden)));

                topLevelConditions.add(new GroupPropertyCondition(GroupConditionOperator.And, andConditions.toArray(new GroupCondition[0])));

                return new GroupPropertyCondition(GroupConditionOperator.Or, topLevelConditions.toArray(new GroupCondition[0]));
            }

            return null;
        }


        /**
         * This is used to identify JSON {@code and}/{@code or} sub-conditions while deserializing, and nested arrays
         */
        private @Nullable GroupPropertyCondition parseGroupCondition(JsonElement element) {
            // Returns null for a missing or non-object element; otherwise op must be exactly And
            // or Or, since valueOf throws IllegalArgumentException for any other text, and
            // conditions must be an array.
            if (element != null && element.isJsonObject()) {
                JsonObject document = element.getAsJsonObject();

                GroupConditionOperator op = GroupConditionOperator.valueOf(document.get("op").getAsString());
                JsonArray jsonConditions = document.get("conditions").getAsJsonArray();

                GroupCondition[] conditions = parseGroupConditions(jsonConditions);

                return new GroupPropertyCondition(op, conditions);
            }

            return null;
        }

        /**
         * Every array entry must be an object: one with op recurses as a nested group, one with
         * only prop becomes a leaf, and one with neither throws; op takes precedence when both
         * keys are present.
         */
        private GroupCondition[] parseGroupConditions(JsonArray jsonArray) {
            GroupCondition[] conditions = new GroupCondition[jsonArray.size()];

            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject json = jsonArray.get(i).getAsJsonObject();

                if (json.has("op")) {
                    conditions[i] = parseGroupCondition(json);
                } else if (!json.has("prop")) {
                    throw new IllegalArgumentException(
                        String.format("Bad group condition: Missing 'op' or 'prop' key. %s", json)
                    );
                } else {
                    conditions[i] = parsePropCondition(json);
                }
            }

            return conditions;
        }

        /**
         * The comp text is first tried as a state operator such as "defined"; if that throws, it
         * is treated as a comparison operator and the leaf gets a value.
         */
        private GroupCondition parsePropCondition(JsonObject json) {
            Property<?> prop = locate(
                json.get("prop").getAsString()
            );

            if (json.has("comp")) {
                String comparison = json.get("comp").getAsString();

                try {
                    return new PropertyStateCondition(prop, PropertyStateOperator.fromString(comparison));
                } catch (IllegalArgumentException notPropState) {
                    // JSON null stays null so the leaf matches targets lacking the property; any
                    // other value is read as a string before coercion.
                    Object value = json.get("value").isJsonNull() ? null : json.get("value").getAsString();

                    try {
                        // Any coercion failure is ignored, leaving the raw string for
                        // SubPropertyCondition to read numerically or as a pattern.
                        value = TypeUtilities.coerce(value, prop.getType());
                    } catch (Exception ignored) {
                    }

                    return new SubPropertyCondition(prop, value, ComparisonOperator.fromString(comparison));
                }
            } else {
                throw new IllegalArgumentException(
                    String.format("Bad property condition: Missing 'comp' key. %s", json)
                );
            }
        }

        /**
         * A tree, when present, is written alone and the flat lists are omitted, which also covers
         * conditions read from flat JSON without optional entries; empty flat collections are left
         * out.
         */
        @Override
        public JsonElement serialize(PropertyCondition pc, Type type, JsonSerializationContext ctx) {
            JsonObject ret = new JsonObject();

            if (pc.groupPropertyCondition != null) {
                serializeGroupCondition(ret, pc.groupPropertyCondition);
            } else {
                if (!pc.andConds.isEmpty()) {
                    JsonArray andObj = new JsonArray();
                    serializeSubCondition(andObj, pc.andConds);
                    ret.add("and", andObj);
                }

                if (!pc.orConds.isEmpty()) {
                    JsonArray orObj = new JsonArray();
                    serializeSubCondition(orObj, pc.orConds);
                    ret.add("or", orObj);
                }

                if (!pc.defined.isEmpty()) {
                    JsonArray defArray = new JsonArray();
                    pc.defined.stream()
                        .map(Property::getName)
                        .forEach(defArray::add);
                    ret.add("defined", defArray);
                }

                if (!pc.notDefined.isEmpty()) {
                    JsonArray defArray = new JsonArray();
                    pc.notDefined.stream()
                        .map(Property::getName)
                        .forEach(defArray::add);
                    ret.add("notDefined", defArray);
                }

                if (!pc.overridden.isEmpty()) {
                    JsonArray ovArray = new JsonArray();
                    pc.overridden.stream()
                        .map(Property::getName)
                        .forEach(ovArray::add);
                    ret.add("overridden", ovArray);
                }
            }


            return ret;
        }

        /**
         * Writes each comparison as a three-element array of property name, operator name and
         * value text, the layout deserializeSubCondition reads by position.
         */
        protected void serializeSubCondition(JsonArray target, List<SubPropertyCondition> props) {
            for (SubPropertyCondition spc : props) {
                JsonArray c = new JsonArray();
                c.add(new JsonPrimitive(spc.prop.getName()));
                c.add(new JsonPrimitive(spc.op.name()));
                // Unlike the tree form in serializeGroupSubCondition, the value is not unwrapped
                // from a qualified value first.
                c.add(new JsonPrimitive(TypeUtilities.toString(spc.value)));
                target.add(c);
            }
        }

        private void serializeGroupCondition(JsonObject doc, GroupPropertyCondition group) {
            doc.addProperty("op", group.op.name());
            doc.add("conditions", serializeConditions(group.conditions));
        }

        /**
         * Children of any GroupCondition type other than the three handled here produce no output
         * entry.
         */
        private JsonArray serializeConditions(GroupCondition[] conditions) {
            JsonArray output = new JsonArray();

            for (GroupCondition condition : conditions) {
                if (condition instanceof SubPropertyCondition) {
                    output.add(
                        serializeGroupSubCondition((SubPropertyCondition) condition)
                    );
                } else if (condition instanceof GroupPropertyCondition) {
                    JsonObject doc = new JsonObject();
                    serializeGroupCondition(doc, (GroupPropertyCondition) condition);
                    output.add(doc);
                }else if (condition instanceof PropertyStateCondition) {
                    output.add(
                        serializeStateCondition((PropertyStateCondition) condition)
                    );
                }
            }

            return output;
        }

        /**
         * A null value is written as JSON null so parsePropCondition can restore it as null rather
         * than as text.
         */
        private JsonObject serializeGroupSubCondition(SubPropertyCondition condition) {
            String value = TypeUtilities.toString(
                BasicQualifiedValue.unwrap(condition.value)
            );

            JsonObject doc = new JsonObject();
            doc.addProperty("prop", condition.prop.getName());
            doc.addProperty("comp", condition.op.name());
            doc.add("value", value != null ? new JsonPrimitive(value) : JsonNull.INSTANCE);

            return doc;
        }

        /**
         * State leaves carry no value key; parsePropCondition recognises them by their comp being
         * a PropertyStateOperator name.
         */
        private JsonObject serializeStateCondition(PropertyStateCondition condition) {
            JsonObject doc = new JsonObject();
            doc.addProperty("prop", condition.property.getName());
            doc.addProperty("comp", condition.op.name());

            return doc;
        }

        /**
         * Reads positional entries; a two-element entry gives a null value, which still goes
         * through coercion. Only ClassCastException from coercion is ignored here, whereas
         * parsePropCondition ignores every exception.
         */
        protected void deserializeSubCondition(
            JsonDeserializationContext ctx, JsonArray conditions,
            List<SubPropertyCondition> props
        ) {
            conditions.iterator().forEachRemaining(e -> {
                JsonArray elem = e.getAsJsonArray();
                String propName = elem.get(0).getAsString();
                ComparisonOperator op = ComparisonOperator.fromString(elem.get(1).getAsString());

                Object v = null;

                if (elem.size() > 2) {
                    v = elem.get(2).getAsString();
                }

                Property<?> p = locate(propName);

                try {
                    v = TypeUtilities.coerce(v, p.getType());
                } catch (ClassCastException ignored) {
                }

                props.add(new SubPropertyCondition(p, v, op));
            });
        }

        /**
         * Unknown names still produce an Object-typed BasicProperty, so conditions on names the
         * resolver does not know are kept rather than rejected.
         */
        protected Property<?> locate(String property) {
            Property<?> p = propertyResolver.resolve(property);
            if (p == null) {
                p = new BasicProperty<>(property, Object.class);
            }
            return p;
        }
    }

    /**
     * Affects only the defined, notDefined and overridden checks of the flat path in passes;
     * comparisons and the tree ignore it.
     */
    boolean passOnAny = false;

    /**
     * defined and notDefined keep insertion order, which fixes the order of their JSON arrays;
     * overridden is a HashSet, so its output order is not fixed.
     */
    private final List<SubPropertyCondition> andConds = new ArrayList<>();
    private final List<SubPropertyCondition> orConds = new ArrayList<>();
    private final Set<Property<?>> defined = new LinkedHashSet<>();
    private final Set<Property<?>> notDefined = new LinkedHashSet<>();
    private final Set<Property<?>> overridden = new HashSet<>();
    /**
     * When non-null this is the only thing passes evaluates.
     */
    private GroupPropertyCondition groupPropertyCondition;

    /**
     * Transient and outside equals and hashCode; it is only stored and returned.
     */
    private transient Version version;

    public GroupPropertyCondition getGroupProperties() {
        return groupPropertyCondition;
    }

    @Override
    public boolean passes(PropertySet target) {
        if (groupPropertyCondition != null) {
            return groupPropertyCondition.check(target);
        }

        // With no tree and no flat entries at all every target fails, whereas an empty tree group
        // passes every target.
        if (andConds.isEmpty() && orConds.isEmpty() && defined.isEmpty() && notDefined.isEmpty() && overridden.isEmpty()) {
            return false;
        }

        // found records whether a presence test was met; in passOnAny mode one satisfied defined
        // or notDefined property is enough and the loop stops early, while otherwise any unmet one
        // fails at once.
        boolean found = false;

        for (Property<?> p : defined) {
            if (!target.contains(p)) {
                if (!passOnAny) {
                    return false;
                }
            } else {
                found = true;
                if (passOnAny) {
                    break;
                }
            }
        }

        for (Property<?> p : notDefined) {
            if (target.contains(p)) {
                if (!passOnAny) {
                    return false;
                }
            } else {
                found = true;
                if (passOnAny) {
                    break;
                }
            }
        }

        // Goes on to the overridden checks when there were no presence tests or one was met.
        // Example with passOnAny: defined {A, B} and a target having only B skips A, B sets found,
        // and evaluation continues.
        if (defined.isEmpty() && notDefined.isEmpty() || found) {
            // Reset so the overridden rule is judged on its own: with any overridden entries, at
            // least one must be extended, which the check after the loop enforces in passOnAny
            // mode.
            found = false;
            for (Property<?> p : overridden) {
                if (!target.isExtended(p)) {
                    if (!passOnAny) {
                        return false;
                    }
                } else {
                    found = true;
                    if (passOnAny) {
                        break;
                    }
                }
            }

            if (!overridden.isEmpty() && !found) {
                return false;
            }
        } else {
            return false;
        }

        // Every required comparison must pass regardless of passOnAny.
        for (SubPropertyCondition c : andConds) {
            if (!c.check(target)) {
                return false;
            }
        }

        for (SubPropertyCondition c : orConds) {
            if (c.check(target)) {
                return true;
            }
        }

        // One passing optional comparison suffices; with none configured this returns true, so
        // only the required checks count.
        return orConds.isEmpty();
    }

    /**
     * @deprecated use {@link #requiredProperty(Property, Object, ComparisonOperator)}
     */
    @Deprecated
    public PropertyCondition requiredProperty(String property, Object value, ComparisonOperator op) {
        andConds.add(new SubPropertyCondition(getAlarmProperty(property), value, op));

        return this;
    }

    /**
     * Requires that property {@code op} value to pass this condition.
     *
     * @param property the property to check
     * @param value    what the property is compared to
     * @param op       the comparison to perform
     * @param <T>      the type of {@code value}
     * @return this for method chaining
     */
    public <T> PropertyCondition requiredProperty(Property<?> property, T value, ComparisonOperator op) {
        andConds.add(new SubPropertyCondition(property, value, op));

        return this;
    }

    /**
     * @deprecated use {@link #optionalProperty(Property, Object, ComparisonOperator)}
     */
    @Deprecated
    public PropertyCondition optionalProperty(String property, Object value, ComparisonOperator op) {
        orConds.add(new SubPropertyCondition(getAlarmProperty(property), value, op));

        return this;
    }

    /**
     * Add an optional property condition. If any optional conditions are set, at least one of them must pass.
     *
     * @param property the property to check
     * @param value    what the property is compared to
     * @param op       the comparison to perform
     * @param <T>      the type of {@code value}, inferred from {@code property}
     * @return this for method chaining
     */
    public <T> PropertyCondition optionalProperty(Property<T> property, T value, ComparisonOperator op) {
        orConds.add(new SubPropertyCondition(property, value, op));

        return this;
    }

    /**
     * Resolves names for the deprecated String overloads only; unlike GsonAdapter.locate it
     * consults the alarm property directory rather than a PropertyResolver, falling back to an
     * Object-typed BasicProperty.
     */
    protected Property<?> getAlarmProperty(String propName) {
        Property<?> prop = WellKnownAlarmPropertyDirectory.get(propName);
        if (prop == null) {
            prop = new BasicProperty<>(propName, Object.class);
        }
        return prop;
    }

    public PropertyCondition defined(Property<?> property) {
        defined.add(property);

        return this;
    }

    /**
     * The name is wrapped by BasicProperty.of without any lookup in a resolver or directory.
     */
    public PropertyCondition defined(String property) {
        return defined(BasicProperty.of(property));
    }

    public PropertyCondition notDefined(Property<?> property) {
        notDefined.add(property);

        return this;
    }

    public PropertyCondition notDefined(String property) {
        return notDefined(BasicProperty.of(property));
    }

    /**
     * Set to return true if any of the properties match the condition.
     *
     * @param value true if only one property needs to pass the {@link #passes(PropertySet)}
     */
    public void setPassOnAny(boolean value) {
        passOnAny = value;
    }

    public PropertyCondition overridden(Property<?> property) {
        overridden.add(property);

        return this;
    }

    /**
     * Builds an Object-typed BasicProperty directly, unlike the String overloads of defined and
     * notDefined, which use BasicProperty.of.
     */
    public PropertyCondition overridden(String property) {
        overridden.add(new BasicProperty<>(property, Object.class));

        return this;
    }

    /**
     * Replaces the tree; when the root is Or and its first child is an And, that child's
     * comparison and state leaves are also appended to the flat lists, matching the shape
     * mapToGroupCondition builds, so equals sees them. Nested groups inside that And and all later
     * Or children are not copied, and the flat lists are not cleared first, so repeated calls
     * accumulate entries.
     */
    public PropertyCondition setGroupCondition(GroupPropertyCondition condition) {
        groupPropertyCondition = condition;

        if (condition != null && condition.conditions.length > 0) {
            GroupConditionOperator op = condition.op;
            GroupCondition firstCondition = condition.conditions[0];

            if (op == GroupConditionOperator.Or &&
                (firstCondition instanceof GroupPropertyCondition) &&
                ((GroupPropertyCondition) firstCondition).op == GroupConditionOperator.And
            ) {
                for (GroupCondition andCondition : ((GroupPropertyCondition) firstCondition).conditions) {
                    if (andCondition instanceof SubPropertyCondition) {
                        andConds.add((SubPropertyCondition) andCondition);
                    }

                    if (andCondition instanceof PropertyStateCondition stateCondition) {
                        switch (stateCondition.op) {
                            case Defined -> defined(stateCondition.property);
                            case Not_Defined -> notDefined(stateCondition.property);
                            case Overridden -> overridden(stateCondition.property);
                        }
                    }
                }
            }
        }


        return this;
    }

    public void applyVersion(Version version) {
        this.version = version;
    }

    public @Nullable Version getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Compares the flat collections and the tree but not passOnAny or version, so conditions
        // differing only in those are equal.
        PropertyCondition that = (PropertyCondition) o;
        return andConds.equals(that.andConds)
            && orConds.equals(that.orConds)
            && defined.equals(that.defined)
            && notDefined.equals(that.notDefined)
            && overridden.equals(that.overridden)
            && Objects.equals(groupPropertyCondition, that.groupPropertyCondition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(andConds, orConds, defined, notDefined, overridden, groupPropertyCondition);
    }

}
