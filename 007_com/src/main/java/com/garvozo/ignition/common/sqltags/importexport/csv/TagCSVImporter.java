/*
 * Reads tag definitions from CSV text or a CSV file and turns each data row into tag prototypes,
 * which are then passed to processTagsElement from the base importer. The first row is a header
 * that maps lower-cased column names to indexes; it is stored in headers and every extract call
 * uses it. The second row must hold a "# version=N" marker with N equal to 1 or 2, and it may also
 * hold a locale used to parse numbers. Each later row becomes a property set through tagFromRow.
 * Attribute rows are folded into their owner, and other rows are merged into a prototype keyed by
 * tag path.
 */
package com.garvozo.ignition.common.sqltags.importexport.csv;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.LocalizedException;
import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.LegacyAlarmUpgrader;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gui.progress.DummyTaskProgressListener;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.importexport.AbstractTagImporter;
import com.garvozo.ignition.common.sqltags.importexport.ImportException;
import com.garvozo.ignition.common.sqltags.model.AlarmState;
import com.garvozo.ignition.common.sqltags.model.AlarmStateList;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.util.UnicodeUtil;
import com.garvozo.ignition.common.util.csv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

/**
 * The CSV analog of the XML tag importer. It reads in CSV rows, and converts them into
 * tag prototypes.
 */
public class TagCSVImporter extends AbstractTagImporter {


    // Properties that are read from their own CSV columns.
    public static TagProp[] PROP_COLUMNS = {
            TagProp.Value,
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

            TagProp.AlertMode,
            TagProp.AlertAckMode,
            TagProp.AlertSendClear,
            TagProp.AlertMessageMode,
            TagProp.AlertMessageSubject,
            TagProp.AlertMessage,
            TagProp.AlertDeadband,
            TagProp.AlertTimestampSource,
            TagProp.AlertNotes,
            TagProp.AlertDisplayPath,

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
    };

    // properties that are kept on UDT Definition tags
    private static ImmutableSet<Property<?>> UDT_DEF_PROPERTIES = ImmutableSet.of(
            TagProp.ExtendedProperties,
            TagProp.Name,
            TagProp.ScanClass,
            TagProp.TagType,
            TagProp.UDTParentType
    );

    // properties that are kept on UDT Instance tags
    private static ImmutableSet<Property<?>> UDT_INSTANCE_PROPERTIES = ImmutableSet.of(
            TagProp.Enabled,
            TagProp.ExtendedProperties,
            TagProp.Name,
            TagProp.ScanClass,
            TagProp.TagType,
            TagProp.UDTParentType
    );

    /**
     * Column name (lower-cased) to cell index, rebuilt by each importInternal call; it is null
     * until then, so tagFromRow and the extract helpers only work after importInternal has parsed
     * a header.
     */
    Map<String, Integer> headers;
    /**
     * Holds 1 or 2 once importInternal has accepted the version row; any other value stops the
     * import before it is stored for use.
     */
    private int version;

    /**
     * Create a TagCSVImporter that will import the specified file.
     *
     * @param file the CSV file to import
     * @param targetPath the base path to place the new tags under
     */
    public TagCSVImporter(File file, TagPath targetPath) {
        // The file is kept by the base class and opened only when runImport is called.
        super(file, targetPath);
    }

    public TagCSVImporter(TagPath targetPath) {
        // With no file, input has to come through importFromString, because runImport opens the
        // file field.
        super(null, targetPath);
    }

    @Override
    protected String getLoggerName() {
        return "Tags.CSVImport";
    }

    @Override
    public List<TagConfiguration> runImport(TaskProgressListener listener) throws Exception {
        List<String[]> rows = null;
        UnicodeUtil.UnicodeInputStream uis = null;
        CSVReader reader = null;
        // Import from file
        try {

            // All rows are read in first, then processed.
            listener.setIndeterminate(true);
            listener.setNote(BundleUtil.get().getStringLenient("Tasks.ImportTagCSV.OpeningFile"));
            // The reader decodes with the encoding that uis reports, and UTF-8 is the default
            // handed to the stream.
            uis = new UnicodeUtil.UnicodeInputStream(new FileInputStream(file), "UTF-8");
            reader = new CSVReader(new InputStreamReader(uis, uis.getEncoding()));
            rows = reader.readAll();
        } finally {
            // Both streams are closed in the finally block, so they are released even when readAll
            // throws.
            IOUtils.closeQuietly(uis);
            if (reader != null) {
                reader.close();
            }
        }
        // A cancelled import returns null rather than a list, so callers must check for null.
        if (listener.isCanceled()) {
            return null;
        }
        return importInternal(rows, listener);
    }

