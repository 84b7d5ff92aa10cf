package com.garvozo.ignition.common;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A basic dataset that can be built from, or converted to, a {@link JsonArray} of column objects, each
 * holding a column name and an array of data.
 *
 * @see JsonArray
 */
public class JsonDataset extends BasicDataset {

	public static JsonDataset fromColumns(JsonArray columns) {
		int colCount = columns.size();
		// The first column fixes the row count, and every later column must have the same length.
		int rowCount = -1;
		List<String> columnNames = new ArrayList<>(colCount);
		List<Class<?>> columnTypes = new ArrayList<>(colCount);
		Object[][] columnData = null;


		// Iterate over each column
		for (int c = 0; c < colCount; c++) {
			JsonObject col = columns.get(c).getAsJsonObject();
			columnNames.add(col.get("name").getAsString());

			JsonArray data = col.get("data").getAsJsonArray();
			if (rowCount < 0) {
				rowCount = data.size();
				// With zero columns columnData stays null and is passed to the dataset as it is.
				columnData = new Object[colCount][rowCount];
			} else if (data.size() != rowCount) {
				throw new IllegalArgumentException("Column data length must match.");
			}

			// Compute the general data type for this column.
			Class type = Object.class;
			// The column type comes from the first element only; an initial null gives Object, and
			// a mixed column keeps the first element's type.
			if (data.size() > 0 && data.get(0).isJsonPrimitive()) {
				JSType jsType = JSType.ofElement(data.get(0));
				// Map the JSON type to a dataset column type.
				switch (jsType) {
					case Boolean:
						type = Boolean.class;
						break;
					case String:
						type = String.class;
						break;
					case Number:
						type = Number.class;
						break;
				}
			}
			columnTypes.add(type);

			// Now build up the data arrays.
			for (int r = 0; r < rowCount; r++) {
				JsonElement element = data.get(r);

				Object value;
				if (element.isJsonNull()) {
					value = null;
				} else if (element.isJsonPrimitive()) {
					value = JSType.toJava(element.getAsJsonPrimitive());
				} else {
					// Nested arrays and objects are stored as their JSON text.
					value = element.toString();
				}

				columnData[c][r] = value;
			}
		}

		return new JsonDataset(columnNames, columnTypes, columnData);
	}

	/**
	 * Converts the given dataset to a JSON array of column objects with name, type and data.
	 *
	 * @param dataset the dataset to convert
	 * @return the JSON array of columns
	 */
	public static JsonArray toColumns(Dataset dataset) {
		int colCount = dataset.getColumnCount();
		int rowCount = dataset.getRowCount();
		JsonArray columns = new JsonArray();

		for (int c = 0; c < colCount; c++) {
			JsonArray data = new JsonArray();

			Class colType = dataset.getColumnType(c);
			JSType jsType = null;
			// Dates are checked after numbers and are written as Number, using the
			// epoch-millisecond conversion in toJsonPrimitive.
			if (TypeUtilities.isProperNumber(colType) || colType == String.class || TypeUtilities.isBoolean(colType)) {
				jsType = JSType.ofClass(colType);
			} else if (Date.class.isAssignableFrom(colType)) {
				jsType = JSType.Number;
			}

			for (int r = 0; r < rowCount; r++) {
				Object value = dataset.getValueAt(r, c);
				if (value == null) {
					data.add(JsonNull.INSTANCE);
				} else if (jsType != null) {
					// Type known, we have confidence about correct conversion.
					data.add(jsType.toJsonPrimitive(value));
				} else {
					// We do not know how to convert this object. Store a string representation.
					data.add(TypeUtilities.toString(value));
				}
			}

			// Add column
			JsonObject col = new JsonObject();
			col.addProperty("name", dataset.getColumnName(c));
			// The type is written only for readers; fromColumns ignores it and works the type out
			// from the data.
			col.addProperty("type", colType.getSimpleName());
			col.add("data", data);

			columns.add(col);
		}

		return columns;
	}

	private JsonDataset(List<String> columnNames, List<Class<?>> columnTypes, Object[][] data) {
		super(columnNames, columnTypes, data);
	}
}
