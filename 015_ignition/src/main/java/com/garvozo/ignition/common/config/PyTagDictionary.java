/*
 * Converts tag configuration between Java property sets and Jython dictionaries so scripts can
 * read and build tags. In one direction, Builder fills a dictionary from individual setters, from
 * browse results or from a PropertySet, and processElement turns nested sets, child tag lists,
 * alarms, permissions and event scripts into nested dictionaries and lists. In the other
 * direction, toTagConfiguration strips identity keys, round-trips the remaining entries through
 * Gson into a BoundPropertySet, and recursively attaches child tags found under the tags key.
 */
package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.common.tags.config.properties.EncodingProps;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyTuple;

/**
 * A special subclass of PyDictionary, that acts both as an internal Dictionary and as a map, for tag configuration properties.
 *
 */
public class PyTagDictionary extends PyDictionary {

    /** Fills a PyTagDictionary with tag properties. */
    public static class Builder {

        /**
         * Every setter and build method writes into this one dictionary and returns it, so values
         * from one Builder accumulate and each build call hands back this same instance.
         */
        PyTagDictionary ret = new PyTagDictionary();

        public Builder() {}

        public Builder setTagPath(TagPath path) {
            ret.put(Py.java2py(WellKnownTagProps.Path.getName()), Py.java2py(path));
            return this;
        }

        public Builder setTagName(String name) {
            ret.put(Py.java2py(WellKnownTagProps.Name.getName()), Py.java2py(name));
            return this;
        }

        public Builder setTagType(TagObjectType tagObjectType) {
            ret.put(Py.java2py(WellKnownTagProps.TagType.getName()), Py.java2py(tagObjectType));
            return this;
        }

        public Builder setId(NodeId tagId) {
            ret.put(Py.java2py(RuntimeTagProps.Id.getName()), Py.java2py(tagId));
            return this;
        }

        /**
         * Puts the base keys from the browse node first, then adds keys that depend on the object
         * type, then merges in any extended info through processElement.
         */
        public PyTagDictionary buildFromBrowseInfo(TagPath path, NodeDescription browseInfo) {
            ret.put(Py.java2py(WellKnownTagProps.Name.getName()), Py.java2py(browseInfo.getName()));
            ret.put(Py.java2py("fullPath"), Py.java2py(path));
            ret.put(Py.java2py("hasChildren"), Py.java2py(browseInfo.hasChildren()));
            ret.put(Py.java2py(WellKnownTagProps.TagType.getName()), Py.java2py(browseInfo.getObjectType()));

            // Only atomic tags get data type, format, value source, current value and attribute
            // ids; UDT types and instances store the subtype id as their type id instead, and any
            // other object type keeps just the four base keys.
            if (TagObjectType.AtomicTag == browseInfo.getObjectType()) {
                ret.put(Py.java2py(WellKnownTagProps.DataType.getName()), Py.java2py(browseInfo.getDataType()));
                ret.put(Py.java2py(WellKnownTagProps.FormatString.getName()), Py.java2py(browseInfo.getDisplayFormat()));
                ret.put(Py.java2py(WellKnownTagProps.ValueSource.getName()), Py.java2py(browseInfo.getSubTypeId()));
                ret.put(Py.java2py(WellKnownTagProps.Value.getName()), Py.java2py(browseInfo.getCurrentValue()));
                // Attributes are reduced to their ids and collected into a set, so a repeated id
                // appears once.
                ret.put(Py.java2py("attributes"), Py.java2py(browseInfo
                    .getAttributes()
                    .stream()
                    .map(NodeAttribute::getId)
                    .collect(Collectors.toSet())));
            } else if (TagObjectType.UdtType == browseInfo.getObjectType()
                || TagObjectType.UdtInstance == browseInfo.getObjectType()) {
                ret.put(Py.java2py(WellKnownTagProps.TypeId.getName()), Py.java2py(browseInfo.getSubTypeId()));
                ret.put(Py.java2py(WellKnownTagProps.Value.getName()), Py.java2py(browseInfo.getCurrentValue()));
            }

            // now process any extended browse info....

            if (browseInfo.getExtendedInfo() != null) {
                PyTagDictionary.processElement(ret, browseInfo.getExtendedInfo());
            }
            return ret;
        }

        /**
         * Processes and returns a PyTagDictionary from the given PropertySet.
         *
         * @return a {@link PyTagDictionary} representing the given {@link PropertySet}.
         */
        public PyTagDictionary build(PropertySet props) {
            PyTagDictionary ret = this.ret;
            // Each value of props is added on top of whatever the setters already put in the
            // dictionary.
            PyTagDictionary.processElement(this.ret, props);
            return this.ret;
        }
    }

