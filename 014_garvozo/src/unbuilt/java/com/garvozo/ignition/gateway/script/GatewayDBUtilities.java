/*
 * Implements the gateway-scoped script database functions mounted at system.db: plain and prepared
 * queries and updates, transactions, stored procedure calls, and named query execution and cache
 * clearing. Each low-level operation gets an SRConnection from the datasource manager. When a
 * transaction id is given it uses that transaction's connection; otherwise it opens a connection
 * for the named datasource. In a finally block it closes the connection only when no transaction
 * is involved, then calls touchTransaction with the id. Datasource names go through the
 * overridable wrap hook before use. Named query functions resolve the project name, falling back
 * to the script context's default project, and run through a manager wrapped with the thread's
 * security context when one is set.
 */
package com.garvozo.ignition.gateway.script;

import com.google.common.collect.ObjectArrays;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.datasource.DatasourceMeta;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.db.namedquery.SecuredNamedQueryManager;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectInvalidException;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.builtin.AbstractDBUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.builtin.SProcCall;
import com.garvozo.ignition.common.script.builtin.SProcCall.SProcArg;
import com.garvozo.ignition.common.script.builtin.SProcCall.SProcArgKey;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyDictionary;
import org.python.core.PyObject;
import org.python.core.PyString;

@PythonBuiltinLib(mountPath = "system.db", scope = "G")
public class GatewayDBUtilities extends AbstractDBUtilities {

    static {
        // Registers this class's resource bundle under its simple name, which is the same key the
        // docBundlePrefix of each ScriptFunction annotation here uses, with a path built from the
        // fully qualified class name with dots turned into slashes.
        BundleUtil.get().addBundle(GatewayDBUtilities.class.getSimpleName(), GatewayDBUtilities.class.getClassLoader(),
                GatewayDBUtilities.class.getName().replace('.', '/'));
    }

    /**
     * Supplies the datasource, project and named query managers that every operation goes through;
     * it is protected so subclasses can reach it.
     */
    protected GatewayContext context;

    public GatewayDBUtilities(GatewayContext context) {
        this.context = context;
    }

    /**
     * Hook for subclasses to adjust the datasource name before it is used.
     *
     * @param datasource the raw datasource string
     * @return a datasource string to be used internally
     */
    protected String wrap(String datasource) {
        // The default is the identity, so without an override the name reaches the datasource
        // manager unchanged, including null.
        return datasource;
    }

    /**
     * Instance calls go through wrap here; the static overload below takes the name exactly as
     * given, which is why _call wraps the datasource itself before calling _callSProc.
     */
    private SRConnection getConnection(String datasource, String txId) throws SQLException {
        return getConnection(context, wrap(datasource), txId);
    }

    /**
     * A non-blank txId takes priority and the datasource is ignored; a null, empty or
     * whitespace-only txId such as " " falls through to a connection for the datasource, which the
     * caller must then close.
     */
    public static SRConnection getConnection(GatewayContext context, String datasource, String txId) throws SQLException {
        if (StringUtils.isNotBlank(txId)) {
            return context.getDatasourceManager().getTransactionConnection(txId);
        } else {
            return context.getDatasourceManager().getConnection(datasource);
        }
    }

    /**
     * Begin a transaction on the given datasource
     *
     * @param datasource     the datasource
     * @param isolationLevel one of {@link java.sql.Connection}
     * @param timeout        the transaction timeout
     * @return a transaction id
     * @throws Exception if there is an error beginning the transaction
     */
    protected String _beginTransaction(String datasource, int isolationLevel, long timeout) throws Exception {
        // The returned id is what the caller later passes as txId to the query, update, commit,
        // rollback and close methods.
        return context.getDatasourceManager().beginTransaction(wrap(datasource), isolationLevel, timeout);
    }

