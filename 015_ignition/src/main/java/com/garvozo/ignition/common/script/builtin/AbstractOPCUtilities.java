package com.garvozo.ignition.common.script.builtin;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElementType;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.common.util.ListMap;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyObject;

@SystemLibrary(mountPath = "system.opc")
public abstract class AbstractOPCUtilities {
    static { BundleUtil.get().addBundle(AbstractOPCUtilities.class.getSimpleName(),
        AbstractOPCUtilities.class.getClassLoader(),
        AbstractOPCUtilities.class.getName().replace('.', '/'));
    }

    /**
     * Read the value of a tag
     *
     * @param opcServer the name opc server
     * @param itemPath  the tag path EG ns=1;s="Tag_Folder"."Tag_Name"
     * @return a QualifiedValue of the tag
     * @throws Exception if the read fails
     * @see QualifiedValue
     */
    @JythonElement(docBundlePrefix = "AbstractOPCUtilities")
    public QualifiedValue readValue(@ScriptArg("opcServer") String opcServer, @ScriptArg("itemPath") String itemPath) throws Exception {
        ServerNodeId id = new ServerNodeId(opcServer, itemPath);
        List<QualifiedValue> ret = readValuesImpl(Arrays.asList(id));
        // Reads go through the list-based implementation, and the first result is the answer for
        // this one node. This relies on readValuesImpl returning one value per requested node, in
        // the same order.
        return ret.get(0);
    }

    /**
     * Read the values of several tags
     *
     * @param opcServer the name of the opc server
     * @param itemPaths the tag paths, EG: - ns=1;s="Tag_Folder"."Tag_Name"
     *                  - ns=1;s="Tag"
     * @return the array of the qualified values of the items addressed
     * @throws Exception if the read fails
     * @see QualifiedValue
     */
    @JythonElement(docBundlePrefix = "AbstractOPCUtilities")
    public QualifiedValue[] readValues(@ScriptArg("opcServer") String opcServer,
                                       @ScriptArg("itemPaths") final String[] itemPaths) throws Exception {

        // Every path is paired with the same server, so one call can only address items on a
        // single server. The list order follows itemPaths, and the returned array keeps that
        // order.
        List<ServerNodeId> nodes = ListMap.map(Arrays.asList(itemPaths), new ListMap.Mapper<String, ServerNodeId>() {
            public ServerNodeId map(final String itemPath) {
                return new ServerNodeId(opcServer, itemPath);
            }
        });

        List<QualifiedValue> ret = readValuesImpl(nodes);
        // The array length comes from whatever readValuesImpl returns, so callers should expect
        // one entry per path only if the implementation keeps to that.
        return ret.toArray(new QualifiedValue[ret.size()]);
    }
    /**
     * Write the provided value to the device at the given address.
     *
     * @param opcServer  the name of the opc server
     * @param itemPath   tag path, ex. ns=1;s="Tags"."Tag_One" or c="Tags"."Tag_One"
     * @param value      the new value to write
     * @param indexRange (optional) - The string encoding of the Integer Array indexes for the write to an individual
     *                   element or a subArray within a single dimensional OPC array. Examples of indexRange:
     *                   '5', '2:6', '0:2,5:2,4:2'.
     * @return a quality code describing whether the write was a success
     * @throws Exception if the write fails
     */
    @JythonElement(docBundlePrefix = "AbstractOPCUtilities")
    @KeywordArgs(names = {"opcServer", "itemPath", "value", "indexRange"}, types = {String.class,
        String.class, Object.class, String.class})
    public QualityCode writeValue(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractOPCUtilities.class, "writeValue");
        String opcServer = args.getStringArg("opcServer");
        String itemPath = args.getStringArg("itemPath");
        Object value = args.getArg("value");
        String indexRange = args.getStringArg("indexRange");

