/*
 * Implements the client side of system.tag by filling in the hooks of AbstractTagUtilities. Each
 * hook sends its work to one of three places: the local ClientTagManager, whose futures are
 * awaited with timeouts; a named call on the GatewayConnectionManager singleton's gateway
 * interface; or the TagProviderRpc proxy. Most hooks rethrow failures as Python Java errors so
 * scripts see them as exceptions, while queryImpl and canEditForProvider report failures through
 * their return values. Every write first passes checkWriteMode, which depends on the connection
 * mode, and allowed writes set the privileged request flag before the tag manager writes. Async
 * reads and writes deliver their results to a Python callback through the context's script
 * manager.
 */
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.util.gui.ReadWriteOptionDialog;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.util.ClientQualifiedPathUtils;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.PyTagDictionary;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.builtin.AbstractTagUtilities;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.rpc.TagProviderRpc;
import com.garvozo.ignition.common.util.Flags;

import java.awt.EventQueue;
import java.beans.Beans;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.python.core.Py;
import org.python.core.PyFunction;
import org.python.core.PyJavaType;
import org.python.core.PyObject;

/**
 * A script library for tag-related access.
 */
@PythonBuiltinLib(
        mountPath = "system.tag",
        scope = "C"
)
public class ClientTagUtilities extends AbstractTagUtilities
{
    /**
     * Supplies the script manager for callbacks, the default tag provider name for queries and the
     * resolution of historical path strings.
     */
    private ClientContext context;
    /**
     * Serves reads, writes, browses, imports, removals, renames, configuration fetches and tag
     * group requests.
     */
    private ClientTagManager tagManager;
    private final TagProviderRpc tagProviderRpc;

    /**
     * @param tagProviderRpc the Gateway's tag provider functions, which the functions of this
     *                       library call
     */
    public ClientTagUtilities(ClientContext context, ClientTagManager tagManager, TagProviderRpc tagProviderRpc)
    {
        this.context = context;
        this.tagManager = tagManager;
        this.tagProviderRpc = tagProviderRpc;
    }

    /**
     * Looks up the named logger on each call instead of holding it in a field.
     */
    private Logger log() {
        return Logger.getLogger("Scripting[client_util_tag]");
    }

    /**
     * Edits the source list in place, so the caller must pass a modifiable list. Each path with an
     * empty source is replaced by a copy pointing at the default provider before the whole list
     * goes to the gateway's moveTags with the copy flag and collision policy.
     */
    protected List<QualityCode> moveImpl(List<TagPath> source, TagPath dest, boolean copy, CollisionPolicy policy)
    {
        // Paths without a source are assumed to belong to the local default provider.
        for ( int i = 0; i < source.size(); i++ ) {
            if ( StringUtils.isEmpty( source.get(i).getSource() ) ) {
                // For example, a path with no source is rewrapped with the default provider's
                // name, and paths that already name a provider are left as they are.
                source.set(i, new SourceAlteredTagPath( source.get(i), tagManager.getDefaultProvider().getName() ) );
            }
        }

        try
        {
            // The list is cast to Serializable as a parameter of the remote call, so the list
            // object itself must be serializable.
            return (List<QualityCode>) GatewayConnectionManager.getInstance().getGatewayInterface()
                    .invoke("TagProviderRpc.moveTags", (Serializable) source, dest, copy, policy);
        }
        catch (Exception ioex)
        {
            // Wraps any failure, including a gateway error, as a Python Java exception raised into
            // the calling script.
            throw Py.JavaError(ioex);
        }
    }

    protected List<TagConfigurationModel> getConfigurationImpl(List<TagPath> basePaths, boolean recursive, boolean overridesOnly)
    {
        try
        {
            // Calls the RPC proxy directly, whereas the move and save hooks invoke gateway
            // functions by name.
            return tagProviderRpc.getTagConfigs(basePaths, recursive, overridesOnly);
        }
        catch (Exception ioex)
        {
            throw Py.JavaError(ioex);
        }
    }

