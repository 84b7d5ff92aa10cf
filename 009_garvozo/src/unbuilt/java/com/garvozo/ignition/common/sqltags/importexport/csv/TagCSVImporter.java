/*
 * Reads a tag CSV export and turns it into a TagImportData grouped by folder path. runImport loads
 * every row and maps header names to column positions. It then checks the "# version=N" row and
 * turns each later row into a tag through tagFromRow. Rows with no owner go into map, keyed by
 * their folder path. UDT definitions, UDT instances and rows that name an owner are gathered into
 * ComplexImportData entries in complexTags. Those entries are built only after all rows are read,
 * and each one takes its parent type from this import when present, otherwise from the
 * TypeManager.
 */
package com.garvozo.ignition.common.sqltags.importexport.csv;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.LocalizedException;
import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.LegacyAlarmUpgrader;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.importexport.ImportException;
import com.garvozo.ignition.common.sqltags.importexport.TagImportData;
import com.garvozo.ignition.common.sqltags.importexport.TagImporter;
import com.garvozo.ignition.common.sqltags.model.AlarmState;
import com.garvozo.ignition.common.sqltags.model.AlarmStateList;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.common.sqltags.model.MutableTag;
import com.garvozo.ignition.common.sqltags.model.SQLTagConstants;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.udt.ComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.model.udt.TypeManager;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.sqltags.tags.AbstractTag;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.sqltags.udt.ComplexTagDefinition;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.util.UnicodeUtil;
import com.garvozo.ignition.common.util.csv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

/**
 * Holds the state of one import: headers, map and complexTags are filled by runImport and are
 * never reset, so they carry over if runImport is called again on the same instance.
 */
public class TagCSVImporter implements TagImporter {
    /**
     * Property columns read by tagFromRow, in the order their attributes are set. Each column is
     * found by the TagProp's toString through extract, so header case does not matter.
     */
    public static TagProp[] PROP_COLUMNS = new TagProp[]{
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
        TagProp.UDTParentType};

    private TypeManager typeManager;
    private File file;
    /**
     * Keys are lowercased in runImport, and extract lowercases its lookups to match.
     */
    Map<String, Integer> headers; // header field names -> column positions
    /**
     * Tags without an owner, keyed by the raw folder path string. A TreeMap returns the keys in
     * sorted order, so the result gets its groups as "", then "A", then "A/B".
     */
    TreeMap<String, ImportData> map = new TreeMap<String, ImportData>();
    /**
     * Entries can be created by an owner reference before the UDT's own row is read, so an entry's
     * tag stays null until that row arrives.
     */
    Map<TagPath, ComplexImportData> complexTags = new HashMap<TagPath, ComplexImportData>();
    /**
     * Parsed from the second CSV row; runImport accepts only 1 or 2.
     */
    private int version;

    /**
     * Only stores its arguments; the file is not opened until runImport.
     */
    public TagCSVImporter(File file, TypeManager typeManager) {
        this.file = file;
        this.typeManager = typeManager;
    }

    /**
     * <p>Locates the ComplexTag for the path provided. If it was defined in the
     * currently import, that full definition is returned. Otherwise it is 
     * fetched from the TypeManager passed into this Importer. If no definition
     * can be found it is <code>null</code>.</p>
     * 
     * <p><i><b>NOTE:</b> The ComplexTag definition should <b>*NOT*</b> be modified! Always
     * make a copy first.</i></p>
     * 
     * @param parentType the path to the UDT type definition to lookup
     * @return the found ComplexTag, or <code>null</code>.
     */
    protected ComplexTag locateFullTag(TagPath parentType) {
        // An entry from this import is built first, so that its members and parent type are in
        // place before its full definition is handed out. This can recurse, because building may
        // locate its own parent type.
        ComplexImportData parentData = complexTags.get(parentType);
        ComplexTag parent;
        if (parentData != null) {
            parentData.build(); // effectively a no-op if already built
            parent = parentData.getFullTag();
        } else {
            // all parents should already be loaded in the types manager, right?
            parent = typeManager.getTypeDefinition(parentType);
        }
        return parent;
    }

