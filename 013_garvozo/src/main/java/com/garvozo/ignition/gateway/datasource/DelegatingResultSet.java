/*
 * Wraps one JDBC ResultSet and forwards each ResultSet method, with its arguments unchanged, to
 * that result set, returning its result and letting its SQLException through. The wrapper keeps no
 * state of its own beyond the wrapped reference: cursor position, column values, warnings, pending
 * row updates and closed state all live in the delegate. Because every read reaches the same
 * delegate, wasNull, getRow and the warning chain behave exactly as they would on the delegate
 * itself. A subclass overrides only the calls it needs to observe and inherits the rest. The
 * deprecation suppression covers the forwards of deprecated methods such as getUnicodeStream and
 * the scale form of getBigDecimal.
 */
package com.garvozo.ignition.gateway.datasource;

import java.sql.ResultSet;

/**
 * A result set that passes every call to another result set; subclasses override the calls they
 * want to observe, such as {@link #close()}.
 */
@SuppressWarnings("deprecation")
public class DelegatingResultSet implements ResultSet {

    /**
     * Set once in the constructor and never replaced. Subclasses can use it directly, and calls
     * made that way change the same cursor and state the wrapper reports.
     */
    protected final ResultSet delegateResultSet;

    /**
     * The delegate is not checked here; a null delegate makes the first forwarded call throw
     * NullPointerException.
     */
    public DelegatingResultSet(ResultSet delegateResultSet) {
        this.delegateResultSet = delegateResultSet;
    }

    @Override
    public boolean next() throws java.sql.SQLException {
        // Advances the delegate's cursor and returns false once it moves past the last row. Under
        // JDBC, this is the only way to move a TYPE_FORWARD_ONLY result set.
        return delegateResultSet.next();
    }

    @Override
    public void close() throws java.sql.SQLException {
        // Closing the wrapper closes the delegate. A subclass that overrides close must call
        // super.close(), or the delegate and its database resources stay open.
        delegateResultSet.close();
    }

    @Override
    public boolean wasNull() throws java.sql.SQLException {
        // Reports on the last column read from the delegate, whether that read went through the
        // wrapper or through the protected field.
        return delegateResultSet.wasNull();
    }

    @Override
    public java.lang.String getString(int arg0) throws java.sql.SQLException {
        // JDBC column indexes start at 1; index 0 or an index beyond the column count makes the
        // delegate throw SQLException.
        return delegateResultSet.getString(arg0);
    }

    @Override
    public boolean getBoolean(int arg0) throws java.sql.SQLException {
        // Under JDBC, an SQL NULL is returned as false, so wasNull must be checked to tell a
        // stored false from a NULL.
        return delegateResultSet.getBoolean(arg0);
    }

    @Override
    public byte getByte(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getByte(arg0);
    }

    @Override
    public short getShort(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getShort(arg0);
    }

    @Override
    public int getInt(int arg0) throws java.sql.SQLException {
        // As with the other numeric getters, an SQL NULL comes back as 0; only wasNull tells the
        // two apart.
        return delegateResultSet.getInt(arg0);
    }

    @Override
    public long getLong(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getLong(arg0);
    }

    @Override
    public float getFloat(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getFloat(arg0);
    }

    @Override
    public double getDouble(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getDouble(arg0);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int arg0, int arg1) throws java.sql.SQLException {
        // Forwards the deprecated form that takes a scale; the scale-less form further down
        // returns the full precision instead.
        return delegateResultSet.getBigDecimal(arg0, arg1);
    }

    @Override
    public byte[] getBytes(int arg0) throws java.sql.SQLException {
        // Returns the driver's byte array for the column, or null for SQL NULL.
        return delegateResultSet.getBytes(arg0);
    }

    @Override
    public java.sql.Date getDate(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getDate(arg0);
    }

    @Override
    public java.sql.Time getTime(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getTime(arg0);
    }

    @Override
    public java.sql.Timestamp getTimestamp(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getTimestamp(arg0);
    }

    @Override
    public java.io.InputStream getAsciiStream(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getAsciiStream(arg0);
    }

