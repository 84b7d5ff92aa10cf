/*
 * Tests a path against a list of sub-conditions and passes when any one of them matches. Each
 * added path becomes one of two matchers, chosen by its text. A path containing an asterisk
 * becomes a wildcard matcher that builds a SimplePatternSearcher on first use. Any other path
 * becomes an exact-equality matcher. The nested Gson adapter reads a JSON string or array of
 * strings through a caller-supplied parser. It writes a single-path condition back as a bare
 * string and any other count as an array.
 */
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Match values against list of simple wildcard expressions
 */
public class PathCondition<T extends Path> implements Condition<T> {
    private static final long serialVersionUID = 6087522403008734806L;

    /**
     * Kept in insertion order. passes tests the entries in that order, and equals compares them as
     * a list, so the same paths in a different order are unequal.
     */
    private final List<SubPathCondition<T>> paths = new ArrayList<>();

    public PathCondition() {
    }

    /**
     * A null array leaves the list empty, and an empty condition fails every value.
     */
    public PathCondition(T... values) {
        if (values != null) {
            for (T p : values) addPath(p);
        }
    }

    /**
     * Duplicates are kept, and returning this lets calls be chained.
     */
    public PathCondition<T> addPath(T value) {
        paths.add(SubPathCondition.create(value));
        return this;
    }

    @Override
    public boolean passes(T value) {
        // With no paths the loop never runs, so every value fails.
        for (SubPathCondition<T> spc : paths) {
            if (spc.passes(value)) return true;
        }
        return false;
    }

    public List<SubPathCondition<T>> getPaths() {
        return paths;
    }

    @Override
    public boolean equals( Object o ) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PathCondition<?> that = (PathCondition<?>) o;
        return Objects.equals(paths, that.paths);
    }

    @Override
    public int hashCode() {
        return Objects.hash(paths);
    }

    @Override
    public String toString() {
        return String.format("matches_any %s", paths);
    }

    /**
     * Matches a single exact path. A null value only passes if this path is null or empty.
     */
    public static class SubPathCondition<P extends Path> implements Condition<P> {
        private static final long serialVersionUID = -5395294435549150756L;
        P path;

        private SubPathCondition(P path) {
            this.path = path;
        }

        public static <P extends Path> SubPathCondition<P> create(P path) {
            if (path.toString().contains("*")){
                return new WildcardSubPath<>(path);
            }
            return new SubPathCondition<>(path);
        }

        public P getPath() {
            return path;
        }

        @Override
        public boolean passes(P value) {
            // A null value passes only when this path is null or has zero length. Any other value
            // is judged by the path's own equals.
            if (value == null) {
                return path == null || path.getPathLength() == 0;
            } else {
                return path.equals(value);
            }
        }

        @Override
        public boolean equals( Object o ) {
            if (this == o) return true;
            // Compares exact classes, so a wildcard matcher and an exact matcher built on the same
            // path are never equal.
            if (o == null || getClass() != o.getClass()) return false;
            SubPathCondition<?> that = (SubPathCondition<?>) o;
            return Objects.equals(path, that.path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(path);
        }

        @Override
        public String toString() {
            return path.toString();
        }

    }

    /**
     * Matches the text of a value against this path's text used as a pattern.
     */
    protected static class WildcardSubPath<P extends Path> extends SubPathCondition<P>{
        String str;
        /**
         * Transient, so Java serialization skips it, and passes rebuilds it from str when it is
         * first needed.
         */
        transient SimplePatternSearcher pattern;
        protected WildcardSubPath(P path) {
            super( path );
            this.str = path == null?null:path.toString();
        }

        @Override
        public boolean passes(P value) {
            // A null or zero-length value matches only when the pattern text is null. A null
            // pattern text matches nothing else.
            if (value == null || value.getPathLength() == 0) return str == null;
            if (str == null) return false;
            if (pattern == null) pattern = new SimplePatternSearcher(str);
            return pattern.matches(value.toString());
        }

    }

    public static class GsonAdapter<T extends Path> implements
            JsonSerializer<PathCondition<T>>, JsonDeserializer<PathCondition<T>> {

        /**
         * Turns each JSON string into the concrete path type.
         */
        Function<String, T> parser;

        public GsonAdapter(Function<String, T> parser){
            this.parser = parser;
        }

        @Override
        public PathCondition deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {
            PathCondition<T> condition = new PathCondition<>();
            // Accepts either an array such as ["a","b*"], giving two paths, or a bare string such
            // as "a", giving one.
            if (jsonElement.isJsonArray()){
                jsonElement.getAsJsonArray().iterator().forEachRemaining(e->deserializeCondition( e, condition));
            } else {
                deserializeCondition( jsonElement, condition );
            }
            return condition;
        }

        protected void deserializeCondition(JsonElement primative, PathCondition<T> condition){
            // Each element is read as a string, parsed, and then passed to addPath, so a string
            // containing an asterisk becomes a wildcard matcher.
            condition.addPath(parser.apply(primative.getAsString()));
        }

        @Override
        public JsonElement serialize(PathCondition<T> pathCondition, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonElement ret;
            // Exactly one path is written as a bare string, which deserialize reads back the same
            // way. Zero or several paths are written as an array, so an empty condition becomes
            // [].
            if (pathCondition.getPaths().size() == 1){
                ret = serializeCondition( pathCondition.getPaths().get(0) );
            } else {
                JsonArray arry = new JsonArray();
                pathCondition.getPaths().forEach(c->arry.add(serializeCondition( c )));
                ret = arry;
            }
            return ret;
        }

        protected JsonElement serializeCondition(SubPathCondition condition){
            // Writes the path's text, which for a wildcard path is the pattern itself.
            return new JsonPrimitive(condition.getPath().toString());
        }
    }

}
