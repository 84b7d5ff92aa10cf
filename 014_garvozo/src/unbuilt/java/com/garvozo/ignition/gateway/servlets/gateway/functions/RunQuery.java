/*
 * Runs a client-supplied query and streams its result set to the response. When both prepParams
 * and prepTypes are present, getPrepStatement supplies the limited query text for preparation, and
 * run binds the decoded parameters using SQL types looked up from the decoded classes. Otherwise
 * run executes the limited query text on a plain statement. Column names and classes come from the
 * result set metadata. Each row is converted and written through a
 * GatewayResponseStreamingDatasetWriter, which is finished either normally or with the error.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.gateway.TypeMappings;
import com.garvozo.ignition.common.util.SaferObjectInputStream;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.clientcomm.Message;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.TranslatorNotFoundException;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayPrintWriter;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayResponseStreamingDatasetWriter;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

@ClientProtected(id="legacy-db")
public class RunQuery extends AbstractDBAction {

	@Override
	protected void run(GatewayContext context, String projectName, GatewayPrintWriter out, Message msg,
			Datasource datasource, Statement stmt, HttpSession session) throws Exception 
	{
		GatewayResponseStreamingDatasetWriter writer = new GatewayResponseStreamingDatasetWriter(out);
		
		Serializable[] params;
		String paramsStr = msg.getArg("prepParams");
		int[] paramTypes;
		String paramTypesStr = msg.getArg("prepTypes");
		// Both strings must be non-null and non-empty to take the prepared path; otherwise params
		// stays null and run executes the raw query text.
		if (paramsStr != null && !"".equals(paramsStr) && paramTypesStr != null && !"".equals(paramTypesStr)) {
			params = (Serializable[]) Base64.decodeToObjectFragile(paramsStr, SaferObjectInputStream.DEFAULT_WHITELIST);
			final Class<?>[] classes = (Class<?>[])Base64.decodeToObjectFragile(paramTypesStr, SaferObjectInputStream.DEFAULT_WHITELIST);
			assert params.length == classes.length;
			paramTypes = new int[classes.length];
			for (int c=0; c < classes.length; c++) {
				if(classes[c] == null) {
					// Integer.MIN_VALUE marks a parameter with no declared class; such a parameter
					// is later bound without an explicit SQL type.
					paramTypes[c] = Integer.MIN_VALUE;
				} else {
					final Integer typeCode = TypeMappings.CLASS_TO_SQLTYPE.get(classes[c]);
					// A class without an SQL mapping writes error 202 and returns before anything
					// is executed.
					if (typeCode == null) {
						Gateway.printError(out, 202, "Unable to use parameter. Type has no SQL mapping: " + classes[c], null);
						return;
					}
					paramTypes[c] = typeCode;
				}
			}
		} else {
			params = null;
			paramTypes = null;
		}
		
		boolean errorEncountered = false;
		ResultSet rs = null;
		try 
		{
			if (params == null) 
			{					
				// Without parameters, stmt is used as a plain Statement, and the query text goes
				// to executeQuery after any row limit has been applied.
				String query = getLimitedQuery(datasource, msg);
				rs = stmt.executeQuery(query);
			}
			else 
			{
				if (log.isTraceEnabled())
					log.tracef("parameters=%s", Arrays.toString(params));
	
				final PreparedStatement prep = (PreparedStatement) stmt;
				for (int i = 0; i < params.length; i++) {
					Object param = params[i];
					// A parameter declared as TIMESTAMP is cast to Date, so a non-Date value of
					// that type throws ClassCastException, which is reported through
					// finishWithError.
					if (param != null && paramTypes[i] == Types.TIMESTAMP) {
						// Bind timestamp parameters as java.sql.Timestamp rather than java.util.Date.
						param = new Timestamp(((Date) param).getTime());
					}
					
					if(paramTypes[i] == Integer.MIN_VALUE) {
						prep.setObject(i+1, param);
					} else {
						prep.setObject(i+1, param, paramTypes[i]);
					}
				}
	
				rs = prep.executeQuery();
			}
			
			final ResultSetMetaData rsmd = rs.getMetaData();
			final int cols = rsmd.getColumnCount();
		    final String[] colNames  = new String[cols];
		    final Class<?>[] colTypeClazz = new Class<?>[cols];
		    for(int i=1; i<=cols; i++) {
		    	colNames[i-1] = rsmd.getColumnLabel(i);
		    	// Fall back to the column name when the label is blank.
		    	if( StringUtils.isBlank(colNames[i-1]))
		    		colNames[i-1]  = rsmd.getColumnName(i);
		    	
		    	int typeCode = rsmd.getColumnType(i);
		    	// A type code missing from SQLTYPE_TO_CLASS aborts the whole query with an
		    	// SQLException, which is reported through finishWithError.
		    	Class<?> type = TypeMappings.SQLTYPE_TO_CLASS.get(typeCode);
		    	
		    	if(type == null)
		    		throw new SQLException("Unknown SQL type: " + typeCode);
		    	
		    	// For SQLite, widen INTEGER columns to Long and FLOAT columns to Double.
		    	if( datasource.getVendor() == DatabaseVendor.SQLITE) {
		    		if( typeCode == Types.INTEGER) {
		    			type = Long.class;
		    		} else if ( typeCode == Types.FLOAT) {
		    			type = Double.class;
		    		}
		    	}
		    	
		    	colTypeClazz[i-1] = type;
		    }
		    
		    writer.initialize(colNames, colTypeClazz, false, -1);
			int totalRows = 0;
			// A single values array is reused for every row and overwritten on each iteration
			// before it is passed to write.
			final Object[] values = new Object[cols];
			
			while(rs.next()) {
				for(int i=1; i<=cols; i++) {
					values[i-1] = TypeMappings.getValueFromResultSet(rs, i, colTypeClazz[i-1]);
				}
				writer.write(values, null);
				totalRows++;
			}
			log.tracef("Finished writing %d rows.", totalRows);
		}
		catch(Exception ex) {
			// Setting errorEncountered makes finally skip finish once finishWithError has run; the
			// result set is closed in either case.
			writer.finishWithError(ex);
			errorEncountered = true;
		}
		finally {
			if(!errorEncountered)
				writer.finish();
			
			DBUtilities.close(rs);
		}
	}
	
	
	private String getLimitedQuery(Datasource datasource, Message msg) throws SQLException {
		String query = msg.getArg("query");
		if( TypeUtilities.isNullOrEmpty(query))
			throw new SQLException("Query missing.");
		
		// A limit is applied only when the argument parses as a positive int: "100" goes to the
		// translator's applyLimit, while "0", "-5" or "abc" leave the query unchanged.
		final String limitArg = msg.getArg("limit");
		if( limitArg != null) {
			try {
				int limit = Integer.parseInt(limitArg);
				if( limit > 0) {
					DBTranslator translator = datasource.getTranslator();
					// A positive limit with no translator throws TranslatorNotFoundException,
					// which the NumberFormatException catch does not swallow.
					if( translator == null)
						throw new TranslatorNotFoundException();
					
					query = translator.applyLimit(query, limit);
				}
			} catch (NumberFormatException ignored) {}
		}
		
		log.tracef("query=\"%s\"", query);
		
		return query;
	}


	@Override
	protected String getPrepStatement(Datasource datasource, Message msg) throws SQLException {
		String paramsStr = msg.getArg("prepParams");
		String paramTypesStr = msg.getArg("prepTypes");
		// Returns null for the non-prepared case, where run executes the query on a plain
		// statement instead.
		if (!TypeUtilities.isNullOrEmpty(paramsStr) && !TypeUtilities.isNullOrEmpty(paramTypesStr)) {
			return getLimitedQuery(datasource, msg);
		} else {
			return null;
		}
	}
}
