/*
 * Exposes the client's system.db script functions and supplies the client-side back ends that the
 * shared AbstractDBUtilities base calls. Named-query functions read their arguments through
 * PyArgumentMap and then hand off to the context's named query manager, under the current project.
 * Raw SQL, transaction control, datasource listing and stored procedure calls go to the gateway
 * instead, either through PlatformRpcInstances or by invoking named methods on the gateway
 * interface. A transaction id returned by a begin call is the handle that later query, commit,
 * rollback and close calls pass back to the gateway.
 */
package com.garvozo.ignition.client.script;

import com.google.common.collect.Maps;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.model.AbstractClientContext;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.datasource.RpcDatasourceMeta;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.script.builtin.AbstractDBUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.builtin.SProcCall;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyObject;

/**
 * Mounts the class under system.db with scope "C", so scripts reach these public methods as
 * system.db functions.
 */
@PythonBuiltinLib(mountPath = "system.db", scope = "C")
public class ClientDBUtilities extends AbstractDBUtilities {
    /**
     * The client context: every named-query call goes through its named query manager, and it also
     * gives the default datasource and project name.
     */
    protected final AbstractClientContext context;
    private LoggerEx log = LoggerEx.newBuilder().build("client.scripting." + this.getClass().getSimpleName());

    static {
        // Registers a resource bundle under the simple class name, using a path derived from the
        // fully qualified name (dots become slashes, as in
        // com/garvozo/ignition/client/script/ClientDBUtilities). The ScriptFunction
        // docBundlePrefix values refer to this bundle.
        BundleUtil.get().addBundle(
                ClientDBUtilities.class.getSimpleName(),
                ClientDBUtilities.class.getClassLoader(),
                ClientDBUtilities.class.getName().replace('.', '/'));
    }

    public ClientDBUtilities(AbstractClientContext context) {
        this.context = context;
    }

    @ScriptFunction(docBundlePrefix = "ClientDBUtilities")
    @KeywordArgs(names = {
            "database", "isolationLevel", "timeout"},
            types = {String.class, Integer.class, Long.class})
    public String beginNamedQueryTransaction(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, ClientDBUtilities.class, "beginTransaction");
        String datasource = args.getStringArg("database");
        if (StringUtils.isBlank(datasource))
            datasource = context.getDefaultDatasourceName();
        Integer isolationLevel = args.getIntArg("isolationLevel", Integer.valueOf(Connection.TRANSACTION_READ_COMMITTED));
        Long timeout = args.getLongArg("timeout", 30000L);