    /**
     * Shared Gson from TagGson.create, used to serialize the incoming map and read it back as a
     * BoundPropertySet.
     */
    private static Gson gson = TagGson.create();

    /**
     * Convert a Python dictionary
     *
     * @param dict The dictionary to convert
     * @return A TagConfiguration object for the given dictionary
     * @throws Exception If there isn't enough information in the dict to construct a TagConfiguration object.
     */
    public static TagConfiguration toTagConfiguration(Map dict) throws Exception {
        // Both entries are cast directly, so the map must hold a TagPath and a TagObjectType under
        // these names, or nothing, which gives null; any other type throws ClassCastException.
        TagPath tagPath = (TagPath) dict.get(WellKnownTagProps.Path.getName());
        TagObjectType tagType = (TagObjectType) dict.get(WellKnownTagProps.TagType.getName());

        // If the tag is a UDT, then tagPath needs the udt separator
        if (tagType == TagObjectType.UdtType) {
            // A UDT definition has its path rewritten by makeTypePath, while every other tag type
            // keeps the path as given.
            tagPath = TagConstants.makeTypePath(tagPath);
        }

        // Now convert the rest of the map to a PropertySet based object
        List<String> discardProps = Arrays.asList(WellKnownTagProps.Path.getName(), RuntimeTagProps.Id.getName(), EncodingProps.Tags.getName(), "allowNew");
        Map<String, Object> propsMap = new HashMap<>();
        for (Object key : dict.keySet()) {
            if (!discardProps.contains(key)) {
                propsMap.put((String) key, dict.get(key));
            }
        }
        // Writing to JSON and parsing it back lets the tag Gson adapters turn loose script values
        // into typed properties.
        String jsonStr = gson.toJson(propsMap);
        BoundPropertySet props = gson.fromJson(jsonStr, BoundPropertySet.class);


        TagConfiguration currentEdit = BasicTagConfiguration.createEdit(tagPath, props);

        // Now add an sub tags, if there are any in the map
        if (dict.keySet().contains(EncodingProps.Tags.getName())) {
            // Children are read only when this value is a PyTagList; any other list passes the
            // cast but is skipped, and a non-List value throws ClassCastException.
            List<?> childTags = (List<?>) dict.get(EncodingProps.Tags.getName());
            if (childTags instanceof PyTagList) {
                for (Object d : childTags) {
                    if (d instanceof PyTagDictionary) {
                        // A PyTagDictionary child converts itself through this same method, so its
                        // own path entry, not this tag's path, decides where it lands.
                        currentEdit.addChild(((PyTagDictionary) d).toTagConfiguration());
                    } else if (d.getClass() == PyDictionary.class || d.getClass() == PyList.class || d.getClass() == PyTuple.class) {
                        // Using the JSONObject not for JSON reasons, but because it knows how to read Python objects from Jython.
                        String childJsonStr = JSONObject.valueToString(d);

                        // Plain dictionaries, lists and tuples, matched by exact class only, are
                        // rendered to JSON text by JSONObject and parsed into properties; the
                        // child must have a name, and its path becomes that name under this tag's
                        // path.
                        BoundPropertySet childProps = gson.fromJson(childJsonStr, BoundPropertySet.class);
                        String childTagName = childProps.get(WellKnownTagProps.Name);
                        if (childTagName != null) {
                            TagPath childPath = tagPath.getChildPath(childTagName);
                            currentEdit.addChild(BasicTagConfiguration.createEdit(childPath, childProps));
                        } else {
                            throw new IllegalArgumentException("Tag property 'name' is missing");
                        }
                    } else {
                        // Any other child object, including a subclass of the accepted Python
                        // types, stops the whole conversion here.
                        throw new IllegalArgumentException("Python object can only be a dictionary, list, or tuple");
                    }
                }
            }
        }

        return currentEdit;
    }

    public TagConfiguration toTagConfiguration() throws Exception {
        return toTagConfiguration(this);
    }

    /**
     * Convenience function for iterating a list of BasicTagConfigs and adding them to a PyList.
     */
    private static PyList processTagList(List<? extends TagConfiguration> tagList) {
        // Each child configuration becomes its own plain PyDictionary filled by processElement, so
        // nested tag lists are converted recursively to any depth.
        PyList pyTagsList = new PyList();
        // make it a list
        for (TagConfiguration config : tagList) {
            PyDictionary tagDict = new PyDictionary();
            processElement(tagDict, config);
            pyTagsList.add(tagDict);
        }
        return pyTagsList;
    }

