/*
 * Builds a SELECT statement from return columns, counts, tables or a sub-query, WHERE clauses,
 * GROUP BY and ORDER BY entries and optional paging, then prepares and runs it over a JDBC
 * connection. Callers chain the add/set methods, build filters with operator methods such as equal
 * or hasFlag, and then call execute. getSql writes "?" placeholders and getParams collects the
 * bound values in the same order: sub-query first, then each WHERE clause. The current table alias
 * is copied into columns, tables and operators when they are created, while the vendor is read
 * only when SQL is rendered.
 */
package com.garvozo.ignition.gateway.datasource.query;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * DBQuery is a vendor-agnostic query builder that follows the following conceptual structure:
 * 
 * SELECT [returnColumns]
 * FROM [table], [table]
 * WHERE [boolean(clause, clause, ...)]
 * 
 * Which builds queries that look similar to:
 * 
 * SELECT "EventID", "State", "User"
 * FROM "Components"
 * WHERE ("State" = 'ERROR' OR ("State" = 'WARN' AND "EventID" > 13))
 * 
 */
public class DBQuery {
	/**
	 * Both mappers read only the first result column, so they suit single-column queries or
	 * queries whose wanted value is listed first.
	 */
	public static final RowToObject<String> TO_STRING = (rowIndex, rs) -> rs.getString(1);
	public static final RowToObject<Integer> TO_INT = (rowIndex, rs) -> rs.getInt(1);

	/**
	 * Never null after construction, since a null argument becomes "". It is written before and
	 * after every column name in return columns, operators, ORDER BY and COUNT, but not around
	 * table names or GROUP BY columns.
	 */
	private final String q;
	/**
	 * Captured by each column, table and operator at the moment it is added. Changing it later
	 * does not affect entries already added, so set it before adding the entries that need it.
	 */
	private String alias = null;
	private final List<Column> returnColumns;
	private final List<Table> tables;
	/**
	 * When set, getSql renders this sub-query in FROM and ignores the tables list entirely.
	 */
	private SubQuery fromSubQuery = null;

	private final List<Clause> whereClauses;
	private final List<String> groupByColumns;
	private final List<OrderBy> orderByClauses;
	private final List<Count> countClauses;

	// Selects vendor-specific SQL for bit flag tests and row paging
	private DatabaseVendor vendor;

	// Stored for vendors that may or may not support OFFSET FETCH
	private Integer rowOffset = null;
	private Integer rowLimit = null;

	/**
	 * With this constructor the vendor stays null, so getSql uses OFFSET/FETCH paging and flag
	 * tests use the "&" operator.
	 */
	public DBQuery(@Nullable String q) {
		this.q = q == null ? "" : q;
		returnColumns = new ArrayList<>();
		tables = new ArrayList<>();
		whereClauses = new ArrayList<>();
		groupByColumns = new ArrayList<>();
		orderByClauses = new ArrayList<>();
		countClauses = new ArrayList<>();
	}

	public DBQuery(String q, DatabaseVendor vendor) {
		this(q);
		this.vendor = vendor;
	}

	public String getQuoteChar() {
		return q;
	}

	public DBQuery setCurrentTableAlias(String value) {
		alias = value;
		return this;
	}
	
	public interface Column extends SQLClause {
		public String getName();
		public SQLType getType();
	} 

	public interface Clause extends SQLClause {
		public Param[] getParams();
	}

	@FunctionalInterface
	public interface StreamingHandler {
		void onRow(int rowIndex, ResultSet rs) throws SQLException;
	}

	@FunctionalInterface
	public interface RowToObject<T> {
		T createObject(int rowIndex, ResultSet rs) throws SQLException;
	}

	/**
	 * Closes the connection afterwards, even when the query throws.
	 */
	public List<List<Object>> execute(Connection con) throws SQLException {
		return execute(con, true);
	}

