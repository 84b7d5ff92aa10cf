/*
 * Base implementation of the query helpers over connections from the subclass's getConnection.
 * Each instance method borrows a connection, passes it to the static method of the same name, and
 * in finally closes it unless shouldCloseConnection returns false. The static methods work on a
 * connection the caller supplies; each creates one statement, runs it, converts any results and
 * closes that statement. Result rows become lists of column values, with timestamps and blobs read
 * specially.
 */
package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.io.IOUtils;

public abstract class AbstractDBInterface implements DBInterface {
	@Override
	public abstract Connection getConnection() throws SQLException;

	/**
	 * Read in every instance helper's finally block; returning false leaves the connection from
	 * getConnection open after the call.
	 */
	@SuppressWarnings({"WeakerAccess", "SameReturnValue"})
	protected boolean shouldCloseConnection() {
		return true;
	}

	// This method is meant to return the max possible fidelity of data retrievable with pure JDBC+JRE lib calls.
	public static List<List<Object>> resultSetToListNatural(ResultSet rs) throws SQLException {
		// Reads every remaining row, with columns 1-based up to getColumnCount, so a two-column,
		// three-row result yields three lists of two values; an empty result gives an empty list.
		// The result set itself is not closed here.
		ResultSetMetaData rsmd = rs.getMetaData();
		List<List<Object>> records = new ArrayList<List<Object>>();
		while(rs.next()) {
			List<Object> row = new ArrayList<Object>();
			for(int i=1;i<=rsmd.getColumnCount();i++) {
				int colType = rsmd.getColumnType(i);
				if(colType == Types.TIMESTAMP) {
					// need to get the timestamp instead of the object so we also get fractional seconds
					row.add(rs.getTimestamp(i));
				} else if(colType == Types.BLOB){
                    // Blob columns are read fully into a byte array; a SQL null blob adds null and
                    // continue moves on to the next column.
                    Blob blob = rs.getBlob(i);
                    if (blob == null) {
                        row.add(null);
                        continue;
                    }
                    InputStream is = null;
                    try {
                        is = blob.getBinaryStream();
                        byte[] bytes = IOUtils.toByteArray(is);
                        row.add(bytes);
                    } catch ( IOException ex ) {
                        // Read failures surface as SQLException, and the stream is closed quietly
                        // whether or not the read worked.
                        throw new SQLException(ex);
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                } else {
					row.add(rs.getObject(i));
				}
			}
			records.add(row);
		}
		return records;
	}

	@Override
	public long getSeq(String seqName) throws SQLException {
		// Builds one scalar query from the name, e.g. "S" gives SELECT NEXT VALUE FOR S FROM DUAL,
		// then coerces the first cell to Long. The name is concatenated, not bound.
		return (Long) TypeUtilities.coerce(runScalarQuery("SELECT NEXT VALUE FOR " + seqName + " FROM DUAL"), Long.class);
	}

	@Override
	public long getSeq(String seqName, Connection connection) throws SQLException {
		// A null connection falls back to the variant that borrows and releases its own
		// connection.
		if (connection == null) {
			return getSeq(seqName);
		}
		return (Long) TypeUtilities.coerce(runScalarQuery(connection, "SELECT NEXT VALUE FOR " + seqName + " FROM DUAL"), Long.class);
	}

	public static List<List<Object>> runPrepQuery(Connection con, String stmt, Object... args) throws SQLException {
		PreparedStatement prep = null;
		try {
			prep = con.prepareStatement(stmt);
			// JDBC parameters are 1-based, so args[0] binds to the first '?'.
			for(int i=0;i<args.length;i++) {
				prep.setObject(i+1, args[i]);
			}
			ResultSet rs = prep.executeQuery();
			return resultSetToListNatural(rs);
		} finally {
			DBUtilities.close(null, prep);
		}
	}

	@Override
	public List<List<Object>> runPrepQuery(String stmt, Object... args) throws SQLException {
		Connection con = null;
		try {
			con = getConnection();
			return runPrepQuery(con, stmt, args);
		} finally {
			if(shouldCloseConnection()) {
				DBUtilities.close(con, null);
			}
		}
	}

	@SuppressWarnings({"WeakerAccess", "Duplicates"})
	public static int runPrepUpdate(Connection con, String stmt, Serializable... args) throws SQLException {
		PreparedStatement prep = null;
		try {
			prep = con.prepareStatement(stmt);
			for(int i=0;i<args.length;i++) {
				Serializable obj = args[i];
				// Byte arrays are wrapped in SerialBlob before binding; runPrepQuery binds its
				// args as given.
				if ( obj instanceof byte[] ) {
					obj = new SerialBlob((byte[])obj);
				}
				prep.setObject(i+1, obj);
			}
			return prep.executeUpdate();
		} finally {
			DBUtilities.close(null, prep);
		}
	}

	@SuppressWarnings("Duplicates")
	@Override
	public int runPrepUpdate(String stmt, Serializable... args) throws SQLException {
		Connection con = null;
		try {
			con = getConnection();
			return runPrepUpdate(con, stmt, args);
		} finally {
			if(shouldCloseConnection()) {
				DBUtilities.close(con, null);
			}
		}
	}

	public static List<List<Object>> runQuery(Connection con, String query) throws SQLException {
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			return resultSetToListNatural(rs);
		} finally {
			DBUtilities.close(null, stmt);
		}
	}

	@SuppressWarnings("Duplicates")
	@Override
	public List<List<Object>> runQuery(String query) throws SQLException {
		Connection con = null;
		try {
			con = getConnection();
			return runQuery(con, query);
		} finally {
			if(shouldCloseConnection()) {
				DBUtilities.close(con, null);
			}
		}
	}

	@Override
	public Object runScalarQuery(String query) throws SQLException {
		Connection con = null;
		try {
			con = getConnection();
			return runScalarQuery(con, query);
		} finally {
			if(shouldCloseConnection()) {
				DBUtilities.close(con, null);
			}
		}
	}

	static Object runScalarQuery(Connection con, String query) throws SQLException {
		List<List<Object>> ret = runQuery(con, query);
		Object value = null;
		// No rows, or a first row with no columns, yields null; extra rows and columns are
		// ignored.
		if (!ret.isEmpty() && !ret.get(0).isEmpty()) {
			value = ret.get(0).get(0);
		}
		return value;
	}

	@Override
	public Object runTransaction(Transaction tx) throws SQLException {
		Connection con = null;
		try {
			con = getConnection();
			// The connection goes to the callback as is; nothing here begins, commits or rolls
			// back.
			return tx.execute(con);
		} finally {
			if(shouldCloseConnection()) {
				DBUtilities.close(con, null);
			}
		}
	}

	@SuppressWarnings({"WeakerAccess", "Duplicates"})
	public static int runUpdateQuery(Connection con, String query) throws SQLException {
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			return stmt.executeUpdate(query);
		} finally {
			DBUtilities.close(null, stmt);
		}
	}

	@SuppressWarnings("Duplicates")
	@Override
	public int runUpdateQuery(String query) throws SQLException {
		Connection con = null;
		try {
			con = getConnection();
			return runUpdateQuery(con, query);
		} finally {
			if(shouldCloseConnection()) {
				DBUtilities.close(con, null);
			}
		}
	}

}
