/*
 * Reads a tag export XML file and turns it into tag definitions grouped by the folder path they
 * belong in. Each XML element name is mapped to an inner Element class, and parent elements
 * receive their finished children through addChild, so values are assembled from the leaves up.
 * Tag elements become TagPrototype objects, which are collected into two importer-wide stores:
 * plain tags and type definitions. When the root Tags element is asked for its value, it builds
 * every prototype into a TagDefinition. During that build, UDT parent types are resolved from the
 * file or the TypeManager, members and folders are attached, and overrides are keyed by member
 * UID.
 */
package com.garvozo.ignition.common.sqltags.importexport;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.SQLTagConstants;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.udt.ComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.model.udt.OverrideMap;
import com.garvozo.ignition.common.sqltags.model.udt.TypeManager;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.sqltags.udt.ComplexTagDefinition;
import com.garvozo.ignition.common.xmlserialization.simple.Element;
import com.garvozo.ignition.common.xmlserialization.simple.ImportFormatException;
import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * A self-contained processor for parsing SQLTags export XML files.
 */
public class TagXMLImporter extends SimpleXMLReader<Map<String, List<Tag>>> implements TagImporter {
    /**
     * Prototypes of top-level tags that are not type definitions, in document order; these fields
     * are never cleared, so a second parse on the same instance adds to them.
     */
    List<TagPrototype> normalTags;
    /**
     * Type-definition prototypes keyed by their type path joined with their name; a later
     * definition with the same key replaces an earlier one, and parent-type lookups in buildTag
     * use this map.
     */
    Map<TagPath, TagPrototype> udtDefs;
    /**
     * Fallback source for parent types not defined in the file; when null, such parents are only
     * reported as missing.
     */
    TypeManager typeManager;
    File file;
    Logger log;
    public TagXMLImporter(File file, TypeManager typeManager) {
        super();
        normalTags = new ArrayList<TagPrototype>();
        udtDefs = new HashMap<TagPath, TagPrototype>();
        this.typeManager = typeManager;
        this.file = file;
        log = LogManager.getLogger("SQLTags.XMLImport");
    }

    /**
     * Element classes are registered under the lowercase form of each Tokens name.
     */
    @Override
    protected void initializeMappings() {
        super.initializeMappings();
        elemTypeDictionary.put(Tokens.TAGS.toLowerCase(), TagsElement.class);
        elemTypeDictionary.put(Tokens.TAG.toLowerCase(), TagElement.class);
        elemTypeDictionary.put(Tokens.ALARMS.toLowerCase(), AlarmConfigElement.class);
        elemTypeDictionary.put(Tokens.ALARM.toLowerCase(), AlarmDefElement.class);
        elemTypeDictionary.put(Tokens.PERMISSIONS.toLowerCase(), PermissionModelElement.class);
        elemTypeDictionary.put(Tokens.ENTRY.toLowerCase(), EntryElement.class);
        elemTypeDictionary.put(Tokens.PROPERTY.toLowerCase(), PropertyElement.class);
        elemTypeDictionary.put(Tokens.PARAMETERS.toLowerCase(), ParametersElement.class);
        elemTypeDictionary.put(Tokens.DATASET.toLowerCase(), DatasetElement.class);
    }
    
    /**
     * The HashMultimap from TagsElement.getValue comes back through parseFile and is cast raw;
     * each folder path's tags are handed over in one addTags call, and progress is not consulted.
     */
    @Override
    public TagImportData runImport(TaskProgressListener progress) throws Exception {
        Multimap<TagPath, TagNode> data = (Multimap) parseFile(file);
        TagImportData ret = new TagImportData();
        for(TagPath p:data.keySet()) {
            ret.addTags(p, data.get(p));
        }
        
        return ret;
    }

