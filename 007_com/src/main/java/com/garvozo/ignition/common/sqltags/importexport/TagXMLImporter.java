/*
 * Turns tag definitions written as XML into a list of TagConfiguration objects. runImport reads
 * from the file given to the constructor, and importFromString reads from text. Both parse with
 * TagXMLReader and pass the resulting TagPrototype list to processTagsElement. The reader maps
 * each XML element name to a nested Element class. Each element gathers its children in addChild
 * and exposes what it built through getValue, so values flow upward from Property elements to Tag
 * elements and then to the root Tags list. The locale taken from the root element's attribute
 * drives text-to-value coercion in the property-based elements.
 */
package com.garvozo.ignition.common.sqltags.importexport;

import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.xmlserialization.simple.Element;
import com.garvozo.ignition.common.xmlserialization.simple.ImportFormatException;
import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;

public class TagXMLImporter extends AbstractTagImporter {

	/**
	 * A list of all of the known "attribute" properties. This is done so that we can
	 * know when to drop a named property compared to other properties that need to be
	 * kept around.
	 */
	private static final Set<String> SYSTEM_PROPERTIES =
		CommonAlarmProperties.OTHER_PROPERTIES.stream().map(prop -> prop.getName().toLowerCase())
			.collect(Collectors.toSet());

	/**
	 * Only read back through isClientTagImporter and stays false until setIsClientTagImporter is
	 * called.
	 */
	private boolean isClientTagImporter = false;

	/**
	 * With no file, only importFromString can be used, because runImport rejects a null file.
	 */
	public TagXMLImporter(TagPath targetPath) {
		super(null, targetPath);
	}

	public TagXMLImporter(File file, TagPath targetPath) {
		super(file, targetPath);
	}

	@Override
	protected String getLoggerName() {
		return "Tags.XMLImport";
	}

	@Override
	public List<TagConfiguration> runImport(TaskProgressListener progress) throws Exception {
		// Fails fast when the file-less constructor was used, before any parsing.
		if (file == null) {
			throw new Exception("Wrong constructor used, file variable not set");
		}
		TagXMLReader reader = new TagXMLReader();
		// Here the parsed result is cast straight to a list, whereas importFromString also accepts
		// a single prototype.
		List<TagPrototype> data = (List) reader.parseFile(file);
		return processTagsElement(data, progress);
	}

	@Override
	public List<TagConfiguration> importFromString(String xml, TaskProgressListener listener) throws Exception {
		TagXMLReader reader = new TagXMLReader();
		Object raw = reader.parseString(xml);

		final List<TagPrototype> data;
		// A Tags root yields a list. A lone Tag root yields one TagPrototype, which is wrapped in
		// a fixed-size single-element list. Anything else, including null, is rejected, with the
		// message naming the class or showing null.
		if (raw instanceof List) {
			data = (List<TagPrototype>) raw;
		} else if (raw instanceof TagPrototype) {
			data = Arrays.asList((TagPrototype) raw);
		} else {
			throw new IllegalArgumentException(
					String.format("Unknown object type '%s'", raw == null ? null : raw.getClass().getSimpleName()));
		}

		return processTagsElement(data, listener);
	}

    @Override
    public boolean isClientTagImporter() {
        return isClientTagImporter;
    }

    public void setIsClientTagImporter(boolean isClientTagImporter) {
        this.isClientTagImporter = isClientTagImporter;
    }

	/**
	 * Declared as an inner (non-static) class so its logger and elements can use the enclosing
	 * importer's getLogger.
	 */
	protected class TagXMLReader extends SimpleXMLReader<Map<String, List<Tag>>> {

		@Override
		protected org.apache.log4j.Logger createLogger() {
			return TagXMLImporter.this.getLogger().getLogger();
		}

