/*
 * Walks the OPC browse tree depth-first from the top level and returns a flat list of browse tags,
 * filtered by OPC server, device, folder path and item path. Both entry points start the walk with
 * an empty path and a null node id. Each element's path is its ancestors' display names joined
 * with "/". A non-matching server prunes its whole subtree, while the other filters only drop the
 * element itself and still search its children. The folder and item filters are glob-style
 * patterns checked by match.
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
    protected OPCBrowseTag[] doBrowse(PyObject[] args, String[] keywords) throws Exception {

        // All four filters default to null, and null or empty means the filter is skipped.
        PyArgumentMap pam = PyArgumentMap.interpretPyArgs(args, keywords, getClass(), "browse");
        String opcServer = pam.getStringArg("opcServer", null);
        String device = pam.getStringArg("device", null);
        String folderPath = pam.getStringArg("folderPath", null);
        String opcItemPath = pam.getStringArg("opcItemPath", null);
        List<OPCBrowseTag> opcBrowseTags = browse("", (ServerNodeId)null, opcServer, device, folderPath, opcItemPath);
        return opcBrowseTags.toArray(new OPCBrowseTag[opcBrowseTags.size()]);
    }

    protected OPCBrowseTag[] doBrowseSimple(String opcServer, String device, String folderPath, String opcItemPath) throws Exception {
        List<OPCBrowseTag> opcBrowseTags = browse("", (ServerNodeId)null, opcServer, device, folderPath, opcItemPath);
        return opcBrowseTags.toArray(new OPCBrowseTag[opcBrowseTags.size()]);
    }

    /**
     * Browses the children of nodeId, or the top level when it is null, and returns the matching
     * elements followed by their matching descendants. path is the parent's slash-joined display
     * path and starts empty. A parent always appears before its descendants in the result.
     */
    private static List<OPCBrowseTag> browse(String path, ServerNodeId nodeId, String opcServer, String device, String folderPath, String opcItemPath) throws Exception {
        List<OPCBrowseTag> ret = new ArrayList<>();

        for (OPCBrowseElement element : IgnitionGateway.get().getOpcManager().browse(nodeId)) {
            boolean add = true;
            boolean addChildren = true;
            String newPath;
            // Top-level elements use their display name alone; below that the name is appended, so
            // parent path "S1" and element "Devices" give "S1/Devices".
            if (path.equals("")) {
                newPath = element.getDisplayName();
            } else {
                newPath = path + "/" + element.getDisplayName();
            }

            // The server filter only applies to SERVER elements and compares names without regard
            // to case; a mismatch clears both flags, so nothing under that server is visited.
            if (element.getElementType() == BrowseElementType.SERVER && (!StringUtils.isEmpty(opcServer) && !opcServer.equalsIgnoreCase(element.getDisplayName()))) {
                add = false;
                addChildren = false;
            }

            // The device filter is checked against a prefix of the element's node id, and it only
            // excludes the element itself, not its subtree.
            String elementNodeId = element.getServerNodeId().nodeId();
            if (!StringUtils.isEmpty(device)) {
                boolean elementBelongsToTargetDevice = elementNodeId.startsWith("[" + device + "]") || elementNodeId.startsWith("" + device + "]") || elementNodeId.startsWith("" + device + "]");
                if (!elementBelongsToTargetDevice) {
                    add = false;
                }
            }

            // The folder pattern is matched against the element's full path, including its own
            // display name.
            if (!StringUtils.isEmpty(folderPath) && !match(newPath, folderPath)) {
                add = false;
            }

            // The item pattern is matched against the node id rather than the display path.
            if (!StringUtils.isEmpty(opcItemPath) && !match(elementNodeId, opcItemPath)) {
                add = false;
            }

            if (add) {
                // At the top level the tag's server is the element's own display name; deeper down
                // it comes from the parent's node id. The stored path is the parent's path, not
                // newPath.
                ret.add(new OPCBrowseTag(nodeId == null ? element.getDisplayName() : nodeId.serverName(), element.getElementType(), element.getDisplayName(), path, element.getDatatype(), elementNodeId));
            }
            if (addChildren) {
                // The recursion passes the extended path and this element's node id, so the same
                // filters apply at every depth.
                ret.addAll(browse(newPath, element.getServerNodeId(), opcServer, device, folderPath, opcItemPath));
            }
        }
        return ret;
    }

    // GLOB => REGEX matching algorithm
    static boolean match(String text, String pattern) {
        String regexPattern = escapeRegexSpecialChars(pattern);

        regexPattern = regexPattern
            .replace("\\*", ".*")
            .replace("\\?", ".");

        return text.matches(regexPattern);
    }

    private static String escapeRegexSpecialChars(String pattern) {
        // Placeholder to avoid escaping '*' and '?' before translation
        String asteriskPlaceholder = "";
        String questionPlaceholder = "";

        // Temporarily replace '*' and '?' with placeholders
        String temp = pattern.replace("*", asteriskPlaceholder)
            .replace("?", questionPlaceholder);

        // Escape regex special characters except for '*' and '?' represented by placeholders
        // Characters to escape: \ . [ ] ( ) { } + ^ $ |
        // We preserve * and ? as they have special meaning in glob patterns
        return temp.replace("\\", "\\\\")
            .replace(".", "\\.")
            .replace("[", "\\[")
            .replace("]", "\\]")
            .replace("(", "\\(")
            .replace(")", "\\)")
            .replace("{", "\\{")
            .replace("}", "\\}")
            .replace("+", "\\+")
            .replace("^", "\\^")
            .replace("$", "\\$")
            .replace("|", "\\|")

            // Restore '*' and '?' to be replaced later in glob-to-regex translation
            .replace(asteriskPlaceholder, "\\*")
            .replace(questionPlaceholder, "\\?");
    }

}
