/*
 * Turns XML tag export text into a list of TagConfiguration objects rooted at a base path.
 * decodeData looks for a MinVersion attribute: without one the text goes to the legacy XML
 * importer, and with one it is rejected if it needs a newer platform, otherwise parsed here.
 * XmlReader maps XML element names to nested Element classes, and each TagElement gathers its
 * properties into a BoundPropertySet, nested into PartialTagEdit trees. buildTagConfigurations
 * then walks those trees and gives each tag a path. basePath and progress are set by decodeData
 * and read during parsing; fileLocale is set by the first usable locale attribute and steers later
 * value coercion.
 */
package com.garvozo.ignition.gateway.tags.importexport;

import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.simple.Element;
import com.garvozo.ignition.common.xmlserialization.simple.ImportFormatException;
import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLReader;
import com.garvozo.ignition.gateway.IgnitionGateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;

/**
 * Import tags from XML.
 */
public class XmlImporter implements TagDecoder {
    /**
     * Matches a whole string of the form {bindType=parameter, binding=X} and captures X; for
     * "{bindType=parameter, binding=Speed}" group 1 is "Speed". The greedy group stops before the
     * last closing brace, so "{bindType=parameter, binding={Motor}}" captures "{Motor}".
     */
    private static final Pattern BOUND_VALUE_PATTERN = Pattern.compile("^(?:\\{bindType=parameter, binding=)(.*)\\}$");
    /**
     * Finds the first MinVersion="..." anywhere in the text; the lazy group stops at the first
     * closing quote. Whether this matches is what separates current-format data from legacy data.
     */
    private static final Pattern XML_MIN_VERSION = Pattern.compile("MinVersion=\\\"(.*?)\\\"");
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.XmlImporter");
    private static final String USER_CANCEL_MSG = "Tag import cancelled by user";

    /**
     * Locale used when coercing text values, taken from the first Tags element whose locale
     * attribute parses; while null, English is used. Once set, later locale attributes are
     * ignored.
     */
    private Locale fileLocale = null;
    /**
     * Root under which top-level tags get their paths; set by decodeData and read by
     * decodeInternal.
     */
    private TagPath basePath;
    /**
     * Checked throughout parsing so a cancel request can stop the import; must be set before
     * decodeInternal runs.
     */
    private TaskProgressListener progress;

    /**
     * Stores basePath and progress first because decodeInternal and the element classes read them.
     * Data with a MinVersion is parsed here unless that version is newer than the running
     * platform; data without one is handed to the legacy importer, which receives the same base
     * path and progress listener.
     */
    @Override
    public List<TagConfiguration> decodeData(String xmlData, TagPath basePath, TaskProgressListener progress) throws Exception {

        this.basePath = basePath;
        this.progress = progress;

        Matcher matcher = XML_MIN_VERSION.matcher(xmlData);
        if (matcher.find()) {
            String versionStr = matcher.group(1);

            Version xmlVersion = Version.parse(versionStr);
            Version platformVersion = getPlatformVersion();

            // Development builds of the platform skip the version check and accept data of any
            // minimum version.
            if (!platformVersion.isDev() && platformVersion.isFutureVersion(xmlVersion)) {
                throw new ImportException(String.format("Cannot import xml data. The minimum platform version for this data is '%s'", versionStr));
            } else {
                return decodeInternal(xmlData);
            }
        } else {
            AbstractLegacyImporter.XmlLegacyImporter legacyImporter = new AbstractLegacyImporter.XmlLegacyImporter();
            return legacyImporter.decodeData(xmlData, basePath, progress);
        }
    }

    /**
     * Applies the same MinVersion test as decodeData, so it returns true exactly when decodeData
     * would take the legacy path.
     */
    public boolean isLegacyXml(String xmlData) {
        Matcher matcher = XML_MIN_VERSION.matcher(xmlData);
        return !matcher.find();
    }


