/*
 * Builds the expression functions that reach a database through a DBExpressionFunctionProvider:
 * three query runners, two dataset readers and a connection check. The private constructor fills
 * the function list, and the public one then stores the provider, which the inner classes read
 * through getQueryProvider each time they run. executeQuery keeps its Dataset in a static cache
 * under a caller-chosen result name and returns only the row count. getDatasetValueByName and
 * getDatasetValueByIndex later read cells from that cache by the same name. Because the cache is
 * static, every DBFunctions instance shares those named results.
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
import com.garvozo.ignition.common.model.values.QualityCode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Database-related functions
 */
public class DBFunctions {
   
	/**
	 * Read by every inner function at run time; stays null when the public constructor is given
	 * null.
	 */
	private DBExpressionFunctionProvider executor;

    /**
     * Shared by all instances. An entry is dropped 12 * 60 * 60 = 43200 seconds (twelve hours)
     * after it was written. Putting the same result name again replaces the older dataset and
     * restarts that time.
     */
    private static final Cache<String, Dataset> DATASET_CACHE = CacheBuilder
            .newBuilder()
            .expireAfterWrite(12 * 60 * 60, TimeUnit.SECONDS)
            .build();

	
	/**
	 * Returned as is by getFunctions, so callers get this list itself.
	 */
	List<DBFunction> functions = new ArrayList<DBFunction>();
	
	/**
	 * Creates one function object per display name. The two DatasetValueFunction entries differ
	 * only in whether the column argument is read as a name or as an index.
	 */
	private DBFunctions() {
		functions.add(new DBExecFunction(QueryType.Query));
		functions.add(new DBExecFunction(QueryType.Scalar));
		functions.add(new DBExecFunction(QueryType.Update));
		functions.add(new DatasetValueFunction(true));
		functions.add(new DatasetValueFunction(false));
		functions.add(new IsDBConnectionAvailableFunction());
	}
	
    /**
     * A null provider leaves executor null, so the query functions throw an ExpressionException
     * and isDBConnectionAvailable returns false when they run.
     */
    public DBFunctions(DBExpressionFunctionProvider executor) {
        // Runs the private constructor first so the list is filled. The inner functions only read
        // executor when they execute, so setting it afterwards is enough.
        this();
        if (executor != null) {
            this.executor = executor;
        }
    }

    public List<DBFunction> getFunctions() {
        return functions;
    }
	
	protected DBExpressionFunctionProvider getQueryProvider() {
	    return executor;
	}
	
	/**
	 * Non-static inner class, so each function uses the provider of the DBFunctions instance that
	 * created it.
	 */
	public abstract class DBFunction extends AbstractFunction {

		public DBFunction() {
		}
		
	    /**
	     * Get the display name of the function. This method should be overriden
	     * to provide the real name of the function.
	     *
	     * @return the display name
	     */
	    @Override
        public abstract String getFunctionDisplayName();
	}
	
	/**
	 * Selects which provider method a DBExecFunction calls, and with it the display name, argument
	 * count and return type.
	 */
	public static enum QueryType {
	    Query, Scalar, Update;
	}
    
	public class DBExecFunction extends DBFunction {
	    QueryType type;
	    
	    public DBExecFunction(QueryType qType) {
	        super();
	        this.type = qType;
	    }
	    
	    @Override
        public String getFunctionDisplayName() {
	        switch(type) {
                case Query:
                    return "executeQuery";
                case Scalar:
                    return "executeScalarQuery";
                case Update:
                    return "executeUpdateQuery";
                default:
                    return null;
	        }
	    }
	
