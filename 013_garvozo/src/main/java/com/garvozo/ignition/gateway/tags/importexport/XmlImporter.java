/*
 * Turns exported tag XML into TagConfiguration trees placed under a base path. decodeData looks
 * for a MinVersion attribute. It checks that version against the running platform, and data
 * without one goes to the legacy importer. Otherwise an XmlReader, with one nested Element class
 * per element name, builds a list of PartialTagEdit holders that carry their nested children.
 * decodeInternal then walks these holders recursively, giving each a path and adding it either to
 * the top-level list or to its parent configuration. The base path, progress listener and file
 * locale are importer fields shared by every nested element class, so concurrent decodeData calls
 * on one instance would share them.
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
import com.garvozo.ignition.common.sqltags.importexport.ImportException;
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
 * Imports tags from XML
 */
public class XmlImporter implements TagDecoder {

    /** Controls looking for this text in the values and defaultValues,
     * to defer loading tag references from the import XML */
    private static final Pattern BOUND_VALUE_PATTERN = Pattern.compile("^(?:\\{bindType=parameter, binding=)(.*)\\}$");

    /**
     * Lazily captures the quoted text of the first MinVersion attribute found anywhere in the
     * data; for MinVersion="X" group 1 is X. Whether it is found is what separates current XML
     * from legacy XML in both decodeData and isLegacyXml.
     */
    private static final Pattern XML_MIN_VERSION = Pattern.compile("MinVersion=\\\"(.*?)\\\"");

    /**
     * Used only to report a javaClass attribute whose class cannot be loaded.
     */
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.XmlImporter");
    /**
     * Message of the ImportException thrown by the element handlers when the progress listener
     * reports cancellation, so a cancel during parsing surfaces as an exception rather than an
     * empty result.
     */
    private static final String USER_CANCEL_MSG = "Tag import cancelled by user";

    /**
     * Replaced on every decodeData call and read by decodeInternal as the starting parent path for
     * top-level tags.
     */
    private TagPath basePath;
    /**
     * Replaced on every decodeData call and polled by decodeInternal and most element handlers, so
     * it must be non-null.
     */
    private TaskProgressListener progress;
    /**
     * Set by the first Tags element whose locale attribute parses; while null, number and value
     * coercion uses English rules.
     */
    private Locale fileLocale = null;

    /**
     * The MinVersion check runs on the raw text before any parsing. When the platform is not a dev
     * build and treats the required version as a future one, an ImportException names that
     * version. Without MinVersion, a new legacy importer gets the same arguments and its result is
     * returned unchanged.
     */
    @Override
    public List<TagConfiguration> decodeData(String xmlData, TagPath basePath, TaskProgressListener progress) throws Exception {
        // Stored before parsing because decodeInternal reads basePath, and the inner element
        // classes read progress, through these fields.
        this.basePath = basePath;
        this.progress = progress;
        Matcher matcher = XML_MIN_VERSION.matcher(xmlData);

        if (matcher.find()) {
            String versionStr = matcher.group(1);
            Version xmlVersion = Version.parse(versionStr);
            // Obtained through an overridable method, so a subclass can supply the version without
            // the gateway singleton.
            Version platformVersion = getPlatformVersion();

            //we only go to bat about the minimum version if we are not dev
            if (!platformVersion.isDev() && platformVersion.isFutureVersion(xmlVersion)) {
                throw new ImportException(
                        String.format("Cannot import xml data. The minimum platform version for this data is '%s'", versionStr));
            }
            return decodeInternal(xmlData);
        }else {
            //no minimum version flag found, so use the old importer
            AbstractLegacyImporter.XmlLegacyImporter legacyImporter = new AbstractLegacyImporter.XmlLegacyImporter();
            return legacyImporter.decodeData(xmlData, basePath, progress);
        }
    }

    /**
     * Applies the same test as decodeData, so true here means decodeData would hand this data to
     * the legacy importer.
     */
    public boolean isLegacyXml(String xmlData){
        Matcher matcher = XML_MIN_VERSION.matcher(xmlData);
        //no minimum version attribute found; this is a legacy xml
        return !matcher.find();
    }

