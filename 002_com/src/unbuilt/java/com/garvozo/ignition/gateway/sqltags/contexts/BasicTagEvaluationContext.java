/*
 * Collects the results of a tag evaluation in memory and applies the writes later in one batch.
 * The evaluation methods only append: writes go to two lists, value changes and alert messages go
 * to lists, and history goes to a map keyed by provider. executeWrites then sends the queued OPC
 * writes and SQL tag writes through the given managers and stores each returned quality on its
 * request. reset clears all of this so the object can be reused for another evaluation, while
 * resetWriteRequests clears only the queued writes. Storing history needs a subclass that supplies
 * createHistoricalDataList.
 */
package com.garvozo.ignition.gateway.sqltags.contexts;

import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalDataList;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.opc.OPCManager;
import com.garvozo.ignition.gateway.sqltags.SQLTagsManager;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.TagOPCWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.WriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagPropertyValue;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Standard implementation that stores everything and performs any side-effects in bulk after evaluation is completed.
 */
public class BasicTagEvaluationContext implements TagEvaluationContext {
    /**
     * Only incrementOPCValueChanges raises this count, and only reset sets it back to zero.
     */
    private int opcValChanges = 0;
    private final List<TagOPCWriteRequest> opcWriteList = new ArrayList<TagOPCWriteRequest>();
    private final List<AsyncWriteRequest<TagPath>> sqltWriteList = new ArrayList<AsyncWriteRequest<TagPath>>();
    private final List<TagPropertyValue> valueChanges = new ArrayList<TagPropertyValue>();
    private final List<AlertMessage> alertMessages = new ArrayList<AlertMessage>();
    /**
     * Keys are provider names in lower case, so 'Main' and 'main' share one list; the map is
     * protected so subclasses can reach it.
     */
    protected Map<String, HistoricalDataList> historicalValues = new HashMap<String, HistoricalDataList>();
    
    /**
     * Returns a snapshot copy, so requests queued later do not change the list a caller already
     * holds.
     */
    public List<TagOPCWriteRequest> getOPCWriteList() {
        return new ArrayList<TagOPCWriteRequest>(opcWriteList);
    }
    
    /**
     * Also a snapshot copy, widened to WriteRequest elements to match what the tag manager's write
     * method takes.
     */
    public List<WriteRequest<TagPath>> getSQLTagWriteList() {
        return new ArrayList<WriteRequest<TagPath>>(sqltWriteList);
    }

    @Override
    public void writeOPCValue(TagOPCWriteRequest value) {
        // Null requests are dropped instead of queued.
        if (value != null) opcWriteList.add(value);
    }

    @Override
    public void writeSQLTagValue(AsyncWriteRequest<TagPath> value) {
        if (value != null) sqltWriteList.add(value);
    }

    @Override
    public void storeHistoricalValue(String historicalProvider, HistoricalTagValue value) {
        // The name is lower-cased both here and on insert; a null provider name throws
        // NullPointerException from toLowerCase.
        HistoricalDataList list = historicalValues.get(historicalProvider.toLowerCase());
        if (list == null) {
            // Each provider gets its list the first time it is seen, but in this class that call
            // always throws, so storing history needs an override.
            list = createHistoricalDataList();
            historicalValues.put(historicalProvider.toLowerCase(), list);
        }
        list.add(value);
    }

    /**
     * Creates a new historical data list. Subclasses must override this; the base implementation throws.
     * @return The historical data list.
     */
    protected HistoricalDataList createHistoricalDataList() {
        throw new RuntimeException("Historical provider not registered for tag context.");
    }

    public Map<String, ? extends HistoricalData> getHistoricalData() {
        return historicalValues;
    }

    /**
     * Returns the live list, not a copy, so the caller sees later additions and can change its
     * contents.
     */
    public List<TagPropertyValue> getValueChanges() {
        return valueChanges;
    }
    
    public void addValueChange(TagPropertyValue value) {
        valueChanges.add(value);
    }
    
