package com.garvozo.ignition.common;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An implementation of the {@link Dataset} interface that represents datasets as
 * raw Object arrays.
 */
public class BasicDataset extends AbstractDataset {

	protected static XMLReaderPool xmlReaderPool = new XMLReaderPool();

	protected Object[][] data;
	
	/** Default constructor. */
	public BasicDataset() {
		this((List<String>) null, (List<Class<?>>) null, (Object[][]) null);
	}
	
	/**
	 * Instantiates a new dataset with the given schema and data.
	 * 
	 * @param columnNames array that contains names of the columns in the dataset
	 * @param columnTypes array that contains types of the columns in the dataset
	 * @param data array that contains the data of the dataset
	 */	
	public BasicDataset(String[] columnNames, Class<?>[] columnTypes,Object[][] data) {
		this(new ArrayList<>(Arrays.asList(columnNames)), new ArrayList<>(Arrays.asList(columnTypes)), data);
	}
	
	/**
	 * Instantiates a new dataset with the given schema and data.
	 * 
	 * @param columnNames list that contains names of the columns in the dataset
	 * @param columnTypes list that contains types of the columns in the dataset
	 * @param data array that contains the data of the dataset
	 */	
	public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes,Object[][] data) {
		super(columnNames, columnTypes);
		this.data = data;
	}

	/**
	 * Instantiates a new dataset with the given schema, data and qualities.
	 * @param columnNames list of column names
	 * @param columnTypes list of column types
	 * @param data table of data
	 * @param dataQuality table of dataQuality
	 * @deprecated use {@link #BasicDataset(List, List, Object[][], QualityCode[][])} instead.
	 */
	@Deprecated
	public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes, Object[][] data, DataQuality[][] dataQuality) {
		super(columnNames, columnTypes, convertToQualityCodes(dataQuality));
		this.data = data;
	}

	public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes) {
		super(columnNames, columnTypes);
	}

	/**
	 * Instantiates a new dataset with the given schema, data and quality codes.
	 *
	 * @param columnNames list of column names
	 * @param columnTypes list of column types
	 * @param data table of data
	 * @param qcs table of quality codes
	 */
	public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes, Object[][] data, QualityCode[][] qcs) {
		super(columnNames, columnTypes, qcs);
		this.data = data;
	}


	/**
	 * Instantiates a new dataset using the schema and data of an existing dataset.
	 * 
	 * @param copy dataset to copy the schema and data from.
	 */
	public BasicDataset(@NonNull Dataset copy) {
		this(copy.getColumnNames(), copy.getColumnTypes(), copy);
	}

	/**
	 * Instantiates a new dataset with the given schema, copying the data and qualities of an existing dataset.
	 * 
	 * @param columnNames list of column names
	 * @param columnTypes list of column types
	 * @param copy dataset to copy the data and qualities from
	 */
	public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes, Dataset copy) {
		super(columnNames, columnTypes, copyQualityCodeArray(copy));

		// Data is stored column-major, so the outer index is the column and the inner index is the
		// row, matching getValueAt's data[col][row].
		this.data = new Object[copy.getColumnCount()][copy.getRowCount()];

		if (copy instanceof BasicDataset) {
			BasicDataset alsoBasicDataset = (BasicDataset) copy;

			Object[][] theirData = alsoBasicDataset.data;
			if (theirData != null) {
				for (int c = 0; c < copy.getColumnCount(); c++) {
					// Each source column is copied shallowly, and the element objects are shared.
					// A BasicDataset whose data is null leaves this new dataset full of nulls at
					// the copy's row count.
					System.arraycopy(theirData[c], 0, data[c], 0, theirData[c].length);
				}
			}
		}
		else {
			for (int c = 0; c < copy.getColumnCount(); c++) {
				for (int r = 0; r < copy.getRowCount(); r++) {
					data[c][r] = copy.getValueAt(r, c);
				}
			}
		}
	}

	private static QualityCode[][] copyQualityCodeArray(Dataset copy) {
		// Reuses the bulk quality table as returned, without copying it cell by cell.
		if (copy instanceof AbstractDataset) {
			return ((AbstractDataset) copy).getBulkQualityCodes();
		}

		// Used for any other Dataset: quality is read one cell at a time into a column-major
		// table.
		QualityCode[][] qualityCodes = new QualityCode[copy.getColumnCount()][copy.getRowCount()];
		for (int c = 0; c < copy.getColumnCount(); c++) {
			for (int r = 0; r < copy.getRowCount(); r++) {
				qualityCodes[c][r] = copy.getQualityAt(r, c);
			}
		}
		return qualityCodes;
	}
	
	@Override
	public Object getValueAt(int row, int col) {
		return data[col][row];
	}

	
	@Override
	public int getRowCount() {
		int cols = getColumnCount();
		// With no columns or no data the row count is 0. Otherwise the length of the first column
		// stands for every column.
		if( cols < 1)
			return 0;
		else if (data == null || data.length == 0)
			return 0;
		else
			return data[0].length;
	}

	public void setValueAt(int row, int col, Object value) throws ClassCastException {
		// Bounds are checked against the target column's own length, not getRowCount(). An
		// out-of-range location is reported with a NullPointerException, not an index exception.
		if ((col >= 0) && (row >= 0) && (col < getColumnCount()) && (row < data[col].length)) {
			Class<?> type = getColumnTypes().get(col);
			// The value is coerced to the column's declared type before it is stored, so a failed
			// coercion leaves the cell unchanged.
			data[col][row] = TypeUtilities.coerce(value, type);
		} else {
			throw new NullPointerException("Location (" + row + ", " + col + ") doesn't exist in this dataset.");
		}
	}

	

	@Override
	public int binarySearch(int column, Object key) {

		// The search runs on the raw column array, so that column must already be sorted with
		// nulls last. The key is coerced to the column type so that compareTo sees matching
		// classes.
		return Arrays.binarySearch(data[column], TypeUtilities.coerce(key, getColumnType(column)),
								   	Comparator.nullsLast((a, b) -> ((Comparable) a).compareTo(b)));

	}

	/**
	 * Column names and types are set first, because the parser sizes and types its table from
	 * them. The payload is base64 of gzipped UTF-8 XML.
	 */
	public void setFromXML(List<String> columnNames, List<Class<?>> columnTypes, String encodedData, int rowCount) {

		setColumnNames(columnNames);
		setColumnTypes(columnTypes);
		
		byte[] bytes = Base64.decodeAndGunzip(encodedData);

		InputStream in = new ByteArrayInputStream(bytes);
		XMLReader reader = null;
		try (InputStreamReader inputStream = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			
			reader = xmlReaderPool.checkOut();
			
			DataParser parser = new DataParser(columnNames, columnTypes, rowCount);
			reader.setContentHandler(parser);
			reader.parse(new InputSource(inputStream));
			data = parser.getData();
			qualityCodes = parser.getQuality();
		} catch (Exception e) {
			e.printStackTrace();
			// On any parse failure the dataset becomes empty but keeps its columns. Any partial
			// result from the parser is discarded.
			data = new Object[getColumnCount()][0];
		} finally {
			// The reader goes back to the pool even when checkOut or parsing failed, in which case
			// null is handed back.
			xmlReaderPool.checkIn(reader);
		}
	}
	
	



	/**
	 * Gets the raw dataset 2D array values.
	 * 
	 * @return The dataset data as a 2D array.
	 */
	public Object[][] getData() {
		return data;
	}

	/**
	 * Sets the data directly.
	 */
	public void setDataDirectly(Object[][] list) {
		this.data = list;
	}

	/**
	 * Sets the data directly.
	 * @param list column-centric data array
	 * @deprecated Prefer setDataDirectly
	 */
	@Deprecated
	public void setData(Object[][] list) {
		setDataDirectly(list);
	}

	/**
	 * Sets the column names, types, and values directly.<br/>
	 *
	 * The data 2D-array should be column-centric. For example, data[1][0] should be the first row of data for the second column (column index of 1).<br/>
	 * The data array should be of the form:<br/>
	 * data = [column0[] = {row0, row1, ...}, column1[] = {row0, row1, ...}, ...]
	 *
	 * @param data column-centric data array
	 */
	public void setAllDirectly(List<String> columnNames, List<Class<?>> columnTypes, Object[][] data) {
		setColumnNames(columnNames);
		setColumnTypes(columnTypes);
		setDataDirectly(data);
	}

	public boolean columnContainsNulls(int col) {
		int len = getRowCount();
		for (int row = 0; row < len; row ++) {
			if (getValueAt(row, col) == null) {
				return true;
			}
		}
		return false;
	}

	public boolean datasetContainsNulls() {
		for (int c = 0; c < getColumnCount(); c ++) {
			if (columnContainsNulls(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A SAX handler that fills a column-major table. A "col" element advances to the next column,
	 * and each "d" element fills the next row of the current column. The rows argument must be at
	 * least the number of "d" elements in any column.
	 */
	private static class DataParser extends DefaultHandler {
		StringBuilder xmlData = new StringBuilder();
		final int numCols;
		final int numRows;
		Object[][] data;
		QualityCode[][] qualityCodes;

		List<String> columnNames;
		List<Class<?>> columnTypes;
		int row = 0;
		int col = 0;
		Class<?> curColType;
		QualityCode quality;
		boolean isNull;
		
		DataParser(List<String> columnNames, List<Class<?>> columnTypes, int rows) {

			this.columnNames = columnNames;
			this.columnTypes = columnTypes;
			this.numRows =rows;
			this.numCols = columnNames.size();
			data = new Object[numCols][numRows];
		}

		/**
		 * The quality table is allocated lazily, so it stays null when no cell carries a "q"
		 * attribute.
		 */
		private void initQualityArray() {
			if (qualityCodes == null) {
				qualityCodes = new QualityCode[numCols][numRows];
			}
		}

		@Override
		public void characters(char[] buf, int offset, int len) {
			// Text can arrive in several chunks, so it is accumulated here. startElement clears
			// the buffer.
			xmlData.append(buf, offset, len);	
		}

		public Object[][] getData() {
			return data;
		}

		public QualityCode[][] getQuality() {
			return qualityCodes;
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {

			if (qName.equals("col")) {
				// Column and row are only advanced on closing tags, so nested "d" elements index
				// the column being read.
				col++;
				row = 0;
			}
			else if (qName.equals("d")) {
				Object elm;
				String s = xmlData.toString();
				// Empty text means null for every type except String, where it stays an empty
				// string. An explicit isNull="true" always wins.
				if (isNull || (s.isEmpty() && curColType != String.class)) {
					elm = null;
				}
				else if (curColType == Date.class) {
					// Dates are carried as epoch milliseconds. For example, "0" becomes
					// 1970-01-01T00:00:00Z.
					long lng = Long.parseLong(s);
					elm = new Date(lng);
				}
				else if (curColType == byte[].class) {
					elm = Base64.decode(s);
				}
				else if (curColType == Color.class) {
					try {
						int rgb = Integer.parseInt(s);
						// Color is parsed as packed ARGB with alpha kept. For example, -16777216
						// is opaque black.
						elm = new Color(rgb, true);
					} catch (NumberFormatException ignored) {
						// not a packed ARGB integer; coerce the text instead
						elm = TypeUtilities.coerce(s, curColType);
					}
				}
				else {
					// A locale-safe coercion is used so that numeric text is parsed independently
					// of the default locale.
					elm = TypeUtilities.coerceLocaleSafe(s,curColType);
				}
				data[col][row] = elm;
				if (quality != null) {
					initQualityArray();
					qualityCodes[col][row] = quality;
				}
				row++;
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			xmlData.setLength(0);
			
			if (qName.equals("col")) {
				// The column type is fixed when the column opens. A "col" beyond the column list
				// throws, and the exception ends the parse.
				curColType = columnTypes.get(col);
			}
			else if (qName.equals("d")) {
				isNull = "true".equals(attributes.getValue("isNull"));
				String q = attributes.getValue("q");
				if (q != null) {
					// Quality is reset for each "d" element, so a cell without "q" never inherits
					// the previous cell's quality.
					quality = QualityCode.getQualityFor(Integer.parseInt(q));
				}
				else {
					quality = null;
				}
			}
		}
	}

	@Override
	public void setColumnNames(List<String> columnNames) {
		super.setColumnNames(columnNames);
	}

	@Override
	public void setColumnTypes(List<Class<?>> columnTypes) {
		super.setColumnTypes(columnTypes);
	}

	@Override
	public boolean equals(Object o) {
		return eq(o);
	}

	/**
	 * Equal when the other is also a BasicDataset with the same column names, column types and cell values (arrays
	 * compared by content), matching hashCode.
	 */
	private boolean eq(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BasicDataset that)
			|| !Objects.equal(getColumnNames(), that.getColumnNames())
			|| !Objects.equal(getColumnTypes(), that.getColumnTypes())
			|| getRowCount() != that.getRowCount()) {
			return false;
		}
		for (int c = 0; c < getColumnCount(); c++) {
			for (int r = 0; r < getRowCount(); r++) {
				if (!java.util.Objects.deepEquals(getValueAt(r, c), that.getValueAt(r, c))) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the schema with every cell in column-major order, treating null cells as 0.
		int result = Objects.hashCode(getColumnNames(), getColumnTypes());
		for (int c = 0; c < getColumnCount(); c++) {
			for (int r = 0; r < getRowCount(); r++) {
				Object value = getValueAt(r, c);
				result = 31 * result + (value != null ? Arrays.deepHashCode(new Object[]{value}) : 0);
			}
		}
		return result;
	}
}