    /**
     * Decodes, parses and converts the data. Exceptions are propagated to the caller. The basePath is the path
     * where the data being imported is located
     * @param data - a string representation of the data to be imported
     * @return a collection of TagConfigurations.
     */
    protected List<TagConfiguration> decodeInternal(String data) throws Exception {
        // A fresh reader per call; its element classes are inner classes and read progress and
        // fileLocale from this importer.
        XmlReader reader = new XmlReader();

        // Yields the PartialTagEdit holders for the Tag elements at the top of the document, with
        // nested Tag elements attached as their children.
        List<PartialTagEdit> partialTags = reader.parseString(data);
        // A cancel seen after parsing discards all results; a cancel during parsing instead ends
        // in an ImportException from the element handlers.
        if (progress.isCanceled()) {
            return Collections.emptyList();
        }

        List<TagConfiguration> tagEdits = new ArrayList<>();

        // Each holder starts at basePath with no parent configuration, so it lands in the
        // top-level list unless it is a provider.
        for (PartialTagEdit edit : partialTags) {
            buildTagConfigurations(tagEdits, basePath, null, edit);
        }

        return tagEdits;
    }

    /**
     * Follows the children and converts them into tag configuration instances
     *
     * @param topLevel - the collection of top level tag configurations
     * @param parentPath - the path of the parent tag
     * @param currentParent the parent tag configuration instance
     * @param edit the partial tag edit with child information
     */
    protected void buildTagConfigurations(List<TagConfiguration> topLevel, TagPath parentPath,
                                          TagConfiguration currentParent, PartialTagEdit edit) {

        // Stays null for a provider element, so that element yields no configuration and its
        // children, given no parent, become top-level entries.
        TagConfiguration tagEdit = null;
        TagPath newPath;

        // Provider is tested first because a provider may have no name. Its path keeps only the
        // source of parentPath, dropping any folders below it.
        if (TagObjectType.Provider == edit.tagProps.get(WellKnownTagProps.TagType)) {
            newPath = new BasicTagPath(parentPath.getSource());
        } else if ("_types_".equals(edit.getName())) {
                // A _types_ folder is always added to the top-level list, and its children nest
                // inside it because tagEdit becomes their parent.
                newPath = TagConstants.makeTypePath(parentPath);

                //if we are a type folder, we need to check if we are a UDT tag path and bonk our parent
                if(TagConstants.isTypePath(parentPath) && parentPath.getPathLength() > 1) {
                    //create a new path one level up in the type tree using the name of the udt we are editing
                    BasicBoundPropertySet props = new BasicBoundPropertySet();
                    //just use the udt folder as the name
                    props.set(WellKnownTagProps.Name, parentPath.getItemName());
                    props.set(WellKnownTagProps.TagType, TagObjectType.Folder);
                    // In this branch the imported folder's own properties are not used. A plain
                    // folder named after the last item of parentPath is created under the parent
                    // of the computed type path, and its path is then set to parentPath itself.
                    tagEdit = BasicTagConfiguration.createNew(newPath.getParentPath(), props);
                    //we have to put the real parentPath as the edit's path
                    tagEdit.setPath(parentPath);
                } else {
                    //if we get here, we are a simple _types_ folder at an unimpressive depth in the tree
                    tagEdit = BasicTagConfiguration.createNew(newPath, edit.tagProps);
                }

                topLevel.add(tagEdit);
        } else {
            // Top-level entries get a full path under parentPath; for example, child Motor of base
            // path P becomes P/Motor. Entries inside a parent configuration get a one-element path
            // with an empty source and are added to that parent.
            newPath = (currentParent == null ?
                    parentPath.getChildPath(edit.getName()) :
                    new BasicTagPath("", Arrays.asList(edit.getName())));
            tagEdit = BasicTagConfiguration.createNew(newPath, edit.tagProps);

            if (currentParent == null) {
                topLevel.add(tagEdit);
            } else {
                currentParent.addChild(tagEdit);
            }
        }

        // Recursion passes newPath and the configuration just built, so the holder tree's depth is
        // kept in the result. For a provider the parent is null, and children resolve from the
        // provider's source path.
        for (PartialTagEdit child: edit.getChildren()) {
            buildTagConfigurations(topLevel, newPath, tagEdit, child);
        }
    }

    /**
     * By default reads the running gateway's version; decodeData compares the MinVersion against
     * it.
     */
    protected Version getPlatformVersion() {
        return IgnitionGateway.get().getVersion();
    }