    /**
     * Requires basePath and progress to be set already. A cancel during parsing surfaces as an
     * ImportException thrown from an element's addChild; a cancel noticed only after parsing
     * returns an empty list.
     */
    protected List<TagConfiguration> decodeInternal(String data) throws Exception {

        // Read the XML.
        XmlReader reader = new XmlReader();
        // Yields the partial edits for the top-level tags, each carrying its nested tags as
        // children.
        List<PartialTagEdit> partialTags = reader.parseString(data);
        if (progress.isCanceled()) {
            return Collections.emptyList();
        }

        // Convert Partial tags to TagEdits;
        List<TagConfiguration> tagEdits = new ArrayList<TagConfiguration>();
        for (PartialTagEdit edit : partialTags) {
            buildTagConfigurations(tagEdits, basePath, null, edit);
        }

        return tagEdits;
    }


    /**
     * Recursively turns one partial edit and its children into configurations. A Provider entry
     * creates no configuration: its path is just the provider source, and its children are built
     * with no parent, so they become top-level entries with full paths. A "_types_" entry gets the
     * type-folder path and is added at the top level. Any other entry with no parent gets a full
     * child path and goes to topLevel; with a parent it gets a one-segment relative path and is
     * attached with addChild. For example, under base [p]F a tag A holding B yields top-level
     * [p]F/A with child path "B".
     */
    protected void buildTagConfigurations(List<TagConfiguration> topLevel, TagPath parentPath, TagConfiguration currentParent, PartialTagEdit edit) {
        TagPath newPath = null;
        TagConfiguration tagEdit = null;
        if (TagObjectType.Provider == edit.tagProps.get(WellKnownTagProps.TagType)) {
            newPath = new BasicTagPath(parentPath.getSource());
        } else if ("_types_".equals(edit.getName())) {
            newPath = TagConstants.makeTypePath(parentPath);
            tagEdit = BasicTagConfiguration.createNew(newPath, edit.tagProps);
            topLevel.add(tagEdit);
        } else {
            newPath = currentParent == null ? parentPath.getChildPath(edit.getName()) : new BasicTagPath("", Arrays.asList(edit.getName()));
            tagEdit = BasicTagConfiguration.createNew(newPath, edit.tagProps);

            if (currentParent == null) {
                topLevel.add(tagEdit);
            } else {
                currentParent.addChild(tagEdit);
            }
        }

        // Children receive this entry's configuration as their parent, except under a Provider
        // entry, where tagEdit is still null and so the children are built as top-level entries.
        for (PartialTagEdit child : edit.getChildren()) {
            buildTagConfigurations(topLevel, newPath, tagEdit, child);
        }
    }

    /**
     * Version of the running gateway; decodeData compares the data's MinVersion against it.
     */
    protected Version getPlatformVersion() {
        return IgnitionGateway.get().getVersion();
    }

    /**
     * Holds one tag's parsed properties and its nested tags before any path is assigned.
     */
    protected class PartialTagEdit {
        public final BoundPropertySet tagProps;
        public final List<PartialTagEdit> children = new ArrayList<PartialTagEdit>();

        public PartialTagEdit(BoundPropertySet tagProps) {
            this.tagProps = tagProps;
        }

        public String getName() {
            return tagProps.get(WellKnownTagProps.Name);
        }

        public List<PartialTagEdit> getChildren() {
            return children;
        }

        public void addChild(PartialTagEdit child) {
            children.add(child);
        }

        public void addChildren(List<PartialTagEdit> children) {
            this.children.addAll(children);
        }
    }

    /**
     * XML reader whose result is the list of top-level partial edits. initializeMappings registers
     * each supported element name, in lower case, against the Element class that handles it.
     */
    protected class XmlReader extends SimpleXMLReader<List<PartialTagEdit>> {

        protected void initializeMappings() {
            super.initializeMappings();
            elemTypeDictionary.put("Tags".toLowerCase(), TagsElement.class);
            elemTypeDictionary.put("Tag".toLowerCase(), TagElement.class);
            elemTypeDictionary.put("CompoundProperty".toLowerCase(), CompountPropertyElement.class);
            elemTypeDictionary.put("PropertySet".toLowerCase(), PropertySetElement.class);
            elemTypeDictionary.put("Parameters".toLowerCase(), UdtParameterElement.class);
            elemTypeDictionary.put("Property".toLowerCase(), PropertyElement.class);
            elemTypeDictionary.put("Dataset".toLowerCase(), DatasetElement.class);
        }