		@Override
		protected void initializeMappings() {
			// Keys are stored lowercased, so the token "Tags" is registered as "tags". The parent
			// mappings are set up first and these entries are added after them.
			super.initializeMappings();

			elemTypeDictionary.put(Tokens.TAGS.toLowerCase(), TagsElement.class);
			elemTypeDictionary.put(Tokens.TAG.toLowerCase(), TagElement.class);
			elemTypeDictionary.put(Tokens.ALARMS.toLowerCase(), AlarmConfigElement.class);
			elemTypeDictionary.put(Tokens.ALARM.toLowerCase(), AlarmDefElement.class);
			elemTypeDictionary.put(Tokens.PERMISSIONS.toLowerCase(), PermissionModelElement.class);
			elemTypeDictionary.put(Tokens.ENTRY.toLowerCase(), EntryElement.class);
			elemTypeDictionary.put(Tokens.PROPERTY.toLowerCase(), PropertyElement.class);
			elemTypeDictionary.put(Tokens.PARAMETERS.toLowerCase(), ParametersElement.class);
			elemTypeDictionary.put(Tokens.NAMED_QUERY_PARAMETERS.toLowerCase(), QueryParametersElement.class);
			elemTypeDictionary.put(Tokens.DATASET.toLowerCase(), DatasetElement.class);
			elemTypeDictionary.put(Tokens.EVENT_SCRIPTS.toLowerCase(), EventScriptsElement.class);
			elemTypeDictionary.put(Tokens.EVENT.toLowerCase(), EventElement.class);
		}

		protected class TagsElement extends Element {

			/**
			 * Collects prototypes in the order their Tag children are added. Other child elements
			 * are dropped silently.
			 */
			List<TagPrototype> tags = new ArrayList<>();

			public TagsElement() {

			}

			@Override
			public void addChild(Element child) throws Exception {
				if (child instanceof TagElement) {
					TagPrototype tp = (TagPrototype) child.getValue();
					tags.add(tp);
				}
			}

			@Override
			public void setAttributes(Attributes attr) throws Exception {
				super.setAttributes(attr);

				String localeStr = attr.getValue("locale");

				// English is the default. A blank attribute, or a string that LocaleUtils cannot
				// parse, leaves English in place because the parse exception is swallowed.
				Locale locale = Locale.ENGLISH;
				if (!StringUtils.isBlank(localeStr)) {
					// This is a large number of possibilities, fallback just in case.
					try {
						locale = LocaleUtils.toLocale(localeStr);
					} catch (Exception ignored) {
					}

				}

				// The stored locale is what getLocale returns during value coercion on this
				// element.
				setLocale(locale);
			}

			@Override
			public Object getValue() {
				return tags;
			}
		}

		protected abstract class PropertyBasedElement extends Element {

			protected abstract Property<?> getPropertyFor(String name);

			protected abstract void setProperty(Property<?> prop, Object value);


			/**
			 * A null stays null. Path types are parsed from the value's string form. A PollingRate
			 * combines the element's mode attribute (default 2) with the integer value, so text
			 * "1000" with no mode becomes PollingRate(2, 1000). All other types go through
			 * locale-aware coercion.
			 */
			protected Object coerceValueFor(Property<?> prop, PropertyElement elem) throws Exception {
				Object v = elem.getValue();
				if (v == null) {
					return null;
				} else if (prop.getType() == StringPath.class) {
					return StringPath.parse(TypeUtilities.toString(v));
				} else if (prop.getType() == QualifiedPath.class) {
					return QualifiedPath.parse(TypeUtilities.toString(v));
				} else if (prop.getType() == PollingRate.class) {
					return new PollingRate(elem.getPollingMode(), TypeUtilities.toInteger(v));
				} else {
					return TypeUtilities.coerceForLocale(v, prop.getType(), getLocale());
				}
			}

			/**
			 * A property whose name has no matching Property is logged and skipped rather than
			 * failing the import. Any non-property child is an error here, so subclasses must
			 * handle their other child kinds before delegating.
			 */
			@Override
			public void addChild(Element child) throws Exception {
				if (child instanceof PropertyElement) {
					PropertyElement pe = (PropertyElement) child;
					Property<?> p = getPropertyFor(pe.getName());
					if (p != null) {
						setProperty(p, coerceValueFor(p, pe));
					} else {
						getLogger().warn("Unknown or invalid property '" + pe.getName() + "'");
					}
				} else {
					throw new ImportFormatException("Invalid child element type found.");
				}
			}
		}

		protected class EventScriptsElement extends Element {

			/**
			 * Each Event child writes its code and enabled flag under its id. A second event with
			 * the same id is written after the first.
			 */
			BasicTagEventScripts scripts = new BasicTagEventScripts();

			public EventScriptsElement() {

			}

