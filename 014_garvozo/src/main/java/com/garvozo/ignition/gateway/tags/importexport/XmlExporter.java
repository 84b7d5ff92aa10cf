/*
 * Turns tag configuration models into nested XML through the SimpleXMLWriter base. exportTags sets
 * up the writer, writes one top-level Tags element, and closes the writer in a finally block, so
 * it is closed even when writing throws. writeTags writes one Tag element per model. It sends each
 * property value to the alarm, event script, permission, UDT parameter or generic property writer
 * according to the value's runtime type, then writes the model's children inside the same Tag.
 * writeProperty turns wrapper values into extra attributes plus a plain value, and hands datasets,
 * arrays and lists to writeDataset. Output stays well formed only while every startElement is
 * matched by an endElement.
 */
package com.garvozo.ignition.gateway.tags.importexport;

import com.garvozo.ignition.common.ArrayDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class XmlExporter extends SimpleXMLWriter {

  /**
   * Only the top-level Tags element carries this value, as its MinVersion attribute.
   */
  public static final String PLATFORM_MIN_VERSION = "8.0.0";
  public static final String ELEM_TAGS = "Tags";
  public static final String ELEM_TAG = "Tag";
  public static final String ELEM_COMPOUND_PROPERTY = "CompoundProperty";
  public static final String ELEM_PROPERTY_SET = "PropertySet";
  public static final String ELEM_PROPERTY = "Property";
  public static final String ELEM_DATASET = "Dataset";
  public static final String ELEM_PARAMETERS = "Parameters";
  public static final String ATTR_MIN_VERSION = "MinVersion";
  public static final String ATTR_LOCALE = "locale";
  public static final String ATTR_NAME = "name";
  public static final String ATTR_JAVACLASS = "javaClass";
  public static final String ATTR_TAGTYPE = "type";
  public static final String ATTR_NAME_ALARMS = "alarms";
  public static final String ATTR_NAME_BOUND_VALUE_TYPE = "boundValueType";
  public static final String ATTR_NAME_EVENT_SCRIPTS = "eventScripts";
  public static final String ATTR_NAME_PERMISSIONS = "permissions";

  public void exportTags(Writer writer, List<TagConfigurationModel> editModels) throws Exception {
    try {
      initialize(writer);
      writeTags(editModels, true);
    } finally {
      close();
    }
  }

  /**
   * Only the top-level call passes writeHeader as true. Recursive calls for children pass false,
   * so nested Tags elements get no MinVersion or locale attributes.
   */
  protected void writeTags(List<TagConfigurationModel> editModels, boolean writeHeader) throws Exception {
    if (writeHeader) {
      startElement(ELEM_TAGS, ATTR_MIN_VERSION, PLATFORM_MIN_VERSION, ATTR_LOCALE, getLocale().toString());
    } else {
      startElement(ELEM_TAGS);
    }

    for (TagConfigurationModel editModel : editModels) {
      List<PropertyValue> values = editModel.getLocalConfiguration().getValues();

      // Name and type are already written as attributes of the Tag element, so these two
      // properties are skipped in the body to avoid writing them twice.
      List<Property> excludedProps = Arrays.asList(
          WellKnownTagProps.Name,
          WellKnownTagProps.TagType);

      startElement(ELEM_TAG, ATTR_NAME, editModel.getName(), ATTR_TAGTYPE, editModel.getType().name());

      for (PropertyValue pv : values) {
        // The type checks run before the exclusion check, so alarm, script and permission values
        // become compound properties whichever property holds them.
        if (pv.getValue() instanceof AlarmConfiguration) {
          this.writeAlarms((AlarmConfiguration) pv.getValue());
        } else if (pv.getValue() instanceof TagEventScripts) {
          this.writeEventScripts((TagEventScripts) pv.getValue());
        } else if (pv.getValue() instanceof TagPermissionsModel) {
          this.writeTagPermissions((TagPermissionsModel) pv.getValue());
        } else if (!(excludedProps.contains(pv.getProperty()))) {
          // The Parameters value must be a BoundPropertySet, because writeUdtParameters casts it
          // without checking.
          if (WellKnownTagProps.Parameters.equals(pv.getProperty())) {
            writeUdtParameters(pv.getValue());
          } else {
            this.writeProperty(pv.getProperty(), pv.getValue());
          }
        }
      }

      List<TagConfigurationModel> childModels = editModel.getChildren();
      // Children go into a nested Tags element before endElement closes this Tag, so the XML
      // mirrors the model tree.
      if (!childModels.isEmpty()) {
        this.writeTags(childModels, false);
      }

      this.endElement();
    }

    this.endElement();
  }

  protected void writeAlarms(AlarmConfiguration alarmConfig) throws IOException {
    // Each alarm definition becomes one PropertySet. For a bound property the BoundAlarmProperty
    // itself is passed, so writeProperty can add a bindtype attribute; otherwise the plain value
    // is written.
    startElement(ELEM_COMPOUND_PROPERTY, ATTR_NAME, ATTR_NAME_ALARMS);

    for (AlarmDefinition alarmDef : alarmConfig.getDefinitions()) {
      startElement(ELEM_PROPERTY_SET);
      for (Property prop : alarmDef.getProperties()) {
        if (alarmDef.isPropertyBound(prop)) {
          writeProperty(prop, alarmDef.getBoundProperty(prop));
        } else {
          writeProperty(prop, alarmDef.get(prop));
        }
      }
      endElement();
    }

    endElement();
  }

  protected void writeEventScripts(TagEventScripts scripts) throws IOException {
    startElement(ELEM_COMPOUND_PROPERTY, ATTR_NAME, ATTR_NAME_EVENT_SCRIPTS);

    // Each defined event becomes a PropertySet holding an eventid property and a script property.
    // The script text is run through escapeXml10 before it is written.
    for (String scriptName : scripts.getDefinedEvents()) {
      startElement(ELEM_PROPERTY_SET);
      String script = scripts.get(scriptName);
      writeElement(ELEM_PROPERTY, Arrays.asList(ATTR_NAME, "eventid"), scriptName);
      writeElement(ELEM_PROPERTY, Arrays.asList(ATTR_NAME, "script"), StringEscapeUtils.escapeXml10(script));
      endElement();
    }

    endElement();
  }

  protected void writeTagPermissions(TagPermissionsModel permissionsModel) throws IOException {
    startElement(ELEM_COMPOUND_PROPERTY, ATTR_NAME, ATTR_NAME_PERMISSIONS);

    // One PropertySet is written per zone and role pair. The write access flag is stored as the
    // text true or false.
    for (Map.Entry<TagPermissionsModel.ZoneRole, Boolean> entry : permissionsModel.getAccessMap().entrySet()) {
      startElement(ELEM_PROPERTY_SET);
      String zone = entry.getKey().getZone();
      String role = entry.getKey().getRole();
      boolean writeAccess = entry.getValue();

      writeElement(ELEM_PROPERTY, Arrays.asList(ATTR_NAME, "zone"), zone);
      writeElement(ELEM_PROPERTY, Arrays.asList(ATTR_NAME, "role"), role);
      writeElement(ELEM_PROPERTY, Arrays.asList(ATTR_NAME, "writeAccess"), Boolean.toString(writeAccess));
      endElement();
    }

    endElement();
  }

  /**
   * Items that are not PropertySet instances are skipped. Each property is written with its Java
   * class name and its toString text, so every property value must be non-null.
   */
  protected void writeCollection(String propsName, Collection<?> collection) throws IOException {
    startElement(ELEM_COMPOUND_PROPERTY, ATTR_NAME, propsName);

    for (Object item : collection) {
      if (item instanceof PropertySet) {
        PropertySet ps = (PropertySet) item;
        startElement(ELEM_PROPERTY_SET);
        for (PropertyValue pv : ps.getValues()) {
          Class clazz = pv.getValue().getClass();
          writeElement(ELEM_PROPERTY, Arrays.asList(ATTR_NAME, pv.getProperty().getName(), ATTR_JAVACLASS,
              clazz.getName()), pv.getValue().toString());
        }
        endElement();
      }
    }

    endElement();
  }

  /**
   * Each UDT parameter becomes a Property whose name and type attributes come from the parameter
   * name and its datatype.
   */
  protected void writeUdtParameters(Object value) throws IOException {
    startElement(ELEM_PARAMETERS);
    BoundPropertySet boundProps = (BoundPropertySet) value;
    for (PropertyValue pv : boundProps.getValues()) {
      List<String> attr = new ArrayList<>();
      attr.add(ATTR_NAME);
      attr.add(pv.getProperty().getName());

      ParameterValue paramValue = (ParameterValue) pv.getValue();
      Object writeVal = paramValue.getValue();

      attr.add(ATTR_TAGTYPE);
      attr.add(paramValue.getDatatype().toString());

      // For a bound parameter, the bind type goes into boundValueType and the binding, not a
      // resolved value, becomes the element text.
      if (writeVal instanceof BoundValue) {
        attr.add(ATTR_NAME_BOUND_VALUE_TYPE);
        attr.add(((BoundValue) writeVal).getBindType());
        writeVal = ((BoundValue) writeVal).getBinding();
      }

      writeElement(ELEM_PROPERTY, attr, encodeValue(writeVal));
    }
    endElement();
  }

  /**
   * Builds the attribute list step by step, then picks an output form: nested Dataset,
   * PermissionsConfig JSON, or encoded text.
   */
  protected void writeProperty(Property<?> prop, Object value) throws IOException {
    List<String> attr = new ArrayList<>();
    attr.add(ATTR_NAME);
    attr.add(prop.getName());

    // only plain BasicProperty instances (not subclasses) get an explicit datatype attribute
    if (prop.getClass().equals(BasicProperty.class) && value != null) {
      DataType dataType;
      if (value.getClass().equals(DocumentArray.class)) {
        // document arrays are exported with the Document datatype
        dataType = DataType.getTypeForClass(Document.class);
      } else {
        // getTypeForClass can return null for an unmapped class; the datatype attribute is then
        // left out.
        dataType = DataType.getTypeForClass(value.getClass());
      }
      if (dataType != null) {
        attr.add("datatype");
        attr.add(dataType.name());
      }
    }

    // These unwrapping steps run in order, and each one replaces value, so every later check tests
    // the unwrapped result instead of the wrapper.
    if (value instanceof BoundValue) {
      attr.add(ATTR_NAME_BOUND_VALUE_TYPE);
      attr.add(((BoundValue) value).getBindType());
      value = ((BoundValue) value).getBinding();
    }

    if (value instanceof BoundAlarmProperty) {
      // Alarm bindings use the attribute name bindtype, which differs from the boundValueType
      // attribute used for BoundValue just above.
      attr.add("bindtype");
      attr.add(((BoundAlarmProperty) value).getBindType().toString());
      value = ((BoundAlarmProperty) value).getStringRepresentation();
    }

    if (value instanceof QualifiedValue) {
      // only the raw value is exported, the QV wrapper is dropped
      value = ((QualifiedValue) value).getValue();
    }

    // A polling rate is split in two: its mode becomes the mode attribute and its rate becomes the
    // element text.
    if (value instanceof PollingRate) {
      attr.add("mode");
      attr.add(String.valueOf(((PollingRate) value).getMode()));
      value = ((PollingRate) value).getRate();
    }

    // Datasets are nested inside an open Property element. Object arrays and any List are first
    // turned into an array and wrapped in an ArrayDataset, so they share the same column and row
    // layout.
    if (value instanceof Dataset) {
      startElement(ELEM_PROPERTY, false, false, attr);
      writeDataset((Dataset) value);
      endElement();
    } else if (value instanceof Object[] || (value != null && List.class.isAssignableFrom(value.getClass()))) {

      Object[] objVal;

      if (value instanceof Object[]) {
        objVal = (Object[]) value;
      } else {
        objVal = ((List) value).toArray();
      }

      startElement(ELEM_PROPERTY, false, false, attr);
      writeDataset(new ArrayDataset(objVal));
      endElement();
    } else if (value instanceof PermissionsConfig) {
      PermissionsConfig permissions = (PermissionsConfig) value;
      // A permissions config is written as the string form of its JSON tree, then encoded as
      // ordinary text.
      String json = permissions.toJsonTree().toString();
      writeElement(ELEM_PROPERTY, attr, encodeValue(json));
    } else {
      // A null value also reaches this branch, because every check above fails on null.
      writeElement(ELEM_PROPERTY, attr, encodeValue(value));
    }
  }

  protected void writeDataset(Dataset value) throws IOException {
    // A null or zero-column dataset writes nothing, so the calling Property element is left empty.
    if (value == null || value.getColumnCount() == 0) {
      return;
    }

    startElement(ELEM_DATASET);

    startElement("columns");
    for (int c = 0; c < value.getColumnCount(); c++) {
      // The column type is the DataType name when one is mapped; otherwise it falls back to the
      // Java class's canonical name.
      DataType dt = DataType.getTypeForClass(value.getColumnType(c));
      String typeId;
      if (dt != null) {
        typeId = dt.name();
      } else {
        typeId = value.getColumnType(c).getCanonicalName();
      }
      writeElement("col", Arrays.asList("name", value.getColumnName(c), "datatype", typeId), null);
    }
    endElement();

    startElement("rows");
    // Each row becomes a row element with one unnamed cell per column, in column order. A reader
    // can match cells to columns only by position, so the columns block must stay in the same
    // order.
    for (int r = 0; r < value.getRowCount(); r++) {
      startElement("row");

      for (int x = 0; x < value.getColumnCount(); x++) {
        writeElement("cell", null, encodeValue(value.getValueAt(r, x)));
      }

      endElement();
    }
    endElement();

    endElement();
  }
}
