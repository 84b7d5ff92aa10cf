/*
 * Removes selected columns from everything passed to another StreamingDatasetWriter, so the
 * wrapped writer sees a narrower dataset. Excluded columns come either as positional indexes given
 * up front or as names, which initialize resolves against the incoming column names
 * case-insensitively. initialize and write run each array through filterArray before forwarding,
 * while finish and finishWithError pass straight through. With name filtering, initialize must
 * come before write, since only it fills in the indexes.
 */
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A StreamingDatasetWriter that wraps another and ignores certain columns
 * 
 * 
 */
public class FilteredStreamingDatasetWriter implements StreamingDatasetWriter {

	private StreamingDatasetWriter internal;
	/**
	 * Kept in ascending order, which filterArray's single pass relies on; an empty array removes
	 * nothing.
	 */
	private Integer[] filteredIndexes = new Integer[0];
	/**
	 * Set only by the name-based constructor; stays null under the index-based one, which turns
	 * name resolution into a no-op.
	 */
	private String[] colNames;

	public FilteredStreamingDatasetWriter(StreamingDatasetWriter core, Integer[] filteredColumnIndexes) {
		this.internal = core;
		// Sorts the caller's array in place so filterArray can step through it alongside the
		// columns.
		Arrays.sort(filteredColumnIndexes);
		this.filteredIndexes = filteredColumnIndexes;
	}

	public FilteredStreamingDatasetWriter(StreamingDatasetWriter core, String[] filteredColumnNames) {
		this.internal = core;
		this.colNames = filteredColumnNames;
	}

	protected void initializeIndexesForNames(String[] names) {

		if (colNames == null || names == null) {
			// Do nothing!
		} else {
			List<Integer> foundIndexes = new ArrayList<Integer>();

			Set<String> excludedNames = new HashSet<String>();
			for (int i = 0; i < colNames.length; i++)
				excludedNames.add(colNames[i].toLowerCase());

			for (int i = 0; i < names.length; i++) {
				// Lowercasing both sides means excluding "ID" also drops a column named "id".
				if (excludedNames.contains(names[i].toLowerCase()))
					foundIndexes.add(i);
			}

			// With no matches the indexes keep their previous value; matches are collected in
			// ascending column order, so no sort is needed.
			if (foundIndexes.size() > 0)
				filteredIndexes = foundIndexes.toArray(new Integer[foundIndexes.size()]);
		}
	}

	protected <T> T[] filterArray(T[] arry) {
		// A null quality array passes through as null.
		if (filteredIndexes == null || arry == null) {
			return arry;
		} else {
			@SuppressWarnings("unchecked")
			T[] ret = (T[]) Array.newInstance(arry.getClass().getComponentType(),
					arry.length - filteredIndexes.length);
			// f walks the sorted excluded indexes and p the next output slot; for example
			// [a,b,c,d] with indexes [1,3] yields [a,c].
			int f = 0;
			int p = 0;
			for (int i = 0; i < arry.length; i++) {
				if (f < filteredIndexes.length && (filteredIndexes[f] == i)) {
					f++;
					continue;
				} else {
					ret[p] = arry[i];
					p++;
				}
			}
			return ret;
		}
	}

	public void initialize(String[] columnNames, Class<?>[] columnTypes, boolean supportsQuality, int expectedRows) {
		if (columnNames != null)
			initializeIndexesForNames(columnNames);
		// Names, types and every later data and quality array all go through the same indexes,
		// which keeps them aligned.
		internal.initialize(filterArray(columnNames), filterArray(columnTypes), supportsQuality, expectedRows);
	}

	public void write(Object[] data, QualityCode[] quality) throws IOException {
		internal.write(filterArray(data), filterArray(quality));
	}

	public void finish() {
		internal.finish();
	}

	public void finishWithError(Exception e) {
		internal.finishWithError(e);
	}

}