        /**
         * Collects the Tag children of a Tags element as partial edits. Each edit also carries
         * that tag's own nested tags, and children of any other kind are ignored.
         */
        protected class TagsElement extends Element {
            List<PartialTagEdit> tagEdits = new ArrayList<PartialTagEdit>();

            public TagsElement() {
            }

            public void addChild(Element child) throws Exception {
                // Throwing here aborts the whole parse, which is how a cancel request during
                // parsing reaches decodeInternal's caller.
                if (progress.isCanceled()) {
                    throw new ImportException(USER_CANCEL_MSG);
                }

                if (child instanceof TagElement) {
                    TagElement tagElement = (TagElement) child;
                    BoundPropertySet props = (BoundPropertySet) child.getValue();
                    PartialTagEdit edit = new PartialTagEdit(props);
                    tagEdits.add(edit);
                    // childEdits stays null when the tag had no nested Tags element, so there is
                    // nothing to attach.
                    if (tagElement.getChildEdits() != null) {
                        edit.addChildren(tagElement.childEdits);
                    }
                }
            }

            @Override
            public void setAttributes(Attributes attr) throws Exception {
                super.setAttributes(attr);
                String localeStr = attr.getValue("locale");
                // Only the first non-blank locale is used. A locale string that fails to parse
                // leaves fileLocale null, so English is used for coercion.
                if(!StringUtils.isBlank(localeStr) && fileLocale == null) {
                    try {
                        fileLocale = LocaleUtils.toLocale(localeStr);
                    } catch(Exception e) {
                        fileLocale = null;
                    }
                }
            }

            public Object getValue() {
                return tagEdits;
            }
        }

        /**
         * Gathers the properties of one Tag element. The tag's value is held raw in tempValue
         * until getValue runs, because turning it into the right type needs the DataType property.
         */
        protected class TagElement extends Element {
            BoundPropertySet tagProps = new BasicBoundPropertySet();
            Object tempValue = null;

            List<PartialTagEdit> childEdits = null;

            public TagElement() {
            }

            public List<PartialTagEdit> getChildEdits() {
                return childEdits;
            }

            /**
             * Routes each child by kind: compound properties, simple properties, a nested Tags
             * list, or UDT parameters. Children of any other kind are ignored.
             */
            public void addChild(Element child) throws Exception {
                if (progress.isCanceled()) {
                    throw new ImportException(USER_CANCEL_MSG);
                }

                if (child instanceof CompountPropertyElement) {
                    addCompoundElement((CompountPropertyElement) child);
                } else if (child instanceof PropertyElement) {
                    addPropertyElement((PropertyElement) child);
                } else if (child instanceof TagsElement) {
                    TagsElement tagsElem = (TagsElement) child;
                    // Replaces rather than appends, so if a tag holds several Tags elements only
                    // the last one's edits are kept.
                    childEdits = (List<PartialTagEdit>) tagsElem.getValue();
                } else if (child instanceof UdtParameterElement) {
                    UdtParameterElement paramElem = (UdtParameterElement) child;
                    tagProps.set(WellKnownTagProps.Parameters, (BoundPropertySet) paramElem.getValue());
                }
            }

            /**
             * Alarm, event-script and permission objects go into their well-known tag properties.
             * Any other compound value, which is a list of property sets, is stored under a new
             * Object-typed property named after the element.
             */
            private void addCompoundElement(CompountPropertyElement cPropElement) {

                Object propValue = cPropElement.getValue();

                if (propValue instanceof AlarmConfiguration) {
                    tagProps.set(WellKnownTagProps.Alarms, (AlarmConfiguration) propValue);
                } else if (propValue instanceof TagEventScripts) {
                    tagProps.set(WellKnownTagProps.EventScripts, (TagEventScripts) propValue);
                } else if (propValue instanceof TagPermissionsModel) {
                    tagProps.set(WellKnownTagProps.PermissionModel, (TagPermissionsModel) propValue);
                } else {
                    String propName = cPropElement.getName();
                    Property prop = new BasicProperty(propName, Object.class);
                    tagProps.set(prop, propValue);
                }
            }

