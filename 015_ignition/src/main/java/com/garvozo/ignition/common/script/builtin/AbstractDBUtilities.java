/*
 * Exposes database scripting functions to Jython under system.db. Each public entry point matches
 * the Python positional and keyword arguments to its declared names and resolves a datasource,
 * either the 'database' argument or the script context default. It then calls a protected abstract
 * underscore method that a subclass implements. Any failure from that method is wrapped by error()
 * into a Java error that carries the function name and its arguments; when a transaction id was
 * given, the datasource in that message becomes a description from getTransactionDatasource. The
 * named-query functions share one pipeline: resolve the project and path, read the parameters,
 * check them against the query's declared names, tag the expected query type, then execute.
 * beginTransaction returns an id that the other query functions accept as 'tx'.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.datasource.RpcDatasourceMeta;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.JythonThrows;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PySequence;

/**
 * Scripting functions mounted at system.db. Argument parsing lives here; the actual database
 * operations are left to the subclass.
 */
@SystemLibrary(mountPath = "system.db")
public abstract class AbstractDBUtilities {
    /**
     * These type codes equal the java.sql.Types values of the same names, so scripts can pass them
     * wherever a JDBC type code is expected; ORACLE_CURSOR (-10) is the one constant that
     * java.sql.Types does not define.
     */
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int ORACLE_CURSOR = -10;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int BIT = -7;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int TINYINT = -6;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int SMALLINT = 5;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int INTEGER = 4;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int BIGINT = -5;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int FLOAT = 6;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int REAL = 7;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int DOUBLE = 8;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int NUMERIC = 2;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int DECIMAL = 3;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int CHAR = 1;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int VARCHAR = 12;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int LONGVARCHAR = -1;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int DATE = 91;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int TIME = 92;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int TIMESTAMP = 93;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int BINARY = -2;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int VARBINARY = -3;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int LONGVARBINARY = -4;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int NULL = 0;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int OTHER = 1111;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int JAVA_OBJECT = 2000;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int DISTINCT = 2001;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int STRUCT = 2002;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int ARRAY = 2003;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int BLOB = 2004;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int CLOB = 2005;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int REF = 2006;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int DATALINK = 70;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int BOOLEAN = 16;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int ROWID = -8;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int NCHAR = -15;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int NVARCHAR = -9;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int LONGNVARCHAR = -16;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int NCLOB = 2011;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int SQLXML = 2009;
    /**
     * The isolation levels equal the java.sql.Connection TRANSACTION_* values; beginTransaction
     * falls back to READ_COMMITTED when no level is given.
     */
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int READ_COMMITTED = 2;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int READ_UNCOMMITTED = 1;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int REPEATABLE_READ = 4;
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static final int SERIALIZABLE = 8;

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own instance here, and
     * dateFormat creates it lazily on first use.
     */
    protected static ThreadLocal<SimpleDateFormat> SDF_THREAD_LOCAL;

    static {
        // Registers the resource bundle found at the class name with dots turned to slashes, under
        // the simple class name, which is the same key the script members use as docBundlePrefix.
        BundleUtil.get().addBundle(
            AbstractDBUtilities.class.getSimpleName(),
            AbstractDBUtilities.class.getClassLoader(),
            AbstractDBUtilities.class.getName().replace('.', '/'));

        // Starts with no value for any thread; dateFormat fills the slot for the current thread on
        // its first call.
        SDF_THREAD_LOCAL = new ThreadLocal<>();
    }