    /**
     * A new entry is seeded with the member UIDs of any type already known to the TypeManager at
     * that path. Owner references and the UDT's own row both come through here, so they share one
     * entry whichever row comes first.
     */
    protected ComplexImportData getOrCreateComplexTag(TagPath path) {
        ComplexImportData ret = complexTags.get(path);
        if (ret == null) {
            ret = new ComplexImportData(typeManager.getTypeDefinition(path));
            complexTags.put(path, ret);
        }

        return ret;
    }

    @Override
    public TagImportData runImport(TaskProgressListener listener) throws Exception {
        List<String[]> rows = null;
        UnicodeUtil.UnicodeInputStream uis = null;
        CSVReader reader = null;

        try {
            listener.setIndeterminate(true);
            listener.setNote(BundleUtil.get().getStringLenient("Designer.Tasks.ImportTagCSV.OpeningFile"));

            // The reader decodes with whatever encoding the Unicode stream reports, rather than a
            // fixed charset.
            uis = new UnicodeUtil.UnicodeInputStream(new FileInputStream(file), "UTF-8");
            reader = new CSVReader(new InputStreamReader(uis, uis.getEncoding()));

            // The whole file is held in memory as rows of cells before any parsing starts.
            rows = reader.readAll();
        }
        finally {
            // Both streams are closed even when reading fails; the exception still propagates to
            // the caller.
            IOUtils.closeQuietly(uis);
            if (reader != null)
                reader.close();
        }

        // On cancel the caller gets null rather than a partial result.
        if (listener.isCanceled())
            return null;

        // A header row and a version row are both required, so a file holding only a header is
        // rejected.
        if (rows.size() < 2)
            throw new LocalizedException("Designer.Tasks.ImportTagCSV.UnknownFormat");

        String[] headerRow = rows.get(0);
        headers = new HashMap<String, Integer>();
        // If two headers differ only in case, the later column wins: "Name" at 0 and "name" at 3
        // map "name" to 3.
        for (int i = 0; i < headerRow.length; i++) {
            headers.put(headerRow[i].toLowerCase(), i);
        }

        // matches() requires the whole first cell of row two to fit the pattern. "# version=2"
        // gives 2, "# version=3" fails as incompatible, and "#version=2" (no space) fails as
        // unknown format.
        Pattern p = Pattern.compile("# version=(\\d+)");
        String verStr = rows.get(1)[0];

        Matcher m = p.matcher(verStr);
        if (m.matches()) {
            version = Integer.parseInt(m.group(1));
            if (version > 2 || version <= 0) {
                throw new LocalizedException("Designer.Exceptions.CSVImport.IncompatibleFileVersion", version);
            }
        }
        else
            throw new LocalizedException("Designer.Tasks.ImportTagCSV.UnknownFormat");

        // Progress counts data rows only, hence the offset of 2 here and in setProgress.
        listener.setProgressMax(rows.size() - 2);

        listener.setNote(BundleUtil.get().getStringLenient("Designer.Tasks.ImportTagCSV.ReadingTags"));
        listener.setIndeterminate(false);
        for (int i = 2; i < rows.size(); i++) {

            if (listener.isCanceled())
                return null;

            try {
                // A missing path column yields "", which places the tag at the root.
                String path = extract(rows.get(i), "path");
                String owner = extract(rows.get(i), "owner");

                TagPath tagPath = TagPathParser.parseSafe(path);

                // i + 1 is the 1-based row number as seen in the file, so the first data row, i =
                // 2, is reported as row 3.
                MutableTag tag = tagFromRow(rows.get(i), i + 1);

                ComplexImportData owningTag = null;
                TagType type = tag.getType();

                if (!StringUtils.isBlank(owner)) {
                    // an owner was present
                    owningTag = getOrCreateComplexTag(TagPathParser.parseSafe(owner));
                }


                // Attributes and extensions only make sense inside a UDT, so rows of those types
                // with no owner are dropped without an error.
                if ((type == TagType.ATTRIBUTE || type == TagType.EXTENSION) && owningTag == null) {
                    // this is an attribute or extension but no owner present. want to ignore them...
                    continue;
                } else if (type == TagType.ATTRIBUTE) {
                    // A blank path becomes null, which buildAttribute reads as an attribute of the
                    // UDT itself rather than of one of its members.
                    owningTag.addAttribute(new RowData(StringUtils.isBlank(path) ? null : tagPath, owner, tag));

                } else if (type == TagType.EXTENSION) {
                    owningTag.addExtension(new RowData(tagPath, owner, tag));
                }
                else if (!(type == TagType.Folder && "".equals(path) && "_types_".equalsIgnoreCase(tag.getName()))) {
                    if (owningTag == null) {
                        ImportData group = map.get(path);
                        if (group == null) {
                            group = new ImportData();
                            map.put(path, group);
                        }

                        if (!AbstractTag.isValidName(tag.getName()))
                            throw new LocalizedException("Designer.Messages.InvalidTagName", tag.getName());

                        // Names are compared lowercased, so "Tank" and "tank" in the same folder
                        // count as duplicates and abort the import.
                        if (group.names.contains(tag.getName().toLowerCase())) {
                            throw new LocalizedException("Designer.Messages.DuplicateTagName", tag.getName());
                        }

                        group.names.add(tag.getName().toLowerCase());
                        group.tags.add((TagNode) tag);
                    }

                    ComplexImportData cpxData = null;
                    // A UDT row also gets its own ComplexImportData under its full path, even when
                    // it is itself a member of an owner, so nested UDTs can be built on their own.
                    if (type == TagType.UDT_DEF || type == TagType.UDT_INST) {

                        // returns the tag path to THIS tag being processed
                        TagPath thisPath = TagPathParser.parseSafe(appendPath(path, tag.getName()));
                        cpxData = getOrCreateComplexTag(thisPath);

                        cpxData.setTag((ComplexTagDefinition) tag);
                    }

                    if (owningTag != null) {
                        // Members are stored with a null owner; only the path and tag matter when
                        // they are built.
                        owningTag.addMember(new RowData(tagPath, null, tag));
                    }
                }
            } catch (Exception ex) {
                // Any failure aborts the whole import, wrapped with the file row number.
                throw new ImportException("Error on row " + (i + 1) + ": " + ex.getMessage(), ex);
            }

            listener.setProgress(i - 2);
        }

        // completely build the nested tags
        for (Map.Entry<TagPath, ComplexImportData> e : complexTags.entrySet()) {
            if (e.getValue().getTag() != null) {
                e.getValue().build();
            }
            else {
                // An entry whose tag is null was only named in some row's owner column and never
                // defined by its own row, so it is logged and left unbuilt.
                LogManager.getLogger(getClass()).error("Invalid tag structure. Tag '" +
                                                       e.getKey().toString() +
                                                       "' was referenced by does not exist in CSV file.");
            }
        }

        TagImportData ret = new TagImportData();

        for (String key : map.keySet()) {
            // Keys were parsed with parseSafe earlier, but here parse is used to turn them into
            // paths for the result.
            TagPath newPath = TagPathParser.parse(key);
            List<TagNode> tags = map.get(key).tags;

            ret.addTags(newPath, tags);
        }

        return ret;
    }