    /**
     * Stores each property value under its property name using the first matching case; the tags
     * property is matched by identity before its value type is examined, and qualified values are
     * checked before nested property sets.
     */
    private static void processElement(final PyDictionary parentDictionary, final PropertySet props) {
        for (PropertyValue pv : props.getValues()) {
            String key = pv.getProperty().getName();
            Object value = pv.getValue();

            if (pv.getProperty().equals(EncodingProps.Tags)) {
                PyList tagsList = processTagList((List<? extends TagConfiguration>) value);
                parentDictionary.put(key, tagsList);
            } else if (value instanceof QualifiedValue) {
                QualifiedValue qv = (QualifiedValue) value;
                // Only the inner value is kept, so the quality and timestamp of a QualifiedValue
                // are dropped.
                parentDictionary.put(pv.getProperty().getName(), Py.java2py(qv.getValue()));
            } else if (value instanceof PropertySet) {
                PropertySet ps = (PropertySet) value;
                PyDictionary dict = new PyDictionary();
                processElement(dict, ps);
                parentDictionary.put(key, dict);
            }

            // special cases for known types
            else if (value instanceof AlarmConfiguration) {
                // Alarms become a list with one dictionary per definition, stored under the
                // well-known alarms name rather than this property's own name.
                AlarmConfiguration config = (AlarmConfiguration) value;
                PyList defList = new PyList();
                for (AlarmDefinition def : config.getDefinitions()) {
                    PyDictionary defDict = new PyDictionary();
                    for (Property<?> prop : def.getProperties()) {
                        // A bound property is stored as a small dictionary holding the bind type's
                        // enum name and its string form; an unbound one keeps its plain value.
                        if (def.isPropertyBound(prop)) {
                            PyDictionary boundDict = new PyDictionary();
                            BoundAlarmProperty bp = def.getBoundProperty(prop);
                            boundDict.put(Py.java2py("bindType"), Py.java2py(bp.getBindType().name()));
                            boundDict.put(Py.java2py("value"), Py.java2py(bp.getStringRepresentation()));
                            defDict.put(Py.java2py(prop.getName()), boundDict);
                        } else {
                            defDict.put(Py.java2py(prop.getName()), Py.java2py(def.get(prop)));
                        }

                    }
                    defList.add(defDict);
                }
                parentDictionary.put(Py.java2py(WellKnownTagProps.Alarms.getName()), defList);
            } else if (value instanceof TagPermissionsModel) {
                TagPermissionsModel permissions = (TagPermissionsModel) value;
                PyList permList = new PyList();
                for (Map.Entry<TagPermissionsModel.ZoneRole, Boolean> entry : permissions.getAccessMap().entrySet()) {
                    PyDictionary dict = new PyDictionary();
                    dict.put(Py.java2py("role"), Py.java2py(entry.getKey().getRole()));
                    // Zone is added only when non-blank, so an entry whose zone is empty or
                    // whitespace carries just role and writeAccess.
                    if (!StringUtils.isBlank(entry.getKey().getZone())) {
                        dict.put(Py.java2py("zone"), Py.java2py(entry.getKey().getZone()));
                    }
                    dict.put(Py.java2py("writeAccess"), Py.java2py(entry.getValue()));
                    permList.add(dict);
                }
                // Permissions, like event scripts below, go under the well-known key rather than
                // the property's own name.
                parentDictionary.put(WellKnownTagProps.PermissionModel.getName(), permList);
            } else if (value instanceof TagEventScripts) {
                TagEventScripts scripts = (TagEventScripts) value;
                PyList scriptsList = new PyList();
                for (String id : scripts.getDefinedEvents()) {
                    PyDictionary dict = new PyDictionary();
                    dict.put(Py.java2py("eventid"), Py.java2py(id));
                    dict.put(Py.java2py("script"), Py.java2py(scripts.get(id)));
                    // enabled is written only as False for disabled events; an enabled event has
                    // no enabled key at all.
                    if (!scripts.isEventEnabled(id)) {
                        dict.put(Py.java2py("enabled"), Py.java2py(Boolean.FALSE));
                    }
                    scriptsList.add(dict);
                }
                parentDictionary.put(WellKnownTagProps.EventScripts.getName(), scriptsList);
            } else {
                parentDictionary.put(Py.java2py(key), Py.java2py(value));
            }
        }
    }
}