        String txId = context.getNamedQueryManager().beginTransaction(context.getProject().getName(), datasource, isolationLevel, timeout);
        return txId;
    }

    @ScriptFunction(docBundlePrefix = "ClientDBUtilities")
    public Dataset getConnectionInfo() {
        return getConnectionInfo(context.getDefaultDatasourceName());
    }

    @ScriptFunction(docBundlePrefix = "ClientDBUtilities")
    @KeywordArgs(names = {"path", "parameters", "tx", "getKey"},
            types = {String.class, Map.class, String.class, Boolean.class})
    public Object runNamedQuery(PyObject[] values, String[] keywords) throws Exception {
        final ResourceCollection project = context.getProject();

        PyArgumentMap args =
                PyArgumentMap.interpretPyArgs(values, keywords, ClientDBUtilities.class, "runNamedQuery");

        String path = args.getStringArg("path");
        Map<String, Object> parameters = mapFromPyDictionary((PyDictionary) args.getArg("parameters"));
        String tx = args.getStringArg("tx");
        Boolean getKey = args.getBooleanArg("getKey", Boolean.FALSE);

        boolean canCache = true;
        boolean canLimit = false;
        return context.getNamedQueryManager().execute(project.getName(), path, parameters, canCache, canLimit, tx, getKey);
    }

    /**
     * Converts a Python dict into a new HashMap. Keys are converted to String with __tojava__ and
     * then String.valueOf, and values are converted with __tojava__(Object.class). A null
     * dictionary gives an empty map. If two keys convert to the same name, the entry iterated
     * later replaces the earlier one.
     */
    Map<String, Object> mapFromPyDictionary(PyDictionary dictionary) {
        Map<String, Object> parameters = Maps.newHashMap();

        if (dictionary != null) {
            final Set<?> dictEntries = dictionary.entrySet();

            //loop through the dictionary and turn it into a map
            for (Object e : dictEntries) {
                final Entry<PyObject, PyObject> entry = (Entry<PyObject, PyObject>) e;

                Object key = entry.getKey();
                Object value = entry.getValue();
                final String name = String.valueOf(key instanceof PyObject ? ((PyObject) key).__tojava__(String.class) : key);

                //the key should be a PyString but just in case
                parameters.put(name, value instanceof PyObject ? ((PyObject) value).__tojava__(Object.class) : value);
            }
        }
        return parameters;
    }

    @ScriptFunction(docBundlePrefix = "ClientDBUtilities")
    @KeywordArgs(names = {"path", "params"},
            types = {String.class, Map.class})
    public boolean runSFNamedQuery(PyObject[] pyArgs, String[] keywords) throws Exception {

        PyArgumentMap args =
                PyArgumentMap.interpretPyArgs(pyArgs, keywords, ClientDBUtilities.class, "runSFNamedQuery");

        String project = context.getProjectName();
        String path = args.getStringArg("path");
        // isEmpty rejects only null and "", so a path made of spaces passes this check.
        if (StringUtils.isEmpty(path)){
            throw new IllegalArgumentException("Path name can not be blank or missing.");
        }
        PyDictionary pyParameters = (PyDictionary) args.getArg("params");
        Map<String, Object> parameters = new HashMap<>();
        if (pyParameters != null) {
            final Set<?> dictEntries = pyParameters.entrySet();
            dictEntries.forEach(e->{
                final Entry<PyObject, PyObject> entry = (Entry<PyObject, PyObject>) e;
                Object key = entry.getKey();
                Object value = entry.getValue();
                parameters.put(String.valueOf(key instanceof PyObject ? ((PyObject) key).__tojava__(String.class) : key),
                        value instanceof PyObject ? ((PyObject) value).__tojava__(Object.class) : value);
            });
        }

        log.debugf("For runSFNamedQuery, project is %s, path is %s.", project, path);

        //for debugging.
        if(!parameters.isEmpty()) {
            // Logs each parameter pair at debug level, after the project and path have been
            // logged.
            for (Map.Entry entry : parameters.entrySet()) {
                log.debugf("Parameter<k,v>: %s, %s", entry.getKey(), entry.getValue());
            }
        }

        return context.getNamedQueryManager().executeSFquery(project, path, parameters);
    }

    @ScriptFunction(docBundlePrefix = "ClientDBUtilities")
    @KeywordArgs(names = "path", types = String.class)
    public void clearNamedQueryCache(PyObject[] values, String[] keywords) throws GatewayException {
        PyArgumentMap args =
                PyArgumentMap.interpretPyArgs(values, keywords, ClientDBUtilities.class, "clearNamedQueryCache");
        String path = args.getStringArg("path");
        try {
            if (!path.isEmpty()) {
                context.getNamedQueryManager().clearCache(context.getProject().getName(), Set.of(path));
            } else {
                log.warn("clearNamedQuery script has empty or invalid path");
            }
        }catch(Exception e){
            throw new GatewayException(202, e.getMessage(),e.getCause());
        }
    }

    @ScriptFunction(docBundlePrefix = "ClientDBUtilities")
    public void clearAllNamedQueryCaches() throws GatewayException{
        try {
            context.getNamedQueryManager().clearAllCaches(context.getProject().getName());
        }catch(Exception e){
            throw new GatewayException(202,e.getMessage(),e.getCause());
        }
    }

    /**
     * Asks the gateway's TxControl.beginTransaction for a new transaction and returns the id it
     * sends back. The commit, rollback and close methods below send that same id.
     */
    protected String _beginTransaction(String datasource, int isolationLevel, long timeout) throws Exception {
        log.tracef("system.db.beginTransaction(datasource=%s, isolationLevel=%d, timeout=%d)", datasource, isolationLevel, timeout);

        GatewayConnection gcm = GatewayConnectionManager.getInstance();
        return (String) gcm.getGatewayInterface().invoke("TxControl.beginTransaction", datasource, isolationLevel, timeout);
    }

    protected void _commitTransaction(String txId) throws Exception {
        log.tracef("system.db.commitTransaction(txId=%s)", txId);
        GatewayConnection gcm = GatewayConnectionManager.getInstance();
        gcm.getGatewayInterface().invoke("TxControl.commitTransaction", txId);
    }

    protected void _rollbackTransaction(String txId) throws Exception {
        log.tracef("system.db.rollbackTransaction(txId=%s)", txId);
        GatewayConnection gcm = GatewayConnectionManager.getInstance();
        gcm.getGatewayInterface().invoke("TxControl.rollbackTransaction", txId);
    }

    protected void _closeTransaction(String txId) throws Exception {
        log.tracef("system.db.closeTransaction(txId=%s)", txId);
        GatewayConnection gcm = GatewayConnectionManager.getInstance();
        gcm.getGatewayInterface().invoke("TxControl.closeTransaction", txId);
    }

    /**
     * Sends an update to the gateway through QUERY_RPC and reads the answer from cell (0,0). When
     * getIds is true, an empty dataset returns null, so an update that produced no key returns
     * null. Otherwise cell (0,0) is read without a row check.
     */
    protected Integer _runUpdateQuery(String query, String datasource, String txId, boolean getIds, boolean skipAudit) throws Exception {
        log.tracef("system.db.runUpdateQuery(query=%s, datasource=%s, txId=%s, getIds=%s, skipAudit=%s)",
                query, datasource, txId, getIds, skipAudit);

        Dataset response = PlatformRpcInstances.QUERY_RPC.update(query, datasource, txId, skipAudit, getIds);

        if (getIds) {
            if (response.getRowCount() > 0) {
                return (Integer) response.getValueAt(0, 0);
            }
            return null;
        } else
            return (Integer) response.getValueAt(0, 0);
    }

    /**
     * Does the same as _runUpdateQuery for a parameterized statement: args are sent along to
     * prepUpdate, and the result is read from the dataset in the same way.
     */
    protected Integer _runPrepStmt(String query, String datasource, String txId, boolean getIds, boolean skipAudit, Object[] args) throws Exception {
        log.tracef("system.db.runPrepStmt(query=%s, datasource=%s, txId=%s, getIds=%s, skipAudit,%s args=%s)", query, datasource, txId, getIds, skipAudit, Arrays.toString(args));

        Dataset response = PlatformRpcInstances.QUERY_RPC.prepUpdate(query, datasource, args, txId, skipAudit, getIds);

        if (getIds) {
            if (response.getRowCount() > 0) {
                return (Integer) response.getValueAt(0, 0);
            }
            return null;
        } else
            return (Integer) response.getValueAt(0, 0);
    }

    /**
     * Runs a parameterized select on the gateway. A null args array counts as no parameters. Each
     * java.util.Date becomes a java.sql.Timestamp with the same millisecond value. Every type slot
     * stays null. A value that is not Serializable fails the cast with ClassCastException.
     */
    protected Dataset _runPrepQuery(String query, String datasource, String txId, Object[] args) throws Exception {
        if (args == null)
            args = new Object[0];

        log.tracef("system.db.runPrepQuery(query=%s, datasource=%s, txId=%s, args=%s)", query, datasource, txId, Arrays.toString(args));

        Serializable[] argValues = new Serializable[args.length];
        Class<?>[] argTypes = new Class[args.length];

        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            if (value instanceof Date) {
                value = new Timestamp(((Date)value).getTime());
            }
            argValues[i] = (Serializable) value;
            argTypes[i] = null;
        }

        return GatewayConnectionManager.getInstance().getGatewayInterface().runQuery(
                query, datasource, txId, argValues, argTypes);
    }

    /**
     * Runs a plain select on the gateway, with no parameters, inside txId when one is given.
     */
    protected Dataset _runQuery(String query, String datasource, String txId) throws Exception {
        log.tracef("system.db.runQuery(query=%s, datasource=%s, txId=%s)", query, datasource, txId);

        return GatewayConnectionManager.getInstance().getGatewayInterface().runQuery(query, datasource, txId);
    }

    /**
     * Fetches the datasource list from DatasourceMeta.getConnections. A GatewayException is
     * rethrown as a Python Java error so that the script sees it.
     */
    protected List<RpcDatasourceMeta> _findDatasources() {
        try {
            return (List<RpcDatasourceMeta>) GatewayConnectionManager.getInstance().getGatewayInterface().invoke("DatasourceMeta.getConnections");
        } catch (GatewayException ex) {
            throw Py.JavaError(new Exception("Error listing database connections.", ex));
        }
    }

    /**
     * Sends the stored procedure call to the gateway's CallSProc. It then writes the results into
     * the SProcCall object the script holds, because the gateway returns a separate object.
     */
    protected void _call(final SProcCall call) throws Exception {
        final SProcCall ret = (SProcCall) GatewayConnectionManager.getInstance().getGatewayInterface().invoke("CallSProc", call);

        // copy in/out args back to the copy the script is holding
        Iterator<Entry<SProcCall.SProcArgKey, SProcCall.SProcArg>> it = ret._getParams().entrySet().iterator();
        while (it.hasNext()) {
            Entry<SProcCall.SProcArgKey, SProcCall.SProcArg> entry = it.next();
            SProcCall.SProcArgKey key = entry.getKey();
            SProcCall.SProcArg param = entry.getValue();
            // Copies only output parameters. Each key from the returned call is looked up in the
            // script's copy, so both must share the same parameter keys.
            if (param.isOutParam()) {
                call._getParams().get(key).setValue(param.getValue());
            }
        }
        // copy result param back to the copy the script is holding
        if (ret._getReturnParam() != null) {
            call._getReturnParam().setValue(ret._getReturnParam().getValue());
        }
        // Hands over the result set and update count last, after all output and return values have
        // been copied.
        call._notifyCallFinished(ret.getResultSet(), ret.getUpdateCount());
    }

    @Override
    protected List<RpcDatasourceMeta> findDatasources() {
        return _findDatasources();
    }

    @Override
    protected String _getDatasourceName(String txId) throws Exception {
        // Gets, from the gateway's DATASOURCE_RPC, the name of the datasource that transaction
        // txId is bound to.
        return PlatformRpcInstances.DATASOURCE_RPC.getDatasourceName(txId);
    }

    @Override
    protected void _clearQueryCache(String projectName, Set<String> paths) throws Exception {
        context.getNamedQueryManager().clearCache(projectName, paths);
    }

    @Override
    protected void _clearAllQueryCaches(String projectName) throws Exception {
        context.getNamedQueryManager().clearAllCaches(projectName);
    }

    @Override
    protected Object _execNamedQuery(String projectName, String path, Map<String, Object> params, String transaction,
                                     boolean getKey) throws Exception {
        // Results may come from the cache, and no row limit is applied, as in runNamedQuery.
        return context.getNamedQueryManager().execute(projectName, path, params, true, false, transaction, getKey);
    }

    @Override
    protected boolean _execNamedQueryAsync(String projectName, String path, Map<String, Object> params)
        throws Exception {
        // Base-class back end that uses the same executeSFquery path as runSFNamedQuery.
        return context.getNamedQueryManager().executeSFquery(projectName, path, params);
    }

    /**
     * Calls that name no project run against the project this client has open.
     */
    @Override
    protected Optional<String> getDefaultProject() {
        // If the context has no project name, this returns an empty Optional.
        return Optional.ofNullable(context.getProjectName());
    }

    @Override
    protected Set<String> getQueryParameters(String projectName, String path) {
        return context.getNamedQueryManager().getParameters(projectName, path);
    }
}
