/*
 * Converts tag configuration data between property sets and Jython dictionaries, in both
 * directions. The Builder fills a single PyTagDictionary from separate setters, from browse
 * results, or recursively from a PropertySet through processElement. processElement walks each
 * property value and turns tags, qualified values, nested sets, alarms, permissions and event
 * scripts into nested Python dictionaries and lists. toTagConfiguration goes the other way: it
 * strips the keys that are not plain properties and round-trips the rest through the tag Gson into
 * a BoundPropertySet. It then builds an edit configuration and attaches children taken from a
 * PyTagList.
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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyTuple;

public class PyTagDictionary extends PyDictionary {

    /**
     * Shared Gson from TagGson, used by the static toTagConfiguration for both the parent map and
     * each plain Python child.
     */
    private static Gson gson = TagGson.create();

    /**
     * Every setter and build method writes into the same ret instance and returns it. Calls made
     * after a build therefore change the dictionary that build already returned.
     */
    public static class Builder {
        PyTagDictionary ret = new PyTagDictionary();

        /**
         * Keys are property names, and values go through Py.java2py. Calling a setter again
         * replaces the earlier entry.
         */
        public Builder setTagPath(TagPath path) {
            ret.put(Py.java2py(WellKnownTagProps.Path.getName()), Py.java2py(path));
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
         * The name, fullPath, hasChildren and tagType keys are always written. Atomic tags also
         * get dataType, valueSource (the sub type id), value and attributes. UDT types and
         * instances get typeId and value instead, and any other object type keeps only the four
         * common keys.
         */
        public PyTagDictionary buildFromBrowseInfo(TagPath path, NodeDescription browseInfo) {
            ret.put(Py.java2py(WellKnownTagProps.Name.getName()), Py.java2py(browseInfo.getName()));
            ret.put(Py.java2py("fullPath"), Py.java2py(path));
            ret.put(Py.java2py("hasChildren"), Py.java2py(browseInfo.hasChildren()));
            ret.put(Py.java2py(WellKnownTagProps.TagType.getName()), Py.java2py(browseInfo.getObjectType()));

            if (TagObjectType.AtomicTag == browseInfo.getObjectType()) {
                ret.put(Py.java2py(WellKnownTagProps.DataType_2.getName()), Py.java2py(browseInfo.getDataType()));
                ret.put(Py.java2py(WellKnownTagProps.ValueSource.getName()), Py.java2py(browseInfo.getSubTypeId()));

                ret.put(Py.java2py(WellKnownTagProps.Value.getName()), Py.java2py(browseInfo.getCurrentValue()));
                ret.put(Py.java2py("attributes"), Py.java2py(browseInfo.getAttributes()));
            } else if (TagObjectType.UdtType == browseInfo.getObjectType() || TagObjectType.UdtInstance == browseInfo.getObjectType()) {
                ret.put(Py.java2py(WellKnownTagProps.TypeId.getName()), Py.java2py(browseInfo.getSubTypeId()));
                ret.put(Py.java2py(WellKnownTagProps.Value.getName()), Py.java2py(browseInfo.getCurrentValue()));
            }
            return ret;
        }

        /**
         * The builder's own dictionary is the root, and processElement adds one entry per value
         * returned by props.getValues().
         */
        public PyTagDictionary build(PropertySet props) {
            ret.processElement(ret, props);
            return ret;
        }
    }

    /**
     * The Path and TagType entries are cast directly. A missing Path gives a null tagPath, and a
     * value of another type throws ClassCastException.
     */
    public static TagConfiguration toTagConfiguration(Map dict) throws Exception {
        TagPath tagPath = (TagPath)dict.get(WellKnownTagProps.Path.getName());

        TagObjectType tagType = (TagObjectType)dict.get(WellKnownTagProps.TagType.getName());
        // For UDT types, the path is converted with makeTypePath before being used as the edit's
        // path and as the base for child paths.
        if (tagType == TagObjectType.UdtType)
            tagPath = TagConstants.makeTypePath(tagPath);

        // These keys are not passed on as properties. Path and id are left out, and tags are
        // handled below as children.
        List<String> discardProps = Arrays.asList(WellKnownTagProps.Path.getName(), RuntimeTagProps.Id.getName(), EncodingProps.Tags.getName(), "allowNew");
        Map<String, Object> propsMap = new HashMap<>();
        // Every key is cast to String, so a key of another type throws ClassCastException.
        for (Object key : dict.keySet()) {
            if (!discardProps.contains(key)) {
                propsMap.put((String)key, dict.get(key));
            }
        }

        // The filtered map is serialized and parsed back. The tag Gson's deserializer for
        // BoundPropertySet rebuilds the typed property values.
        String jsonStr = gson.toJson(propsMap);
        BoundPropertySet props = gson.fromJson(jsonStr, BoundPropertySet.class);

        TagConfiguration currentEdit = BasicTagConfiguration.createEdit(tagPath, props);

        // Children are read only when the tags value is a PyTagList; any other list is skipped
        // without error.
        if(dict.keySet().contains(EncodingProps.Tags.getName())) {
            List<?> childTags =  (List)dict.get(EncodingProps.Tags.getName());

            if (childTags instanceof PyTagList) {
                for (Object d : childTags) {
                    // A PyTagDictionary child is converted recursively, so its own Path entry is
                    // used rather than a path derived from this parent.
                    if (d instanceof PyTagDictionary) {
                        currentEdit.addChild(((PyTagDictionary)d).toTagConfiguration());
                    }
                    else if ((d.getClass() == PyDictionary.class) || (d.getClass() == PyList.class) || (d.getClass() == PyTuple.class)) {
                        String childJsonStr = JSONObject.valueToString(d);
                        BoundPropertySet childProps = gson.fromJson(childJsonStr, BoundPropertySet.class);

                        String childTagName = childProps.get(WellKnownTagProps.Name);
                        // A plain child without a name cannot get a path, so the whole conversion
                        // fails.
                        if (childTagName == null)
                            throw new IllegalArgumentException("Tag property 'name' is missing");

                        TagPath childPath = tagPath.getChildPath(childTagName);
                        currentEdit.addChild(BasicTagConfiguration.createEdit(childPath, childProps));
                    }
                    else {
                        // Any other element type, including null, aborts the conversion of the
                        // parent as well.
                        throw new IllegalArgumentException("Python object can only be a dictionary, list, or tuple");
                    }
                }

            }
        }
        return currentEdit;
    }

    /**
     * Passes this dictionary itself as the Map to the static conversion.
     */
    public TagConfiguration toTagConfiguration() throws Exception {
        return toTagConfiguration(this);
    }






    /**
     * Each child configuration becomes a plain PyDictionary filled by processElement. The result
     * is a plain PyList, which toTagConfiguration does not read as a child list.
     */
    private PyList processTagList(List<? extends TagConfiguration> tagList) {
        PyList pyTagsList = new PyList();

        for (TagConfiguration config : tagList) {
            PyDictionary tagDict = new PyDictionary();

            processElement(tagDict, config);

            pyTagsList.add(tagDict);
        }

        return pyTagsList;
    }

    /**
     * Values come from getValues(), whose default implementation returns getOrDefault for each
     * property, so defaults are written too. The branches are tried in order, and the first one
     * that matches decides the encoding.
     */
    private void processElement(PyDictionary parentDictionary, PropertySet props) {
        for (PropertyValue pv : props.getValues()) {
            String key = pv.getProperty().getName();
            Object value = pv.getValue();
            // The tags value is cast to a list of TagConfiguration, and each element becomes a
            // nested dictionary.
            if (pv.getProperty().equals(EncodingProps.Tags)) {
                PyList tagsList = processTagList((List<TagConfiguration>)value);
                parentDictionary.put(key, tagsList);
            }
            else if (value instanceof QualifiedValue) {
                QualifiedValue qv = (QualifiedValue)value;
                parentDictionary.put(Py.java2py(WellKnownTagProps.Value.getName()), Py.java2py(qv.getValue()));
            }
            else if (value instanceof PropertySet) {
                PyDictionary dict = new PyDictionary();
                processElement(dict, (PropertySet)value);
                parentDictionary.put(key, dict);
            }
            else if (value instanceof AlarmConfiguration) {
                AlarmConfiguration config = (AlarmConfiguration)value;
                PyList defList = new PyList();
                for (AlarmDefinition def : config.getDefinitions()) {
                    PyDictionary defDict = new PyDictionary();
                    for (Property<?> prop : def.getProperties()) {
                        if (def.isPropertyBound(prop)) {
                            PyDictionary boundDict = new PyDictionary();
                            BoundAlarmProperty bp = def.getBoundProperty(prop);
                            boundDict.put(Py.java2py("bindType"), Py.java2py(bp.getBindType().name()));
                            boundDict.put(Py.java2py("value"), Py.java2py(bp.getStringRepresentation()));
                            defDict.put(Py.java2py(prop.getName()), boundDict);
                        }
                        else {
                            defDict.put(Py.java2py(prop.getName()), Py.java2py(def.get(prop)));
                        }
                    }
                    defList.add(defDict);
                }
                parentDictionary.put(Py.java2py(WellKnownTagProps.Alarms.getName()), defList);
            }
            else if (value instanceof TagPermissionsModel) {
                TagPermissionsModel permissions = (TagPermissionsModel)value;
                PyList permList = new PyList();
                for (Map.Entry<TagPermissionsModel.ZoneRole, Boolean> entry : permissions.getAccessMap().entrySet()) {
                    PyDictionary dict = new PyDictionary();
                    dict.put(Py.java2py("role"), Py.java2py(entry.getKey().getRole()));
                    if (!StringUtils.isBlank(entry.getKey().getZone())) {
                        dict.put(Py.java2py("zone"), Py.java2py(entry.getKey().getZone()));
                    }
                    dict.put(Py.java2py("writeAccess"), Py.java2py(entry.getValue()));
                    permList.add(dict);
                }
                parentDictionary.put(WellKnownTagProps.PermissionModel.getName(), permList);
            }
            else if (value instanceof TagEventScripts) {
                TagEventScripts scripts = (TagEventScripts)value;
                PyList scriptsList = new PyList();
                for (String id : scripts.getDefinedEvents()) {
                    PyDictionary dict = new PyDictionary();
                    dict.put(Py.java2py("eventid"), Py.java2py(id));
                    dict.put(Py.java2py("script"), Py.java2py(scripts.get(id)));
                    if (!scripts.isEventEnabled(id)) {
                        dict.put(Py.java2py("enabled"), Py.java2py(Boolean.FALSE));
                    }
                    scriptsList.add(dict);
                }
                parentDictionary.put(WellKnownTagProps.EventScripts.getName(), scriptsList);
            }
            else {
                parentDictionary.put(Py.java2py(key), Py.java2py(value));
            }
        }
    }
}
