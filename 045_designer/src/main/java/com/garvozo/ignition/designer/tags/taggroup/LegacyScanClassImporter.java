/*
 * Reads a CSV file of legacy scan class definitions and turns each data row into a tag group edit
 * item. The header row is mapped from lowercased column name to index, so column order and case do
 * not matter, and absent columns fall back to defaults. Each row becomes a ScanClassDefinition,
 * which LegacyTagPropUpgrader converts to a tag group configuration. The extract helpers share the
 * headers map, so it must be filled by importScanclasses before any row is parsed. getInstance
 * returns a new importer on each call.
 */
package com.garvozo.ignition.designer.tags.taggroup;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassMode;
import com.garvozo.ignition.common.sqltags.scanclasses.ScanClassDefinition;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.types.OpcTagGroupProperties;
import com.garvozo.ignition.common.tags.upgrade.LegacyTagPropUpgrader;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.UnicodeUtil;
import com.garvozo.ignition.common.util.csv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class LegacyScanClassImporter {

    private static final String NAME = "name";

    private static final String MODE         = "mode";
    private static final String LOW_RATE     = "low_rate";
    private static final String HIGH_RATE    = "high_rate";
    private static final String DRIVING_PATH = "driving_tag";

    private static final String COMP_MODE    = "comparison_mode";
    private static final String COMP_VALUE   = "comparison_value";
    private static final String STALE_TIMEOUT = "stale_timeout";
    private static final String FLAGS        = "flags";
    private static final String WRITE_TIMEOUT = "write_timeout";

    /**
     * Column name (lowercased) to column index, rebuilt from the header row on each import.
     */
    Map<String, Integer> headers;

    public static LegacyScanClassImporter getInstance() {
        return new LegacyScanClassImporter();
    }

    public List<GroupConfigEditItem> importScanclasses(File csvFile, TaskProgressListener listener) throws Exception {
        List<GroupConfigEditItem> items = new ArrayList<>();

        List<String[]> rows = null;
        UnicodeUtil.UnicodeInputStream uis = null;
        CSVReader reader = null;

        // The whole file is read into memory before parsing. Both streams are closed even if
        // reading fails, and the reader uses the encoding detected by the Unicode stream, with
        // UTF-8 as its default.
        try {
            listener.setIndeterminate(true);
            listener.setNote(BundleUtil.get().getStringLenient("Designer.Tasks.ImportTagCSV.OpeningFile"));
            uis = new UnicodeUtil.UnicodeInputStream(new FileInputStream(csvFile), "UTF-8");
            reader = new CSVReader(new InputStreamReader(uis, uis.getEncoding()));
            rows = reader.readAll();
        } finally {
            IOUtils.closeQuietly(uis);
            if (reader != null)
                reader.close();
        }

        // A cancel during reading returns an empty list.
        if (listener.isCanceled())
            return items;

        String[] headerRow = rows.get(0);
        headers = new HashMap<>();
        for (int i = 0; i < headerRow.length; i++) {
            headers.put(headerRow[i].toLowerCase(), i);
        }

        listener.setProgressMax(rows.size() - 2);
        listener.setNote(BundleUtil.get().getStringLenient("Designer.Tasks.ImportScanClassCSV.ReadingTags"));
        listener.setIndeterminate(false);

        List<ScanClass> toSend = new ArrayList<>();
        // Index 0 is the header. Errors report i + 1, counting the header as row 1, so the first
        // data row appears as "row 2".
        for (int i = 1; i < rows.size(); i++) {
            if (listener.isCanceled())
                return items;

            try {
                toSend.add(scanClassFromRow(rows.get(i)));
            } catch (Exception ex) {
                throw new Exception("Error on row " + (i + 1) + ": " + ex.getMessage(), ex);
            }
        }

        // Conversion runs only after every row has parsed, so a single bad row aborts the whole
        // import with no items.
        if (!toSend.isEmpty()) {
            items = toEditItems(toSend);
        }

        return items;
    }

    /**
     * Missing columns give these values: mode Direct, both rates 1000, stale timeout 10000, flags
     * 0, comparison Equal with value 0, and write timeout 0. The name defaults to an empty string.
     * The single flags integer is wrapped as a one-element Flags value.
     */
    private ScanClass scanClassFromRow(String[] row) {
        String name = extract(row, NAME);
        ScanClassMode mode = extractEnum(row, MODE, ScanClassMode.Direct);
        Integer loRate = extractInt(row, LOW_RATE, 1000);
        Integer hiRate = extractInt(row, HIGH_RATE, 1000);
        String drivingPath = extract(row, DRIVING_PATH, "");
        ScanClassComparison compMode = extractEnum(row, COMP_MODE, ScanClassComparison.Equal);
        Integer staleTimeout = extractInt(row, STALE_TIMEOUT, 10000);
        Integer flags = extractInt(row, FLAGS, 0);
        double compVal = extractDouble(row, COMP_VALUE, 0);
        Integer writeTimeout = extractInt(row, WRITE_TIMEOUT, 0);

        ScanClassDefinition ret = new ScanClassDefinition(name);

        ret.setMode(mode);
        ret.setLoRate(loRate);
        ret.setHiRate(hiRate);
        ret.setDrivingTagPath(drivingPath);
        ret.setCompareMode(compMode);
        ret.setCompareValue(compVal);
        ret.setStaleTimeout(staleTimeout);
        ret.setExecutionFlags(new Flags(new int[] {flags}));
        ret.setWriteTimeout(writeTimeout);

        return ret;
    }

    /**
     * Only a missing column or a row too short to reach it yields the default. A present but blank
     * or non-numeric cell makes parseInt throw, and importScanclasses reports that error with the
     * row number.
     */
    private int extractInt(String[] row, String column, int defaultValue) {
        String s = extract(row, column, null);
        if (s == null) {
            return defaultValue;
        }
        return Integer.parseInt(s);
    }

    private double extractDouble(String[] row, String column, double defaultValue) {
        String s = extract(row, column, null);
        if (s == null) {
            return defaultValue;
        }
        return Double.parseDouble(s);
    }

    /**
     * The cell must match a constant name exactly, including case. Unlike the numeric extractors,
     * an unknown or empty value silently falls back to the default; for example "direct" gives
     * Direct only because Direct is the default here.
     */
    private <T extends Enum<?>> T extractEnum(String[] row, String column, T defaultVal) {
        String v = extract(row, column, defaultVal.toString());
        T ret = null;

        try {
            ret = (T) Enum.valueOf((Class) defaultVal.getClass(), v);
        } catch (Exception e) {
            ret = null;
        }

        return ret == null ? defaultVal : ret;
    }

    private String extract(String[] row, String column) {
        return extract(row, column, "");
    }

    /**
     * Rows can be shorter than the header. A cell past the end of the row is treated the same as a
     * column missing from the header.
     */
    private String extract(String[] row, String column, String defaultValue) {
        Integer position = headers.get(column.toLowerCase());
        if (position != null && position < row.length)
            return row[position];

        return defaultValue;
    }

    /**
     * True when the column is absent, past the row's end, or blank.
     */
    private boolean isEmpty(String[] row, String column) {
        return StringUtils.isBlank(extract(row, column, null));
    }

    private List<GroupConfigEditItem> toEditItems(List<ScanClass> scanClasses) {
        List<GroupConfigEditItem> editItems = new ArrayList<>();

        // The upgraded OPC rate is moved from the OpcRateMS property into this separately named
        // "opcRate" property on each configuration.
        Property<Integer> opcRateProp = new BasicProperty<>("opcRate", Integer.class);

        for (ScanClass scanClass : scanClasses) {
            TagGroupConfiguration group = LegacyTagPropUpgrader.upgradeScanClass(scanClass);

            int opcRate = group.getConfig().get(OpcTagGroupProperties.OpcRateMS);
            group.getConfig().remove(OpcTagGroupProperties.OpcRateMS);
            group.getConfig().set(opcRateProp, opcRate);

            // The package-private constructor is used, so imported items are neither new nor
            // modified.
            editItems.add(new GroupConfigEditItem(group));
        }

        return editItems;
    }

}
