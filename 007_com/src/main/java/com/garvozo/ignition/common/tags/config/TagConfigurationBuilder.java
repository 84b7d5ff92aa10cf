/*
 * Builds a TagConfiguration fluently: the setters write straight into one BasicTagConfiguration,
 * while member builders collect nested child configurations that are attached only when build
 * runs. Member paths are walked one component at a time, creating a chain of
 * MemberTagConfigurationBuilder instances whose close returns to the parent. build recurses
 * through every member builder, so each child is fully built before it is added to its parent's
 * configuration.
 */
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A builder class used to help with building TagConfigurations
 */
public class TagConfigurationBuilder {
    TagConfiguration
        ret;
    /**
     * Keyed by the lowercased member name, so Motor and motor resolve to the same builder, which
     * keeps the casing of the first name seen.
     */
    Map<String, MemberTagConfigurationBuilder> memberBuilders = new HashMap<>();

    public TagConfigurationBuilder(){
        ret = new BasicTagConfiguration(null, false);
    }

    public static TagConfigurationBuilder newBuilder() {
        return new TagConfigurationBuilder();
    }

    public TagConfigurationBuilder name(String name) {
        ret.set(WellKnownTagProps.Name, name);
        return this;
    }

    public TagConfigurationBuilder path(String path) {
        //Path can be blank
        if(!StringUtils.isBlank(path)) {
            // A null or blank path leaves any existing Path untouched; otherwise the string is
            // parsed into a tag path and stored.
            ret.set(WellKnownTagProps.Path, TagPathParser.parseSafe(path));
        }
        return this;
    }

    public TagConfigurationBuilder fullPath(String path){
        // The last component becomes the Name and the parsed path's string form becomes the Path,
        // e.g. for a/b/c the name is c.
        StringPath p = StringPath.parse(path);
        name(p.getLastPathComponent());
        path(p == null ? null : p.toString());
        return this;
    }

    public TagConfigurationBuilder tagType(TagType type){
        return this;
    }

    public TagConfigurationBuilder tagType(String typeId){
        // The type id is stored in the ValueSource property.
        ret.set(WellKnownTagProps.ValueSource, typeId);
        return this;
    }

    public TagConfigurationBuilder dataType(DataType type){
        ret.set(WellKnownTagProps.DataType, type);
        return this;
    }

    public TagConfigurationBuilder property(Property<?> prop, Object value) {
        // The value is coerced to the property's type before it is stored, unlike properties,
        // which copies values as they are.
        ret.set(new PropertyValue(prop, PropertyUtils.coerce(prop, value)));
        return this;
    }

    public TagConfigurationBuilder properties(PropertySet props) {
        // Copies each property value of the given set, overwriting any value already held for the
        // same property.
        for (Property p : props.getProperties()) {
            ret.set(new PropertyValue(p, props.get(p)));
        }
        return this;
    }

    public TagConfigurationBuilder parameter(String name, String value) {
        // Creates the Parameters set on first use, then stores the parameter as a String-typed
        // property with the given name.
        BoundPropertySet params = ret.get(WellKnownTagProps.Parameters);
        if (params == null) {
            params = new BasicBoundPropertySet();
            ret.set(WellKnownTagProps.Parameters, params);
        }
        params.set(new BasicProperty(name, String.class), value);
        return this;
    }

    public MemberTagConfigurationBuilder member(String fullPath){
        // Resolves each path component in turn, starting from this builder's members and creating
        // missing builders, so a/b returns the builder for b nested under a. The path must have at
        // least one component.
        StringPath sp = StringPath.parse(fullPath);

        MemberTagConfigurationBuilder b = _member(sp.getPathComponent(0));
        for(int i = 1; i < sp.getPathLength(); i++){
            b = b._member(sp.getPathComponent(i));
        }
        return b;
    }

    protected MemberTagConfigurationBuilder _member(String name){
        // Only the lookup key is lowercased; a new builder gets the name exactly as given.
        String key = name.toLowerCase();
        MemberTagConfigurationBuilder b = memberBuilders.get(key);
        if(b == null){
            b = new MemberTagConfigurationBuilder(this, name);
            memberBuilders.put(key, b);
        }
        return b;
    }

    public TagConfigurationBuilder member(String fullPath, TagConfiguration memberConfig){
        // Only the member config's properties are copied, not its children. This builder is
        // returned, not the member, so chaining continues at this level.
        TagConfigurationBuilder b = member(fullPath);
        b.properties(memberConfig);
        return this;
    }

    public TagConfigurationBuilder alarm(AlarmDefinition alarm){
        // The alarm configuration is created on the first alarm, then each definition is appended
        // to it.
        AlarmConfiguration c = ret.get(WellKnownTagProps.Alarms);
        if(c == null){
            c = new BasicAlarmConfiguration();
            ret.set(WellKnownTagProps.Alarms, c);
        }
        c.add(alarm);
        return this;
    }

    public TagConfiguration build() {
        // Member configurations are built recursively and attached as children in HashMap
        // iteration order, which is not the order in which members were added.
        for (TagConfigurationBuilder b : memberBuilders.values()) {
            ret.addChild(b.build());
        }
        return ret;
    }

    public static class MemberTagConfigurationBuilder extends TagConfigurationBuilder {
        TagConfigurationBuilder parent;

        public MemberTagConfigurationBuilder(TagConfigurationBuilder parent, String name){
            this.parent = parent;
            // Sets the member's Name through the inherited setter and leaves its Path unset.
            name(name);
        }

        public TagConfigurationBuilder close(){
            // Returns the parent builder, so a chain can step back up a level after configuring a
            // member.
            return parent;
        }
    }
}