	/**
	 * Each row is a list in return-column order, with each value read through its column's SQLType
	 * at the 1-based index. COUNT columns are rendered after the return columns, so they are not
	 * read into these rows.
	 */
	public List<List<Object>> execute(Connection con, boolean closeConnectionAfter) throws SQLException {
		List<List<Object>> ret = new ArrayList<>();
		
		execute(con, closeConnectionAfter, (rowIndex, rs) -> {
			List<Object> row = new ArrayList<>(returnColumns.size());
			for (int i = 0; i < returnColumns.size(); i++) {
				row.add(returnColumns.get(i).getType().read(i + 1, rs));
			}
			ret.add(row);
		});

		return ret;
	}

	public void execute(Connection con, StreamingHandler handler) throws SQLException {
		execute(con, true, handler);
	}

	/**
	 * Both the statement and the result set are closed by try-with-resources. The finally block
	 * then closes the connection when asked, whether or not the query or the handler threw.
	 */
	public void execute(Connection con, boolean closeConnectionAfter, StreamingHandler handler) throws SQLException {
		try (
			PreparedStatement stmt = con.prepareStatement(getSql());
		) {
			// JDBC parameter indexes start at 1. getParams returns values in the same order getSql
			// emits "?", so binding by position lines them up.
			int paramIdx = 1;
			for (Param param : getParams()) {
				param.getSqlType().setParam(stmt, paramIdx++, param.getValue());
			}

			try (
				ResultSet rs = stmt.executeQuery();
			) {
				int row = 0;
				// The handler receives the live ResultSet positioned on the current row, with a
				// zero-based row counter. It must not keep the ResultSet past the call, because
				// the result set is closed after the loop.
				while (rs.next()) {
					handler.onRow(row++, rs);
				}
			}
		} finally {
			if (closeConnectionAfter) {
				DBUtilities.close(con);
			}
		}
	}

