/*
 * Takes a batch of external write requests and answers with a list of quality codes.
 */
package com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.List;

public interface DBWriteHandler {


    List<QualityCode> processExternalWriteRequests(List<DBWriteRequest> requests);
}
