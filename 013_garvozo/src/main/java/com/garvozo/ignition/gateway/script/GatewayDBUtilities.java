/*
 * Gateway-side implementation of the script library mounted at system.db. It runs plain queries,
 * prepared statements, updates, stored procedures and named queries against either a named
 * datasource or an open transaction, and implements transaction begin, commit, rollback and close
 * for the abstract base. Each query helper gets its connection through getConnection, closes it in
 * a finally block only when no transaction id was given, then calls touchTransaction with that id
 * even when it is blank. Datasource names pass through the overridable wrap before lookup.
 * Named-query calls go through getNamedQueryManager, which adds a role and zone check for
 * non-system callers on the current thread.
 */
package com.garvozo.ignition.gateway.script;

import com.google.common.collect.ObjectArrays;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.datasource.RpcDatasourceMeta;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.db.namedquery.SecuredNamedQueryManager;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionInvalidException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.builtin.AbstractDBUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.SProcCall;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyString;

@SystemLibrary(mountPath="system.db")
public class GatewayDBUtilities extends AbstractDBUtilities {

    static {
        // Runs once when the class loads and registers the resource bundle under the simple class
        // name, with a path built by turning dots into slashes, e.g.
        // "com/garvozo/ignition/gateway/script/GatewayDBUtilities".
        BundleUtil.get().addBundle(GatewayDBUtilities.class.getSimpleName(),
                                   GatewayDBUtilities.class.getClassLoader(),
                                   GatewayDBUtilities.class.getName().replace('.', '/'));
    }

    /**
     * Source of the datasource manager, project manager and named query manager used by every
     * instance method; protected so subclasses reach the same managers.
     */
    protected GatewayContext context;

    public GatewayDBUtilities(GatewayContext context) {
        this.context = context;
    }

    protected String wrap(String datasource) {
        // hook for subclasses; returns the datasource name unchanged
        return datasource;
    }

    /**
     * Applies wrap before delegating, whereas the public static overload uses the name exactly as
     * given.
     */
    private SRConnection getConnection(String datasource, String txId) throws SQLException {
        return getConnection(context, wrap(datasource), txId);
    }

    @NoHint
    public static SRConnection getConnection(GatewayContext context, String datasource, String txId) throws SQLException {
        // A non-blank transaction id takes precedence and the datasource name is then ignored; an
        // id of only spaces counts as blank and falls through to the named datasource.
        if (StringUtils.isNotBlank(txId))
            return context.getDatasourceManager().getTransactionConnection(txId);
        else
            return context.getDatasourceManager().getConnection(datasource);
    }

    protected String _beginTransaction(String datasource, int isolationLevel, long timeout) throws Exception {
        // The returned string is the transaction id that later calls pass as txId to reuse the
        // same connection.
        return context.getDatasourceManager().beginTransaction(wrap(datasource), isolationLevel, timeout);
    }

    @JythonElement(docBundlePrefix="GatewayDBUtilities")
    public Dataset getConnectionInfo() throws Exception {
        // With no default project, null is passed on to getProjectProps.
        String projectName = ScriptContext.getDefaultProject().orElse(null);

        GlobalProps props = context.getProjectManager().getProjectProps(projectName);
        String datasource = props.getDefaultDatasourceName();
        return getConnectionInfo(datasource);
    }

    @JythonElement(docBundlePrefix="GatewayDBUtilities")
    @KeywordArgs(
            names = {"project", "database", "isolationLevel", "timeout"},
            types = {String.class, String.class, Integer.class, Long.class})
    public String beginNamedQueryTransaction(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Positional and keyword arguments are matched against the names declared in the
        // KeywordArgs annotation above.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GatewayDBUtilities.class, "beginNamedQueryTransaction");

        String project = args.getStringArg("project");
        // isEmpty rejects only null and "", so a name made only of spaces passes this check.
        if(StringUtils.isEmpty(project)) {
            throw new IllegalArgumentException("Project name can not be blank or missing.");
        }
        String datasource = args.getStringArg("database");
        // Defaults to JDBC READ_COMMITTED isolation and a timeout value of 30000 when the caller
        // omits them.
        Integer isolationLevel = args.getIntArg("isolationLevel", Connection.TRANSACTION_READ_COMMITTED);
        Long timeout = args.getLongArg("timeout", 30000L);

        // The database argument may be null here; wrap passes it through unchanged.
        return getNamedQueryManager().beginTransaction(project, wrap(datasource), isolationLevel, timeout);
    }

