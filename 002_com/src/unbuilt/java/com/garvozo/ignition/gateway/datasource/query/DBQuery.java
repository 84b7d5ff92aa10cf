/*
 * Builds the text of a parameterised SQL SELECT from return columns, tables, WHERE clauses, GROUP
 * BY columns and ORDER BY entries, then runs it through JDBC. Builder methods append to the
 * query's lists and return the query for chaining. The operator factories make Clause objects that
 * callers pass to addWhereClause. getSQL writes each where clause with ? placeholders and
 * getParams collects their values in the same order; the execute methods bind those values through
 * each Param's SQLType, then hand rows to a handler. The current table alias and the quote
 * character are shared state that the inner classes read when they are created or rendered.
 */
package com.garvozo.ignition.gateway.datasource.query;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class representing a SQL SELECT "query" built up from columns, tables and clauses.
 */
public class DBQuery {
	/**
	 * A return column; its SQLType decides how the list-returning execute reads the value at its
	 * position.
	 */
	public interface Column extends SQLClause {
		public String getName();

		public SQLType getType();
	}

	/**
	 * Called once per result row with a zero-based rowIndex and rs positioned on that row;
	 * advancing rs here would make the loop skip rows.
	 */
	public interface StreamingHandler {
		public void onRow(int rowIndex, ResultSet rs) throws SQLException;
	}

	/**
	 * Maps the current row to one object; execute collects these in row order.
	 */
	public interface RowToObject<T> {
		public T createObject(int rowIndex, ResultSet rs) throws SQLException;
	}

	/**
	 * A where clause made of literal SQL text, appended unchanged. getParams supplies no values,
	 * so any ? inside the text would be left unbound.
	 */
	public static class RawClause implements Clause {

		String sqlSnippet;

		public RawClause(String sqlSnippet) {
			this.sqlSnippet = sqlSnippet;
		}

		public Param[] getParams() {
			return new Param[0];
		}

		public void appendSQL(StringBuilder sql) {
			sql.append(sqlSnippet);
		}
	}

	/**
	 * A value bound to one ? placeholder, with the SQLType that decides how it is set on the
	 * statement.
	 */
	public static class Param {
		private Object value;
		private SQLType sqlType;

		public Param(Object value, SQLType sqlType) {
			this.value = value;
			this.sqlType = sqlType;
		}

		public Object getValue() {
			return value;
		}

		public SQLType getSqlType() {
			return sqlType;
		}

		public String toString() {
			return value == null ? "null" : value.toString();
		}
	}

	/**
	 * Quote character wrapped around table and column names when SQL is generated; it is never
	 * null after construction.
	 */
	private String q;

	/**
	 * Captured by columns, tables and operators when they are created, so setCurrentTableAlias
	 * only affects items added after it; null means no prefix.
	 */
	private String alias = null;

	private List<Column> returnColumns;
	private List<Table> tables;
	private List<Clause> whereClauses;
	private List<String> groupByColumns;
	private List<OrderBy> orderByClauses;

	/**
	 * The vendor this query will be executed on.
	 */
	private DatabaseVendor vendor;

	/**
	 * Construct an empty query, using the specified SQL quote character.
	 * 
	 * @param q The quote character for the specific SQL dialect.
	 */
	public DBQuery(String q) {
		// A null quote becomes an empty string, so names are appended unquoted instead of as the
		// text null.
		this.q = q == null ? "" : q;

		returnColumns = new ArrayList<Column>();
		tables = new ArrayList<Table>();
		whereClauses = new ArrayList<Clause>();
		groupByColumns = new ArrayList<String>();
		orderByClauses = new ArrayList<OrderBy>();
	}

	/**
	 * Construct an empty query using the specified SQL quote character, for the
	 * given database vendor.
	 * 
	 * @param q The quote character for the specific SQL dialect.
	 * @param vendor The vendor this query will be executed on.
	 */
	public DBQuery(String q, DatabaseVendor vendor) {
		this(q);
		// Without a vendor, FLAG and NOTFLAG operators render with the & operator instead of a
		// function.
		this.vendor = vendor;
	}

	public String getQuoteChar() {
		return q;
	}

	public void setCurrentTableAlias(String value) {
		this.alias = value;
	}