    @Override
    public java.io.InputStream getUnicodeStream(int arg0) throws java.sql.SQLException {
        // Forwards the deprecated Unicode stream getter; the class-level suppression keeps this
        // compiling without warnings.
        return delegateResultSet.getUnicodeStream(arg0);
    }

    @Override
    public java.io.InputStream getBinaryStream(int arg0) throws java.sql.SQLException {
        // Under JDBC, a returned stream must be read before the next getter call on the same row,
        // because reading another column can close it.
        return delegateResultSet.getBinaryStream(arg0);
    }

    @Override
    public java.lang.String getString(java.lang.String arg0) throws java.sql.SQLException {
        // The label overloads resolve names as JDBC defines: case-insensitively, and the first
        // matching column wins when two columns share a label.
        return delegateResultSet.getString(arg0);
    }

    @Override
    public boolean getBoolean(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getBoolean(arg0);
    }

    @Override
    public byte getByte(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getByte(arg0);
    }

    @Override
    public short getShort(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getShort(arg0);
    }

    @Override
    public int getInt(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getInt(arg0);
    }

    @Override
    public long getLong(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getLong(arg0);
    }

    @Override
    public float getFloat(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getFloat(arg0);
    }

    @Override
    public double getDouble(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getDouble(arg0);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(java.lang.String arg0, int arg1) throws java.sql.SQLException {
        return delegateResultSet.getBigDecimal(arg0, arg1);
    }

    @Override
    public byte[] getBytes(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getBytes(arg0);
    }

    @Override
    public java.sql.Date getDate(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getDate(arg0);
    }

    @Override
    public java.sql.Time getTime(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getTime(arg0);
    }

    @Override
    public java.sql.Timestamp getTimestamp(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getTimestamp(arg0);
    }

    @Override
    public java.io.InputStream getAsciiStream(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getAsciiStream(arg0);
    }

    @Override
    public java.io.InputStream getUnicodeStream(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getUnicodeStream(arg0);
    }

    @Override
    public java.io.InputStream getBinaryStream(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getBinaryStream(arg0);
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        // The delegate's warning chain, or null when it has none; clearWarnings below empties that
        // same chain.
        return delegateResultSet.getWarnings();
    }

    @Override
    public void clearWarnings() throws java.sql.SQLException {
        delegateResultSet.clearWarnings();
    }

    @Override
    public java.lang.String getCursorName() throws java.sql.SQLException {
        return delegateResultSet.getCursorName();
    }

    @Override
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
        // The delegate's metadata, so column counts, labels and types are exactly those of the
        // wrapped result.
        return delegateResultSet.getMetaData();
    }

    @Override
    public java.lang.Object getObject(int arg0) throws java.sql.SQLException {
        // The Java type returned follows the driver's default SQL-to-Java mapping for the column.
        return delegateResultSet.getObject(arg0);
    }

    @Override
    public java.lang.Object getObject(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getObject(arg0);
    }

    @Override
    public int findColumn(java.lang.String arg0) throws java.sql.SQLException {
        // Turns a label into the delegate's 1-based index. This is useful to resolve a name once
        // and then read by index in a loop.
        return delegateResultSet.findColumn(arg0);
    }

    @Override
    public java.io.Reader getCharacterStream(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getCharacterStream(arg0);
    }

    @Override
    public java.io.Reader getCharacterStream(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getCharacterStream(arg0);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getBigDecimal(arg0);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getBigDecimal(arg0);
    }

    @Override
    public boolean isBeforeFirst() throws java.sql.SQLException {
        // Under JDBC this is false for a result set with no rows, even before next is called.
        return delegateResultSet.isBeforeFirst();
    }

    @Override
    public boolean isAfterLast() throws java.sql.SQLException {
        return delegateResultSet.isAfterLast();
    }

    @Override
    public boolean isFirst() throws java.sql.SQLException {
        return delegateResultSet.isFirst();
    }

    @Override
    public boolean isLast() throws java.sql.SQLException {
        return delegateResultSet.isLast();
    }

    @Override
    public void beforeFirst() throws java.sql.SQLException {
        // The scrolling calls from here on need a scrollable delegate; on a TYPE_FORWARD_ONLY
        // result set JDBC has them throw SQLException.
        delegateResultSet.beforeFirst();
    }

