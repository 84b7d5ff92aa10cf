/*
 * Provides a scripting browse function that walks the gateway OPC manager's browse tree
 * recursively and returns the matching elements as an OPCBrowseTag array. doBrowse reads its four
 * filters from Python arguments by name, while doBrowseSimple takes them directly; both then call
 * browse starting from an empty path and a null node id. A server-name filter skips a whole
 * subtree. The device, folder path and item path filters only leave out the element itself, so its
 * descendants are still visited and can still match.
 */
package com.garvozo.ignition.gateway.script.ialabs;

import com.garvozo.ignition.common.opc.BrowseElementType;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.ialabs.AbstractIALabsOPCFunctions;
import com.garvozo.ignition.common.script.builtin.ialabs.OPCBrowseTag;
import com.garvozo.ignition.gateway.IgnitionGateway;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyObject;

public class IALabsOpcFunctions extends AbstractIALabsOPCFunctions {
    @Override
    protected OPCBrowseTag[] doBrowse(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Each filter defaults to null when the caller omits it, and a null or empty filter is
        // skipped below, so it matches everything.
        PyArgumentMap args  = PyArgumentMap.interpretPyArgs(pyArgs, keywords, getClass(), "browse");
        String opcServer    = args.getStringArg("opcServer", null);
        String device       = args.getStringArg("device", null);
        String folderPath   = args.getStringArg("folderPath", null);
        String opcItemPath  = args.getStringArg("opcItemPath", null);

        List<OPCBrowseTag> opcBrowseTags = browse("", null, opcServer, device, folderPath, opcItemPath);

        return opcBrowseTags.toArray(new OPCBrowseTag[opcBrowseTags.size()]);
    }

    protected OPCBrowseTag[] doBrowseSimple(String opcServer, String device, String folderPath, String opcItemPath) throws Exception {
        List<OPCBrowseTag> opcBrowseTags = browse("", null, opcServer, device, folderPath, opcItemPath);

        return opcBrowseTags.toArray(new OPCBrowseTag[opcBrowseTags.size()]);
    }

    private static List<OPCBrowseTag> browse(String path, ServerNodeId nodeId, String opcServer, String device, String folderPath, String opcItemPath) throws Exception {
        List<OPCBrowseTag> ret = new ArrayList<OPCBrowseTag>();

        for (OPCBrowseElement element : IgnitionGateway.get().getOpcManager().browse(nodeId)) {
            boolean add         = true;
            boolean addChildren = true;
            String newPath;

            // For a root element "A" this gives newPath "A", and for its child "B" it gives "A/B".
            // The tag records the parent path, while newPath is used for folder matching and as
            // the path for the children.
            if (path.equals(""))
                newPath = element.getDisplayName();
            else
                newPath = path + "/" + element.getDisplayName();

            // if it's a server apply a server filter to it
            if (element.getElementType() == BrowseElementType.SERVER) {
                // The comparison ignores case and only applies to elements of type SERVER. Setting
                // addChildren to false skips that server's whole subtree.
                if (!StringUtils.isEmpty(opcServer) && !opcServer.equalsIgnoreCase(element.getDisplayName())) {
                        add         = false;
                        addChildren = false;
                }
            }

            String elementNodeId = element.getServerNodeId().getNodeId();

            // apply device filtering
            if (!StringUtils.isEmpty(device)) {
                // For device "D1" the node id must start with "[D1]", "ns=1;s=[D1]" or
                // "ns=1:s=[D1]". Only this element is left out, and its children are still
                // browsed.
                boolean elementBelongsToTargetDevice = elementNodeId.startsWith("[" + device + "]")
                        || elementNodeId.startsWith("ns=1;s=" + "[" + device + "]")
                        || elementNodeId.startsWith("ns=1:s=" + "[" + device + "]");

                if (!elementBelongsToTargetDevice) {
                    add = false;
                }
            }

            // apply folder path filtering
            if (!StringUtils.isEmpty(folderPath) && !match(newPath, folderPath)) {
                add = false;
            }

            // apply OPC item path filtering
            if (!StringUtils.isEmpty(opcItemPath) && !match(elementNodeId, opcItemPath)) {
                add = false;
            }

            if (add) {
                // Top-level elements have no parent node id, so their own display name is used as
                // the server name. Deeper elements take the server name from their parent's node
                // id.
                ret.add(new OPCBrowseTag(nodeId == null? element.getDisplayName() : nodeId.getServerName(),
                                         element.getElementType(),
                                         element.getDisplayName(),
                                         path,
                                         element.getDatatype(),
                                         elementNodeId));
            }

            // The recursion is depth-first, so each element comes before its descendants in the
            // list, and siblings keep the order the browse call returned.
            if (addChildren)
                ret.addAll(browse(newPath, element.getServerNodeId(), opcServer, device, folderPath, opcItemPath));
        }

        return ret;
    }

    /**
     * For example, the pattern "Dev*" becomes "Dev.*?". It matches "Dev1/Tag" but not "MyDev1".
     */
    private static boolean match(String text, String pattern) {
        // Turns a glob-style pattern into a regular expression: a ? becomes
        // .? and a * becomes .*?. String.matches requires the whole text to
        // match the expression, rather than just contain it.
        return text.matches(pattern.replace("?", ".?").replace("*", ".*?"));
    }
}
