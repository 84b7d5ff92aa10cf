/*
 * Defines the system.opc browse functions, each forwarding to an abstract method that a subclass
 * implements and returning OPCBrowseTag results. browse takes Python positional and keyword
 * arguments matched against four String keywords, while browseSimple takes the same four values as
 * ordinary typed parameters. A static block registers the class's resource bundle under its simple
 * name, the same key used as docBundlePrefix.
 */
package com.garvozo.ignition.common.script.builtin.ialabs;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import org.python.core.PyObject;

@SystemLibrary(mountPath = "system.opc")
public abstract class AbstractIALabsOPCFunctions {

    static {
        BundleUtil.get().addBundle(AbstractIALabsOPCFunctions.class.getSimpleName(),
            AbstractIALabsOPCFunctions.class.getClassLoader(),
            AbstractIALabsOPCFunctions.class.getName().replace('.', '/'));
    }

    @JythonElement(docBundlePrefix = "AbstractIALabsOPCFunctions")
    @KeywordArgs(
        names = {
            "opcServer",
            "device",
            "folderPath",
            "opcItemPath"
        },
        types = {
            String.class,
            String.class,
            String.class,
            String.class
        }
    )
    public OPCBrowseTag[] browse(PyObject[] args, String[] keywords) throws Exception {
        // Arguments are handed over unparsed; doBrowse decides how positional values and keyword
        // names map onto the four declared keywords.
        return doBrowse(args, keywords);
    }

    protected abstract OPCBrowseTag[] doBrowse(PyObject[] args, String[] keywords) throws Exception;

    @JythonElement(docBundlePrefix = "AbstractIALabsOPCFunctions")
    public OPCBrowseTag[] browseSimple(@ScriptArg("opcServer") String opcServer,
        @ScriptArg("device") String device, @ScriptArg("folderPath") String folderPath,
        @ScriptArg("opcItemPath") String opcItemPath) throws Exception {
        return doBrowseSimple(opcServer, device, folderPath, opcItemPath);
    }

    protected abstract OPCBrowseTag[] doBrowseSimple(String opcServer, String device, String folderPath,
        String opcItemPath) throws Exception;
}