    private NamedQueryManager getNamedQueryManager() {
        SecurityContext securityContext = SecurityContext.THREAD_LOCAL.get();
        // No security context, or a system one, gets the raw manager; any other caller gets a
        // wrapper whose zones and roles come from method references on that context.
        if (securityContext != null && !securityContext.isSystem()) {
            return new SecuredNamedQueryManager(context.getNamedQueryManager(),
                securityContext::getSecurityZones,
                securityContext::getRoles);
        } else {
            return context.getNamedQueryManager();
        }
    }

    protected void _commitTransaction(String txId) throws Exception {
        context.getDatasourceManager().commitTransaction(txId);
    }

    protected void _rollbackTransaction(String txId) throws Exception {
        context.getDatasourceManager().rollbackTransaction(txId);
    }

    protected void _closeTransaction(String txId) throws Exception {
        context.getDatasourceManager().closeTransaction(txId);
    }

    protected String _getDatasourceName(String txId) throws Exception {
        String ret = "";
        try {
            // Only SQLException is caught here; any other exception from the lookup propagates to
            // the caller.
            SRConnection con = context.getDatasourceManager().getTransactionConnection(txId);
            ret = con.getParentDatasource().getName();
        } catch(SQLException e) {
            // ignored; an empty name is returned
        }
        return ret;
    }

    private static void close(SRConnection con, String txId) {
        // Closes only when txId is blank, mirroring the branch in getConnection, so a
        // transaction's connection stays open for later calls in the same transaction.
        if (!StringUtils.isNotBlank(txId)) {
            DBUtilities.close(con);
        }
    }

    protected Integer _runPrepStmt(String stmt, String datasource, String txId, boolean getIds, boolean skipAudit, Object[] params) throws Exception {
        SRConnection con = null;
        try {
            con = getConnection(datasource, txId);
            if (getIds) {
                // Runs the statement as an insert and returns the generated key; Math.toIntExact
                // throws ArithmeticException for a key outside int range, e.g. 3000000000.
                return Math.toIntExact(con.runPrepInsertGetKey(stmt, null, null, params));
            }
            else {
                // Without getIds the result is the number of affected rows reported by the
                // connection.
                return con.runPrepUpdate(stmt, params);
            }
        } finally {
            // con is still null here when getConnection threw, and touchTransaction runs after
            // close in every case.
            close(con, txId);
            context.getDatasourceManager().touchTransaction(txId);
        }
    }

    protected Dataset _runPrepQuery(String stmt, String datasource, String txId, Object[] params) throws Exception {
        SRConnection con = null;
        try {
            con = getConnection(datasource, txId);
            // The connection is released in finally after the result is obtained, unless it
            // belongs to a transaction.
            return con.runPrepQuery(stmt, params);
        } finally {
            close(con, txId);
            context.getDatasourceManager().touchTransaction(txId);
        }
    }

    protected Dataset _runQuery(String query, String datasource, String txId) throws Exception {
        SRConnection con = null;
        try {
            con = getConnection(datasource, txId);
            // Same connection and cleanup pattern as _runPrepQuery, but with no parameters bound.
            return con.runQuery(query);
        } finally {
            close(con, txId);
            context.getDatasourceManager().touchTransaction(txId);
        }
    }

    protected List<RpcDatasourceMeta> findDatasources() {
        ArrayList<RpcDatasourceMeta> list = new ArrayList<>();
        // Builds a fresh list with one metadata entry per datasource known to the manager.
        for (Datasource ds : context.getDatasourceManager().getDatasources()) {
            list.add(RpcDatasourceMeta.fromDatasourceMeta(ds));
        }
        return list;
    }

