/*
 * Runs store-and-forward query records against a datasource connection. Each QuerySFData in a
 * batch is executed in list order, as a prepared update when it carries parameter values and as a
 * plain update otherwise.
 */
package com.garvozo.ignition.gateway.datasource.storage;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.sinks.AbstractDatasourceSink;
import com.garvozo.ignition.gateway.storeforward.sinks.DataSink;
import com.garvozo.metro.utils.StringUtils;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.NonNull;

public class DatasourceQuerySink extends AbstractDatasourceSink<QuerySFData> {

    private static final LocalizedString DESCRIPTION = new LocalizedString("StoreAndForward.DataSinks.Datasource.QuerySink");

    public DatasourceQuerySink(GatewayContext context, String dataSource) {
        // The sink is keyed by the datasource name through StorageKey.repeated and accepts only
        // records of the QuerySFData flavor.
        super(context, StorageKey.repeated(dataSource), QuerySFData.FLAVOR, 1);
    }

    @Override
    protected void storeToConnection(SRConnection conn, List<QuerySFData> list) throws Exception {
        for (QuerySFData data : list) {
            // A blank query throws and ends the loop, so records earlier in the list have already
            // run on the connection and later ones do not run.
            if (StringUtils.isBlank(data.getQuery())) {
                throw new Exception("Query must be defined!");
            }

            Object[] values = data.getValues();

            // A record whose values were serialized as an empty list comes back with null values,
            // so it takes the plain update path.
            if (values != null) {
                conn.runPrepUpdate(data.getQuery(), values);
            } else {
                conn.runUpdateQuery(data.getQuery());
            }
        }
    }

    @Override
    protected @NonNull LocalizedString getTypeDescription() {
        return DESCRIPTION;
    }

    @Override
    public Optional<DataSink<QuerySFData>> withStorageKey(StorageKey storageKey, boolean matchPruning) {
        // The new sink takes its datasource name from the key's engine id.
        return Optional.of(new DatasourceQuerySink(getContext(), storageKey.engineId()));
    }
}
