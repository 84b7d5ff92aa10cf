/*
 * Runs a tag history query described by params and returns a Dataset.
 */
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Dataset;

public interface TagHistoryQueryProvider {

    Dataset query(TagHistoryQueryParams params) throws Exception;

}