    @Override
    public void afterLast() throws java.sql.SQLException {
        delegateResultSet.afterLast();
    }

    @Override
    public boolean first() throws java.sql.SQLException {
        return delegateResultSet.first();
    }

    @Override
    public boolean last() throws java.sql.SQLException {
        return delegateResultSet.last();
    }

    @Override
    public int getRow() throws java.sql.SQLException {
        // Returns 0 when there is no current row, such as before the first row or after the last.
        return delegateResultSet.getRow();
    }

    @Override
    public boolean absolute(int arg0) throws java.sql.SQLException {
        // Negative positions count from the end: absolute(-1) goes to the last row, and
        // absolute(0) goes before the first row.
        return delegateResultSet.absolute(arg0);
    }

    @Override
    public boolean relative(int arg0) throws java.sql.SQLException {
        // A relative(0) call is valid and leaves the cursor where it is. Moving past either end
        // leaves it before the first or after the last row.
        return delegateResultSet.relative(arg0);
    }

    @Override
    public boolean previous() throws java.sql.SQLException {
        return delegateResultSet.previous();
    }

    @Override
    public void setFetchDirection(int arg0) throws java.sql.SQLException {
        // Only a hint to the delegate's driver; FETCH_FORWARD, FETCH_REVERSE and FETCH_UNKNOWN are
        // the JDBC values.
        delegateResultSet.setFetchDirection(arg0);
    }

    @Override
    public int getFetchDirection() throws java.sql.SQLException {
        return delegateResultSet.getFetchDirection();
    }

    @Override
    public void setFetchSize(int arg0) throws java.sql.SQLException {
        // A hint for how many rows the driver fetches at once; under JDBC, 0 lets the driver
        // choose.
        delegateResultSet.setFetchSize(arg0);
    }

    @Override
    public int getFetchSize() throws java.sql.SQLException {
        return delegateResultSet.getFetchSize();
    }

    @Override
    public int getType() throws java.sql.SQLException {
        // The wrapper has the delegate's type, so callers can check it for TYPE_FORWARD_ONLY
        // before they try to scroll.
        return delegateResultSet.getType();
    }

    @Override
    public int getConcurrency() throws java.sql.SQLException {
        // CONCUR_READ_ONLY here means the update calls below fail on the delegate.
        return delegateResultSet.getConcurrency();
    }

    @Override
    public boolean rowUpdated() throws java.sql.SQLException {
        // Under JDBC, whether these three flags ever turn true depends on whether the driver
        // detects changes to rows.
        return delegateResultSet.rowUpdated();
    }

    @Override
    public boolean rowInserted() throws java.sql.SQLException {
        return delegateResultSet.rowInserted();
    }

    @Override
    public boolean rowDeleted() throws java.sql.SQLException {
        return delegateResultSet.rowDeleted();
    }

    @Override
    public void updateNull(int arg0) throws java.sql.SQLException {
        // The update calls change only the delegate's current row, or its insert row, in memory.
        // Nothing reaches the database until updateRow or insertRow is called.
        delegateResultSet.updateNull(arg0);
    }

    @Override
    public void updateBoolean(int arg0, boolean arg1) throws java.sql.SQLException {
        delegateResultSet.updateBoolean(arg0, arg1);
    }

    @Override
    public void updateByte(int arg0, byte arg1) throws java.sql.SQLException {
        delegateResultSet.updateByte(arg0, arg1);
    }

    @Override
    public void updateShort(int arg0, short arg1) throws java.sql.SQLException {
        delegateResultSet.updateShort(arg0, arg1);
    }

    @Override
    public void updateInt(int arg0, int arg1) throws java.sql.SQLException {
        delegateResultSet.updateInt(arg0, arg1);
    }

    @Override
    public void updateLong(int arg0, long arg1) throws java.sql.SQLException {
        delegateResultSet.updateLong(arg0, arg1);
    }

    @Override
    public void updateFloat(int arg0, float arg1) throws java.sql.SQLException {
        delegateResultSet.updateFloat(arg0, arg1);
    }