    /** A temporary holding class for parsed tags, until we know what tree level to put them in */
    protected class PartialTagEdit {
        /**
         * The set returned by TagElement.getValue, with Value and DefaultValue already resolved
         * against the data type.
         */
        public final BoundPropertySet tagProps;
        /**
         * Holders for nested Tag elements, in the order the Tags element added them.
         */
        public final List<PartialTagEdit> children = new ArrayList<>();

        public PartialTagEdit(BoundPropertySet tagProps) {
            this.tagProps = tagProps;
        }

        /**
         * Null for a provider element without a name attribute, which buildTagConfigurations
         * tolerates by testing the provider type first.
         */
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

    /** The parsing work is offloaded to a simple XML reader extension */
    protected class XmlReader extends SimpleXMLReader<List<PartialTagEdit>> {

        public XmlReader() {
        }

        /**
         * Keys are registered in lower case, so lookups must use lowercased element names; the
         * super call keeps any mappings the base reader defines. A Dataset element's value is
         * adopted by its enclosing PropertyElement.
         */
        @Override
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

        /** Handle parsing individual tags */
        protected class TagElement extends Element {
            /**
             * Gathers properties from this element's attributes and children; getValue completes
             * it and returns this same set.
             */
            BoundPropertySet tagProps = new BasicBoundPropertySet();
            /**
             * Raw Value and DefaultValue are held back until getValue because coercing them needs
             * the DataType property, which may arrive after them among the children.
             */
            Object tempValue = null;
            Object tempDefaultValue = null;
            /**
             * Stays null for a tag with no nested Tags element; a second nested Tags element would
             * replace the first list.
             */
            List<PartialTagEdit> childEdits = null;

            public TagElement() {
            }

            public List<PartialTagEdit> getChildEdits() {
                return childEdits;
            }

            public void addChild(Element child) throws Exception {
                if (progress.isCanceled()) {
                    throw new ImportException(USER_CANCEL_MSG);
                }

                // Dispatch goes by element class; children of any other class, such as a bare
                // PropertySet, are ignored.
                if (child instanceof CompountPropertyElement) {
                    addCompoundElement((CompountPropertyElement) child);
                } else if (child instanceof PropertyElement) {
                    addPropertyElement((PropertyElement) child);
                }else if (child instanceof TagsElement) {
                    TagsElement tagsElem = (TagsElement) child;
                    childEdits = (List<PartialTagEdit>) tagsElem.getValue();
                }
                else if (child instanceof UdtParameterElement) {
                    UdtParameterElement paramElem = (UdtParameterElement) child;
                    // The whole Parameters element becomes one Parameters property holding a set
                    // of ParameterValue entries.
                    tagProps.set(WellKnownTagProps.Parameters, (BoundPropertySet) paramElem.getValue());
                }
            }

            /**
             * The tag property is chosen from the runtime type that CompountPropertyElement picked
             * by name. An alarms element lands in Alarms, eventScripts in EventScripts and
             * permissions in PermissionModel.
             */
            private void addCompoundElement(CompountPropertyElement cPropElement) {
                Object propValue = cPropElement.getValue();
                if (propValue instanceof AlarmConfiguration) {
                    tagProps.set(WellKnownTagProps.Alarms, (AlarmConfiguration)propValue);
                } else if (propValue instanceof TagEventScripts) {
                    tagProps.set(WellKnownTagProps.EventScripts, (TagEventScripts)propValue);
                } else if (propValue instanceof TagPermissionsModel) {
                    tagProps.set(WellKnownTagProps.PermissionModel, (TagPermissionsModel)propValue);
                } else {
                    // Any other name yields a list of property sets, stored under an Object-typed
                    // property named after the element.
                    String propName = cPropElement.getName();
                    //WellKnownTagProps has no _name_ property for this property type
                    Property prop = new BasicProperty(propName, Object.class);
                    tagProps.set(prop, propValue);
                }
            }