    /**
     * Root element: it gathers top-level tag prototypes while parsing and only builds them once
     * its value is requested.
     */
    protected class TagsElement extends Element {
        public TagsElement() { super(); }
        @Override
        public void addChild(Element child) throws Exception {
            // Children that are not Tag elements are ignored here.
            if(child instanceof TagElement) {
                TagPrototype tp = (TagPrototype) ((TagElement)child).getValue();
                // Type definitions are held apart so that every prototype can find them as parent
                // types when getValue builds.
                if(tp.type == TagType.UDT_DEF) {
                    udtDefs.put(BasicTagPath.append(tp.path, tp.name), tp);
                } else {
                    normalTags.add(tp);
                }
            }
        }

        /**
         * Plain tags all share one recursion set, while each type definition starts from a cleared
         * one. A null build result, meaning a dependency loop, is dropped. Type definitions are
         * filed under the parent of their key, which is the type path they were declared in.
         */
        @Override
        public Object getValue() {
            HashMultimap<TagPath, TagNode> multimap = HashMultimap.create();
            Set<TagPath> recursion = new HashSet<TagPath>();
            for(TagPrototype t:normalTags) {
                Tag fullTag = t.buildTag(recursion);
                if(fullTag != null) {
                    multimap.put(t.path, (TagNode) fullTag);
                }
            }
            for(Map.Entry<TagPath, TagPrototype> e : udtDefs.entrySet()) {
                recursion.clear();
                Tag fullTag = e.getValue().buildTag(recursion);
                if(fullTag != null) {
                    multimap.put(e.getKey().getParentPath(), (TagNode) fullTag);
                }
            }
            return multimap;
        }
    }

    /**
     * Base for elements whose Property children become typed properties; subclasses decide how a
     * name maps to a property and where the value is stored.
     */
    protected abstract class PropertyBasedElement extends Element {
        protected abstract Property<?> getPropertyFor(String name);
        protected abstract void setProperty(Property<?> prop, Object value);
        protected Object coerceValueFor(Property<?> prop, PropertyElement elem) throws Exception {
            // StringPath and QualifiedPath properties are parsed from the element's text; every
            // other type goes through coerceNullSafe to the property's declared type.
            if(prop.getType() == StringPath.class) {
                return StringPath.parse(TypeUtilities.toString(elem.getValue()));
            } else if (prop.getType() == QualifiedPath.class) {
                return QualifiedPath.parse(TypeUtilities.toString(elem.getValue()));
            }
            return TypeUtilities.coerceNullSafe(elem.getValue(), prop.getType());
        }
        @Override
        public void addChild(Element child) throws Exception {
            // An unknown property name is only logged, so the import continues; any child that is
            // not a Property element aborts with ImportFormatException.
            if(child instanceof PropertyElement) {
                
                PropertyElement pe = (PropertyElement) child;
                Property<?> p = getPropertyFor(pe.getName());
                if(p != null) {
                    setProperty(p, coerceValueFor(p, pe));
                } else {
                    getLogger().warn("Unknown or invalid property '" + pe.getName() + "'");
                }
            } else {
                throw new ImportFormatException("Invalid child element type found.");
            }
        }
    }

    protected class AlarmConfigElement extends Element {
        BasicAlarmConfiguration config;
        public AlarmConfigElement() {
            super();
            config = new BasicAlarmConfiguration();
        }
        @Override
        public void addChild(Element child) throws Exception {
            // Every child's value is cast to AlarmDefinition; children yielding null are skipped.
            AlarmDefinition alm = (AlarmDefinition) child.getValue();
            if(alm != null) {
                config.add(alm);
            }
        }

        @Override
        public Object getValue() {
            return config;
        }
    }

    protected class AlarmDefElement extends PropertyBasedElement {
        BasicAlarmDefinition def;
        public AlarmDefElement() {
            super();
            def = new BasicAlarmDefinition();
        }
        @Override
        protected Property<?> getPropertyFor(String name) {
            // Names missing from the well-known directory become untyped Object properties, so an
            // alarm property is never rejected as unknown.
            Property<?> ret = WellKnownAlarmPropertyDirectory.get(name);
            if(ret == null) {
                ret = new BasicProperty<Object>(name, Object.class);
            }
            return ret;
        }

