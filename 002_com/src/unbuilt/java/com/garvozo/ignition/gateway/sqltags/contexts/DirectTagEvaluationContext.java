/*
 * Applies each side effect of an evaluation the moment it happens instead of queueing it. Value
 * changes go straight to the tag value listener and history goes to the gateway's history manager.
 * Each write is sent alone through the tag manager or the OPC manager, and its quality is set on
 * the request at once. Subclasses supply the listener, the gateway context and the logger.
 */
package com.garvozo.ignition.gateway.sqltags.contexts;

import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.TagOPCWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.TagValueListener;
import com.garvozo.ignition.gateway.sqltags.model.WriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagPropertyValue;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Allows for 'side-effects' to occur as they are evaluated.
 */
public abstract class DirectTagEvaluationContext implements TagEvaluationContext {

    protected abstract TagValueListener getTagValueListener();
    protected abstract GatewayContext getContext();
    protected abstract Logger getTagLogger();

    @Override
    public void addValueChange(TagPropertyValue value) {
        // Without a listener, value changes are dropped silently.
        if (getTagValueListener() != null) {
            getTagValueListener().tagValuesChanged(Arrays.asList(value));
        }
    }
    
    @Override
    public void storeHistoricalValue(String historicalProvider, HistoricalTagValue value) {
        try {
            getContext().getHistoryManager().storeHistory(historicalProvider, value);
        }catch(Exception e) {
            // Rethrown unchecked with the cause attached, so a storage failure stops the
            // evaluating code.
            throw new RuntimeException("Error storing tag history.", e);
        }
    }

    @Override
    public void writeSQLTagValue(AsyncWriteRequest<TagPath> value) {
        // The list holds one element, so the first result is this request's quality.
        List<Quality> res = getContext().getTagManager().write(
                Arrays.<WriteRequest<TagPath>>asList(value), null, true);
        value.setResult(res.get(0));
    }

    @Override
    public void writeOPCValue(TagOPCWriteRequest value) {
        List<Quality> res = getContext().getOPCManager().write(
                Arrays.<OPCWriteRequest>asList(value));
        value.setResult(res.get(0));
    }
}
