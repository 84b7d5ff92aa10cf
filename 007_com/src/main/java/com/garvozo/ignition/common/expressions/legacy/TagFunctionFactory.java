/*
 * Wraps another function factory and adds legacy names on top of it: lower-case aliases that
 * redirect to other function names, six date-part extractors, and, outside the edge edition, the
 * database functions and store-and-forward count functions. getFunction resolves an alias first
 * and then passes the resulting name to the superclass lookup. The constructor registers
 * everything before returning, so lookups after construction see the complete set.
 */
package com.garvozo.ignition.common.expressions.legacy;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.AbstractFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Function factory for legacy tag expressions, adding name aliases,
 * date extraction functions and database functions.
 */
public class TagFunctionFactory extends AbstractFunctionFactory {

    /**
     * Keys are lower case because getFunction lowercases the requested name before the lookup.
     * Values are passed on exactly as written, for example "getCachedRowCount".
     */
    private Map<String, String> aliases = new HashMap<String, String>();

    public TagFunctionFactory(FunctionFactory funcFactory, DBExpressionFunctionProvider dbProv) {
        super(funcFactory);
        addAliases();
        addFSQLDateFunctions();
        // On the edge edition, no database functions or cached-count functions are added.
        // addAliases likewise skips the alias that points to getCachedRowCount.
        if (!PlatformEdition.isEdge()) {
            addDBFunctions(dbProv);

            // Both count functions share dbProv and differ only in the quarantined flag.
            addFunction(DatacacheCountFunction.NORMAL_FUNCTION_NAME, "Store and Forward", new DatacacheCountFunction(dbProv, false), false);
            addFunction(DatacacheCountFunction.QUARANTINED_FUNCTION_NAME, "Store and Forward", new DatacacheCountFunction(dbProv, true), false);

        }
    }

    private void addAliases() {
        aliases.put("tolower", "lower");
        aliases.put("toupper", "upper");
        // Both date-time names map to now.
        aliases.put("currentdatetime", "now");
        aliases.put("currentutcdatetime", "now");
        aliases.put("tochar", "tostr");
        if (!PlatformEdition.isEdge()) {
            aliases.put("getcachedrowcountforconnection", "getCachedRowCount");
        }
    }

    @Override
    public Function getFunction(String name) {
        // Alias matching ignores case, so "ToLower" and "TOLOWER" both become "lower". A name with
        // no alias passes through unchanged, keeping its original case.
        String alias = aliases.get(name.toLowerCase());
        if (alias != null) {
            name = alias;
        }
        return super.getFunction(name);
    }

    protected void addFSQLDateFunctions() {
        String category = "Date and Time";
        String name = "extractDay";
        // The unit is a Calendar field constant, which each extractor later passes to
        // Calendar.get.
        int unit = Calendar.DAY_OF_MONTH;
        addFunction(name, category, new FSQLDateExtractFunction(name, unit), false);

        name = "extractHour";
        unit = Calendar.HOUR_OF_DAY;
        addFunction(name, category, new FSQLDateExtractFunction(name, unit), false);

        name = "extractMinute";
        unit = Calendar.MINUTE;
        addFunction(name, category, new FSQLDateExtractFunction(name, unit), false);

        name = "extractMonth";
        // These month values are all "off by one" from the
        //	FSQL values (Calendar.JAN = 0, FSQL.Jan = 1, etc).
        unit = Calendar.MONTH;
        addFunction(name, category, new FSQLDateExtractFunction(name, unit), false);

        name = "extractSecond";
        unit = Calendar.SECOND;
        addFunction(name, category, new FSQLDateExtractFunction(name, unit), false);

        name = "extractYear";
        unit = Calendar.YEAR;
        addFunction(name, category, new FSQLDateExtractFunction(name, unit), false);
    }

    protected void addDBFunctions(DBExpressionFunctionProvider dbProv) {
        // Each function from DBFunctions is registered under its own display name in the
        // "Database" category, so those names come from the DBFunctions classes, not from this
        // factory.
        DBFunctions dbf = new DBFunctions(dbProv);
        for (DBFunctions.DBFunction dbFunction : dbf.getFunctions()) {
            addFunction(dbFunction.getFunctionDisplayName(),
                    "Database",
                    dbFunction, false);
        }
    }

    public static class FSQLDateExtractFunction extends AbstractFunction {

        private String funcName;
        private int calUnit;

        public FSQLDateExtractFunction(String name, int calUnit) {
            this.funcName = name;
            this.calUnit = calUnit;
        }

        protected String getFunctionDisplayName() {
            return funcName;
        }

        /**
         * Execute the expression.
         *
         * @return the QualifiedValue resulting from the expression's evaluation.
         * @throws ExpressionException if an error occured during execution.
         */
        public QualifiedValue execute(Expression[] args) throws ExpressionException {

            // The check uses the argument's declared type, not the runtime value, so only
            // expressions typed as Date are accepted.
            if (args[0].getType() == Date.class) {
                QualifiedValue qualifiedValue = args[0].execute();
                Date date = (Date) qualifiedValue.getValue();
                if (date == null) {
                    // A null date gives a null result that keeps the argument's quality.
                    return new BasicQualifiedValue(null, qualifiedValue.getQuality());
                }
                // Calendar.getInstance uses the default time zone and locale, so fields such as
                // the hour and the day follow them. For example, extractMonth on a January date
                // yields 0.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return new BasicQualifiedValue(calendar.get(calUnit), qualifiedValue.getQuality());
            } else {
                // The message says 'dateExtract' whatever this function's display name is.
                throw new RuntimeException("'dateExtract' function expected a 'date' first argument, but got a " + args[0].getType());
            }
        }

        /**
         * A doc string describing the arguments
         */
        public String getArgDocString() {
            return "date";
        }

        /**
         * Get the class of the object returned from this function.
         *
         * @return the Class
         */
        public Class<?> getType() {
            return Integer.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }
    }

    /**
     * Get the current row count for a datasource. Will pass null to the database provider for the default datasource.
     */
    public static class DatacacheCountFunction extends AbstractFunction {
        public static final String NORMAL_FUNCTION_NAME = "getCachedRowCount";
        public static final String QUARANTINED_FUNCTION_NAME = "getQuarantinedRowCount";

        /**
         * Shared by both count functions the factory creates; calls go straight to it on execute.
         */
        DBExpressionFunctionProvider dbProv;
        boolean quarantined;

        public DatacacheCountFunction(DBExpressionFunctionProvider prov, boolean quarantined) {
            dbProv = prov;
            this.quarantined = quarantined;
        }

        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            String ds = null;
            if (args != null && args.length > 0) {
                // Any argument value is turned into a string. With no argument, ds stays null and
                // is passed on as the default datasource.
                ds = TypeUtilities.toString(args[0].execute().getValue());
            }
            // The quarantined flag chooses which count the provider reports for the same
            // datasource.
            return new BasicQualifiedValue(dbProv.getCachedDataCount(ds, quarantined));
        }

        public Class<?> getType() {
            return Integer.class;
        }

        protected boolean validateNumArgs(int num) {
            return num == 0 || num == 1;
        }

        public String getArgDocString() {
            return "[datasource]";
        }

        @Override
        protected String getFunctionDisplayName() {
            return quarantined ? QUARANTINED_FUNCTION_NAME : NORMAL_FUNCTION_NAME;
        }
    }
}
