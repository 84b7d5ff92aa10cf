/*
 * Writes tag trees to XML through the SimpleXMLWriter base: exportTags opens the file, writeTags
 * emits one Tags element, and the file is closed even when writing fails. Regular tags are written
 * relative to an empty base path and data type nodes relative to the UDT root. writeTag recurses
 * through folder children and UDT definition members, emitting the value, the data type,
 * non-default column properties, alarms, permissions, parameters and member overrides. A
 * TaskProgressUpdater created in each writeTags call counts top-level nodes and is checked for
 * cancellation at every tag written.
 */
package com.garvozo.ignition.common.sqltags.importexport;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gui.progress.ProgressListener;
import com.garvozo.ignition.common.gui.progress.TaskCancellationException;
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.SQLTagConstants;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.udt.ComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.model.udt.OverrideMap;
import com.garvozo.ignition.common.sqltags.model.udt.TypeManager;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.sqltags.udt.ComplexTagDefinition;
import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class TagXMLExporter extends SimpleXMLWriter {

    /**
     * Properties written for each non-folder tag after Value and DataType; because writeTag passes
     * allowDefault as false, any entry equal to its property default is left out.
     */
    public static TagProp[] PROP_COLUMNS = { TagProp.Enabled, TagProp.AccessRights, TagProp.OPCServer,
            TagProp.OPCItemPath, TagProp.ScanClass, TagProp.DriverName, TagProp.ScaleMode,
            TagProp.RawLow, TagProp.RawHigh, TagProp.ScaledLow, TagProp.ScaledHigh, TagProp.ClampMode,
            TagProp.ScaleFactor, TagProp.Deadband, TagProp.DeadbandMode,
            TagProp.FormatString, TagProp.EngUnit, TagProp.EngLow,
            TagProp.EngHigh, TagProp.EngLimitMode, TagProp.Tooltip, TagProp.Documentation,
            TagProp.ExpressionType, TagProp.Expression,
            TagProp.OPCWriteBackServer, TagProp.OPCWriteBackItemPath,

            TagProp.SQLBindingDatasource, TagProp.HistoryEnabled, TagProp.PrimaryHistoryProvider,
            TagProp.HistoricalScanclass, TagProp.HistoricalDeadband, TagProp.HistoricalDeadbandMode,
            TagProp.InterpolationMode, TagProp.HistoryMaxAgeMode, TagProp.HistoryMaxAge,
            TagProp.HistoryTimestampSource, TagProp.UDTParentType
    };

    /**
     * When this is null, complex tags are written without parameters, overrides or UDT members,
     * because the complex branch in writeTag requires it.
     */
    TypeManager typeMgr;
    /**
     * Assigned in writeTags; writeTag reads it for cancellation, so writeTag depends on writeTags
     * having run first.
     */
    TaskProgressUpdater progUpdater;

    public TagXMLExporter(TypeManager typeManager) {
        this.typeMgr = typeManager;
    }

    /**
     * close runs in the finally block, so the file is released even if writing throws or is
     * cancelled.
     */
    public void exportTags(List<TagNode> nodes, List<TagNode> dataTypeNodes, String file, ProgressListener progress) throws Exception {
        try {
            initialize(file);
            writeTags(nodes, dataTypeNodes, progress);
        } finally {
            close();
        }
    }

    /**
     * Null lists are treated as empty; when both are empty it returns before writing anything, and
     * no Tags element is produced.
     */
    public void writeTags(List<TagNode> nodes, List<TagNode> dataTypeNodes, ProgressListener progress) throws Exception {

        if (nodes == null) {
            nodes = Collections.emptyList();
        }
        if (dataTypeNodes == null) {
            dataTypeNodes = Collections.emptyList();
        }

        if(nodes.size() == 0 && dataTypeNodes.size() == 0) return;

        this.progUpdater = new TaskProgressUpdater(progress);
        // The maximum counts only top-level nodes; folder children and UDT members written by
        // recursion do not increment it.
        progUpdater.setProgressMax(nodes.size() + dataTypeNodes.size());
        progUpdater.setIndeterminate(false);

        startElement("Tags");

        TagPath base = new BasicTagPath("");
        for(TagNode t : nodes) {
            writeTag(base, t);
            progUpdater.increment();
        }

        // Data type nodes are placed under the UDT root, and writeTag uses that path to look up
        // UDT definitions by their own path.
        base = SQLTagConstants.UDT_ROOT_PATH;
        for(TagNode t : dataTypeNodes) {
            writeTag(base, t);
            progUpdater.increment();
        }

        endElement();
    }

    private boolean isTagValid(TagPath rootPath, Tag tag) {
        return tag != null && !SQLTagConstants.UDT_ROOT_PATH.equals(rootPath.getChildPath(tag.getName()));
    }

    /**
     * Writes an EXTENSION-typed Tag element named by the member's last path component and placed
     * at its parent path. Alarm configuration, permissions and extended properties go to their own
     * writers; every other override is written even when it equals the default.
     */
    private void writeOverrides(TagPath path, PropertySet properties) throws Exception {
        startElement("Tag", new String[] { "name", path.getLastPathComponent(),
                "path",path.getParentPath().toStringPartial(),
                "type", TagType.EXTENSION.toString() });

        for(PropertyValue pv : properties) {
            if(TagAttribute.AlarmConfiguration.equals(pv.getProperty())) writeAlarmConfig((AlarmConfiguration) pv.getValue());
            else if(TagAttribute.PermissionModel.equals(pv.getProperty())) writePermissions((TagPermissionsModel) pv.getValue());
            else if(TagProp.ExtendedProperties.equals(pv.getProperty())) writeParameters((PropertySet) pv.getValue());
            else writeProperty(pv.getProperty(), pv.getValue(), false, true);
        }

        endElement();
    }

    /**
     * For an ExtendedPropertySet only the local values are written. Each value carries a type
     * attribute that names the class of its property's data type.
     */
    private void writeParameters(PropertySet properties) throws Exception {
        if(properties == null) return;
        if(properties instanceof ExtendedPropertySet) properties = ((ExtendedPropertySet) properties).getLocal();

        startElement("Parameters");
            for(PropertyValue pv : properties.getValues()) {
                writeProperty(pv.getProperty(), pv.getValue(), true, true);
            }
        endElement();
    }

    private void writeTag(TagPath path, Tag tag) throws Exception {
        // Checked on every tag, including recursive calls, so cancellation stops the export
        // partway; exportTags still closes the file before the exception propagates.
        if(progUpdater.isCanceled()) throw new TaskCancellationException();


        // A folder becomes a self-closing element. Its children follow as sibling Tag elements
        // whose path has the folder name appended, not as nested elements. A folder that is not a
        // TagNode falls through to the general branch.
        if(tag.getType() == TagType.Folder && tag instanceof TagNode) {
            writeElement("Tag", Arrays.asList("name",tag.getName(),"path",
                    (path == null
                            ? ""
                            : path.toStringPartial()),
                    "type", tag.getType().toString()), null);

            List<? extends TagNode> children = ((TagNode) tag).getChildren();
            if(children != null) {
                TagPath newPath = path.getChildPath(tag.getName());
                for(TagNode t : children) {
                    writeTag(newPath, t);
                }
            }
        } else {
            startElement("Tag", new String[] {
                    "name",tag.getName(),
                    "path", (path == null
                            ? ""
                            : path.toStringPartial()),
                    "type", tag.getType().toString() });

            // Value and DataType pass allowDefault as true, so they are written even when they
            // equal the default.
            writeProperty(TagProp.Value, tag.getAttribute(TagProp.Value).getValue(), false, true);
            writeProperty(TagProp.DataType, tag.getAttribute(TagProp.DataType).getValue(), false, true);

            for(TagProp p : PROP_COLUMNS) {
                writeProperty(p, tag.getAttribute(p).getValue(), false, false);
            }

            writeAlarmConfig(tag.getAlarmStates());
            writePermissions(tag.getPermissionModel());

            if(tag.getType().isComplex() && typeMgr != null) {
                writeParameters((PropertySet) tag.getAttribute(TagProp.ExtendedProperties).getValue());

                // The override map is keyed by member uid, and each uid holds the property set
                // that overrides that member.
                OverrideMap overrides = (OverrideMap) tag.getAttribute(TagProp.PropertyOverrides).getValue();
                if(overrides != null && overrides.size() > 0) {
                    // A UDT definition is looked up by its own path, which is the parent path plus
                    // its name; an instance is looked up by its type path from
                    // ComplexTagDefinition.getTypePathFor.
                    ComplexTag fullTag = typeMgr.getTypeDefinition(
                        (tag.getType() == TagType.UDT_DEF
                                ? path.getChildPath(tag.getName())
                                : ComplexTagDefinition.getTypePathFor(tag)));
                    if(fullTag != null) {
                        for(String uid : overrides.keySet()) {
                            Member m = fullTag.getMember(uid);
                            PropertySet ovPs = overrides.get(uid);
                            // Uids with no matching member in the definition, and override sets
                            // with no entries, are skipped.
                            if(m != null && ovPs.getCount() > 0) {
                                writeOverrides(m.getQualifiedName(), ovPs);
                            }
                        }
                    }
                }

                if(tag instanceof ComplexTagDefinition) {
                    ComplexTagDefinition cpxDef = (ComplexTagDefinition) tag;
                    if(tag.getType() == TagType.UDT_DEF) {
                        // Members are copied and then sorted by qualified name so they come out in
                        // a fixed order. Each one is written through writeTag at its parent path,
                        // which lets nested complex members recurse.
                        List<Member> mems = new ArrayList<Member>(cpxDef.getMembers(false));

                        Collections.sort(mems, new Comparator<Member>() {
                            @Override
                            public int compare(Member o1, Member o2) {
                                return o1.getQualifiedName().compareTo(o2.getQualifiedName());
                            }
                        });

                        for(Member m : mems) {
                            writeTag(m.getQualifiedName().getParentPath(), m.getObject());
                        }
                    }
                }
            }

            endElement();
        }
    }

    protected void writeProperty(Property<?> prop, Object value, boolean includeType, boolean allowDefault) throws Exception {
        // When allowDefault is false, a value equal to the property default, as judged by
        // TypeUtilities.equals, writes nothing.
        if(!allowDefault && TypeUtilities.equals(prop.getDefaultValue(), value)) return;

        List<String> attr = new ArrayList<String>();
        attr.add("name"); attr.add(prop.getName());

        if(includeType) { attr.add("type"); attr.add(DataType.getTypeForClass(prop.getType()).getTypeClass().toString()); }

        // A bound alarm property adds a bindtype attribute and is written as its string
        // representation instead of the object.
        if(value instanceof BoundAlarmProperty) {
            attr.add("bindtype"); attr.add(((BoundAlarmProperty) value).getBindType().toString());
            value = ((BoundAlarmProperty) value).getStringRepresentation();
        }

        // Quality and timestamp are dropped, and only the raw value inside a QualifiedValue is
        // written.
        if(value instanceof QualifiedValue) {
            value = ((QualifiedValue) value).getValue();
        }

        // A dataset is written as nested child elements inside Property; any other value becomes
        // the element text through encodeValue.
        if(value instanceof Dataset) {
            startElement("Property", false, false, attr);
            writeDataset(((Dataset) value));
            endElement();
        } else {
            writeElement("Property", attr, encodeValue(value));
        }

    }

    /**
     * A null dataset or one with no columns writes nothing, which leaves the Property element
     * empty. The columns block comes before the rows block because DatasetElement rejects rows
     * that arrive before any columns.
     */
    protected void writeDataset(Dataset value) throws Exception {
        if(value == null || value.getColumnCount() == 0) return;

        startElement("Dataset");

        startElement(DatasetElement.ELEMID_COLUMNS);
        for(int c = 0; c < value.getColumnCount(); c++) {
            writeElement(DatasetElement.ELEMID_COL,
                    Arrays.asList("name", value.getColumnName(c),
                            DatasetElement.ATTR_DATATYPE, DataType.getTypeForClass(value.getColumnType(c)).name()),
                    null);
        }
        endElement();


        startElement(DatasetElement.ELEMID_ROWS);
        for(int r = 0; r < value.getRowCount(); r++) {
            startElement(DatasetElement.ELEMID_ROW);
            for(int x = 0; x < value.getColumnCount(); x++) {
                writeElement(DatasetElement.ELEMID_CELL, null, encodeValue(value.getValueAt(r, x)));
            }
            endElement();
        }
        endElement();


        endElement();
    }

    protected void writeAlarmConfig(AlarmConfiguration config) throws Exception {
        // A null configuration or one with no definitions writes no Alarms element.
        if(config == null || config.getDefinitions().size() == 0) return;
        startElement("Alarms");

        for(AlarmDefinition def : config.getDefinitions()) {
            startElement("Alarm", new String[] { "name", def.getName() });

            for(PropertyValue pv : def) {
                // Name is skipped here because it is already written as the Alarm element's name
                // attribute; other alarm properties are left out when they equal their default.
                if(CommonAlarmProperties.Name.equals(pv.getProperty())) continue;
                writeProperty(pv.getProperty(), pv.getValue(), false, false);
            }

            endElement();
        }

        endElement();
    }

    protected void writePermissions(TagPermissionsModel model) throws Exception {
        // Writes one Entry per access map key, carrying the key's role and its write-access flag;
        // an empty map writes nothing.
        if(model == null || model.getAccessMap().size() == 0) return;
        startElement("Permissions");

        for(Map.Entry<TagPermissionsModel.ZoneRole,Boolean> e : model.getAccessMap().entrySet()) {
            writeElement("Entry", Arrays.asList("name",e.getKey().getRole(), "hasWriteAccess", e.getValue().toString()), null);
        }

        endElement();
    }

}
