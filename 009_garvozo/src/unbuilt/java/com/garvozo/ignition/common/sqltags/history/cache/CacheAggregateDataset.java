/*
 * Presents a list of datasets as one table by stacking their rows in list order. Each source gets
 * a DSOffset recording its first global row; row reads find the owning source and shift the index
 * into it, while all column metadata comes from the first source alone. current remembers the last
 * source read, so sequential row access skips the linear scan.
 */
package com.garvozo.ignition.common.sqltags.history.cache;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines multiple TagHistoryCache datasets together in a single logical table.
 */
public class CacheAggregateDataset implements Dataset
{
	private List<DSOffset> dataSets;
	DSOffset current;
	
	int rowCount;
	
	/**
	 * Offsets accumulate, e.g. sources of 10, 0 and 5 rows start at 0, 10 and 10 for 15 rows
	 * total, and the empty one never contains a row; an empty list fails at get(0).
	 */
	public CacheAggregateDataset(List<? extends Dataset> sets)
	{
		assert(sets.size() > 0);
		
		int row = 0;
		dataSets = new ArrayList<DSOffset>();
		for (Dataset ds : sets)
		{
			dataSets.add(new DSOffset(ds, row));
			row += ds.getRowCount();
		}
		
		rowCount = row;
		current = dataSets.get(0);
	}
	
	@Override
	public List<String> getColumnNames()
	{
		return dataSets.get(0).set.getColumnNames();
	}

	@Override
	public List<Class<?>> getColumnTypes()
	{
		return dataSets.get(0).set.getColumnTypes();
	}

	@Override
	public int getColumnCount()
	{
		return dataSets.get(0).set.getColumnCount();
	}

	@Override
	public int getRowCount()
	{
		return rowCount;
	}

	@Override
	public int getColumnIndex(String name)
	{
		return dataSets.get(0).set.getColumnIndex(name);
	}

	@Override
	public String getColumnName(int col)
	{
		return dataSets.get(0).set.getColumnName(col);
	}

	@Override
	public Class<?> getColumnType(int col)
	{
		return dataSets.get(0).set.getColumnType(col);
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		DSOffset ds = findDS(row);
		return ds.set.getValueAt(ds.adjustRow(row), col);
	}
	
	@Override
	public DataQuality getQualityAt(int row, int col)
	{
		DSOffset ds = findDS(row);
		return ds.set.getQualityAt(ds.adjustRow(row), col);
	}

	@Override
	public Object getValueAt(int row, String colName)
	{
		DSOffset ds = findDS(row);
		return ds.set.getValueAt(ds.adjustRow(row), colName);
	}

	@Override
	public double getPrimitiveValueAt(int row, int col)
	{
		DSOffset ds = findDS(row);
		return ds.set.getPrimitiveValueAt(ds.adjustRow(row), col);
	}

	@Override
	public int binarySearch(int column, Object value)
	{	
		throw new UnsupportedOperationException();
	}

	/**
	 * Checks the remembered source first, then scans in order and remembers the match; a row
	 * outside 0 to rowCount-1 throws.
	 */
	protected DSOffset findDS(int row)
	{
		//make the common case fast and check our memory first
		if (current.contains(row))
		{
			return current;
		}
		
		//we didn't have it handy, search for it in the proper DS
		for (DSOffset ds : dataSets)
		{
			if (ds.contains(row))
			{
				current = ds;
				return current;
			}
		}
		
		throw new IndexOutOfBoundsException("The given row can not be found.");
	}
	
	protected class DSOffset
	{
		public Dataset set;
		public int startRow;
		public int endRow;
		
		public DSOffset(Dataset ds, int startRow)
		{
			set = ds;
			this.startRow = startRow;
			endRow = startRow + ds.getRowCount();
		}
		
		//start row is inclusive, endRow is exclusive
		public boolean contains(int row)
		{
			return (row >= startRow) && (row < endRow);
		}
		
		public int adjustRow(int row)
		{
			// e.g. global row 12 in a source starting at 10 becomes local row 2.
			return row - startRow;
		}
	}
}