    protected Integer _runUpdateQuery(String stmt, String datasource, String txId, boolean getIds, boolean skipAudit) throws Exception {
        SRConnection con = null;
        try {
            con = getConnection(datasource, txId);
            if (getIds) {
                // Reuses the prepared key-returning insert with an empty parameter array, so a
                // plain statement can still return its generated key.
                return Math.toIntExact(con.runPrepInsertGetKey(stmt, null, null, new Object[]{}));
            }
            else {
                return con.runUpdateQuery(stmt);
            }
        } finally {
            close(con, txId);
            context.getDatasourceManager().touchTransaction(txId);
        }
    }

    /**
     * Static so callers holding only a GatewayContext can run a call; it does not apply wrap, so
     * the datasource on the call must already be final.
     */
    @NoHint
    public static void _callSProc(GatewayContext context, SProcCall call, boolean basicDatasetOnly) throws SQLException {
        //does this sproc have a return param
        boolean retVal = call._getReturnParam() != null;

        //time to build the SQL
        StringBuilder sb = new StringBuilder();
        sb.append("{");                     //all sproc calls must start with a {
        if(retVal) sb.append("?=");         //this is how the return value is done
        sb.append(" call ");                //sproc call prefix
        sb.append(call.getProcedureName()); //sproc name
        Map<SProcCall.SProcArgKey, SProcCall.SProcArg> params = call._getParams();

        //add any arguments
        if (!params.isEmpty()) {
            // One placeholder per map entry, comma separated; e.g. a procedure p with a return
            // value and two arguments builds "{?= call p(?,?) }", and one with neither builds "{
            // call p }".
            sb.append("(");
            for(int i=0; i<params.size(); i++) {
                sb.append("?");
                if(i < params.size()-1) sb.append(",");
            }
            sb.append(")");
        }
        sb.append(" }");                    //post-enclose the call

        //get the connection and data (if any)
        SRConnection con = null;
        CallableStatement stmt = null;
        try {
            //let's go
            con = getConnection(context, call.getDatasource(), call.getTxId()); // get the connection to use
            stmt = con.prepareCall(sb.toString());                         // prepare the stored proc

            // When the return value takes JDBC index 1, positional arguments shift by one, so an
            // argument at index 1 is bound at index 2.
            int offset = 0;
            // build the arguments
            if (retVal) {
                stmt.registerOutParameter(1, call._getReturnParam().getParamType());
                offset = 1;
            }

            // In and out handling are separate checks, so an in/out argument both binds its value
            // and registers as an output.
            for (Map.Entry<SProcCall.SProcArgKey, SProcCall.SProcArg> entry : params.entrySet()) {
                SProcCall.SProcArgKey key = entry.getKey();
                SProcCall.SProcArg param = entry.getValue();

                if (param.isInParam()) {
                    // The JDBC type code selects an SQLType, and the value is coerced null-safely
                    // to that type's Java class before binding.
                    SQLType type = SQLType.findType(param.getParamType());
                    Object coercedValue = TypeUtilities.coerceNullSafe(param.getValue(), type.getJavaClass());

                    // Named arguments bind by name; the rest bind by their shifted position.
                    if(key.isNamedParam()) {
                        type.setParam(stmt, key.getParamName(), coercedValue);
                    } else {
                        type.setParam(stmt, key.getParamIndex() + offset, coercedValue);
                    }
                }
                if (param.isOutParam()) {
                    if(key.isNamedParam()) {
                        stmt.registerOutParameter(key.getParamName(), param.getParamType());
                    } else {
                        stmt.registerOutParameter(key.getParamIndex() + offset, param.getParamType());
                    }
                }
            }
            //let's go
            boolean retBool = stmt.execute();
            Dataset o = null;
            // execute returns true only when the first result is a result set; otherwise o stays
            // null.
            if (retBool) {
                o = new BasicStreamingDataset(stmt.getResultSet());
                // basicDatasetOnly copies the streamed rows into a BasicDataset.
                if (basicDatasetOnly) o = new BasicDataset(o);
            }
            // Per JDBC, this is -1 when the current result is a result set or there are no more
            // results.
            int updateCount = stmt.getUpdateCount();
            // get any result params
            if (retVal) {
                // Outputs can only be read after execute; ResultSet outputs are turned into
                // datasets by process.
                call._getReturnParam().setValue(process(stmt.getObject(1), basicDatasetOnly));
            }

            // Second pass over the same map reads back each output, by name or shifted index as it
            // was registered.
            for (Map.Entry<SProcCall.SProcArgKey, SProcCall.SProcArg> entry : params.entrySet()) {
                SProcCall.SProcArgKey key = entry.getKey();
                SProcCall.SProcArg param = entry.getValue();

                if (param.isOutParam()) {
                    Object obj;
                    if (key.isNamedParam()) obj = stmt.getObject(key.getParamName());
                    else obj = stmt.getObject(key.getParamIndex() + offset);

                    param.setValue(process(obj, basicDatasetOnly));
                }
            }
            // Hands the call object the result dataset, possibly null, and the update count.
            call._notifyCallFinished(o, updateCount);

        } finally {
            // Statement closes first, then the connection (only outside a transaction), then the
            // transaction is touched.
            DBUtilities.close(stmt);
            close(con, call.getTxId());
            context.getDatasourceManager().touchTransaction(call.getTxId());
        }
    }

