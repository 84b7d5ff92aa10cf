package com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore;

import com.garvozo.ignition.common.model.values.Quality;

import java.util.List;

/**
 * Interface used for handling items that have been "forwarded" to the tag store by an external source.
 */
public interface DBWriteHandler {
    /**
     * Returns one quality for each request, giving the result of that write.
     */
    List<Quality> processExternalWriteRequests(List<DBWriteRequest> requests);
}
