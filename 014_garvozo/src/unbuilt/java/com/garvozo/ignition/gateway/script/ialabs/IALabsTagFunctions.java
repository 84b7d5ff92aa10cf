/*
 * Implements script functions that browse, create, edit and remove tags, read a tag attribute or
 * its alarm definitions, and write values into a history provider, all through the gateway
 * context's tag and history managers. Each public-facing Impl method reads Python keyword
 * arguments through PyArgumentMap and converts them into lists of MetaTagValue attributes and
 * MetaTagOverride member overrides, plus alarm settings. A private helper then builds one
 * TagDefinition (add) or one TagDiff (edit) and hands it to the tag manager. Paths are parsed
 * against the "default" provider unless they name their own. For UDT instances, overrides are
 * matched to members of the instance's UDT type in handleComplexTag. Memory, expression and query
 * tags share TagType.DB and are told apart by ExpressionType 0, 1 and 2, shown in browse results
 * as flag bits 1, 2 and 4.
 */
package com.garvozo.ignition.gateway.script.ialabs;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationDiff;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmDefinitionDiff;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.LegacyAlarmUpgrader;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetDiff;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.ialabs.AbstractIALabsTagFunctions;
import com.garvozo.ignition.common.script.builtin.ialabs.BrowseTag;
import com.garvozo.ignition.common.script.builtin.ialabs.MetaTagOverride;
import com.garvozo.ignition.common.script.builtin.ialabs.MetaTagValue;
import com.garvozo.ignition.common.script.builtin.ialabs.TagAlarmDefinition;
import com.garvozo.ignition.common.script.builtin.ialabs.TagAlarmProperty;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.AlarmState;
import com.garvozo.ignition.common.sqltags.model.AlarmStateList;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.common.sqltags.model.SQLTagConstants;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.model.udt.ComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.model.udt.OverrideMap;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.sqltags.tags.AbstractTag;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.sqltags.udt.ComplexTagDefinition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.history.PackedHistoricalTagValue;
import com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

/**
 * Keeps no fields, so every call works only from its arguments and the state of the tag and
 * history managers.
 */
public class IALabsTagFunctions extends AbstractIALabsTagFunctions {

