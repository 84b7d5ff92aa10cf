/*
 * Streams a table from a producer thread to reader threads. The writer calls initialize to publish
 * columns, write once per row and finish or finishWithError at the end. Readers block on the
 * columns monitor until columns arrive, and on rowLock until a row index is available or the
 * stream closes. Each wait is bounded by opTimeout. In transient or blocking-write mode, reading a
 * row drops the rows before it, and in blocking-write mode the writer waits for that.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class StreamingDataset implements Dataset, StreamingDatasetWriter {

	private static final long serialVersionUID = -5117560768184973320L;

	

	/**
	 * Holds one row of values with per-column quality. The transient QualityCode array is rebuilt
	 * lazily from the serialized DataQuality array after deserialization.
	 */
	public static class Row implements Serializable {
		private static final long serialVersionUID = 6789844807280789344L;
		
		Object[] values = null;
		DataQuality[] quality = null;
		transient QualityCode[] qualityCodes = null;
		public Row(Object[] values, QualityCode[] quality) {
			if( values != null )
				this.values = values.clone();
			setQuality(quality==null?null:quality.clone());
		}
		/**
		 * Keeps both forms so that serialization carries DataQuality while callers still get
		 * QualityCode. A null argument clears both.
		 */
		public void setQuality(QualityCode[] qc) {
			if( qc != null ) {
				quality = new DataQuality[qc.length];
				for (int i = 0; i < qc.length; i++) quality[i] = DataQuality.getQualityFor(qc[i]);
			}
			else {
				quality = null;
			}
			
			qualityCodes = qc;
		}
		
		public QualityCode[] getQualityCodes() {
			// Locks so that concurrent readers after deserialization build the cached array only
			// once.
			synchronized (this) {
			    if (qualityCodes == null && quality != null) {
			        qualityCodes = new QualityCode[quality.length];
			        for (int i = 0; i < quality.length; i++) qualityCodes[i] = quality[i].getQualityCode();				    
			    }
			}
			
			return qualityCodes; 
		}
		public Object[] getValues() { return values.clone(); }
		
		public String toString() {
			return "%s/%s".formatted(Arrays.toString(values), Arrays.toString(quality));
		}
	}
	
	protected static class Column {
		String name;
		Class<?> type;
		public Column(String name, Class<?> type) {
			super();
			this.name = name;
			this.type = type;
		}
	}
	
	/**
	 * Milliseconds each blocking wait may last; the value 0 makes waitFor wait without limit.
	 */
	long opTimeout = 60000;
	final List<Column> columns = new ArrayList<Column>();
	List<Row> rows;
	final Object rowLock = new Object();
	boolean columnsReceived = false;
	/**
	 * Stays -1 (unknown) until finish sets it in non-transient mode, or initialize supplies a
	 * count.
	 */
	int expectedRows = -1;
	boolean supportsQuality = false;
	boolean transientMode = false;
	boolean blockingWrites = false;
	/**
	 * Absolute index of rows.get(0); it grows as leading rows are dropped, so list position equals
	 * row minus headRowIndex.
	 */
	int headRowIndex = 0;
	/**
	 * Index of the newest written row; -1 means no rows yet.
	 */
	int maxRowAvailable = -1;
	int lastRequested = -1;
	transient boolean isClosed = false;
	StreamingException errorResult = null;
	
	public StreamingDataset() {
		this(60000, false);
	}
	
	public StreamingDataset(long waitTimeout, boolean transientDataMode) {
		this.opTimeout = waitTimeout;
		this.transientMode = transientDataMode;
		// Transient mode repeatedly removes the head row, which a LinkedList does without shifting
		// elements.
		rows = transientDataMode?new LinkedList<Row>():new ArrayList<Row>();
	}
	
	public void setTransientMode(boolean transientMode) {
		this.transientMode = transientMode;
	}
	
	/**
	 * A writer with the default 60 s timeout whose write blocks until readers consume rows.
	 */
	public static StreamingDataset newWriter() {
		StreamingDataset ret = new StreamingDataset();
		ret.setBlockingWrites(true);
		return ret;
	}
	
	public void setBlockingWrites(boolean value) {
		this.blockingWrites = value;
	}
	
	/**
	 * Waits until finish is called. It fails once total elapsed time passes opTimeout, not per
	 * wait.
	 */
	public void readFully() {
		long start = System.currentTimeMillis();
		// With blocking writes the writer stalls until rows are read, so waiting for completion
		// without reading could never finish.
		if( blockingWrites )
			throw new IllegalStateException("Cannot call readFully when using blocking writes");
		
		synchronized( rowLock ) {
			while( !isClosed ) {
				try {
					rowLock.wait(opTimeout);
				} catch (InterruptedException e) {
					throw new StreamingException(e);
				}
				
				if( (System.currentTimeMillis()-start) > opTimeout )
					throw new StreamingException(new TimeoutException("Timeout expired waiting to fill dataset."));				
			}
		}
	}
	
	public synchronized boolean isClosed() {
		return isClosed;
	}
	
	public boolean hasRow(int row) {
		synchronized( rowLock ) {
			// In transient mode a row below headRowIndex has already been discarded, even though
			// its index is not above maxRowAvailable.
			if( row <= maxRowAvailable && (!transientMode || row >= headRowIndex) )
				return true;
			// if the writer has ended or we're transient and have dropped the row already
			if( isClosed || (transientMode && headRowIndex > row) )
				return false;
			try {
				// Waits only once, so a notify for a different row still returns, and the answer
				// may be false while the stream is still open.
				rowLock.wait(opTimeout);
			} catch (InterruptedException e) { }
			return maxRowAvailable >= row;
		}
	}
	
	protected void checkError() {
		if( errorResult != null )
			throw errorResult;
	}
	
	/**
	 * Waits at most one opTimeout. On timeout, column queries see an empty list rather than an
	 * error.
	 */
	protected void waitForColumns() {
		checkError();
		
		synchronized( columns ) {
			if( isClosed ) return;
			if( !columnsReceived ) {
				try {
					columns.wait(opTimeout);
				} catch (InterruptedException e) {
					throw new StreamingException(e);
				}
			}
		}
	}
	
	@Override
	public List<String> getColumnNames() {
		waitForColumns();
		List<String> ret = new ArrayList<String>();
		for(Column c:columns)
			ret.add(c.name);
		return ret;
	}

	@Override
	public List<Class<?>> getColumnTypes() {
		waitForColumns();
		List<Class<?>> ret = new ArrayList<Class<?>>();
		for(Column c:columns)
			ret.add(c.type);
		return ret;
	}

	@Override
	public int getColumnCount() {
		waitForColumns();
		return columns.size();
	}

	@Override
	public int getRowCount() {
		// A stored writer error is rethrown before the count is given.
		checkError();		
		return expectedRows;
	}

	@Override
	public int getColumnIndex(String name) {
		waitForColumns();		
		for(int i=0;i<columns.size();i++) {
			// Matches names case-insensitively and returns the first match.
			if( columns.get(i).name.equalsIgnoreCase(name) )
				return i;
		}
		throw new ArrayIndexOutOfBoundsException(String.format("Column '%s' not found in dataset", name));
	}

	@Override
	public String getColumnName(int col) {
		waitForColumns();
		return columns.get(col).name;
	}

	@Override
	public Class<?> getColumnType(int col) {
		waitForColumns();
		return columns.get(col).type;
	}
	
	protected Row waitFor(int row) {		
		checkError();
		synchronized( rowLock ) {
			if( maxRowAvailable < row ) {
				if( isClosed ) return null;
				try {
					// Tracks a fixed deadline so that wakeups for other rows don't restart the
					// timeout.
					long deadline = System.currentTimeMillis() + opTimeout;
					while( maxRowAvailable < row && !isClosed ) {
						long remaining = deadline - System.currentTimeMillis();
						if( opTimeout > 0 && remaining <= 0 ) break;
						rowLock.wait(opTimeout > 0 ? remaining : 0);
					}
					if( maxRowAvailable < row ) {
						// A closed stream that never reached the row yields null, which callers
						// turn into a null value or Bad_NotFound.
						if( isClosed ) return null;
						throw new TimeoutException("Timeout waiting for data row.");
					}
				} catch (InterruptedException e) {
					throw new StreamingException(e);
				} catch (TimeoutException e) {
					throw new StreamingException(e);
				}
			}
			if( transientMode || blockingWrites ) {
				// Drops earlier rows, for example a request for row 5 with headRowIndex 3 removes
				// two rows and then reads rows.get(0).
				while( headRowIndex < row ) {
					rows.remove(0);
					headRowIndex++;
				}
			}
			lastRequested = row;
			Row ret = rows.get(row-headRowIndex);
			// Wakes a writer in write that is waiting for the buffer to drain.
			if( blockingWrites ) rowLock.notifyAll();
			return ret;
		}
	}

	@Override
	public Object getValueAt(int row, int col) {
		Row r = waitFor(row);
		return r==null?null:r.values[col];
	}
	
	@Override
	public QualityCode getQualityAt(int row, int col) {
		Row r = waitFor(row);
		if( r == null )
			return QualityCode.Bad_NotFound;
		// Without quality support every cell reports Good.
		QualityCode[] codes = supportsQuality?r.getQualityCodes():null;
		return codes==null?QualityCode.Good:codes[col];
	}

	@Override
	public Object getValueAt(int row, String colName) {
		return getValueAt(row, getColumnIndex(colName));
	}

	@Override
	public double getPrimitiveValueAt(int row, int col) {
		return TypeUtilities.toDouble(getValueAt(row, col));
	}

	public Row getRow(int row) {
		return waitFor(row);
	}
	
	@Override
	public int binarySearch(int column, Object key) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void initialize(String[] columnNames, Class<?>[] columnTypes, boolean supportsQuality, int expectedRows) {
		synchronized( columns ) {
			if( columnsReceived ) throw new IllegalArgumentException("Columns have already been initialized for dataset");
			for(int i=0;i<columnNames.length;i++)
				columns.add(new Column(columnNames[i],columnTypes[i]));
			this.expectedRows = expectedRows;
	
			this.supportsQuality = supportsQuality;
			columnsReceived = true;
			columns.notifyAll();
		}
	}

	@Override
	public void write(Object[] data, QualityCode[] quality) { write(new Row(data, quality)); }
	
	public void write(Row row) {
		synchronized(rowLock) {
			if( blockingWrites ) {
				// Lets at most two rows sit buffered; each single wait longer than opTimeout fails
				// the write.
				while(rows.size() > 1) {
					long start = System.currentTimeMillis();
					try {
						rowLock.wait(opTimeout);
					} catch ( Exception e ) { throw new StreamingException(e); }
					if( (System.currentTimeMillis()-start) > opTimeout )
						throw new StreamingException(new TimeoutException("Timeout waiting for other side to read dataset row."));
				}
			}
			rows.add(row);
			// The row's index equals the new maxRowAvailable, so rows are numbered in write order
			// from 0.
			maxRowAvailable++;
			
			rowLock.notifyAll();
		}
	}
	
	@Override
	public void finish() {
		synchronized (rowLock) {
			isClosed = true;
			// Non-transient streams keep every row, so the count is known, for example three
			// writes leave maxRowAvailable at 2 and expectedRows at 3.
			if( !transientMode && expectedRows == -1 ) 
				expectedRows = maxRowAvailable+1;
			rowLock.notifyAll();
		}
		
		// Wakes readers waiting for columns that will now never arrive.
		synchronized (columns) {
			columns.notifyAll();
		}
	}
	
	@Override
	public void finishWithError(Exception e) {
		synchronized (rowLock) {
			if( e != null )
				errorResult = new StreamingException(e);
			isClosed = true;
			if( !transientMode && expectedRows == -1 ) 
				expectedRows = maxRowAvailable+1;
			rowLock.notifyAll();
		}
		
		synchronized (columns) {
			columns.notifyAll();
		}
	}
	
	public int getInternalRowCount() {
		return rows.size();
	}

	public static class StreamingException extends RuntimeException {
		public StreamingException(Throwable cause) {
			super(cause);
		}
	}
}