    public List<TagConfiguration> importFromString(String importStr) throws Exception {
        // Uses a dummy listener, so no progress or cancellation is reported for this call.
        return importFromString(importStr, new DummyTaskProgressListener());
    }

    @Override
    public List<TagConfiguration> importFromString(String importStr, TaskProgressListener listener) throws Exception {
        // Parses the whole string up front, then follows the same path as a file import.
        CSVReader reader = new CSVReader(new StringReader(importStr));
        List<String[]> rows = reader.readAll();
        return importInternal(rows, listener);
    }

    public List<TagConfiguration> importInternal(List<String[]> rows, TaskProgressListener listener) throws Exception {
        // First parse the header to determine which columns are where
        if (rows.size() < 2) {
            throw new LocalizedException("Exceptions.ImportTagCSV.UnknownFormat");
        }

        String[] headerRow = rows.get(0);
        headers = new HashMap<>();
        for (int i = 0; i < headerRow.length; i++) {
            // Keys are lower-cased and extract lower-cases its lookups, so column matching ignores
            // case; if a header name is repeated, the last index wins.
            headers.put(headerRow[i].toLowerCase(), i);
        }

        new AbstractTagImporter.TagPrototype(new BasicTagPath(""), "", TagType.Folder);

        // Validate the file format - the second row must start with "# version=\d"

        // Files without the version header are rejected so that random CSV files
        // are not imported.
        Pattern p = Pattern.compile("# version=(\\d+)");
        // matches() must cover the whole first cell: "# version=2" gives 2, "# version=3" throws
        // IncompatibleFileVersion, and "#version=1" throws UnknownFormat.
        String verStr = rows.get(1)[0];
        Matcher m = p.matcher(verStr);
        if (m.matches()) {
            version = Integer.parseInt(m.group(1));
            if (version > 2 || version <= 0) {
                throw new LocalizedException("Exceptions.CSVImport.IncompatibleFileVersion", version);
            }
        } else {
            throw new LocalizedException("Exceptions.ImportTagCSV.UnknownFormat");
        }

        // Grab the optional locale, specified in the 2nd slot of the 2nd row.
        if (rows.get(1).length > 1) {
            // A locale such as "de_DE" here sets fileLocale for number parsing; an unparsable
            // value leaves it null, which tagFromRow treats as English.
            String maybeLocale = rows.get(1)[1];
            if (!StringUtils.isBlank(maybeLocale)) {
                try {
                    fileLocale = LocaleUtils.toLocale(maybeLocale);
                } catch (Exception badLocale) {
                    // Suppress errors, leave the locale undefined
                    fileLocale = null;
                }
            }
        }

        // The maximum is the count of data rows, which matches setProgress(i - 2) running from 0
        // up to that count minus one.
        listener.setProgressMax(rows.size() - 2);
        listener.setNote(BundleUtil.i18n("Tasks.ImportTag.ReadingTags"));
        listener.setIndeterminate(false);

        Map<TagPath, TagPrototype> tagProtos = new HashMap<>();
        // Data starts at index 2, after the header and version rows.
        for (int i = 2; i < rows.size(); i++) {
            if(listener.isCanceled()) return null;
            // Now build the tree
            try {
                String originalPath = extract(rows.get(i), "path");
                String owner = extract(rows.get(i), "owner");
                String name = extract(rows.get(i), "name");
                String path = originalPath;

                // The path column and the name are joined with exactly one slash: path "Folder"
                // with name "Tag1" gives "Folder/Tag1", and so does "Folder/"; a blank path gives
                // just the name.
                if (StringUtils.isBlank(path)) {
                    path = "";
                } else if (!path.endsWith("/")) {
                    path = path + "/";
                }
                path = path + name;

                // Only a row whose path and name are both blank gets a null tag path.
                TagPath tagPath = StringUtils.isBlank(path) ? null : TagPathParser.parse(path);
                BoundPropertySet tagProps = tagFromRow(rows.get(i));
                
                // A missing TagType property falls back to 0 before it is coerced to the enum.
                TagType type = TypeUtilities.coerceGeneric(tagProps.getNonNull(TagProp.TagType, 0),
                        TagType.class);
                
                AbstractTagImporter.TagPrototype owningTag = null;
                
                // attribute tags add their data to the owning tag instead of being handled like any other tag
                if (!StringUtils.isBlank(owner)) {
                    TagPath ownerPath = TagPathParser.parse(owner);
                    // The owner prototype is created on demand, so an owner row can come after the
                    // rows that refer to it and still end up in the same prototype.
                    owningTag = tagProtos.computeIfAbsent(ownerPath, key -> new AbstractTagImporter.TagPrototype(key));
                }

                // Handle reconstructing schema tag attributes and UDT properties
                if (type == TagType.ATTRIBUTE) {
                    // The attribute becomes a property named by the name column, typed by the Java
                    // type of the row's DataType, and carrying the row's Value.
                    Property<Object> attributeProp = new BasicProperty(
                            (String) tagProps.getOrDefault(TagProp.Name),
                            TypeUtilities.coerceGeneric(tagProps.getOrDefault(TagProp.DataType), DataType.class).getJavaType());
                    PropertyValue pv = new PropertyValue(attributeProp, tagProps.get(TagProp.Value));
                    
                    // Attribute rows need a non-blank owner column, because the value is always
                    // stored on owningTag.
                    if (StringUtils.isBlank(originalPath)) {
                        // without a path, the value goes into the owning tag's ExtendedProperties
                        PropertySet params = (PropertySet) owningTag.getProperties().getOrDefault(TagProp.ExtendedProperties);
                        // ExtendedProperties is created lazily when the owner's first path-less
                        // attribute arrives, and later attributes reuse it.
                        if (params == null) {
                            params = new BasicPropertySet();
                            owningTag.getProperties().set(TagProp.ExtendedProperties, params);
                        }
                        params.set(pv);
                    } else {
                        // with a path, the value goes onto the owning tag's member at that path
                        owningTag.getMember(tagPath, true).getProperties().set(pv);
                    }
                } else {
                    TagPrototype tagProto = null;

                    // members of an owning tag are looked up through the owner
                    if (!StringUtils.isBlank(owner)) {
                        TagPath ownerPath = TagPathParser.parse(owner);
                        owningTag = tagProtos.computeIfAbsent(ownerPath,
                                key -> new AbstractTagImporter.TagPrototype(key));
                        tagProto = owningTag.getMember(tagPath, true);
                        owningTag.addMember(tagProto);
                    } else {
                        // top level tags reach here
                        tagProto = tagProtos.computeIfAbsent(tagPath, key -> new AbstractTagImporter.TagPrototype(key));
                    }

                    // The type is set directly on the prototype as well, so it is present even
                    // when UDT stripping or merging changes tagProps.
                    tagProto.setProperty(TagProp.TagType, type);

                    // some data is intentionally omitted from the CSV import and is stripped here
                    removeExtraUdtProperties(type, tagProps);

                    // Merging happens after the UDT stripping, so the stripped properties never
                    // reach the prototype.
                    tagProto.getProperties().merge(tagProps);
                }
                
            } catch (Exception ex) {
                // Adding one turns the list index into a 1-based file row number: i = 2 is
                // reported as "row 3", which counts the header and version rows.
                throw new ImportException("Error on row " + (i + 1) + ": " + ex.getMessage(), ex);
            }

            listener.setProgress(i - 2);
        }
        
        // The prototypes come out in HashMap order, so their order does not follow the file.
        return processTagsElement(new ArrayList<>(tagProtos.values()), listener);
    }


