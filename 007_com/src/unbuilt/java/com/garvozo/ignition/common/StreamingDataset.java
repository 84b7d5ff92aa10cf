package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * A Dataset implementation that can be written to by one thread, and consumed by another. Datasets can be
 * transient (i.e. read once), or non-transient. Non-transient datasets are stored in memory in full, while
 * transient ones only store in memory what has not been read. There must only be one writer thread.
 */
public class StreamingDataset implements Dataset, StreamingDatasetWriter {
	
	private static final long serialVersionUID = -5117560768184973320L;
	
	/**
	 * Time limit for reader waits, in milliseconds.
	 */
	long opTimeout = 60000;

	final List<Column> columns = new ArrayList<>();
	List<Row> rows;
	final Object rowLock = new Object();
	
	boolean columnsReceived = false;
	
	/**
	 * Stays -1 until initialize() supplies a count or finish() fills it in non-transient mode.
	 */
	int expectedRows = -1;     // unknown value to start with
	boolean supportsQuality = false;
	boolean transientMode = false;
	boolean blockingWrites = false;
	
	/**
	 * headRowIndex is the absolute index of rows.get(0). maxRowAvailable is the absolute index of
	 * the last written row, or -1 before any write.
	 */
	int headRowIndex = 0;
	int maxRowAvailable = -1;
	int lastRequested = -1;
	
	/**
	 * This field is not serialized, so a deserialized dataset reads as open.
	 */
	transient boolean isClosed = false;

	
	StreamingException errorResult = null;
	
	public StreamingDataset() {
		this(60000, false);
	}

	/**
	 * Creates a new StreamingDataset.
	 * @param waitTimeout how long to wait for data, in milliseconds
	 * @param transientDataMode if true, rows that have been read are dropped from memory
	 */
	public StreamingDataset(long waitTimeout, boolean transientDataMode) {
		opTimeout = waitTimeout;
		transientMode = transientDataMode;
		// A linked list is used because transient mode keeps removing rows from the front.
		// setTransientMode() does not change the list type.
		rows = transientDataMode ? new LinkedList<Row>() : new ArrayList<Row>();
	}

	/**
	 * If set to true, previously read rows are deleted from memory.
	 * 
	 * @param transientMode
	 */
	public void setTransientMode(boolean transientMode) {
		this.transientMode = transientMode;
	}

	
	/** 
	 * Used to send data from one context to another. So one sees the reading version and the other the writing version.
	 */
	public static StreamingDataset newWriter() {
		StreamingDataset ret = new StreamingDataset();
		// With blocking writes the writer can buffer only about two rows ahead of the reader, and
		// readFully() is not allowed.
		ret.setBlockingWrites(true);

		return ret;
	}
	
	public void setBlockingWrites(boolean value) {
		this.blockingWrites = value;
	}
	
	
	/**
	 * Causes the current thread to block until the dataset has been finished by the writer thread.
	 * Throws an exception if blocking writes are in use, or if the timeout expires.
	 */
	public void readFully() {
		long start = System.currentTimeMillis();
		
		// readFully() never removes rows, so a blocked writer would never reach finish() and this
		// wait could not end.
		if( blockingWrites )
			throw new IllegalStateException("Cannot call readFully when using blocking writes");
		
		synchronized(rowLock) {
			while(!isClosed) {
				try {
					rowLock.wait(opTimeout);
				} catch(InterruptedException e) {
					throw new StreamingException(e);
				}
				
				// opTimeout bounds the total time spent waiting, not each individual wait.
				if( System.currentTimeMillis() - start > opTimeout )
					throw new StreamingException(new TimeoutException("Timeout expired waiting to fill dataset."));
			}
		}
	}
	
	
	public synchronized boolean isClosed() {
		return isClosed;
	}
	
	/**
	 * Checks to see if the underlying stream has reached a row or not. Waits for it if it hasn't.
	 * @param row
	 * @return true if the row is available, false if the dataset is finished without it, it was already
	 *         dropped in transient mode, or it didn't arrive before the timeout.
	 */
	public boolean hasRow(int row) {
		synchronized(rowLock) {

			// The row is already in memory
			if( row <= maxRowAvailable && ( !transientMode || row >= headRowIndex ))
				return true;
			
			// We are done reading and haven't seen this row
			if( isClosed || ( transientMode && headRowIndex > row ))
				return false;

			// This waits only once. Any write wakes it, so the result can be false even though the
			// row arrives later. An interrupt also ends the wait early.
			try {
				rowLock.wait(opTimeout);
			} catch(InterruptedException e) {
			}
			
			return maxRowAvailable >= row;
		}
	}
	