	/**
	 * Maps each row through the handler into a list, for example TO_INT for a single COUNT column.
	 * The statement is closed in finally, and the connection is closed there as well when the flag
	 * is set.
	 */
	public <T> List<T> execute(Connection con, boolean closeConnectionAfter, RowToObject<T> handler) throws SQLException {
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement(getSql());
			int paramIdx = 1;
			for (Param param : getParams()) {
				param.getSqlType().setParam(stmt, paramIdx++, param.getValue());
			}

			List<T> results = new ArrayList<>();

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

	// Clauses describe different grammatical rules for the SQL language in the Java language
	// These allow for programmatic SQL-building with consistent parameters. They may be used to build other common clauses.
	public DBQuery addReturnColumn(String column, SQLType type) {
		// A null column is silently ignored. Because the stored type is swapped to BIGINT under
		// SQLite, the column-name operator overloads also bind SQLite DATE filter values as
		// BIGINT.
		if (column != null) {
			// SQLite dates are read back as epoch longs
			if (vendor == DatabaseVendor.SQLITE && type == SQLType.DATE)
				returnColumns.add(new ColumnImpl(alias, column, SQLType.BIGINT));
			else
				returnColumns.add(new ColumnImpl(alias, column, type));
		}
		return this;
	}

	public List<Column> getReturnColumns() {
		return returnColumns;
	}
	
	public DBQuery addTable(String tableName) {
		if (tableName != null)
			tables.add(new RegularTable(tableName, alias));
		return this;
	}

	/**
	 * Renders "table1 [alias1] LEFT JOIN table2 [alias2] ON expr". The expression is inserted as
	 * raw SQL and contributes no bound parameters. The current table alias is not applied here.
	 */
	public DBQuery addTableJoin(String table1, String table1Alias, String table2, String table2Alias, String expr) {
		if (table1 != null && table2 != null && expr != null)
			tables.add(new JoinTable(table1, table1Alias, table2, table2Alias, expr));
		return this;
	}

	/**
	 * The sub-query's own placeholders are bound before this query's WHERE parameters, matching
	 * their position in the rendered SQL.
	 */
	public DBQuery setFromSubQuery(DBQuery subQuery, String alias) {
		if (subQuery != null && alias != null)
			fromSubQuery = new SubQuery(alias, subQuery);
		return this;
	}

	public DBQuery addCount(String column) {
		if (column != null)
			countClauses.add(new Count(column));
		return this;
	}

	/**
	 * Top-level clauses are joined with AND. For example, adding a and then addOrWhereClause(b, c)
	 * renders "WHERE a AND (b OR c)".
	 */
	public DBQuery addWhereClause(Clause c) {
		if (c != null)
			whereClauses.add(c);
		return this;		
	}

	public List<Clause> getWhereClauses() {
		return whereClauses;
	}

	public List<OrderBy> getOrderByClauses() {
		return orderByClauses;
	}

	/**
	 * Null clauses are dropped, and if none remain nothing is added, so an empty "()" is never
	 * produced here.
	 */
	public DBQuery addOrWhereClause(Clause... clauses) {
		if (clauses != null) {
			OrClause orClause = new OrClause();
			for (Clause c : clauses) {
				if (c != null)
					orClause.add(c);
			}

			if (orClause.containsItems())
				addWhereClause(orClause);
		}

		return this;
	}

	/**
	 * The column is appended as given, without the quote string, unlike ORDER BY columns.
	 */
	public DBQuery addGroupBy(String column) {
		if (column != null)
			groupByColumns.add(column);
		return this;
	}

	public DBQuery addOrderBy(String column, boolean ascending) {
		if (column != null) {
			orderByClauses.add(new OrderBy(column, ascending));
		}
		return this;
	}

	/**
	 * A null column yields a null clause, which addWhereClause and the boolean groups skip. A null
	 * value forces SQLType.NULL, so the placeholder is bound using that type.
	 */
	private Operator getOperator(String column, String operator, Object value, SQLType type) {
		if (column != null) {
			return new Operator(alias, column, operator, value, value == null ? SQLType.NULL : type);
		} else {
			return null;
		}
	}

	/**
	 * Returns the type of the first return column with a matching name, ignoring its alias, so
	 * return columns must be added before the two-argument operator overloads are called.
	 */
	private SQLType findColumnType(String colName) {
		for (Column column : returnColumns) {
			if (column.getName().equals(colName)) {
				return column.getType();
			}
		}
		throw new IllegalArgumentException("Column \"" + colName + "\" not defined as a return column. Must specify type manually.");
	}
	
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
	 * Renders "col IS NULL" with no placeholder, so no type is needed and no parameter is
	 * collected.
	 */
	public Operator isnull(String column) {
		return getOperator(column, Operator.ISNULL, null, null);
	}

	public Operator isnotnull(String column) {
		return getOperator(column, Operator.ISNOTNULL, null, null);
	}

	public String getSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");

		for (int i = 0; i < returnColumns.size(); i++) {
			returnColumns.get(i).appendSQL(sb);
			// A separator also follows the last return column when counts follow. For example, one
			// column plus COUNT(*) renders `"A", COUNT(*)`.
			if (i < returnColumns.size() - 1 || !countClauses.isEmpty()) sb.append(", ");
		}

		for (int i = 0; i < countClauses.size(); i++) {
			countClauses.get(i).appendSQL(sb);
			if (i < countClauses.size() - 1) sb.append(", ");
		}
		
		sb.append(" FROM ");
		
		// The sub-query is rendered recursively, including its own paging, and wrapped as "(...)
		// alias".
		if (fromSubQuery != null) {
			sb.append("(");
			sb.append(fromSubQuery.subQuery().getSql());
			sb.append(") ").append(fromSubQuery.alias());
		} else {
			for (int i = 0; i < tables.size(); i++) {
				tables.get(i).appendSQL(sb);
				if (i < tables.size() - 1) sb.append(", ");
			}
		}
		
		if (!whereClauses.isEmpty()) {
			sb.append(" WHERE ");

			for (int i = 0; i < whereClauses.size(); i++) {
				whereClauses.get(i).appendSQL(sb);
				if (i < whereClauses.size() - 1) sb.append(" AND ");
			}
		}

		if (!groupByColumns.isEmpty()) {
			sb.append(" GROUP BY ");
			for (int i = 0; i < groupByColumns.size(); i++) {
				sb.append(groupByColumns.get(i));
				if (i < groupByColumns.size() - 1) sb.append(", ");
			}
		}

		if (!orderByClauses.isEmpty()) {
			sb.append(" ORDER BY ");
			for (int i = 0; i < orderByClauses.size(); i++) {
				orderByClauses.get(i).appendSQL(sb);
				if (i < orderByClauses.size() - 1) sb.append(", ");
			}
		}

		// Under SQLite and MySQL, LIMIT is required before OFFSET, so an offset alone gets the
		// largest long as its limit. For example, offset 20 renders " LIMIT 9223372036854775807
		// OFFSET 20", and limit 10 with offset 20 renders " LIMIT 10 OFFSET 20".
		if (vendor == DatabaseVendor.SQLITE || vendor == DatabaseVendor.MYSQL) {
			if (rowLimit != null)
				sb.append(" LIMIT ").append(rowLimit);
			else if (rowOffset != null)
				sb.append(" LIMIT ").append(Long.MAX_VALUE);
			if (rowOffset != null)
				sb.append(" OFFSET ").append(rowOffset);
		} else {
			// Every other vendor, including a null vendor, uses ANSI syntax. For example, offset
			// 20 with limit 10 renders " OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY".
			if (rowOffset != null)
				sb.append(" OFFSET ").append(rowOffset).append(" ROWS");
			if (rowLimit != null) {
				// FETCH NEXT is written after an OFFSET clause here, so a limit without an offset
				// gets " OFFSET 0 ROWS" first.
				if (rowOffset == null)
					sb.append(" OFFSET 0 ROWS");
				sb.append(" FETCH NEXT ").append(rowLimit).append(" ROWS ONLY");
			}
		}

		return sb.toString();
	}