	/**
	 * Collects every row as a list with one value per return column, read through that column's
	 * SQLType at JDBC index i + 1. This relies on getSQL writing return columns in list order. The
	 * connection is closed by the streaming overload.
	 */
	public List<List<Object>> execute(Connection con) throws SQLException {
		final List<List<Object>> ret = new ArrayList<List<Object>>();

		execute(con, new StreamingHandler() {

			public void onRow(int rowIndex, ResultSet rs) throws SQLException {
				List<Object> row = new ArrayList<Object>(returnColumns.size());
				for (int i = 0; i < returnColumns.size(); i++) {
					row.add(returnColumns.get(i).getType().read(i + 1, rs));
				}

				ret.add(row);
			}
		});

		return ret;
	}

	/**
	 * Execute the query, a row at a time. Allows results to be processed as they
	 * are obtained from the server. The connection is closed afterwards.
	 */
	public void execute(Connection con, StreamingHandler handler) throws SQLException {
		PreparedStatement stmt = null;

		try {
			// Placeholders are bound in the order getParams yields them, which matches the order
			// getSQL writes the where clauses, so reordering either one breaks the binding.
			stmt = con.prepareStatement(getSQL());

			int paramIdx = 1;
			for (Param param : getParams()) {
				param.getSqlType().setParam(stmt, paramIdx++, param.getValue());
			}

			ResultSet rs = stmt.executeQuery();
			int row = 0;
			while (rs.next()) {
				handler.onRow(row++, rs);
			}

			DBUtilities.close(rs);
		} finally {
			// Statement and connection are closed whether the query succeeds or throws.
			DBUtilities.close(con, stmt);
		}
	}
	
	/**
	 * Maps each row with the handler and returns the objects in row order. The statement is always
	 * closed, but the connection only when closeConnectionAfter is true, so callers can run
	 * several queries on one connection.
	 */
	public <T> List<T> execute(Connection con, boolean closeConnectionAfter, RowToObject<T> handler) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			stmt = con.prepareStatement(getSQL());

			int paramIdx = 1;
			for (Param param : getParams()) {
				param.getSqlType().setParam(stmt, paramIdx++, param.getValue());
			}
			
			List<T> results = new ArrayList<T>();
			ResultSet rs = stmt.executeQuery();
			int row = 0;
			while (rs.next()) {
				results.add(handler.createObject(row++, rs));
			}

