/*
 * Implements the legacy scripting tag functions on a client by sending each call to one of three
 * places. Tag configuration changes, browsing, alarm states and history storage go to named
 * gateway RPC calls. Reads, non-blocking writes, removal, scans and imports go to the client tag
 * manager, while blocking writes and the write-mode check go to the modern tag utilities. Before
 * forwarding, the add, edit and alarm-config calls parse their target paths and ask the gateway
 * whether each provider may be edited; if not, they show a warning and make no call.
 */
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.builtin.LegacyTagUtilities;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.ialabs.BrowseTag;
import com.garvozo.ignition.common.script.builtin.ialabs.TagAlarmDefinition;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyObject;

public class LegacyClientTagUtilities extends LegacyTagUtilities {

    /**
     * Base wait for futures in milliseconds; read and removeTagsImpl wait this plus 15000, so
     * 45000 ms (45 s) before a timeout exception.
     */
    private static final int CF_TIMEOUT_MILLIS = 30000;

    ClientContext context;
    ClientTagManager tagManager;
    ClientTagUtilities modernTagUtilities;

    /**
     * @param modernTagUtilities the current tag library, which the legacy functions forward to
     */
    public LegacyClientTagUtilities(ClientContext context, ClientTagManager tagManager,
                                    ClientTagUtilities modernTagUtilities) {
        this.context = context;
        this.tagManager = tagManager;
        this.modernTagUtilities = modernTagUtilities;
    }