        @Override
        protected Object coerceValueFor(Property<?> prop, PropertyElement elem) throws Exception {
            // With a bindtype attribute, the text is kept as a binding of that kind instead of
            // being coerced.
            return elem.getBindType() != null ?
                    new BoundAlarmProperty(TypeUtilities.toString(elem.getValue()), elem.getBindType()) :
                    super.coerceValueFor(prop, elem);
        }     

        @Override
        protected void setProperty(Property<?> prop, Object value) {
            def.set(new PropertyValue(prop,value));
        }

        @Override
        public Object getValue() {
            return def;
        }

        @Override
        public void setAttributes(Attributes attr) throws Exception {
            super.setAttributes(attr);
            // The definition name comes from the element's attributes, so it is set only after the
            // base class has read them.
            def.setName(getName());
        }
    }

    protected class PermissionModelElement extends Element {
        BasicTagPermissions perm;
        public PermissionModelElement() {
            super();
            perm = new BasicTagPermissions();
        }
        @Override
        public void addChild(Element child) throws Exception {
            if(child instanceof EntryElement) {
                EntryElement ee = (EntryElement)child;
                // A missing or non-"true" hasWriteAccess yields false because parseBoolean accepts
                // only "true" in any case; a repeated name keeps the last entry, and non-Entry
                // children are ignored.
                String name = ee.getAttributes().getValue("name");
                Boolean access = Boolean.parseBoolean(ee.getAttributes().getValue("hasWriteAccess"));
                // The access map is created on the first entry, so a Permissions element without
                // entries leaves it unset.
                if(perm.getAccessMap() == null) {
                    perm.setAccessMap(new HashMap<String, Boolean>());
                }
                perm.getAccessMap().put(name, access);
            }
        }

        @Override
        public Object getValue() {
            return perm;
        }
    }

    /**
     * Holds its raw attributes for PermissionModelElement to read; child elements are ignored.
     */
    protected class EntryElement extends Element {
        protected Attributes attr;
        public EntryElement() { super(); }
        @Override
        public void setAttributes(final Attributes attr) throws Exception {
            super.setAttributes(attr);
            this.attr = attr;
        }
        public Attributes getAttributes() {
            return attr;
        }
        @Override
        public void addChild(Element child) throws Exception {
            
        }
    }

    /**
     * Carries one named value, either raw text or a dataset, plus an optional bind type and a data
     * type class that defaults to String.
     */
    protected class PropertyElement extends Element {
        Object value;
        BoundAlarmProperty.BindType bType;
        DataTypeClass dtype;

        public PropertyElement() {
            super();
            value = null;
            bType = null;
            dtype = DataTypeClass.String;
        }
        public BoundAlarmProperty.BindType getBindType() { return bType; }
        public DataTypeClass getDataTypeClass() { return dtype; }
        @Override
        public void setAttributes(Attributes attr) throws Exception {
            super.setAttributes(attr);
            // A name is required. bindtype must match a BindType constant exactly, because valueOf
            // throws IllegalArgumentException otherwise. datatype takes precedence, with type as
            // the fallback, and its value must also be an exact DataTypeClass name.
            if(getName() != null && !"".equals(getName())) {
                String bindType = attr.getValue("bindtype");
                if(!StringUtils.isBlank(bindType)) {
                    bType = BoundAlarmProperty.BindType.valueOf(bindType);
                }
                String dtc = attr.getValue("datatype");
                if(StringUtils.isBlank(dtc)) {
                    dtc = attr.getValue("type");
                }
                if(!StringUtils.isBlank(dtc)) {
                    dtype = DataTypeClass.valueOf(dtc);
                }
            } else {
                throw new ImportFormatException("Unnamed property element found.");
            }
        }

        @Override
        public Object getValue() { return value; }
        @Override
        public void setRawValue(String value) throws Exception {
            // Text is stored as a String; any conversion happens in the receiving parent.
            this.value = value;
        }

        @Override
        public void addChild(Element child) throws Exception {
            // A Dataset child replaces whatever text value was stored.
            if(child instanceof DatasetElement) {
                this.value = child.getValue();
            }
        }
    }
    
