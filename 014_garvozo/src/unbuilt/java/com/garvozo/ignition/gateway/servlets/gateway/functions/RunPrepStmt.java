/*
 * Executes a client-supplied update statement and reports the outcome as XML. getPrepStatement
 * returns the raw query text. getStatement prepares it, asking the driver for generated keys only
 * when returnId is "true". runUpdateQuery binds the decoded arguments, executes the update and
 * writes either the new keys or the affected row count. getAuditString renders the statement with
 * its arguments inlined for the audit record.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.SaferObjectInputStream;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.clientcomm.Message;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayPrintWriter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@ClientProtected(id="legacy-db")
public class RunPrepStmt extends AbstractUpdateQuery {

	@Override
	protected int runUpdateQuery(GatewayPrintWriter out, Message msg, Statement statement) throws Exception {
		String query = msg.getArg("query");
		if( TypeUtilities.isNullOrEmpty(query))
			throw new SQLException("Query missing.");

		String getIdsStr = msg.getArg("returnId");
		// Only the exact string "true" enables key retrieval; this must match getStatement, which
		// decides whether the statement was prepared with RETURN_GENERATED_KEYS.
		boolean getIds = "true".equals(getIdsStr);
		
		Object[] args;
		
		String encodedArgs = msg.getArg("encodedArgs");
		try {
			// If decoding fails, error 202 is written and -1 is returned, and the update is never
			// executed.
			args = (Object[]) Base64.decodeToObjectFragile(encodedArgs, SaferObjectInputStream.DEFAULT_WHITELIST);
		} catch (Exception ex) {
			Gateway.printError(out, 202, "Unable to decode arguments", ex);
			return -1;
		}
		
		// Convert any dates to timestamps before binding them.
		PreparedStatement stmt = (PreparedStatement)statement;
		
		int rows;
		// A null argument array executes the statement with no bindings.
		if( args != null ) { 
			for(int i=0; i<args.length; i++) {
				Object val = args[i];
				if( val == null) {
					stmt.setObject(i+1, null);
				} else {
					// Any java.util.Date, including subclasses, is bound as a Timestamp with the
					// same millisecond value; JDBC indexes start at 1, so args[0] binds to
					// parameter 1.
					if( Date.class.isAssignableFrom(val.getClass())) {
						val = new Timestamp(((Date)val).getTime());
					}
					stmt.setObject(i+1, val);	
				}
			}
		}
		
		rows = stmt.executeUpdate();
		
		// Each generated key is read as an int from column 1; for example, keys 7 and 8 produce
		// <Rows length="2"> with one <R> element per key.
		if(getIds) {
			List<Integer> keysList = new ArrayList<>(1);
			
			try (ResultSet keys = stmt.getGeneratedKeys()) {
				while(keys.next()) {
					keysList.add(keys.getInt(1));
				}
			}

			// XML blob carrying the IDs of the new rows.
			out.println("<ColList length=\"1\"><column name=\"key\" type=\"Int32\" /></ColList>");
			out.println("<Rows length=\"" + keysList.size() + "\">");
			for(int key : keysList) { 
				out.println("<R><D>" + key + "</D></R>");
			}
			out.println("</Rows>");
			// Both branches end the output with errorNo 0 and the closing Response tag.
			out.println("<errorNo>0</errorNo></Response>");
		} else {
			// XML blob carrying the number of rows affected.
			out.println("<ColList length=\"1\"><column name=\"rowsAffected\" type=\"Int32\" /></ColList>");
			out.println("<Rows length=\"1\"><R><D>" + rows + "</D></R></Rows>");
			out.println("<errorNo>0</errorNo></Response>");
		}
		
		return rows;
	}

	@Override
	protected String getAuditString(Message msg) {
		String query = msg.getArg("query");
		
		Object[] args;
		
		String encodedArgs = msg.getArg("encodedArgs");
		try {
			// If the arguments cannot be decoded, the bare query text is audited instead.
			args = (Object[]) Base64.decodeToObjectFragile(encodedArgs, SaferObjectInputStream.DEFAULT_WHITELIST);
		} catch (Exception ex) {
			return query;
		}
			
		// Substitute each argument, in order, into the query's placeholders.
		if( args != null ) {
			for (Object arg : args) {
				String str = arg == null ? "null" : arg.toString();
				// Each argument replaces the first remaining question mark, in order: "UPDATE t
				// SET a=? WHERE id=?" with arguments 5 and null becomes "UPDATE t SET a=[5] WHERE
				// id=[null]".
				query = StringUtils.replaceOnce(query, "?", "[" + str + "]");
			}
		}
		
		return query;
	}

	@Override
	protected Statement getStatement(SRConnection con, String prepQuery, Message msg) throws SQLException {
		String getIdsStr = msg.getArg("returnId");
		boolean getIds = "true".equals(getIdsStr);
		
		return con.prepareStatement(prepQuery, getIds?Statement.RETURN_GENERATED_KEYS:Statement.NO_GENERATED_KEYS);
	}

	@Override
	protected String getPrepStatement(Datasource ds, Message msg) throws SQLException {
		return msg.getArg("query");
	}
}
