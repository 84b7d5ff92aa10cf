/*
 * Runs a datasource store over an in-memory HSQLDB database and stores three single-point
 * transactions. It then takes one transaction and checks that marking it failed reports one failed
 * point, not the other stored rows. The anonymous subclass supplies the data source, the HSQL
 * translator, a load query bounded by desiredSize and attempt count, and a deserializer that reads
 * the gzip-compressed serialized form directly.
 */
package com.garvozo.ignition.gateway.history.stores;

import com.garvozo.ignition.gateway.cluster.ClusterUtil;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.history.AnnotationHistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.TransactionSet;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.sql.DataSource;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AbstractDatasourceStoreTest {

    @Test
    void aFailedForwardCountsOnlyItsOwnPointsAsBad() throws Exception {
        JDBCDataSource source = new JDBCDataSource();
        // A named in-memory database lives only inside this JVM, so the test needs no external
        // database server.
        source.setURL("jdbc:hsqldb:mem:datastoretest");
        source.setUser("SA");
        AbstractDatasourceStore store = new AbstractDatasourceStore("pipeline") {
            protected DataSource getDataSource() {
                return source;
            }

            protected DBTranslator getTranslator() {
                return new HsqlDataStore.HsqlTranslator();
            }

            protected String getDescriptionKey() {
                return "StoreAndForward.DataSinks.HSQL.Name";
            }

            // desiredSize becomes the LIMIT, so takeNext(false, 1, null) loads only the lowest-id
            // row; rows whose attempt count has reached storeAttemptsBeforeFailure are excluded.
            protected String getTransactionLoadQuery(int desiredSize, Date maxDate) {
                return "SELECT id, data, schemaid, attemptcount, t_stamp FROM datastore_data WHERE attemptcount<"
                    + storeAttemptsBeforeFailure + " ORDER BY id ASC LIMIT " + desiredSize;
            }

            protected String getQuarantineLoadQuery(long schemaid) {
                return null;
            }

            // read back as the gateway does, without a running gateway to resolve module classes
            public Object deserializeObject(byte[] bytes) {
                try {
                    return ClusterUtil.deserializeObject(new GZIPInputStream(new ByteArrayInputStream(bytes)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        store.startup();
        for (int i = 0; i < 3; i++) {
            store.storeData(new Point());
        }

        TransactionSet set = store.takeNext(false, 1, null);
        assertEquals(1, set.getDataCount());
        // Each Point counts as one item, so a result of 1 shows that only the taken transaction's
        // point was counted, not all three stored points.
        assertEquals(1, set.get(0).markFailed(new Exception("historian unavailable")));
    }

    /**
     * Minimal annotation-flavored data with a fixed signature and a data count of one, so each
     * storeData call adds exactly one point.
     */
    record Point() implements HistoricalData {
        public HistoryFlavor getFlavor() {
            return AnnotationHistoricalData.FLAVOR;
        }

        public String getSignature() {
            return "point";
        }

        public int getDataCount() {
            return 1;
        }

        public String getLoggerName() {
            return null;
        }
    }
}