			@Override
			public void addChild(Element child) throws Exception {
				if (child instanceof EventElement) {
					EventElement ee = (EventElement) child;
					scripts.set(ee.getEventId(), ee.getCode());
					scripts.setEventEnabled(ee.getEventId(), ee.isEnabled());
				}
			}

			@Override
			public Object getValue() {
				return scripts;
			}
		}

		protected class EventElement extends Element {

			private String eid;
			private String code;
			/**
			 * Stays true unless the element carries a non-blank enabled attribute.
			 */
			private boolean enabled = true;

			public EventElement() {

			}

			@Override
			public void setAttributes(Attributes attr) throws Exception {
				eid = attr.getValue("id");
				// The id is mandatory, because it is the key under which the script is stored.
				if (StringUtils.isBlank(eid))
					throw new ImportException("Event element does not have a valid identifier.");

                String en = attr.getValue("enabled");

                if (!StringUtils.isBlank(en)) {
                    enabled = TypeUtilities.toBool(en);
                }
			}

			@Override
			public void setRawValue(String value) throws Exception {
				// The element's text content is kept as the script code.
				this.code = value;
			}

			@Override
			public void addChild(Element child) throws Exception {

			}

			public String getEventId() {
				return eid;
			}

			public String getCode() {
				return code;
			}

			public boolean isEnabled() {
                return enabled;
            }
		}

		protected class AlarmConfigElement extends Element {

			BasicAlarmConfiguration config = new BasicAlarmConfiguration();

			public AlarmConfigElement() {

			}

			@Override
			public void addChild(Element child) throws Exception {
				// Casts each child's value to AlarmDefinition and adds only the non-null ones.
				AlarmDefinition alm = (AlarmDefinition) child.getValue();
				if (alm != null) {
					config.add(alm);
				}
			}

			@Override
			public Object getValue() {
				return config;
			}
		}

		protected class AlarmDefElement extends PropertyBasedElement {

			BasicAlarmDefinition def = new BasicAlarmDefinition();

			public AlarmDefElement() {

			}

			@Override
			protected Property<?> getPropertyFor(String name) {
				// Unrecognised alarm property names are kept as generic Object-typed properties.
				// Tag elements differ: there an unknown name is warned about and dropped.
				Property<?> ret = WellKnownAlarmPropertyDirectory.get(name);
				if (ret == null) {
					ret = new BasicProperty<>(name, Object.class);
				}
				return ret;
			}

			@Override
			protected Object coerceValueFor(Property<?> prop, PropertyElement elem)
				throws Exception {
				// When a bind type is present, the value is stored as a BoundAlarmProperty whose
				// expression is the value's string form, and the type coercion of the base class
				// is skipped.
				return elem.getBindType() != null
					? new BoundAlarmProperty(TypeUtilities.toString(elem.getValue()), elem.getBindType())
					: super.coerceValueFor(prop, elem);
			}

			@Override
			protected void setProperty(Property<?> prop, Object value) {
				def.set(new PropertyValue(prop, value));
			}

			@Override
			public Object getValue() {
				return def;
			}

			@Override
			public void setAttributes(Attributes attr) throws Exception {
				super.setAttributes(attr);
				// Runs after super.setAttributes, so the name read from the element's attributes
				// is available to copy into the definition.
				def.setName(getName());
			}
		}

		protected class PermissionModelElement extends Element {

			BasicTagPermissions perm = new BasicTagPermissions();

			public PermissionModelElement() {

			}

			@Override
			public void addChild(Element child) throws Exception {
				// Each entry maps a name and zone to write access. A missing or non-"true"
				// hasWriteAccess becomes false via Boolean.parseBoolean, and a blank zone is
				// stored as null. The access map is created on first use. An entry with the same
				// name and zone replaces the earlier value.
				if (child instanceof EntryElement) {
					EntryElement ee = (EntryElement) child;
					String name = ee.getAttributes().getValue("name");
					String zone = ee.getAttributes().getValue("zone");
					Boolean access = Boolean.parseBoolean(ee.getAttributes().getValue("hasWriteAccess"));
					if (perm.getAccessMap() == null) {
						perm.setAccessMap(new HashMap<TagPermissionsModel.ZoneRole, Boolean>());
					}
					perm.getAccessMap().put(new TagPermissionsModel.ZoneRole(name, (StringUtils.isBlank(zone) ? null : zone)), access);
				}
			}

