package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Iterator;
import java.util.List;

/**
 * Base implementation of a HistoryExecutor which handles much of the common logic.
 * This executor assumes that the implementer will assemble the data values into a
 * list of the abstract type V, and will associate timestamps and data values to
 * instances of V.
 *
 *
 *
 * @param <V> The data type that represents the data value.
 *
 */

public abstract class AbstractHistoryLoader<V> implements HistoryQueryExecutor {
	// Final state of what we are attempting to query
	private final QueryController controller;

	/**
	 * Both times are epoch milliseconds copied from the query parameters by initialize(); they
	 * stay 0 until then.
	 */
	protected long startTime;
	protected long endTime;

	// Data values that should "prime the pump"
	private List<? extends V> seedValues = null;

	// Data values that should be added to the end of the set of historical data values
	private List<? extends V> postValues = null;

	// Pointer to the next seed value to be used
	private Iterator<? extends V> seedIterator = null;

	// Flag indicating that we have reached the end of the historical data.
	private boolean coreDone = false;

	/**
	 * Pointer to the current node in the set of historical values, or any of the
	 * seed or post data.
	 */
	private V nextValue = null;

	/** Flag holding whether we have errored and can't culminate the query. */
	private boolean errored = false;


	/**
	 * The controller is fixed for the loader's life; initialize() must run before startReading()
	 * so the start and end times are set.
	 */
	protected AbstractHistoryLoader(QueryController controller) {
		this.controller = controller;
	}

	/**
	 * Extracts the unique ID for tracking this query AKA the ID for the
	 * stored query state.
	 *
	 * @return the ID of the query.
	 */
	protected String getQueryId() {
		return controller.getQueryId();
	}

	/**
	 * Getter
	 * 
	 * @return the controller.
	 */
	public QueryController getController() {
		return controller;
	}


	/**
	 * Logger configured for this type of history loader.
	 *
	 * @return the logger.
	 */
	protected abstract LoggerEx getLogger();


	/**
	 * Extracts the start time for the query or data set.
	 * @return the start time fo the query or data set.
	 */
	protected long getStartTime() {
		return startTime;
	}

	/**
	 * Extracts the end date fo the query or data set
	 * @return the end date for the query or data set.
	 */
	protected long getEndTime() {
		return endTime;
	}

	/**
	 * Tests for whether the implementer should assume that the loader should
	 * read the boundary values for the underlying data set.
	 *
	 * @return whether the boundary values should be read.
	 */
	protected boolean shouldReadBoundaryValues() {
		// A return size that maps to raw mode alone does not force boundary reads; flag 16 forces
		// them, and flag 1 suppresses them only outside raw mode.
		int retSize = getController().getQueryParameters().getReturnSize();
		BlockMode blockMode = BlockMode.getForReturnSize(retSize);
		Flags flags = getController().getQueryParameters().getQueryFlags();

		return flags.hasFlag(16)
				|| ((blockMode != BlockMode.Raw)
				&& !flags.hasFlag(1));

	}


	/**
	 * Extracts a string value of the qualified path.
	 *
	 * @param path the qualified path to extract the string value from.
	 * @return the string value, lowercased, or "" if the path component could
	 * not be found.
	 */
	protected String pathToString(final QualifiedPath path) {
		// A path with no "tag" component maps to "", so such paths all compare equal to one
		// another.
		final String ret = path.getPathComponent("tag");
		return ret == null ? "" : ret.toLowerCase();
	}


	/**
	 * Processes the initialization logic needed to prepare the implementation
	 * to tget data values.  For this default implementation, extracts the
	 * start and end dates.
	 *
	 * @throws Exception if there is an error initializing the loader.
	 */
	public void initialize() throws Exception {
		startTime = controller.getQueryParameters().getStartDate().getTime();
		endTime = controller.getQueryParameters().getEndDate().getTime();
	}


	protected void setErrored(DataQuality code) {
		// The code argument is not stored; only the flag is kept, and it makes startReading()
		// return at once, leaving hasMore() false.
		errored = true;
	}


	/**
	 * Accessor
	 *
	 * @return the seed values.
	 */
	public List<? extends V> getSeedValues() {
		return seedValues;
	}


	/**
	 * Mutator
	 *
	 * @param seedValues the seed values to set.
	 */
	protected void setSeedValues(final List<? extends V> seedValues) {
		this.seedValues = seedValues;
	}


	/**
	 * Mutator
	 *
	 * @param postValues the post values to set.
	 */
	protected void setPostValues(final List<? extends V> postValues) {
		this.postValues = postValues;
	}


