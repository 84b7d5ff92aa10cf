/*
 * Declares the OPC browse script functions mounted under system.opc, each delegating to an
 * abstract method a subclass supplies. browse accepts Python positional and keyword arguments
 * described by @KeywordArgs and passes them raw to doBrowse. browseSimple takes the same four
 * values as named positional strings. Both return OPCBrowseTag arrays built by the implementation.
 */
package com.garvozo.ignition.common.script.builtin.ialabs;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import org.python.core.PyObject;

/**
 * These builtin functions are for working with OPC.
 */
@PythonBuiltinLib(mountPath = "system.opc", scope = "A")
public abstract class AbstractIALabsOPCFunctions {

    static {
        // Registers the resource bundle under the simple class name, matching the docBundlePrefix
        // below, when the class is first loaded.
        BundleUtil.get()
            .addBundle(
                AbstractIALabsOPCFunctions.class.getSimpleName(),
                AbstractIALabsOPCFunctions.class.getClassLoader(),
                AbstractIALabsOPCFunctions.class.getName().replace('.', '/')
            );
    }

    /**
     * All four keyword arguments are strings; which of them are required is decided by doBrowse.
     */
    @ScriptFunction(docBundlePrefix = "AbstractIALabsOPCFunctions")
    @KeywordArgs(names = {"opcServer", "device", "folderPath", "opcItemPath"}, types = {String.class, String.class, String.class, String.class})
    public OPCBrowseTag[] browse(PyObject[] pyArgs, String[] keywords) throws Exception {
        return doBrowse(pyArgs, keywords);
    }

    @ScriptFunction(docBundlePrefix = "AbstractIALabsOPCFunctions")
    public OPCBrowseTag[] browseSimple(
            @ScriptArg("opcServer") String opcServer,
            @ScriptArg("device") String device,
            @ScriptArg("folderPath") String folderPath,
            @ScriptArg("opcItemPath") String opcItemPath
    ) throws Exception {
        return doBrowseSimple(opcServer, device, folderPath, opcItemPath);
    }

    // Implementation methods below

    protected abstract OPCBrowseTag[] doBrowse(PyObject[] pyArgs, String[] keywords) throws Exception;

    protected abstract OPCBrowseTag[] doBrowseSimple(String opcServer, String device, String folderPath, String opcItemPath) throws Exception;
}
