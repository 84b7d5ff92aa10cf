/*
 * Runs a general tag history query for a client. Each optional message argument is parsed or
 * Base64-decoded, with a default when it is absent. The values are packed into
 * BasicTagHistoryQueryParams, and the project's tag history manager streams the rows onto the
 * response writer. An exception from any step is caught and sent as error 317.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.SaferObjectInputStream;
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

import org.apache.commons.lang3.StringUtils;

public class QueryTagHistory implements GatewayFuncDelegate {
	
	@Override
	public void invoke(GatewayContext context, PrintWriter out,  
			ClientReqSession session, String projectName, Message msg) {
		try {
			List<Path> paths = (List<Path>)Base64.decodeToObjectFragile(msg.getArg("paths"), Path.SERIALIZATION_WHITELIST);
			
			String startStr = msg.getArg("start");
			// Missing or blank bounds become null; values are epoch milliseconds, so "1000" means
			// one second after the epoch.
			Date start = StringUtils.isBlank(startStr) ? null : new Date(Long.parseLong(startStr));
			
			String endStr = msg.getArg("end");
			Date end = StringUtils.isBlank(endStr) ? null : new Date(Long.parseLong(endStr));
			
			// A return size of -1 is used when none is given; non-numeric text throws and ends in
			// error 317.
			int returnSize = -1;
			String retSizeStr = msg.getArg("returnSize");
			if (!StringUtils.isBlank(retSizeStr))
				returnSize = Integer.parseInt(retSizeStr);
			
			// Average applies unless aggregationMode is present; presence is tested against null
			// only, so an empty string is still handed to the decoder.
			Aggregate aggregationMode = AggregationMode.Average;
			String aggregationModeStr = msg.getArg("aggregationMode");
			if (aggregationModeStr != null)
				aggregationMode = (Aggregate)Base64.decodeToObjectFragile(aggregationModeStr, Aggregate.SERIALIZATION_WHITELIST);
			
			// ReturnFormat.valueOf needs an exact constant name such as "Wide"; any other text
			// throws IllegalArgumentException, which is reported as error 317.
			ReturnFormat returnFormat = ReturnFormat.Wide;
			String returnFormatStr = msg.getArg("returnFormat");
			if (returnFormatStr != null)
				returnFormat = ReturnFormat.valueOf(returnFormatStr);
			

			List<String> aliases = null;
			String aliasData = msg.getArg("aliases");
			if (aliasData != null)
				aliases = (List<String>)Base64.decodeToObjectFragile(msg.getArg("aliases"), SaferObjectInputStream.DEFAULT_WHITELIST);
			
			// Per-column aggregation modes stay null unless the aggregationModes argument is
			// supplied.
			List<Aggregate> colAggModes = null;
			String colAggModesStr = msg.getArg("aggregationModes");
			if (colAggModesStr != null)
				colAggModes = (List<Aggregate>)Base64.decodeToObjectFragile(colAggModesStr, Aggregate.SERIALIZATION_WHITELIST);
			
			// Flags default to 0 when queryFlags is missing or blank.
			int rawFlags = 0;
			String rawFlagsStr = msg.getArg("queryFlags");
			if (!StringUtils.isBlank(rawFlagsStr))
				rawFlags = Integer.parseInt(rawFlagsStr);
		
		    GatewayResponseStreamingDatasetWriter writer = new GatewayResponseStreamingDatasetWriter((GatewayPrintWriter) out);
			
			BasicTagHistoryQueryParams params = new BasicTagHistoryQueryParams(paths, start, end, returnSize, 
					aggregationMode, returnFormat, aliases, colAggModes);
			params.setQueryFlags(new Flags(rawFlags));
			// Unlike QueryTagCalculations, the response writer goes to the history manager
			// directly, without a filtering wrapper.
			context.getProjectManager().getProjectTagHistoryManager(projectName).queryHistory(params, writer);
		} catch(Exception ex) {
			Gateway.printError(out, 317, ex.getMessage(), ex);
		}
	}

	/**
	 * A client session and the active node are both required.
	 */
	public boolean isSessionRequired() {
		return true;
	}

	public boolean isActiveNodeRequired() {
		return true;
	}
}