	/**
	 * Sets the rowOffset of this builder.
	 * <b>Note:</b> this requires your driver to
	 * support the LIMIT FETCH OFFSET mechanism.
	 * @param rowOffset The rowOffset of this builder. Null will make it unset.
	 * @return The builder (for chaining).
	 */
	public DBQuery setRowOffset(Integer rowOffset) {
		this.rowOffset = rowOffset;
		return this;
	}

	/**
	 * Sets the row limit of this builder.
	 * <b>Note:</b> this requires your driver to
	 * support the LIMIT FETCH OFFSET mechanism.
	 * @param rowLimit The row limit of this builder. Null will make it unset.
	 * @return The builder (for chaining).
	 */
	public DBQuery setRowLimit(Integer rowLimit) {
		this.rowLimit = rowLimit;
		return this;
	}
	
	/**
	 * Parameters are collected in placeholder order: the sub-query's first, then the WHERE clauses
	 * in insertion order. Tables, counts, GROUP BY and ORDER BY produce no placeholders.
	 */
	public Param[] getParams() {
		List<Param> objs = new ArrayList<>();

		if (fromSubQuery != null) {
			Param[] arr = fromSubQuery.subQuery().getParams();
			if (arr != null && arr.length > 0)
				objs.addAll(Arrays.asList(arr));
		}

		for (Clause c : whereClauses) {
			Param[] arr = c.getParams();
			if (arr != null && arr.length > 0)
				objs.addAll(Arrays.asList(arr));
		}
		
		return objs.toArray(new Param[0]);
	}

	/**
	 * One value to bind, paired with the SQLType that knows how to set it on the statement.
	 */
	public static class Param {
		private final Object value;
		private final SQLType sqlType;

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

		@Override
		public String toString() {
			return value == null ? "null" : value.toString();
		}
	}

	public static class AndClause extends BooleanGroupedClause {
		public AndClause(Clause... clauses) {
			super("AND");
			if (clauses != null) {
				for (Clause c : clauses)
					add(c);
			}
		}
	}