    /**
     * Removes the properties that are not kept on UDT definition and UDT instance tags.
     *
     * @param type The type of the tag.
     * @param tagProps A collection of properties, which will be modified inline.
     */
    private void removeExtraUdtProperties(TagType type, BoundPropertySet tagProps){
        // Only UDT definition and instance types are trimmed; every other type keeps all of its
        // parsed properties.
        switch(type){
            case UDT_DEF:
                // copy the properties first, since tagProps is modified while iterating
                new ArrayList<>(tagProps.getProperties()).stream().filter(prop -> !UDT_DEF_PROPERTIES.contains(prop)).forEach(tagProps::remove);
                break;
            case UDT_INST:
                // copy the properties first, since tagProps is modified while iterating
                new ArrayList<>(tagProps.getProperties()).stream().filter(prop -> !UDT_INSTANCE_PROPERTIES.contains(prop)).forEach(tagProps::remove);
                break;
        }
    }
    
    private BoundPropertySet tagFromRow(String[] row) {
        // A missing name column gives "" rather than null, so the trim is never applied to null.
        String name = extract(row, "name").trim();
        // A missing tagtype column gives 0, while a non-numeric cell throws, and importInternal
        // reports that as a row error.
        TagType type = TagType.getTypeForValue(extractInt(row, "tagtype", 0));
        BasicBoundPropertySet tag = new BasicBoundPropertySet();

        // extension and attribute rows only take the columns that are filled in;
        // TagProp.Name and TagProp.TagType are always set
        boolean allowBlank = true;
        // Extension and attribute rows skip blank cells, so only the columns they fill in become
        // properties.
        switch(type) {
            case EXTENSION:
                allowBlank = false;
                break;
            case ATTRIBUTE:
                allowBlank = false;
                break;
            default:
                break;
        }
        tag.set(TagProp.Name, name);
        tag.set(TagProp.TagType, type);
        // Folder rows carry only their name and type; the other columns are ignored.
        if (type == TagType.Folder) {
            return tag;
        }
        
        // Leaf nodes of all types need their DataType, complex tag leaves need the
        // rest of the tag, too.
        boolean setAllProps = type.isComplex() || type == TagType.EXTENSION;
        DataType dataType = null;
        // A missing datatype column defaults to 2; on extension or attribute rows a blank cell
        // sets no DataType, and Value is then coerced as Object.
        if (allowBlank || !isEmpty(row, "datatype")) {
            dataType = DataType.getTypeForValue(extractInt(row, "datatype", 2));
            tag.set(TagProp.DataType, dataType);
        }
        
        for (TagProp prop : PROP_COLUMNS) {
            // Each property's column is looked up by its toString() name, and a column missing
            // from the header is skipped.
            String strVal = extract(row, prop.toString(), null);
            if (strVal != null && (allowBlank || !StringUtils.isBlank(strVal))) {
                Object val = strVal;
                if (TagProp.AccessRights.equals(prop)) {
                    // A blank cell means Read_Write; any other text must match an AccessRightsType
                    // constant name exactly, or valueOf throws.
                    val = StringUtils.isBlank(strVal) ? AccessRightsType.Read_Write : AccessRightsType.valueOf(strVal);
                } else if (TagProp.SourceDataType.equals(prop) && StringUtils.isBlank(strVal)) {
                    // a blank SourceDataType falls back to its default
                    val = TagProp.SourceDataType.getDefaultValue();
                } else if (prop != TagProp.Value || type != TagType.OPC) {
                    // values on OPC tags are kept as the raw string
                    Class<?> targetType = prop.getType();
                    if (prop == TagProp.Value) {
                        // Value is coerced to the row's data type, unlike the other columns, which
                        // use the property's own type.
                        targetType = dataType == null ? Object.class : dataType.getJavaType();
                    }

                    try {
                        // The file locale, or English when none is set, decides how numeric text
                        // is read.
                        val = TypeUtilities.coerceNumberForLocale(strVal, targetType,
                                fileLocale == null ? Locale.ENGLISH : fileLocale);
                    } catch (RuntimeException e) {
                        // A Value that cannot be converted is logged and kept as the raw string; a
                        // failure in any other column ends the row with an error.
                        if (prop == TagProp.Value) {
                            // If we can't convert the value, log it and keep the raw string
                            LogManager.getLogger("SQLTags.CSVImport")
                                    .warn(String.format("The value for tag '%s' could not be parsed.", name), e);
                        } else {
                            throw e;
                        }
                    }
                }

                // For leaf nodes, chances are good that only the ones with custom overrides will be set.
                if (setAllProps || !TypeUtilities.equals(val, prop.getDefaultValue())) {
                    tag.set(prop, val);
                }
            }
        }

        // The poll rate, permissions and alarm columns have their own formats, so they are parsed
        // outside the PROP_COLUMNS loop, and empty cells are skipped.
        String rateStr = extract(row, "SQLBindingPollRate", null);
        if (rateStr != null && rateStr.length() > 0) {
            tag.set(TagProp.PollRate, PollingRate.fromCSVString(rateStr));
        }

        String permStr = extract(row, "Permissions", null);
        if (permStr != null && permStr.length() > 0) {
            tag.set(TagAttribute.PermissionModel, parsePermissionsModel(permStr));
        }

        String alarmStr = extract(row, "AlarmStates", null);
        if (alarmStr != null && alarmStr.length() > 0) {
            // The upgrader gets the tag built so far, so this step has to come after the column
            // loop has filled it.
            tag.set(TagAttribute.AlarmConfiguration, LegacyAlarmUpgrader.createFrom(tag, parseAlarmStates(alarmStr)));
        }

        return tag;
    }

