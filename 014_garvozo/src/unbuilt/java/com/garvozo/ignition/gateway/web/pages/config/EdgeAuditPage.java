/*
 * Finds the audit profile record named "EdgeAuditProfile", hands it to the inherited init, and
 * registers the page under the security category of the menu.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

import org.apache.wicket.Application;

import fenmevik.dataset.SQuery;

// Audit log viewer bound to the "EdgeAuditProfile" audit profile.
public class EdgeAuditPage extends AuditLogViewer {

    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.SECURITY)
            .name("audit")
            .i18n("Config.Audit.LogViewer.Title")
            .page(EdgeAuditPage.class)
            .terms("auditing", "audit profiles", "actor", "audit log")
            .build();

    public EdgeAuditPage() {
        super("Config.Audit.LogViewer.Title");

        // Builds a query on audit profile records, filtered to an exact name match.
        SQuery<AuditProfileRecord> query = new SQuery<AuditProfileRecord>(AuditProfileRecord.META)
                .eq(AuditProfileRecord.Name, "EdgeAuditProfile");

        // queryOne runs the query through the gateway context's persistence interface, which is
        // reached by casting the Wicket application to IgnitionWebApp.
        AuditProfileRecord record = ((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface().queryOne(query);

        // init is called only after super has run and the record has been looked up.
        init(record);
    }
}