    /**
     * Read-only view that still reflects alerts added after this call.
     */
    public List<AlertMessage> getAlertMessages() {
        return Collections.unmodifiableList(alertMessages);
    }
    
    public void addAlertMessages(Collection<AlertMessage> value) {
        if (value != null) alertMessages.addAll(value);
    }

    /**
     * Increments the count of OPC Value changes.
     */
    public void incrementOPCValueChanges() {
        opcValChanges++;
    }

    /**
     * Returns the total number of OPC Value subscription updates that occurred in this context.
     * @return Returns the total number of OPC Value subscription updates that occurred in this context.
     */
    public int getOPCValueChanges() {
        return opcValChanges;
    }

    /**
     * Resets the write request lists.
     */
    public void resetWriteRequests() {
        opcWriteList.clear();
        sqltWriteList.clear();
    }

    /**
     * Clears out any saved values as well as any write requests.
     */
    public void reset() {
        resetWriteRequests();
        valueChanges.clear();
        alertMessages.clear();
        historicalValues.clear();
        opcValChanges = 0;
    }

    @Override
    public String toString() {
        // The historical figure is the number of providers in the map, not the number of stored
        // values, and queued SQL tag writes are not counted.
        return String.format("Evaluation Context [OPC writes=%d, Value changes=%d, " +
                "Alert messages=%d, Historical values=%d]",
                opcWriteList.size(), valueChanges.size(),
                alertMessages.size(), historicalValues.size());
    }
    
    public int executeWrites(OPCManager opcManager, SQLTagsManager sqltManager, Logger logger) {
        
        // OPC writes run first, and any exception from them is caught and logged, so the SQL tag
        // writes still run.
        List<TagOPCWriteRequest> opcWrites = getOPCWriteList();
        if (opcWrites.size() > 0) {
            // Copied into a list of the supertype because opcManager.write takes OPCWriteRequest
            // elements.
            List<OPCWriteRequest> opcWriteValues = new ArrayList<OPCWriteRequest>(opcWrites);
            try {
                List<Quality> results = opcManager.write(opcWriteValues);
                // Results are matched to requests by index. The loop stops at the shorter list and
                // is skipped when results is null, so unmatched requests never get setResult.
                for (int i = 0; (results != null) && i < opcWrites.size() && i < results.size(); ++i) {
                    TagOPCWriteRequest wv = opcWrites.get(i);
                    Quality resQual = results.get(i);
                    wv.setResult(resQual);
                }
            }catch (Exception e) {
                logger.error("Error executing opc value write.", e);
            }
        }
        
        List<WriteRequest<TagPath>> sqltWriteValues = getSQLTagWriteList();
        if (sqltWriteValues.size() > 0) {
            // A second snapshot holding the same requests in the same order; it is passed to the
            // manager and used for target names in the log messages.
            List<WriteRequest<TagPath>> sqltWR = getSQLTagWriteList();
            List<Quality> results = sqltManager.write(sqltWR, null, true);

            // Walks the results by index, so the manager must return them in request order and no
            // more of them than there are requests.
            for (int i = 0; i < results.size(); ++i) {
                Quality r = results.get(i);
                // The cast holds because writeSQLTagValue only queues AsyncWriteRequest instances.
                AsyncWriteRequest<TagPath> req = (AsyncWriteRequest<TagPath>) sqltWriteValues.get(i);

                if (r.isGood()) {
                    logger.debug("Write to SQLTag [" + sqltWR.get(i).getTarget().toString() + "] succeeded.");
                } else {
                    logger.error(String.format("Write to tag '%s' failed with code [%s]%s",
                            sqltWR.get(i).getTarget().toString(), r.getName(),
                            r.getDescription() == null ? "" : (" - " + r.getDescription().toString())), null);
                }
                // The quality is recorded on the request whether the write was good or bad.
                req.setResult(r);
            }
        }

        // Counts requests attempted, not successes; for example, 2 OPC writes and 3 SQL tag writes
        // return 5 even if some failed.
        int cnt = opcWrites.size() + sqltWriteValues.size();
        return cnt;
    }
}