    protected List<QualityCode> saveTagConfigs(String provider, List<TagConfiguration> tagEdits, CollisionPolicy collisionPolicy)
    {
        try
        {
            // Sends all edits for the one provider in a single gateway call, together with the
            // collision policy.
            return (List<QualityCode>) GatewayConnectionManager.getInstance().getGatewayInterface()
                    .invoke("TagProviderRpc.saveTagConfigs", provider, (Serializable) tagEdits, collisionPolicy);
        }
        catch (Exception ioex)
        {
            throw Py.JavaError(ioex);
        }
    }

    /**
     * Waits up to 45000 ms for the tag manager's import. A timeout or a failed future leaves as a
     * checked exception for the caller, without Python wrapping.
     */
    protected List<QualityCode> importInternal(TagPath basePath, String fileAsStr, String importType, CollisionPolicy cp) throws Exception
    {
        // Give the import 45 seconds.
        return tagManager.importTagsAsync(basePath, fileAsStr, importType, cp).get(45000, TimeUnit.MILLISECONDS);
    }

    protected Results<PyTagDictionary> browseImpl(TagPath path, BrowseFilter browseFilter)
    {
        try
        {
            CompletableFuture<Results<NodeDescription>> cf = tagManager.browseAsync(path, browseFilter);
            // Blocks the calling thread up to 45000 ms for the browse. A timeout falls into the
            // catch below and is wrapped.
            Results<NodeDescription> initResults = cf.get(45000, TimeUnit.MILLISECONDS);

            Results<PyTagDictionary> browseResults;
            if (initResults.getResults() != null)
            {
                // Each node becomes a PyTagDictionary whose path is the browsed path's child for
                // the node's name, or a bare path of the node's name when no path was given.
                List<PyTagDictionary> dicts = initResults.getResults().stream()
                        .map(node -> new PyTagDictionary.Builder().buildFromBrowseInfo(path == null ? new BasicTagPath(node.getName()) : path.getChildPath(node.getName()), node))
                        .collect(Collectors.toList());

                browseResults = new Results<PyTagDictionary>(dicts);
            }
            else
            {
                // A null result list is reported as an error Results carrying a message, not as an
                // empty result.
                browseResults = Results.error(QualityCode.Error.derive("No results returned from browse"));
            }

            return browseResults;
        }
        catch (Exception e)
        {
            throw Py.JavaError(e);
        }
    }

    /**
     * Returns at once. The callback runs later on whichever thread completes the tag manager's
     * future.
     */
    protected void readAsyncImpl(List<TagPath> tagPaths, PyObject callback)
    {
        CompletableFuture<List<QualifiedValue>> cf = tagManager.readAsync(tagPaths);

        cf.whenComplete((List<QualifiedValue> qvList, Throwable error) ->
        {
            // With no callback, successful values are dropped, and only a failure is shown to the
            // user.
            if (callback == null)
            {
                log().debug("Returning on empty callback for scripting function readAsync");
                if ( error != null ) {
                    ErrorUtil.showError( error );
                }
                return;
            }

            log().debug(String.format("Executing callback for scripting function readAsync with %s results", (qvList == null) ? null : qvList.size()));
            try
            {
                ScriptManager scriptManager = this.context.getScriptManager();
                PyObject pyList = null;
                if ( error == null ) {
                    // On success, the Java list of qualified values is wrapped and passed to the
                    // callback as its single argument.
                    pyList = PyJavaType.wrapJavaObject(qvList);
                }
                else {
                    // On failure, the callback still gets one value per requested path, each with
                    // an exception quality that carries the error message. For example, three
                    // paths give three identical bad values.
                    List<QualifiedValue> errorQv = Collections.nCopies( tagPaths.size(), new BasicQualifiedValue( null, QualityCode.Error_Exception.derive( error.getMessage() ) ) );
                    pyList = PyJavaType.wrapJavaObject( errorQv );
                }
                // The callback runs through the client's script manager.
                scriptManager.runFunction(callback, new PyObject[] {pyList});
            }
            catch (Exception e)
            {
                // Errors from the callback are shown to the user rather than thrown, because no
                // caller is waiting on this thread.
                ErrorUtil.showError(e);
            }
        });
    }