    /**
     * Builds one tag from a row. The tag class depends on the type, folders carry no properties,
     * and the other types read every property column that is present.
     */
    private MutableTag tagFromRow(String[] row, int rowNumber) {
        String name = extract(row, "name").trim();

        // A missing tagtype column falls back to the value 0.
        TagType type = TagType.getTypeForValue(extractInt(row, "tagtype", 0));

        MutableTag tag;
        Map<TagProp, Object> rawAttributes;
        // For attributes and extensions, a blank cell means "not set" and is skipped. For other
        // types, blank cells are still coerced and may be written.
        boolean allowBlank = true;

        switch (type) {
        case UDT_DEF:
        case UDT_INST:
            tag = new ComplexTagDefinition(name, type);
            rawAttributes = ((TagDefinition) tag).getRawAttributes();
            break;
        case EXTENSION:
            tag = new TagDiff(type, name);
            rawAttributes = ((TagDiff) tag).getRawAttributes();

            allowBlank = false;
            break;
        case ATTRIBUTE:
            tag = new TagDefinition(name, type);
            rawAttributes = ((TagDefinition) tag).getRawAttributes();

            allowBlank = false;
            break;
        default:
            tag = new TagDefinition(name, type);
            rawAttributes = ((TagDefinition) tag).getRawAttributes();
            break;
        }

        if (type == TagType.Folder)
            return tag;

        // Complex tags and extensions keep every property read, because default values may be real
        // overrides there. Other tags keep only values that differ from the property's default.
        boolean setAllProps = type.isComplex() || type == TagType.EXTENSION;

        DataType dataType = null;
        // A missing datatype column falls back to the value 2. Attribute and extension rows get a
        // data type only when the cell is non-blank.
        if (allowBlank || !isEmpty(row, "datatype")) {
            dataType = DataType.getTypeForValue(extractInt(row, "datatype", 2));
            tag.setDataType(dataType);
        }

        for (TagProp prop : PROP_COLUMNS) {
            // A null result means the column is absent from the header, and that column is skipped
            // for every tag type.
            String strVal = extract(row, prop.toString(), null);

            if (strVal == null || (!allowBlank && StringUtils.isBlank(strVal)))
                continue;

            Object val = strVal;

            if (TagProp.AccessRights.equals(prop)) {
                // A blank cell means Read_Write. Otherwise the text must match an AccessRightsType
                // constant name exactly, or valueOf throws and the row fails.
                val = StringUtils.isBlank(strVal) ? AccessRightsType.Read_Write : AccessRightsType.valueOf(strVal);
            } else if (prop != TagProp.Value || type != TagType.OPC) {
                Class<?> targetType = prop.getType();
                if (prop == TagProp.Value)
                    targetType = dataType == null ? Object.class : dataType.getJavaType();

                try {
                    val = TypeUtilities.coerce(strVal, targetType);
                } catch (RuntimeException e) {
                    // Only a bad Value is tolerated: it is logged and kept as the uncoerced
                    // string. A bad cell in any other property aborts the row.
                    if (prop != TagProp.Value)
                        throw e;   // rethrow for properties other than Value

                    // allow importing tags where the value is incompatible with data type
                    LogManager.getLogger("SQLTags.CSVImport").warn(
                        String.format("The value for tag '%s' (row %d) could not be parsed.", name, rowNumber), e);
                }
            }

            // Write all props for complex tags and extensions; otherwise only write props that deviate from their defaults
            if (setAllProps || !TypeUtilities.equals(val, prop.getDefaultValue()))
                tag.setAttribute(prop, new BasicTagValue(val));
        }

        // Poll rate, permissions and alarm states are read from columns outside PROP_COLUMNS, each
        // only when its cell is non-empty.
        String rateStr = extract(row, "SQLBindingPollRate", null);
        if (rateStr != null && rateStr.length() > 0) {
            tag.setAttribute(TagProp.PollRate, new BasicTagValue(PollingRate.fromCSVString(rateStr)));
        }

        String permStr = extract(row, "Permissions", null);
        if (permStr != null && permStr.length() > 0) {
            tag.setPermissionModel(parsePermissionsModel(permStr));
        }

        String alarmStr = extract(row, "AlarmStates", null);
        if (alarmStr != null && alarmStr.length() > 0) {
            // The legacy upgrader receives the tag's raw attribute map, filled by the property
            // loop above, together with the parsed states. That is why this step comes after the
            // loop.
            tag.setAlarmStates(LegacyAlarmUpgrader.createFrom(rawAttributes, parseAlarmStates(alarmStr)));
        }

        return tag;
    }

