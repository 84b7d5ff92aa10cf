/*
 * Builds a set of database expression functions that share one query provider and one in-memory
 * dataset cache. The query-executing function in Query mode runs a query, stores the resulting
 * dataset in the cache under a caller-chosen result name and returns its row count. The two
 * dataset-value functions later read single cells from the cache by that name, by column name or
 * by column index. This means the query must run before its result can be read. The inner classes
 * are non-static, so every function instance reaches the provider and the cache of the DBFunctions
 * that created it.
 */
package com.garvozo.ignition.common.expressions.legacy;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Factory for creating database interaction functions.
 */
public class DBFunctions {

    /**
     * Holds null when the public constructor receives null. Every function checks for this through
     * getQueryProvider.
     */
    private DBExpressionFunctionProvider executor;

    /**
     * Maps result names to the datasets produced by executeQuery. It is created only with a
     * provider, so it stays null otherwise.
     */
    Cache<String, Dataset> datasetCache;

    /**
     * Filled once by the private constructor with six functions. getFunctions hands out this same
     * list, not a copy.
     */
    List<DBFunction> functions = new ArrayList<DBFunction>();

    /**
     * Registers one executor for each QueryType, a by-name reader and a by-index reader, and the
     * connection check.
     */
    private DBFunctions() {
        functions.add(new DBExecFunction(QueryType.Query));
        functions.add(new DBExecFunction(QueryType.Scalar));
        functions.add(new DBExecFunction(QueryType.Update));
        functions.add(new DatasetValueFunction(true));
        functions.add(new DatasetValueFunction(false));
        functions.add(new IsDBConnectionAvailableFunction());
    }

    public DBFunctions(DBExpressionFunctionProvider executor) {
        this();
        // With a null provider neither the executor nor the cache is set, so executing a query
        // raises an ExpressionException and reading a dataset value returns the fallback.
        if (executor != null) {
            this.executor = executor;
            // 3600 * 12 is 43200 seconds, so a dataset is dropped twelve hours after its last put.
            // Running the same query again under the same name restarts that period.
            datasetCache = CacheBuilder.newBuilder().expireAfterWrite(3600 * 12, TimeUnit.SECONDS).build();
        }
    }

    public List<DBFunction> getFunctions() {
        return functions;
    }

    protected DBExpressionFunctionProvider getQueryProvider() {
        return executor;
    }

    /**
     * The enumerated types of queries we can execute.
     */
    public static enum QueryType {
        Query, Scalar, Update
    }

    /**
     * An generic abstract class for a db function.
     */
    public abstract class DBFunction extends AbstractFunction {
        /** Overriding abstract method, this is meant to force the setting of the function display name. */
        @Override
        public abstract String getFunctionDisplayName();

    }

    /**
     * Allows for the execution of a query which returns a data set.
     */
    public class DBExecFunction extends DBFunction {
        /**
         * Chooses the display name, the argument count, the return type and which provider method
         * execute calls.
         */
        QueryType type;

        public DBExecFunction(QueryType qType) {
            type = qType;
        }

        @Override
        public String getFunctionDisplayName() {
            switch (type) {
            case Query:
                return "executeQuery";
            case Scalar:
                return "executeScalarQuery";
            case Update:
                return "executeUpdateQuery";
            }
            // Every QueryType constant returns inside the switch. This return only completes the
            // method.
            return null;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.garvozo.ignition.common.expressions.functions.Function#execute(com
         * .garvozo.ignition.common.expressions.Expression[])
         */
        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // The evaluated arguments are read by position: the query text first, then the result
            // name or the datasource.
            QualifiedValue[] vals = executeAll(args);
            Object retVal = null;
            if (getQueryProvider() != null) {
                DBExpressionFunctionProvider prov = getQueryProvider();
                try {
                    switch (type) {
                    case Query:
                        // For Query the arguments are query, resultName and an optional
                        // datasource, so the datasource sits at index 2. For example,
                        // executeQuery(q, "r") has two arguments and passes a null datasource.
                        Dataset d = prov.executeQuery((String) vals[0].getValue(),
                                args.length > 2 ? (String) vals[2].getValue() : null);
                        // The dataset replaces any earlier one cached under the same name. The
                        // expression receives only the row count, so a three-row result yields 3.
                        datasetCache.put((String) vals[1].getValue(), d);
                        retVal = d.getRowCount();
                        break;
                    case Scalar:
                        retVal = prov.executeScalarQuery((String) vals[0].getValue(),
                                args.length > 1 ? (String) vals[1].getValue() : null);
                        break;
                    case Update:
                        retVal = prov.executeUpdateQuery((String) vals[0].getValue(),
                                args.length > 1 ? (String) vals[1].getValue() : null);
                        break;
                    }
                } catch (SQLException e) {
                    // Only the localized message of the SQL error is carried into the
                    // ExpressionException.
                    throw new ExpressionException(e.getLocalizedMessage());
                }
                return new BasicQualifiedValue(retVal);
            } else
                throw new ExpressionException(
                        "Cannot execute database query, the database connection is not set. Please verify that the default database connection is set for your project and/or SQLTags provider.");
        }

        /*
         * (non-Javadoc)
         *
         * @see com.garvozo.ignition.common.expressions.functions.Function#getArgDocString()
         */
        @Override
        public String getArgDocString() {
            if (type == QueryType.Query)
                return "query, resultName, [datasource]";
            return "query, [datasource]";
        }