	public static class OrClause extends BooleanGroupedClause {
		public OrClause(Clause... clauses) {
			super("OR");
			if (clauses != null) {
				for (Clause c : clauses)
					add(c);
			}
		}
	}

	@FunctionalInterface
	public interface SQLClause {
		public void appendSQL(StringBuilder sb);
	}

	/**
	 * Renders "(a OP b OP c)". An empty group renders "()", which AndClause and OrClause
	 * constructors do not prevent; null entries passed to them are skipped.
	 */
	private static class BooleanGroupedClause implements Clause {
		/**
		 * Nesting one group inside another yields nested parentheses, and getParams flattens child
		 * parameters in the same order appendSQL writes them.
		 */
		protected List<Clause> clauses = new ArrayList<>();
		String booleanOperator;

		public BooleanGroupedClause(String booleanOperator) {
			this.booleanOperator = booleanOperator;
		}

		public void add(Clause c) {
			if (c != null)
				clauses.add(c);
		}

		public boolean containsItems() {
			return !clauses.isEmpty();
		}

		@Override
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

		@Override
		public Param[] getParams() {
			List<Param> objs = new ArrayList<>();
			for (Clause c : clauses) {
				Param[] arr = c.getParams();
				if (arr != null && arr.length > 0)
					objs.addAll(Arrays.asList(arr));
			}
			return objs.toArray(new Param[0]);
		}
	}

	/**
	 * An inner class, so that rendering uses the enclosing query's quote string. It renders as
	 * `alias."name"` when a table alias was captured.
	 */
	private class ColumnImpl implements Column {
		String name;
		SQLType type;
		String tableAlias;

		public ColumnImpl(String tableAlias, String name, SQLType type) {
			this.tableAlias = tableAlias;
			this.name = name;
			this.type = type;
		}

		@Override 
		public String getName() {
			return name;
		}

		@Override
		public SQLType getType() {
			return type;
		}
		
		@Override
		public void appendSQL(StringBuilder sb) {
			if (tableAlias != null)
				sb.append(tableAlias).append(".");
			sb.append(q).append(name).append(q);
		}
	}

	/**
	 * An inner class: the quote string and the vendor are read from the enclosing query when the
	 * clause is rendered, not when it is created.
	 */
	private class Operator implements Clause {
		private static final String EQUAL = "=";
		private static final String NOTEQUAL = "!=";
		private static final String GT = ">";
		private static final String GE = ">=";
		private static final String LT = "<";
		private static final String LE = "<=";
		private static final String LIKE = "LIKE";
		private static final String ISNULL = "IS NULL";
		private static final String ISNOTNULL = "IS NOT NULL";
		private static final String FLAG = "FLAG";
		private static final String NOTFLAG = "NOTFLAG";
		private final String alias;
		private final String column;
		private final String op;
		private final Object value;
		private final SQLType type;

		public Operator(String alias, String column, String operator, Object value, SQLType type) {
			this.alias = alias;
			this.column = column;
			this.op = operator;
			this.value = value;
			this.type = type;
		}

		@Override
		public void appendSQL(StringBuilder sb) {
			// Bit tests render as a comparison with zero. For example, on Oracle hasFlag renders
			// `BITAND(t."State", ?) > 0`, while on other vendors it renders `t."State" & ? > 0`.
			// NOTFLAG uses "= 0" instead of "> 0".
			boolean  flags = FLAG.equals(op) || NOTFLAG.equals(op);
			boolean usesFunction = vendorUsesFunction();
			if (flags && usesFunction)
				sb.append(getVendorFunction()).append("(");

			if (alias != null)
				sb.append(alias).append(".");

			if (flags) {
				sb.append(q).append(column).append(q);
				sb.append(usesFunction ? ", ?) " : " & ? ");
				sb.append(FLAG.equals(op) ? ">" : "=").append(" 0");
			} else if (ISNULL.equals(op) || ISNOTNULL.equals(op)) {
				sb.append(q).append(column).append(q).append(" ").append(op);
			} else {
				sb.append(q).append(column).append(q).append(" ").append(op).append(" ?");
			}
		}