	/**  {@inheritDoc} */
	public final void startReading() throws Exception {
		// If we have errored, exit so we don't do anything we shouldn't
		if (errored) { return; }
		// primeRead() runs before the seed iterator is built so the implementation can set or
		// replace seed values while priming.
		primeRead();

		// If there's a set of seed values (say from the last block)
		if ((seedValues != null) && (seedValues.size() > 0)) {

			// Instantiate the iterator we use
			seedIterator = seedValues.iterator();
		}

		// Now that we're ready, load the first value to process
		readNext();
	}

	/**
	 * Execute whatever logic is necessary to get ready to read the underlying
	 * data values.
	 */
	protected abstract void primeRead() throws Exception;


	/**  {@inheritDoc} */
	public final void endReading() {
		nextValue = null;
		closeRead();
	}

	/**
	 * Cleanup logic to run when all of the underlying data has been processed.
	 */
	protected abstract void closeRead();

	/**  {@inheritDoc} */
	public boolean hasMore() {
		// nextValue is the one-ahead buffer; null means seed, source and post values are all used
		// up.
		return (nextValue != null);
	}

	/**
	 * Extracts the timestamp for the data value
	 *
	 * @param value the value to extract the timestamp for.
	 * @return the timestamp for the data value.
	 */
	protected abstract long getTimestampFor(V value);

	/**  {@inheritDoc} */
	public long nextTime() {
		// If we have another point, return ITS time -- otherwise set to max-value and that'll make it last
		return  (nextValue == null) ? Long.MAX_VALUE : getTimestampFor(nextValue);
	}


	/**
	 * "Process" the next data value to be read.
	 *
	 * @return the timestamp of data that has been processed.
	 *
	 * @throws Exception if there is a problem processing the next row.
	 */
	public long processData() throws Exception {
		// Long.MAX_VALUE when nothing is buffered sorts an empty loader last, matching nextTime().
		long ret = Long.MAX_VALUE;	// Assumption is if there's nothing  to process, return maxval

		// Process the current
		if (nextValue != null) {
			ret = loadValue(nextValue);
		}

		// Then advance to the next
		readNext();
		return ret;
	}


	/**
	 * Advances to the next value, taking seed values first, then values from the
	 * source, then post values.
	 */
	protected void readNext() throws Exception {

		//Try to grab from seed values first
		if ((seedIterator != null) && (seedIterator.hasNext())) {
			// Seed values are served in list order before any source row; their timestamps are not
			// checked against source rows.
			nextValue = seedIterator.next();
		} else if(!coreDone) { //We're not done with core data. Try to grab the next core value.
			// A non-null seedIterator here means seeds were just used up, so the message is logged
			// once.
			if (seedIterator != null && getLogger().isDebugEnabled()) {
				getLogger().debug(String.format("(id=%s) Finished providing seed values.", controller.getQueryId()));
			}
			//Next we're done with seed values
			seedIterator = null;
			// Dropping the seed list lets it be collected and keeps getSeedValues() from returning
			// values already served.
			seedValues = null;
			nextValue = readNextFromSource();

			if(nextValue == null) { //No more core values
				// coreDone keeps readNextFromSource() from being called again after it returns
				// null.
				coreDone = true;
				if(postValues != null) {
					//Nothing more in core, try providing post values.
					seedIterator = this.postValues.iterator();
					// An empty post list leaves nextValue null, which ends reading right away.
					if (seedIterator.hasNext()) {
						nextValue = seedIterator.next();
					}
				}
			}
		} else { //core is done, and seeds are done
			if (seedIterator != null && getLogger().isDebugEnabled()) {
				getLogger().debug(String.format("(id=%s) Finished providing post values.", controller.getQueryId()));
			}
			// Once the core is done, later calls end here; the post iterator is left in place, so
			// this message repeats if readNext() is called again.
			nextValue = null;
		}

		//Message end of whole read process
		if (nextValue == null && getLogger().isDebugEnabled()) {
			getLogger().debug(String.format("(id=%s) Finished loading data values.", controller.getQueryId()));
		}
	}


	/**
	 * Reads the next row of data from the underlying data sourc.
	 *
	 * @return the next row.
	 *
	 * @throws Exception if there is a problem reading the next row.
	 */
	protected abstract V readNextFromSource() throws Exception;

	
	/**
	 * Processes the data value.
	 *
	 * @param data the data value to process.
	 * @return the UTC timestamp value extracted from the data.
	 */
	protected abstract long loadValue(V data);
}
