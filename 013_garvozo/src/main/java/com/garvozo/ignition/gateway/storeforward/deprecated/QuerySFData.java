package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A simple piece of {@link DatasourceData} that will execute a query as the next one in
 * queue. This is defined here as a convenience for scripted S&F 'queries'.
 *
 * @deprecated use {@link com.garvozo.ignition.gateway.datasource.storage.QuerySFData}
 */
@Deprecated(since = "8.3.0")
public final class QuerySFData implements DatasourceData {

    private static final long serialVersionUID = 1L;

    // Class path before and after the 8.3.0 repackaging
    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.script.ialabs.IALabsDatasourceFunctions$QuerySFData",
        QuerySFData.class.getName()
    );
    private final String query;
    private final String datasource;
    private final Object[] values;

    /**
     * With null values, storeToConnection runs the query as a plain update rather than a prepared
     * one.
     */
    public QuerySFData(String query, String datasource) {
        this(query, null, datasource);
    }

    @SuppressWarnings("SameParameterValue")
    public QuerySFData(String query, Object[] values, String datasource) {
        this.query = query;
        this.values = values;
        this.datasource = datasource;
    }

    public int getDataCount() {
        return 1;
    }

    public HistoryFlavor getFlavor() {
        return new HistoryFlavor("__datasourcedata__");
    }

    public String getLoggerName() {
        return "Client Store & Forward";
    }

    public String getSignature() {
        return "Scripted SF Query";
    }

    /**
     * Non-null values select a prepared update bound to those arguments; null runs the raw query
     * text.
     */
    public void storeToConnection(SRConnection conn) throws Exception {
        if (values != null) {
            conn.runPrepUpdate(query, values);
        } else {
            conn.runUpdateQuery(query);
        }
    }

    /**
     * The query, values and datasource name are handed unchanged to the replacement type.
     */
    @Override
    public PersistentData upgrade(String engineId) {
        return new com.garvozo.ignition.gateway.datasource.storage.QuerySFData(query, values, datasource);
    }
}
