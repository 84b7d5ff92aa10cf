/*
 * Exposes an audit log search as a gateway function: invoke passes the caller's session locale,
 * the project, the audit profile, the date range and the six filter values straight to
 * AuditLog.query and returns the resulting Dataset unchanged.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.gateway.audit.AuditLog;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.Date;

public class QueryAuditLog 
		extends AbstractGatewayFunction   
{	
	@GatewayFunction
	public Dataset invoke(GatewayContext context, ClientReqSession userSession, String projectName, 
			String auditProfile, Date startDate, Date endDate, String actorFilter, String actionFilter, 
			String targetFilter, String valueFilter, String systemFilter, Integer contextFilter) throws Exception
	{		
		// Nothing is caught here, so any exception from the query reaches the caller through the
		// throws clause.
		return AuditLog.query(context, userSession.getLocale(), projectName, auditProfile, startDate, endDate, 
				actorFilter, actionFilter, targetFilter, valueFilter, systemFilter, contextFilter);
	}
}