    @Override
    public void updateDouble(int arg0, double arg1) throws java.sql.SQLException {
        delegateResultSet.updateDouble(arg0, arg1);
    }

    @Override
    public void updateBigDecimal(int arg0, java.math.BigDecimal arg1) throws java.sql.SQLException {
        delegateResultSet.updateBigDecimal(arg0, arg1);
    }

    @Override
    public void updateString(int arg0, java.lang.String arg1) throws java.sql.SQLException {
        delegateResultSet.updateString(arg0, arg1);
    }

    @Override
    public void updateBytes(int arg0, byte[] arg1) throws java.sql.SQLException {
        delegateResultSet.updateBytes(arg0, arg1);
    }

    @Override
    public void updateDate(int arg0, java.sql.Date arg1) throws java.sql.SQLException {
        delegateResultSet.updateDate(arg0, arg1);
    }

    @Override
    public void updateTime(int arg0, java.sql.Time arg1) throws java.sql.SQLException {
        delegateResultSet.updateTime(arg0, arg1);
    }

    @Override
    public void updateTimestamp(int arg0, java.sql.Timestamp arg1) throws java.sql.SQLException {
        delegateResultSet.updateTimestamp(arg0, arg1);
    }

    @Override
    public void updateAsciiStream(int arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
        // The length argument is the number of bytes to read from the stream. The character-stream
        // variants count characters instead.
        delegateResultSet.updateAsciiStream(arg0, arg1, arg2);
    }

    @Override
    public void updateBinaryStream(int arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
        delegateResultSet.updateBinaryStream(arg0, arg1, arg2);
    }

    @Override
    public void updateCharacterStream(int arg0, java.io.Reader arg1, int arg2) throws java.sql.SQLException {
        delegateResultSet.updateCharacterStream(arg0, arg1, arg2);
    }

    @Override
    public void updateObject(int arg0, java.lang.Object arg1, int arg2) throws java.sql.SQLException {
        delegateResultSet.updateObject(arg0, arg1, arg2);
    }

    @Override
    public void updateObject(int arg0, java.lang.Object arg1) throws java.sql.SQLException {
        delegateResultSet.updateObject(arg0, arg1);
    }

    @Override
    public void updateNull(java.lang.String arg0) throws java.sql.SQLException {
        delegateResultSet.updateNull(arg0);
    }

    @Override
    public void updateBoolean(java.lang.String arg0, boolean arg1) throws java.sql.SQLException {
        delegateResultSet.updateBoolean(arg0, arg1);
    }

    @Override
    public void updateByte(java.lang.String arg0, byte arg1) throws java.sql.SQLException {
        delegateResultSet.updateByte(arg0, arg1);
    }

    @Override
    public void updateShort(java.lang.String arg0, short arg1) throws java.sql.SQLException {
        delegateResultSet.updateShort(arg0, arg1);
    }

    @Override
    public void updateInt(java.lang.String arg0, int arg1) throws java.sql.SQLException {
        delegateResultSet.updateInt(arg0, arg1);
    }

    @Override
    public void updateLong(java.lang.String arg0, long arg1) throws java.sql.SQLException {
        delegateResultSet.updateLong(arg0, arg1);
    }

    @Override
    public void updateFloat(java.lang.String arg0, float arg1) throws java.sql.SQLException {
        delegateResultSet.updateFloat(arg0, arg1);
    }

    @Override
    public void updateDouble(java.lang.String arg0, double arg1) throws java.sql.SQLException {
        delegateResultSet.updateDouble(arg0, arg1);
    }

    @Override
    public void updateBigDecimal(java.lang.String arg0, java.math.BigDecimal arg1) throws java.sql.SQLException {
        delegateResultSet.updateBigDecimal(arg0, arg1);
    }

    @Override
    public void updateString(java.lang.String arg0, java.lang.String arg1) throws java.sql.SQLException {
        delegateResultSet.updateString(arg0, arg1);
    }

    @Override
    public void updateBytes(java.lang.String arg0, byte[] arg1) throws java.sql.SQLException {
        delegateResultSet.updateBytes(arg0, arg1);
    }