	/**
	 * This rethrows an error set by finishWithError() on the reader's thread.
	 */
	protected void checkError() {
		if( errorResult != null )
			throw errorResult;
	}
	

	protected void waitForColumns() {
		checkError();
		
		synchronized(columns) {
			if( isClosed )
				return;
			
			if( !columnsReceived )
				try {
					// This is a single wait. If the timeout passes with no columns, callers
					// continue with an empty column list.
					columns.wait(opTimeout);
				} catch(InterruptedException e) {
					throw new StreamingException(e);
				}
		}

	}


	public List<String> getColumnNames() {
		waitForColumns();
		
		List<String> ret = new ArrayList<String>();
		for( Column c : columns ) {
			ret.add(c.name);
		}
		return ret;

	}


	public List<Class<?>> getColumnTypes() {
		waitForColumns();
		
		List<Class<?>> ret = new ArrayList<Class<?>>();
		for( Column c : columns ) {
			ret.add(c.type);
		}
		return ret;

	}

	public int getColumnCount() {
		waitForColumns();
		return columns.size();
	}

	public int getRowCount() {
		checkError();
		// Returns -1 while the count is unknown. Transient datasets keep -1 even after finish().
		return expectedRows;
	}

	public int getColumnIndex(String name) {
		waitForColumns();

		for( int i = 0; i < columns.size(); i++ ) { 
			if( columns.get(i).name.equalsIgnoreCase(name) )
				return i;
		}
		
		throw new ArrayIndexOutOfBoundsException(String.format("Column '%s' not found in dataset", name));
	}

	public String getColumnName(int col) {
		waitForColumns();
		return columns.get(col).name;

	}

	public Class<?> getColumnType(int col) {
		waitForColumns();
		return columns.get(col).type;
	}

	/** Returns the Row at row index 'row' */
	protected StreamingDataset.Row waitFor(int row) {
		checkError();
		
		synchronized(rowLock) {
			if( maxRowAvailable < row ) {
				// A closed dataset that never reached the row returns null, and callers then yield
				// null or Bad_NotFound.
				if( isClosed )
					return null;
				
				try {
					rowLock.wait(opTimeout);
					// Any write wakes this wait. If that write is not the requested row, a timeout
					// error is thrown before opTimeout has passed.
					if( maxRowAvailable < row )
						throw new TimeoutException("Timeout waiting for data row.");
				} catch(InterruptedException e) {
					throw new StreamingException(e);
				} catch(TimeoutException e) {
					throw new StreamingException(e);
				}
			}
			
			// Rows below the requested index are discarded. Reading an earlier row afterwards
			// gives a negative list index.
			if( transientMode || blockingWrites ) { 
				// Remove rows that we don't care about any more
				while(headRowIndex < row ) {
					rows.remove(0);
					headRowIndex++;
				}
			}

			lastRequested = row;
			Row ret = rows.get(row - headRowIndex);

			// This wakes a writer blocked in write() now that rows have been dropped.
			if( blockingWrites ) {
				rowLock.notifyAll();
			}
			
			return ret;
		}
		
	}

	public Object getValueAt(int row, int col) {
		StreamingDataset.Row r = waitFor(row);
		return r == null ? null : r.values[col];
	}

	public QualityCode getQualityAt(int row, int col) {
		StreamingDataset.Row r = waitFor(row);
		
		if( r == null )
			return QualityCode.Bad_NotFound;
		
		// When quality is not supported, every cell reads as Good.
		return supportsQuality ? waitFor(row).getQualityCodes()[col] : QualityCode.Good;
	}

	public Object getValueAt(int row, String colName) {
		return getValueAt(row, getColumnIndex(colName));
	}

	public double getPrimitiveValueAt(int row, int col) {
		return TypeUtilities.toDouble(getValueAt(row, col));
	}

	public StreamingDataset.Row getRow(int row) {
		return waitFor(row);
	}

	/** Not supported; a Streaming Dataset is meant to be read one row at a time. */
	public int binarySearch(int column, Object key) {
		throw new UnsupportedOperationException();
	}
	