		/**
		 * These three vendors use a bitwise function instead of the "&" operator.
		 */
		private boolean vendorUsesFunction() {
			return DatabaseVendor.DB2.equals(vendor) || DatabaseVendor.FIREBIRD.equals(vendor) || DatabaseVendor.ORACLE.equals(vendor);
		}

		private String getVendorFunction() {
			String functionName;
			if (vendor == DatabaseVendor.FIREBIRD) {
				functionName = "BIN_AND";
			} else { // open to other vendors
				functionName = "BITAND";
			}
			return functionName;
		}

		/**
		 * Null tests have no placeholder, so they return an empty array to keep parameter indexes
		 * aligned. Every other operator binds exactly one value.
		 */
		@Override
		public Param[] getParams() {
			if (ISNULL.equals(op) || ISNOTNULL.equals(op))
				return new Param[] {};
			else
				return new Param[] {
					new Param(value, type)
				};
		}
	}

	@FunctionalInterface
	private interface Table extends SQLClause {}
	/**
	 * Renders as the raw table name, followed by its captured alias when one is set.
	 */
	private static class RegularTable implements Table {
		private final String name;
		private final String alias;
		public RegularTable(String name, String alias) {
			this.name = name;
			this.alias = alias;
		}

		@Override
		public void appendSQL(StringBuilder sql) {
			sql.append(name);
			if (alias != null)
				sql.append(" ").append(alias);
		}
	}

	private static class JoinTable implements Table {
		private final String table1;
		private final String table1Alias;
		private final String table2;
		private final String table2Alias;
		private final String expr;

		public JoinTable(String table1, String table1Alias, String table2, String table2Alias, String expr) {
			this.table1 = table1;
			this.table1Alias = table1Alias;
			this.table2 = table2;
			this.table2Alias = table2Alias;
			this.expr = expr;
		}

		@Override
		public void appendSQL(StringBuilder sql) {
			sql.append(table1);
			if (table1Alias != null)
				sql.append(" ").append(table1Alias);
			sql.append(" LEFT JOIN ").append(table2);
			if (table2Alias != null)
				sql.append(" ").append(table2Alias);
			sql.append(" ON ").append(expr);
		}
	}

	private record SubQuery(String alias, DBQuery subQuery) {
	}

	private class OrderBy implements SQLClause {
		private final String column;
		private final boolean ascending;

		public OrderBy(String column, boolean ascending) {
			this.column = column;
			this.ascending = ascending;
		}

		@Override
		public void appendSQL(StringBuilder sql) {
			// Renders as `"col" ASC` or `"col" DESC`, wrapped in the query's quote string.
			sql.append(q).append(column).append(q).append(" ").append(ascending ? "ASC" : "DESC");
		}
	}

	private class Count implements SQLClause {
		private final String column;

		public Count(String column) {
			this.column = column;
		}

		@Override
		public void appendSQL(StringBuilder sql) {
			sql.append("COUNT(");
			// "*" is left unquoted so it renders "COUNT(*)", while any other column renders as
			// `COUNT("col")`.
			if (!"*".equals(column))
				sql.append(q);
			sql.append(column);
			if (!"*".equals(column))
				sql.append(q);
			sql.append(")");
		}
	}

	/**
	 * The snippet is appended verbatim and binds nothing, so any "?" placed in it would shift the
	 * positional parameters of later clauses.
	 */
	public static class RawClause implements Clause {
		String sqlSnippet;
		public RawClause(String sqlSnippet) { this.sqlSnippet = sqlSnippet; }

		@Override
		public Param[] getParams() { return new Param[0]; }

		@Override
		public void appendSQL(StringBuilder sql) { sql.append(sqlSnippet); }
	}
}
