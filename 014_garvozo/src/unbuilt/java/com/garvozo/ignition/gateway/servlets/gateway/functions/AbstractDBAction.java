/*
 * Runs SQL on behalf of a client message and reports failures back to the client instead of
 * throwing. invoke reads the "dsn" and "txId" arguments, resolves the datasource name (falling
 * back to the project's default), opens a connection through GatewayDBUtilities, builds a
 * statement and hands it to the subclass's run. Subclasses may supply a query for a prepared
 * statement through getPrepStatement; when it returns null a plain Statement is created.
 * Connection failures, SQL errors and all other exceptions each get their own error code through
 * Gateway.printError. A statement that was created is closed afterwards, but the connection stays
 * open when a transaction id was given, so later calls in that transaction can reuse it.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.Message;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.script.GatewayDBUtilities;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFuncDelegate;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayPrintWriter;
import com.garvozo.ignition.gateway.web.util.ErrorMessageException;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public abstract class  AbstractDBAction implements GatewayFuncDelegate {
	/**
	 * Built in the constructor, so the logger name joins the DatabaseRPC prefix with the runtime
	 * subclass's simple name.
	 */
	LoggerEx log;
	
	public AbstractDBAction() {
		log = LoggerEx.newBuilder().build("DatabaseRPC."+getClass().getSimpleName());
	}

	public void invoke(GatewayContext context, PrintWriter out, ClientReqSession session, 
			String projectName, Message msg) {

		SRConnection con = null;
		Statement stmt = null;
		
		String database = msg.getArg("dsn");
		// Null or whitespace becomes an empty string, which getDatasourceName then replaces with
		// the project's default datasource.
		if (StringUtils.isBlank(database)) {
			database = "";
		}

		// May be null; when present it goes to getConnection, and the finally block leaves the
		// connection open for that transaction.
		String txId = msg.getArg("txId");

		try {
			// The inner try sends connection failures to code 304 with a "Connection Error" prefix
			// instead of the generic handlers. Its early return leaves con and stmt null, so the
			// finally block closes nothing but still touches the transaction.
			try {
				database = getDatasourceName(context, projectName, database);
				con = GatewayDBUtilities.getConnection(context, database, txId);
				log.tracef("Opened connection to database %s",database);
			}
			catch(Exception e) {
				int errno = 304;
				Gateway.printError(out,errno,"Connection Error: "+e.getMessage(),e);
				return;
			}
			
			// With the default getPrepStatement this is null, and getStatement falls back to a
			// plain Statement.
			String prepQuery = getPrepStatement(con.getParentDatasource(), msg);
			stmt = getStatement(con,prepQuery,msg);

			// The cast requires the writer to be a GatewayPrintWriter; any other type raises a
			// ClassCastException, which the generic handler reports with code 500.
			run(context,projectName,(GatewayPrintWriter)out,msg,con.getParentDatasource(),stmt,session);

		}
		catch (SQLException e) {
			// The quoted text comes from toString(msg), which by default is the message's "query"
			// argument.
			String errorMsg = "SQL error for \""+toString(msg)+"\": "+e.getMessage();
			Gateway.printError(out, 301, errorMsg, e);
			return;
		}
		catch (Exception e) {
			Gateway.printError(out,500,"Unexpected error for \""+toString(msg)+"\"",e);
			return;
		}
		finally {
			if(stmt!=null) {
				try {
					stmt.close();
				}
				catch(SQLException e) {
					log.warn("Error closing statement.",e);
				}
			}
			
			// Only close the connection immediately if it wasn't persisted in a transaction
			if(StringUtils.isBlank(txId) && con!=null) {
				try {
					con.close();
				}
				catch(SQLException e) {
					log.warn("Error closing connection.",e);
				}					
			}
            // keep any open transaction alive across calls
            context.getDatasourceManager().touchTransaction(txId);
		}

	}

	/**
	 * An explicit name always wins. A blank one is replaced by the project's default datasource,
	 * e.g. dsn "" in a project whose default is "DB1" yields "DB1". It throws
	 * ErrorMessageException when there is no project or the project has no default. CallSProc also
	 * uses this.
	 */
	static String getDatasourceName(GatewayContext context, String projectName, String dataSourceName)
	throws Exception {
		if (StringUtils.isBlank(dataSourceName)) {
			if (StringUtils.isBlank(projectName)) {
				throw new ErrorMessageException("Exception.NoProjectInSession_NoConnection");
			}
			dataSourceName = context.getProjectManager().getProjectProps(projectName).getDefaultDatasourceName();

			if (dataSourceName == null) {
				throw new ErrorMessageException("Exception.NoDefaultDatasource");
			}
		}

		return dataSourceName;
	}

	protected Statement getStatement(SRConnection con, String prepQuery, Message msg) throws SQLException {
		Statement s;
		
		DatabaseVendor vendor = con.getParentDatasource().getDriver().getVendor();
		// Only MySQL gets forward-only, read-only statements, which its driver needs before it
		// will stream results.
		if(vendor==DatabaseVendor.MYSQL) {
			if(prepQuery!=null)
				s = con.prepareStatement(prepQuery,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			else
				s = con.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			
			// With MySQL Connector/J, Integer.MIN_VALUE as the fetch size streams rows one at a
			// time instead of loading the whole result into memory.
			s.setFetchSize(Integer.MIN_VALUE);
		}
		else {
			if(prepQuery!=null)
				s = con.prepareStatement(prepQuery);
			else
				s = con.createStatement();
		}
		
		return s;
	}

	/**
	 * Hook for subclasses that need a prepared statement; the default null makes getStatement
	 * create a plain Statement.
	 */
	protected String getPrepStatement(Datasource datasource, Message msg) throws SQLException {
		return null;
	}

	protected abstract void run(GatewayContext context,
			String projectName, GatewayPrintWriter out, Message msg, Datasource datasource, Statement stmt, HttpSession session) throws Exception;
	
	

	/**
	 * Overload used only to label error messages; subclasses can override it to describe requests
	 * that carry no "query" argument.
	 */
	public String toString(Message msg) {
		return msg.getArg("query");
	}
	
	public boolean isSessionRequired() {
		return true;
	}

	@Override
	public boolean isActiveNodeRequired() {
		return true;
	}	
}
