package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Audit Log
 */
public final class AuditLog {

    /**
     * Constructor. Part of utility class and should not be instantiated.
     */
    private AuditLog() {
        // Throws, so even reflective instantiation fails.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Queries for audit logs and returns results in a Dataset.
     *
     * @param context the gateway context
     * @param locale the locale
     * @param projectName optional name of the project
     * @param auditProfile optional audit profile to query
     * @param startDate beginning date to query from
     * @param endDate ending date to query to
     * @param actorFilter optional actor filter
     * @param actionFilter optional action filter
     * @param targetFilter optional action target filter
     * @param valueFilter optional action value filter
     * @param systemFilter optional originating system filter
     * @param contextFilter optional originating context filter
     * @return the results of the query as a Dataset
     * @throws Exception if error is raised during query
     */
    public static Dataset query(
        GatewayContext context,
        Locale locale,
        String projectName,
        String auditProfile,
        Date startDate,
        Date endDate,
        String actorFilter,
        String actionFilter,
        String targetFilter,
        String valueFilter,
        String systemFilter,
        Integer contextFilter) throws Exception {

        // An explicit profile name takes precedence; the project's profile is used only when
        // auditProfile is blank.
        AuditProfile profile = null;
        if (StringUtils.isBlank(auditProfile) && !StringUtils.isBlank(projectName)) {
            profile = context.getAuditManager().getProfileForProject(projectName);
        } else if (StringUtils.isNotBlank(auditProfile)) {
            profile = context.getAuditManager().getProfile(auditProfile);
        }

        // Also reached when only projectName is given and the project has auditing off; the
        // message then names the blank auditProfile.
        if (profile == null) {
            throw new IllegalArgumentException("Audit profile \"" + auditProfile + "\" doesn't exist.");
        }

        // Column types line up with the addRow order below; the status and scope columns hold both
        // the raw code and its text.
        DatasetBuilder dsBuilder = DatasetBuilder.newBuilder()
            .colNames("Timestamp", "Actor", "Action", "Action Target", "Action Value", "Result Code", "Result", "System", "Context Code", "Context")
            .colTypes(Date.class,   String.class,String.class,String.class,      String.class,         Integer.class,String.class, String.class,Integer.class,String.class);

        List<AuditRecord> records = profile.query(actorFilter, actionFilter, targetFilter, valueFilter, startDate, endDate, systemFilter, contextFilter);
        for (AuditRecord record : records) {
            dsBuilder.addRow(
                record.getTimestamp(),
                record.getActor(),
                record.getAction(),
                record.getActionTarget(),
                record.getActionValue(),
                record.getStatusCode(),
                new AuditStatus(record.getStatusCode()).toString(),
                record.getOriginatingSystem(),
                record.getOriginatingContext(),
                ApplicationScope.toString(record.getOriginatingContext(), locale)
            );
        }

        return dsBuilder.build();
    }
}