    @Override
    public void updateDate(java.lang.String arg0, java.sql.Date arg1) throws java.sql.SQLException {
        delegateResultSet.updateDate(arg0, arg1);
    }

    @Override
    public void updateTime(java.lang.String arg0, java.sql.Time arg1) throws java.sql.SQLException {
        delegateResultSet.updateTime(arg0, arg1);
    }

    @Override
    public void updateTimestamp(java.lang.String arg0, java.sql.Timestamp arg1) throws java.sql.SQLException {
        delegateResultSet.updateTimestamp(arg0, arg1);
    }

    @Override
    public void updateAsciiStream(java.lang.String arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
        delegateResultSet.updateAsciiStream(arg0, arg1, arg2);
    }

    @Override
    public void updateBinaryStream(java.lang.String arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
        delegateResultSet.updateBinaryStream(arg0, arg1, arg2);
    }

    @Override
    public void updateCharacterStream(java.lang.String arg0, java.io.Reader arg1, int arg2) throws java.sql.SQLException {
        delegateResultSet.updateCharacterStream(arg0, arg1, arg2);
    }

    @Override
    public void updateObject(java.lang.String arg0, java.lang.Object arg1, int arg2) throws java.sql.SQLException {
        delegateResultSet.updateObject(arg0, arg1, arg2);
    }

    @Override
    public void updateObject(java.lang.String arg0, java.lang.Object arg1) throws java.sql.SQLException {
        delegateResultSet.updateObject(arg0, arg1);
    }

    @Override
    public void insertRow() throws java.sql.SQLException {
        // Valid only while the delegate's cursor is on the insert row, after moveToInsertRow, and
        // with every required column set.
        delegateResultSet.insertRow();
    }

    @Override
    public void updateRow() throws java.sql.SQLException {
        // Writes the pending updates of the current row. Under JDBC, moving the cursor before this
        // call discards those updates.
        delegateResultSet.updateRow();
    }

    @Override
    public void deleteRow() throws java.sql.SQLException {
        delegateResultSet.deleteRow();
    }

    @Override
    public void refreshRow() throws java.sql.SQLException {
        delegateResultSet.refreshRow();
    }

    @Override
    public void cancelRowUpdates() throws java.sql.SQLException {
        // Drops the pending updates of the current row; after updateRow there is nothing left to
        // drop.
        delegateResultSet.cancelRowUpdates();
    }

    @Override
    public void moveToInsertRow() throws java.sql.SQLException {
        // The delegate remembers the row the cursor was on, and moveToCurrentRow goes back to it.
        delegateResultSet.moveToInsertRow();
    }

    @Override
    public void moveToCurrentRow() throws java.sql.SQLException {
        delegateResultSet.moveToCurrentRow();
    }

    @Override
    public java.sql.Statement getStatement() throws java.sql.SQLException {
        // Returns the delegate's statement itself, not a wrapper. Under JDBC it is null for result
        // sets produced some other way, such as by DatabaseMetaData.
        return delegateResultSet.getStatement();
    }

    @Override
    public java.lang.Object getObject(int arg0, java.util.Map<java.lang.String, java.lang.Class<?>> arg1) throws java.sql.SQLException {
        // The map tells the driver which Java class to use for user-defined SQL types in this one
        // call.
        return delegateResultSet.getObject(arg0, arg1);
    }

    @Override
    public java.sql.Ref getRef(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getRef(arg0);
    }

    @Override
    public java.sql.Blob getBlob(int arg0) throws java.sql.SQLException {
        // The Blob comes from the delegate's driver and stays tied to the delegate's connection
        // and transaction.
        return delegateResultSet.getBlob(arg0);
    }

    @Override
    public java.sql.Clob getClob(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getClob(arg0);
    }

    @Override
    public java.sql.Array getArray(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getArray(arg0);
    }

    @Override
    public java.lang.Object getObject(java.lang.String arg0, java.util.Map<java.lang.String, java.lang.Class<?>> arg1) throws java.sql.SQLException {
        return delegateResultSet.getObject(arg0, arg1);
    }

    @Override
    public java.sql.Ref getRef(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getRef(arg0);
    }

