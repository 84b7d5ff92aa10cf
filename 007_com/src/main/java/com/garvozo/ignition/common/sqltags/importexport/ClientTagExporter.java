/*
 * Writes tags as XML: exportTags opens the writer, emits one Tags element and closes the output
 * even on failure. Folders are flattened away, their names folded into the path attribute of the
 * tags below them. Every other tag becomes a Tag element carrying its value, data type, each
 * non-default property from a fixed list, and optional alarm, permission, event script and named
 * query parameter sections. Datasets and arrays are written as nested column and row elements. A
 * progress updater created for each export is checked before every tag, and cancelling throws out
 * of the export.
 */
package com.garvozo.ignition.common.sqltags.importexport;

import com.garvozo.ignition.common.ArrayDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gui.progress.ProgressListener;
import com.garvozo.ignition.common.gui.progress.TaskCancellationException;
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLWriter;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class ClientTagExporter extends SimpleXMLWriter {

    /**
     * Properties written for each non-folder tag in this order, each skipped when equal to its
     * default; Value and DataType are handled separately and always written.
     */
    private static TagProp[] PROP_COLUMNS = new TagProp[]{
            TagProp.Enabled,
            TagProp.AccessRights,
            TagProp.OPCServer,
            TagProp.OPCItemPath,
            TagProp.ScanClass,
            TagProp.DriverName,
            TagProp.ScaleMode,
            TagProp.RawLow,
            TagProp.RawHigh,
            TagProp.ScaledLow,
            TagProp.ScaledHigh,
            TagProp.ClampMode,
            TagProp.ScaleFactor,
            TagProp.Deadband,
            TagProp.DeadbandMode,
            TagProp.FormatString,
            TagProp.EngUnit,
            TagProp.EngLow,
            TagProp.EngHigh,
            TagProp.EngLimitMode,
            TagProp.Tooltip,
            TagProp.Documentation,
            TagProp.ExpressionType,
            TagProp.Expression,
            TagProp.OPCWriteBackServer,
            TagProp.OPCWriteBackItemPath,
            TagProp.SQLBindingDatasource,
            TagProp.HistoryEnabled,
            TagProp.PrimaryHistoryProvider,
            TagProp.HistoricalScanclass,
            TagProp.HistoricalDeadband,
            TagProp.HistoricalDeadbandMode,
            TagProp.InterpolationMode,
            TagProp.HistoryMaxAgeMode,
            TagProp.HistoryMaxAge,
            TagProp.HistoryTimestampSource,
            TagProp.UDTParentType,
            TagProp.PersistValue,
            TagProp.SourceDataType,
            TagProp.SourceTagPath,
            TagProp.DeriveExpressionGetter,
            TagProp.DeriveExpressionSetter,
            TagProp.PollRate
    };

    /**
     * Replaced at the start of each writeTags call; writeTag reads it, so writeTag must only run
     * from writeTags.
     */
    private TaskProgressUpdater progUpdater;

    public ClientTagExporter() {
    }

    /**
     * close runs in finally, so the output is closed whether writing succeeds, fails or is
     * cancelled.
     */
    public void exportTags(List<Tag> nodes, Writer writer, ProgressListener progress, TagPath base) throws Exception {
        try {
            initialize(writer);
            writeTags(nodes, progress, base);
        } finally {
            close();
        }
    }

    private void writeTags(List<Tag> nodes, ProgressListener progress, TagPath base) throws Exception {
        // A null or empty list writes no Tags element at all.
        if (nodes == null || nodes.isEmpty())
            return;


        progUpdater = new TaskProgressUpdater(progress);
        // The maximum counts only top-level entries; tags reached inside folders do not advance
        // progress.
        progUpdater.setProgressMax(nodes.size());
        progUpdater.setIndeterminate(false);

        startElement("Tags");
        // A null base becomes an empty path, so top-level tags get an empty path attribute.
        if (base == null)
            base = new BasicTagPath("");
        // Sorts the caller's list in place, so the caller sees the new order afterwards.
        Collections.sort(nodes);
        for (Tag t : nodes) {
            writeTag(base, t);
            progUpdater.increment();
        }


        endElement();

    }

    private void writeTag(TagPath path, Tag tag) throws Exception {
        // Checked for every tag, including those nested in folders, so cancellation takes effect
        // partway through a folder.
        if (progUpdater.isCanceled())
            throw new TaskCancellationException();

        // Do not create folder nodes, but go through to find leaf nodes.
        if (tag.getType() == TagType.Folder && tag instanceof TagNode) {
            List<? extends TagNode> children = ((TagNode) tag).getChildren();
            if (children != null) {
                // Sorts the folder's own child list in place.
                Collections.sort(children);

                TagPath newPath;
                // A top-level folder named root adds no path segment: for root/Motors/Speed under
                // an empty base, Speed is written with path Motors, while children of a folder
                // Plant under base Area get path Area/Plant.
                if (path.getPathLength() == 0 && "root".equals(tag.getName()))
                    newPath = path;
                else
                    newPath = path.getChildPath(tag.getName());

                for (TagNode t : children) {
                    writeTag(newPath, t);
                }
            } else {
                // Write basic tag element with no properties other than the minimum information.
                writeElement("Tag", List.of("name", tag.getName(), "path", (path == null) ? "" : path.toStringPartial(), "type", tag.getType().toString()), null);
            }
        } else {
            // The path attribute is the parent path, not the tag's own path; the tag's name is a
            // separate attribute.
            startElement("Tag", new String[]{"name", tag.getName(), "path", (path == null) ? "" : path.toStringPartial(), "type", tag.getType().toString()});
            // allowDefault true forces Value and DataType out even when they equal the property
            // defaults.
            writeProperty(TagProp.Value, tag.getAttribute(TagProp.Value).getValue(), true);
            writeProperty(TagProp.DataType, tag.getAttribute(TagProp.DataType).getValue(), true);

            for (TagProp p : PROP_COLUMNS) {
                writeProperty(p, tag.getAttribute(p).getValue(), false);
            }

            writeAlarmConfig(tag.getAlarmStates());
            writePermissions(tag.getPermissionModel());
            writeEventScripts(tag.getEventScripts());
            // The QueryParameters attribute value is cast to a map of string keys and values.
            writeNamedQueryParameters((HashMap) tag.getAttribute(TagProp.QueryParameters).getValue());
            endElement();
        }
    }

    private void writeProperty(Property<?> prop, Object value, boolean allowDefault) throws Exception {
        // The default check compares the value before any unwrapping, so a qualified value is
        // compared as is against the default.
        if (!allowDefault && TypeUtilities.equals(prop.getDefaultValue(), value)) {
            return;
        }

        List<String> attr = new ArrayList<>();
        attr.add("name");
        attr.add(prop.getName());

        // Qualified values are reduced to the bare value, so quality and timestamp are not
        // written.
        if (value instanceof QualifiedValue) {
            value = ((QualifiedValue) value).getValue();
        }

        // A polling rate becomes a mode attribute plus its rate, which then gets the same handling
        // as any other value.
        if (value instanceof PollingRate) {
            attr.add("mode");
            attr.add(String.valueOf(((PollingRate) value).getMode()));
            value = ((PollingRate) value).getRate();
        }

        // Datasets and object arrays become a nested Dataset element, with arrays first wrapped in
        // an ArrayDataset; anything else, including null, is written as encoded text.
        if (value instanceof Dataset) {
            startElement("Property", false, false, attr);
            writeDataset((Dataset) value);
            endElement();
        } else if (value instanceof Object[]) {
            startElement("Property", false, false, attr);
            writeDataset(new ArrayDataset(value));
            endElement();
        } else {
            writeElement("Property", attr, encodeValue(value));
        }
    }

    private void writeDataset(Dataset value) throws Exception {
        // A null or zero-column dataset leaves the enclosing Property element empty.
        if (value == null || value.getColumnCount() == 0) {
            return;
        }

        startElement("Dataset");
        startElement("columns");

        for (int c = 0; c < value.getColumnCount(); c++) {
            // Known data types are written by enum name and other column classes by canonical
            // class name; DatasetElement reads either form back.
            DataType dt = DataType.getTypeForClass(value.getColumnType(c));
            String typeId;
            if (dt != null) {
                typeId = dt.name();
            } else {
                typeId = value.getColumnType(c).getCanonicalName();
            }

            writeElement("col",
                    Arrays.asList(
                            "name",
                            value.getColumnName(c),
                            "datatype",
                            typeId
                    ),
                    null);
        }

        endElement();
        startElement("rows");

        // Each row gets one cell per column in column order, matching the count the reader checks.
        for (int r = 0; r < value.getRowCount(); r++) {
            startElement("row");
            for (int x = 0; x < value.getColumnCount(); x++) {
                writeElement("cell", null, encodeValue(value.getValueAt(r, x)));
            }
            endElement();
        }

        endElement(); // End rows

        endElement(); // End dataset
    }

    private void writeAlarmConfig(AlarmConfiguration config) throws Exception {
        // Nothing is written unless there is at least one alarm definition.
        if (config == null || config.getDefinitions().isEmpty()) {
            return;
        }

        startElement("Alarms");
        for (AlarmDefinition def : config.getDefinitions()) {
            startElement("Alarm", new String[]{"name", def.getName()});
            for (PropertyValue pv : def) {
                // The name is already the Alarm element's attribute, so the Name property is left
                // out; other properties skip their defaults.
                if (!CommonAlarmProperties.Name.equals(pv.getProperty())) {
                    writeProperty(pv.getProperty(), pv.getValue(), false);
                }
            }
            endElement();
        }
        endElement();
    }

    private void writePermissions(TagPermissionsModel model) throws Exception {
        // A missing or empty access map writes no Permissions element.
        if (model == null || model.getAccessMap() == null || model.getAccessMap().isEmpty()) {
            return;
        }

        startElement("Permissions");

        for (Map.Entry<TagPermissionsModel.ZoneRole, Boolean> e : model.getAccessMap().entrySet()) {
            // A null zone is written as an empty string, and hasWriteAccess is the boolean's text
            // form.
            writeElement("Entry", Arrays.asList("name", e.getKey().getRole(),
                    "zone", (e.getKey().getZone() == null) ? "" : e.getKey().getZone(),
                    "hasWriteAccess", e.getValue().toString()),
                    null);
        }

        endElement();
    }

    private void writeEventScripts(TagEventScripts scripts) throws Exception {
        if (scripts == null || scripts.getDefinedEvents().isEmpty())
            return; // don't write unnecessary elements

        startElement("EventScripts");
        for (String evt : scripts.getDefinedEvents()) {
            // Script text is escaped with StringEscapeUtils.escapeXml, and the enabled flag is
            // converted with TypeUtilities.toString.
            writeElement("Event", Arrays.asList("id", evt, "enabled", TypeUtilities.toString(scripts.isEventEnabled(evt))),
                    StringEscapeUtils.escapeXml(scripts.get(evt)));
        }
        endElement();
    }

    private void writeNamedQueryParameters(Map<String, String> queryParameters) throws Exception {
        if (queryParameters == null || queryParameters.isEmpty()) {
            return;
        }

        startElement("QueryParameters");

        for (Map.Entry<String, String> e : queryParameters.entrySet()) {
            // Keys become the name attribute and values go through encodeValue.
            writeElement("Entry", Arrays.asList("name", e.getKey()), encodeValue(e.getValue()));
        }

        endElement();
    }
}