    /**
     * Joins two path parts with one slash: "A" and "B" give "A/B", and "A/" with "B" also gives
     * "A/B".
     */
    private String appendPath(String base, String ext) {
        String ret = base;
        if (!ret.endsWith("/")) {
            ret = ret + "/";
        }
        ret = ret + ext;
        return ret;
    }
    
    /**
     * Only a missing column yields the default; an empty cell is "" rather than null, so parseInt
     * throws NumberFormatException.
     */
    private int extractInt(String[] row, String column, int defaultValue) {
        String s = extract(row, column, null);
        if (s == null) return defaultValue;
        return Integer.parseInt(s);
    }

    /**
     * Same contract as extractInt: the default applies only when the column is absent, and an
     * empty cell fails to parse.
     */
    private double extractDouble(String[] row, String column, double defaultValue) {
        String s = extract(row, column, null);
        if (s == null) return defaultValue;
        return Double.parseDouble(s);
    }
    
    /**
     * Missing columns read as "", so callers can test with isBlank without null checks.
     */
    private String extract(String[] row, String column) {
        return extract(row, column, "");
    }
    
    private String extract(String[] row, String column, String defaultValue) {
        Integer position = headers.get(column.toLowerCase());
        // Rows shorter than the header are treated as missing the trailing columns rather than
        // raising an index error.
        if (position != null && position < row.length) {
            return row[position];
        }
        
        return defaultValue;
    }
    