    @Override
    public java.sql.Blob getBlob(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getBlob(arg0);
    }

    @Override
    public java.sql.Clob getClob(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getClob(arg0);
    }

    @Override
    public java.sql.Array getArray(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getArray(arg0);
    }

    @Override
    public java.sql.Date getDate(int arg0, java.util.Calendar arg1) throws java.sql.SQLException {
        // The Calendar supplies the time zone used to build the value when the database stores
        // none.
        return delegateResultSet.getDate(arg0, arg1);
    }

    @Override
    public java.sql.Date getDate(java.lang.String arg0, java.util.Calendar arg1) throws java.sql.SQLException {
        return delegateResultSet.getDate(arg0, arg1);
    }

    @Override
    public java.sql.Time getTime(int arg0, java.util.Calendar arg1) throws java.sql.SQLException {
        return delegateResultSet.getTime(arg0, arg1);
    }

    @Override
    public java.sql.Time getTime(java.lang.String arg0, java.util.Calendar arg1) throws java.sql.SQLException {
        return delegateResultSet.getTime(arg0, arg1);
    }

    @Override
    public java.sql.Timestamp getTimestamp(int arg0, java.util.Calendar arg1) throws java.sql.SQLException {
        return delegateResultSet.getTimestamp(arg0, arg1);
    }

    @Override
    public java.sql.Timestamp getTimestamp(java.lang.String arg0, java.util.Calendar arg1) throws java.sql.SQLException {
        return delegateResultSet.getTimestamp(arg0, arg1);
    }

    @Override
    public java.net.URL getURL(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getURL(arg0);
    }

    @Override
    public java.net.URL getURL(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getURL(arg0);
    }

    @Override
    public void updateRef(int arg0, java.sql.Ref arg1) throws java.sql.SQLException {
        delegateResultSet.updateRef(arg0, arg1);
    }

    @Override
    public void updateRef(java.lang.String arg0, java.sql.Ref arg1) throws java.sql.SQLException {
        delegateResultSet.updateRef(arg0, arg1);
    }

    @Override
    public void updateBlob(int arg0, java.sql.Blob arg1) throws java.sql.SQLException {
        delegateResultSet.updateBlob(arg0, arg1);
    }

    @Override
    public void updateBlob(java.lang.String arg0, java.sql.Blob arg1) throws java.sql.SQLException {
        delegateResultSet.updateBlob(arg0, arg1);
    }

    @Override
    public void updateClob(int arg0, java.sql.Clob arg1) throws java.sql.SQLException {
        delegateResultSet.updateClob(arg0, arg1);
    }

    @Override
    public void updateClob(java.lang.String arg0, java.sql.Clob arg1) throws java.sql.SQLException {
        delegateResultSet.updateClob(arg0, arg1);
    }

    @Override
    public void updateArray(int arg0, java.sql.Array arg1) throws java.sql.SQLException {
        delegateResultSet.updateArray(arg0, arg1);
    }

    @Override
    public void updateArray(java.lang.String arg0, java.sql.Array arg1) throws java.sql.SQLException {
        delegateResultSet.updateArray(arg0, arg1);
    }

    /**
     * RowId values come from the driver and are only meaningful to the same data source.
     */
    @Override
    public java.sql.RowId getRowId(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getRowId(arg0);
    }

    @Override
    public java.sql.RowId getRowId(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getRowId(arg0);
    }

    @Override
    public void updateRowId(int arg0, java.sql.RowId arg1) throws java.sql.SQLException {
        delegateResultSet.updateRowId(arg0, arg1);
    }

    @Override
    public void updateRowId(java.lang.String arg0, java.sql.RowId arg1) throws java.sql.SQLException {
        delegateResultSet.updateRowId(arg0, arg1);
    }

    @Override
    public int getHoldability() throws java.sql.SQLException {
        // Either HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT, decided by the delegate,
        // which governs whether the wrapper stays usable after a commit.
        return delegateResultSet.getHoldability();
    }

    @Override
    public boolean isClosed() throws java.sql.SQLException {
        // True after close on the wrapper, and also when the delegate was closed in some other
        // way, for example with its statement.
        return delegateResultSet.isClosed();
    }