            @SuppressWarnings("unchecked")
            private void addPropertyElement(PropertyElement propElement) {

                String propName = propElement.getName();


                // Known tag property names resolve to their directory entries; an unknown name
                // gets a new property typed with the element's class.
                Property prop = TagPropertyDirectory.getInstance().locate(propName);

                if (prop == null) {
                    prop = new BasicProperty(propName, propElement.clazz);
                }

                // A value that is already a BoundValue is stored as a binding with no coercion.
                if (propElement.getValue() instanceof BoundValue) {
                    tagProps.setBoundValue(prop, (BoundValue) propElement.getValue());
                } else {
                    Object coercedVal = null;
                    // TypeUtilities cannot coerce to QV so just set it to be coerced later.
                    if(QualifiedValue.class.equals(prop.getType())) {
                        // A QualifiedValue-typed property is only held here; getValue later writes
                        // it as the Value property once the data type is known. If several such
                        // properties appear, only the last is kept.
                        tempValue = propElement.getValue();
                    // Similar to QV PermissionsConfig cannot be coerced so convert from json to permissions object.
                    } else if(PermissionsConfig.class.isAssignableFrom(prop.getType())) {
                        // Assumes the raw value is JSON text, so the element must carry a String
                        // value.
                        String json = (String)propElement.getValue();

                        JsonParser jsonParser = new JsonParser();
                        JsonElement jsonElement = jsonParser.parse(json);

                        coercedVal = PermissionsConfig.fromJsonTree(jsonElement);
                    } else {
                        // Coerces the text to the property's type using the file's locale, because
                        // formats such as numbers can depend on it; English is used when no locale
                        // was given.
                        coercedVal = TypeUtilities.coerceForLocale(propElement.getValue(), prop.getType(), fileLocale == null ? Locale.ENGLISH : fileLocale);
                    }
                    // Goes through setPropertyValue so that a String property written in the
                    // binding pattern is stored as a parameter binding rather than as plain text.
                    setPropertyValue(tagProps, prop, coercedVal);
                }
            }

            @Override
            public void setAttributes(Attributes attr) throws Exception {
                super.setAttributes(attr);
                String name = attr.getValue("name");
                String typeStr = attr.getValue("type");

                // Provider tags may have no name; every other tag type must have one, and every
                // tag must declare a type.
                if (StringUtils.isBlank(name) && !TagObjectType.Provider.name().equals(typeStr)) {
                    throw new ImportFormatException("Unnamed tag element found.");
                }

                if (StringUtils.isBlank(typeStr)) {
                    throw new ImportFormatException("Tag type not specified for tag element.");
                }

                TagObjectType tagType = TagObjectType.fromString(typeStr);

                if (!StringUtils.isBlank(name)) {
                    tagProps.set(WellKnownTagProps.Name, name);
                }
                tagProps.set(WellKnownTagProps.TagType, tagType);

            }

