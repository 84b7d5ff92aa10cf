package com.garvozo.ignition.gateway.sqltags.history.query;

/**
 * Call order is startReading(), then processData() while hasMore() holds, then endReading().
 */
public interface HistoryLoader {
	/**
	 * Execute whatever logc needs to be processed prior to reading any
	 * data values for the query that the implementer is responsible for.
	 */
	void startReading() throws Exception;


	/**
	 * Perform any cleanup procedures necessary to "wrap-up" the reading of
	 * the data.
	 */
	void endReading();


	/**
	 * Tests for the existence of more data that hasn't been processed.
	 *
	 * @return whether there is more data.
	 */
	boolean hasMore();


	/**
	 * Announces the UTC timestamp value of the next piece of data to be processed.
	 *
	 * @return the UTC timestamp value associated with the next piece of data to be processed.
	 */
	long nextTime();


	/**
	 * Processes a piece of data.
	 *
	 * @return the timestamp of the data that was just processed.
	 *
	 * @throws Exception when there is an error processing the data.
	 */
	long processData() throws Exception;
}