    /**
     * Joins with exactly one slash: "A" + "Tank" gives "A/Tank", and "A/" + "Tank" gives "A/Tank".
     * A root path "" gives "/Tank".
     */
    private String appendPath(String base, String ext) {
        String ret = base;

        if (!ret.endsWith("/"))
            ret += "/";

        ret += ext;

        return ret;
    }

    /**
     * Only an absent column gives the default. A present but empty cell reaches parseInt and
     * throws NumberFormatException.
     */
    private int extractInt(String[] row, String column, int defaultValue) {
        String s = extract(row, column, null);

        if (s == null)
            return defaultValue;

        return Integer.parseInt(s);
    }

    /**
     * Same rules as extractInt: the default applies only when the column is absent.
     */
    private double extractDouble(String[] row, String column, double defaultValue) {
        String s = extract(row, column, null);

        if (s == null)
            return defaultValue;

        return Double.parseDouble(s);
    }

    private String extract(String[] row, String column) {
        return extract(row, column, "");
    }

    /**
     * Rows shorter than the header return the default for trailing columns. With 10 headers and a
     * 4-cell row, column 6 returns defaultValue.
     */
    private String extract(String[] row, String column, String defaultValue) {
        Integer position = headers.get(column.toLowerCase());

        if (position != null && position < row.length)
            return row[position];

        return defaultValue;
    }

