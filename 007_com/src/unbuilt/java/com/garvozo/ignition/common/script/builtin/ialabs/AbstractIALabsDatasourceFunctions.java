/*
 * Declares the datasource script functions mounted under system.db and leaves each behaviour to a
 * subclass through a matching protected abstract method. Every public method is a one-line
 * delegate, so argument parsing and validation happen in the implementations. Two methods take raw
 * Python positional and keyword arrays, with @KeywordArgs listing the accepted names and types.
 * The rest receive already-typed arguments named by @ScriptArg.
 */
package com.garvozo.ignition.common.script.builtin.ialabs;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import org.python.core.PyObject;

/**
 * These builtin functions are for working with datasources.
 */
@PythonBuiltinLib(mountPath = "system.db", scope = "A")
public abstract class AbstractIALabsDatasourceFunctions {

    static {
        // Registers the resource bundle when the class loads, keyed by the simple class name,
        // which matches the docBundlePrefix on each method. The bundle path is the fully qualified
        // class name with dots turned into slashes.
        BundleUtil.get()
            .addBundle(
                AbstractIALabsDatasourceFunctions.class.getSimpleName(),
                AbstractIALabsDatasourceFunctions.class.getClassLoader(),
                AbstractIALabsDatasourceFunctions.class.getName().replace('.', '/')
            );
    }

    /**
     * Keyword names and types line up by position: maxConnections is the only Integer and all
     * others are strings. addDatasourceImpl must interpret pyArgs and keywords itself.
     */
    @ScriptFunction(docBundlePrefix = "AbstractIALabsDatasourceFunctions")
    @KeywordArgs(
        names = {"jdbcDriver", "name", "description", "connectUrl", "username", "password", "props", "validationQuery", "maxConnections"},
        types = {String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Integer.class}
    )
    public void addDatasource(PyObject[] pyArgs, String[] keywords) throws Exception {
        addDatasourceImpl(pyArgs, keywords);
    }

    @ScriptFunction(docBundlePrefix = "AbstractIALabsDatasourceFunctions")
    public void removeDatasource(@ScriptArg("name") String name) throws Exception {
        removeDatasourceImpl(name);
    }

    @ScriptFunction(docBundlePrefix = "AbstractIALabsDatasourceFunctions")
    public void setDatasourceEnabled(@ScriptArg("name") String name, @ScriptArg("enabled") boolean enabled) throws Exception {
        setDatasourceEnabledImpl(name, enabled);
    }

    @ScriptFunction(docBundlePrefix = "AbstractIALabsDatasourceFunctions")
    public void setDatasourceMaxConnections(@ScriptArg("name") String name, @ScriptArg("maxConnections") int maxConnections) throws Exception {
        setDatasourceMaxConnectionsImpl(name, maxConnections);
    }

    @ScriptFunction(docBundlePrefix = "AbstractIALabsDatasourceFunctions")
    public void setDatasourceConnectURL(@ScriptArg("name") String name, @ScriptArg("connectUrl") String connectUrl) throws Exception {
        setDatasourceConnectURLImpl(name, connectUrl);
    }

    /**
     * The boolean result comes straight from runSFUpdateQueryImpl, and the datasources array is
     * passed through unchanged.
     */
    @ScriptFunction(docBundlePrefix = "AbstractIALabsDatasourceFunctions")
    public boolean runSFUpdateQuery(@ScriptArg("query") String query, @ScriptArg("datasources") String[] datasources) throws Exception {
        return runSFUpdateQueryImpl(query, datasources);
    }

    /**
     * Here args is declared as Object[] and datasources as String[], so the implementation
     * receives the query values and the target datasources as separate keyword entries.
     */
    @ScriptFunction(docBundlePrefix = "AbstractIALabsDatasourceFunctions")
    @KeywordArgs(names = {"query", "args", "datasources"}, types = {String.class, Object[].class, String[].class})
    public boolean runSFPrepUpdate(PyObject[] pyArgs, String[] keywords) throws Exception {
        return runSFPrepUpdateImpl(pyArgs, keywords);
    }

    // Implementation methods below

    protected abstract void addDatasourceImpl(PyObject[] pyArgs, String[] keywords) throws Exception;

    protected abstract void removeDatasourceImpl(String name) throws Exception;

    protected abstract void setDatasourceEnabledImpl(String name, boolean enabled) throws Exception;

    protected abstract void setDatasourceMaxConnectionsImpl(String name, int maxConnections) throws Exception;

    protected abstract void setDatasourceConnectURLImpl(String name, String connectUrl) throws Exception;

    protected abstract boolean runSFUpdateQueryImpl(String query, String[] datasources) throws Exception;

    protected abstract boolean runSFPrepUpdateImpl(PyObject[] pyArgs, String[] keywords) throws Exception;
}
