/*
 * Base for history loaders that register query columns under a lowercased tag path and then stream
 * stored values to them one at a time. initialize records the query's start and end times.
 * startReading calls the subclass's primeRead, then serves any seed values, then values from
 * readNextFromSource until it returns null, then any post values. Each processData call hands the
 * pending value to loadValue and advances, while hasMore and nextTime expose the pending value so
 * a caller can merge several loaders. Once setErrored has run, startReading returns at once and
 * reads nothing.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.loaders;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.IdentifiedHistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.HistoryColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class AbstractHistoryLoader<I> implements HistoryQueryExecutor {

    private final QueryController controller;

    /**
     * Created on first use by getLogger, using the name from getLoggerName, which subclasses may
     * override.
     */
    private Logger logger;

    protected long startTime;
    protected long endTime;

    /**
     * Nodes in registration order; each index here is the position recorded in pathToPos.
     */
    private final List<HistoryNode> columns = new ArrayList<HistoryNode>();
    private final Set<String> tagPaths;
    /**
     * Lowercased tag path to every column position registered for it, so two columns for the same
     * tag at positions 0 and 3 both come back from one lookup.
     */
    private final Multimap<String,Integer> pathToPos = HashMultimap.create();

    /**
     * Served before any source value and dropped once reading from the source begins; post values
     * are served after the source is exhausted.
     */
    private SortedSet<? extends IdentifiedHistoricalValue<I>> seedValues = null;
    private SortedSet<? extends IdentifiedHistoricalValue<I>> postValues = null;
    /**
     * Walks the seed set first and is later reused for the post set.
     */
    private Iterator<? extends IdentifiedHistoricalValue<I>> seedIterator = null;
    /**
     * Set once readNextFromSource returns null; after that the source is never asked again.
     */
    private boolean coreDone = false;

    /**
     * The value the next processData call will load; null means reading is finished, which drives
     * hasMore and nextTime.
     */
    private IdentifiedHistoricalValue<I> nextValue = null;

    private boolean errored = false;

    protected AbstractHistoryLoader(QueryController controller) {
        this.controller = controller;
        tagPaths = new HashSet<>();
    }

    protected String getQueryId() {
        return controller.getQueryId();
    }

    public QueryController getController() {
        return controller;
    }

    protected Logger getLogger() {
        // The lock makes concurrent first callers share one logger instance.
        synchronized (this) {
            if (logger == null) {
                logger = LogManager.getLogger(getLoggerName());
            }
        }

        return logger;
    }

    protected String getLoggerName() {
        return "History.SQLTags.DataLoader";
    }

    public List<? extends HistoryNode> getColumnNodes() {
        return columns;
    }

    protected long getStartTime() {
        return startTime;
    }

    protected long getEndTime() {
        return endTime;
    }

    protected Set<String> getTagPaths() {
        return tagPaths;
    }

    /**
     * Lowercases the lookup to match keys built by pathToString; a path never registered gives an
     * empty collection.
     */
    protected Collection<Integer> getPathPositions(String path) {
        return pathToPos.get(path.toLowerCase());
    }

    protected Collection<HistoryNode> getColumns(String path) {
        List<HistoryNode> ret = new ArrayList<>();

        for (Integer pos : getPathPositions(path)) {
            ret.add(getColumnNodes().get(pos));
        }

        return ret;
    }

    /**
     * Uses only the "tag" component, so every path without one shares the key "".
     */
    protected String pathToString(QualifiedPath path) {
        String ret = path.getPathComponent("tag");
        return ret == null ? "" : ret.toLowerCase();
    }

    protected abstract HistoryNode createColumn(QueryController controller, ColumnQueryDefinition column);

    /**
     * The position is read before the node is added, so it equals the node's index in columns;
     * with two nodes registered, the third gets position 2.
     */
    protected HistoryNode registerColumn(ColumnQueryDefinition column) {
        String textPath = pathToString(column.getPath());
        int pos = columns.size();
        HistoryNode col = createColumn(controller, column);

        pathToPos.put(textPath, pos);
        tagPaths.add(textPath);
        columns.add(col);

        return col;
    }

    @Override
    public void initialize() throws Exception {

        startTime = controller.getQueryParameters().getStartDate().getTime();
        endTime = controller.getQueryParameters().getEndDate().getTime();
    }

    /**
     * Besides blocking later reads, pushes the quality code to each column that is a
     * HistoryColumn; other node types are skipped.
     */
    protected void setErrored(DataQuality code) {
        errored = true;

        for (HistoryNode node : columns) {
            if (node instanceof HistoryColumn) {
                ((HistoryColumn) node).setErrored(code);
            }
        }
    }

    public SortedSet<? extends IdentifiedHistoricalValue<I>> getSeedValues() {
        return seedValues;
    }

    protected void setSeedValues(SortedSet<? extends IdentifiedHistoricalValue<I>> seedValues) {
        this.seedValues = seedValues;
    }

    protected void setPostValues(SortedSet<? extends IdentifiedHistoricalValue<I>> postValues) {
        this.postValues = postValues;
    }

    @Override
    public void startReading() throws Exception {
        if (errored) {
            return;
        }

        primeRead();

        // An empty seed set leaves the iterator null, so readNext goes straight to the source.
        if (seedValues != null && seedValues.size() > 0) {
            seedIterator = seedValues.iterator();
        }

        readNext();
    }

    protected abstract void primeRead() throws Exception;

    @Override
    public void endReading() {
        nextValue = null;
    }

    @Override
    public boolean hasMore() {
        return nextValue != null;
    }

    @Override
    public long nextTime() {
        // Long.MAX_VALUE when nothing is pending, so a finished loader never appears earlier than
        // one that still has data.
        return nextValue == null ? Long.MAX_VALUE : nextValue.getTimestamp();
    }

    /**
     * Returns loadValue's result, or Long.MAX_VALUE when nothing was pending, and always advances
     * to the next value afterwards.
     */
    public long processData() throws Exception {

        long ret = Long.MAX_VALUE;

        if (nextValue != null) {
            ret = loadValue(nextValue);
        }

        readNext();

        return ret;
    }

    protected void readNext() throws Exception {
        if (seedIterator != null && seedIterator.hasNext()) {
            nextValue = seedIterator.next();
        } else if (!coreDone) {
            if (seedIterator != null && getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("(id=%s) Finished providing seed values.", controller.getQueryId()));
            }

            // Clearing both keeps this branch from serving seeds again and makes getSeedValues
            // return null from here on.
            seedIterator = null;
            seedValues = null;
            nextValue = readNextFromSource();

            // The source is exhausted, so switch the shared iterator over to the post values.
            if (nextValue == null) {
                coreDone = true;
                if (postValues != null) {
                    seedIterator = postValues.iterator();
                    if (seedIterator.hasNext()) {
                        nextValue = seedIterator.next();
                    }
                }
            }
        } else {
            // Reached once the post values, if any, are used up; the null value ends reading.
            if (seedIterator != null && getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("(id=%s) Finished providing post values.", controller.getQueryId()));
            }
            nextValue = null;
        }

        if (nextValue == null && getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("(id=%s) Finished loading data values.", controller.getQueryId()));
        }
    }

    /**
     * Must return null once the source holds no more values, which moves reading on to the post
     * values.
     */
    protected abstract IdentifiedHistoricalValue<I> readNextFromSource() throws Exception;

    /**
     * Its return value is passed straight back by processData.
     */
    protected abstract long loadValue(IdentifiedHistoricalValue<I> value);



}