        @Override
        public QualifiedValue execute(Expression[] args)
            throws ExpressionException {

            // All arguments are evaluated before the provider check, so they run even when the
            // call then throws for lack of a provider.
            QualifiedValue[] vals = this.executeAll(args);
            Object retVal = null;
            
            if( getQueryProvider() != null ) {
                DBExpressionFunctionProvider prov = getQueryProvider();

                try {
                switch( type ) {
                    case Query:
                        // For Query the optional datasource is the third argument, because the
                        // second is the result name. With only two arguments, null is passed as
                        // the datasource.
                        Dataset dataset = prov.executeQuery((String)vals[0].getValue(), args.length > 2 ? (String)vals[2].getValue() : null);
                        // The dataset is cached under the result name and only its row count is
                        // returned. For example, a query returning 5 rows stored as "r" yields 5,
                        // and getDatasetValueByIndex("r", 0, 1, x) can then read row 0, column 1.
                        DATASET_CACHE.put((String)vals[1].getValue(), dataset);
                        retVal = dataset.getRowCount();
                        break;
                    case Scalar:
                        // Scalar and Update take the datasource as the second argument instead.
                        retVal = prov.executeScalarQuery((String)vals[0].getValue(), args.length > 1 ? (String)vals[1].getValue() : null);
                        break;
                    case Update:
                        retVal =  prov.executeUpdateQuery((String)vals[0].getValue(), args.length > 1 ? (String)vals[1].getValue() : null);
                        break;
                    default:
                        throw new IllegalStateException("Unknown enum value: " + type);
                }
                } catch(SQLException sqlException) {
                    // SQL errors surface as ExpressionExceptions carrying only the localized
                    // message.
                    throw new ExpressionException(sqlException.getLocalizedMessage());
                }
                
                return new BasicQualifiedValue(retVal);
            }
            
            throw new ExpressionException("Cannot execute database query, the database connection is not set. Please verify that the default database connection is set for your project and/or Tag provider.");
        }

        @Override
        public String getArgDocString() {
            if( type == QueryType.Query) {
                return "query, resultName, [datasource]";
            }
            return "query, [datasource]";
        }

        /**
         * A scalar query may return any type. Query returns a row count, and Update is declared as
         * Integer too.
         */
        @Override
        public Class<?> getType() {
            if( type == QueryType.Scalar) {
                return Object.class;
            }
            return Integer.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            // Query needs a query and a result name (2), the others only a query (1). Each may add
            // one datasource, so Query accepts 2 or 3 arguments and the others 1 or 2.
            int req = 1;
            if( type == QueryType.Query) {
                req = 2;
            }
            
            return num >= req && num <= req + 1;
        }
	}

	public class DatasetValueFunction extends DBFunction {
	    private boolean byName = false;
	    
	    public DatasetValueFunction(boolean byName) {
	        super();
	        this.byName = byName;
	    }
	    
	    @Override
        public String getFunctionDisplayName() {
	        return byName ? "getDatasetValueByName" : "getDatasetValueByIndex";
	    }
	
        @Override
        public QualifiedValue execute(Expression[] args)
            throws ExpressionException {

            QualifiedValue[] vals = this.executeAll(args);
            String dsName = (String)vals[0].getValue();
            // An unknown or expired name gives null here and leads to the fallback.
            Dataset ds = DATASET_CACHE.getIfPresent(dsName);
            int row = TypeUtilities.toInteger(vals[1].getValue());
            // The result's quality is the worst of all four arguments, including the fallback,
            // even when a cell is found.
            QualityCode qual = QualityCode.worstOfAll(vals[0].getQuality(), vals[1].getQuality(), vals[2].getQuality(), vals[3].getQuality());
            // Only the upper bound is checked. With 3 rows, row 3 or higher returns the fallback.
            if( ds != null && ds.getRowCount() > row)
            {
                if (byName) {
                    return new BasicQualifiedValue(ds.getValueAt(row, (String)vals[2].getValue()), qual);
                } else {
                    return new BasicQualifiedValue(ds.getValueAt(row, TypeUtilities.toInteger(vals[2].getValue())), qual);
                }
            }
            
            // The fallback comes back with its own value and quality, not the combined quality.
            return vals[3];
        }

        @Override
        public String getArgDocString() {
            return "datasetName, row, column, fallback";
        }

        @Override
        public Class<?> getType() {
            return Object.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 4;
        }
	}
	
	public class IsDBConnectionAvailableFunction extends DBFunction {

        public IsDBConnectionAvailableFunction() {
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // The optional datasource argument is evaluated even when no provider is set.
            String ds = null;
            if (args != null && args.length > 0) {
                ds = TypeUtilities.toString(args[0].execute().getValue());
            }
            // Without a provider no connection can be available, so false is returned.
            if (getQueryProvider() == null) {
                return new BasicQualifiedValue(Boolean.FALSE);
            }
            // The provider decides availability; a null datasource is passed when no argument was
            // given.
            return new BasicQualifiedValue(getQueryProvider().isConnectionAvailable(ds));
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 0 || num == 1;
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
