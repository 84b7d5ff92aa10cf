/*
 * Describes a script run on tag changes: its name, the tag paths it watches, its source, an
 * enabled flag and the change types it reacts to. Accessors synchronize on the instance. The
 * nested Serializer writes paths, change types and the enabled flag as resource attributes and
 * rebuilds an instance from them. Name and source are not among those attributes, so a decoded
 * instance has an empty name and empty source. Ordering compares names first, then the paths
 * joined by newlines.
 */
package com.garvozo.ignition.common.script;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceAttributeSerializer;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.util.FilteredTagChangeListener;
import com.garvozo.ignition.common.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;

public class TagChangeScript implements Comparable<TagChangeScript> {

    private String name;
    private List<String> paths;
    private String script;
    private boolean enabled = true;
    /**
     * Starts with every change type, so a script with no filter set reacts to all of them.
     */
    private EnumSet<FilteredTagChangeListener.TagChangeType> changeTypes =
        EnumSet.allOf(FilteredTagChangeListener.TagChangeType.class);

    @SuppressWarnings("unused")
    @Deprecated
    public TagChangeScript() {
    }

    /**
     * The single path serves as both the name and the only watched path.
     */
    public TagChangeScript(String path, String script) {
        this(path, Lists.newArrayList(path), script);
    }

    public TagChangeScript(String name) {
        this(name, new ArrayList<>(), "");
    }

    public TagChangeScript(String name, List<String> paths, String script) {
        this.name = name;
        this.paths = paths;
        this.script = script;
    }

    /**
     * Paths are copied into a new list, while the change-type set is taken as the same object the
     * source returns.
     */
    public TagChangeScript(TagChangeScript copy) {
        this.name = copy.getName();
        this.paths = Lists.newArrayList(copy.getPaths());
        this.script = copy.getScript();
        this.enabled = copy.isEnabled();
        this.changeTypes = copy.getChangeTypes();
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized List<String> getPaths() {
        return paths;
    }

    public synchronized void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public synchronized String getScript() {
        return script;
    }

    public synchronized void setScript(String script) {
        this.script = script;
    }

    public synchronized EnumSet<FilteredTagChangeListener.TagChangeType> getChangeTypes() {
        return changeTypes;
    }

    public synchronized void setChangeTypes(EnumSet<FilteredTagChangeListener.TagChangeType> changeTypes) {
        this.changeTypes = changeTypes;
    }

    /**
     * For example, paths ["a/b", "c"] give "a/b\nc". This string breaks ties in ordering.
     */
    public String getPathsFlattened() {
        return String.join("\n", getPaths());
    }

    /**
     * Names are compared with TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER; when names tie, the
     * flattened paths decide.
     */
    private static final Comparator<TagChangeScript> COMPARATOR =
        Comparator.comparing(TagChangeScript::getName, TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER)
            .thenComparing(TagChangeScript::getPathsFlattened);

    @Override
    public int compareTo(@NonNull TagChangeScript o) {
        return COMPARATOR.compare(this, o);
    }

    public static class Serializer implements ResourceAttributeSerializer<TagChangeScript> {

        private static final String PATHS_KEY = "paths";
        private static final String CHANGE_TYPES_KEY = "changeTypes";
        private static final String ENABLED_KEY = "enabled";

        @Override
        public Consumer<ResourceBuilder> encodeToResource(TagChangeScript tcs) {
            // Returns a deferred writer, so the script's values are read when the builder applies
            // it, not when this method is called.
            return p -> {
                JsonArray paths = new JsonArray();
                tcs.getPaths().forEach(paths::add);
                p.putAttribute(PATHS_KEY, paths);

                JsonArray changeTypes = new JsonArray();
                // Each change type is stored by its enum constant name, which decodeFromResource
                // turns back into a constant with valueOf.
                tcs.getChangeTypes().forEach(ct -> changeTypes.add(ct.name()));
                p.putAttribute(CHANGE_TYPES_KEY, changeTypes);

                p.putAttribute(ENABLED_KEY, tcs.isEnabled());
            };
        }

        @Override
        public TagChangeScript decodeFromResource(Resource resource) {
            // Absent attributes keep these defaults: an empty name, no paths, empty source and all
            // change types.
            TagChangeScript tcs = new TagChangeScript("");

            resource.getAttribute(PATHS_KEY)
                .map(JsonElement::getAsJsonArray)
                .ifPresent(paths -> {
                    List<String> pathsList = new ArrayList<>();
                    paths.forEach(p -> pathsList.add(p.getAsString()));
                    tcs.setPaths(pathsList);
                });

            resource.getAttribute(CHANGE_TYPES_KEY)
                .map(JsonElement::getAsJsonArray)
                .ifPresent(changeTypes -> {
                    EnumSet<FilteredTagChangeListener.TagChangeType> changeTypesSet =
                        EnumSet.noneOf(FilteredTagChangeListener.TagChangeType.class);
                    // A name that matches no constant makes valueOf throw
                    // IllegalArgumentException, which fails the whole decode. An empty array
                    // yields an empty set.
                    changeTypes.forEach(ct -> changeTypesSet.add(
                        FilteredTagChangeListener.TagChangeType.valueOf(ct.getAsString())));
                    tcs.setChangeTypes(changeTypesSet);
                });

            // The flag is read through ResourceUtil.isEnabled rather than directly from
            // ENABLED_KEY.
            tcs.setEnabled(ResourceUtil.isEnabled(resource));

            return tcs;
        }
    }

}
