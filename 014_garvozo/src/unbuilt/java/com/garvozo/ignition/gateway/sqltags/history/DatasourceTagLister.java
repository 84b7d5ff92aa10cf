/*
 * Lists the historical tags stored in one named datasource. getDrivers first builds a map from
 * driver id to driver name, trying the provider-aware query and falling back to the older one.
 * getTags then reads the non-retired tag rows, looks up each row's driver id in that map, and
 * parses the path together with the datasource and driver name into a TagPath. Each method opens
 * its own connection and closes it in a finally block. Query text comes from a QueryCache, which
 * is built with the datasource's column quote character.
 */
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

/**
 * Used to pull information concerning the historical tags that exist in a designated datasource.
 */
public class DatasourceTagLister {

    /**
     * Joins driver and provider in the getDrivers values; for example, driver "sys" and provider
     * "default" give "sys:default".
     */
    public static final String PROVIDER_NAME_SEPARATOR = ":";

    private final GatewayContext context;
    private final String datasource;

    private final QueryCache qCache;

    public DatasourceTagLister(GatewayContext context, String datasource) {
        this.context = context;
        this.datasource = datasource;

        Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        // An unknown datasource name gives a null manager lookup, so the cache receives a null
        // quote character.
        qCache = new QueryCache(ds == null ? null : ds.getTranslator().getColumnQuoteChar());
    }

    protected QueryCache getQueryCache() {
        return qCache;
    }

    protected SRConnection getConnection() throws SQLException {
        return context.getDatasourceManager().getConnection(datasource);
    }

    /**
     * Gets all the non-retired tags stored in this lister's datasource.
     */
    public Set<TagPath> getTags() throws Exception {
        Map<Integer, String> drivers = getDrivers();
        Set<TagPath> retVal = new HashSet<>();

        context.getSystemProperties().getSystemName();

        // An empty driver map, which getDrivers also returns when its queries fail, skips the tag
        // query, and the method returns an empty set.
        if (drivers != null && drivers.size() > 0) {
            SRConnection conn = getConnection();

            try {
                // Each row holds the tag path in column 0 and the driver id from the scinfo join
                // in column 1, matching the reads below.
                String q = getQueryCache().getQuery("sel_tags", STHTables.TAGRECORD.queryNonRetiredTags());

                Dataset data = conn.runQuery(q);

                if (data != null) {
                    for (int i = 0; i < data.getRowCount(); i++) {
                        String spath = null;

                        // get this tag's driver name; rows without a known driver are skipped
                        String driver = drivers.get(TypeUtilities.toInteger(data.getValueAt(i, 1)));

                        if (driver != null) {
                            try {
                                // get the tag path and parse it
                                spath = TypeUtilities.toString(data.getValueAt(i, 0));

                                TagPath path = TagPathParser.parse(datasource, driver, spath);

                                retVal.add(path);
                            } catch (Exception e) {
                                // A path that fails to parse is logged and skipped, so one bad row
                                // does not abort the whole listing.
                                LogManager.getLogger(getClass()).error(String.format("Error parsing tag path '%s'.", spath), e);
                            }
                        }
                    }
                }
            } finally {
                DBUtilities.close(conn, null);
            }

        }

        return retVal;
    }

    protected Map<Integer, String> getDrivers() throws Exception {
        Map<Integer, String> retVal = new HashMap<>();
        SRConnection conn = getConnection();

        int version = 2; // assume version 2

        try {
            Dataset data;
            // Any failure of the v2 query falls back to v1 and sets version to 1, so the provider
            // column at index 2 is never read from v1 rows.
            try {
                data = conn.runQuery(getQueryCache().getQuery("sel_drivers", STHTables.DRIVERS.queryProviders_v2()));
            } catch (Exception e1) {
                data = conn.runQuery(getQueryCache().getQuery("sel_drivers_v1", STHTables.DRIVERS.queryProviders_v1()));
                version = 1;
            }

            if (data != null) {
                for (int i = 0; i < data.getRowCount(); i++) {
                    String driver = TypeUtilities.toString(data.getValueAt(i, 1));

                    // only get provider name in a version 2 table
                    String provider = version > 1 ? TypeUtilities.toString(data.getValueAt(i, 2)) : null;

                    // Uses column 0 as the id; for example, the row (3, "sys", blank) maps 3 to
                    // "sys", with no separator added.
                    retVal.put(TypeUtilities.toInteger(data.getValueAt(i, 0)), driver + (StringUtils.isBlank(provider) ? "" : PROVIDER_NAME_SEPARATOR + provider));
                }
            }
        } catch (Exception e) {
            // if we got here we likely don't have tag tables in this datasource.
            LogManager.getLogger(getClass()).debug("Error occurred querying historical tag drivers for '" + datasource + "'. The tables likely don't yet exist.", e);
            // Returns whatever was collected before the failure, which is empty when both driver
            // queries fail.
            return retVal;
        } finally {
            DBUtilities.close(conn, null);
        }

        return retVal;
    }
}