            /**
             * Resolves the held value, then returns the tag's property set. With no DataType the
             * raw value is wrapped as it is. With a DataType, a String matching the binding
             * pattern becomes a parameter binding; otherwise the value is coerced to the data
             * type's Java class using the file locale and wrapped as a qualified value.
             */
            public Object getValue() {

                // This property has to be handled last because the data type is needed to coerce the value correctly.
                if (tempValue != null) {
                    DataType dataType = tagProps.get(WellKnownTagProps.DataType);
                    if (dataType == null) {
                        tagProps.set(WellKnownTagProps.Value, BasicQualifiedValue.fromObject(tempValue));
                    } else {
                        Matcher m;
                        boolean valueIsBound = false;
                        // look for string variants of bindings.
                        if (tempValue instanceof String) {
                            m = null;
                            m = BOUND_VALUE_PATTERN.matcher((String) tempValue);
                            // For example, the text "{bindType=parameter, binding=Speed}" binds
                            // Value to the parameter reference "Speed" and skips coercion.
                            if (m != null && m.matches()) {
                                BoundValue boundValue = PropertyUtils.bindParameterReference(m.group(1));
                                tagProps.setBoundValue(WellKnownTagProps.Value, boundValue);
                                valueIsBound = true;
                            }
                        }

                        if(!valueIsBound) {
                            Object coercedVal = TypeUtilities.coerceForLocale(tempValue, dataType.getJavaType(), fileLocale == null ? Locale.ENGLISH : fileLocale);
                            tagProps.set(WellKnownTagProps.Value, new BasicQualifiedValue(coercedVal));
                        }
                    }
                }

                return tagProps;
            }
        }

        /**
         * Only String-typed properties with a non-null value are checked against the binding
         * pattern. A full match stores a parameter binding built from the captured text; anything
         * else, including null, is set as the plain value.
         */
        public <T> void setPropertyValue(BoundPropertySet propertySet, Property<T> property, T value) {
            Matcher m = null;
            if (String.class.equals(property.getType()) && value != null) {
                // look for string variants of bindings.
                m = BOUND_VALUE_PATTERN.matcher((String) value);
            }

            if (m != null && m.matches()) {
                BoundValue boundValue = PropertyUtils.bindParameterReference(m.group(1));
                propertySet.setBoundValue(property, boundValue);
            } else {
                propertySet.set(property, value);
            }
        }


        /**
         * Builds one compound property. setAttributes picks the kind of object from the element's
         * name, and each PropertySet child then adds one entry to that object.
         */
        protected class CompountPropertyElement extends Element {

            Object theObject;

            public CompountPropertyElement() {
            }