    /**
     * True when the column is absent or its cell is only whitespace.
     */
    private boolean isEmpty(String[] row, String column) {
        return StringUtils.isBlank(extract(row, column, null));
    }

    /**
     * Entries are split on "$", and each must end in ";RW" (writable) or ";RO" (read-only).
     * "Ops;RW$View;RO" maps Ops to true and View to false; any other suffix throws.
     */
    private TagPermissionsModel parsePermissionsModel(String str) {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        String[] rows = str.split("\\$");

        for (String s : rows) {
            if (s.endsWith(";RW")) {
                map.put(s.substring(0, s.length() - 3), Boolean.TRUE);
            } else if (s.endsWith(";RO")) {
                map.put(s.substring(0, s.length() - 3), Boolean.FALSE);
            } else {
                throw new IllegalArgumentException(BundleUtil.get().getStringLenient("Designer.Exceptions.CSVImport.InvalidPermissionFormat"));
            }
        }

        return new BasicTagPermissions(map);
    }

    /**
     * States are separated by "$" and their fields by ";": name, severity, low limit, high limit,
     * flags, then optional low path, high path, time deadband and its units. Fewer than five
     * fields throws an index error and fails the row. split drops trailing empty fields, so
     * "A;S;10;20;1;;" counts as five fields. For it, paths become "", deadband 0 and units SEC,
     * where S must be an AlertSeverity constant name.
     */
    private AlarmStateList parseAlarmStates(String str) {
        AlarmStateList list = new AlarmStateList();
        String[] rows = str.split("\\$");

        for (String s : rows) {
            String[] vals = s.split(";");

            String name = vals[0];
            AlertSeverity severity = AlertSeverity.valueOf(vals[1]);
            double loLimit = Double.parseDouble(vals[2]);
            double hiLimit = Double.parseDouble(vals[3]);
            int flags = Integer.parseInt(vals[4]);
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

            list.add(state);
        }

        return list;
    }

    /**
     * Gathers one UDT for the import. tag is the local definition from its own row, and fullTag
     * merges it with its parent type. memPathToUID maps qualified member paths to UIDs, and the
     * three lists hold rows waiting for build().
     */
    protected class ComplexImportData {
        ComplexImportData owner;
        ComplexTagDefinition tag;
        Map<TagPath, String> memPathToUID;
        ComplexTagDefinition fullTag;
        List<RowData> attributes;
        List<RowData> extensions;
        List<RowData> members;

        boolean built = false;

        /**
         * Seeding from an existing definition lets re-imported members keep the UIDs they already
         * have.
         */
        public ComplexImportData(ComplexTag existing) {
            if (existing != null) {
                for (Member m : existing.getMembers(false))
                    updateMemberPathToUIDMapping(m.getQualifiedName(), m.getUID());
            }
        }

        public void setOwner(ComplexImportData owner) {
            this.owner = owner;
        }

        public void setTag(ComplexTagDefinition tag) {
            this.tag = tag;
        }

        public void addAttribute(RowData data) {
            if (attributes == null) {
                attributes = new ArrayList<RowData>();
            }

            attributes.add(data);
        }

        public void addExtension(RowData data) {
            if (extensions == null) {
                extensions = new ArrayList<RowData>();
            }

            extensions.add(data);
        }

        public void addMember(RowData data) {
            if (members == null) {
                members = new ArrayList<RowData>();
            }

            members.add(data);
        }

        public ComplexTagDefinition getTag() {
            return tag;
        }

        /**
         * Before build() or the first member add, fullTag is still null, and the local definition
         * stands in for it.
         */
        public ComplexTagDefinition getFullTag() {
            // if we have a full tag, return it. otherwise, just return tag
            return fullTag == null ? tag : fullTag;
        }