            /**
             * Well-known names resolve to their typed property. Unknown names get a new property
             * whose type is the class worked out from the element's attributes.
             */
            private void addPropertyElement(PropertyElement propElement) {
                String propName = propElement.getName();
                Property prop = TagPropertyDirectory.getInstance().locate(propName);
                if (prop == null) {
                    prop = new BasicProperty(propName, propElement.clazz);
                }

                // A value already wrapped through boundValueType is stored as a binding and skips
                // all coercion.
                if (propElement.getValue() instanceof BoundValue) {
                    tagProps.setBoundValue(prop, (BoundValue)propElement.getValue());
                } else {
                    Object coercedVal = null;

                    /*
                     *  Special handling for BasicQualifiedValue properties (value/defaultValue)
                     */
                    if (QualifiedValue.class.equals(prop.getType())) {
                        /* we check for DefaultValue here, to look for that later IF we have a type available */
                        if (WellKnownTagProps.DefaultValue.getName().equalsIgnoreCase(propName)) {
                            // Only stashed here; coercedVal stays null, so the setPropertyValue
                            // call below sets the property to null. getValue later overwrites
                            // Value and DefaultValue with the coerced result.
                            tempDefaultValue = propElement.getValue();
                        } else if (WellKnownTagProps.Value.getName().equalsIgnoreCase(propName)) {
                            tempValue = propElement.getValue();
                        }

                    }else if (PermissionsConfig.class.isAssignableFrom(prop.getType())) {
                        // Permissions-typed properties arrive as JSON text and must be a String or
                        // the cast fails; the parsed tree is converted into a PermissionsConfig.
                        String json = ((String) propElement.getValue());
                        JsonParser jsonParser = new JsonParser();
                        JsonElement jsonElement = jsonParser.parse(json);
                        coercedVal = PermissionsConfig.fromJsonTree(jsonElement);
                    }
                    else {
                        // Other values go through locale-aware number coercion to the property's
                        // type, using the file locale or English when none was read.
                        coercedVal = TypeUtilities.coerceNumberForLocale(propElement.getValue(), prop.getType(),
                          (null == fileLocale ? Locale.ENGLISH : fileLocale));
                    }

                    // Routed through setPropertyValue so that String properties carrying the
                    // parameter binding text become bindings instead of plain text.
                    XmlReader.this.setPropertyValue(tagProps, prop, coercedVal);
                }
            }

            /**
             * A name is required unless the type is exactly Provider, and a type is always
             * required. A missing name with type Folder throws the unnamed error. Missing both
             * also throws the unnamed error, because that check runs first.
             */
            @Override
            public void setAttributes(Attributes attr) throws Exception {
                super.setAttributes(attr);
                String name = attr.getValue("name");
                String typeStr = attr.getValue("type");

                if (StringUtils.isBlank(name) && !TagObjectType.Provider.name().equals(typeStr)) {
                    throw new ImportFormatException("Unnamed tag element found.");
                } else if (StringUtils.isBlank(typeStr)) {
                    throw new ImportFormatException("Tag type not specified for tag element.");
                }

                TagObjectType tagType = TagObjectType.fromString(typeStr);
                // A provider with no name gets no Name property, which is why
                // PartialTagEdit.getName can return null.
                if (!StringUtils.isBlank(name)) tagProps.set(WellKnownTagProps.Name, name);

                tagProps.set(WellKnownTagProps.TagType, tagType);
            }

            /**
             * Resolves the stashed Value and DefaultValue against whatever DataType the set holds
             * at the time of the call. Calling it again repeats the same assignments.
             */
            @Override
            public Object getValue() {
                if (tempValue != null) {
                    //check to see if we are a type or not
                    DataType dataType = tagProps.get(WellKnownTagProps.DataType);
                    // Without a data type the raw parsed object is wrapped as it came, with no
                    // coercion.
                    if (dataType == null) {
                        tagProps.set(WellKnownTagProps.Value, BasicQualifiedValue.fromObject(tempValue));
                    } else {
                        boolean valueIsBound = false;
                        /* Bind any value that has {bindType=parameter, binding=} from the export */
                        if (tempValue instanceof String) {
                            Matcher matcher = null;
                            matcher = BOUND_VALUE_PATTERN.matcher((String)tempValue);
                            if (matcher != null && matcher.matches()) {
                                BoundValue boundValue = PropertyUtils.bindParameterReference(matcher.group(1));
                                tagProps.setBoundValue(WellKnownTagProps.Value, boundValue);
                                valueIsBound = true;
                            }
                        }

                        // if the value wasn't successfully bound to a tag parameter, coerce as normal
                        if (!valueIsBound)
                        {
                            // Coerced to the data type's Java type with the file locale, English
                            // when none was read.
                            Object coercedVal = TypeUtilities.coerceForLocale(tempValue, dataType.getJavaType(),
                              (null == fileLocale ? Locale.ENGLISH : fileLocale));
                            tagProps.set(WellKnownTagProps.Value, new BasicQualifiedValue(coercedVal));
                        }

                    }
                }

                // DefaultValue follows the same data-type rules as Value but is never turned into
                // a parameter binding.
                if (tempDefaultValue != null) {
                    //check to see if we are a type or not
                    DataType dataType = tagProps.get(WellKnownTagProps.DataType);
                    if (dataType == null) {
                        tagProps.set(WellKnownTagProps.DefaultValue, BasicQualifiedValue.fromObject(tempDefaultValue));
                    } else {
                        Object coercedVal = TypeUtilities.coerceForLocale(tempDefaultValue, dataType.getJavaType(),
                          (null == fileLocale ? Locale.ENGLISH : fileLocale));
                        tagProps.set(WellKnownTagProps.DefaultValue, new BasicQualifiedValue(coercedVal));
                    }
                }

                return tagProps;
            }
        }