    /**
     * Cursor-type outputs become Dataset objects, streamed or copied as requested; any other value
     * is returned as is.
     */
    private static Object process(Object val, boolean basicDatasetOnly) throws SQLException {
        if (val instanceof ResultSet) {
            Dataset o = new BasicStreamingDataset((ResultSet)val);
            if (basicDatasetOnly) o = new BasicDataset(o);
            return o;
        } else {
            return val;
        }
    }

    protected void _call(SProcCall callContext) throws Exception {
        // Wrap is applied by rewriting the call's datasource, because the static method does not
        // wrap it; false keeps streaming datasets.
        callContext.setDatasource(wrap(callContext.getDatasource()));
        _callSProc(context, callContext, false);
    }

    /**
     * Run a stored NamedQuery
     */
    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix="GatewayDBUtilities")
    @KeywordArgs(
            names = {"project", "path", "parameters", "tx", "getKey"},
            types = {String.class, String.class, Map.class, String.class, Boolean.class})
    public Object runNamedQuery(PyObject[] values, String[] keywords) throws Exception {
        // The project may be omitted, in which case the default project is prepended before
        // parsing again.
        PyArgParser args = interpretWithOptionalProject(values, keywords, "runNamedQuery");

        String tx = args.getString("tx").orElse(null);
        // tx and getKey are optional and default to null and false.
        boolean getKey = args.getBoolean("getKey").orElse(false);

        return _execNamedQuery(extractProject(args),
                               extractPath(args),
                               extractParameters(args),
                               tx, getKey);
    }
    protected Object _execNamedQuery(String projectName, String path, Map<String, Object> parameters, String tx, boolean getKey) throws Exception {
        // Goes through the security-aware manager chosen by getNamedQueryManager.
        return getNamedQueryManager().execute(projectName, path, parameters, true, false, tx, getKey);
    }

    protected @NonNull Set<String> getQueryParameters(String project, String queryPath) {
        return getNamedQueryManager().getParameters(project, queryPath);
    }

    // Overridable source of the project used when a call gives none
    protected Optional<String> getDefaultProject() {
        return ScriptContext.getDefaultProject();
    }

    /**
     * Run a stored NamedQuery asynchronously
     */
    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix="GatewayDBUtilities")
    @KeywordArgs(names={"project","path","params"}, types={String.class, String.class, Map.class})
    public boolean runSFNamedQuery(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Parsed without the default-project fallback, so the project must be given.
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, GatewayDBUtilities.class, "runSFNamedQuery");
        return _execNamedQueryAsync(extractProject(args), extractPath(args), extractParameters(args));
    }
    protected boolean _execNamedQueryAsync(String projectName, String path, Map<String, Object> parameters) throws Exception {
        // Uses the manager obtained from IgnitionGateway.get() rather than from this instance's
        // context.
        return IgnitionGateway.get().getNamedQueryManager().executeSFquery(projectName, path, parameters);
    }

    private PyArgParser interpretWithOptionalProject(PyObject[] values, String[] keywords, String methodName) {
        PyArgParser args = PyArgParser.parseArgs(values, keywords, GatewayDBUtilities.class, methodName);
        // Detects a positional call with the project left out: e.g. runNamedQuery("q/a", {"x": 1})
        // has a dictionary, not a string, as its second argument.
        boolean missingWithoutKeyword = keywords.length == 0 && values.length > 1 && !(values[1] instanceof PyString);
        // Also falls back when parsing left either path or project unset.
        if (missingWithoutKeyword || (!args.containsKey("path") || !args.containsKey("project"))) {
            // A missing or blank default project ends the call with an IllegalArgumentException.
            PyObject project = getDefaultProject()
                    .filter(StringUtils::isNotBlank)
                    .map(Py::newStringOrUnicode)
                    .orElseThrow(() -> new IllegalArgumentException("Project name required for script execution: the Gateway Scripting Project is not set."));

            // Prepends the project so the former first argument becomes the path: ["q/a", {...}]
            // becomes [project, "q/a", {...}], then parses again.
            values = ObjectArrays.concat(project, values);
            args = PyArgParser.parseArgs(values, keywords, GatewayDBUtilities.class, methodName);
        }
        return args;
    }

    @Deprecated(since="8.3.0")
    @JythonElement(docBundlePrefix = "GatewayDBUtilities")
    @KeywordArgs(
        names = {"project", "path"},
        types = {String.class, String.class})
    public void clearNamedQueryCache(PyObject[] values, String[] keywords) throws GatewayFunctionException {
        PyArgParser args = interpretWithOptionalProject(values, keywords, "clearNamedQueryCache");
        String projectName = extractProject(args);
        String path = extractPath(args);

        // Project resolution has already happened; only a blank path is rejected here, with code
        // 202.
        if (StringUtils.isNotBlank(path)) {
            // Clears the cache for the single given query path.
            _clearQueryCache(projectName, Set.of(path));
        } else {
            throw new GatewayFunctionException(202, "Arguments cannot be blank");
        }
    }

    protected void _clearQueryCache(String projectName, Set<String> path) throws GatewayFunctionException {
        try {
            // Every failure becomes a 202 error with one generic message, and the original
            // exception is not attached.
            getNamedQueryManager().clearCache(projectName, path);
        } catch (Exception e) {
            throw new GatewayFunctionException(202, "Project or query does not exist.");
        }
    }

    @Deprecated(since="8.3.0")
    @JythonElement(docBundlePrefix = "GatewayDBUtilities")
    @KeywordArgs(names = "project", types = String.class)
    public void clearAllNamedQueryCaches(PyObject[] values, String[] keywords) throws GatewayFunctionException {
        // No default-project fallback here; the project must be supplied.
        PyArgParser args = PyArgParser.parseArgs(values, keywords, GatewayDBUtilities.class, "clearAllNamedQueryCaches");
        String projectName = extractProject(args);

        _clearAllQueryCaches(projectName);
    }

    protected void _clearAllQueryCaches(String projectName) throws GatewayFunctionException {
        try {
            // validateOrThrow raises ResourceCollectionInvalidException for an invalid project,
            // handled by the second catch below.
            ResourceCollection project = context.getProjectManager().find(projectName, 1)
                    .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName))
                    .validateOrThrow();

            // Collects the folder path of every named-query resource in the project; the set
            // removes duplicates.
            Set<String> queryNames = project.getResourcesOfType(NamedQuery.RESOURCE_TYPE)
                    .stream()
                    .map(Resource::getFolderPath)
                    .collect(Collectors.toSet());

            _clearQueryCache(projectName, queryNames);
        } catch (ResourceCollectionNotFoundException e) {
            throw new GatewayFunctionException(202, "Project does not exist: " + projectName, e);
        } catch (ResourceCollectionInvalidException e) {
            throw new GatewayFunctionException(202, "Project configuration is invalid for: " + projectName, e);
        } catch (Exception e) {
            throw new GatewayFunctionException(500, "Error clearing all named query caches.", e);
        }
}

}
