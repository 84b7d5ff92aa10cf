package com.garvozo.ignition.gateway.sqltags.contexts;

import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.TagOPCWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagPropertyValue;

/**
 * Defines the contract for the context a tag evaluation occurs in. This contract can be implemented
 * to provide different ways to execute the results of an evaluation.
 */
public interface TagEvaluationContext {

    void addValueChange(TagPropertyValue value);
    void storeHistoricalValue(String historicalProvider, HistoricalTagValue value);
    void writeSQLTagValue(AsyncWriteRequest<TagPath> value);
    void writeOPCValue(TagOPCWriteRequest value);
}