        /**
         * Binding text is recognised only on String-typed properties with a non-null value, and
         * the whole string must match. So {bindType=parameter, binding=X} becomes a parameter
         * binding to X, while text without that exact prefix is stored as is.
         */
        public <T> void setPropertyValue(BoundPropertySet propertySet, Property<T> property, T value)
        {
            Matcher matcher = null;
            if(String.class.equals(property.getType()) && value != null)
                matcher = BOUND_VALUE_PATTERN.matcher((String)value);

            if (matcher != null && matcher.matches()) {
                BoundValue boundValue = PropertyUtils.bindParameterReference(matcher.group(1));
                propertySet.setBoundValue(property, boundValue);
            } else {
                propertySet.set(property, value);
            }
        }

        /** Handle tag property groups as objects */
        protected class CompountPropertyElement extends Element {
            /**
             * The container is chosen from the name attribute in setAttributes; each PropertySet
             * child then adds one entry to it.
             */
            Object theObject;

            public CompountPropertyElement() {
            }

            @Override
            public void setAttributes(Attributes attr) throws Exception {
                super.setAttributes(attr);
                // Names are compared case-sensitively, so Alarms with a capital letter becomes a
                // custom property list.
                if (getName() == null || "".equals(getName())) {
                    throw new ImportFormatException("Unnamed property element found.");
                } else if ("alarms".equals(getName())) {
                    theObject = new BasicAlarmConfiguration();
                } else if ("eventScripts".equals(getName())) {
                    theObject = new BasicTagEventScripts();
                } else if ("permissions".equals(getName())) {
                    theObject = new BasicTagPermissions(new HashMap<>());
                } else {
                    theObject = new ArrayList<BoundPropertySet>();
                }
            }