			DBUtilities.close(rs);
			return results;
		} finally {
			DBUtilities.close(stmt);
			if (closeConnectionAfter) {
				DBUtilities.close(con);
			}
		}
	}

	/**
	 * Null names are ignored, and the column takes the current table alias.
	 */
	public DBQuery addReturnColumn(String column, SQLType type) {
		if (column != null) {
			returnColumns.add(new ColumnImpl(this.alias, column, type));
		}
		return this;
	}

	public DBQuery addTable(String tableName) {
		if (tableName != null) {
			tables.add(new RegularTable(tableName, this.alias));
		}
		return this;
	}

	/**
	 * Adds a LEFT JOIN of two tables on raw expression text. Nothing is added if either table or
	 * the expression is null; the aliases may be null.
	 */
	public DBQuery addTableJoin(String table1, String table1Alias, String table2, String table2Alias,
			String expr) {
		if (table1 != null && table2 != null && expr != null) {
			tables.add(new JoinTable(table1, table1Alias, table2, table2Alias, expr));
		}
		return this;
	}

	public DBQuery addWhereClause(Clause c) {
		if (c != null) {
			whereClauses.add(c);
		}
		return this;
	}

	/**
	 * Returns the live list, so changes to it alter the generated SQL and its parameters.
	 */
	public List<Clause> getWhereClauses() {
		return this.whereClauses;
	}

	/**
	 * Null entries are dropped, and if none remain nothing is added, since an empty group would
	 * render as ().
	 */
	public DBQuery addOrWhereClause(Clause... clauses) {
		if (clauses != null) {
			OrClause orClause = new OrClause();
			for (Clause c : clauses) {
				if (c != null) {
					orClause.add(c);
				}
			}
			if (orClause.containsItems()) {
				addWhereClause(orClause);
			}
		}
		return this;
	}

	/**
	 * Group-by names are written without the quote character, unlike order-by columns.
	 */
	public DBQuery addGroupBy(String column) {
		if (column != null) {
			groupByColumns.add(column);
		}
		return this;
	}

	public DBQuery addOrderBy(String column, boolean ascending) {
		if (column != null) {
			orderByClauses.add(new OrderBy(column, ascending));
		}
		return this;
	}

	/**
	 * Returns null for a null column, which addWhereClause ignores. A null value switches the type
	 * to SQLType.NULL, so binding calls setNull with Types.NULL; for example, equal("x", null,
	 * type) still renders "x" = ? and binds a null.
	 */
	private Operator getOperator(String column, String operator, Object value, SQLType type) {
		if (column != null) {
			Operator op = new Operator(this.alias, column, operator, value, value == null ? SQLType.NULL
					: type);
			return op;
		}
		return null;
	}

	/**
	 * Looks the type up by name among the return columns, ignoring aliases, and the first match
	 * wins. For a column that is not selected, use the overload that takes a type.
	 */
	private SQLType findColumnType(String colName) {
		for (Column column : returnColumns) {
			if (column.getName().equals(colName)) {
				return column.getType();
			}
		}

		throw new IllegalArgumentException("Column \"" + colName
				+ "\" not defined as a return column. Must specify type manually.");
	}

	/**
	 * Each two-argument factory below takes its type from a matching return column and throws
	 * IllegalArgumentException if there is none.
	 */
	public Operator equal(String column, Object value) {
		return equal(column, value, findColumnType(column));
	}

	public Operator equal(String column, Object value, SQLType type) {
		return getOperator(column, Operator.EQUAL, value, type);
	}

	public Operator notequal(String column, Object value) {
		return notequal(column, value, findColumnType(column));
	}

	public Operator notequal(String column, Object value, SQLType type) {
		return getOperator(column, Operator.NOTEQUAL, value, type);
	}

	public Operator gt(String column, Object value) {
		return gt(column, value, findColumnType(column));
	}

	public Operator gt(String column, Object value, SQLType type) {
		return getOperator(column, Operator.GT, value, type);
	}

	public Operator ge(String column, Object value) {
		return ge(column, value, findColumnType(column));
	}

	public Operator ge(String column, Object value, SQLType type) {
		return getOperator(column, Operator.GE, value, type);
	}

	public Operator lt(String column, Object value) {
		return lt(column, value, findColumnType(column));
	}

	public Operator lt(String column, Object value, SQLType type) {
		return getOperator(column, Operator.LT, value, type);
	}

	public Operator le(String column, Object value) {
		return le(column, value, findColumnType(column));
	}

	public Operator le(String column, Object value, SQLType type) {
		return getOperator(column, Operator.LE, value, type);
	}

	public Operator hasFlag(String column, Object value) {
		return hasFlag(column, value, findColumnType(column));
	}

	public Operator hasFlag(String column, Object value, SQLType type) {
		return getOperator(column, Operator.FLAG, value, type);
	}

	public Operator notFlag(String column, Object value) {
		return notFlag(column, value, findColumnType(column));
	}

	public Operator notFlag(String column, Object value, SQLType type) {
		return getOperator(column, Operator.NOTFLAG, value, type);
	}

	public Operator like(String column, Object value) {
		return like(column, value, findColumnType(column));
	}

	public Operator like(String column, Object value, SQLType type) {
		return getOperator(column, Operator.LIKE, value, type);
	}

	/**
	 * Stores no value or type; getParams on the result yields no placeholder value.
	 */
	public Operator isnull(String column) {
		return getOperator(column, Operator.ISNULL, null, null);
	}

	public Operator isnotnull(String column) {
		return getOperator(column, Operator.ISNOTNULL, null, null);
	}

	/**
	 * Writes SELECT, FROM, WHERE, GROUP BY and ORDER BY in that order, joining where clauses with
	 * AND and the other lists with commas, and leaves out optional sections that are empty. For
	 * example, columns a and b from table t with one equal clause on a, using a double-quote
	 * character, gives SELECT "a", "b" FROM "t" WHERE "a" = ?.
	 */
	public String getSQL() {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		for (int i = 0; i < returnColumns.size(); i++) {
			returnColumns.get(i).appendSQL(sb);
			if (i < returnColumns.size() - 1) {
				sb.append(", ");
			}
		}

		sb.append(" FROM ");
		for (int i = 0; i < tables.size(); i++) {
			tables.get(i).appendSQL(sb);

			if (i < tables.size() - 1) {
				sb.append(", ");
			}
		}

		if (whereClauses.size() > 0) {
			sb.append(" WHERE ");
			for (int i = 0; i < whereClauses.size(); i++) {
				whereClauses.get(i).appendSQL(sb);

				if (i < whereClauses.size() - 1) {
					sb.append(" AND ");
				}
			}
		}

		if (groupByColumns.size() > 0) {
			sb.append(" GROUP BY ");

			for (int i = 0; i < groupByColumns.size(); i++) {
				sb.append(groupByColumns.get(i));

				if (i < groupByColumns.size() - 1) {
					sb.append(", ");
				}
			}
		}

		if (orderByClauses.size() > 0) {
			sb.append(" ORDER BY ");

			for (int i = 0; i < orderByClauses.size(); i++) {
				orderByClauses.get(i).appendSQL(sb);
				if (i < orderByClauses.size() - 1) {
					sb.append(", ");
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Flattens each where clause's values in list order; null arrays, as from IS NULL operators,
	 * add nothing.
	 */
	public Param[] getParams() {
		List<Param> objs = new ArrayList<Param>();
		for (Clause c : whereClauses) {
			Param[] arr = c.getParams();
			if (arr != null) {
				for (Param o : arr) {
					objs.add(o);
				}
			}
		}
		return objs.toArray(new Param[objs.size()]);
	}

	/** Interface definition representing something that can generate SQL. */
	public interface SQLClause {
		public void appendSQL(StringBuilder sql);
	}

	/**
	 * Interface definition representing something that can be used in a where clause.
	 */
	public interface Clause extends SQLClause {
		public Param[] getParams();
	}

	/**
	 * An inner class, so rendering reads the enclosing query's quote character and vendor.
	 */
	private class Operator implements Clause {

		public static final String EQUAL = "=";
		public static final String NOTEQUAL = "!=";
		public static final String GT = ">";
		public static final String GE = ">=";
		public static final String LT = "<";
		public static final String LE = "<=";
		public static final String LIKE = "LIKE";
		public static final String ISNULL = "IS NULL";
		public static final String ISNOTNULL = "IS NOT NULL";
		/**
		 * Operator strings are compared by identity in this class, so operator must be one of
		 * these constants.
		 */
		public static final String FLAG = "FLAG";
		public static final String NOTFLAG = "NOTFLAG";

		// Alias, column, verb, param, param sql type
		private String alias, column, operator;
		private Object value;
		private SQLType type;

		public Operator(String alias, String column, String operator, Object value, SQLType type) {
			this.alias = alias;
			this.column = column;
			this.operator = operator;
			this.value = value;
			this.type = type;
		}

		public void appendSQL(StringBuilder sql) {

			// FLAG tests that the column ANDed with the value is non-zero, and NOTFLAG that it is
			// zero. On DB2, Firebird or Oracle this renders as BITAND(alias."col", ?) > 0, with
			// BIN_AND on Firebird; elsewhere it renders as alias."col" & ? > 0.
			boolean flags = (operator == FLAG || operator == NOTFLAG);
			boolean usesFunction = vendorUsesFunction();

			if (flags && usesFunction) {
				sql.append(getVendorFunction()).append("(");
			}

			if (alias != null) {
				sql.append(alias).append(".");
			}
			if (flags) {
				sql.append(q).append(column).append(q);
				sql.append(usesFunction ? ", ?) " : " & ? ");
				sql.append(operator == FLAG ? ">" : "=").append(" 0");
			} else if (operator == ISNULL || operator == ISNOTNULL) {
				sql.append(q).append(column).append(q).append(" ").append(operator);
			} else {
				sql.append(q).append(column).append(q).append(" ").append(operator).append(" ?");
			}
		}

		private boolean vendorUsesFunction() {
			return DatabaseVendor.DB2.equals(vendor) || DatabaseVendor.FIREBIRD.equals(vendor)
					|| DatabaseVendor.ORACLE.equals(vendor);
		}

		private String getVendorFunction() {
			String functionName;

			// Only reached when vendorUsesFunction is true, so vendor is not null here.
			switch (vendor) {
				case FIREBIRD:
					functionName = "BIN_AND";
					break;
				default:
					functionName = "BITAND";
			}
			return functionName;
		}

		public Param[] getParams() {
			// IS NULL and IS NOT NULL write no placeholder, so they supply no value.
			if (operator == ISNULL || operator == ISNOTNULL) {
				return null;
			} else {
				return new Param[] { new Param(value, type) };
			}
		}

	}

	/**
	 * A clause that groups together multiple clauses with a boolean operator, like
	 * AND or OR.
	 */
	private static class BooleanGroupedClause implements Clause {
		/**
		 * Members in insertion order; add never stores a null.
		 */
		protected List<Clause> clauses;
		String booleanOperator;

		public BooleanGroupedClause(String booleanOperator) {
			clauses = new ArrayList<Clause>();
			this.booleanOperator = booleanOperator;
		}

		public void add(Clause c) {
			if (c != null) {
				clauses.add(c);
			}
		}

		public boolean containsItems() {
			return clauses.size() > 0;
		}

		/**
		 * Always wraps the members in parentheses so the group stays one term when getSQL joins
		 * clauses with AND; an empty group renders as ().
		 */
		public void appendSQL(StringBuilder sb) {
			sb.append("(");
			for (int i = 0; i < clauses.size(); i++) {
				clauses.get(i).appendSQL(sb);
				if (i < clauses.size() - 1) {
					sb.append(" ").append(booleanOperator).append(" ");
				}
			}
			sb.append(")");
		}

		/**
		 * Values are collected in the same order appendSQL writes the members.
		 */
		public Param[] getParams() {
			List<Param> objs = new ArrayList<Param>();
			for (Clause c : clauses) {
				Param[] arr = c.getParams();
				if (arr != null) {
					for (Param o : arr) {
						objs.add(o);
					}
				}
			}
			return objs.toArray(new Param[objs.size()]);
		}

	}

	/**
	 * A clause that groups together multiple clauses with an OR operator.
	 */
	public static class OrClause extends BooleanGroupedClause {

		/**
		 * @param clauses A list of Clause objects, which may be null.
		 */
		public OrClause(Clause... clauses) {
			// As in addOrWhereClause, null entries are skipped.
			super("OR");

			if (clauses != null) {
				for (Clause c : clauses) {
					add(c);
				}
			}
		}
	}

	/**
	 * A clause that groups together multiple clauses with an AND operator.
	 */
	public static class AndClause extends BooleanGroupedClause {

		/**
		 * @param clauses A list of Clause objects, which may be null.
		 */
		public AndClause(Clause... clauses) {
			super("AND");

			if (clauses != null) {
				for (Clause c : clauses) {
					add(c);
				}
			}
		}

	}

	/**
	 * Common base so plain and joined tables share one FROM list.
	 */
	private abstract class Table implements SQLClause {
	}

	private class RegularTable extends Table {

		private String name;
		private String alias;

		public RegularTable(String name, String alias) {
			super();
			this.name = name;
			this.alias = alias;
		}

		@Override
		public void appendSQL(StringBuilder sql) {
			sql.append(q).append(name).append(q);
			if (alias != null) {
				sql.append(" ").append(alias);
			}
		}
	}

	private class JoinTable extends Table {
		private String table1, table1Alias, table2, table2Alias, expr;

		public JoinTable(String table1, String table1Alias, String table2, String table2Alias, String expr) {
			super();
			this.table1 = table1;
			this.table1Alias = table1Alias;
			this.table2 = table2;
			this.table2Alias = table2Alias;
			this.expr = expr;
		}

		@Override
		public void appendSQL(StringBuilder sql) {
			sql.append(q).append(table1).append(q);
			if (table1Alias != null) {
				sql.append(" ").append(table1Alias);
			}
			// The join is always a LEFT JOIN, and expr is written as given, without quoting.
			sql.append(" LEFT JOIN ").append(q).append(table2).append(q);
			if (table2Alias != null) {
				sql.append(" ").append(table2Alias);
			}

			sql.append(" ON ").append(expr);
		}
	}

	private class ColumnImpl implements Column {
		String name;
		SQLType type;
		String tableAlias;

		public ColumnImpl(String tableAlias, String name, SQLType type) {
			this.tableAlias = tableAlias;
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public SQLType getType() {
			return type;
		}

		/**
		 * Renders as alias."name", quoting the name but not the alias.
		 */
		public void appendSQL(StringBuilder sb) {
			if (tableAlias != null) {
				sb.append(this.tableAlias).append(".");
			}
			sb.append(q).append(name).append(q);
		}
	}

	private class OrderBy implements SQLClause {

		private String column;
		private boolean ascending;

		/**
		 * @param column A table column to order by.
		 * @param ascending If true, defines an ascending sort. Descending otherwise.
		 */
		public OrderBy(String column, boolean ascending) {
			this.column = column;
			this.ascending = ascending;
		}

		public void appendSQL(StringBuilder sql) {
			// Renders as "col" ASC or "col" DESC, with no alias prefix.
			sql.append(q).append(column).append(q).append(" ").append(ascending ? "ASC" : "DESC");
		}
	}

	public static final RowToObject<String> TO_STRING = new RowToObject<String>() {

		public String createObject(int rowIndex, ResultSet rs) throws SQLException {
			// Reads only the first column, as a string.
			return rs.getString(1);
		}
	};
	
	public static final RowToObject<Integer> TO_INT = new RowToObject<Integer>() {

		public Integer createObject(int rowIndex, ResultSet rs) throws SQLException {
			// getInt yields 0 for SQL NULL, so null and zero give the same result.
			return rs.getInt(1);
		}
	};
	
}