    @Override
    protected void addTagImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        // The parsed arguments are used only for the permission check; the gateway receives the
        // original pyArgs and keywords unchanged.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, LegacyTagUtilities.class, "addTag");
        String pathString = args.getStringArg("parentPath", "");
        TagPath p = TagPathParser.parseSafe("", pathString);
        // parseSafe returns null rather than throwing, so an unparseable parentPath becomes a
        // plain Exception here.
        if (p == null) {
            throw new Exception("parentPath could not be parsed");
        }
        // A denied permission only shows a warning dialog, so the script call returns normally
        // without adding anything.
        if (hasDesignerEditPermission(p.getSource())) {
            GatewayConnectionManager.getInstance().getGatewayInterface().invoke("IALabs.addTag", pyArgs, keywords);
        } else {
            ErrorUtil.showWarning(BundleUtil.get().getString("Permissions.GeneralTagAddWarning"));
        }
    }

    @Override
    protected void editTagImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, LegacyTagUtilities.class, "editTag");
        String pathString = args.getStringArg("tagPath", "");
        // A blank or missing tagPath makes the call do nothing and show nothing; a non-blank path
        // that cannot be parsed makes parse throw.
        if (StringUtils.isNotBlank(pathString)) {
            TagPath tagPath = TagPathParser.parse("", pathString);
            if (hasDesignerEditPermission(tagPath.getSource())) {
                GatewayConnectionManager.getInstance().getGatewayInterface().invoke("IALabs.editTag", pyArgs, keywords);
            } else {
                ErrorUtil.showWarning(BundleUtil.get().getString("Permissions.TagEditWarning") + pathString);
            }
        }
    }

    @Override
    protected void editTagsImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, LegacyTagUtilities.class, "editTags");
        String[] pathStrings = args.getStringArray("tagPaths");
        if (pathStrings == null || pathStrings.length == 0) {
            ErrorUtil.showError(BundleUtil.get().getString("sqltags.script.IllegalArgumentError", "editTags"));
        } else {
            // The loop keeps going after a refusal so that each denied path gets its own warning.
            // The gateway is called only if every path passes. For example, with three paths where
            // the second is denied, one warning appears and nothing is sent.
            boolean permitted = true;
            for (String pathString : pathStrings) {
                TagPath tagPath = TagPathParser.parse("", pathString);
                if (!hasDesignerEditPermission(tagPath.getSource())) {
                    ErrorUtil.showWarning(BundleUtil.get().getString("Permissions.TagEditWarning") + pathString);
                    permitted = false;
                }
            }
            if (permitted) {
                GatewayConnectionManager.getInstance().getGatewayInterface().invoke("IALabs.editTags", pyArgs, keywords);
            }
        }
    }

    @Override
    protected void editAlarmConfigImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, LegacyTagUtilities.class, "editAlarmConfig");
        String[] pathStrings = args.getStringArray("tagPaths");
        if (pathStrings == null || pathStrings.length == 0) {
            // Uses the same all-or-nothing permission rule as editTagsImpl, applied to the
            // alarm-config call.
            ErrorUtil.showError(BundleUtil.get().getString("sqltags.script.IllegalArgumentError", "editTags"));
        } else {
            boolean permitted = true;
            for (String pathString : pathStrings) {
                TagPath tagPath = TagPathParser.parse("", pathString);
                if (!hasDesignerEditPermission(tagPath.getSource())) {
                    ErrorUtil.showWarning(BundleUtil.get().getString("Permissions.TagEditWarning") + pathString);
                    permitted = false;
                }
            }
            if (permitted) {
                GatewayConnectionManager.getInstance().getGatewayInterface().invoke("IALabs.editAlarmConfig", pyArgs, keywords);
            }
        }
    }

    @Override
    protected BrowseTag[] browseTagsImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        // The gateway returns a List; passing a zero-length array lets toArray allocate an array
        // of the right size.
        return GatewayConnectionManager.getInstance().getGatewayInterface().<List<BrowseTag>>invoke("IALabs.browseTags", pyArgs, keywords).toArray(new BrowseTag[0]);
    }

    @Override
    protected BrowseTag[] browseTagsSimpleImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        return GatewayConnectionManager.getInstance().getGatewayInterface().<List<BrowseTag>>invoke("IALabs.browseTagsSimple", pyArgs, keywords).toArray(new BrowseTag[0]);
    }

    @Override
    protected TagAlarmDefinition[] getAlarmStatesImpl(String tagPath) throws Exception {
        // Only the single tagPath string is sent as the RPC argument, not the script arguments.
        return GatewayConnectionManager.getInstance().getGatewayInterface().<List<TagAlarmDefinition>>invoke("IALabs.getAlarmStates", tagPath).toArray(new TagAlarmDefinition[0]);
    }

    @Override
    protected QualifiedValue[] read(List<TagPath> paths) throws Exception {
        // Blocks for up to 45 s. A timeout or a failed future propagates to the caller as an
        // exception.
        List<QualifiedValue> qv = tagManager.readAsync(paths).get(CF_TIMEOUT_MILLIS + 15000, TimeUnit.MILLISECONDS);
        QualifiedValue[] arr = new QualifiedValue[qv.size()];
        return qv.toArray(arr);
    }

    @Override
    protected int writeToTagImpl(TagPath tagPath, Object value, boolean suppressErrors) {
        // Wraps the single write in one-element lists and returns the one code the batch path
        // produces.
        int[] results = writeToTagsImpl(Arrays.asList(tagPath), Arrays.asList(value), suppressErrors);
        return results[0];
    }

    @Override
    protected int[] writeToTagsImpl(List<TagPath> tagPaths, List<Object> values, boolean suppressErrors) {
        // One result code per path. Every entry becomes 2 once the async write is submitted, or 0
        // when checkWriteMode refuses. The codes therefore never show the write's actual outcome.
        int[] results = new int[tagPaths.size()];
        try {
            if (modernTagUtilities.checkWriteMode()) {
                GatewayInterface gatewayInterface = GatewayConnectionManager.getInstance().getGatewayInterface();
                // The privileged flag is set on the gateway interface before the write is
                // submitted.
                gatewayInterface.setPrivilegedRequestFlag();
                CompletableFuture<List<QualityCode>> cf = tagManager.writeAsync(tagPaths, values);

                // Runs when the future completes, after this method has already returned. All
                // non-good qualities are gathered into a single dialog. qcList is indexed by the
                // position in tagPaths, so it relies on the results being in the same order and
                // count.
                cf.whenComplete((qcList, error) -> {
                    if (!suppressErrors) {
                        if (error == null) {
                            StringBuilder builder = new StringBuilder();
                            for (int i = 0; i < tagPaths.size(); i++) {
                                if (qcList.get(i).isNotGood()) {
                                    builder.append(String.format("Error writing to tag '%s': %s\n", tagPaths.get(i), qcList.get(i)));
                                }
                            }
                            if (builder.length() > 0) {
                                ErrorUtil.showError(builder.toString(), "Error writing tags");
                            }
                        } else {
                            ErrorUtil.showError("Exception occurred during async write operation", error);
                        }
                    }
                });

                // Returning 2 here is not a success; failures surface only through the callback's
                // dialogs.
                Arrays.fill(results, 2);
            } else {
                Arrays.fill(results, 0);
            }
            return results;
        } catch (Exception e) {
            // Every exception in this block, including one from checkWriteMode or writeAsync, is
            // rethrown to the script as a Python Java error.
            throw Py.JavaError(e);
        }
    }

    @Override
    protected void writeToTagSynchronousImpl(TagPath tagPath, Object value, int timeoutSecs) throws Exception {
        List<QualityCode> results = modernTagUtilities.writeBlockingImpl(Arrays.asList(tagPath), Arrays.asList(value), timeoutSecs);

        // An empty result list means no outcome is known, so it is reported as an error rather
        // than a success. Otherwise only the first code is checked.
        if (results.isEmpty()) {
            throw Py.ValueError(String.format("No result returned writing to tag \"%s\"", tagPath));
        }
        if (!results.get(0).isGood()) {
            QualityCode quality = results.get(0);
            throw Py.ValueError(String.format("Error writing to tag \"%s\": %s", tagPath, quality));
        }
    }

    @Override
    protected void writeToTagsSynchronousImpl(List<TagPath> paths, List<Object> values, int timeoutSecs) throws Exception {
        List<QualityCode> results = modernTagUtilities.writeBlockingImpl(paths, values, timeoutSecs);

        if (results.isEmpty()) {
            throw Py.ValueError("No result returned writing to tags");
        }

        // The checks stop at the first non-good quality, so only that path is reported even when
        // later writes also failed.
        for (int i = 0; i < paths.size(); i++) {
            QualityCode quality = results.get(i);
            if (!quality.isGood()) {
                throw Py.ValueError(String.format("Error writing to tag \"%s\": %s", paths.get(i), quality));
            }
        }
    }

    @Override
    protected void removeTagsImpl(List<TagPath> tagPaths) throws Exception {
        try {
            // Removal runs with an empty security context and waits up to 45 s. Any failure,
            // including the timeout, is rewrapped for the script.
            tagManager.removeTagsAsync(tagPaths, SecurityContext.emptyContext()).get(CF_TIMEOUT_MILLIS + 15000, TimeUnit.MILLISECONDS);
        } catch (Exception ioex) {
            throw Py.JavaError(ioex);
        }
    }

    @Override
    protected void scanImpl(String provider, String scname) throws Exception {
        // Asks the tag manager to execute the named tag group on the given provider right away.
        tagManager.requestTagGroupExecution(provider, scname);
    }

    @Override
    protected String getDefaultTagProvider() {
        return context.getDefaultTagProviderName();
    }

    @Override
    protected void loadFromFileImpl(String fileAsString, String fileType, String providerName, CollisionPolicy policy) throws Exception {

        // An empty path under providerName gives the provider's root, so the imported tags are
        // placed relative to the top of that provider.
        TagPath rootPath = TagPathParser.parse(providerName, "");
        // get() has no timeout here, so the calling thread blocks until the import finishes or
        // fails.
        tagManager.importTagsAsync(rootPath, fileAsString, fileType, policy).get();
    }

    protected void storeTagHistoryImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Forwards the script arguments unchanged to the gateway's history storage call, with no
        // permission check.
        GatewayConnectionManager.getInstance().getGatewayInterface().invoke("IALabs.storeTagHistory", pyArgs, keywords);
    }

    /**
     * Answers the edit-permission question for the add, edit and alarm-config paths.
     */
    private boolean hasDesignerEditPermission(String provider) {
        if (provider == null) {
            // A path with no explicit provider is allowed without asking the gateway.
            return true;
        }
        try {
            return (Boolean) GatewayConnectionManager.getInstance().getGatewayInterface().invoke("TagProviderRpc.canEditProvider", provider);
        } catch (GatewayException e) {
            return false;
        }
    }

}