            public void addChild(Element child) throws Exception {
                if (progress.isCanceled()) {
                    throw new ImportException(USER_CANCEL_MSG);
                }

                // Only PropertySet children count. Their map holds the PropertyElement objects
                // themselves, keyed by name, so the handlers below read each one's value and
                // attributes.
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

            @Override
            public Object getValue() {
                return theObject;
            }

            /**
             * Each PropertySet becomes one new alarm definition appended to the configuration, so
             * three sets give three alarms.
             */
            private void processAlarmConfig(Map<String, PropertyElement> rawProps) {
                //we should have a BasicAlarmConfiguration representing our PropertySetElement
                BasicAlarmConfiguration alarmConfig = (BasicAlarmConfiguration)theObject;
                //now we need a definition that we can start injecting properties into
                AlarmDefinition def = new BasicAlarmDefinition();

                //for each property in our PropertySetElement, define a correspinding Property that
                //can be used to bind it to an alarm property
                for (Map.Entry<String, PropertyElement> entry : rawProps.entrySet()) {
                    //this may return null if our property name does not exactly match a well known property
                    Property alarmProp = WellKnownAlarmPropertyDirectory.get(entry.getKey());
                    // Unknown names are kept as Object-typed properties instead of being dropped.
                    if (alarmProp == null) {
                        alarmProp = new BasicProperty(entry.getKey(), Object.class);
                    }

                    //Set the property on the definition, bound if a bind type is given
                    if (entry.getValue().bindType != null) {
                        // A bound property keeps its raw value as text, and its bind type is
                        // resolved again by name from the element's bindType.
                        BoundAlarmProperty bp = new BoundAlarmProperty(entry.getValue().value.toString(),
                                BoundAlarmProperty.BindType.valueOf(entry.getValue().bindType.toString()));
                        def.setBoundProperty(alarmProp, bp);
                    } else {
                        def.set(alarmProp, entry.getValue().value);
                    }
                }

                //inject our definition
                alarmConfig.add(def);
            }

            /**
             * Each PropertySet describes one event. The eventid and script entries are required
             * and must hold Strings. The optional enabled entry uses Boolean.parseBoolean, so TRUE
             * gives true while yes or 1 gives false.
             */
            private void processTagEventScripts(Map<String, PropertyElement> rawProps) {
                //we should have a TagEventScripts object representing our PropertySetElement
                TagEventScripts script = (TagEventScripts) theObject;
                script.set((String)rawProps.get("eventid").value, (String)rawProps.get("script").value);
                if (rawProps.containsKey("enabled")) {
                    boolean enabled = Boolean.parseBoolean((String) rawProps.get("enabled").value);
                    script.setEventEnabled((String)rawProps.get("eventid").value, enabled);
                }
            }

            /**
             * Each PropertySet grants write access for one zone and role pair. The role, zone and
             * writeAccess entries are required, and writeAccess is true only for the text true in
             * any letter case.
             */
            private void processTagPermissions(Map<String, PropertyElement> rawProps) {
                //we should have a TagPermissions object representing our PropertySetElement
                BasicTagPermissions permissions = (BasicTagPermissions) theObject;
                //create our ZoneRole
                TagPermissionsModel.ZoneRole zoneRole = new TagPermissionsModel.ZoneRole((String) rawProps.get("role").value,
                        (String) rawProps.get("zone").value);
                //extract access for that zone/role
                boolean writeAccess = Boolean.parseBoolean((String) rawProps.get("writeAccess").value);
                //inject
                permissions.getAccessMap().put(zoneRole, writeAccess);
            }

            /**
             * Each PropertySet becomes one new property set appended to the list. Values are taken
             * as PropertyElement already converted them, with no further coercion.
             */
            private void processCustomProperties(Map<String, PropertyElement> rawProps) {
                //we should have a List<BoundPropertySet> representing our PropertySetElement
                List<BoundPropertySet> propertySets = (List<BoundPropertySet>)theObject;
                //we have to make a property set to fill to catch the values
                BoundPropertySet ps = new BasicBoundPropertySet();
                //inject raw properties
                for (Map.Entry<String, PropertyElement> entry : rawProps.entrySet()) {
                    //a custom property without a datatype defaults to String, so it always imports
                    Class clazz = entry.getValue().clazz != null ? entry.getValue().clazz : String.class;
                    Property prop = new BasicProperty(entry.getKey(), clazz);
                    ps.set(prop, entry.getValue().value);
                }
                //inject new prop set
                propertySets.add(ps);
            }
        }

        /** Group properties during parsing */
        protected class PropertySetElement extends Element {
            //this is a temporary holder for PropertyElements until we know where they need to go
            Map<String, Object> rawProps = new HashMap<>();

            public PropertySetElement() {
            }

            public void addChild(Element child) throws Exception {
                if (progress.isCanceled()) {
                    throw new ImportException(USER_CANCEL_MSG);
                }

                if (child instanceof PropertyElement) {
                    // Only Property children are kept, keyed by name, so a second property with
                    // the same name replaces the first.
                    rawProps.put(child.getName(), child);
                }
            }

            @Override
            public Object getValue() {
                return rawProps;
            }
        }

        /** Handle parsing groups of tags */
        protected class TagsElement extends Element {
            /**
             * Holders for this element's Tag children, in order of addition; an enclosing
             * TagElement adopts this list as its children.
             */
            List<PartialTagEdit> tagEdits = new ArrayList<>();

            public TagsElement() {
            }

            public void addChild(Element child) throws Exception {
                if (progress.isCanceled()) {
                    throw new ImportException(USER_CANCEL_MSG);
                }

                // getValue resolves Value and DefaultValue from what the Tag element holds at this
                // point, before the holder is built.
                if (child instanceof TagElement) {
                    TagElement tagElement = (TagElement) child;
                    BoundPropertySet props = (BoundPropertySet) child.getValue();

                    PartialTagEdit edit = new PartialTagEdit(props);
                    tagEdits.add(edit);
                    // The nested holders come from the Tag element's own Tags child, if it had
                    // one.
                    if (tagElement.getChildEdits() != null) {
                        edit.addChildren(tagElement.childEdits);
                    }
                }
            }