        /**
         * The parent may be null. The mapping is refreshed from the full tag, which adds inherited
         * members that the local definition lacks.
         */
        public void setParentTag(ComplexTag parent) {
            fullTag = new ComplexTagDefinition(tag, parent);
            for (Member m : fullTag.getMembers(false))
                updateMemberPathToUIDMapping(m.getQualifiedName(), m.getUID());
        }

        protected void updateMemberPathToUIDMapping(TagPath memberPath, String uid) {
            if (memPathToUID == null) {
                memPathToUID = new HashMap<TagPath, String>();
            }

            memPathToUID.put(memberPath, uid);
        }

        /**
         * Makes sure each folder in path exists before adding the member beneath it. For path
         * "A/B" and member "X" with no known "A/B": folder A is added under no parent, then B
         * under A's UID, and finally X as "A/B/X" under B's UID.
         */
        public void addMember(TagPath path, MutableTag memTag, ComplexTagDefinition fullTag) {
            String folderId = null;

            if (path != null && path.getPathLength() > 0) {
                // we need to ensure sub folders to the member exist
                folderId = getMemberId(path);
                if (folderId == null) {
                    // folders do not exist... so create them
                    TagPath curPath = new BasicTagPath(path.getSource());

                    // TODO: Optimize this...
                    for (int i = 0; i < path.getPathLength(); i++) {
                        String folder = path.getPathComponent(i);

                        curPath = curPath.getChildPath(folder);
                        folderId = addMember(folderId,
                                             curPath,
                                             new TagDefinition(folder, TagType.Folder), null);
                    }
                }
            }

            TagPath fullPath = BasicTagPath.append(path, memTag.getName());
            addMember(folderId, fullPath, memTag, fullTag);
        }

        /**
         * Adds the member to the local definition first, then to the full one, and returns the UID
         * of the first member added to the full definition. It returns null when either add
         * produces nothing.
         */
        private String addMember(String folderUID, TagPath fullPath,
                                 MutableTag member, ComplexTagDefinition fullMember) {
            // first ensure that we have a 'full' tag...
            if (fullTag == null) {
                fullTag = new ComplexTagDefinition(tag);
            }

            // Reusing a known UID keeps overrides and references tied to the same member across
            // imports.
            if (memPathToUID != null && memPathToUID.containsKey(fullPath)) {
                member.setAttribute(TagProp.UDTMemberUID, new BasicTagValue(memPathToUID.get(fullPath)));
            }

            // add the 'local' copy
            List<Member> mem = tag.addMember(folderUID, fullPath, member);

            if (mem != null && mem.size() > 0) {
                if (fullMember != null) {
                    // make sure the member UID stays consistent
                    fullMember.setAttribute(TagProp.UDTMemberUID, mem.get(0).getObject().getAttribute(TagProp.UDTMemberUID));
                }

                // then add the 'full' copy
                mem = fullTag.addMember(folderUID, fullMember == null ? member : fullMember);
                if (mem != null && mem.size() > 0) {
                    for (Member m : mem) {
                        // Every member the full add produced is recorded, so later getMemberId
                        // lookups for nested paths avoid the linear search.
                        updateMemberPathToUIDMapping(m.getQualifiedName(), m.getUID());
                    }
                    return mem.get(0).getUID();
                }
            }

            return null;
        }

        public String getMemberId(TagPath memberPath) {
            if (memberPath == null) // paths *should* be valid, but a missing path is treated as 'optional'
                return null;

            // The mapping is tried first. Otherwise the full definition's members are scanned, and
            // null means no member has that path.
            if (memPathToUID != null && memPathToUID.containsKey(memberPath)) {
                return memPathToUID.get(memberPath);
            } else {
                // had to do linear search... and this implementation doesn't DEPEND on tags being in alphabetical
                // order by path in the CSV file. if they are, the memPathToUID should already contain the mapping,
                // so we never get in here.
                Collection<Member> mems = getFullTag().getMembers(false);
                for (Member m : mems) {
                    if (m.getQualifiedName().equals(memberPath)) {
                        return m.getUID();
                    }
                }

                // member does not exist
                return null;
            }
        }

