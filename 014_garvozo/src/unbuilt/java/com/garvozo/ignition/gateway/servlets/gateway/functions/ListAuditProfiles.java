/*
 * Lists the names of all audit profiles stored in the gateway's persistence layer, sorted
 * ascending by name, for a remote caller.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import fenmevik.dataset.SQuery;

public class ListAuditProfiles extends AbstractGatewayFunction {

    @GatewayFunction
    public Object list(GatewayContext context, HttpSession userSession, String projectName) {
        // Queries every AuditProfileRecord sorted by the Name column with no filter, so an empty
        // table gives an empty list.
        List<AuditProfileRecord> records = context.getPersistenceInterface().query(new SQuery<>(AuditProfileRecord.META).ascending(AuditProfileRecord.Name));
        // Sized to the record count because each record adds exactly one name. The names stay in
        // the query's sorted order.
        List<String> names = new ArrayList<>(records.size());

        for (AuditProfileRecord record : records) {
            names.add(record.getString(AuditProfileRecord.Name));
        }

        return names;
    }
}