        /*
         * (non-Javadoc)
         *
         * @see com.garvozo.ignition.common.expressions.functions.Function#getType()
         */
        @Override
        public Class<?> getType() {
            // A scalar query can yield any type, while the row count and the update count are
            // integers.
            if (type == QueryType.Scalar)
                return Object.class;
            return Integer.class;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.garvozo.ignition.common.expressions.functions.AbstractFunction#validateNumArgs(int)
         */
        @Override
        protected boolean validateNumArgs(int num) {
            // Query needs 2 or 3 arguments and the other types need 1 or 2. For example, req = 2
            // gives the accepted range 2..3.
            int req = 1;
            if (type == QueryType.Query)
                req = 2;
            return (num >= req && num <= req + 1) ? true : false;
        }

    }

    /**
     * Reads one cell from a dataset that an earlier executeQuery cached. The arguments are
     * datasetName, row, column and fallback.
     */
    public class DatasetValueFunction extends DBFunction {

        /**
         * When true, the third argument is a column name. Otherwise it is a zero-based column
         * index.
         */
        private boolean byName = false;

        public DatasetValueFunction(boolean byName) {
            this.byName = byName;
        }

        @Override
        public String getFunctionDisplayName() {
            return byName ? "getDatasetValueByName" : "getDatasetValueByIndex";
        }

        /*
         * (non-Javadoc)
         *
         * @see com.garvozo.ignition.common.expressions.functions.Function#execute(com
         * .garvozo.ignition.common.expressions.Expression[])
         */
        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue[] vals = executeAll(args);

            String dsName = (String) vals[0].getValue();
            // With no provider the cache is null, so the lookup yields null and the fallback is
            // returned.
            Dataset ds = datasetCache != null ? datasetCache.getIfPresent(dsName) : null;

            // The row must evaluate to an Integer. A null value fails when it is unboxed.
            int row = (Integer) vals[1].getValue();

            // The result's quality combines the qualities of all four arguments, including the
            // fallback.
            Quality qual = DataQuality.worstOfAll(vals[0].getQuality(), vals[1].getQuality(), vals[2].getQuality(),
                    vals[3].getQuality());

            // A missing or expired dataset, or a row at or past the row count, returns the
            // fallback argument unchanged with its own quality. For example, row 3 of a 3-row
            // dataset returns the fallback.
            if (ds == null || ds.getRowCount() <= row) {
                return vals[3];
            }

            if (byName) {
                return new BasicQualifiedValue(ds.getValueAt(row, (String) vals[2].getValue()), qual);
            } else {
                return new BasicQualifiedValue(ds.getValueAt(row, ((Integer) vals[2].getValue()).intValue()), qual);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see com.garvozo.ignition.common.expressions.functions.Function#getArgDocString()
         */
        @Override
        public String getArgDocString() {
            return String.format("datasetName, row, column, fallback");
        }

        /*
         * (non-Javadoc)
         *
         * @see com.garvozo.ignition.common.expressions.functions.Function#getType()
         */
        @Override
        public Class<?> getType() {
            return Object.class;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.garvozo.ignition.common.expressions.functions.AbstractFunction#validateNumArgs(int)
         */
        @Override
        protected boolean validateNumArgs(int num) {
            // All four arguments are required, including the fallback.
            return num == 4;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.garvozo.ignition.common.expressions.functions.AbstractFunction#validateArgType(int,
         * java.lang.Class)
         */
        @Override
        protected boolean validateArgType(int argNum, Class<?> type) {
            // Argument 0 must be a String and argument 1 an Integer. Argument 2 depends on byName,
            // and the fallback (argument 3) may be of any type.
            switch (argNum) {
            case 0:
                return type == String.class;
            case 1:
                return type == Integer.class;
            case 2:
                if (byName)
                    return type == String.class;
                else
                    return type == Integer.class;
            }
            return true;
        }

    }

    /**
     * Asks the provider whether a datasource can be reached and returns the answer as a Boolean
     * tag value.
     */
    public class IsDBConnectionAvailableFunction extends DBFunction {

        @Override
        public TagValue execute(Expression[] args) throws ExpressionException {
            // With no argument, ds stays null and the provider receives null as the datasource.
            String ds = null;
            if (args != null && args.length > 0) {
                // The argument value is converted to a string with TypeUtilities.toString.
                ds = TypeUtilities.toString(args[0].execute().getValue());
            }

            // Without a provider no connection can be available, so false is returned.
            if (getQueryProvider() == null) {
                return new BasicTagValue(Boolean.FALSE);
            }
            return new BasicTagValue(Boolean.valueOf(getQueryProvider().isConnectionAvailable(ds)));
        }

        @Override
        protected boolean validateNumArgs(int num) {
            // Accepts either no argument or a single datasource argument.
            return (num == 0 || num == 1) ? true : false;
        }

        @Override
        protected boolean validateArgType(int argNum, Class<?> type) {
            // The only possible argument, the datasource, must be a String.
            return type == String.class;
        }

        @Override
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        public String getArgDocString() {
            return "[datasource]";
        }

        @Override
        public String getFunctionDisplayName() {
            return "isDBConnectionAvailable";
        }
    }
}