        public void build() {
            // built is set before any work, so a call that re-enters during building, through
            // locateFullTag or buildMember, returns at once instead of looping.
            if (built)
                return;

            built = true;

            // first add the members
            // NOTE: we don't have to worry about the member tag being missing
            // from this import, iff the path exists nothing happens and if it
            // does we never get a chance to modify it (performance issue)
            TagPath parentType = SQLTagConstants.makeTypePath(ComplexTagDefinition.getTypePathFor(tag));
            ComplexTag parent = parentType == null ? null : locateFullTag(parentType);

            setParentTag(parent);

            // Members come first, because attributes and extensions find their target through
            // member UIDs that these adds record.
            if (members != null) {
                for (RowData m : members) {
                    buildMember(m);
                }
            }

            // next add attributes (both to tag and from full tag)
            if (attributes != null) {
                for (RowData a : attributes) {
                    buildAttribute(a);
                }
            }

            // lastly add the extensions
            if (extensions != null) {
                for (RowData e : extensions) {
                    buildExtension(e);
                }
            }
        }

        protected void buildMember(RowData data) {
            ComplexTagDefinition fullMember = null;
            // A nested UDT member is built first, so its full definition, not just its row, goes
            // into this type.
            if (data.data.getType().isComplex()) {
                // this is a ComplexTag, so lets fetch the full definition
                ComplexImportData fullMemData = complexTags.get(BasicTagPath.append(data.path, data.data.getName()));
                if (fullMemData != null) {
                    fullMemData.build();
                    fullMember = fullMemData.getFullTag();
                }
            }

            addMember(data.path, data.data, fullMember);
        }

        protected void buildAttribute(RowData data) {
            PropertySet targetAttr = null;

            // A null or empty path targets the UDT's own extended properties. A member path writes
            // into that member's overrides, creating the ExtendedProperties set on first use.
            if (data.path == null || data.path.getPathLength() == 0) {
                targetAttr = tag.getExtendedProperties();
            } else {
                // get the member uid for path
                // NOTE: We need the full member for UDT instances, but for UDT
                // types we only have the 'top level' / 'local' definition and
                // we write the default / extended properties of sub props directly
                // rather than through overrides.
                ComplexTag fullTag = getFullTag();
                String memId = fullTag == null ? null : getMemberId(data.path);

                // An attribute whose member cannot be found is dropped without an error.
                if (!StringUtils.isBlank(memId)) {
                    PropertySet overrides = tag.getOverrides(memId);
                    targetAttr = (PropertySet) overrides.get(TagProp.ExtendedProperties);
                    if (targetAttr == null) {
                        targetAttr = new BasicPropertySet();
                        overrides.set(TagProp.ExtendedProperties, targetAttr);
                    }
                }
            }

            if (targetAttr != null) {
                // The attribute's name, its data type's Java class and its value become one
                // extended property.
                targetAttr.set(new BasicProperty(data.data.getName(),
                                                 data.data.getDataType().getJavaType()),
                                                 data.data.getValue().getValue());
            }
        }

        protected void buildExtension(RowData data) {
            PropertySet overrides = ((TagDiff) data.data).getAllChanges();
            // The member path is the extension row's path plus its name, and the row's changes are
            // merged into that member's existing overrides.
            TagPath memPath = data.path.getChildPath(data.data.getName());
            String memId = getMemberId(memPath);

            if (memId != null) {
                PropertySet current = tag.getOverrides(memId);
                current.merge(overrides);
            } else {
                LogManager.getLogger("SQLTags.CSVImport").error(
                    "Cannot find member definition for '" + memPath.toString() + "'"
                );
            }
        }
    }

    /**
     * names holds lowercased names for the duplicate check, and tags holds the tags in row order.
     */
    private static class ImportData {
        Set<String> names = new HashSet<String>();
        List<TagNode> tags = new ArrayList<TagNode>();

        ImportData() {
        }
    }

    /**
     * One deferred row for a UDT. path is the row's path (null for an attribute of the UDT
     * itself), and owner is null for members.
     */
    protected class RowData {
        public TagPath path;
        public String owner;
        public MutableTag data;

        public RowData(TagPath path, String owner, MutableTag data) {
            this.path = path;
            this.owner = owner;
            this.data = data;
        }
    }
}