	/**
	 * Reads the browse filters from the script call, checks the names they use, and returns the
	 * matching tags as an array.
	 */
	protected BrowseTag[] browseTagsImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
		PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, IALabsTagFunctions.class, "browseTags");
		String parentPath = args.getStringArg("parentPath", "");
		String tagPath = args.getStringArg("tagPath", null);
		String tagTypeStr = args.getStringArg("tagType", "");
		TagType tagType = null;
		int flags = 0;
		// These three names match case-sensitively and all map to TagType.DB, each with one flag
		// bit: MEMORY 1, EXPRESSION 2, QUERY 4. _browseTags uses the same bits for ExpressionType
		// 0, 1 and 2.
		if(tagTypeStr.equals("MEMORY")) {
			tagType = TagType.DB;
			flags = 1;
		} else if(tagTypeStr.equals("EXPRESSION")) {
			tagType = TagType.DB;
			flags = 2;
		} else if(tagTypeStr.equals("QUERY")) {
			tagType = TagType.DB;
			flags = 4;
		} else if(!tagTypeStr.equals("")) {
			try {
				tagType = TagType.valueOf(tagTypeStr);
			} catch(Exception ex) {
				throw new Exception("Tag type '" + tagTypeStr + "' doesn't exist");
			}
		}
		String dataTypeStr = args.getStringArg("dataType", "");
		DataType dataType = null;
		// An empty dataType leaves the filter off. Otherwise the text must be the exact name of a
		// DataType constant.
		if(!dataTypeStr.equals("")) {
			try {
				dataType = DataType.valueOf(dataTypeStr);
			} catch(Exception ex) {
				throw new Exception("Data type '" + dataTypeStr + "' doesn't exist");
			}
		}
		String udtParentType = args.getStringArg("udtParentType", null);
		boolean recursive = args.getBooleanArg("recursive", false);
		String sort = args.getStringArg("sort", "NATIVE");

		// Checked up front because _browseTags treats any value other than NATIVE as a sort
		// request and reverses only on DESC.
		if(!sort.equals("ASC") && !sort.equals("DESC") && !sort.equals("NATIVE")) {
			throw new Exception("Sort must be either ASC or DESC or NATIVE");
		}

		return _browseTags(parentPath, tagPath, tagType, flags, dataType, udtParentType, recursive, sort).toArray(new BrowseTag[0]);
	}

	/**
	 * Browses the whole subtree under parentPath with no filters. sort is passed on unchecked, so
	 * any value other than "NATIVE" sorts ascending unless it is "DESC".
	 */
	protected BrowseTag[] browseTagsSimpleImpl(String parentPath, String sort) throws Exception {
		List<BrowseTag> browseTags = _browseTags(parentPath, null, null, 0, null, null, true, sort);
		return browseTags.toArray(new BrowseTag[browseTags.size()]);
	}

	/**
	 * Lists the direct children of parentPath and keeps each one that passes every filter that is
	 * set (a null or zero filter is skipped). When recursive, it descends into folders and UDT
	 * instances whether or not the container itself was kept. Each recursive call sorts its own
	 * sublist, and the caller then sorts the combined list again.
	 */
	private static List<BrowseTag> _browseTags(String parentPath, String tagPath, TagType tagType, int tagTypeFlags, DataType dataType, String udtParentType, boolean recursive, String sort) throws Exception {
		// A parentPath with no provider part is read as being in the "default" provider.
		TagPath parent = TagPathParser.parse("default", parentPath);
		List<Tag> tags = SRContext.get().getTagManager().browse(parent);
		List<BrowseTag> ret = new ArrayList<BrowseTag>();
		for(int i = 0; i < tags.size(); i++) {
			Tag tag = tags.get(i);
			String path = parent.getChildPath(tag.getName()).toStringPartial();
			String fullPath = parent.getChildPath(tag.getName()).toStringFull();
			int flags = 0;
			// Only DB tags get flags. ExpressionType 0, 1 and 2 become bits 1, 2 and 4. Any other
			// value leaves flags 0.
			if(tag.getType() == TagType.DB) {
				TagValue value = (TagValue) tag.getAttribute(TagProp.ExpressionType);
				if((int) value.getValue() == 0) {
					flags = 1;
				} else if((int) value.getValue() == 1) {
					flags = 2;
				} else if((int) value.getValue() == 2) {
					flags = 4;
				}
			}
			boolean add = true;
			// The wildcard pattern is tested against the provider-less path, not against the bare
			// tag name, so a pattern for a nested tag has to cover its folders too.
			if(tagPath != null && !match(path, tagPath)) {
				add = false;
			}
			if(tagType != null && tag.getType() != tagType) {
				add = false;
			}
			// The tag's single bit must be contained in the requested mask. For example, filter 2
			// (EXPRESSION) with a memory tag: 2 & 1 = 0, which is not 1, so the tag is dropped.
			// With an expression tag: 2 & 2 = 2, so it is kept. A DB tag with flags 0 always
			// passes, since x & 0 equals 0.
			if(tag.getType() == TagType.DB && tagTypeFlags != 0 && (tagTypeFlags & flags) != flags) {
				add = false;
			}
			if(dataType != null && tag.getDataType() != dataType) {
				add = false;
			}
			// With a UDT parent filter set, only UDT instances whose UDTParentType text equals the
			// filter are kept. Every other tag type is dropped.
			if(udtParentType != null && (tag.getType() != TagType.UDT_INST || (tag.getType() == TagType.UDT_INST && !udtParentType.equals(tag.getAttribute(TagProp.UDTParentType).getValue().toString())))) {
				add = false;
			}
			if(add) {
				ret.add(new BrowseTag(tag.getName(), path, fullPath, tag.getType(), flags, tag.getDataType()));
			}

			// Recursion passes fullPath, so the child browse keeps the provider of the parent.
			if(recursive && (tag.getType() == TagType.Folder || tag.getType() == TagType.UDT_INST)) {
				ret.addAll(_browseTags(fullPath, tagPath, tagType, tagTypeFlags, dataType, udtParentType, recursive, sort));
			}
		}

		// Sorts on the full path string with String.compareTo, which is case-sensitive and
		// character by character. With NATIVE the order is the tag manager's browse order, and
		// each container's descendants come right after it.
		if(!sort.equals("NATIVE")) {
			Collections.sort(ret, new Comparator<BrowseTag>() {
				@Override
				public int compare(BrowseTag o1, BrowseTag o2) {
					return o1.fullPath.compareTo(o2.fullPath);
				}
			});

			// DESC is the ascending result reversed, so equal paths keep no particular order.
			if(sort.equals("DESC")) {
				Collections.reverse(ret);
			}
		}
		return ret;
	}

	/**
	 * The whole text must match, because String.matches anchors both ends. '?' becomes ".?" (zero
	 * or one character) and '*' becomes ".*?" (any run, including '/'). Every other character
	 * keeps its regex meaning. For example, "Tank*" matches "Tank1" and "Tank/Level", and "T?nk"
	 * matches "Tnk" and "Tank".
	 */
	private static boolean match(String text, String pattern) {
		return text.matches(pattern.replace("?", ".?").replace("*", ".*?"));
	}

	/**
	 * Parses the arguments for a new tag and converts each group into the list or configuration
	 * _addTag expects. Conversion order matters only for which error is raised first. Defaults
	 * are: tag type OPC, data type String, access Read_Write, enabled true.
	 */
	protected void addTagImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
		PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, IALabsTagFunctions.class, "addTag");
		String parentPath = args.getStringArg("parentPath", "");
		String name = args.getStringArg("name");
		if(name == null || name.equals("")) {
			throw new Exception("Tag name not specified");
		}
		if(!AbstractTag.isValidName(name)) {
			throw new Exception(String.format("Invalid characters found in tag name '%s'", name));
		}
		TagType tagType = null;
		List<MetaTagValue> attributesList = new ArrayList<MetaTagValue>();
		List<MetaTagOverride> overridesList = new ArrayList<MetaTagOverride>();
		// Unlike browseTags, these three names match in any case. Other names still have to match
		// a TagType constant exactly.
		String tagTypeStr = args.getStringArg("tagType", "OPC");
		boolean expressionTypeAdded = false;
		// When the type is given as MEMORY, EXPRESSION or QUERY, ExpressionType is added here and
		// expressionTypeAdded is set. This makes handleAttributes ignore an ExpressionType key in
		// attributes, so the caller cannot contradict the chosen type.
		if(tagTypeStr.toUpperCase().equals("MEMORY")) {
			tagType = TagType.DB;
			attributesList.add(new MetaTagValue(TagProp.ExpressionType, new BasicTagValue(0)));
			expressionTypeAdded = true;
		} else if(tagTypeStr.toUpperCase().equals("EXPRESSION")) {
			tagType = TagType.DB;
			attributesList.add(new MetaTagValue(TagProp.ExpressionType, new BasicTagValue(1)));
			expressionTypeAdded = true;
		} else if(tagTypeStr.toUpperCase().equals("QUERY")) {
			tagType = TagType.DB;
			attributesList.add(new MetaTagValue(TagProp.ExpressionType, new BasicTagValue(2)));
			expressionTypeAdded = true;
		} else {
			try {
				tagType = TagType.valueOf(tagTypeStr);
			} catch(Exception ex) {
				throw new Exception("Tag type '" + tagTypeStr + "' doesn't exist");
			}
		}
		String dataTypeStr = args.getStringArg("dataType", "String");
		DataType dataType = null;
		try {
			dataType = DataType.valueOf(dataTypeStr);
		} catch(Exception ex) {
			throw new Exception("Data type '" + dataTypeStr + "' doesn't exist");
		}
		String accessRightsStr = args.getStringArg("accessRights", "Read_Write");
		AccessRightsType accessRights = null;
		try {
			accessRights = AccessRightsType.valueOf(accessRightsStr);
		} catch(Exception ex) {
			throw new Exception("Access rights type '" + accessRightsStr + "' doesn't exist");
		}
		boolean enabled = args.getBooleanArg("enabled", true);
		// A missing value argument wraps null.
		BasicTagValue value = new BasicTagValue(args.getArg("value"));
		PyDictionary attributes = (PyDictionary) args.get("attributes");
		if(attributes == null) {
			attributes = new PyDictionary();
		}
		PyDictionary parameters = (PyDictionary) args.get("parameters");
		if(parameters == null) {
			parameters = new PyDictionary();
		}
		PyDictionary overrides = (PyDictionary) args.get("overrides");
		if(overrides == null) {
			overrides = new PyDictionary();
		}
		String alarmList = args.getStringArg("alarmList", "");
		PyDictionary alarmConfig = (PyDictionary) args.get("alarmConfig");
		if(alarmConfig == null) {
			alarmConfig = new PyDictionary();
		}

		// Parses the legacy alarm list string (empty gives null) before the dictionaries. When
		// alarmConfig is non-empty as well, _addTag uses only alarmConfig.
		AlarmStateList alarmStateList = configAlarmStates(alarmList);
		handleAttributes(attributes, attributesList, expressionTypeAdded);
		handleParameters(parameters, attributesList, overridesList);
		handleOverrides(overrides, overridesList);
		AlarmConfiguration alarms = handleAlarmConfig(alarmConfig);

		// Everything is validated and converted before this call, so a bad argument raises an
		// exception before anything is sent to the tag manager.
		_addTag(parentPath, name, tagType, dataType, accessRights, enabled, value, attributesList, overridesList, alarmStateList, alarms);
	}

	/**
	 * Builds a TagDefinition from the converted values and adds it under the parent path. For UDT
	 * instances it also attaches the member override map built from overrides.
	 */
	private static void _addTag(String parentPath, String name, TagType tagType, DataType dataType, AccessRightsType accessRights, boolean enabled, BasicTagValue value, List<MetaTagValue> attributes, List<MetaTagOverride> overrides, AlarmStateList alarmList, AlarmConfiguration alarms) throws Exception {
		TagPath parent = TagPathParser.parse("default", parentPath);
		TagDefinition tag = new TagDefinition(name, tagType);
		tag.setDataType(dataType);
		tag.setEnabled(enabled);
		tag.setAccessRights(accessRights);
		tag.setValue(value);
		// The legacy alarm state list is applied only when no alarm configuration was given. If
		// both are present, the alarm configuration wins.
		if(alarmList != null && alarms == null) {
			tag.setAlarmStates(alarmList);
		}
		if(alarms != null) {
			tag.setAlarmStates(alarms);
		}
		// Attributes are set in list order, so a later entry for the same TagProp replaces an
		// earlier one.
		if(attributes != null) {
			for(MetaTagValue attribute : attributes) {
				tag.setAttribute(attribute.getProp(), attribute.getValue());
			}
		}

		// The override map is built only for UDT_INST. For other types it returns null and the
		// overrides list is ignored. For an instance whose UDT type is missing, it throws before
		// anything is added.
		OverrideMap ovMap = handleComplexTag(tagType, parent, tag, overrides);
		if(ovMap != null) {
			tag.setAttribute(TagProp.PropertyOverrides, new BasicTagValue(ovMap));
		}

		// The tag is added as a one-element batch with the Abort collision policy.
		SRContext.get().getTagManager().addTags(parent, Arrays.asList(new TagNode[] {tag}), TagManagerBase.CollisionPolicy.Abort);
	}

	/**
	 * Turns a dictionary of alarm name to list of [propertyName, type, value] triples into an
	 * AlarmConfigurationDiff. It returns null for an empty dictionary, which callers read as "no
	 * alarm configuration given".
	 */
	private static AlarmConfiguration handleAlarmConfig(PyDictionary alarmConfig) throws Exception {
		AlarmConfiguration alarms = null;
		PyList keys = alarmConfig.keys();
		if(keys.__len__() > 0) {
			alarms = new AlarmConfigurationDiff();
			for(int i = 0; i < keys.__len__(); i++) {
				String attrName = keys.__finditem__(i).toString();
				// Each dictionary value must be a Python list of three-element lists. Any other
				// shape fails on these casts with a ClassCastException rather than the message
				// below.
				PyList attrList = (PyList) alarmConfig.__getitem__(keys.__finditem__(i)).__tojava__(Object.class);
				AlarmDefinitionDiff diff = new AlarmDefinitionDiff(attrName);
				for(int j = 0; j < attrList.size(); j++) {
					PyList alarm = (PyList) attrList.get(j);
					if(alarm.size() != 3) {
						throw new Exception("Alarm configuration '" + attrName + "' must have 3 values in the array for each property (name, type, value)");
					}
					String propName = alarm.get(0).toString();
					String type = alarm.get(1).toString();
					Object value = alarm.get(2);
					// Names that are not known alarm properties become ad hoc properties of type
					// Object, so their value passes the coercion below unchanged.
					Property p = WellKnownAlarmPropertyDirectory.get(propName);
					if(p == null) {
						p = new BasicProperty<Object>(propName, Object.class);
					}
					// The type "Value" stores a literal value coerced to the property's type. Any
					// other type must be the exact name of a BoundAlarmProperty.BindType constant,
					// and the value's text becomes the binding.
					if(type.equals("Value")) {
						try {
							diff.set(new PropertyValue(p, TypeUtilities.coerce(value, p.getType())));
						} catch(Exception ex) {
							throw new Exception("Alarm property '" + propName + "' is invalid or value is an incorrect data type");
						}
					} else {
						// An unknown bind type name makes BindType.valueOf throw
						// IllegalArgumentException here, which is not wrapped in a script-facing
						// message.
						diff.setBoundProperty(p, new BoundAlarmProperty(value.toString(), BoundAlarmProperty.BindType.valueOf(type)));
					}
				}
				alarms.add(diff);
			}
		}
		return alarms;
	}

	/**
	 * Converts the overrides dictionary into EXTENSION overrides, one per member property. A key
	 * is a member path. A value is either a dictionary of property name to value, or a single
	 * [property, value] pair.
	 */
	@SuppressWarnings("unchecked")
	private void handleOverrides(PyDictionary overrides, List<MetaTagOverride> overridesList) throws Exception {
		PyList keys = overrides.keys();
		if(keys.__len__() > 0) {
			for(int i = 0; i < keys.__len__(); i++) {
				String attrName = keys.__finditem__(i).toString();
				if(!StringUtils.isBlank(attrName)) {
					// Splits on the last '/': "Pumps/Pump1" gives path "Pumps" and name "Pump1".
					// With no '/', substringBeforeLast returns the whole key and
					// substringAfterLast returns "", so the swap below makes the key the name and
					// leaves the path empty.
					String pathStr = StringUtils.substringBeforeLast(attrName, "/");
					String nameStr = StringUtils.substringAfterLast(attrName, "/");
					if(!attrName.contains("/")) {
						nameStr = pathStr;
						pathStr = "";
					}
					Object attrObject = overrides.__getitem__(keys.__finditem__(i)).__tojava__(Object.class);
					// The __tojava__ result decides the form. A dictionary adds one override per
					// entry. Anything else is cast to PyList and must hold exactly two items.
					if(attrObject instanceof PyDictionary) {
						PyDictionary attrDict = (PyDictionary) attrObject;
						PyList attrKeys = attrDict.keys();
						if(attrKeys.__len__() > 0) {
							for(int j = 0; j < attrKeys.__len__(); j++) {
								String subAttrKey = attrKeys.__finditem__(j).toString();
								Object subAttrValue = attrDict.__getitem__(attrKeys.__finditem__(j)).__tojava__(Object.class);
								addOverride(overridesList, pathStr, nameStr, subAttrKey, subAttrValue);
							}
						}
					} else {
						PyList attrList = (PyList) attrObject;
						if(attrList.size() != 2) {
							throw new Exception("Override '" + attrName + "' must have 2 values in the array (property, value)");
						}
						addOverride(overridesList, pathStr, nameStr, attrList.get(0).toString(), attrList.get(1));
					}
				}
			}
		}
	}

	/**
	 * Checks that propName is a TagProp and coerces the value to that property's type. A null
	 * value stays null, which handleComplexTag later reads as removing the property from the
	 * member.
	 */
	private void addOverride(List<MetaTagOverride> overridesList, String pathStr, String nameStr, String propName, Object propValue) throws Exception {
		Object attrValue = null;
		TagProp prop = null;
		try {
			prop = TagProp.valueOf(propName);
			attrValue = TypeUtilities.coerceNullSafe(propValue, prop.getType());
		} catch(Exception ex) {
			throw new Exception("Tag property '" + propName + "' is invalid or value is an incorrect data type");
		}
		overridesList.add(new MetaTagOverride(pathStr, nameStr, new MetaTagValue(prop, new BasicTagValue(attrValue)), TagType.EXTENSION));
	}

	/**
	 * Adds each dictionary entry as a tag attribute after coercing it to its TagProp's type. The
	 * TagType key is always skipped, because tag type is set elsewhere. ExpressionType is skipped
	 * only when a type name already fixed it.
	 */
	private void handleAttributes(PyDictionary attributes, List<MetaTagValue> attributesList, boolean expressionTypeAdded) throws Exception {
		PyList keys = attributes.keys();
		for(int i = 0; i < keys.__len__(); i++) {
			String attrName = keys.__finditem__(i).toString();
			Object attrValue = attributes.__getitem__(keys.__finditem__(i)).__tojava__(Object.class);
			TagProp prop = null;
			try {
				prop = TagProp.valueOf(attrName);
				// Example: attributes {"ExpressionType": 1} with tag type MEMORY. ExpressionType 0
				// was already added and expressionTypeAdded is true, so this entry is dropped and
				// the tag stays a memory tag.
				if(prop != TagProp.TagType && (prop != TagProp.ExpressionType || !expressionTypeAdded)) {
					attrValue = TypeUtilities.coerceNullSafe(attrValue, prop.getType());
					TagValue propValue = new BasicTagValue(attrValue);
					attributesList.add(new MetaTagValue(prop, propValue));
				}
			} catch(Exception ex) {
				throw new Exception("Attribute '" + attrName + "' is invalid or value is an incorrect data type");
			}
		}
	}
	
	/**
	 * Splits parameters into two kinds. Keys containing '/' ("Member/Param") become ATTRIBUTE
	 * overrides that set a parameter on a UDT member. All other keys become the tag's own
	 * parameters, gathered into one property set.
	 */
	private void handleParameters(PyDictionary parameters, List<MetaTagValue> attributesList, List<MetaTagOverride> overridesList) {
		PyList keys = parameters.keys();
		if(keys.__len__() > 0) {
			BasicPropertySet paramSet = new BasicPropertySet();
			for(int i = 0; i < keys.__len__(); i++) {
				String attrName = keys.__finditem__(i).toString();
				Object attrValue = parameters.__getitem__(keys.__finditem__(i)).__tojava__(Object.class);
				// For "Motor/Speed" the override holds path "Motor" and name "Speed".
				// handleComplexTag later finds member "Motor" and sets its parameter "Speed".
				if(!StringUtils.isBlank(attrName) && attrName.contains("/")) {
					String pathStr = StringUtils.substringBeforeLast(attrName, "/");
					String nameStr = StringUtils.substringAfterLast(attrName, "/");
					overridesList.add(new MetaTagOverride(pathStr, nameStr, new MetaTagValue(TagProp.Value, new BasicTagValue(attrValue)), TagType.ATTRIBUTE));
				} else {
					// The parameter's declared type is the runtime class of the converted value,
					// so 5 and 5.0 produce parameters of different types.
					paramSet.set(new BasicProperty(attrName, attrValue.getClass()), attrValue);
				}
			}
			// Runs whenever the dictionary is non-empty, even if every key was a member parameter.
			// In that case ExtendedProperties is set to an empty set.
			attributesList.add(new MetaTagValue(TagProp.ExtendedProperties, new BasicTagValue(paramSet)));
		}
	}

	/**
	 * Turns the override list into a map from member UID to that member's property changes. Only
	 * UDT instances get a map; other types return null. ATTRIBUTE overrides set parameters inside
	 * a member's ExtendedProperties. Other overrides merge single-property diffs into the member's
	 * set, or remove the property when the value is null. Overrides naming no member of the type
	 * are skipped without error.
	 */
	private static OverrideMap handleComplexTag(TagType tagType, TagPath parent, TagDefinition tag, List<MetaTagOverride> overrides) throws Exception {
		OverrideMap ovMap = null;
		if(tagType == TagType.UDT_INST) {
			ovMap = new OverrideMap();
			// The UDT type path comes from the definition's own settings, then is re-parsed so it
			// carries the same provider source as parent.
			TagPath parentType = SQLTagConstants.makeTypePath(ComplexTagDefinition.getTypePathFor(tag));
			parentType = TagPathParser.parse(parent.getSource(), parentType.toStringFull());
			ComplexTag parentTag = (ComplexTag) SRContext.get().getTagManager().getTag(parentType);
			if(parentTag == null) {
				LoggerEx log = new LoggerEx(LogManager.getLogger("SQLTags.Scripting"));
				String msg = String.format("UDT %s does not exist. Can not create instance.", parentType.toString());
				log.warn(msg);
				throw new IllegalArgumentException(msg);
			}
			// Members are looked up by qualified name, so override paths must be written relative
			// to the instance, such as "Folder/Member".
			Collection<Member> mems = parentTag.getMembers(false);
			for(MetaTagOverride override : overrides) {
				// For ATTRIBUTE overrides the path itself is the member and the name is the
				// parameter. For other overrides the member is the path plus the name.
				if(override.getType() == TagType.ATTRIBUTE) {
					TagPath memPath = TagPathParser.parse(override.getPath());
					String memId = null;
					for(Member m : mems) {
						if(m.getQualifiedName().equals(memPath)) {
							memId = m.getUID();
							break;
						}
					}
					if(!StringUtils.isBlank(memId)) {
						PropertySet ov = (PropertySet) ovMap.get(memId);
						if(ov == null) {
							ov = new PropertySetDiff();
						}
						// The set is put back each time so a newly created set is kept in the map.
						// Later overrides for the same member then add to the same set.
						ovMap.put(memId, ov);
						PropertySet targetAttr = (PropertySet) ov.get(TagProp.ExtendedProperties);
						if(targetAttr == null) {
							targetAttr = new BasicPropertySet();
							ov.set(TagProp.ExtendedProperties, targetAttr);
						}
						// The parameter's type is the runtime class of the override value, so a
						// null value fails here with a NullPointerException.
						targetAttr.set(new BasicProperty(override.getName(), override.getValue().getValue().getValue().getClass()), override.getValue().getValue().getValue());
					}
				} else {
					// Holds just the one overridden property, so the merge or removal below
					// touches only that property of the member.
					TagDiff diff = new TagDiff();
					diff.setAttribute(override.getValue().getProp(), override.getValue().getValue());
					TagPath diffPath = TagPathParser.parse(override.getPath());
					TagPath memPath = diffPath.getChildPath(override.getName());
					String memId = null;
					for(Member m : mems) {
						if(m.getQualifiedName().equals(memPath)) {
							memId = m.getUID();
							break;
						}
					}
					if(!StringUtils.isBlank(memId)) {
						PropertySetDiff current = (PropertySetDiff) ovMap.get(memId);
						if(current == null) {
							current = new PropertySetDiff();
						}
						ovMap.put(memId, current);
						// A non-null value merges the property into the member's set. A null value
						// removes it, which clears an earlier override for that property.
						if(override.getValue().getValue().getValue() != null) {
							current.merge(diff);
						} else {
							current.remove(diff.getProperties().iterator().next());
						}

					}
				}
			}
		}

		return ovMap;
	}

	/**
	 * Parses the legacy alarm format: states separated by '$', each with nine ';'-separated fields
	 * (name, severity, low limit, high limit, flags, low tag path, high tag path, time deadband,
	 * deadband units). An empty string returns null, meaning no legacy alarms.
	 */
	protected AlarmStateList configAlarmStates(String alarmList) throws Exception {
		AlarmStateList alarmStateList = null;
		if(!alarmList.equals("")) {
			try {
				alarmStateList = new AlarmStateList();
				// String.split drops trailing empty strings. If the last field (deadband units) is
				// empty, the state splits into fewer than nine parts and fails the count check.
				String[] states = alarmList.split("\\$");
				for(String state : states) {
					String[] settings = state.split(";");
					// A state such as "A;B;C" has 3 parts and fails here. Like every number,
					// severity or unit parse error, it is replaced by the generic message in the
					// catch below.
					if(settings.length != 9) {
						throw new Exception("Error parsing alarm states: found a state with " + settings.length + " settings (should have 9)");
					}
					String alertName = settings[0];
					String severity = settings[1];
					Double loSP = Double.parseDouble(settings[2]);
					Double hiSP = Double.parseDouble(settings[3]);
					Integer flags = Integer.parseInt(settings[4]);
					String loTagPath = settings[5];
					String hiTagPath = settings[6];
					Double deadband = Double.parseDouble(settings[7]);
					String deadbandUnits = settings[8];
					AlarmState alarmState = new AlarmState();
					alarmState.setName(alertName);
					alarmState.setSeverity(AlertSeverity.valueOf(severity));
					alarmState.setLoLimit(loSP);
					alarmState.setHiLimit(hiSP);
					alarmState.setFlags(flags);
					alarmState.setLoTagPath(loTagPath);
					alarmState.setHiTagPath(hiTagPath);
					alarmState.setTimeDeadband(deadband);
					alarmState.setTimeDeadbandUnits(TimeUnits.valueOf(deadbandUnits));
					alarmStateList.add(alarmState);
				}
			} catch(Exception ex) {
				// Any error in any state discards the whole list, so no partial list is returned.
				throw new Exception("Error parsing alarm states");
			}
		}
		return alarmStateList;
	}

	/**
	 * Edits a single tag. Unlike addTag, dictionaries left out stay null. An omitted accessRights
	 * also stays null, so the edit leaves access rights unchanged.
	 */
	protected void editTagImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
		PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, IALabsTagFunctions.class, "editTag");
		String tagPath = args.getStringArg("tagPath", "");
		if(tagPath.equals("")) {
			throw new Exception("No tag path specified");
		}
		PyDictionary attributes = (PyDictionary) args.get("attributes");
		PyDictionary parameters = (PyDictionary) args.get("parameters");
		PyDictionary overrides = (PyDictionary) args.get("overrides");
		String alarmList = args.getStringArg("alarmList", "");
		PyDictionary alarmConfig = (PyDictionary) args.get("alarmConfig");
		String accessRightsStr = args.getStringArg("accessRights", null);
		AccessRightsType accessRights = null;
		try {
			accessRights = accessRightsStr == null ? null : AccessRightsType.valueOf(accessRightsStr);
		} catch(Exception ex) {
			throw new Exception("Access rights type '" + accessRightsStr + "' doesn't exist");
		}
		__editTags(new String[] {tagPath}, attributes, parameters, overrides, alarmList, alarmConfig, accessRights);
	}

	/**
	 * Same as editTagImpl, but takes a list of paths and applies the same edit to all of them.
	 */
	protected void editTagsImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
		PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, IALabsTagFunctions.class, "editTags");
		String[] tagPaths = args.getStringArray("tagPaths");
		PyDictionary attributes = (PyDictionary) args.get("attributes");
		PyDictionary parameters = (PyDictionary) args.get("parameters");
		PyDictionary overrides = (PyDictionary) args.get("overrides");
		String alarmList = args.getStringArg("alarmList", "");
		PyDictionary alarmConfig = (PyDictionary) args.get("alarmConfig");
		String accessRightsStr = args.getStringArg("accessRights", null);
		AccessRightsType accessRights = null;
		try {
			accessRights = accessRightsStr == null ? null : AccessRightsType.valueOf(accessRightsStr);
		} catch(Exception ex) {
			throw new Exception("Access rights type '" + accessRightsStr + "' doesn't exist");
		}
		__editTags(tagPaths, attributes, parameters, overrides, alarmList, alarmConfig, accessRights);
	}

	/**
	 * Converts the edit arguments once into attributes, overrides and alarm settings shared by
	 * every path. attributes may be null, in which case no attribute is changed, while the other
	 * dictionaries default to empty.
	 */
	@SuppressWarnings("unchecked")
	protected void __editTags(String[] tagPaths, PyDictionary attributes, PyDictionary parameters, PyDictionary overrides, String alarmList, PyDictionary alarmConfig, AccessRightsType accessRights) throws Exception {
		if(tagPaths == null || tagPaths.length == 0) {
			throw new Exception("No tag paths specified");
		}
		if(parameters == null) {
			parameters = new PyDictionary();
		}
		if(overrides == null) {
			overrides = new PyDictionary();
		}
		if(alarmConfig == null) {
			alarmConfig = new PyDictionary();
		}

		List<MetaTagValue> attributesList = new ArrayList<MetaTagValue>();
		List<MetaTagOverride> overridesList = new ArrayList<MetaTagOverride>();
		AlarmStateList alarmStateList = configAlarmStates(alarmList);

		// Two passes over attributes. The first looks only for TagType so that MEMORY, EXPRESSION
		// or QUERY can become DB plus an ExpressionType. The second pass, in handleAttributes,
		// adds every other key.
		if(attributes != null) {
			boolean expressionTypeAdded = false;
			PyList keys = attributes.keys();
			for(int i = 0; i < keys.__len__(); i++) {
				String attrName = keys.__finditem__(i).toString();
				Object attrValue = attributes.__getitem__(keys.__finditem__(i)).__tojava__(Object.class);
				TagProp prop = null;
				try {
					prop = TagProp.valueOf(attrName);
					// Unlike addTag, the MEMORY, EXPRESSION and QUERY names here ignore case. Any
					// other value is coerced to TagType's property type.
					if(prop == TagProp.TagType) {
						String tagTypeStr = attrValue.toString();
						TagValue propValue = null;
						if(tagTypeStr.toUpperCase().equals("MEMORY")) {
							propValue = new BasicTagValue(TagType.DB);
							attributesList.add(new MetaTagValue(TagProp.ExpressionType, new BasicTagValue(0)));
							expressionTypeAdded = true;
						} else if(tagTypeStr.toUpperCase().equals("EXPRESSION")) {
							propValue = new BasicTagValue(TagType.DB);
							attributesList.add(new MetaTagValue(TagProp.ExpressionType, new BasicTagValue(1)));
							expressionTypeAdded = true;
						} else if(tagTypeStr.toUpperCase().equals("QUERY")) {
							propValue = new BasicTagValue(TagType.DB);
							attributesList.add(new MetaTagValue(TagProp.ExpressionType, new BasicTagValue(2)));
							expressionTypeAdded = true;
						} else {
							attrValue = TypeUtilities.coerceNullSafe(attrValue, prop.getType());
							propValue = new BasicTagValue(attrValue);
						}
						attributesList.add(new MetaTagValue(prop, propValue));
						// Stops after the TagType key is handled, since no other key is relevant
						// to this pass. The rest are left to handleAttributes.
						break;
					}
				} catch(Exception ex) {
					throw new Exception("Attribute '" + attrName + "' is invalid or value is an incorrect data type");
				}
			}
			handleAttributes(attributes, attributesList, expressionTypeAdded);
		}
		handleParameters(parameters, attributesList, overridesList);
		handleOverrides(overrides, overridesList);
		AlarmConfiguration alarms = handleAlarmConfig(alarmConfig);
		_editTags(tagPaths, attributesList, overridesList, alarmStateList, alarms, accessRights);
	}

	/**
	 * Applies a single TagDiff to all paths in one editTags call. Paths are all parsed before any
	 * change, so a null path aborts the whole call.
	 */
	public void _editTags(String[] tagPaths, List<MetaTagValue> attributes, List<MetaTagOverride> overrides, AlarmStateList alarmList, AlarmConfiguration alarms, AccessRightsType accessRights) throws Exception {
		List<TagPath> tags = new ArrayList<TagPath>();
		for(String tagPath : tagPaths) {
			if(tagPath == null) {
				throw new Exception("Tag path cannot be null");
			}
			tags.add(TagPathParser.parse("default", tagPath));
		}
		TagDiff diff = new TagDiff();
		for(MetaTagValue attribute : attributes) {
			diff.setAttribute(attribute.getProp(), attribute.getValue());
		}
		// With only a legacy alarm list given, the list is converted into an alarm configuration
		// using the diff built so far. An explicit alarm configuration takes precedence over the
		// list.
		if(alarmList != null && alarms == null) {
			alarms = LegacyAlarmUpgrader.createFrom(diff, alarmList);
		}
		if(alarms != null) {
			diff.setAlarmStates(alarms);
		}
		if(accessRights != null) {
			diff.setAccessRights(accessRights);
		}

		// UDT overrides are resolved against the first path only. Its member UIDs feed a map that
		// is then applied to every path. If that first tag does not exist, no override map is
		// built.
		Tag tag = SRContext.get().getTagManager().getTag(tags.get(0));
		OverrideMap ovMap = null;
		if(tag != null) {
			// The first tag's own path is passed as parent, and handleComplexTag uses it only for
			// its provider source when finding the UDT type.
			ovMap = handleComplexTag(tag.getType(), tags.get(0), new TagDefinition(tag), overrides);
		}
		if(ovMap != null) {
			diff.setAttribute(TagProp.PropertyOverrides, new BasicTagValue(ovMap));
		}
		SRContext.get().getTagManager().editTags(tags, diff);
	}

	/**
	 * Parses every path before removing anything, so a null entry aborts the call with no tags
	 * removed.
	 */
	protected void removeTagsImpl(String[] tagPaths) throws Exception {
		List<TagPath> tags = new ArrayList<TagPath>();
		for(String tagPath : tagPaths) {
			if(tagPath == null) {
				throw new Exception("Tag path cannot be null");
			}
			tags.add(TagPathParser.parse("default", tagPath));
		}
		SRContext.get().getTagManager().removeTags(tags);
	}

	/**
	 * Validates the attribute name before looking up the tag, so a bad name is reported even when
	 * the tag is also missing.
	 */
	protected Object getAttributeImpl(String tagPath, String attribute) throws Exception {
		TagProp prop = null;
		try {
			prop = TagProp.valueOf(attribute);
		} catch(Exception ex) {
			throw new Exception("Attribute '" + attribute + "' is invalid");
		}
		Tag tag = getTag(tagPath);
		if(tag == null) {
			throw new Exception("Tag '" + tagPath + "' doesn't exist");
		}
		return tag.getAttribute(prop).getValue();
	}

	/**
	 * Flattens the tag's alarm configuration into plain definitions. Each property is reported
	 * with type "Value" and its stored value, or, when bound, with its bind type name and the
	 * binding's string form. This is the same triple shape handleAlarmConfig reads.
	 */
	protected TagAlarmDefinition[] getAlarmStatesImpl(String tagPath) throws Exception {
		Tag tag = getTag(tagPath);
		if(tag == null) {
			throw new Exception("Tag '" + tagPath + "' doesn't exist");
		}
		List<TagAlarmDefinition> alarms = new ArrayList<TagAlarmDefinition>();
		AlarmConfiguration config = tag.getAlarmStates();
		List<AlarmDefinition> definitions = config.getDefinitions();
		for(AlarmDefinition alarmDef : definitions) {
			List<TagAlarmProperty> alarmProperties = new ArrayList<TagAlarmProperty>();
			for(Iterator<Property<?>> iterator = alarmDef.getProperties().iterator(); iterator.hasNext();) {
				Property<?> property = iterator.next();
				String type = "Value";
				Object value = null;
				if(alarmDef.isPropertyBound(property)) {
					type = alarmDef.getBoundProperty(property).getBindType().toString();
					value = alarmDef.getBoundProperty(property).getStringRepresentation();
				} else {
					value = alarmDef.get(property);
				}
				alarmProperties.add(new TagAlarmProperty(property.getName(), type, value));
			}
			alarms.add(new TagAlarmDefinition(alarmDef.getName(), alarmProperties.toArray(new TagAlarmProperty[alarmProperties.size()])));
		}

		return alarms.toArray(new TagAlarmDefinition[alarms.size()]);
	}

	/**
	 * A null path is treated as the empty path. A path with no provider part uses "default".
	 * Returns null when the tag manager finds no tag.
	 */
	protected Tag getTag(String tagPath) throws Exception {
		if(tagPath == null) {
			tagPath = "";
		}
		TagPath tp = TagPathParser.parse("default", tagPath);
		Tag tag = SRContext.get().getTagManager().getTag(tp);
		return tag;
	}

	/**
	 * Builds one history batch from parallel arrays and stores it with the named history provider.
	 * paths decides the count. A missing or shorter values, qualities or timestamps array falls
	 * back to a null value, GOOD_DATA quality or the current time for the later entries.
	 */
	protected void storeTagHistoryImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
		PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, IALabsTagFunctions.class, "storeTagHistory");
		String hProv = args.getStringArg("historyprovider", "");
		if(StringUtils.isBlank(hProv)) {
			throw new IllegalArgumentException("History provider parameter cannot be blank.");
		}

		String tProv = args.getStringArg("tagprovider", null);
		if(StringUtils.isBlank(tProv)) {
			throw new IllegalArgumentException("Tag provider parameter cannot be blank.");
		}

		String[] paths = args.getStringArray("paths");
		// The batch is tied to the tag provider given in the arguments, and each path below is
		// parsed against that provider.
		BasicScanclassHistorySet data = new BasicScanclassHistorySet(tProv, "_existing_", 0);
		if(paths != null) {
			Object[] values = (Object[]) args.getArg("values");
			Integer[] qualities = (Integer[]) args.getArg("qualities");
			Date[] times = (Date[]) args.getArg("timestamps");

			for(int i = 0; i < paths.length; i++) {
				Object v = values != null && values.length > i ? values[i] : null;
				DataQuality q = qualities != null && qualities.length > i ? DataQuality.fromIntValue(qualities[i]) : DataQuality.GOOD_DATA;
				Date ts = times != null && times.length > i ? times[i] : new Date();
				// Each value's data type is inferred separately, so a path can receive differently
				// typed values within one batch.
				data.add(new PackedHistoricalTagValue(TagPathParser.parse(tProv, paths[i]), getDataType(v), InterpolationMode.Analog_Compressed, TimestampSource.Value, new BasicTagValue(v, q, ts)));
			}
			SRContext.get().getHistoryManager().storeHistory(hProv, data);
		} else {
			throw new IllegalArgumentException("No values provided.");
		}
	}

	/**
	 * Chooses the history data type from the value's runtime class. Null and whole numbers give
	 * Integer, fractional numbers give Float, Date gives DateTime, and anything else gives String.
	 */
	private DataTypeClass getDataType(Object value) {
		if(value == null) {
			return DataTypeClass.Integer;
		}
		if(TypeUtilities.isNumber(value.getClass())) {
			if(TypeUtilities.isFractional(value.getClass())) {
				return DataTypeClass.Float;
			} else {
				return DataTypeClass.Integer;
			}
		} else if(value instanceof Date) {
			return DataTypeClass.DateTime;
		} else {
			return DataTypeClass.String;
		}
	}

}
