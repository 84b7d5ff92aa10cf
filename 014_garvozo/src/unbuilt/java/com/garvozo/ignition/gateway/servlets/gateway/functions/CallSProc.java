/*
 * Runs a stored procedure for a client. The datasource is resolved with
 * AbstractDBAction.getDatasourceName and written back into the SProcCall before
 * GatewayDBUtilities._callSProc executes it. The call is then audited against the project's audit
 * profile unless the SProcCall asks to skip auditing. The same SProcCall instance is returned to
 * the client.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.script.builtin.SProcCall;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.script.GatewayDBUtilities;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import javax.servlet.http.HttpSession;

@ClientProtected(id="legacy-db")
public class CallSProc extends AbstractGatewayFunction {

	/**
	 * Uses the system "scripting.CallSProc" logger, not the DatabaseRPC category of
	 * AbstractDBAction.
	 */
	LoggerEx log = LogUtil.getSystemLogger("scripting.CallSProc");
	
	/** 
	 * Resolves the call's datasource (falling back to the project's default
	 * datasource when blank), executes the stored procedure and audits it.
	 * 
	 * @return The executed SProcCall
	 */
	@GatewayFunction()
	public SProcCall call(GatewayContext context, HttpSession session, String projectName, SProcCall sproc) throws Exception {
		
		String dataSource = sproc.getDatasource();
		dataSource = AbstractDBAction.getDatasourceName(context, projectName, dataSource);
		// Writing the resolved name back means execution and the returned object both use the
		// concrete datasource, e.g. the project default when the client left it blank.
		sproc.setDatasource(dataSource);
		
		// Exceptions from execution propagate before the audit block runs, so failed calls are
		// never audited.
		GatewayDBUtilities._callSProc(context, sproc, true);
		if(!sproc.isSkipAudit()) {
			AuditProfile audit = context.getAuditManager().getProfileForProject(projectName);
			// No audit profile for the project means no record. A failed audit is only logged, so
			// the already executed call is still returned.
			if (audit != null) {
				AuditContext auditContext = context.getAuditManager().getAuditContext().orElseGet(AuditContext.UNKNOWN);
				try {
					audit.audit(auditContext.toRecordBuilder()
					.setAction("stored procedure called")
					.setActionTarget(sproc.toString())
					.setOriginatingSystem(auditContext.getPath().extend("project", projectName).toString())
					.build());
				}
				catch (Exception ex) {
					log.error("Error auditing stored procedure call", ex);
				}
			}
		}
		return sproc;
	}

}
