/*
 * Implements the remote journal service by answering permission checks from the security
 * configuration reached through getClassSecurityConfig and handing queries and journal listing to
 * the gateway's alarm manager.
 */
package com.garvozo.ignition.gateway.alarming.journal.remote;

import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.gateway.alarming.remote.AlarmJournalSecurityMarker;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class JournalServiceImpl implements JournalService, AlarmJournalSecurityMarker {
    private final GatewayContext context;

    public JournalServiceImpl(GatewayContext context) {
        this.context = context;
    }

    @Override
    public boolean canQueryData(String journal) {
        return getClassSecurityConfig().canQuery(journal);
    }

    @Override
    public boolean canStoreData(String journal) {
        return getClassSecurityConfig().canStore(journal);
    }

    @Override
    public AlarmQueryResult query(String profile, @NonNull AlarmFilter filter) throws Exception {
        // The query permission is checked again here rather than relying on callers to ask
        // canQueryData first. A disallowed profile raises an unchecked SecurityException naming
        // it, and the journal manager is never called.
        if (!getClassSecurityConfig().canQuery(profile)) {
            throw new SecurityException(
                String.format(
                    "Security settings do not allow querying from alarm journal '%s'.",
                    profile
                )
            );
        }

        return context.getAlarmManager().getJournalManager().query(profile, filter);
    }

    @Override
    public List<String> getAlarmJournals() {
        // Lists every available journal profile without consulting the security configuration.
        return context.getAlarmManager().getAvailableJournalProfiles();
    }
}
