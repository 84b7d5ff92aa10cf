/*
 * Defines script functions mounted under system.db that add, remove, enable, resize and re-point
 * datasources and run the runSF update queries. Each public method only forwards its arguments
 * unchanged to a matching protected abstract method, so a concrete subclass supplies all behaviour
 * while the public signatures and annotations stay the script-facing contract. A static block
 * registers a resource bundle for the class when it is first initialized, and every function's
 * docBundlePrefix names that same key.
 */
package com.garvozo.ignition.common.script.builtin.ialabs;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import org.python.core.PyObject;

@SystemLibrary(
    mountPath = "system.db"
)
public abstract class AbstractIALabsDatasourceFunctions {

    static {
        // The bundle key is the simple class name, matching the docBundlePrefix strings below, and
        // the path is the fully qualified name with dots turned into slashes, so the class name
        // becomes
        // com/garvozo/ignition/common/script/builtin/ialabs/AbstractIALabsDatasourceFunctions.
        // Because it runs in a static initializer, it happens once, before any function of the
        // class is called.
        BundleUtil.get().addBundle(AbstractIALabsDatasourceFunctions.class.getSimpleName(),
            AbstractIALabsDatasourceFunctions.class.getClassLoader(),
            AbstractIALabsDatasourceFunctions.class.getName().replace('.', '/'));
    }

    /**
     * The names and types arrays are parallel: entry i of one pairs with entry i of the other, so
     * maxConnections at index 8 is the only Integer and the other eight are String; reordering or
     * adding a keyword must change both arrays together.
     */
    @JythonElement(docBundlePrefix = "AbstractIALabsDatasourceFunctions")
    @KeywordArgs(
        names = {
            "jdbcDriver",
            "name",
            "description",
            "connectUrl",
            "username",
            "password",
            "props",
            "validationQuery",
            "maxConnections"
        },
        types = {
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            Integer.class
        }
    )
    public void addDatasource(PyObject[] args, String[] keywords) throws Exception {
        // Raw Python positional arguments and keyword names pass through untouched; matching them
        // to the declared keywords is left to the implementation.
        addDatasourceImpl(args, keywords);
    }

    protected abstract void addDatasourceImpl(PyObject[] args, String[] keywords) throws Exception;

    @JythonElement(docBundlePrefix = "AbstractIALabsDatasourceFunctions")
    public void removeDatasource(@ScriptArg("name") String name) throws Exception {
        removeDatasourceImpl(name);
    }

    protected abstract void removeDatasourceImpl(String name) throws Exception;

    @JythonElement(docBundlePrefix = "AbstractIALabsDatasourceFunctions")
    public void setDatasourceEnabled(@ScriptArg("name") String name,
        @ScriptArg("enabled") boolean enabled) throws Exception {
        setDatasourceEnabledImpl(name, enabled);
    }

    protected abstract void setDatasourceEnabledImpl(String name, boolean enabled) throws Exception;

    @JythonElement(docBundlePrefix = "AbstractIALabsDatasourceFunctions")
    public void setDatasourceMaxConnections(@ScriptArg("name") String name,
        @ScriptArg("maxConnections") int maxConnections) throws Exception {
        setDatasourceMaxConnectionsImpl(name, maxConnections);
    }

    protected abstract void setDatasourceMaxConnectionsImpl(String name, int maxConnections) throws Exception;

    @JythonElement(docBundlePrefix = "AbstractIALabsDatasourceFunctions")
    public void setDatasourceConnectURL(@ScriptArg("name") String name,
        @ScriptArg("connectUrl") String connectUrl) throws Exception {
        setDatasourceConnectURLImpl(name, connectUrl);
    }

    protected abstract void setDatasourceConnectURLImpl(String name, String connectUrl) throws Exception;

    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix = "AbstractIALabsDatasourceFunctions")
    public boolean runSFUpdateQuery(@ScriptArg("query") String query,
        @ScriptArg("datasources") String[] datasources) throws Exception {
        return runSFUpdateQueryImpl(query, datasources);
    }

    protected abstract boolean runSFUpdateQueryImpl(String query, String[] datasources) throws Exception;

    @JythonElement(docBundlePrefix = "AbstractIALabsDatasourceFunctions")
    @KeywordArgs(
        names = {
            "query",
            "args",
            "datasources"
        },
        types = {
            String.class,
            Object[].class,
            String[].class
        }
    )
    public boolean runSFPrepUpdate(PyObject[] args, String[] keywords) throws Exception {
        return runSFPrepUpdateImpl(args, keywords);
    }

    protected abstract boolean runSFPrepUpdateImpl(PyObject[] args, String[] keywords) throws Exception;
}