            @Override
            public void setAttributes(Attributes attr) throws Exception {
                // A locale attribute is applied only while fileLocale is still null. An
                // unparseable one leaves it null, so a later Tags element can still set it.
                super.setAttributes(attr);
                String localeStr = attr.getValue("locale");
                if (!StringUtils.isBlank(localeStr) && XmlImporter.this.fileLocale == null) {
                    try {
                        XmlImporter.this.fileLocale = LocaleUtils.toLocale(localeStr);
                    }catch(Exception ex) {
                        XmlImporter.this.fileLocale = null;
                    }
                }
            }

            @Override
            public Object getValue() {
                return tagEdits;
            }
        }

        /**
         * Collects UDT parameters from Property children into one set keyed by parameter name.
         */
        protected class UdtParameterElement extends Element {
            BoundPropertySet parameters = new BasicBoundPropertySet();

            public UdtParameterElement() {
            }

            public void addChild(Element child) throws Exception {

                if (child instanceof PropertyElement) {

                    PropertyElement parameter = (PropertyElement)child;

                    Object pv = parameter.getValue();
                    // Values already bound through boundValueType are kept. Otherwise, values that
                    // PropertyUtils recognises as references become parameter bindings.
                    if (!(pv instanceof BoundValue)) {
                        if (PropertyUtils.isReference(pv)) {
                            pv = PropertyUtils.bindParameterReference(pv);
                        }
                    }

                    // Each parameter carries the data type class from the element's type
                    // attribute, which is String when that attribute is absent.
                    parameters.set((Property) Parameter.get(parameter.getName()),
                            new ParameterValue(parameter.getDataTypeClass(), pv));
                }
            }

            @Override
            public Object getValue() {
                return parameters;
            }
        }

        /** Handles parsing individual properties in a BasicBoundPropertySet */
        protected class PropertyElement extends Element {
            /** The value of the property during parsing */
            Object value = null;
            /** The desired class of the property value */
            Class clazz = Object.class;
            /**
             * Set from the bindtype attribute; when present, processAlarmConfig stores the alarm
             * property as a binding.
             */
            BoundAlarmProperty.BindType bindType = null;
            /** the type of the bound value, e.g. Parameter */
            String boundValueType = null;
            /**
             * From the type attribute; read only through getDataTypeClass by the UDT parameter
             * handler.
             */
            DataTypeClass dtype = DataTypeClass.String;
            /**
             * Poll mode passed to PollingRate values; replaced by the mode attribute when one is
             * given.
             */
            int pollMode = 2;

            public PropertyElement() {
            }

            public void addChild(Element child) throws Exception {
                // A Dataset child's value replaces the property's value.
                if (child instanceof DatasetElement) {
                    value = child.getValue();
                }
            }

            public DataTypeClass getDataTypeClass() {
                return dtype;
            }

            @Override
            public void setAttributes(Attributes attr) throws Exception {
                // Class resolution runs in a fixed order, and later steps win. The datatype
                // attribute sets the Java type, mode switches it to PollingRate, and a loadable
                // javaClass overrides both. A javaClass that cannot be loaded is logged and the
                // earlier class is kept.
                super.setAttributes(attr);
                if (StringUtils.isBlank(getName())) {
                    throw new ImportFormatException("Unnamed property element found.");
                }

                //this sets the property class using the JAVA datatype:
                String dataTypeAttr = attr.getValue("datatype");
                if(StringUtils.isNotBlank(dataTypeAttr)){
                    clazz = DataType.valueOf(dataTypeAttr).getJavaType();
                }

                String bindTypeStr = attr.getValue("bindtype");
                if (!StringUtils.isBlank(bindTypeStr)) bindType = BoundAlarmProperty.BindType.valueOf(bindTypeStr);

                String boundValueTypeStr = attr.getValue("boundValueType");
                if (!StringUtils.isBlank(boundValueTypeStr)) boundValueType = boundValueTypeStr;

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
             * Conversion follows a fixed precedence. A boundValueType wraps the text in a
             * BoundValue. PollingRate parses the text as an integer with the stored mode, so
             * mode="1" with text 500 gives PollingRate(1, 500), and non-integer text throws
             * NumberFormatException. Any other class has the text coerced to it.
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
                    // Reached only when clazz is null; the text is kept unconverted.
                    this.value = value;
                }
            }

            @Override
            public Object getValue() {
                return value;
            }
        }
    }
}
