/*
 * Passes a tag path when any of its stored path conditions matches it, and fails when none are
 * stored. Each added path becomes either an exact matcher, compared component by component
 * ignoring case, or a wildcard matcher when its text holds an asterisk. Both matcher classes are
 * inner, non-static classes, so they are created through an instance of this condition. The Gson
 * adapter writes each path as its string and reads strings back through the tag path parser and
 * addPath, so the exact or wildcard choice is made again on every read.
 */
package com.garvozo.ignition.common.tags.query.conditions;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Passes if any of the internal path conditions pass.
 */
public class TagPathWithoutSourceCondition implements Condition<TagPath> {

    List<SubPathCondition> paths = new ArrayList<>();

    public void addPath(TagPath path) {
        // Converts to a StringPath first, so both overloads go through create.
        addPath(StringPath.from(path));
    }
    public void addPath(StringPath path) {
        paths.add(create(path));
    }

    public List<SubPathCondition> getPaths() {
        return paths;
    }

    @Override
    public boolean passes(TagPath value) {
        for (SubPathCondition p : paths) {
            if (p.passes(value)) {
                return true;
            }
        }
        return false;
    }

    protected SubPathCondition create(StringPath path) {
        if (path.toString().contains("*"))
            return new WildcardSubPath(path);
        else
            return new SubPathCondition(path);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TagPathWithoutSourceCondition condition = (TagPathWithoutSourceCondition) o;
        return Objects.equals(paths, condition.paths);
    }

    @Override
    public int hashCode() {
        return Objects.hash(paths);
    }

    public class SubPathCondition implements Condition<TagPath> {

        StringPath path;

        private SubPathCondition(StringPath path) {
            this.path = path;
        }

        public StringPath getPath() {
            return path;
        }

        @Override
        public boolean passes(TagPath value) {
            // A null tested path passes only when this condition's path is null or has no
            // components.
            if (value == null) {
                // Pass if the condition path is empty
                return path == null || path.getPathLength() == 0;
            } else {
                return pathsEqual(path, value);
            }
        }

        /**
         * Paths of different lengths never match; otherwise every component must be equal ignoring
         * case, so "Folder/Tag" matches "folder/TAG" but not "Folder/Tag/Sub".
         */
        protected boolean pathsEqual(Path first, Path second) {
            if (first.getPathLength() != second.getPathLength()) {
                return false;
            }

            for (int i = 0; i < first.getPathLength(); i++) {
                if (!first.getPathComponent(i).equalsIgnoreCase(second.getPathComponent(i))) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public String toString() {
            return path.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SubPathCondition that = (SubPathCondition) o;
            return Objects.equals(path, that.path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(path);
        }
    }

    protected class WildcardSubPath extends SubPathCondition {

        String pathString;
        /**
         * Built lazily from pathString on first use and excluded from Java serialization, so it is
         * rebuilt after a condition is read back.
         */
        transient SimplePatternSearcher pattern;

        protected WildcardSubPath(StringPath path) {
            super(path);
            pathString = path == null ? null : path.toString();
        }

        @Override
        public boolean passes(TagPath value) {
            // An empty or null tested path passes only when no pattern text was given.
            if (value == null || value.getPathLength() == 0) {
                // Pass only if there is no condition path
                return pathString == null;
            } else {
                if (pathString == null)
                    return false;

                if (pattern == null) {
                    pattern = new SimplePatternSearcher(pathString);
                }

                // Matches against the tested path's partial string form rather than comparing
                // components.
                return pattern.matches(value.toStringPartial());
            }
        }
    }


    public static class GsonAdapter implements JsonSerializer<TagPathWithoutSourceCondition>,
            JsonDeserializer<TagPathWithoutSourceCondition>
    {
        @Override
        public TagPathWithoutSourceCondition deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {

            TagPathWithoutSourceCondition condition = new TagPathWithoutSourceCondition();

            if (jsonElement.isJsonArray()) {
                jsonElement.getAsJsonArray().iterator().forEachRemaining(e -> deserializeCondition(e, condition));
            } else {
               deserializeCondition(jsonElement, condition);
            }

            return condition;
        }

        protected void deserializeCondition(JsonElement primative,
             TagPathWithoutSourceCondition condition) {

            // Each element must be a JSON primitive, whose string is parsed into a tag path;
            // adding it through addPath(TagPath) reapplies the wildcard check.
            TagPath p = TagPathParser.parseSafe(primative.getAsString());
            condition.addPath(p);
        }

        @Override
        public JsonElement serialize(
                TagPathWithoutSourceCondition condition,
                Type type,
                JsonSerializationContext jsonSerializationContext) {

            JsonElement ret;

            // A single path is written as a bare string, which deserialize reads back as one path;
            // none or several give an array.
            if (condition.getPaths().size() == 1) {
                //simplify
                ret = serializeCondition(condition.getPaths().get(0));
            } else {
                JsonArray arry = new JsonArray();
                condition.getPaths().forEach(c -> {
                    arry.add(serializeCondition(c));
                });
                ret = arry;
            }
            return ret;
        }

        protected JsonElement serializeCondition(SubPathCondition condition) {
            return new JsonPrimitive(condition.getPath().toString());
        }
    }
}
