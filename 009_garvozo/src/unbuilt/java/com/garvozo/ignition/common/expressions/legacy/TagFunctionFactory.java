package com.garvozo.ignition.common.expressions.legacy;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.AbstractFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A function factory that adds in common legacy functions on top of what the FunctionFactory provides, such as
 * function aliases, database functions, store and forward counts, hasChanged and date extraction functions.
 */
public class TagFunctionFactory extends AbstractFunctionFactory {

    /** The aliases that exist for other functions. */
    private Map<String, String> aliases = new HashMap<String, String>();

    /**
     * The constructor registers its aliases first, then the database, store-and-forward,
     * hasChanged and date functions.
     */
    public TagFunctionFactory(FunctionFactory funcFactory, DBExpressionFunctionProvider dbProv) {
        super(funcFactory);
        // populate the alias table.
        addAliases();

        // dbProv may be null. The database functions are still registered, but executing a query
        // then raises an ExpressionException.
        addDBFunctions(dbProv);
        addFunction(DatacacheCountFunction.NORMAL_FUNCTION_NAME, "Store and Forward", new DatacacheCountFunction(
                dbProv, false));
        addFunction(DatacacheCountFunction.QUARANTINED_FUNCTION_NAME, "Store and Forward", new DatacacheCountFunction(
                dbProv, true));
        addFunction(HasChangedFunction.FUNCTION_NAME, "Logic", new HasChangedFunction());
        addFSQLDateFunctions();
    }

    /**
     * add alias references to the alias table.
     */
    private void addAliases() {
        // Alias keys are lower-case because getFunction lower-cases the requested name before
        // looking it up.
        aliases.put("tolower", "lower");
        aliases.put("toupper", "upper");
        // Both current-time aliases map to now, so currentutcdatetime returns the same value as
        // now.
        aliases.put("currentdatetime", "now");
        aliases.put("currentutcdatetime", "now");
        aliases.put("tochar", "tostr");
        aliases.put("getcachedrowcountforconnection", DatacacheCountFunction.NORMAL_FUNCTION_NAME);
    }

    @Override
    public Function getFunction(String name) {
        // Only the alias lookup ignores case. Names that are not aliases reach the parent lookup
        // unchanged.
        String alias = aliases.get(name.toLowerCase());
        if (alias != null) {
            name = alias;
        }
        return super.getFunction(name);
    }

    /**
     * Add functions that parse and extract components from Date object.
     */
    protected void addFSQLDateFunctions() {
        String category = "Date and Time";

        String name;
        int unit;

        name = "extractDay";
        unit = Calendar.DAY_OF_MONTH;
        this.addFunction(name, category, new FSQLDateExtractFunction(name, unit), false);

        name = "extractHour";
        unit = Calendar.HOUR_OF_DAY;
        this.addFunction(name, category, new FSQLDateExtractFunction(name, unit), false);

        name = "extractMinute";
        unit = Calendar.MINUTE;
        this.addFunction(name, category, new FSQLDateExtractFunction(name, unit), false);

        name = "extractMonth";
        // Calendar.MONTH starts at zero, so extractMonth returns 0 for January and 11 for
        // December.
        unit = Calendar.MONTH;
        this.addFunction(name, category, new FSQLDateExtractFunction(name, unit), false);

        name = "extractSecond";
        unit = Calendar.SECOND;
        this.addFunction(name, category, new FSQLDateExtractFunction(name, unit), false);

        name = "extractYear";
        unit = Calendar.YEAR;
        this.addFunction(name, category, new FSQLDateExtractFunction(name, unit), false);
    }

    /**
     * Add the database functions.
     */
    protected void addDBFunctions(DBExpressionFunctionProvider dbProv) {
        DBFunctions dbf = new DBFunctions(dbProv);
        for (DBFunctions.DBFunction f : dbf.getFunctions()) {
            addFunction(f.getFunctionDisplayName(), "Database", f, true);
        }
    }

    /**
     * A function that extracts a unit from a Date object. Given the name of a function and a Calendar field, returns the
     * portion of the date corresponding to that field.
     *
     */
    public static class FSQLDateExtractFunction extends AbstractFunction {
        private String funcName;
        private int calUnit;

        /**
         * Creates a new FSQLDateExtractFunction with the given name and calendar unit. Valid {@code calUnit} values are
         * the static int fields of {@link Calendar}.
         *
         * @param name
         *            a name for the function
         * @param calUnit
         *            a calendar unit that the function will return on a {@link Date}
         * @see Calendar#YEAR
         * @see Calendar#MONTH
         * @see Calendar#DAY_OF_MONTH
         * @see Calendar#HOUR_OF_DAY
         * @see Calendar#MINUTE
         * @see Calendar#SECOND
         * @see Calendar
         */
        public FSQLDateExtractFunction(String name, int calUnit) {
            this.funcName = name;
            this.calUnit = calUnit;
        }

        @Override
        protected String getFunctionDisplayName() {
            return funcName;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // The check uses the declared type of the argument, not its runtime value. A null date
            // gives a null value with the argument's quality.
            if (args[0].getType() == Date.class) {
                QualifiedValue qv1 = args[0].execute();
                Date date = (Date) qv1.getValue();
                if (date == null) {
                    return new BasicQualifiedValue(null, qv1.getQuality());
                }

                // The calendar uses the default time zone, so extractHour and extractDay depend on
                // where the code runs.
                Calendar c = Calendar.getInstance();
                c.setTime(date);

                return new BasicQualifiedValue(Integer.valueOf(c.get(calUnit)), qv1.getQuality());
            } else {
                throw new RuntimeException("'dateExtract' function expected a 'date' first argument, but got a "
                        + args[0].getType());
            }
        }

        @Override
        public String getArgDocString() {
            return "date";
        }

        @Override
        public Class<?> getType() {
            return Integer.class;
        }

        @Override
        protected boolean validateArgType(int argNum, Class<?> type) {
            return type == Date.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }
    }

    /**
     * Implements the getCachedRowCount and getQuarantinedRowCount functions
     *
     */
    public static class DatacacheCountFunction extends AbstractFunction {
        public static final String NORMAL_FUNCTION_NAME = "getCachedRowCount";
        public static final String QUARANTINED_FUNCTION_NAME = "getQuarantinedRowCount";

        DBExpressionFunctionProvider dbProv;
        boolean quarantined;

        /**
         * Instantiate the function
         * @param prov Interface for getting the cached data count
         * @param quarantined Whether this function should get the quarantined count or non-quarantined count
         */
        public DatacacheCountFunction(DBExpressionFunctionProvider prov, boolean quarantined) {
            super();
            dbProv = prov;
            this.quarantined = quarantined;
        }

        @Override
        public TagValue execute(Expression[] args) throws ExpressionException {
            String ds = null;
            if (args != null && args.length > 0) {
                ds = TypeUtilities.toString(args[0].execute().getValue());
            }
            // Throws a NullPointerException if the factory was built with a null provider.
            return new BasicTagValue(Integer.valueOf(dbProv.getCachedDataCount(ds, quarantined)));

        }

        @Override
        public Class<?> getType() {
            return Integer.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return (num == 0 || num == 1) ? true : false;
        }

        @Override
        protected boolean validateArgType(int argNum, Class<?> type) {
            return type == String.class;
        }

        @Override
        public String getArgDocString() {
            return "[datasource]";
        }

        @Override
        protected String getFunctionDisplayName() {
            return quarantined ? QUARANTINED_FUNCTION_NAME : NORMAL_FUNCTION_NAME;
        }

    }
}
