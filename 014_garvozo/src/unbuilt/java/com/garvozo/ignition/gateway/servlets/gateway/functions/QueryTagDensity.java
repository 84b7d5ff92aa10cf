/*
 * Answers a client request for tag history density. It decodes the path list, parses the optional
 * epoch-millisecond start and end bounds, and lets the project's tag history manager stream the
 * result straight onto the response writer. Any exception is reported as error 317.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.Message;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFuncDelegate;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayPrintWriter;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayResponseStreamingDatasetWriter;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

public class QueryTagDensity implements GatewayFuncDelegate {	
	@Override
	public void invoke(GatewayContext context, PrintWriter out, ClientReqSession session, String projectName, Message msg) {
		try {
			List<Path> paths = (List<Path>)Base64.decodeToObjectFragile(msg.getArg("paths"), Path.SERIALIZATION_WHITELIST);
			
			String startStr = msg.getArg("start");
			// Only null counts as absent here, unlike the blank checks in QueryTagHistory; an
			// empty string reaches Long.parseLong, throws, and ends in error 317.
			Date start = startStr == null ? null : new Date(Long.parseLong(startStr));
			
			String endStr = msg.getArg("end");
			Date end = endStr == null ? null : new Date(Long.parseLong(endStr));

		    GatewayResponseStreamingDatasetWriter writer = new GatewayResponseStreamingDatasetWriter((GatewayPrintWriter) out);
			
		    context.getProjectManager().getProjectTagHistoryManager(projectName).queryHistoryDensity(writer, paths, start, end);
		} catch(Exception ex) {
			Gateway.printError(out, 317, ex.getMessage(), ex);
		}
	}

	/**
	 * A client session and the active node are both required.
	 */
	@Override
	public boolean isSessionRequired() {
		return true;
	}

	@Override
	public boolean isActiveNodeRequired() {
		return true;
	}
}