    @ScriptFunction(docBundlePrefix = "GatewayDBUtilities")
    public Dataset getConnectionInfo() throws Exception {

        // Falls back to the default datasource of the default script project, then delegates to
        // the single-argument getConnectionInfo.
        GlobalProps props = context.getProjectManager().getProjectProps(ScriptContext.defaultProject());
        return getConnectionInfo(props.getDefaultDatasourceName());
    }

    /**
     * @param pyArgs   select arguments
     * @param keywords select argument keys
     * @return txid
     */
    @ScriptFunction(docBundlePrefix = "GatewayDBUtilities")
    @KeywordArgs(
            names = {"project", "database", "isolationLevel", "timeout"},
            types = {String.class, String.class, Integer.class, Long.class})
    public String beginNamedQueryTransaction(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Matches the positional and keyword Python arguments against the names and types declared
        // in KeywordArgs for this method.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
                pyArgs, keywords,
                GatewayDBUtilities.class,
                "beginNamedQueryTransaction");

        String project = args.getStringArg("project");
        // The isEmpty check lets a name made only of spaces through, unlike the isBlank checks in
        // runNamedQuery.
        if (StringUtils.isEmpty(project)) {
            throw new IllegalArgumentException("Project name can not be blank or missing.");
        }

        String datasource = args.getStringArg("database");
        // Defaults to read-committed isolation and a timeout of 30000 when the caller leaves these
        // out.
        Integer isolationLevel = args.getIntArg("isolationLevel", Connection.TRANSACTION_READ_COMMITTED);
        Long timeout = args.getLongArg("timeout", 30000L);