    @Override
    public void updateNString(int arg0, java.lang.String arg1) throws java.sql.SQLException {
        // The N variants are for national character columns such as NCHAR and NVARCHAR.
        delegateResultSet.updateNString(arg0, arg1);
    }

    @Override
    public void updateNString(java.lang.String arg0, java.lang.String arg1) throws java.sql.SQLException {
        delegateResultSet.updateNString(arg0, arg1);
    }

    @Override
    public void updateNClob(int arg0, java.sql.NClob arg1) throws java.sql.SQLException {
        delegateResultSet.updateNClob(arg0, arg1);
    }

    @Override
    public void updateNClob(java.lang.String arg0, java.sql.NClob arg1) throws java.sql.SQLException {
        delegateResultSet.updateNClob(arg0, arg1);
    }

    @Override
    public java.sql.NClob getNClob(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getNClob(arg0);
    }

    @Override
    public java.sql.NClob getNClob(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getNClob(arg0);
    }

    @Override
    public java.sql.SQLXML getSQLXML(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getSQLXML(arg0);
    }

    @Override
    public java.sql.SQLXML getSQLXML(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getSQLXML(arg0);
    }

    @Override
    public void updateSQLXML(int arg0, java.sql.SQLXML arg1) throws java.sql.SQLException {
        delegateResultSet.updateSQLXML(arg0, arg1);
    }

    @Override
    public void updateSQLXML(java.lang.String arg0, java.sql.SQLXML arg1) throws java.sql.SQLException {
        delegateResultSet.updateSQLXML(arg0, arg1);
    }

    @Override
    public java.lang.String getNString(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getNString(arg0);
    }

    @Override
    public java.lang.String getNString(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getNString(arg0);
    }

    @Override
    public java.io.Reader getNCharacterStream(int arg0) throws java.sql.SQLException {
        return delegateResultSet.getNCharacterStream(arg0);
    }

    @Override
    public java.io.Reader getNCharacterStream(java.lang.String arg0) throws java.sql.SQLException {
        return delegateResultSet.getNCharacterStream(arg0);
    }