    @NoHint
    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public static String dateFormat(Date date, String pattern) {
        // The formatter is reused across calls on one thread, so the pattern must be applied again
        // on every call; for example, a call with "yyyy-MM-dd" followed by a call with "HH:mm"
        // uses the same instance, reconfigured each time.
        SimpleDateFormat sdf = SDF_THREAD_LOCAL.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat();
            SDF_THREAD_LOCAL.set(sdf);
        }
        sdf.applyPattern(pattern);
        return sdf.format(date);
    }

    /**
     * A missing 'database' argument defaults to "", and a blank value falls back to the script
     * context's default datasource. If neither exists the result is null; for example, database="
     * " with no default yields null.
     */
    protected static String getDatasource(PyArgumentMap args) {

        return StringUtils.defaultIfBlank(
            // use the 'database' argument if given
            args.getStringArg("database", ""),
            // otherwise fall back to the default datasource
            ScriptContext.getDefaultDatasource().orElse(null)
        );
    }

    /**
     * The deprecated Dataset helpers below only forward to DatasetUtilities and are hidden from
     * script hints.
     */
    @NoHint
    @Deprecated
    public static DatasetUtilities.PyDataSet toPyDataSet(Dataset dataset) {
        return DatasetUtilities.toPyDataSet(dataset);
    }

    @NoHint
    @Deprecated
    public static Dataset toDataSet(Dataset pds) {
        return DatasetUtilities.toDataSet(pds);
    }
    @NoHint
    @Deprecated
    public static Dataset toDataSet(PySequence headers, PySequence pyData) {
        return DatasetUtilities.toDataset(headers, pyData);
    }
    @NoHint
    @Deprecated
    public static String dataSetToCSV(boolean headerRow, Dataset ds) {
        return DatasetUtilities.dataSetToCSV(headerRow, ds);
    }


    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    @KeywordArgs(names = {"query", "database", "tx", "getKey", "skipAudit"},
            types = {String.class, String.class, String.class, Boolean.class, Boolean.class})
    public Integer runUpdateQuery(PyObject[] pyArgs, String[] keywords) {
        // Positional and keyword arguments are matched against the names declared in @KeywordArgs,
        // so the first positional argument is 'query', the second is 'database', and so on.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractDBUtilities.class,
                "runUpdateQuery");
        String query = args.getStringArg("query");
        String datasource = getDatasource(args);
        String txId = args.getStringArg("tx");
        // getKey and skipAudit default to false when the script omits them.
        Boolean getKey = args.getBooleanArg("getKey", Boolean.FALSE);
        Boolean skipAudit = args.getBooleanArg("skipAudit", Boolean.FALSE);
        try {
            return _runUpdateQuery(query, datasource, txId, getKey, skipAudit);
        } catch (Exception ex) {
            // Inside a transaction, the datasource that was actually used is the one bound to the
            // transaction, so the error message reports that one instead of the resolved
            // 'database' value.
            if (!StringUtils.isBlank(txId)) {
                datasource = getTransactionDatasource(txId);
            }
            // error() only builds the exception, so it must be thrown here. The message lists the
            // query, datasource text, tx id and getKey in that order.
            throw error("runUpdateQuery", ex, query, datasource, txId, Boolean.toString(getKey));
        }
    }

    @NoHint
    @Deprecated
    public Integer runUpdateQueryGetKey(String q) {
        // Passes "" without going through getDatasource, so whatever the subclass does with an
        // empty name decides which datasource runs the query.
        return runUpdateQueryGetKey(q, "");
    }

    @NoHint
    @Deprecated
    public Integer runUpdateQueryGetKey(String q, String datasource) {
        try {
            // Runs outside any transaction, without skipping audit, and always requests the
            // generated key.
            return _runUpdateQuery(q, datasource, null, true, false);
        } catch (Exception ex) {
            throw error("runUpdateQueryGetKey", ex, q, datasource);
        }
    }

    /**
     * The subclass runs the statement; getKey and skipAudit arrive already unboxed, with false as
     * their default.
     */
    protected abstract Integer _runUpdateQuery(String q, String datasource, String tx, boolean getKey, boolean skipAudit) throws Exception;

    @NoHint
    @Deprecated
    public Integer runPrepStmt(String query, Object[] args) {
        return __runPrepStmtCatcher(query, "", false, args);
    }

    @NoHint
    @Deprecated
    public Integer runPrepStmt(String query, String datasource, Object[] args) {
        return __runPrepStmtCatcher(query, datasource, false, args);
    }

    @NoHint
    @Deprecated
    public Integer runPrepStmtGetKey(String query, Object[] args) {
        return __runPrepStmtCatcher(query, "", true, args);
    }

    @NoHint
    @Deprecated
    public Integer runPrepStmtGetKey(String query, String datasource, Object[] args) {
        return __runPrepStmtCatcher(query, datasource, true, args);
    }

    /**
     * Shared by the four deprecated runPrepStmt overloads: no transaction, audit not skipped, and
     * errors labelled runPrepStmt even for the GetKey variants.
     */
    private Integer __runPrepStmtCatcher(String query, String datasource, boolean getIds, Object[] args) {
        try {
            return _runPrepStmt(query, datasource, null, getIds, false, args);
        } catch (Exception ex) {
            throw error("runPrepStmt", ex, query, datasource, valuesArrayToString(args));
        }
    }

    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    @KeywordArgs(names = {"query", "args", "database", "tx", "getKey", "skipAudit"},
            types = {String.class, Object[].class, String.class, String.class, Boolean.class, Boolean.class})
    public Integer runPrepUpdate(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractDBUtilities.class,
                "runPrepUpdate");
        String query = args.getStringArg("query");
        String database = getDatasource(args);
        // The values are taken as a raw Object[] and passed unchanged to the subclass as the
        // statement's parameters.
        Object[] values = (Object[]) args.getArg("args");
        String txId = args.getStringArg("tx");
        Boolean getKey = args.getBooleanArg("getKey", Boolean.FALSE);
        Boolean skipAudit = args.getBooleanArg("skipAudit", Boolean.FALSE);

        try {
            return _runPrepStmt(query, database, txId, getKey, skipAudit, values);
        } catch (Exception ex) {
            if (!StringUtils.isBlank(txId)) {
                database = getTransactionDatasource(txId);
            }
            // In this message the values come before the database, unlike runPrepQuery, where the
            // database comes first.
            throw error("runPrepUpdate", ex, query, valuesArrayToString(values), database, txId, Boolean.toString(getKey), Boolean.toString(skipAudit));
        }
    }

    /**
     * Renders the parameter values for error text; for example, {1, "a"} gives "[1, a]".
     * StringUtils.join returns null for a null array, so that case prints "[null]".
     */
    private String valuesArrayToString(Object[] values) {
        return "[" + StringUtils.join(values, ", ") + "]";
    }

    /**
     * Subclass contract for parameterized updates; txId may be null or blank when the call is not
     * part of a transaction.
     */
    protected abstract Integer _runPrepStmt(String query, String datasource, String txId, boolean getKey, boolean skipAudit, Object[] values) throws Exception;

    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    @KeywordArgs(names = {"query", "args", "database", "tx"},
            types = {String.class, Object[].class, String.class, String.class})
    public DatasetUtilities.PyDataSet runPrepQuery(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractDBUtilities.class,
                "runPrepQuery");
        String query = args.getStringArg("query");
        String database = getDatasource(args);
        Object[] values = (Object[]) args.getArg("args");
        String txId = args.getStringArg("tx");

        Dataset response;
        try {
            response = _runPrepQuery(query, database, txId, values);
            // The raw Dataset is wrapped as a PyDataSet before it goes back to the script.
            return new DatasetUtilities.PyDataSet(response);
        } catch (Exception ex) {
            if (!StringUtils.isBlank(txId)) {
                database = getTransactionDatasource(txId);
            }
            throw error("runPrepQuery", ex, query, database, valuesArrayToString(values), txId);
        }
    }

    protected abstract Dataset _runPrepQuery(String query, String datasource, String txId, Object[] values) throws Exception;

    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    @KeywordArgs(names = {"query", "args", "database", "tx"},
            types = {String.class, Object[].class, String.class, String.class})
    public Object runScalarPrepQuery(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractDBUtilities.class,
                "runScalarPrepQuery");
        String query = args.getStringArg("query");
        String database = getDatasource(args);
        Object[] values = (Object[]) args.getArg("args");
        String txId = args.getStringArg("tx");
        Dataset response;
        try {
            response = _runPrepQuery(query, database, txId, values);
            // An empty result returns Py.None instead of letting getValueAt(0, 0) fail. For
            // example, 0 rows with 3 columns gives None, and 2 rows with 2 columns gives the
            // top-left cell.
            if (response.getRowCount() < 1 || response.getColumnCount() < 1) {
                return Py.None;
            } else {
                return response.getValueAt(0, 0);
            }
        } catch (Exception ex) {
            if (!StringUtils.isBlank(txId)) {
                database = getTransactionDatasource(txId);
            }
            throw error("runScalarPrepQuery", ex, query, database, valuesArrayToString(values), txId);
        }
    }


    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    @KeywordArgs(names = {"query", "database", "tx"},
            types = {String.class, String.class, String.class})
    public DatasetUtilities.PyDataSet runQuery(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractDBUtilities.class,
                "runQuery");
        String query = args.getStringArg("query");
        String datasource = getDatasource(args);
        String txId = args.getStringArg("tx");

        Dataset response;
        try {
            // Same flow as runPrepQuery but without parameter values, so the SQL text is sent as
            // given.
            response = _runQuery(query, datasource, txId);
            return new DatasetUtilities.PyDataSet(response);
        } catch (Exception ex) {
            if (!StringUtils.isBlank(txId)) {
                datasource = getTransactionDatasource(txId);
            }
            throw error("runQuery", ex, query, datasource, txId);
        }
    }

    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    @KeywordArgs(names = {"query", "database", "tx"},
            types = {String.class, String.class, String.class})
    public Object runScalarQuery(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractDBUtilities.class,
                "runScalarQuery");
        String query = args.getStringArg("query");
        String datasource = getDatasource(args);
        String txId = args.getStringArg("tx");
        try {
            Dataset ds = _runQuery(query, datasource, txId);
            // Same empty-result guard as runScalarPrepQuery: no rows or no columns returns None,
            // otherwise only the first cell of the first row is returned.
            if (ds.getRowCount() < 1 || ds.getColumnCount() < 1) {
                return Py.None;
            } else {
                return ds.getValueAt(0, 0);
            }
        } catch (Exception ex) {
            if (!StringUtils.isBlank(txId)) {
                datasource = getTransactionDatasource(txId);
            }
            throw error("runScalarQuery", ex, query, datasource, txId);
        }
    }

    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    @JythonThrows("RuntimeError")
    @KeywordArgs(names = {"project", "path"},
            types = {String.class, String.class})
    public void clearQueryCache(PyObject[] values, String[] keywords) throws Exception {
        // Unlike the PyArgumentMap functions, PyArgParser getters return Optional, so defaults and
        // required-argument errors are chained below.
        PyArgParser args = PyArgParser.parseArgs(values, keywords, AbstractDBUtilities.class, "clearQueryCache");

        // The project falls back to ScriptContext's default project here, not to the subclass
        // getDefaultProject used by extractProject, and raises RuntimeError if neither exists.
        String project = args.getString("project")
            .or(ScriptContext::getDefaultProject)
            .orElseThrow(() -> Py.RuntimeError("No project provided or found. Please specify a project or ensure a default project is set."));
        String path = args.getString("path").orElse("");

        // With no arguments at all, or a blank path, every cache for the project is cleared. For
        // example, clearQueryCache("proj") has an empty path and so clears everything, while
        // adding path "a/b" clears only that one path.
        if (values.length == 0 || StringUtils.isBlank(path)) {
            // Operate on the whole project at once
            _clearAllQueryCaches(project);
        } else { // path specified
            _clearQueryCache(project, Set.of(path));
        }
    }

    /**
     * Null arguments print as empty because StringUtils.join treats null elements that way. For
     * example, ("runQuery", ex, "SELECT 1", "db", null) gives "Error executing
     * system.db.runQuery(SELECT 1, db, )". The cause is kept as the chained exception.
     */
    protected PyException error(String function, Exception cause, String... args) {
        String msg = String.format("Error executing system.db.%s(%s)", function, StringUtils.join(args, ", "));
        return Py.JavaError(new Exception(msg, cause));
    }


    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public Dataset getConnections() {
        // Lists every datasource the subclass reports, one row each, using the columns built by
        // toDataset.
        return toDataset(findDatasources());
    }

    protected abstract Dataset _runQuery(String query, String datasource, String txId) throws Exception;

    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public Dataset getConnectionInfo(@ScriptArg("name") String name) {
        // Scans for the first datasource whose name matches exactly, including case. A null or
        // unknown name still returns a dataset with all ten columns and zero rows.
        List<RpcDatasourceMeta> list = findDatasources();
        List<RpcDatasourceMeta> newList = new ArrayList<>(1);

        for (RpcDatasourceMeta s : list) {
            if ((name != null) && name.equals(s.name())) {
                newList.add(s);
                break;
            }
        }
        return toDataset(newList);
    }

    protected abstract List<RpcDatasourceMeta> findDatasources();

    /**
     * Builds a fixed ten-column table. The columns, types and per-row assignments must stay in the
     * same order, because each row fills the column slots by position through c++.
     */
    protected Dataset toDataset(List<RpcDatasourceMeta> list) {
        String[] columns = {
            "Name",
            "Description",
            "DBType",
            "Status",
            "Problem",
            "ExtStatus",
            "Throughput",
            "ActiveConnections",
            "MaxConnections",
            "ValidationQuery",
        };

        Class<?>[] types = {
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                Double.class,
                Integer.class,
                Integer.class,
                String.class
        };

        // The array is column-major, data[column][row], so a list of 3 datasources produces a 10
        // by 3 array; an empty list produces 10 empty columns.
        Object[][] data = new Object[columns.length][list.size()];

        for (int r = 0; r < list.size(); ++r) {
            RpcDatasourceMeta d = list.get(r);
            int c = 0;
            data[c++][r] = d.name();
            data[c++][r] = d.description();
            data[c++][r] = d.vendor();
            data[c++][r] = d.status();
            data[c++][r] = d.problemDescription();
            data[c++][r] = d.extendedStatus();
            data[c++][r] = d.statistics();
            data[c++][r] = d.activeConnections();
            data[c++][r] = d.maxConnections();
            data[c++][r] = d.validationQuery();
        }
        return new BasicDataset(columns, types, data);
    }

    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    @KeywordArgs(names = {"database", "isolationLevel", "timeout"},
            types = {String.class, Integer.class, Long.class})
    public String beginTransaction(PyObject[] pyArgs, String[] keywords) throws SQLException {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractDBUtilities.class,
                "beginTransaction");
        String datasource = getDatasource(args);
        // With no arguments given, the isolation level is READ_COMMITTED (2) and the timeout is
        // 30000.
        Integer isolationLevel = args.getIntArg("isolationLevel", Integer.valueOf(READ_COMMITTED));
        Long timeout = args.getLongArg("timeout", Long.valueOf(30000L));

        try {
            // The returned transaction id is the handle that scripts pass as 'tx' to the query
            // functions and to commit, rollback and close.
            return _beginTransaction(datasource, isolationLevel, timeout);
        } catch (Exception ex) {
            throw error("beginTransaction", ex, datasource, Integer.toString(isolationLevel), Long.toString(timeout));
        }
    }

    /**
     * Commit, rollback and close all follow the same pattern: the subclass does the work, and any
     * failure is rethrown with only the tx id in the message.
     */
    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public void commitTransaction(@ScriptArg("tx") String txId) throws SQLException {
        try {
            _commitTransaction(txId);
        } catch (Exception ex) {
            throw error("commitTransaction", ex, txId);
        }
    }

    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public void rollbackTransaction(@ScriptArg("tx") String txId) throws SQLException {
        try {
            _rollbackTransaction(txId);
        } catch (Exception ex) {
            throw error("rollbackTransaction", ex, txId);
        }
    }

    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public void closeTransaction(@ScriptArg("tx") String txId) throws SQLException {
        try {
            _closeTransaction(txId);
        } catch (Exception ex) {
            throw error("closeTransaction", ex, txId);
        }
    }

    protected abstract String _beginTransaction(String datasource, int isolationlevel, long timeout) throws Exception;

    protected abstract void _commitTransaction(String txId) throws Exception;

    protected abstract void _rollbackTransaction(String txId) throws Exception;

    protected abstract void _closeTransaction(String txId) throws Exception;

    /**
     * Used only by getTransactionDatasource to name the transaction's datasource in error
     * messages.
     */
    protected abstract String _getDatasourceName(String txId) throws Exception;

    protected abstract void _clearQueryCache(
        String projectName,
        Set<String> paths
    ) throws Exception;

    protected abstract void _clearAllQueryCaches(
        String projectName
    ) throws Exception;

    /**
     * params carries an extra "__EXPECTED_QUERY_TYPE" entry. Callers treat the result as a Dataset
     * for Query and as a Long or Integer for UpdateQuery.
     */
    protected abstract Object _execNamedQuery(
        String projectName,
        String path,
        Map<String, Object> params,
        String transaction,
        boolean getKey
    ) throws Exception;

    /**
     * The async variant receives no transaction or getKey; the boolean result is passed straight
     * back to the script.
     */
    protected abstract boolean _execNamedQueryAsync(
        String projectName,
        String path,
        Map<String, Object> params
    ) throws Exception;

    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    @KeywordArgs(names = {"procedureName", "database", "tx", "skipAudit"},
                 types = {String.class, String.class, String.class, boolean.class})
    public SProcCall createSProcCall(PyObject[] pyArgs, String[] keywords) {
        // Only builds a call descriptor; nothing reaches the database until the descriptor is
        // passed to execSProcCall. skipAudit defaults to false.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractDBUtilities.class, "createSProcCall");

        String sprocName = args.getStringArg("procedureName");
        String datasource = getDatasource(args);
        String tx = args.getStringArg("tx");
        boolean skipAudit = args.getBooleanArg("skipAudit", false);

        SProcCall call = new SProcCall();
        call.setDatasource(datasource);
        call.setProcedureName(sprocName);
        call.setTxId(tx);
        call.setSkipAudit(skipAudit);

        return call;
    }

    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    public void execSProcCall(@ScriptArg("callContext") SProcCall callContext) {
        try {
            _call(callContext);
        } catch (Exception e) {
            // No arguments are passed, so the message reads "system.db.execSProcCall()" and the
            // cause carries the details.
            throw error("execSProcCall", e);
        }
    }

    protected abstract void _call(SProcCall callContext) throws Exception;

    /**
     * Describes the datasource associated with a transaction, for use in error messages.
     * If the datasource name can't be determined, or looking it up fails, a generic
     * "datasource unknown" message is returned instead.
     *
     * @param txId  The transaction id associated with the datasource
     * @return  A message including the datasource name for the given transaction
     *          id if possible, otherwise an unknown datasource message
     */
    protected String getTransactionDatasource(String txId) {
        String txDatasource;

        try {
            // A failed lookup is caught rather than propagated, so building an error message can't
            // throw a second exception. For example, "orders" gives "Transaction datasource
            // 'orders'".
            txDatasource = _getDatasourceName(txId);
            if (StringUtils.isBlank(txDatasource)) {
                txDatasource = "Transaction datasource unknown";
            } else {
                txDatasource = String.format("Transaction datasource '%s'", txDatasource);
            }
        } catch (Exception e) {
            // Lookup failed, leave as unknown
            txDatasource = "Transaction datasource unknown";
        }

        return txDatasource;
    }

    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    @JythonThrows("RuntimeError")
    @KeywordArgs(names = {"path", "parameters", "tx", "project"},
                 types = {String.class, PyDictionary.class, String.class, String.class})
    public Dataset execQuery(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Shared pipeline: project, then path, then parameters, then validation against the
        // declared names, then the type tag, then execution. Validation happens before any query
        // runs.
        var args = PyArgParser.parseArgs(pyArgs, keywords, AbstractDBUtilities.class, "execQuery");

        String project = extractProject(args);
        String path = extractPath(args);
        var parameters = extractParameters(args);

        // The declared parameter names must match the provided keys exactly; a missing name or an
        // extra name both raise ValueError.
        var expectedParameters = getQueryParameters(project, path);
        validateQueryParameters(expectedParameters, parameters.keySet());

        String tx = args.getString("tx").orElse(null);
        // The type marker is added only after validation, so it is not counted as an unexpected
        // parameter.
        parameters.put(
            "__EXPECTED_QUERY_TYPE",
            NamedQuery.Type.Query
        );

        // The cast assumes the subclass returns a Dataset for a query tagged
        // NamedQuery.Type.Query.
        return (Dataset) _execNamedQuery(project, path, parameters, tx, false);
    }

    protected abstract Optional<String> getDefaultProject();

    protected abstract @NonNull Set<String> getQueryParameters(
        String projectName,
        String path
    );

    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    @JythonThrows("RuntimeError")
    @KeywordArgs(names = {"path", "parameters", "tx", "getKey", "project"},
                 types = {String.class, PyDictionary.class, String.class, Boolean.class, String.class})
    public Long execUpdate(PyObject[] pyArgs, String[] keywords) throws Exception {
        var args = PyArgParser.parseArgs(pyArgs, keywords, AbstractDBUtilities.class, "execUpdate");

        String project = extractProject(args);
        String path = extractPath(args);
        var parameters = extractParameters(args);

        var expectedParameters = getQueryParameters(project, path);
        validateQueryParameters(expectedParameters, parameters.keySet());

        String tx = args.getString("tx").orElse(null);
        boolean getKey = args.getBoolean("getKey").orElse(false);
        parameters.put(
            "__EXPECTED_QUERY_TYPE",
            NamedQuery.Type.UpdateQuery
        );

        // Accepts either a Long or an Integer result, widening an Integer; any other type raises a
        // Python TypeError that names the returned class.
        var ret = _execNamedQuery(project, path, parameters, tx, getKey);
        if (ret instanceof Long l) {
            return l;
        } else if (ret instanceof Integer i) {
            return i.longValue();
        } else {
            throw Py.TypeError(
                "Expected a numeric return value from named query, got %s"
                    .formatted(ret.getClass().getSimpleName())
            );
        }
    }

    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    @JythonThrows("RuntimeError")
    @KeywordArgs(names = {"path", "parameters", "project"},
                 types = {String.class, PyDictionary.class, String.class})
    public boolean execUpdateAsync(PyObject[] pyArgs, String[] keywords) throws Exception {
        var args = PyArgParser.parseArgs(pyArgs, keywords, AbstractDBUtilities.class, "execUpdateAsync");

        String project = extractProject(args);
        String path = extractPath(args);
        var parameters = extractParameters(args);

        var expectedParameters = getQueryParameters(project, path);
        validateQueryParameters(expectedParameters, parameters.keySet());

        // Tagged as an update like execUpdate, but it runs without a transaction and without key
        // retrieval.
        parameters.put(
            "__EXPECTED_QUERY_TYPE",
            NamedQuery.Type.UpdateQuery
        );

        return _execNamedQueryAsync(project, path, parameters);
    }

    @JythonElement(docBundlePrefix = "AbstractDBUtilities")
    @JythonThrows("RuntimeError")
    @KeywordArgs(names = {"path", "parameters", "tx", "project"},
                 types = {String.class, PyDictionary.class, String.class, String.class})
    public Object execScalar(PyObject[] pyArgs, String[] keywords) throws Exception {
        var args = PyArgParser.parseArgs(pyArgs, keywords, AbstractDBUtilities.class, "execScalar");

        String project = extractProject(args);
        String path = extractPath(args);
        var parameters = extractParameters(args);

        var expectedParameters = getQueryParameters(project, path);
        validateQueryParameters(expectedParameters, parameters.keySet());

        String tx = args.getString("tx").orElse(null);
        parameters.put(
            "__EXPECTED_QUERY_TYPE",
            NamedQuery.Type.ScalarQuery
        );

        // The scalar value comes back as the subclass produced it, with no None mapping and no
        // conversion.
        return _execNamedQuery(project, path, parameters, tx, false);
    }

    /**
     * Resolution order is the 'project' argument, then the subclass's getDefaultProject, then a
     * RuntimeError.
     */
    protected String extractProject(PyArgParser args) {
        return args.getString("project")
            .or(this::getDefaultProject)
            .orElseThrow(() -> Py.RuntimeError("No project provided or found. Please specify a project or ensure a default project is set."));
    }

    private static void validateQueryParameters(
        Set<String> required,
        Set<String> provided
    ) {
        // Uses set equality, so order does not matter but the contents must match. For example,
        // required {id, name} with provided {id} fails and lists both sets in the message.
        if (!required.equals(provided)) {
            throw Py.ValueError(String.format(
                "Parameter mismatch. Expected: %s, but provided: %s",
                required, provided
            ));
        }
    }

    protected static String extractPath(PyArgParser args) {
        // There is no default path; a missing path raises RuntimeError before any project lookup
        // for the query's parameters.
        return args.getString("path")
            .orElseThrow(() -> Py.RuntimeError("Path required for Named Query execution."));
    }

    protected static Map<String, Object> extractParameters(PyArgParser args) {
        // If 'params' is present it takes precedence over 'parameters'; if neither is present, a
        // new empty HashMap is returned, which then passes validation only for queries that
        // declare no parameters.
        return args.containsKey("params") ? // Accepts either 'params' or 'parameters'
            args.getAsMap("params", String.class, Object.class).orElse(new HashMap<>()) :
            args.getAsMap("parameters", String.class, Object.class).orElse(new HashMap<>());
    }
}
