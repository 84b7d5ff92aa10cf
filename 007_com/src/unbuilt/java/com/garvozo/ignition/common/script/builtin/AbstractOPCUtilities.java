/*
 * Exposes OPC server access to Python scripts under system.opc. Scripts can read and write item
 * values, list and browse servers, and query or switch a server's enabled state. Each public
 * function adapts script arguments to a subclass-supplied Impl method. Single-item reads and
 * writes wrap one BasicServerNodeId in a one-element list and return element 0, and batch calls
 * convert the returned list to an array, so callers rely on the Impl methods returning one result
 * per node in node order. Browse results are PyOPCTag objects whose fields scripts read as
 * attributes.
 */
package com.garvozo.ignition.common.script.builtin;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BasicServerNodeId;
import com.garvozo.ignition.common.opc.BrowseElementType;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.util.ListMap;

import java.util.Arrays;
import java.util.List;

import org.python.core.Py;
import org.python.core.PyJavaType;
import org.python.core.PyObject;

/**
 * Common definitions for Script APIs for OPC interaction.
 */
@PythonBuiltinLib(mountPath = "system.opc", scope = "A")
public abstract class AbstractOPCUtilities {

    static {
        // inject possible translations
        BundleUtil.get().addBundle(
                AbstractOPCUtilities.class.getSimpleName(),
                AbstractOPCUtilities.class.getClassLoader(),
                AbstractOPCUtilities.class.getName().replace('.', '/')
        );
    }

    @ScriptFunction(docBundlePrefix = "AbstractOPCUtilities")
    public QualifiedValue readValue(@ScriptArg("opcServer") String opcServer,
                                    @ScriptArg("itemPath") String itemPath)
            throws Exception {
        // The single read reuses the batch path with a one-element list and returns index 0 of the
        // result.
        ServerNodeId id = new BasicServerNodeId(opcServer, itemPath);
        List<QualifiedValue> ret = readValuesImpl(Arrays.asList(id));
        return ret.get(0);
    }

    @ScriptFunction(docBundlePrefix = "AbstractOPCUtilities")
    public QualifiedValue[] readValues(@ScriptArg("opcServer") String opcServer,
                                       @ScriptArg("itemPaths") String[] itemPaths)
            throws Exception {
        // Every item path is paired with the same server name in input order, so the i-th returned
        // value is read as the value of itemPaths[i].
        List<ServerNodeId> nodes = ListMap.map(Arrays.asList(itemPaths), new ListMap.Mapper<String, ServerNodeId>() {
            @Override
            public ServerNodeId map(String itemPath) {
                return new BasicServerNodeId(opcServer, itemPath);
            }
        });
        List<QualifiedValue> ret = readValuesImpl(nodes);
        return ret.toArray(new QualifiedValue[ret.size()]);
    }

    @ScriptFunction(docBundlePrefix = "AbstractOPCUtilities")
    @KeywordArgs(names = {"opcServer", "itemPath", "value", "indexRange"},
            types = {String.class, String.class, Object.class, String.class})
    public QualityCode writeValue(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractOPCUtilities.class, "writeValue");

        String opcServer = args.getStringArg("opcServer");
        String itemPath = args.getStringArg("itemPath");
        Object value = args.getArg("value");
        // indexRange is optional. When it is absent, a null entry is passed through in its
        // one-element list.
        String indexRange = args.getStringArg("indexRange");