    @Override
    public void updateNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        // Same as the int-length overloads above, but with a long length for large values.
        delegateResultSet.updateNCharacterStream(arg0, arg1, arg2);
    }

    @Override
    public void updateNCharacterStream(java.lang.String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        delegateResultSet.updateNCharacterStream(arg0, arg1, arg2);
    }

    @Override
    public void updateAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
        delegateResultSet.updateAsciiStream(arg0, arg1, arg2);
    }

    @Override
    public void updateBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
        delegateResultSet.updateBinaryStream(arg0, arg1, arg2);
    }

    @Override
    public void updateCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        delegateResultSet.updateCharacterStream(arg0, arg1, arg2);
    }

    @Override
    public void updateAsciiStream(java.lang.String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
        delegateResultSet.updateAsciiStream(arg0, arg1, arg2);
    }

    @Override
    public void updateBinaryStream(java.lang.String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
        delegateResultSet.updateBinaryStream(arg0, arg1, arg2);
    }

    @Override
    public void updateCharacterStream(java.lang.String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        delegateResultSet.updateCharacterStream(arg0, arg1, arg2);
    }

    @Override
    public void updateBlob(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
        delegateResultSet.updateBlob(arg0, arg1, arg2);
    }

    @Override
    public void updateBlob(java.lang.String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
        delegateResultSet.updateBlob(arg0, arg1, arg2);
    }

    @Override
    public void updateClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        delegateResultSet.updateClob(arg0, arg1, arg2);
    }

    @Override
    public void updateClob(java.lang.String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        delegateResultSet.updateClob(arg0, arg1, arg2);
    }

    @Override
    public void updateNClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        delegateResultSet.updateNClob(arg0, arg1, arg2);
    }

    @Override
    public void updateNClob(java.lang.String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        delegateResultSet.updateNClob(arg0, arg1, arg2);
    }

    @Override
    public void updateNCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
        // The overloads without a length read the stream until it ends.
        delegateResultSet.updateNCharacterStream(arg0, arg1);
    }

    @Override
    public void updateNCharacterStream(java.lang.String arg0, java.io.Reader arg1) throws java.sql.SQLException {
        delegateResultSet.updateNCharacterStream(arg0, arg1);
    }

    @Override
    public void updateAsciiStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
        delegateResultSet.updateAsciiStream(arg0, arg1);
    }

    @Override
    public void updateBinaryStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
        delegateResultSet.updateBinaryStream(arg0, arg1);
    }

    @Override
    public void updateCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
        delegateResultSet.updateCharacterStream(arg0, arg1);
    }

    @Override
    public void updateAsciiStream(java.lang.String arg0, java.io.InputStream arg1) throws java.sql.SQLException {
        delegateResultSet.updateAsciiStream(arg0, arg1);
    }

    @Override
    public void updateBinaryStream(java.lang.String arg0, java.io.InputStream arg1) throws java.sql.SQLException {
        delegateResultSet.updateBinaryStream(arg0, arg1);
    }

    @Override
    public void updateCharacterStream(java.lang.String arg0, java.io.Reader arg1) throws java.sql.SQLException {
        delegateResultSet.updateCharacterStream(arg0, arg1);
    }

    @Override
    public void updateBlob(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
        delegateResultSet.updateBlob(arg0, arg1);
    }

    @Override
    public void updateBlob(java.lang.String arg0, java.io.InputStream arg1) throws java.sql.SQLException {
        delegateResultSet.updateBlob(arg0, arg1);
    }

    @Override
    public void updateClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
        delegateResultSet.updateClob(arg0, arg1);
    }

    @Override
    public void updateClob(java.lang.String arg0, java.io.Reader arg1) throws java.sql.SQLException {
        delegateResultSet.updateClob(arg0, arg1);
    }

    @Override
    public void updateNClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
        delegateResultSet.updateNClob(arg0, arg1);
    }

    @Override
    public void updateNClob(java.lang.String arg0, java.io.Reader arg1) throws java.sql.SQLException {
        delegateResultSet.updateNClob(arg0, arg1);
    }

    @Override
    public <T> T getObject(int arg0, java.lang.Class<T> arg1) throws java.sql.SQLException {
        // Asks the driver to convert the column to the requested class; a conversion the driver
        // does not support makes it throw SQLException.
        return delegateResultSet.getObject(arg0, arg1);
    }

    @Override
    public <T> T getObject(java.lang.String arg0, java.lang.Class<T> arg1) throws java.sql.SQLException {
        return delegateResultSet.getObject(arg0, arg1);
    }

    @Override
    public void updateObject(int arg0, java.lang.Object arg1, java.sql.SQLType arg2, int arg3) throws java.sql.SQLException {
        // The last argument is the scale for numeric types, or the length for streams and readers.
        delegateResultSet.updateObject(arg0, arg1, arg2, arg3);
    }

    @Override
    public void updateObject(java.lang.String arg0, java.lang.Object arg1, java.sql.SQLType arg2, int arg3) throws java.sql.SQLException {
        delegateResultSet.updateObject(arg0, arg1, arg2, arg3);
    }

    @Override
    public void updateObject(int arg0, java.lang.Object arg1, java.sql.SQLType arg2) throws java.sql.SQLException {
        delegateResultSet.updateObject(arg0, arg1, arg2);
    }

    @Override
    public void updateObject(java.lang.String arg0, java.lang.Object arg1, java.sql.SQLType arg2) throws java.sql.SQLException {
        delegateResultSet.updateObject(arg0, arg1, arg2);
    }

    @Override
    public <T> T unwrap(java.lang.Class<T> arg0) throws java.sql.SQLException {
        // Only the delegate is asked, so the wrapper's own class is never matched here; the answer
        // is whatever the delegate gives for the requested type.
        return delegateResultSet.unwrap(arg0);
    }

    @Override
    public boolean isWrapperFor(java.lang.Class<?> arg0) throws java.sql.SQLException {
        // Also answered by the delegate alone, so the result for DelegatingResultSet or a subclass
        // depends on the wrapped result set, not on this object.
        return delegateResultSet.isWrapperFor(arg0);
    }
}
