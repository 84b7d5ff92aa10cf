package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.DefaultHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErrorHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.HistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ProcessedHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Base implementation of a QueryExecutor who has IndexedValue as the list of historical data
 * values.
 *
 *
 */

public abstract class AbstractHistoryQueryExecutor extends AbstractHistoryLoader<IndexedQualifiedValue> {
	/**
	 * Nodes are created in the constructor as placeholders so callers can link them before the
	 * real columns exist.
	 */
	private List<DelegatingHistoryNode> nodes = new ArrayList<>();
	private List<HistoryColumn> columns = new ArrayList<>();
	private List<ColumnQueryDefinition> pathsToQuery;
	private LoggerEx logger;


	/**
	 * Creates a new AbstractHistoryQueryExecutor.
	 *
	 * @param controller the controller for this query.
	 * @param paths the paths that are part of the query.
	 * @param logger the logger for the executor.
	 */
	protected AbstractHistoryQueryExecutor(QueryController controller, List<ColumnQueryDefinition> paths,
										   LoggerEx logger) {
		super(controller);
		this.logger = logger;
		// The order of paths sets column index order; IndexedQualifiedValue.index() must use these
		// same positions.
		pathsToQuery = paths;

		for (ColumnQueryDefinition def : paths) {
			nodes.add(new DelegatingHistoryNode(def.getColumnName()));
		}
	}


	/**
	 * Accessor.
	 * @return the logger for the executor.
	 */
	public LoggerEx getLogger() {
		return logger;
	}

	@Override
	public int getEffectiveWindowSizeMS(){
		// -1 tells AggregateHistoryQueryExecutor to ignore this executor when finding the smallest
		// window.
		return -1; // Window size in ms is not known.
	}

	/** {@inheritDoc} */
	public List<? extends HistoryNode> getColumnNodes() {
		return nodes;
	}

	
	/**
	 * Extract the timestamp value from the data value and return the epoch timestamp.
	 *
	 * @param value the raw value to extract the time from.
	 * @return the UTC epoch timestamp value from the raw value.
	 */
	protected long getTimestampFor(IndexedQualifiedValue value) {
		return value.getTimestamp().getTime();
	}


	/** {@inheritDoc} */
	protected final void primeRead() throws Exception {
		// Fetch information about the results then build the nodes.
		final List<ColumnDataType> colInfo = startReadingData(pathsToQuery.stream().map(ColumnQueryDefinition::getPath).collect(Collectors.toList()));

		// Build the real nodes from metadata
		for (int i=0;i<pathsToQuery.size();i++) {
			// colInfo must line up with pathsToQuery index for index; a shorter list throws
			// IndexOutOfBoundsException.
			HistoryColumn col = buildRealNode(i, pathsToQuery.get(i), colInfo.get(i));

			// Swap in the "real" implementation
			nodes.get(i).setDelegate(col);

			// Add to the column list
			columns.add(col);
		}
	}


	/**
	 * Begin reading the underlying row sets.  This method is responsible for
	 * for providing the QueryExecutor implementation with a <code>ColumnDataType</code> for each
	 * path, and should execute whatever other logic it needs to in order to
	 * prep the results for the blocks.
	 *
	 * The returned list needs to have the data types in the same order as the passed-in list.
	 *
	 * @param paths a list of paths to load us data values for.
	 * @return a list of column data types describing the data types of each
	 * path.
	 */
	protected abstract List<ColumnDataType> startReadingData(List<QualifiedPath> paths) throws Exception;


	/**
	 * Using a combination of the definition and data type, build and return an instance of HistoryColumn
	 * to consume values for this column of the result.
	 *
	 * @param index the index of the column.
	 * @param def the definition of the column.
	 * @param dtype the data type of the column.
	 * @return a non-null instance of HistoryColumn.
	 */
	protected HistoryColumn buildRealNode(int index, ColumnQueryDefinition def, ColumnDataType dtype) {
		HistoryColumn ret;

		// A missing type or a quality that is not good yields an error column typed Integer, so
		// the query still returns this column.
		if (dtype == null || dtype.getQuality().isNotGood()) {
			ret = new ErrorHistoryColumn(def.getColumnName(), DataTypeClass.Integer,
					dtype == null ? QualityCode.Error_Configuration.derive("Column data type could not be determined.") : dtype.getQuality());
		} else if (getController().getBlockSize() <= 0L) {
			// We are not in aggregate mode so just pass through all values.
			ProcessedHistoryColumn c = new ProcessedHistoryColumn(def.getColumnName(), true);
			// Connect the data type of this node with the new node.
			c.setDataType(dtype.getType().getTypeClass());
			ret = c;
		} else {
			// Build "real" implementation
			DefaultHistoryColumn realCol = new DefaultHistoryColumn(def.getColumnName(), getController());

			// Find Processors
			AggregationFunction af = AggregationFunctionRegistry.get().getAggregate(def.getAggregate());
			// Need a data type for interpretation
			DataTypeClass dtc = dtype.getType().getTypeClass();

			// Flag 8 turns off analog interpolation; only Float columns ever get the analog
			// interpolator.
			boolean noInterp = getController().getQueryParameters().getQueryFlags().hasFlag(8);

			Interpolator intrp = (!noInterp && dtc == DataTypeClass.Float) ?
					Interpolator.createAnalogInterpolator() :
					Interpolator.createDiscreteInterpolator();

			realCol.setAggregationFunction(af);
			realCol.setInterpolator(intrp);
			// The column type comes from the aggregate, which may differ from the source type.
			realCol.setDataType(af.getDataType(dtc));

			ret = realCol;
		}

		return ret;
	}


	/** {@inheritDoc} */
	protected long loadValue(IndexedQualifiedValue value) {
		// 1. Load the value into an instance of HistoricalValue, "pushing" through the
		// data type of the column it belongs to.
		HistoricalValue v = historicalValueFor(value);

		// 2. Push the data to the block's corresponding column.
		columns.get(value.index()).process(v);

		// 3. Return the timestamp
		return v.getTimestamp();
	}


	/**
	 * Creates a new HistoricalValue for the QualifiedValue.  Default implementation
	 * returns a BasicHistoricalValue, with the FLAG_DIRECT_AVG flag and data
	 * type of the column that the value relates to.
	 * 
	 *
	 * @param value - the original qualified value.
	 * @return a non-null instance of HistoricalValue for the QualifiedValue.
	 */
	protected HistoricalValue historicalValueFor(IndexedQualifiedValue value) {
		// The flags argument 0 is FLAG_DIRECT_AVG.
		return new BasicHistoricalValue(
			value.getValue(),
			value.getQuality(),
			value.getTimestamp().getTime(),
			columns.get(value.index()).getDataType(),
			0
		);
	}


	/**
	 * Data type and quality for a result set column.
	 */
	protected static class ColumnDataType {
		private DataType type;
		private QualityCode qual;

		/**
		 * A null type yields an error entry rather than null, so buildRealNode() sees a quality
		 * that is not good.
		 */
		public static ColumnDataType create(DataType type) {
			if (type == null)
				return error(QualityCode.Error_Configuration.derive("Column data type could not be determined."));

			ColumnDataType ret = new ColumnDataType();
			ret.type = type;
			ret.qual = QualityCode.Good;

			return ret;
		}

		/**
		 * Error entries have a null type; callers must check quality before calling getType().
		 */
		public static ColumnDataType error(QualityCode code) {
			ColumnDataType ret = new ColumnDataType();
			ret.qual = code;
			return ret;
		}

		public DataType getType() {
			return type;
		}

		public QualityCode getQuality() {
			return qual;
		}
	}
}