	public void initialize(String[] columnNames, Class<?>[] columnTypes, boolean supportsQuality, int expectedRows) {
		synchronized(columns) {
			// Columns can be set only once. A second call throws and leaves the first set
			// unchanged.
			if( columnsReceived ) throw new IllegalArgumentException("Columns have already been initialized for dataset");
			// columnTypes must be at least as long as columnNames.
			for( int i = 0; i < columnNames.length; i++)
				this.columns.add(new Column(columnNames[i], columnTypes[i]));
			
			this.expectedRows = expectedRows;
			this.supportsQuality = supportsQuality;
			columnsReceived = true;
			columns.notifyAll();
		}
	}
	
	public void write(Object[] data, QualityCode[] quality) throws IOException {
		write(new Row(data, quality));
	}
		
	public void write(Row row) {
		synchronized(rowLock) {
			// If we are blocking on writes and the last row requested hasn't been marked clean and removed
			if( blockingWrites ) {
				// Only waitFor() removes rows, so the writer waits until the reader has consumed
				// down to one buffered row.
				while( rows.size() > 1 ) {
					try {
						rowLock.wait();
					} catch(Exception e) {
						throw new StreamingException(e);
					}
				}
			}
			
			rows.add(row);
			// maxRowAvailable counts every row ever written, while rows.size() counts only the
			// rows still held.
			maxRowAvailable++;
			rowLock.notifyAll();
		}
	}
	
	public void finish() {
		synchronized(rowLock) {
			isClosed = true;
			if( !transientMode && this.expectedRows == -1 )
				this.expectedRows = maxRowAvailable + 1;
			
			rowLock.notifyAll();
		}
		
		// Column waiters are woken too, so a dataset finished without columns does not hold them
		// for the full timeout.
		synchronized(columns) {
			columns.notifyAll();
		}
	}
	
	public void finishWithError(Exception e) {
		synchronized(rowLock) {
			// Readers see this error through checkError() on their next column or row access.
			// hasRow() does not check it.
			errorResult = new StreamingException(e);
			isClosed = true;
			if( !transientMode && this.expectedRows == -1 )
				this.expectedRows = maxRowAvailable + 1;
			
			rowLock.notifyAll();
		}
		
		synchronized(columns) {
			columns.notifyAll();
		}
	}
	
		
	
	/** Debug method to return how many rows are held in memory at once. */
	public int getInternalRowCount() {
		// This counts the rows still held in memory, not the total number of rows written.
		return rows.size();
	}

	protected static class Column {
		String name;
		Class<?> type;
		
		public Column(String name, Class<?> type) {
			this.name = name;
			this.type = type;
		}
	}
	
	
	public static class Row implements Serializable {
		private static final long serialVersionUID = 6789844807280789344L;
		
		Object[] values = null;
		DataQuality[] quality = null;
		transient QualityCode[] qualityCodes = null;
		
		public Row(Object[] values, QualityCode[] quality) {
			
			if( values != null ) 
				this.values = values.clone();

			setQuality(quality);
		}
		
		public void setQuality(QualityCode[] qc) {
			if( qc != null ) {
				// The serializable DataQuality form is kept. The QualityCode array is a transient
				// cache.
				this.quality = new DataQuality[qc.length];
				for( int i = 0; i < qc.length; i++ )
					this.quality[i] = DataQuality.getQualityFor(qc[i]);
			} else
				this.quality = null;

			qualityCodes = qc;
		}
		
		/**
		 * Returns the quality codes, rebuilding them from the stored DataQuality values if they aren't cached
		 * (e.g. after deserialization).
		 */
		public QualityCode[] getQualityCodes() {
			
			synchronized(this) {
				// After deserialization the cache is null and is rebuilt from the stored
				// DataQuality values.
				if( qualityCodes == null && quality != null ) {
					qualityCodes = new QualityCode[quality.length];
					for( int i = 0; i < quality.length; i++ )
						qualityCodes[i] = quality[i].getQualityCode();
				}
			}
			
			return qualityCodes;
		}
		
		public String toString() {
			return String.format("%s/%s", Arrays.toString(values), Arrays.toString(quality));
		}
	}


	public static class StreamingException extends RuntimeException {
		public StreamingException(Throwable cause) {
			super(cause);
		}
	}

}
