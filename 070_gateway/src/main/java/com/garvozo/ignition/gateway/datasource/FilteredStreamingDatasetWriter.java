package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * DatasetWriter wrapper that removes a subset of columns by name or index from the data,
 * before passing the adjusted data through to another writer.
 * If names are used for filtering, you must call initialize() first.
 */
public class FilteredStreamingDatasetWriter implements StreamingDatasetWriter {

    private final StreamingDatasetWriter internal;
    private Integer[] filteredIndexes = new Integer[0];
    private String[] colNames;

    /**
     * Configure the writer to filter out columns using their index
     *
     * @param core The core underlying writer.
     * @param filteredColumnIndexes A set of integer column index to filter from the output.
     */
    public FilteredStreamingDatasetWriter(StreamingDatasetWriter core, Integer... filteredColumnIndexes) {
        // Sorting is required: filterArray walks the indexes in ascending order alongside the
        // array. The caller's array is sorted in place.
        this.internal = core;
        Arrays.sort(filteredColumnIndexes);
        this.filteredIndexes = filteredColumnIndexes;
    }

    /**
     * Configure the writer to filter out columns using their name
     *
     * @param core The core underlying writer.
     * @param filteredColumnNames A set of string column names to filter from the output.
     */
    public FilteredStreamingDatasetWriter(StreamingDatasetWriter core, String[] filteredColumnNames) {
        this.internal = core;
        this.colNames = filteredColumnNames;
    }

    protected void initializeIndexesForNames(String[] names) {
        // Without filter names or incoming names, the filter stays as set at construction, which
        // for the name constructor is empty.
        if (colNames == null || names == null) {return;}
        List<Integer> foundIndexes = new ArrayList<>();
        Set<String> excludedNames = new HashSet<>();
        for (String colName : colNames) {
            // Names are matched case-insensitively; unmatched names are ignored.
            excludedNames.add(colName.toLowerCase());
        }
        for (int i=0; i < names.length; i++) {
            if (excludedNames.contains(names[i].toLowerCase())) {
                foundIndexes.add(i);
            }
        }
        // If no names match, the previous filter is kept rather than cleared.
        if (!foundIndexes.isEmpty()) {
            filteredIndexes = foundIndexes.toArray(new Integer[0]);
        }
    }

    protected  <T> T[] filterArray(T[] arry) {
        // a null array (e.g. no quality data) is passed through unchanged
        if (filteredIndexes == null || arry == null) {return arry;}

        @SuppressWarnings("unchecked")
        T[] ret = (T[])Array.newInstance(arry.getClass().getComponentType(), arry.length - filteredIndexes.length);
        int f = 0; int p = 0;
        for (int i=0; i< arry.length; i++) {
            // f points at the next index to drop, so each index is dropped once.
            if (f < filteredIndexes.length && filteredIndexes[f] == i) {
                f += 1;
            } else {
                ret[p] = arry[i];
                p++;
            }
        }
        return ret;
    }

    @Override
    public void initialize(String[] columnNames, Class<?>[] columnTypes, boolean supportsQuality,
                              int expectedRows) {
        // Names must be resolved to indexes before filtering, so headers and types are trimmed the
        // same way as later rows.
        if (columnNames != null) {
            initializeIndexesForNames(columnNames);
        }
        internal.initialize(filterArray(columnNames), filterArray(columnTypes), supportsQuality, expectedRows);
    }

    @Override
    public void write(Object[] data, QualityCode[] quality) throws Exception {
        internal.write(filterArray(data), filterArray(quality));
    }

    @Override
    public void finish() {internal.finish();}

    @Override
    public void finishWithError(Exception e) {internal.finishWithError(e);}
}