        // The transaction is begun through the named query manager, which may be the secured
        // wrapper, and the database name is passed through wrap, even when it is null.
        return getNamedQueryManager().beginTransaction(project, wrap(datasource), isolationLevel, timeout);
    }


    private NamedQueryManager getNamedQueryManager() {
        // Reads the security context bound to the current thread, if any, to decide which manager
        // the caller gets.
        SecurityContext securityContext = SecurityContext.THREAD_LOCAL.get();

        if (securityContext != null) {
            // A new wrapper is built on each call; the zones and roles are handed over as method
            // references, so they are read from the context whenever the wrapper asks for them.
            return new SecuredNamedQueryManager(
                    context.getNamedQueryManager(),
                    securityContext::getSecurityZones,
                    securityContext::getRoles);
        } else {
            // With no security context on the thread, the gateway's manager is returned directly.
            return context.getNamedQueryManager();
        }
    }

    /**
     * Commit the given transaction
     *
     * @param txId the transaction id
     * @throws Exception if there is an issue committing the transaction
     */
    @SuppressWarnings("squid:S2095")
    protected void _commitTransaction(String txId) throws Exception {
        context.getDatasourceManager().commitTransaction(txId);
    }

    /**
     * Rollback the given transaction
     *
     * @param txId the transaction id
     * @throws Exception if there is an issue rolling back the transaction
     */
    protected void _rollbackTransaction(String txId) throws Exception {
        context.getDatasourceManager().rollbackTransaction(txId);
    }

    /**
     * Close the given transaction
     *
     * @throws Exception if there is an issue closing the transaction
     */
    protected void _closeTransaction(String txId) throws Exception {
        context.getDatasourceManager().closeTransaction(txId);
    }

    private static void close(SRConnection con, String txId) {
        // A connection that belongs to a transaction must stay open for later calls in the same
        // transaction, so only connections opened for one call are closed.
        if (StringUtils.isBlank(txId)) {
            DBUtilities.close(con);
        }
    }

    /**
     * Runs a prepared update, or a prepared insert returning the generated key when getIds is set.
     */
    protected Integer _runPrepStmt(String query, String datasource, String txId, boolean getIds, boolean skipAudit, Object[] args) throws Exception {
        SRConnection con = null;

        try {
            con = getConnection(datasource, txId);

            if (getIds) {
                // runPrepInsertGetKey gives back a long key; Math.toIntExact throws
                // ArithmeticException if the key is outside the int range, for example 2147483648.
                return Math.toIntExact(con.runPrepInsertGetKey(query, null, null, args));
            } else {
                return con.runPrepUpdate(query, args);
            }
        } finally {
            // Runs on failure as well; when getConnection itself threw, con is still null at this
            // point.
            close(con, txId);
            context.getDatasourceManager().touchTransaction(txId);
        }
    }

    /**
     * Runs a prepared query and returns its results.
     */
    protected Dataset _runPrepQuery(String query, String datasource, String txId, Object[] args) throws Exception {
        SRConnection con = null;

        try {
            con = getConnection(datasource, txId);
            // When txId is set, the query runs on the transaction's connection rather than on one
            // opened for the datasource.
            return con.runPrepQuery(query, args);
        } finally {
            close(con, txId);
            context.getDatasourceManager().touchTransaction(txId);
        }
    }

    /**
     * Runs a plain query and returns its results.
     */
    protected Dataset _runQuery(String query, String datasource, String txId) throws Exception {
        SRConnection con = null;

        try {
            con = getConnection(datasource, txId);
            // Runs the query text with no parameter binding.
            return con.runQuery(query);
        } finally {
            close(con, txId);
            context.getDatasourceManager().touchTransaction(txId);
        }
    }

    /**
     * Returns the datasources known to the datasource manager.
     */
    protected List<? extends DatasourceMeta> _findDatasources() {
        return context.getDatasourceManager().getDatasources();
    }

    /**
     * Runs an update query, or an insert returning the generated key when getIds is set.
     */
    @SuppressWarnings("squid:S2095")
    protected Integer _runUpdateQuery(String query, String datasource, String txId, boolean getIds, boolean skipAudit) throws Exception {
        SRConnection con = null;

        try {
            con = getConnection(datasource, txId);
            if (getIds) {
                // The insert-with-key case reuses the prepared-insert path with an empty argument
                // array, so the query text must have no placeholders.
                return Math.toIntExact(con.runPrepInsertGetKey(query, null, null, new Object[0]));
            } else {
                return con.runUpdateQuery(query);
            }
        } finally {
            close(con, txId);
            context.getDatasourceManager().touchTransaction(txId);
        }
    }

    /**
     * Builds a JDBC call escape for the stored procedure, binds its parameters, executes it and stores the
     * results and out values back on the call.
     */
    @NoHint
    public static void _callSProc(GatewayContext context, SProcCall call, boolean basicDatasetOnly) throws SQLException {
        // A registered return parameter decides whether the call escape starts with a "?="
        // placeholder and whether the indexed parameters shift by one.
        boolean retVal = call._getReturnParam() != null;

        // For procedure "proc" with a return value and two params this builds "{?= call proc(?,?)
        // }"; with neither it builds "{ call proc }".
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (retVal) {
            sb.append("?=");
        }
        sb.append(" call ");
        sb.append(call.getProcedureName());

        Map<SProcArgKey, SProcArg> params = call._getParams();

        if (!params.isEmpty()) {
            sb.append("(");
            // Writes one placeholder for each entry in the map, whether it is in, out, named or
            // indexed.
            for (int i = 0; i < params.size(); i++) {
                sb.append("?");
                if (i < params.size() - 1)
                    sb.append(",");
            }
            sb.append(")");
        }
        sb.append(" }");

        SRConnection con = null;
        CallableStatement stmt = null;

        try {
            // The call's datasource is used as stored; _call applies wrap beforehand.
            con = getConnection(context, call.getDatasource(), call.getTxId());
            stmt = con.prepareCall(sb.toString());

            // the return value takes the first placeholder, shifting indexed params by one
            int offset = 0;
            if (retVal) {
                // The return value always takes placeholder 1, registered with the return
                // parameter's SQL type.
                stmt.registerOutParameter(1, call._getReturnParam().getParamType());
                offset = 1;
            }

            for (Map.Entry<SProcArgKey, SProcArg> entry : params.entrySet()) {
                SProcArgKey key = entry.getKey();
                SProcArg param = entry.getValue();

                if (param.isInParam()) {
                    // Bind using the setter that matches the parameter's SQL type.
                    SQLType type = SQLType.findType(param.getParamType());
                    // Converts the value to the Java class that SQLType maps to the parameter's
                    // type, so the matching setter receives a compatible object.
                    Object coercedValue = TypeUtilities.coerceNullSafe(param.getValue(), type.getJavaClass());

                    if (key.isNamedParam()) {
                        type.setParam(stmt, key.getParamName(), coercedValue);
                    } else {
                        // Indexed parameters are shifted past the return slot; for example, index
                        // 1 with a return value binds to placeholder 2.
                        type.setParam(stmt, key.getParamIndex() + offset, coercedValue);
                    }
                }

                // This is a separate check from the in-parameter branch, so a parameter that is
                // both in and out is bound and also registered.
                if (param.isOutParam()) {
                    if (key.isNamedParam()) {
                        stmt.registerOutParameter(key.getParamName(), param.getParamType());
                    } else {
                        stmt.registerOutParameter(key.getParamIndex() + offset, param.getParamType());
                    }
                }
            }

            boolean retBool = stmt.execute();
            Object o = null;
            if (retBool) {                //  is the first result a result set?
                // The first result is wrapped as a streaming dataset; when basicDatasetOnly is set
                // it is copied into a BasicDataset instead.
                o = new BasicStreamingDataset(stmt.getResultSet());
                if (basicDatasetOnly) {
                    o = new BasicDataset((Dataset) o);
                }

            }
            // Under JDBC this is -1 when the current result is a result set or there are no more
            // results.
            int updateCount = stmt.getUpdateCount();

            //Set up the return value now.
            if (retVal) {
                // The return value goes through process, so a ResultSet returned here becomes a
                // dataset like the first result.
                call._getReturnParam().setValue(process(stmt.getObject(1), basicDatasetOnly));
            }

            // Out values are read in a second pass because they are only available after execute,
            // using the same name or offset index they were registered with.
            for (Map.Entry<SProcArgKey, SProcArg> entry : params.entrySet()) {
                SProcArgKey key = entry.getKey();
                SProcArg param = entry.getValue();

                if (param.isOutParam()) {
                    Object obj;
                    if (key.isNamedParam()) {
                        obj = stmt.getObject(key.getParamName());
                    } else {
                        obj = stmt.getObject(key.getParamIndex() + offset);
                    }

                    param.setValue(process(obj, basicDatasetOnly));
                }
            }

            // o is null when the first result was not a result set; listeners get the dataset, if
            // any, and the update count.
            call._notifyCallFinished((Dataset) o, updateCount);
        } finally {
            // Closes the statement first, then the connection unless it belongs to a transaction,
            // then touches the transaction.
            DBUtilities.close(stmt);
            close(con, call.getTxId());
            context.getDatasourceManager().touchTransaction(call.getTxId());
        }
    }

    /**
     * Turns a ResultSet into a streaming dataset, copied into a BasicDataset when basicDatasetOnly
     * is set; any other value, including null, is returned unchanged.
     */
    private static Object process(Object val, boolean basicDatasetOnly) throws SQLException {
        if (val instanceof ResultSet) {
            Object o = new BasicStreamingDataset((ResultSet) val);
            if (basicDatasetOnly) {
                o = new BasicDataset((Dataset) o);
            }
            return o;
        } else {
            return val;
        }
    }

    protected void _call(SProcCall callContext) throws Exception {
        // Let subclasses adjust the datasource name.
        callContext.setDatasource(wrap(callContext.getDatasource()));
        // Passes false, so result sets stay as streaming datasets.
        _callSProc(context, callContext, false);
    }

    @ScriptFunction(docBundlePrefix = "GatewayDBUtilities")
    @KeywordArgs(names = {"project", "path", "parameters", "tx", "getKey"},
            types = {String.class, String.class, Map.class, String.class, Boolean.class})
    public Object runNamedQuery(PyObject[] values, String[] keywords) throws Exception {
        // Prepends the default project when the caller left the project out.
        PyArgumentMap args = interpretWithOptionalProject(values, keywords, "runNamedQuery");
        String projectName = getProject(args);
        if (StringUtils.isBlank(projectName)) {
            throw new IllegalArgumentException("Project name required for Named Query execution.");
        }
        String path = args.getStringArg("path");
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("Path required for Named Query execution.");
        }
        // parameters must be a PyDictionary or absent; any other object makes this cast throw
        // ClassCastException.
        PyDictionary pyParameters = (PyDictionary) args.getArg("parameters");
        String tx = args.getStringArg("tx");
        // getKey defaults to false when omitted.
        Boolean getKey = args.getBooleanArg("getKey", Boolean.FALSE);

        Map<String, Object> parameters = getParameterMap(pyParameters);

        // Throws ProjectNotFoundException when no project has this name, and validateOrThrow
        // throws when the project is not valid.
        RuntimeProject project = context.getProjectManager().getProject(projectName, 1)
                .orElseThrow(() -> new ProjectNotFoundException(projectName))
                .validateOrThrow();

        boolean canCache = true;
        boolean canLimit = false;


        // Passes the name from the resolved project object, along with the transaction id and key
        // flag.
        return getNamedQueryManager().execute(project.getName(), path, parameters, canCache, canLimit, tx, getKey);
    }

    @ScriptFunction(docBundlePrefix = "GatewayDBUtilities")
    @KeywordArgs(names = {"project", "path", "params"},
            types = {String.class, String.class, Map.class})
    public boolean runSFNamedQuery(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = interpretWithOptionalProject(pyArgs, keywords, "runSFNamedQuery");
        String projectName = getProject(args);
        // Uses isEmpty rather than isBlank, so whitespace-only names pass on to the manager.
        if (StringUtils.isEmpty(projectName)) {
            throw new IllegalArgumentException("Project name required for Named Query execution.");
        }

        String path = args.getStringArg("path");
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Path name can not be blank or missing.");
        }

        PyDictionary pyParameters = (PyDictionary) args.getArg("params");
        Map<String, Object> parameters = getParameterMap(pyParameters);
        // Goes straight to the gateway singleton's named query manager, so the thread's security
        // context wrapper from getNamedQueryManager is not applied here.
        return IgnitionGateway.get().getNamedQueryManager().executeSFquery(projectName, path, parameters);
    }

    private Map<String, Object> getParameterMap(PyDictionary pyParameters) {
        // NQM#execute() requires Map<String, Object> and we have PyDictionary,
        // so just need to perform the conversions
        Map<String, Object> parameters = new HashMap<>();

        // A null dictionary yields an empty map, so a query with no parameters gets an empty map
        // rather than null.
        if (pyParameters != null) {
            pyParameters.entrySet().forEach(e -> {
                Object entry = e;

                Map.Entry<PyObject, PyObject> pyObjectEntry = (Map.Entry<PyObject, PyObject>) entry;

                Object key = pyObjectEntry.getKey();
                Object value = pyObjectEntry.getValue();

                // Keys become Java strings and values their Java equivalents; two Python keys that
                // turn into the same string leave only the value put last.
                parameters.put(String.valueOf(key instanceof PyObject ? ((PyObject) key).__tojava__(String.class) : key),
                        value instanceof PyObject ? ((PyObject) value).__tojava__(Object.class) : value);
            });
        }

        return parameters;
    }

    private PyArgumentMap interpretWithOptionalProject(PyObject[] values, String[] keywords, String methodName) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, GatewayDBUtilities.class, methodName);
        // Detects a positional call without a project, such as ("folder/q", {"id": 1}): the second
        // value is not a string, so the first must be the path.
        boolean missingWithoutKeyword = keywords.length == 0 && values.length > 1 && !(values[1] instanceof PyString);
        // Also prepends when interpretation left out path or project, for example when only path
        // is given as a keyword.
        if (missingWithoutKeyword || !args.containsKey("path") || !args.containsKey("project")) {
            // The fallback needs a default project; when none is set the call fails here instead
            // of running against an empty name.
            if (StringUtils.isBlank(ScriptContext.defaultProject())) {
                throw new IllegalArgumentException(
                        "Project name required for script execution: the Gateway Scripting Project is not set.");
            }
            PyString project = new PyString(StringUtils.defaultString(ScriptContext.defaultProject()));
            // The default project becomes the first positional value and the arguments are
            // interpreted again, so ("folder/q", {"id": 1}) becomes (project, "folder/q", {"id":
            // 1}).
            values = ObjectArrays.concat(project, values);
            args = PyArgumentMap.interpretPyArgs(
                    values,
                    keywords,
                    GatewayDBUtilities.class,
                    methodName
            );
        }
        return args;
    }

    /**
     * clear a single named query cache
     *
     * @param values  select arguments
     * @param keywords select argument keys
     */
    @ScriptFunction(docBundlePrefix = "GatewayDBUtilities")
    @KeywordArgs(names = {"project", "path"}, types = {String.class, String.class})
    public void clearNamedQueryCache(PyObject[] values, String[] keywords) throws GatewayFunctionException {
        PyArgumentMap args = interpretWithOptionalProject(values, keywords, "clearNamedQueryCache");
        String projectName = getProject(args);
        try {
            // A blank path is rejected with code 202 before any cache is touched.
            if (StringUtils.isNotBlank(args.getStringArg("path"))) {
                getNamedQueryManager().clearCache(projectName, Set.of(args.getStringArg("path")));
            } else {
                throw new GatewayFunctionException(202, "Arguments cannot be blank");
            }
        } catch (GatewayFunctionException e) {
            // Rethrows its own exception unchanged so the generic catch below does not replace its
            // message.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an unknown project or query, is reported with code 202
            // and this fixed message.
            throw new GatewayFunctionException(202, "Project or query does not exist.");
        }
    }

    /**
     * @param values select arguments, currently only 1 possible option: project
     * @param keywords  select argument keys, only 1 possible value: project
     */
    @ScriptFunction(docBundlePrefix = "GatewayDBUtilities")
    @KeywordArgs(names = "project", types = String.class)
    public void clearAllNamedQueryCaches(PyObject[] values, String[] keywords) throws GatewayFunctionException {
        // Plain interpretation with no project prepended; getProject supplies the default when the
        // project is blank.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, GatewayDBUtilities.class,
                "clearAllNamedQueryCaches");
        try {
            String projectName = getProject(args);
            Project project = context.getProjectManager().getProject(projectName, 1)
                    .orElseThrow(() -> new ProjectNotFoundException(projectName))
                    .validateOrThrow();

            // Collects the folder path of every named query resource in the project; the set
            // removes duplicates.
            Set<String> queryNames = project.getResourcesOfType(NamedQuery.RESOURCE_TYPE).stream()
                    .map(ProjectResource::getFolderPath)
                    .collect(Collectors.toSet());

            getNamedQueryManager().clearCache(project.getName(), queryNames);

        } catch (ProjectNotFoundException e) {
            // The message uses the raw argument, which may be empty when the default project was
            // used.
            throw new GatewayFunctionException(202, "project does not exist: " + args.getStringArg("project"));
        } catch (ProjectInvalidException e) {
            throw new GatewayFunctionException(202, "project configuration is invalid for " + args.getStringArg("project"));
        } catch (Exception e) {
            // Any other failure is wrapped with code 500, keeping the original exception as its
            // cause.
            throw new GatewayFunctionException(500, e);
        }
    }

    protected static String getProject(PyArgumentMap args) {
        // A missing or blank project argument, such as "  ", resolves to the script context's
        // default project.
        return StringUtils.defaultIfBlank(args.getStringArg("project", ""),ScriptContext.defaultProject());
    }

    protected static String getProject(String project) {
        // Same fallback for a project name already extracted as a string.
        return StringUtils.defaultIfBlank(project,ScriptContext.defaultProject());
    }
}
