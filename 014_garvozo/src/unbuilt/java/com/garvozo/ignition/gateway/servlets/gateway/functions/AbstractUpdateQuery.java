/*
 * Adds auditing to database update actions. run lets the subclass execute the update through
 * runUpdateQuery. It then records the query text and the affected-row count in the project's audit
 * profile, unless the message opts out. Audit failures are logged and never propagate, so a
 * successful update is not reported to the client as failed.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.clientcomm.Message;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayPrintWriter;

import java.sql.Statement;

import javax.servlet.http.HttpSession;

@ClientProtected(id="legacy-db")
public abstract class AbstractUpdateQuery extends AbstractDBAction {

	@Override
	protected void run(GatewayContext context, String projectName, GatewayPrintWriter out, Message msg,
			Datasource datasource, Statement stmt, HttpSession session) throws Exception {
		int affected = runUpdateQuery(out, msg, stmt);
		// Only the exact string "true" skips auditing; "TRUE", any other value or a missing
		// argument still audits.
		if (!"true".equals(msg.getArg("skipAudit"))) {
			try {
				auditUpdateQuery(context, projectName, getAuditString(msg), affected);
			}
			catch (Exception ex) {
				log.error("Error auditing query", ex);
			}
		}
	}

	/**
	 * Overridable so subclasses can audit something other than the raw "query" argument.
	 */
	protected String getAuditString(Message msg) {
		return msg.getArg("query");
	}

	protected abstract int runUpdateQuery(GatewayPrintWriter out, Message msg, Statement stmt) throws Exception;

	/**
	 * Does nothing when the project has no audit profile. The row count is stored as text, e.g. 3
	 * becomes "3". The originating system is the audit context's path extended with ("project",
	 * projectName).
	 */
	private void auditUpdateQuery(GatewayContext context, String projectName, String query, int affected) {
		AuditProfile audit = context.getAuditManager().getProfileForProject(projectName);
		if (audit != null) {
			// orElseGet falls back to AuditContext.UNKNOWN when no current audit context is
			// available.
			AuditContext auditContext = context.getAuditManager().getAuditContext().orElseGet(AuditContext.UNKNOWN);
			try {
				audit.audit(auditContext.toRecordBuilder()
						.setAction(AuditAction.QueryUpdate.toString())
						.setActionTarget(query)
						.setActionValue(Integer.toString(affected))
						.setOriginatingSystem(auditContext.getPath().extend("project", projectName).toString())
						.build());
			}
			catch (Exception ex) {
				log.error("Error auditing update query", ex);
			}
		}
	}
}