        ServerNodeId id = new BasicServerNodeId(opcServer, itemPath);
        List<QualityCode> ret = writeValuesImpl(
                Lists.newArrayList(id),
                Lists.newArrayList(value),
                Lists.newArrayList(indexRange)
        );
        return ret.get(0);
    }

    @ScriptFunction(docBundlePrefix = "AbstractOPCUtilities")
    @KeywordArgs(names = {"opcServer", "itemPaths", "values", "indexRanges"},
            types = {String.class, String[].class, Object[].class, String[].class})
    public QualityCode[] writeValues(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractOPCUtilities.class, "writeValues");

        String opcServer = args.getStringArg("opcServer");
        String[] itemPaths = args.getStringArray("itemPaths");
        Object[] values = (Object[]) args.getArg("values");
        // Without indexRanges, an array of nulls sized to values is used so that the value and
        // range lists line up.
        String[] indexRanges = (String[]) args.getArg("indexRanges", new String[values.length]);

        // A count mismatch raises a Python IndexError before anything is written; for example, 3
        // paths with 2 values reports 3 and 2.
        if (itemPaths.length != values.length) {
            throw Py.IndexError(String.format(
                    "Number of addresses (%d) does not match number of values (%d)",
                    itemPaths.length,
                    values.length)
            );
        }

        List<ServerNodeId> nodes = ListMap.map(Arrays.asList(itemPaths), new ListMap.Mapper<String, ServerNodeId>() {
            @Override
            public ServerNodeId map(String itemPath) {
                return new BasicServerNodeId(opcServer, itemPath);
            }
        });
        // The returned quality codes are converted to an array in the order writeValuesImpl
        // returns them, one per item path.
        List<QualityCode> ret = writeValuesImpl(nodes, Arrays.asList(values), Arrays.asList(indexRanges));
        return ret.toArray(new QualityCode[ret.size()]);
    }

    @ScriptFunction(docBundlePrefix = "AbstractOPCUtilities")
    public String getServerState(@ScriptArg("opcServer") String opcServer) throws Exception {
        return getServerStateImpl(opcServer);
    }

    @ScriptFunction(docBundlePrefix = "AbstractOPCUtilities")
    @KeywordArgs(names = {"includeDisabled"}, types = {Boolean.class})
    public List<String> getServers(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractOPCUtilities.class, "getServers");
        // Disabled servers are left out unless includeDisabled is true; an absent argument counts
        // as false.
        boolean includeDisabled = args.getBooleanArg("includeDisabled", Boolean.FALSE);
        return getServersImpl(includeDisabled);
    }

    @ScriptFunction(docBundlePrefix = "AbstractOPCUtilities")
    public List<PyOPCTag> browseServer(@ScriptArg("opcServer") String opcServer,
                                       @ScriptArg("nodeId") String nodeId)
            throws Exception {
        return browseServerImpl(opcServer, nodeId);
    }

    @ScriptFunction(docBundlePrefix = "AbstractOPCUtilities")
    public void setServerEnabled(@ScriptArg("serverName") String serverName,
                                 @ScriptArg("enabled") boolean enabled)
            throws Exception {
        setServerEnabledImpl(serverName, enabled);
    }

    @ScriptFunction(docBundlePrefix = "AbstractOPCUtilities")
    public boolean isServerEnabled(@ScriptArg("serverName") String serverName) throws Exception {
        return isServerEnabledImpl(serverName);
    }

    /**
     * readValue and readValues treat the result as one value per node in node order.
     */
    protected abstract List<QualifiedValue> readValuesImpl(List<ServerNodeId> nodes) throws Exception;

    /**
     * Receives nodes, values and index ranges side by side; a null index range means none was
     * given for that item.
     */
    protected abstract List<QualityCode> writeValuesImpl(List<ServerNodeId> nodes, List<Object> values, List<String> indexRanges) throws Exception;

    protected abstract String getServerStateImpl(String opcServer) throws Exception;

    protected abstract List<String> getServersImpl(boolean includeDisabled) throws Exception;

    protected abstract List<PyOPCTag> browseServerImpl(String opcServer, String nodeId) throws Exception;

    protected abstract void setServerEnabledImpl(String serverName, boolean enabled) throws Exception;

    protected abstract boolean isServerEnabledImpl(String serverName) throws Exception;

    /**
     * Immutable browse result whose four fields are exposed to Python as the attributes
     * serverName, nodeId, displayName and elementType.
     */
    public static class PyOPCTag extends PyObject {
        private final String serverName;
        private final String nodeId;
        private final String displayName;
        private final BrowseElementType elementType;

        public PyOPCTag(String serverName, String nodeId, String displayName, BrowseElementType elementType) {
            this.serverName = serverName;
            this.nodeId = nodeId;
            this.displayName = displayName;
            this.elementType = elementType;
        }

        public String getServerName() {
            return serverName;
        }

        public String getNodeId() {
            return nodeId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public BrowseElementType getElementType() {
            return elementType;
        }

        /**
         * Answers the four attribute names by wrapping the getter results as Python objects. Any
         * other name falls back to PyObject's normal attribute lookup.
         */
        @Override
        public PyObject __findattr_ex__(String name) {
            if ("serverName".equals(name)) {
                return PyJavaType.wrapJavaObject(getServerName());
            } else if ("nodeId".equals(name)) {
                return PyJavaType.wrapJavaObject(getNodeId());
            } else if ("displayName".equals(name)) {
                return PyJavaType.wrapJavaObject(getDisplayName());
            } else if ("elementType".equals(name)) {
                return PyJavaType.wrapJavaObject(getElementType());
            } else {
                return super.__findattr_ex__(name);
            }
        }
    }
}
