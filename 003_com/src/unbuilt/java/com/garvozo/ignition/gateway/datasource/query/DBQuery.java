/*
 * Builds a SELECT statement from column, table, where, group-by and order-by parts and runs it as
 * a PreparedStatement. Builder calls fill the lists and return this. getSql renders the lists in a
 * fixed order, and getParams walks the where clauses in that same order to collect the values for
 * each ? placeholder. The execute overloads prepare the SQL, bind those params through each
 * Param's SQLType, and pass every result row to a row list, a StreamingHandler, or a RowToObject.
 * The current table alias is captured by each column, table and operator when it is created, not
 * when SQL is rendered.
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

import javax.annotation.Nullable;

public class DBQuery {

    /**
     * Ready-made row mappers that read only the first result column of each row.
     */
    public static final RowToObject<String> TO_STRING = (rowIndex, rs) -> rs.getString(1);
    public static final RowToObject<Integer> TO_INT = (rowIndex, rs) -> rs.getInt(1);

    /**
     * Quote text written on both sides of column names in SELECT, ORDER BY and operator output. A
     * null from the constructor becomes "", which leaves names unquoted.
     */
    private String q;
    /**
     * Captured by each column, table and operator at creation time, so it must be set before the
     * add or operator call it should apply to. Later changes do not touch parts already added.
     */
    private String alias = null;

    private List<Column> returnColumns;
    private List<Table> tables;
    private List<Clause> whereClauses;
    private List<String> groupByColumns;
    private List<OrderBy> orderByClauses;
    /**
     * Stays null under the one-argument constructor. It then matches no vendor checks, so SQLite
     * date remapping is off and flag tests use the & operator.
     */
    private DatabaseVendor vendor;

    public DBQuery(@Nullable String q) {
        this.q = q == null ? "" : q;

        returnColumns = new ArrayList<>();
        tables = new ArrayList<>();
        whereClauses = new ArrayList<>();
        groupByColumns = new ArrayList<>();
        orderByClauses = new ArrayList<>();
    }

    public DBQuery(String q, DatabaseVendor vendor) {
        this(q);
        this.vendor = vendor;
    }

    /**
     * Returns the quote text given to the constructor, "" when that was null.
     */
    public String getQuoteChar() {
        return q;
    }

    public DBQuery setCurrentTableAlias(String value) {
        this.alias = value;
        return this;
    }

    public List<List<Object>> execute(Connection con) throws SQLException {
        return execute(con, true);
    }

    /**
     * Each row is read by position: return column i is read from result column i + 1 with that
     * column's SQLType. The result set order must therefore match the order of the addReturnColumn
     * calls.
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
     * Execute this query on the given connection, reading the results one-at-a-time into the given functor.
     * It is strongly recommended that you use this method as a functional operation on read large data.
     * This avoids having to hold all data in memory at the same time.
     *
     * @param con                    the connection on which to execute this query.
     * @param closeConnectionAfter   whether or not this connection should be closed after execution
     * @param handler                the {@link StreamingHandler} that the ResultSet iterates into
     * @throws SQLException if an exception occurs during query execution
     */
    public void execute(Connection con, boolean closeConnectionAfter, StreamingHandler handler) throws SQLException {
        // Prepared statement and result set are both closed by try-with-resources, even when
        // binding or the handler throws.
        try (PreparedStatement stmt = con.prepareStatement(getSql())) {
            int paramIdx = 1;
            // Params arrive in the same order as the ? marks in getSql, so the running 1-based
            // index lines each value up with its placeholder.
            for (Param param : getParams()) {
                param.getSqlType().setParam(stmt, paramIdx++, param.getValue());
            }

            try (ResultSet rs = stmt.executeQuery()) {
                // The row counter starts at 0 and counts the rows passed to the handler; it is
                // separate from JDBC's 1-based cursor position.
                for (int row = 0; rs.next(); row++) {
                    handler.onRow(row, rs);
                }
            }

        } finally {
            // Runs after success or failure, so a true flag always gives up the connection, even
            // when the query throws.
            if (closeConnectionAfter) {
                DBUtilities.close(con);
            }
        }
    }

    /**
     * Execute this query on the given connection using the given functor to transform each ResultSet.
     *
     * @param con                    the connection on which to execute this query.
     * @param closeConnectionAfter   whether or not this connection should be closed after execution
     * @param handler                a {@link RowToObject} to turn the ResultSet into a desired data type
     * @param <T>                    the type that should result from this query
     * @return the data obtained by iterating the given functor over the ResultSet
     * @throws SQLException iff the underlying query throws an exception
     */
    public <T> List<T> execute(Connection con, boolean closeConnectionAfter, RowToObject<T> handler) throws SQLException {
        // Declared outside the try so the finally block can close it. It is still null if
        // prepareStatement throws.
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

            // The handler is called once per row, with indexes 0, 1, 2 and so on. Its results are
            // kept in row order.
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
     * A null column name is ignored and nothing is added. The type stored here is what
     * findColumnType later returns for operators on this column.
     */
    public DBQuery addReturnColumn(String column, SQLType type) {
        if (column != null) {
            if (vendor == DatabaseVendor.SQLITE && type == SQLType.DATE) {
                // SQLite's dates are deserialized as longs
                returnColumns.add(new ColumnImpl(alias, column, SQLType.BIGINT));
            } else {
                returnColumns.add(new ColumnImpl(alias, column, type));
            }
        }
        return this;
    }

    public DBQuery addTable(String tableName) {
        if (tableName != null) {
            tables.add(new RegularTable(tableName, alias));
        }
        return this;
    }

    /**
     * The join is only added when both table names and the ON expression are non-null. The aliases
     * may be null and are then left out.
     */
    public DBQuery addTableJoin(String table1, String table1Alias, String table2, String table2Alias, String expr) {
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

    public List<Clause> getWhereClauses() {
        return whereClauses;
    }

    /**
     * Non-null clauses are grouped into one OR clause that is added as a single AND-ed where item.
     * If every argument is null, nothing is added, so no empty "()" is rendered.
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
     * Add a group by column.
     *
     * @param column The raw column name, without quoting or an associated table (all group by columns must be defined
     *               in the return column set)
     * @return the DBQuery instance.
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
     * A null value switches the param type to NULL, so SQLType.setParam binds it with
     * setNull(Types.NULL). A null column name gives a null Operator, which addWhereClause then
     * ignores.
     */
    private Operator getOperator(String column, String operator, Object value, SQLType type) {
        if (column != null) {
            Operator op = new Operator(alias, column, operator, value, value == null ? SQLType.NULL : type);
            return op;
        }
        return null;
    }

    /**
     * Looks up the type by exact, case-sensitive name among return columns and returns the first
     * match. For a SQLite DATE column this gives BIGINT.
     */
    private SQLType findColumnType(String colName) {
        for (Column column : returnColumns) {
            if (column.getName().equals(colName)) {
                return column.getType();
            }
        }
        throw new IllegalArgumentException("Column \"" + colName + "\" not defined as a return column. Must specify type manually.");
    }

    /**
     * The short operator overloads depend on the column having been added with addReturnColumn
     * first. Otherwise findColumnType throws.
     */
    public Operator equal(String column, Object value) {
        return equal(column, value, findColumnType(column));
    }

    public Operator equal(String column, Object value, SQLType type) {
        return getOperator(column, "=", value, type);
    }

    public Operator notequal(String column, Object value) {
        return notequal(column, value, findColumnType(column));
    }

    public Operator notequal(String column, Object value, SQLType type) {
        return getOperator(column, "!=", value, type);
    }

    public Operator gt(String column, Object value) {
        return gt(column, value, findColumnType(column));
    }

    public Operator gt(String column, Object value, SQLType type) {
        return getOperator(column, ">", value, type);
    }

    public Operator ge(String column, Object value) {
        return ge(column, value, findColumnType(column));
    }

    public Operator ge(String column, Object value, SQLType type) {
        return getOperator(column, ">=", value, type);
    }

    public Operator lt(String column, Object value) {
        return lt(column, value, findColumnType(column));
    }

    public Operator lt(String column, Object value, SQLType type) {
        return getOperator(column, "<", value, type);
    }

    public Operator le(String column, Object value) {
        return le(column, value, findColumnType(column));
    }

    public Operator le(String column, Object value, SQLType type) {
        return getOperator(column, "<=", value, type);
    }

    public Operator hasFlag(String column, Object value) {
        return hasFlag(column, value, findColumnType(column));
    }

    public Operator hasFlag(String column, Object value, SQLType type) {
        return getOperator(column, "FLAG", value, type);
    }

    public Operator notFlag(String column, Object value) {
        return notFlag(column, value, findColumnType(column));
    }

    public Operator notFlag(String column, Object value, SQLType type) {
        return getOperator(column, "NOTFLAG", value, type);
    }

    public Operator like(String column, Object value) {
        return like(column, value, findColumnType(column));
    }

    public Operator like(String column, Object value, SQLType type) {
        return getOperator(column, "LIKE", value, type);
    }

    /**
     * The null value leads getOperator to type NULL. The null type passed here is never read, and
     * no param is produced.
     */
    public Operator isnull(String column) {
        return getOperator(column, "IS NULL", null, null);
    }

    public Operator isnotnull(String column) {
        return getOperator(column, "IS NOT NULL", null, null);
    }

    /**
     * Parts are written in fixed SQL order whatever the order of the builder calls. For example,
     * column "id" with quote "\"", table "t" and one equal clause give SELECT "id" FROM t WHERE
     * "id" = ?.
     */
    public String getSql() {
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
        // Top-level where clauses are joined with AND, and OR groups bring their own parentheses.
        if (!whereClauses.isEmpty()) {
            sb.append(" WHERE ");
            for (int i = 0; i < whereClauses.size(); i++) {
                whereClauses.get(i).appendSQL(sb);
                if (i < whereClauses.size() - 1) {
                    sb.append(" AND ");
                }
            }
        }
        // Group-by names are written raw, without the quote text or a table alias.
        if (!groupByColumns.isEmpty()) {
            sb.append(" GROUP BY ");
            for (int i = 0; i < groupByColumns.size(); i++) {
                sb.append(groupByColumns.get(i));
                if (i < groupByColumns.size() - 1) {
                    sb.append(", ");
                }
            }
        }
        if (!orderByClauses.isEmpty()) {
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
     * Flattens params from each where clause in list order, with nested groups already flattened
     * recursively. This matches the left-to-right order of ? marks written by getSql.
     */
    public Param[] getParams() {
        List<Param> objs = new ArrayList<>();
        for (Clause c : whereClauses) {
            Param[] arr = c.getParams();
            if (arr != null && arr.length > 0) {
                objs.addAll(Arrays.asList(arr));
            }
        }

        return objs.toArray(new Param[0]);
    }

    /**
     * Writes the snippet as given, with no quoting, and adds no params, so the snippet must not
     * contain ? placeholders.
     */
    public static class RawClause implements Clause {
        String sqlSnippet;

        public RawClause(String sqlSnippet) {
            this.sqlSnippet = sqlSnippet;
        }

        @Override
        public Param[] getParams() {
            return new Param[0];
        }

        @Override
        public void appendSQL(StringBuilder sql) {
            sql.append(sqlSnippet);
        }
    }

    public static class OrClause extends BooleanGroupedClause {

        /**
         * As in addOrWhereClause, null entries are skipped.
         */
        public OrClause(Clause... clauses) {
            super("OR");
            if (clauses != null) {
                for (Clause c : clauses) {
                    add(c);
                }
            }
        }
    }

    public static class AndClause extends BooleanGroupedClause {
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
     * One bound value together with the SQLType used to bind it. toString shows only the value.
     */
    public static class Param {
        private Object value;
        private SQLType sqlType;

        /**
         * @param value
         * The actual parameterized value to be inserted into the query.
         * @param sqlType
         * The java.sql.Types type to be used when placing the value into a PreparedStatement.
         */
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

    public interface Column extends SQLClause {
        String getName();

        SQLType getType();
    }

    public interface Clause extends SQLClause {
        Param[] getParams();
    }

    /**
     * Inner class, so it reads the owning query's quote text when rendered, rather than a copy of
     * it.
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
            if (tableAlias != null) {
                sb.append(tableAlias).append(".");
            }
            // Example: alias "t", quote "\"" and name "id" give t."id". The alias itself is not
            // quoted.
            sb.append(q).append(name).append(q);
        }
    }

    /**
     * Renders its children joined by the operator and wrapped in parentheses, so it nests safely
     * inside an outer AND list. With no children it renders "()".
     */
    private static class BooleanGroupedClause implements Clause {
        protected List<Clause> clauses = new ArrayList<>();
        String booleanOperator;

        public BooleanGroupedClause(String booleanOperator) {
            this.booleanOperator = booleanOperator;
        }

        public void add(Clause c) {
            if (c != null) {
                clauses.add(c);
            }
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
                if (arr != null && arr.length > 0) {
                    objs.addAll(Arrays.asList(arr));
                }
            }
            return objs.toArray(new Param[0]);
        }
    }

    /**
     * No members of its own; it only gives tables the single appendSQL method of SQLClause.
     */
    @FunctionalInterface
    private interface Table extends SQLClause {
    }

    private static class RegularTable implements Table {
        private String name;
        private String alias;

        public RegularTable(String name, String alias) {
            this.name = name;
            this.alias = alias;
        }

        @Override
        public void appendSQL(StringBuilder sql) {
            sql.append(name);
            if (alias != null) {
                sql.append(" ").append(alias);
            }
        }
    }

    private static class JoinTable implements Table {
        private String table1;
        private String table1Alias;

        private String table2;
        private String table2Alias;

        private String expr;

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
            if (table1Alias != null) {
                sql.append(" ").append(table1Alias);
            }
            // Always a LEFT JOIN, and the ON expression is appended raw.
            sql.append(" LEFT JOIN ").append(table2);
            if (table2Alias != null) {
                sql.append(" ").append(table2Alias);
            }
            sql.append(" ON ").append(expr);
        }
    }

    private class OrderBy implements SQLClause {
        private String column;
        private boolean ascending;

        public OrderBy(String column, boolean ascending) {
            this.column = column;
            this.ascending = ascending;
        }

        @Override
        public void appendSQL(StringBuilder sql) {
            // Example: column "ts" with quote "\"" and ascending false give "ts" DESC. No table
            // alias is added.
            sql.append(q).append(column).append(q).append(" ").append(ascending ? "ASC" : "DESC");
        }
    }

    /**
     * Inner class, so quote text and vendor are read from the owning query each time appendSQL
     * runs.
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

        private String alias;
        private String column;
        private String op;
        private Object value;
        private SQLType type;

        public Operator(String alias, String column, String operator, Object value, SQLType type) {
            this.alias = alias;
            this.column = column;
            this.op = operator;
            this.value = value;
            this.type = type;
        }

        @Override
        public void appendSQL(StringBuilder sql) {
            // Flag tests need a bitwise AND. DB2, Firebird and Oracle get a function call, and
            // other vendors get the & operator.
            boolean flags = FLAG.equals(op) || NOTFLAG.equals(op);
            boolean usesFunction = vendorUsesFunction();
            if (flags && usesFunction) {
                sql.append(getVendorFunction()).append("(");
            }
            if (alias != null) {
                sql.append(alias).append(".");
            }
            // Example with quote "\"", alias "t", column "m": Oracle hasFlag gives BITAND(t."m",
            // ?) > 0, while a null vendor gives t."m" & ? > 0. notFlag writes = 0 instead of > 0.
            if (flags) {
                sql.append(q).append(column).append(q);
                sql.append(usesFunction ? ", ?) " : " & ? ");
                sql.append(FLAG.equals(op) ? ">" : "=").append(" 0");
            } else if (ISNULL.equals(op) || ISNOTNULL.equals(op)) {
                sql.append(q).append(column).append(q).append(" ").append(op);
            } else {
                // Every other operator text is written between the column and one ? placeholder. A
                // null value is bound as NULL, so an equal on null renders col = ?.
                sql.append(q).append(column).append(q).append(" ").append(op).append(" ?");
            }
        }

        private boolean vendorUsesFunction() {
            return DatabaseVendor.DB2.equals(vendor)
                    || DatabaseVendor.FIREBIRD.equals(vendor)
                    || DatabaseVendor.ORACLE.equals(vendor);
        }

        /**
         * Firebird gets BIN_AND; DB2 and Oracle, the only other vendors sent here, get BITAND.
         */
        private String getVendorFunction() {
            String functionName;
            if (vendor == DatabaseVendor.FIREBIRD) {
                functionName = "BIN_AND";
            } else {
                functionName = "BITAND";
            }
            return functionName;
        }

        @Override
        public Param[] getParams() {
            // IS NULL and IS NOT NULL write no placeholder, so they add no param. Every other
            // operator adds exactly one, keeping the counts in step with getSql.
            return ISNULL.equals(op) || ISNOTNULL.equals(op) ? new Param[0] : new Param[]{new Param(value, type)};
        }
    }

    /**
     * Shared by columns, tables, clauses and order-by entries. Each one appends its own SQL
     * fragment to the builder that getSql passes in.
     */
    @FunctionalInterface
    public interface SQLClause {
        void appendSQL(StringBuilder sb);
    }

    /**
     * A functor for handling streaming ResultSet responses for {@link DBQuery}
     */
    @FunctionalInterface
    public interface StreamingHandler {

        /**
         * Perform an action on the ResultSet row. This can throw a SQLException in its implementation, or elsewhere in
         * the handler.
         * @param rowIndex the arbitrary row index, for use in uniquely identifying or creating objects
         * @param rs the ResultSet to be iterated
         */
        void onRow(int rowIndex, ResultSet rs) throws SQLException;
    }

    /**
     * A utility functor interface for converting a single row ResultSet into a single object.
     *
     * It should be noted that this doesn't exactly match the form of {@link StreamingHandler}.
     */
    @FunctionalInterface
    public interface RowToObject<T> {

        /**
         * Read that current row of the ResultSet into an instance of type T.
         * @param rowIndex the arbitrary row index, for use in uniquely identifying or creating objects
         * @param rs the ResultSet to be iterated
         * @return an object of type T that has the data of the current row
         */
        T createObject(int rowIndex, ResultSet rs) throws SQLException;
    }
}