    protected class ParametersElement extends Element {
        PropertySet parameters;
        public ParametersElement() {
            super();
            parameters = new BasicPropertySet();
        }
        @Override
        public void addChild(Element child) throws Exception {
            // Integer maps to Integer and Float to Double, while Boolean, String and any other
            // class map to String. The stored value is passed on as is, not converted to that
            // class.
            if(child instanceof PropertyElement) {
                PropertyElement pe = (PropertyElement) child;
                Class<?> dtypeClass = String.class;
                switch(pe.getDataTypeClass()) {
                    case Integer:
                        dtypeClass = Integer.class;
                        break;
                    case Float:
                        dtypeClass = Double.class;
                        break;
                    case String: 
                    case Boolean:   
                    default:
                        dtypeClass = String.class;
                }
                parameters.set(new BasicProperty(pe.getName(), dtypeClass), pe.getValue());
            }
        }

        @Override
        public Object getValue() {
            return parameters;
        }
    }

    /**
     * Handles one Tag element, which may be top-level or nested inside another tag.
     */
    protected class TagElement extends PropertyBasedElement {
        TagPrototype tag;
        public TagElement() { super(); }
        @Override
        protected Property<?> getPropertyFor(String name) {
            return TagProp.getProp(name);
        }
        
        @Override
        public void setAttributes(Attributes attr) throws Exception {
            super.setAttributes(attr);
            // A blank type attribute or a null lookup result falls back to DB. The prototype is
            // created here, so properties and children can only be attached after the attributes
            // have been read.
            String typeStr = attr.getValue("type");
            TagType type = StringUtils.isBlank(typeStr) ? null : TagType.valueOfCaseInsensitive(typeStr);
            TagPath path = TagPathParser.parse(attr.getValue("path"));
            if(type == null) {
                type = TagType.DB;
            }
            tag = new TagPrototype(path, getName(), type);
        }
        
        @Override
        protected void setProperty(Property<?> prop, Object value) {
            // getPropertyFor only returns TagProp.getProp results, which is what makes this cast
            // line up.
            tag.setProperty((TagProp)prop, value);
        }

        @Override
        public Object getValue() {
            return tag;
        }

        @Override
        public void addChild(Element child) throws Exception {
            // A nested EXTENSION tag overrides an inherited member, while any other nested tag
            // becomes a member. Parameters are stored as ExtendedProperties, and anything else
            // goes to the base class, which accepts Property elements or throws.
            if(child instanceof TagElement) {
                TagPrototype subTag = (TagPrototype) child.getValue();
                if(subTag.type == TagType.EXTENSION) {
                    tag.addOverride((TagPrototype) subTag);
                } else {
                    tag.addMember((TagPrototype)subTag);
                }
            } else if (child instanceof AlarmConfigElement) {
                tag.alarmConfig = (AlarmConfiguration) child.getValue();
            } else if (child instanceof PermissionModelElement) {
                tag.permModel = (TagPermissionsModel) child.getValue();
            } else if (child instanceof ParametersElement) {
                tag.properties.put(TagProp.ExtendedProperties, child.getValue());
            } else {
                super.addChild(child);
            }
        }
    }

    /**
     * A parsed but unbuilt tag. buildTag turns it into a TagDefinition once and caches the result
     * in builtTag.
     */
    protected class TagPrototype {
        String name;
        TagPath path;
        TagType type;
        Map<TagProp, Object> properties;
        List<TagPrototype> members = null;
        List<TagPrototype> overrides = null;
        AlarmConfiguration alarmConfig = null;
        TagPermissionsModel permModel = null;
        TagDefinition builtTag = null;
        /**
         * Maps each member's qualified path to its UID; it is filled when a complex type builds,
         * and an enclosing type definition reads it to register nested members.
         */
        Map<TagPath, String> memToUID = null;

        public TagPrototype(TagPath path, String name, TagType type) {
            this.name = name;
            // Type definitions are moved onto the type path, so udtDefs keys and parent lookups,
            // which also use makeTypePath, agree.
            this.path = type == TagType.UDT_DEF ? SQLTagConstants.makeTypePath(path) : path;
            this.type = type;
            properties = new HashMap<TagProp, Object>();
        }