        ServerNodeId id = new ServerNodeId(opcServer, itemPath);
        // Single-item write wraps each argument in a one-element list, so the implementation
        // handles one write and many writes through the same path. indexRange may be null when it
        // is not supplied.
        List<QualityCode> ret = writeValuesImpl(Lists.newArrayList(id), Lists.newArrayList(value), Lists.newArrayList(indexRange));
        // The result for the single write is taken as the first element, which assumes
        // writeValuesImpl returns one code per node, in input order.
        return ret.get(0);
    }

    /**
     * Write the provided values to the device at the given addresses
     *
     * @param opcServer   the name of the opc server
     * @param itemPaths   the tag paths ns=1;s="Tags"."Tag_One", ...
     * @param values      values to be written
     * @param indexRanges (optional) - A String encoded array of the Integer Array indexes for the write to an individual
     *                    element or a subArray within a single dimensional OPC array, one entry for each
     *                    address/value pair. Examples of indexRange: '5', '2:6', '0:2,5:2,4:2'
     * @return a list of codes describing whether each write was a success
     * @throws Exception if the number of addresses and values don't match, or if the write fails
     */
    @JythonElement(docBundlePrefix = "AbstractOPCUtilities")
    @KeywordArgs(names = {"opcServer", "itemPaths", "values", "indexRanges"}, types = {String.class,
        String[].class, Object[].class, String[].class})
    public QualityCode[] writeValues(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractOPCUtilities.class, "writeValues");
        String opcServer = args.getStringArg("opcServer");
        String[] itemPaths = args.getStringArray("itemPaths");
        Object[] values = (Object[]) args.getArg("values");
        // When indexRanges is omitted, the default is an array of nulls as long as values, one
        // null range per write. It is sized from values rather than itemPaths, and a
        // caller-supplied indexRanges array is never checked against either length.
        String[] indexRanges = (String[]) args.getArg("indexRanges", new String[values.length]);

        // The count check runs only after values has already been read and used for the default
        // above. It raises a Python IndexError, so a script sees a normal Python exception rather
        // than a Java one.
        if (itemPaths.length != values.length) {
            throw Py.IndexError(
                String.format("Number of addresses (%d) does not match number of values (%d)", itemPaths.length,
                    values.length));
        }

        List<ServerNodeId> nodes = ListMap.map(Arrays.asList(itemPaths), new ListMap.Mapper<String, ServerNodeId>() {
            public ServerNodeId map(final String itemPath) {
                return new ServerNodeId(opcServer, itemPath);
            }
        });

        List<QualityCode> ret = writeValuesImpl(nodes, Arrays.asList(values), Arrays.asList(indexRanges));
        // Codes come back in the same order as the nodes list, which follows itemPaths.
        return ret.toArray(new QualityCode[ret.size()]);
    }

    /**
     * Return the state of the given OPC server
     *
     * @param opcServer the name of the opc server
     * @return the state of the server
     */
    @JythonElement(docBundlePrefix = "AbstractOPCUtilities")
    public String getServerState(@ScriptArg(value="opcServer") String opcServer) throws Exception {
        return getServerStateImpl(opcServer);
    }


    /**
     * Return a list of the available opc servers
     *
     * @param includeDisabled (optional) whether or not to include disabled servers in the list. Defaults to False.
     * @return the names of the servers
     */
    @JythonElement(docBundlePrefix = "AbstractOPCUtilities")
    @KeywordArgs(names="includeDisabled", types = Boolean.class)
    public List<String> getServers(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractOPCUtilities.class, "getServers");
        // includeDisabled defaults to false when the keyword is omitted.
        boolean includeDisabled = args.getBooleanArg("includeDisabled", Boolean.FALSE);
        return getServersImpl(includeDisabled);
    }

    /**
     * Browse the OPC items on the server.
     *
     * @param opcServer the name of the opc server
     * @param nodeId    the tag path ns=1;s="Tags"."Tag_One", ...
     * @return a list of the child nodes
     */
    @JythonElement(docBundlePrefix = "AbstractOPCUtilities")
    public List<PyOPCTag> browseServer(@ScriptArg("opcServer") String opcServer, @ScriptArg("nodeId") String nodeId) throws Exception {
        return browseServerImpl(opcServer, nodeId);
    }

    /**
     * Enable or disable the OPC server
     *
     * @param serverName the name of the opc server
     * @param enabled    true to enable false to disable
     */
    @JythonElement(docBundlePrefix = "AbstractOPCUtilities")
    public void setServerEnabled(@ScriptArg("serverName") String serverName, @ScriptArg("enabled") boolean enabled) throws Exception {
        setServerEnabledImpl(serverName, enabled);
    }

    /**
     * Check if the OPC server is enabled or not.
     *
     * @param serverName the name of the server
     * @return whether the server is enabled
     */
    @JythonElement(docBundlePrefix = "AbstractOPCUtilities")
    public boolean isServerEnabled(@ScriptArg("serverName") String serverName) throws Exception {
        return isServerEnabledImpl(serverName);
    }

    /**
     * Implementations should return exactly one result per node, in request order. The public read
     * methods index into the result on that assumption.
     */
    protected abstract List<QualifiedValue> readValuesImpl(List<ServerNodeId> nodes) throws Exception;

    /**
     * The three lists are parallel, one entry per write. Entries in indexRanges may be null,
     * meaning no index range was given.
     */
    protected abstract List<QualityCode> writeValuesImpl(List<ServerNodeId> nodes, List<Object> values, List<String> indexRanges) throws Exception;

    protected abstract String getServerStateImpl(String opcServer) throws Exception;

    protected abstract List<String> getServersImpl(boolean includeDisabled) throws Exception;

    protected abstract List<PyOPCTag> browseServerImpl(String opcServer, String nodeId) throws Exception;

    protected abstract void setServerEnabledImpl(String serverName, boolean enabled) throws Exception;

    protected abstract boolean isServerEnabledImpl(String serverName) throws Exception;


    /**
     * Immutable result row for browseServer. dataType and description may be null when the shorter
     * constructors are used.
     */
    public static class PyOPCTag extends PyObject {
        private final String serverName;
        private final String nodeId;
        private final String displayName;
        private final BrowseElementType elementType;
        private final @Nullable Class<?> dataType;
        private final @Nullable String description;

        public PyOPCTag(String serverName, String nodeId, String displayName, BrowseElementType elementType) {
            this(serverName, nodeId, displayName, elementType, null, null);
        }

        public PyOPCTag(String serverName, String nodeId, String displayName, BrowseElementType elementType, Class<?> dataType) {
            this(serverName, nodeId, displayName, elementType, dataType, null);
        }

        public PyOPCTag(String serverName, String nodeId, String displayName, BrowseElementType elementType, @Nullable Class<?> dataType, @Nullable String description) {
            this.serverName = serverName;
            this.nodeId = nodeId;
            this.displayName = displayName;
            this.elementType = elementType;
            this.dataType = dataType;
            this.description = description;
        }

        public String getServerName() {
            return this.serverName;
        }

        public String getNodeId() {
            return this.nodeId;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public BrowseElementType getElementType() {
            return this.elementType;
        }

        public @Nullable Class<?> getDataType() {
            return this.dataType;
        }

        public @Nullable String getDescription() {
            return this.description;
        }

    }

}