    /**
     * True for a missing column, an empty cell, or a cell with only whitespace.
     */
    private boolean isEmpty(String[] row, String column) {
        return StringUtils.isBlank(extract(row, column, null));
    }
    
    private TagPermissionsModel parsePermissionsModel(String str) {
        Map<TagPermissionsModel.ZoneRole, Boolean> map = new HashMap<>();
        
        // Entries are split on "$" and fields on ";": "Z1;R1;RW$Z2;RO" gives (Z1, R1) read-write
        // and (Z2, no role) read-only.
        String[] rows = str.split("\\$");
        for (String s : rows) {
            String[] permParts = s.split(";");
            // The last field is the access flag; entries with fewer than two fields get no flag
            // and fall through to the error below.
            String perm = permParts != null && permParts.length >= 2 ? permParts[permParts.length - 1] : null;
            
            if ("RW".equalsIgnoreCase(perm)) {
                // With three or more fields, the second one is the role; with exactly two fields
                // the role is null.
                map.put(new TagPermissionsModel.ZoneRole(permParts[0], permParts.length > 2 ? permParts[1] : null), Boolean.TRUE);
            } else if ("RO".equalsIgnoreCase(perm)) {
                map.put(new TagPermissionsModel.ZoneRole(permParts[0], permParts.length > 2 ? permParts[1] : null), Boolean.FALSE);
            } else {
                // Any flag other than RW or RO, in any letter case, rejects the whole permissions
                // cell.
                throw new IllegalArgumentException(BundleUtil.get().getStringLenient("Exceptions.CSVImport.InvalidPermissionFormat"));
            }
        }
        
        return new BasicTagPermissions(map);
    }
    
    private AlarmStateList parseAlarmStates(String str) {
        AlarmStateList list = new AlarmStateList();
        
        // Each "$"-separated entry needs at least five ";" fields: name, severity name, low limit,
        // high limit and integer flags; fewer fields throw an index error, which is reported as a
        // row error.
        String[] rows = str.split("\\$");
        for (String s : rows) {
            String[] vals = s.split(";");
            String name = vals[0];
            AlertSeverity severity = AlertSeverity.valueOf(vals[1]);
            
            double loLimit = Double.parseDouble(vals[2]);
            double hiLimit = Double.parseDouble(vals[3]);
            int flags = Integer.parseInt(vals[4]);
            
            // The optional sixth to ninth fields are low path, high path, time deadband and its
            // unit, defaulting to "", "", 0 and seconds.
            String loPath = vals.length >= 6 ? vals[5] : "";
            String hiPath = vals.length >= 7 ? vals[6] : "";
            double timeDB = vals.length >= 8 ? Double.parseDouble(vals[7]) : 0;
            TimeUnits timeDBUnits = vals.length >= 9 ? TimeUnits.valueOf(vals[8]) : TimeUnits.SEC;
            
            AlarmState state = new AlarmState(name);
            state.setSeverity(severity);
            state.setLoLimit(loLimit);
            state.setHiLimit(hiLimit);
            state.setFlags(flags);
            state.setLoTagPath(loPath);
            state.setHiTagPath(hiPath);
            state.setTimeDeadband(timeDB);
            state.setTimeDeadbandUnits(timeDBUnits);
            // States are added in the order they appear in the cell.
            list.add(state);
        }
        
        return list;
    }
}
