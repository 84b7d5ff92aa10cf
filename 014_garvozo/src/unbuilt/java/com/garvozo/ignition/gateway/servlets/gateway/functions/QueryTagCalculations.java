/*
 * Handles a client request for per-column calculations over tag history. The message arguments are
 * Base64-decoded or parsed and packed into a BasicTagHistoryQueryParams. The project's tag history
 * manager then streams the result through a filtered writer onto the response writer. Any failure
 * while decoding, parsing or querying is reported to the client as error 317 rather than thrown.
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
import com.garvozo.ignition.gateway.datasource.FilteredStreamingDatasetWriter;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFuncDelegate;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayPrintWriter;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayResponseStreamingDatasetWriter;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Works just like QueryTagHistory, but instead of specifying aggregation mode
 * it actually specifies multiple types.
 */
public class QueryTagCalculations implements GatewayFuncDelegate 
{
	@Override
	public void invoke(GatewayContext context, PrintWriter out,  
			ClientReqSession session, String projectName, Message msg)
	{
		try 
		{
			// Decoding only accepts classes from the given whitelist; the list casts are
			// unchecked, so the element types are not verified at this point.
			List<Path> paths = (List<Path>)Base64.decodeToObjectFragile(msg.getArg("paths"), Path.SERIALIZATION_WHITELIST);
		 	
			List<Aggregate> calcs = (List<Aggregate>)Base64.decodeToObjectFragile(msg.getArg("calculations"), Aggregate.SERIALIZATION_WHITELIST);
			
			List<String> aliases = null;
			String aliasData = msg.getArg("aliases");
			// Aliases are optional; when the argument is absent the null list is passed on to the
			// params unchanged.
			if (aliasData != null)
				aliases = (List<String>)Base64.decodeToObjectFragile(msg.getArg("aliases"), SaferObjectInputStream.DEFAULT_WHITELIST);
		 	
			String startStr = msg.getArg("start");
			// Start and end are epoch milliseconds; a null or blank value leaves that bound null,
			// and non-numeric text throws NumberFormatException, which ends in error 317.
			Date start = StringUtils.isBlank(startStr) ? null : new Date(Long.parseLong(startStr));
			
			String endStr = msg.getArg("end");
			Date end = StringUtils.isBlank(endStr) ? null : new Date(Long.parseLong(endStr));
			
			// Flags default to 0 when queryFlags is missing or blank; for example "5" becomes new
			// Flags(5).
			int rawFlags = 0;
			String rawFlagsStr = msg.getArg("queryFlags");
			if (!StringUtils.isBlank(rawFlagsStr))
				rawFlags = Integer.parseInt(rawFlagsStr);
			
			// The cast expects the servlet to pass a GatewayPrintWriter; any other PrintWriter
			// throws ClassCastException and is reported as error 317.
			GatewayResponseStreamingDatasetWriter writer = 
					new GatewayResponseStreamingDatasetWriter((GatewayPrintWriter) out);
		 
			BasicTagHistoryQueryParams params = new BasicTagHistoryQueryParams();
			params.setStartDate(start);
			params.setEndDate(end);
			params.setPaths(paths);
			params.setAliases(aliases);
			// The aggregation mode is fixed to LastValue and the return size to 1, while the
			// decoded calculations supply the per-column modes used by the Calculations return
			// format.
			params.setAggregationMode(AggregationMode.LastValue);
			params.setColumnAggregationModes(calcs);
			params.setReturnSize(1);
			params.setReturnFormat(ReturnFormat.Calculations);
			params.setQueryFlags(new Flags(rawFlags));
			
			// The response writer is wrapped in a FilteredStreamingDatasetWriter with argument 0
			// before the history query writes into it.
			context.getProjectManager().getProjectTagHistoryManager(projectName).queryHistory(
					params, 
					new FilteredStreamingDatasetWriter(writer, 0));
		}
		catch(Exception ex) 
		{
			Gateway.printError(out, 317, ex.getMessage(), ex);
		}
	}

	/**
	 * Both requirement checks return true: a client session and the active node are needed.
	 */
	public boolean isSessionRequired() {
		return true;
	}

	public boolean isActiveNodeRequired() {
		return true;
	}
}