        public void setProperty(TagProp prop, Object value) {
            properties.put(prop, value);
        }

        public void addMember(TagPrototype tag) {
            if(members == null) {
                members = new ArrayList<TagPrototype>();
            }
            members.add(tag);
        }

        public void addOverride(TagPrototype tag) {
            if(overrides == null) {
                overrides = new ArrayList<TagPrototype>();
            }
            overrides.add(tag);
        }
        
        protected TagDefinition buildStandardTag() {
            // Complex types get a ComplexTagDefinition so members can be added later; each stored
            // property becomes an attribute wrapped in BasicTagValue.
            TagDefinition ret = type.isComplex() ? new ComplexTagDefinition(name, type) : new TagDefinition(name, type);
            for(Map.Entry<TagProp, Object> e:properties.entrySet()) {
                ret.setAttribute(e.getKey(), new BasicTagValue(e.getValue()));
            }
            if(alarmConfig != null) {
                ret.setAlarmStates(alarmConfig);
            }
            if(permModel != null) {
                ret.setPermissionModel(permModel);
            }
            return ret;
        }

        public TagDefinition buildTag(final Set<TagPath> recursion) {
            // The first call builds and caches the result; later calls return the cached object
            // whatever recursion set they pass.
            if(builtTag == null) {
                builtTag = buildStandardTag();
                if(type.isComplex()) {
                    ComplexTag fullTag = (ComplexTag) builtTag;
                    // The parent type comes from the UDTParentType property. Text that is blank or
                    // cannot be parsed leaves no parent.
                    String pPath = TypeUtilities.toString(properties.get(TagProp.UDTParentType));
                    
                    TagPath parentPath = StringUtils.isBlank(pPath) ?
                        null :
                        TagPathParser.parseSafe(pPath);
                    
                    ComplexTag parentType = null;
                    if(parentPath != null) {
                        parentPath = SQLTagConstants.makeTypePath(parentPath);
                        if(udtDefs.containsKey(parentPath)) {
                            // recursion holds the parent paths being built along the current
                            // chain. For A→B→C→B, building A adds B, B adds C, and C finds B
                            // already present, so C logs the loop and returns null. B then sees no
                            // parent and logs a warning.
                            if (recursion.contains(parentPath)) {
                                log.error(String.format("A dependency loop has been detected between the following types. " +
                                        "Please check the type hierarchy. Types: '%s'", recursion.toString()));
                                return null;
                            }
                            recursion.add(parentPath);
                            parentType = (ComplexTag) udtDefs.get(parentPath).buildTag(recursion);
                            recursion.remove(parentPath);
                        } else if (typeManager != null) {
                            parentType = typeManager.getTypeDefinition(parentPath);
                        }
                        // Without a parent, fullTag stays the tag itself. With one, fullTag
                        // combines the two, so its members include the inherited ones.
                        if(parentType == null) {
                            log.warn(String.format("Cannot locate definition for data type '%s'. " +
                                    "The tag hierarchy will not be complete.", parentPath));
                        } else {
                            fullTag = new ComplexTagDefinition(builtTag, parentType);
                        }
                    }

                    // Seeded from fullTag's members so that overrides can target inherited members
                    // as well as the tag's own members.
                    memToUID = new HashMap<TagPath,String>();
                    for(Member m:fullTag.getMembers(false)) {
                        memToUID.put(m.getQualifiedName(), m.getUID());
                    }
                    
                    if(members != null) {
                        for(TagPrototype m : members) {
                            // Only type definitions may own members. Each member is built with a
                            // fresh recursion set and attached to builtTag, not fullTag.
                            if(type == TagType.UDT_DEF) {
                                Member newMem = addMember((ComplexTag)builtTag, memToUID, m.path, m.buildTag(new HashSet<TagPath>()));                                
                                // Nested UIDs are chained. For example, member Motor with UID a1
                                // whose own map holds Speed→b2 adds Motor/Speed→"a1.b2".
                                if(m.type.isComplex() && m.memToUID != null) {
                                    TagPath newMemBase = newMem.getQualifiedName();
                                    for(Map.Entry<TagPath, String> e: m.memToUID.entrySet()) {
                                        TagPath subPath = BasicTagPath.append(newMemBase, e.getKey());
                                        String subUID = newMem.getUID() + "." + e.getValue();
                                        memToUID.put(subPath, subUID);
                                        if(log.isTraceEnabled()) {
                                            log.trace(String.format("Adding %s for %s", subUID, subPath));
                                        }
                                    }
                                }
                                
                            } else {
                                log.warn(String.format("Tag '%s/%s' is not a type definition, yet has the child tag '%s/%s' defined. "
                                        + "The tag will not be imported correctly.",
                                            path,
                                            name,
                                            m.path, 
                                            m.name));
                            }
                        }
                    }
                    
                    OverrideMap overrideMap = new OverrideMap();
                    
                    if(overrides != null) {
                        for(TagPrototype m : overrides) {
                            // An override matches when its path joined with its name is a key in
                            // memToUID. Its properties, alarm configuration and permission model
                            // are then gathered under that member's UID.
                            String memId = memToUID.get(BasicTagPath.append(m.path, m.name));
                            if(memId != null) {
                                PropertySet overrideProps = new BasicPropertySet();
                                for(Map.Entry<TagProp, Object> e:m.properties.entrySet()) {
                                    overrideProps.set(e.getKey(), e.getValue());
                                }
                                if(m.alarmConfig != null) {
                                    overrideProps.set(TagAttribute.AlarmConfiguration, m.alarmConfig);
                                }
                                if(m.permModel != null) {
                                    overrideProps.set(TagAttribute.PermissionModel, m.permModel);
                                }
                                overrideMap.put(memId, overrideProps);
                            } else {
                                log.warn(String.format("Tag '%s/%s' has overriden values for non-existent parent member '%s/%s'. "
                                        + "Overriden values will not be correctly applied.",
                                            path, name, m.path, m.name));
                            }
                        }
                    }
                    // The PropertyOverrides attribute is only set when at least one override
                    // matched a member.
                    if(overrideMap.size() > 0) {
                        builtTag.setAttribute(TagProp.PropertyOverrides, new BasicTagValue(overrideMap));
                    }
                }
            }
            return builtTag;
        }