            @SuppressWarnings("rawtypes")
            public void setAttributes(Attributes attr) throws Exception {
                super.setAttributes(attr);
                // Every compound property must be named, since the name decides which kind of
                // object is built.
                if (getName() == null || "".equals(getName())) {
                    throw new ImportFormatException("Unnamed property element found.");
                }

                if ("alarms".equals(getName())) {
                    theObject = new BasicAlarmConfiguration();
                } else if ("eventScripts".equals(getName())) {
                    theObject = new BasicTagEventScripts();
                } else if ("permissions".equals(getName())) {
                    theObject = new BasicTagPermissions(new HashMap<>());
                } else {
                    // Any name other than alarms, eventScripts or permissions collects its
                    // property sets as a list; TagElement stores that list under a property with
                    // the same name.
                    theObject = new ArrayList<BoundPropertySet>();
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void addChild(Element child) throws Exception {
                if (progress.isCanceled()) {
                    throw new ImportException(USER_CANCEL_MSG);
                }

                // Only PropertySet children contribute; the raw map passed on holds
                // PropertyElement objects keyed by property name.
                if (child instanceof PropertySetElement) {
                    PropertySetElement elem = (PropertySetElement) child;
                    Map<String, PropertyElement> rawProps = (Map<String, PropertyElement>) elem.getValue();

                    if (theObject instanceof AlarmConfiguration) {
                        processAlarmConfig(rawProps);
                    } else if (theObject instanceof TagEventScripts) {
                        processTagEventScripts(rawProps);
                    } else if (theObject instanceof TagPermissionsModel) {
                        processTagPermissions(rawProps);
                    } else {
                        processCustomProperties(rawProps);
                    }
                }
            }

            public Object getValue() {
                return theObject;
            }

            /**
             * Each PropertySet becomes one alarm definition. Keys unknown to the alarm directory
             * become Object-typed properties. An entry with a bindtype is stored as a
             * BoundAlarmProperty built from its value text, so such entries need a non-null value;
             * all others are set with their already-converted value.
             */
            private void processAlarmConfig(Map<String, PropertyElement> rawProps) {

                BasicAlarmConfiguration alarmConfig = (BasicAlarmConfiguration) theObject;
                AlarmDefinition def = new BasicAlarmDefinition();

                for (Map.Entry<String, PropertyElement> entry : rawProps.entrySet()) {
                    Property alarmProp = WellKnownAlarmPropertyDirectory.get(entry.getKey());

                    if (alarmProp == null) {
                        alarmProp = new BasicProperty(entry.getKey(), Object.class);
                    }

                    if (entry.getValue().bindType != null) {
                        BoundAlarmProperty bp = new BoundAlarmProperty(entry.getValue().value.toString(),
                                BoundAlarmProperty.BindType.valueOf(entry.getValue().bindType.toString()));
                        @SuppressWarnings("unchecked") Property<BoundAlarmProperty> prop =
                                alarmProp;
                        def.setBoundProperty(prop, bp);
                    } else {
                        @SuppressWarnings("unchecked") Property<Object> prop =
                                alarmProp;
                        def.set(prop, entry.getValue().value);
                    }
                }
                alarmConfig.add(def);
            }

            /**
             * Each PropertySet sets one event's script and needs both an eventid and a script
             * entry. The optional enabled flag is read with parseBoolean, so any text other than a
             * case-insensitive "true" disables the event.
             */
            private void processTagEventScripts(Map<String, PropertyElement> rawProps) {
                TagEventScripts script = (TagEventScripts) theObject;
                script.set((String) rawProps.get("eventid").value, (String) rawProps.get("script").value);

                if (rawProps.containsKey("enabled")) {
                    boolean enabled = Boolean.parseBoolean((String) rawProps.get("enabled").value);
                    script.setEventEnabled((String) rawProps.get("eventid").value, enabled);
                }
            }

            /**
             * Each PropertySet adds one zone-and-role entry to the access map and needs role, zone
             * and writeAccess entries. A repeated zone-and-role pair overwrites the earlier entry;
             * writeAccess is true only for a case-insensitive "true".
             */
            private void processTagPermissions(Map<String, PropertyElement> rawProps) {
                BasicTagPermissions permissions = (BasicTagPermissions) theObject;
                TagPermissionsModel.ZoneRole zoneRole =
                        new TagPermissionsModel.ZoneRole((String) rawProps.get("role").value, (String) rawProps.get("zone").value);
                boolean writeAccess = Boolean.parseBoolean((String) rawProps.get("writeAccess").value);

                permissions.getAccessMap().put(zoneRole, writeAccess);
            }

            @SuppressWarnings("unchecked")
            private void processCustomProperties(Map<String, PropertyElement> rawProps) {
                List<BoundPropertySet> propertySets = (List<BoundPropertySet>) theObject;
                BoundPropertySet ps = new BasicBoundPropertySet();
                for (Map.Entry<String, PropertyElement> entry : rawProps.entrySet()) {
                    Class clazz = entry.getValue().clazz != null ? entry.getValue().clazz : String.class;
                    @SuppressWarnings("unchecked") Property<Object> prop = new BasicProperty(entry.getKey(), clazz);
                    ps.set(prop, entry.getValue().value);
                }
                propertySets.add(ps);


            }
        }

        /**
         * Maps each child Property element's name to the element itself, not to its value, so the
         * consumer can read its class and bind type. A repeated name keeps the last element.
         */
        protected class PropertySetElement extends Element {

            Map<String, Object> rawProps = new HashMap<String, Object>();

            public PropertySetElement() {
            }

            public void addChild(Element child) throws Exception {
                if (progress.isCanceled()) {
                    throw new ImportException(USER_CANCEL_MSG);
                }

                if (child instanceof PropertyElement) {
                    rawProps.put(child.getName(), child);
                }
            }

            public Object getValue() {
                return rawProps;
            }
        }

        /**
         * Builds the UDT parameter set for a tag. Each Property child becomes a ParameterValue
         * carrying its type class. A value that is not already a BoundValue but that PropertyUtils
         * recognizes as a reference is turned into a parameter binding first.
         */
        protected class UdtParameterElement extends Element {

            BoundPropertySet parameters = new BasicBoundPropertySet();

            public UdtParameterElement() {
            }


            public void addChild(Element child) throws Exception {
                if (child instanceof PropertyElement) {
                    PropertyElement parameter = (PropertyElement) child;
                    Object pv = parameter.getValue();
                    if(!(pv instanceof BoundValue)) {
                        if(PropertyUtils.isReference(pv)) {
                            pv = PropertyUtils.bindParameterReference(pv);
                        }
                    }
                    parameters.set((Property) Parameter.get(parameter.getName()), new ParameterValue(parameter.getDataTypeClass(), pv));
                }
            }

            public Object getValue() {
                return parameters;
            }
        }

        /**
         * One Property element. setAttributes fixes the target class and the binding details,
         * setRawValue converts the element's text with them, and a Dataset child replaces the
         * value outright.
         */
        protected class PropertyElement extends Element {

            Object value = null;
            Class clazz = Object.class;
            BoundAlarmProperty.BindType bindType = null;
            String boundValueType = null;
            /**
             * Type class reported to UDT parameters; String unless a type attribute names another.
             */
            DataTypeClass dtype = DataTypeClass.String;
            /**
             * Used only when the class is PollingRate, as the mode part of the rate; a mode
             * attribute replaces it.
             */
            int pollMode = 2;

            public PropertyElement() {
            }

            public void addChild(Element child) throws Exception {
                if (child instanceof DatasetElement) {
                    value = child.getValue();
                }
            }

            public DataTypeClass getDataTypeClass() {
                return dtype;
            }

            /**
             * Attributes are applied in a set order: datatype fixes the class, a mode attribute
             * then switches it to PollingRate, and a javaClass that loads overrides both. A
             * javaClass that fails to load is logged and leaves the earlier class in place.
             */
            public void setAttributes(Attributes attr) throws Exception {
                super.setAttributes(attr);

                if (StringUtils.isBlank(getName())) {
                    throw new ImportFormatException("Unnamed property element found.");
                }

                String dataTypeAttr = attr.getValue("datatype");
                if (StringUtils.isNotBlank(dataTypeAttr)) {
                    clazz = DataType.valueOf(dataTypeAttr).getJavaType();
                }

                String bindTypeStr = attr.getValue("bindtype");
                if (!StringUtils.isBlank(bindTypeStr)) {
                    bindType = BoundAlarmProperty.BindType.valueOf(bindTypeStr);
                }

                String boundValueTypeStr = attr.getValue("boundValueType");
                if (!StringUtils.isBlank(boundValueTypeStr)) {
                    boundValueType = boundValueTypeStr;
                }

                String mode = attr.getValue("mode");
                if (!StringUtils.isBlank(mode)) {
                    pollMode = TypeUtilities.toInteger(mode);
                    clazz = PollingRate.class;
                }

                String dtc = attr.getValue("type");
                String classStr = attr.getValue("javaClass");
                if (!StringUtils.isBlank(classStr)) {
                    try {
                        clazz = Class.forName(classStr);
                    } catch (ClassNotFoundException e) {
                        logger.error(String.format("Could not instantiate class '%s'", classStr), e);
                    }
                }

                if (!StringUtils.isBlank(dtc)) {
                    dtype = DataTypeClass.valueOf(dtc);
                }

            }

            /**
             * The first matching rule wins. A boundValueType wraps the text as a BoundValue of
             * that type. A PollingRate class parses the text as an integer rate with pollMode, so
             * mode="1" with text "500" gives PollingRate(1, 500). Otherwise the text is coerced to
             * the class.
             */
            public void setRawValue(String value) throws Exception {

                if (boundValueType != null) {
                    this.value = new BoundValue(boundValueType, value);
                } else if (clazz != null) {
                    if (PollingRate.class.equals(clazz)) {
                        this.value = new PollingRate(pollMode, Integer.parseInt(value));
                    } else {
                        this.value = TypeUtilities.coerce(value, clazz);
                    }
                } else {
                    this.value = value;
                }
            }

            public Object getValue() {
                return value;
            }
        }
    }
}