    protected List<QualifiedValue> readBlockingImpl(List<TagPath> tagPaths, int timeoutMillis)
    {
        try
        {
            CompletableFuture<List<QualifiedValue>> cf = tagManager.readAsync(tagPaths);
            // Blocks the calling thread up to timeoutMillis. A timeout or a failed read is wrapped
            // as a Python Java exception.
            return cf.get(timeoutMillis, TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
            throw Py.JavaError(e);
        }
    }

    protected List<QualityCode> writeBlockingImpl(List<TagPath> tagPaths, List<Object> values, int timeoutMillis)
    {
        try
        {
            // checkWriteMode may show a dialog or an error message before this decides whether to
            // write.
            if (checkWriteMode())
            {
                GatewayInterface gatewayInterface = GatewayConnectionManager.getInstance().getGatewayInterface();
                // The flag is set on the shared gateway interface just before the write is issued.
                gatewayInterface.setPrivilegedRequestFlag();
                CompletableFuture<List<QualityCode>> cf = tagManager.writeAsync(tagPaths, values);
                return cf.get(timeoutMillis, TimeUnit.MILLISECONDS);
            }

            // A refused write returns an empty list rather than one quality code per path.
            return Collections.emptyList();
        }
        catch (Exception e)
        {
            throw Py.JavaError(e);
        }
    }

    protected void writeAsyncImpl(List<TagPath> tagPaths, List<Object> values, PyObject callback)
    {
        try
        {
            // When the write is refused, nothing is queued and the callback is never called.
            if (checkWriteMode())
            {
                GatewayInterface gatewayInterface = GatewayConnectionManager.getInstance().getGatewayInterface();
                gatewayInterface.setPrivilegedRequestFlag();
                CompletableFuture<List<QualityCode>> cf = tagManager.writeAsync(tagPaths, values);

                // Handles completion the same way as readAsyncImpl: errors are shown when there is
                // no callback, and otherwise the result or per-path error values go to the
                // callback.
                cf.whenComplete((List<QualityCode> qcList, Throwable error) ->
                    {
                        if (callback == null)
                        {
                            log().debug("Returning on empty callback for scripting function writeAsync");
                            if ( error != null ) {
                                ErrorUtil.showError( error );
                            }
                            return;
                        }

                        log().debug(String.format("Executing callback for scripting function writeAsync with %s results", (qcList == null) ? null : qcList.size()));
                        try
                        {
                            ScriptManager scriptManager = this.context.getScriptManager();
                            PyObject pyList = null;
                            if ( error == null ) {
                                pyList = PyJavaType.wrapJavaObject(qcList);
                            }
                            else {
                                List<QualifiedValue> errorQv = Collections.nCopies( tagPaths.size(), new BasicQualifiedValue( null, QualityCode.Error_Exception.derive( error.getMessage() ) ) );
                                pyList = PyJavaType.wrapJavaObject( errorQv );
                            }
                            scriptManager.runFunction(callback, new PyObject[] {pyList});
                        }
                        catch (Exception e)
                        {
                            ErrorUtil.showError(e);
                        }
                });
            }
        }
        catch (Exception e)
        {
            throw Py.JavaError(e);
        }
    }

    /**
     * Returns true at once when the connection mode is 3. Otherwise, only a design-time call on
     * the AWT event dispatch thread can still get permission, through a dialog. Every refusal
     * shows an error message before returning false.
     */
    protected boolean checkWriteMode()
    {
        // Writes are only allowed when the connection is in privileged (read-write) mode, mode 3.

        boolean writeAllowed = false;
        if (GatewayConnectionManager.getInstance().getConnectionMode() != 3)
        {
            // However if we are in design mode, then allow write to occur.  Additionally, if we are in design mode, then
            // show a confirmation dialog
            if (EventQueue.isDispatchThread() && Beans.isDesignTime())
            {
                // Result 1 allows this write and also switches the connection mode, so later
                // writes skip the dialog. Result 2 allows only this write. Any other value refuses
                // the write.
                int n = ReadWriteOptionDialog.showOptionDialog(3);
                switch (n)
                {
                    case 1:
                        // Switch the connection to privileged mode and allow the write
                        GatewayConnectionManager.getInstance().setConnectionMode(3);
                        writeAllowed = true;
                        break;
                    case 2:
                        // Allow this write without changing the connection mode
                        writeAllowed = true;
                        break;
                    default:
                    {
                        // Not in write mode - we cannot write
                        String message = "Error writing to tag(s): " + BundleUtil.get().getString("GatewayComm.NotRW");
                        ErrorUtil.showError(message);
                    }
                }
            }
            else
            {
                // Not in write mode - we cannot write
                String message = "Error writing to tag(s): " + BundleUtil.get().getString("GatewayComm.NotRW");
                ErrorUtil.showError(message);
            }
        }
        else
        {
            // We are in privileged/read-write mode
            writeAllowed = true;
        }
        return writeAllowed;
    }

    /**
     * The gateway builds the export text for the given paths in the requested format. With no file
     * path, that text is returned as is. Otherwise it is written to the file and the file's path
     * is returned.
     */
    protected String exportInternal(String filePath, List<TagPath> tagPaths, boolean recursive, String exportType) throws Exception
    {
        String exportedTags = (String) GatewayConnectionManager.getInstance().getGatewayInterface()
                .invoke("TagProviderRpc.getTagExport", (Serializable) tagPaths, recursive, exportType);

        // Without a file path, the export itself is returned.
        if (filePath == null)
        {
            return exportedTags;
        }
        File exportFile = new File(filePath);
        // Commons IO overwrites any existing file and uses the platform default charset for this
        // call.
        FileUtils.write(exportFile, exportedTags);
        // The canonical path turns a relative name such as tags.json into an absolute path
        // resolved against the working directory.
        return exportFile.getCanonicalPath();
    }

    protected List<QualityCode> removeTagsImpl(List<TagPath> tagPaths) throws Exception
    {
        try
        {
            // Removal runs with an empty security context and waits up to 45000 ms. Any failure,
            // including a timeout, is wrapped for the script.
            return tagManager.removeTagsAsync(tagPaths, SecurityContext.emptyContext()).get(45000, TimeUnit.MILLISECONDS);
        }
        catch (Exception ioex)
        {
            throw Py.JavaError(ioex);
        }
    }

    protected void requestGroupExecutionImpl(String provider, String tagGroup) throws Exception
    {
        tagManager.requestTagGroupExecution(provider, tagGroup);
    }

    @Override
    protected QualifiedPath toQualifiedPathFromHistoricalString(String path)
    {
        // Parsing a historical path string needs the client context, so the work is passed to the
        // client path utilities.
        return ClientQualifiedPathUtils.toPathFromHistoricalString(context,path);
    }

    @Override
    protected Results browseHistoricalTagsImpl(QualifiedPath path, BrowseFilter filter)
    {
        try
        {
            // Calls the named gateway function with the path and filter, and casts the reply to a
            // raw Results.
            Results results = (Results) GatewayConnectionManager.getInstance().getGatewayInterface()
                    .invoke("TagProviderRpc.browseHistoricalTagsAsync", path, filter);
            return results;
        }
        catch (Exception e)
        {
            throw Py.JavaError(e);
        }
    }

    @Override
    protected Dataset queryTagHistoryImpl(List<QualifiedPath> paths, Date startDate, Date endDate, int returnSize,
                                          Aggregate aggregationMode, ReturnFormat format, List<String> aliases,
                                          List<Aggregate> columnAggModes, Flags queryFlags, int timeout) throws Exception
    {
        // return the dataset
        return GatewayConnectionManager.getInstance().getGatewayInterface().runTagHistoryQuery((Collection) paths, startDate, endDate,
                returnSize, aggregationMode, format, aliases, columnAggModes, queryFlags, timeout);
    }


    @Override
    protected Dataset queryTagCalculationsImpl(List<QualifiedPath> paths, List<Aggregate> colAggModes, Date startDate,
                                               Date endDate, List<String> aliases, Flags queryFlags) throws Exception
    {
        // return the dataset
        return GatewayConnectionManager.getInstance().getGatewayInterface().runTagCalculationQuery((List) paths, colAggModes,
                                                                        startDate, endDate, aliases, queryFlags);
    }

    @Override
    protected Dataset queryTagDensityImpl(List<QualifiedPath> paths, Date startDate, Date endDate) throws Exception
    {
        // return the dataset
        return GatewayConnectionManager.getInstance().getGatewayInterface().runTagDensityQuery((Collection) paths, startDate, endDate);
    }

    /**
     * Stays false when the gateway call fails. In that case the user sees the gateway error and
     * then the permission warning.
     */
    @Override
    protected boolean canEditForProvider(String provider)
    {
        boolean canEdit = false;
        try
        {
            canEdit =
                (Boolean) GatewayConnectionManager.getInstance().getGatewayInterface()
                    .invoke("TagProviderRpc.canEditProvider", provider);
        }
        catch (GatewayException e)
        {
            ErrorUtil.showError( e );
        }

        // Shown whenever editing is not allowed, whether the gateway said no or the call failed.
        if (!canEdit) {
            ErrorUtil.showWarning( BundleUtil.i18n( "Permissions.TagImportWarning" ) );
        }

        return canEdit;
    }

    @Override
    protected TagConfigurationModel getTagConfigurationModel(TagPath path) throws Exception
    {
        // Requests the configuration of just the one path and waits up to 45000 ms. Only the first
        // model of the reply is returned.
        List<TagConfigurationModel> editModels = tagManager.getTagConfigsAsync(Arrays.asList(path), false, true).get(45000, TimeUnit.MILLISECONDS);

        return editModels.get(0);
    }

    @Override
    protected CompletableFuture<List<QualifiedValue>> getQualifiedValues(List<TagPath> tagPaths)
    {
        // Returns the read future without waiting, so the caller chooses whether and how long to
        // block.
        return tagManager.readAsync(tagPaths);
    }

    @Override
    protected QualityCode renameImpl(TagPath tagPath, String newName, CollisionPolicy collisionPolicy) throws Exception {
        // The rename runs with an empty security context, and the caller waits up to 45000 ms for
        // its quality code.
        return tagManager.renameTagAsync(tagPath, newName, collisionPolicy, SecurityContext.emptyContext()).get(45000, TimeUnit.MILLISECONDS);
    }

    /**
     * Queries run against one provider, the client's default one when none is given.
     */
    protected Results<PyTagDictionary> queryImpl(String provider, TagQueryFilter filter)
    {
        // A null, empty or whitespace-only provider is replaced by the client's default tag
        // provider name.
        String prov = StringUtils.defaultIfBlank(provider, context.getDefaultTagProviderName());
        if (StringUtils.isBlank(prov))
        {
            // When no provider is given and no default exists, an error result is returned without
            // any gateway call.
            return Results.error(QualityCode.Bad.derive("No tag provider specified, and default is not defined."));
        }
        try
        {
            // The RPC's node descriptions are turned into dictionaries with a null base path.
            return nodeDescriptionToDictionary(null, tagProviderRpc.query(prov, filter));
        }
        catch (Exception e)
        {
            log().error("Error querying tags through scripting.", e);
            // Unlike most hooks in this class, a failure here is logged and returned as a plain
            // error result instead of being thrown into the script.
            return Results.error(QualityCode.Error);
        }
    }

    protected void storeTagHistoryImpl(PyObject[] pyArgs, String[] keywords) throws Exception
    {
        // Forwards the raw Python arguments and keywords to the gateway proxy without parsing them
        // here.
        tagProviderRpc.storeTagHistory(pyArgs, keywords);
    }

    protected List<QualifiedValue> storeAnnotationsImpl(List<Annotation> annotations)
    {
        // Exceptions from the proxy are not wrapped here, so they reach the caller unchanged.
        return tagProviderRpc.storeAnnotations(annotations);
    }

    protected List<Annotation> queryAnnotationsImpl(List<Path> pathList, Date startTime, Date endTime, TypeFilter filter)
    {
        return tagProviderRpc.queryAnnotations(pathList, startTime, endTime, filter);
    }
}