			@Override
			public Object getValue() {
				return perm;
			}
		}

		protected class EntryElement extends Element {

			/**
			 * The raw SAX attributes are kept so that parent elements (permissions, query
			 * parameters) can read name, zone and other keys after the child is complete.
			 */
			protected Attributes attr;

			public EntryElement() {

			}

			@Override
			public void setAttributes(Attributes attr) throws Exception {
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

		protected class PropertyElement extends Element {

			/**
			 * Holds the element's text, or a dataset when a Dataset child is present. It stays
			 * null when neither arrives.
			 */
			Object value = null;

			BoundAlarmProperty.BindType bType = null;

			/**
			 * Defaults to String when neither a datatype nor a type attribute is given.
			 */
			DataTypeClass dtype = DataTypeClass.String;

			/**
			 * The default polling mode, used when no mode attribute is present.
			 */
			int pollMode = 2;

			public PropertyElement() {

			}

			public BoundAlarmProperty.BindType getBindType() {
				return bType;
			}

			public int getPollingMode() {
				return pollMode;
			}

			public DataTypeClass getDataTypeClass() {
				return dtype;
			}

			@Override
			public void setAttributes(Attributes attr) throws Exception {
				super.setAttributes(attr);
				// A name is required because the parents look up the target property or parameter
				// by it.
				if (getName() == null || "".equals(getName())) {
					throw new ImportFormatException("Unnamed property element found.");
				}
				// The bindtype attribute wins, and boundValueType is read only when it is blank.
				// BindType.valueOf throws IllegalArgumentException for a name that does not match
				// exactly.
				String bindType = attr.getValue("bindtype");
				if(StringUtils.isBlank(bindType)) {
					bindType = attr.getValue("boundValueType");
				}
				if (!StringUtils.isBlank(bindType)) {
					this.bType = BoundAlarmProperty.BindType.valueOf(bindType);
				}
				String mode = attr.getValue("mode");
				if (!StringUtils.isBlank(mode)) {
					this.pollMode = TypeUtilities.toInteger(mode);
				}
				// The datatype attribute takes precedence over type. DataTypeClass.valueOf also
				// requires an exact constant name.
				String dtc = attr.getValue("datatype");
				if (StringUtils.isBlank(dtc)) {
					dtc = attr.getValue("type");
				}
				if (!StringUtils.isBlank(dtc)) {
					this.dtype = DataTypeClass.valueOf(dtc);
				}
			}

			@Override
			public Object getValue() {
				// With no text or dataset, this returns the initial value for the data type's Java
				// class rather than null.
				return value == null ? TypeUtilities.getInitValueForClass(this.dtype.getJavaType()) : value;
			}

			@Override
			public ValidationResult validate() {
				// Names found among the alarm "other" properties are flagged so the reader can
				// ignore them. All other names are valid.
				return SYSTEM_PROPERTIES.contains(getName().toLowerCase()) ? ValidationResult.IGNORE_SYSTEM_PROPERTY
						: ValidationResult.VALID;
			}

			@Override
			public void setRawValue(String value) throws Exception {
				this.value = value;
			}

			@Override
			public void addChild(Element child) throws Exception {
				// A Dataset child replaces any text value collected so far.
				if (child instanceof DatasetElement) {
					this.value = child.getValue();
				}
			}
		}

		// this element collects all the tag parameters and builds a set of UDTParameters & assigns them to the
		// parent tag. If the Property has a BindType of UDTParameter, treat it as a tagReference

		protected class ParametersElement extends Element {

			/**
			 * Maps each parameter name, via Parameter.get, to a ParameterValue that carries its
			 * data type.
			 */
			BoundPropertySet parameters = new BasicBoundPropertySet();

			public ParametersElement() {

			}

			@Override
			public void addChild(Element child) throws Exception {
				if (child instanceof PropertyElement) {
					PropertyElement pe = (PropertyElement) child;
					ParameterValue pv = new ParameterValue();
					pv.setDatatype(pe.getDataTypeClass());
					// A value is stored as a bound parameter reference when the bind type is
					// UDTParameter or when PropertyUtils reports the value as a reference.
					// Otherwise it is coerced, null-safely, to the Java type of the declared data
					// type.
					if ((BoundAlarmProperty.BindType.UDTParameter == pe.getBindType()) || (PropertyUtils.isReference(pe.getValue()))) {
						pv.setValue(PropertyUtils.bindParameterReference(pe.getValue()));
					} else {
						pv.setValue(TypeUtilities.coerceNullSafe(pe.getValue(), pe.getDataTypeClass().getJavaType()));
					}
					parameters.set(Parameter.get(pe.getName()), pv);
				}
			}

			@Override
			public Object getValue() {
				return parameters;
			}
		}
		
		protected class QueryParametersElement extends Element {

			/**
			 * Maps each entry's name attribute to that entry's value cast to String. A repeated
			 * name replaces the earlier value in the HashMap.
			 */
			Map<String, String> params = new HashMap<>();

			public QueryParametersElement() {
				
			}

			@Override
			public void addChild(Element child) throws Exception {
				if (child instanceof EntryElement) {
					EntryElement ee = (EntryElement) child;
					String name = ee.getAttributes().getValue("name");
					String value = (String) ee.getValue();
					params.put(name, value);
				}
			}

			@Override
			public Object getValue() {
				return params;
			}
		}

		protected class TagElement extends PropertyBasedElement {

			TagPrototype tag;

			public TagElement() {

			}

			@Override
			protected Property<?> getPropertyFor(String name) {
				// Returns whatever TagProp.getProp gives. A null result makes the base addChild
				// log a warning and skip the property.
				return TagProp.getProp(name);
			}

			@Override
			public void setAttributes(Attributes attr) throws Exception {
				super.setAttributes(attr);
				// The type is matched case-insensitively, and a blank or missing type falls back
				// to DB. The path comes from the path attribute, and the name is set by
				// super.setAttributes.
				String typeStr = attr.getValue("type");
				TagType type = StringUtils.isBlank(typeStr) ? null : TagType.valueOfCaseInsensitive(typeStr);
				TagPath path = TagPathParser.parse(attr.getValue("path"));

				if (type == null)
					type = TagType.DB;

				// The prototype must exist before any child is added, because setProperty and
				// addChild write into it.
				tag = new TagPrototype(path, getName(), type);

				getLogger().trace(String.format("Created Tag prototype [%s, %s, %s]", path, getName(), type));
			}

			@Override
			protected void setProperty(Property<?> prop, Object value) {
				tag.setProperty((TagProp) prop, value);
			}

			@Override
			public Object getValue() {
				// The Value conversion runs when the value is fetched rather than when Value is
				// set, so it uses whatever DataType has been set by then.
				maybeCastNumberValues();

				return tag;
			}


			/**
			 * Check attributes and values to cast valid numeric values
			 */
			private void maybeCastNumberValues() {
				DataType dataType = (DataType) tag.properties.get(TagProp.DataType);
				Object value = tag.properties.get(TagProp.Value);

				// Only non-blank String values are converted, using the element's locale. For
				// example, Value text "42" with a numeric DataType becomes a number of that type.
				// Non-string values and blank text are left as they are.
				if (dataType != null && value instanceof String && StringUtils.isNotBlank((String) value)) {
					tag.setProperty(TagProp.Value,
							TypeUtilities.coerceForLocale(value, dataType.getJavaType(), getLocale()));
				}
			}


			@Override
			public void addChild(Element child) throws Exception {
				// Nested Tag elements become members. Alarms and permissions go into dedicated
				// fields, while parameters, event scripts and query parameters are stored as tag
				// properties. Anything else, such as Property elements, falls through to the base
				// handler, which rejects unknown element kinds.
				if (child instanceof TagElement) {
					TagPrototype subTag = (TagPrototype) child.getValue();
					tag.addMember(subTag);
				} else if (child instanceof AlarmConfigElement) {
					tag.alarmConfig = (AlarmConfiguration) child.getValue();
				} else if (child instanceof PermissionModelElement) {
					tag.permModel = (TagPermissionsModel) child.getValue();
				} else if (child instanceof ParametersElement) {
					tag.properties.set(TagProp.ExtendedProperties, child.getValue());
				} else if (child instanceof EventScriptsElement) {
					tag.properties.set(TagProp.EventScripts, child.getValue());
				} else if (child instanceof QueryParametersElement) {
					tag.properties.set(TagProp.QueryParameters, child.getValue());
				} else {
					super.addChild(child);
				}
			}
		}
	}
}
