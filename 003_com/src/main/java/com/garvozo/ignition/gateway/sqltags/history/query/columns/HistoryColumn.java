/*
 * A history node that can also be fed historical values one at a time.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;

public interface HistoryColumn extends HistoryNode {

    public void process(HistoricalValue value);
}
