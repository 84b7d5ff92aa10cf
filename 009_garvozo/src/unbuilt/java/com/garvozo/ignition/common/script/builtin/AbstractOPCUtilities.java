/*
 * Exposes OPC read, write and server-state functions to Python scripts under the mounted opc
 * library. Each function builds ServerNodeId objects from one server name and its item paths, then
 * delegates to an abstract batch hook that subclasses implement. Single-item calls wrap one id in
 * a list and return element 0 of the batch result. The batch calls return arrays in the order of
 * the lists that the hooks return.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.opc.BasicServerNodeId;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.util.ListMap;

import java.util.Arrays;
import java.util.List;

import org.python.core.Py;

@PythonBuiltinLib(mountPath = "system.opc", scope = "A")
public abstract class AbstractOPCUtilities {

    static {
        // The bundle is named after the simple class name, which matches the docBundlePrefix on
        // each function below.
        BundleUtil.get().addBundle(
            AbstractOPCUtilities.class.getSimpleName(),
            AbstractOPCUtilities.class.getClassLoader(),
            AbstractOPCUtilities.class.getName().replace('.', '/'));
    }

    @ScriptFunction(docBundlePrefix = "AbstractOPCUtilities")
    public QualifiedValue readValue(
        @ScriptArg("opcServer") String opcServer,
        @ScriptArg("itemPath") String itemPath) throws Exception {

        ServerNodeId id = new BasicServerNodeId(opcServer, itemPath);
        List<QualifiedValue> ret = readValuesImpl(Arrays.asList(id));
        // The hook has to return at least one result for the single id; element 0 is taken as that
        // id's value.
        return ret.get(0);
    }

    @ScriptFunction(docBundlePrefix = "AbstractOPCUtilities")
    public QualifiedValue[] readValues(
        @ScriptArg("opcServer") final String opcServer,
        @ScriptArg("itemPaths") String[] itemPaths) throws Exception {

        // Every path is paired with the same server, so ("S", ["a", "b"]) yields ids (S, a) and
        // (S, b) in that order; opcServer is final so the anonymous mapper can capture it.
        List<ServerNodeId> nodes = ListMap.map(Arrays.asList(itemPaths), new ListMap.Mapper<String, ServerNodeId>() {
            public ServerNodeId map(String itemPath) {
                return new BasicServerNodeId(opcServer, itemPath);
            }
        });

        List<QualifiedValue> ret = readValuesImpl(nodes);

        return ret.toArray(new QualifiedValue[ret.size()]);
    }

    @ScriptFunction(docBundlePrefix = "AbstractOPCUtilities")
    public Quality writeValue(
        @ScriptArg("opcServer") String opcServer,
        @ScriptArg("itemPath") String itemPath,
        @ScriptArg("value") Object value) throws Exception {

        ServerNodeId id = new BasicServerNodeId(opcServer, itemPath);
        List<Quality> ret = writeValuesImpl(Arrays.asList(id), Arrays.asList(value));
        return ret.get(0);
    }

    @ScriptFunction(docBundlePrefix = "AbstractOPCUtilities")
    public Quality[] writeValues(
        @ScriptArg("opcServer") final String opcServer,
        @ScriptArg("itemPaths") String[] itemPaths,
        @ScriptArg("values") Object[] values) throws Exception {

        // Paths and values are matched by position, so their lengths must agree; for example, 3
        // paths and 2 values raise a Python IndexError before any write is attempted.
        if (itemPaths.length != values.length) {
            throw Py.IndexError(String.format("Number of addresses (%d) does not match number of values (%d)",
                itemPaths.length, values.length));
        }

        List<ServerNodeId> nodes = ListMap.map(Arrays.asList(itemPaths), new ListMap.Mapper<String, ServerNodeId>() {
            public ServerNodeId map(String itemPath) {
                return new BasicServerNodeId(opcServer, itemPath);
            }
        });

        // Values are passed in array order, so values[i] goes to the node built from itemPaths[i].
        List<Quality> ret = writeValuesImpl(nodes, Arrays.asList(values));

        return ret.toArray(new Quality[ret.size()]);
    }

    @ScriptFunction(docBundlePrefix = "AbstractOPCUtilities")
    public String getServerState(@ScriptArg("opcServer") String opcServer) throws Exception {
        return getServerStateImpl(opcServer);
    }

    protected abstract List<QualifiedValue> readValuesImpl(List<ServerNodeId> nodes) throws Exception;

    protected abstract List<Quality> writeValuesImpl(List<ServerNodeId> nodes, List<Object> values) throws Exception;

    protected abstract String getServerStateImpl(String opcServer) throws Exception;
}