        /**
         * An empty path puts the member at the root with no parent UID. Otherwise, the folder UID
         * is taken from memToUID, and when it is absent, a Folder member is added for each path
         * component, chaining each parent UID. For example, with A/B unknown, folder A is added at
         * the root as u1, then B under u1 as u2, and the member goes under u2 at A/B/name.
         */
        public Member addMember(final ComplexTag target, final Map<TagPath,String> memToUID, TagPath path, final Tag memTag) {
            String folderId = null;
            if(path != null && path.getPathLength() > 0) {
                folderId = memToUID.get(path);
                if(folderId == null) {
                    TagPath curPath = new BasicTagPath(path.getSource());
                    for(int i = 0; i < path.getPathLength(); i++) {
                        String folder = path.getPathComponent(i);
                        // curPath starts at the path's source root and gains one component per
                        // step, so each folder is recorded under its own prefix path.
                        curPath = curPath.getChildPath(folder);
                        Member fm = addMember(target, memToUID, folderId, curPath, new TagDefinition(folder, TagType.Folder));
                        folderId = fm.getUID();
                    }
                }
            }

            TagPath fullPath = path.getChildPath(memTag.getName());
            return addMember(target, memToUID, folderId, fullPath, memTag);
        }

        private Member addMember(ComplexTag target, final Map<TagPath,String> memToUID, String parentUID, TagPath fullPath, final Tag member) {
            // Only the first member returned by the definition is recorded in memToUID and
            // returned; an empty or null list yields null.
            List<Member> mem = ((ComplexTagDefinition)target).addMember(parentUID, fullPath, member);
            if(mem != null && mem.size() > 0) {
                memToUID.put(fullPath, mem.get(0).getUID());

                return mem.get(0);
            }
            return null;
        }
    }
}
