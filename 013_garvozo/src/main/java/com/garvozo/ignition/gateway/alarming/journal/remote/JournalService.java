/*
 * Declares the operations a gateway offers to other gateways for remote alarm journals: checking
 * whether a named journal may be queried or written, running a query against it, and listing
 * journal names. The @ServiceDescription annotations attach a name and description to the service
 * and to each operation.
 */
package com.garvozo.ignition.gateway.alarming.journal.remote;

import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.metro.api.services.ServiceDescription;

import java.util.List;

import org.jspecify.annotations.NonNull;

@ServiceDescription(
    name = "Journal Service",
    description = "Manages alarm journals across the Gateway Network"
)
public interface JournalService {
    @ServiceDescription(
        description = "Indicates whether a remote alarm journal can be queried"
    )
    boolean canQueryData(String journal);

    @ServiceDescription(
        description = "Indicates whether a remote alarm journal can store data"
    )
    boolean canStoreData(String journal);

    /**
     * The filter is marked non-null, and any failure of the query surfaces as a checked Exception
     * to the caller.
     */
    @ServiceDescription(
        description = "Queries a remote alarm journal"
    )
    AlarmQueryResult query(String profile, @NonNull AlarmFilter filter) throws Exception;

    @ServiceDescription(
        description = "Returns a list of remote alarm journals"
    )
    List<String> getAlarmJournals();
}
