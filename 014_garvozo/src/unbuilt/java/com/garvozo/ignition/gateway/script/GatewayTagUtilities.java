/*
 * Implements the gateway-side script functions mounted at system.tag by turning script calls into
 * requests on the gateway's tag manager, tag history manager and an RPC helper. Most operations
 * take the caller's security context from a thread-local and fall back to the system context when
 * none is set. They then either block on the returned future, often with a timeout, or attach a
 * completion handler that runs a Python callback through the script manager. Failures are mostly
 * logged and turned into error lists with one entry per requested path or edit. A second group of
 * functions sets up managed tag providers and caches them by lower-cased name, so
 * configureManagedTag and updateManagedTagValue work only after configureManagedProvider or
 * removeManagedTag has registered that provider on this instance.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.PyTagDictionary;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.builtin.AbstractTagUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;
import com.garvozo.ignition.gateway.datasource.FilteredStreamingDatasetWriter;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.functions.TagProviderRpc;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProvider;
import com.garvozo.ignition.gateway.tags.managed.ProviderConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.python.core.Py;
import org.python.core.PyJavaType;
import org.python.core.PyObject;

/**
 * Exposes the script functions of this class to scripts under the system.tag path.
 */
@PythonBuiltinLib(mountPath = "system.tag", scope = "G")
public class GatewayTagUtilities extends AbstractTagUtilities {

    /**
     * Gateway services that the methods below use; each one fetches the tag manager, tag history
     * manager or script manager from it on every call.
     */
    GatewayContext context;
    /**
     * Created once per instance; move, configuration reads, export, removal and tag group
     * execution are all delegated to it together with the context.
     */
    TagProviderRpc tagProviderRpc;
    /**
     * Keyed by the lower-cased provider name, so "MyProv" and "myprov" share one entry; the
     * synchronized wrapper makes each get, put and computeIfAbsent call atomic across script
     * threads.
     */
    Map<String, ManagedTagProvider> managedProviders = Collections.synchronizedMap(new HashMap<>());

    public GatewayTagUtilities(GatewayContext context) {
        this.context = context;
        this.tagProviderRpc = new TagProviderRpc();
    }

    /**
     * Looked up on every call; log4j returns the same named logger each time, so no field is
     * needed to hold it.
     */
    private Logger log() {
        return Logger.getLogger("Scripting[system_util_tag]");
    }

    /**
     * Optional.of wraps the ThreadLocal itself and is never empty; the map to ThreadLocal::get
     * becomes empty when this thread has no context set, and only then is the system context
     * supplied.
     */
    private SecurityContext getSecurityContext() {
        return Optional.of(SecurityContext.THREAD_LOCAL)
                       .map(ThreadLocal::get)
                       .orElseGet(SecurityContext::systemContext);
    }

    @Override
    protected List<QualityCode> moveImpl(List<TagPath> source, TagPath dest, boolean copy, CollisionPolicy policy) throws Exception {
        // The copy flag chooses between copying and moving the source paths; the policy decides
        // what happens when a name already exists under dest.
        return tagProviderRpc.moveTags(context, null, null, source, dest, copy, policy);
    }

    @Override
    protected List<TagConfigurationModel> getConfigurationImpl(List<TagPath> basePaths, boolean recursive) throws Exception {
        // With recursive set, configurations below each base path are returned as well as the base
        // paths themselves.
        return tagProviderRpc.getTagConfigs(context, null, null, basePaths, recursive);
    }

    @Override
    protected Results<PyTagDictionary> browseImpl(TagPath path, BrowseFilter filter) {
        // Always assigned exactly once, either to the built dictionaries or to an error result,
        // and browse failures are returned as error results instead of being thrown.
        Results<PyTagDictionary> browseResults;

        try {
            // falls back to the system context if no security context is set on this thread
            SecurityContext securityContext = getSecurityContext();

            // A path with a blank source is retargeted at the script context's default provider;
            // for example, with default provider "P", a path without a source is browsed as the
            // same path with source "P", while a path that already names a source is left
            // unchanged.
            if (path != null && ScriptContext.defaultTagProvider() != null) {
                String defaultProvider = ScriptContext.defaultTagProvider();
                path = StringUtils.isBlank(path.getSource()) ? new SourceAlteredTagPath(path, defaultProvider) : path;
            }

            // Blocks with no timeout until the tag manager finishes the browse.
            Results<NodeDescription> initResults = context.getTagManager().browseAsync(path, filter, securityContext).get();
            if (initResults != null && initResults.getResults() != null) {
                // Copied into a final local because path may have been reassigned above, and the
                // lambda can only capture effectively final variables.
                final TagPath tagPath = path;
                List<PyTagDictionary> dicts = initResults.getResults().stream().map(node -> {
                        TagPath actualPath;
                        // The node's own full path wins; otherwise the path is built from the node
                        // name, either alone at the top level or as a child of the browsed path.
                        if (node.getFullPath() != null) {
                            actualPath = node.getFullPath();
                        } else if(tagPath == null) {
                            actualPath = new BasicTagPath(node.getName()); // note that children in "/" folder will hit this branch
                        } else {
                            actualPath = tagPath.getChildPath(node.getName()); // for normal nested paths
                        }
                        return new PyTagDictionary.Builder().buildFromBrowseInfo(actualPath, node);
                    }).collect(Collectors.toList());
                browseResults = new Results<>(dicts);
            } else {
                // A null result or null result list is reported as an error rather than as an
                // empty browse.
                browseResults = Results.error(QualityCode.Error.derive("No results returned from browse"));
            }
        } catch (InterruptedException | ExecutionException e) {
            log().error("Error browsing tags through scripting.", e);
            // Only interruption and execution failures of the future are caught here, and both
            // become a plain Error result.
            browseResults = Results.error(QualityCode.Error);
        }

        return browseResults;
    }

    @Override
    protected void readAsyncImpl(List<TagPath> tagPaths, PyObject callback) {
        // The read is started right away and this method returns before it finishes; the handler
        // below runs on whichever thread completes the future.
        SecurityContext securityContext = getSecurityContext();
        CompletableFuture<List<QualifiedValue>> cf = context.getTagManager().readAsync(tagPaths, securityContext);
        cf.whenComplete((qvList, error) -> {
            // Without a callback the results are dropped, and only a failure is logged.
            if (callback == null) {
                log().debug("Returning on empty callback for scripting function readAsync");
                if (error != null) {
                    log().error("Exception thrown when reading tags", error);
                }
                return;
            }

            log().debug(String.format("Executing callback for scripting function readAsync with %s results",
                                      (qvList == null ? null : qvList.size())));

            PyObject pyList;
            try {
                ScriptManager scriptManager = context.getScriptManager();
                if (error == null) {
                    // On success the Java list of qualified values is wrapped unchanged for the
                    // Python callback.
                    pyList = PyJavaType.wrapJavaObject(qvList);
                } else {
                    // The callback still gets one entry per requested path; for example, three
                    // paths and a failed read give a list of three identical values, each with a
                    // null value and an Error_Exception quality that carries the exception
                    // message.
                    List<QualifiedValue> errorQv = Collections.nCopies(tagPaths.size(),
                                                                       new BasicQualifiedValue(null, QualityCode.Error_Exception.derive(error.getMessage())));
                    pyList = PyJavaType.wrapJavaObject(errorQv);
                }
                // Any exception raised by the callback or while wrapping is caught and logged, so
                // it never reaches the future.
                scriptManager.runFunction(callback, new PyObject[]{pyList});
            } catch (Exception e) {
                log().error("Could not execute readAsync callback", e);
            }
        });
    }

    @Override
    protected List<QualifiedValue> readBlockingImpl(List<TagPath> tagPaths, int timeoutMillis) {
        try {
            SecurityContext securityContext = getSecurityContext();
            // Waits at most timeoutMillis; a timeout, interruption or read failure falls through
            // to the catch block.
            return (List<QualifiedValue>) context.getTagManager()
                                                 .readAsync(tagPaths, securityContext)
                                                 .get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log().error("Error during blocking read of tags through scripting.", e);
        }

        // Reached only after an exception, and returns one BAD-derived value per path; for
        // example, a two-path read that times out gives two bad values.
        return Collections.nCopies(tagPaths.size(), QualifiedValue.BAD.derive());
    }

    @Override
    protected void writeAsyncImpl(List<TagPath> tagPaths, List<Object> values, PyObject callback) {
        try {
            SecurityContext securityContext = getSecurityContext();
            // The write is started here; the handler below reports the per-path quality codes to
            // the callback once the future completes.
            CompletableFuture<List<QualityCode>> cf = context.getTagManager().writeAsync(tagPaths, values, securityContext);
                cf.whenComplete((qcList, error) -> {
                    // Without a callback the codes are discarded, and only a failure is logged.
                    if (callback == null) {
                        log().debug("Returning on empty callback for scripting function writeAsync");
                        if (error != null) {
                            log().error("Exception thrown when writing tags", error);
                        }
                        return;
                    }
                    log().debug(String.format("Executing callback for scripting function writeAsync with %s results",
                                              (qcList == null ? null : qcList.size())));
                    PyObject pyList;
                    try {
                        ScriptManager scriptManager = context.getScriptManager();
                        if (error == null) {
                            pyList = PyJavaType.wrapJavaObject(qcList);
                        } else {
                            // On failure the callback receives one entry per written path, each
                            // holding a null value and an Error_Exception quality with the
                            // exception message.
                            List<QualifiedValue> errorQv = Collections.nCopies(tagPaths.size(), new BasicQualifiedValue(null, QualityCode.Error_Exception.derive(error.getMessage())));
                            pyList = PyJavaType.wrapJavaObject(errorQv);
                        }
                        scriptManager.runFunction(callback, new PyObject[] { pyList });
                    } catch (Exception e) {
                        log().error("Could not execute writeAsync callback", e);
                    }
                });
        } catch (Exception e) {
            // Reached only when starting the write throws; the exception is rethrown as a Python
            // Java error so the calling script sees it.
            throw Py.JavaError(e);
        }
    }

    @Override
    protected List<QualityCode> writeBlockingImpl(List<TagPath> tagPaths, List<Object> values, int timeoutMillis) {
        try {
            SecurityContext securityContext = getSecurityContext();
            // Waits at most timeoutMillis for the per-path quality codes of the write.
            return (List<QualityCode>) context.getTagManager().writeAsync(tagPaths, values, securityContext)
                                              .get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log().error("Error during blocking write of tags through scripting.", e);
        }

        // After any exception every path is reported as Error_Exception, so the result size still
        // matches tagPaths.
        return Collections.nCopies(tagPaths.size(), QualityCode.Error_Exception);
    }

    @Override
    protected void exportInternal(String filePath, List<TagPath> tagPaths, boolean recursive, String exportType) throws Exception {
        // The RPC helper builds the whole export as one string in the requested export type before
        // anything is written.
        String exportStr = tagProviderRpc.getTagExport(context, null, null, tagPaths, recursive, exportType);

        // write out file
        File exportFile = new File(filePath);
        // Commons IO writes the string as UTF-8, replaces any existing file and creates missing
        // parent directories.
        FileUtils.write(exportFile, exportStr, StandardCharsets.UTF_8.displayName());
    }

    @Override
    protected List<QualityCode> saveTagConfigs(String provider, List<TagConfiguration> tagEdits, CollisionPolicy policy) {
        try {
            SecurityContext securityContext = getSecurityContext();
            // The provider is looked up by name; an unknown name yields one Bad_NotFound code per
            // edit, and that code carries the provider name in its message.
            TagProvider prov = context.getTagManager().getTagProvider(provider);
            if (prov == null) {
                QualityCode qc = QualityCode.Bad_NotFound.derive(String.format("Tag provider '%s' could not be found.", provider));
                return Collections.nCopies(tagEdits.size(), qc);
            }

            // Waits without a timeout for the provider to apply the edits under the given
            // collision policy.
            return prov.saveTagConfigsAsync(tagEdits, policy, securityContext).get();
        } catch (Exception e) {
            log().error("Error saving tag configuration through scripting.", e);
        }

        // After any exception each edit is reported as Error_Exception.
        return Collections.nCopies(tagEdits.size(), QualityCode.Error_Exception);
    }

    @Override
    protected List<QualityCode> importInternal(TagPath basePath, String fileAsStr, String importType, CollisionPolicy cp) throws Exception {
        try {
            // The target provider comes from the base path's source, so the base path must name a
            // provider.
            TagProvider prov = context.getTagManager().getTagProvider(basePath.getSource());
            if (prov == null) {
                log().error(String.format("Tag provider '%s' could not be found.", basePath.getSource()));
                // An unknown provider and a failed import both return an empty list, not per-tag
                // codes, and only the log records why.
                return Collections.emptyList();
            }

            return prov.importTagsAsync(basePath, fileAsStr, importType, cp).get();
        } catch (Exception e) {
            log().error("Error importing tags through scripting.", e);
        }
        return Collections.emptyList();
    }

    @Override
    protected List<QualityCode> removeTagsImpl(List<TagPath> tagPaths) throws Exception {
        // Returns the quality codes that the RPC helper reports for the removal.
        return tagProviderRpc.removeTagConfigs(context, null, null, tagPaths);
    }

    @Override
    protected void requestGroupExecutionImpl(String provider, String tagGroup) throws Exception {
        // Asks the named provider to run the named tag group.
        tagProviderRpc.requestTagGroupExecution(context, null, null, provider, tagGroup);
    }

    @Override
    protected Dataset queryTagHistoryImpl(List<QualifiedPath> paths, Date startDate, Date endDate, int returnSize, Aggregate aggregationMode, ReturnFormat format,
                                          List<String> columnNames, List<Aggregate> colAggModes, Flags queryFlags, int timeout)  {
        // Packs all query settings into one parameter object; the query flags are set separately
        // after construction.
        BasicTagHistoryQueryParams params = new BasicTagHistoryQueryParams(paths, startDate, endDate, returnSize, aggregationMode, format, columnNames, colAggModes);
        params.setQueryFlags(queryFlags);
        BasicStreamingDataset ds = new BasicStreamingDataset();
        // The history manager writes result rows into ds, which is then returned as the Dataset.
        context.getTagHistoryManager().queryHistory(params, ds);

        return ds;
    }

    @Override
    protected Dataset queryTagCalculationsImpl(List<QualifiedPath> paths, List<Aggregate> colAggModes, Date startDate, Date endDate,
                                               List<String> aliases, Flags queryFlags) {
        // Calculations are requested with a return size of 1, LastValue aggregation and the
        // Calculations format, and the aliases serve as the column names.
        BasicTagHistoryQueryParams params = new BasicTagHistoryQueryParams(paths, startDate, endDate, 1, AggregationMode.LastValue,
                                                                           ReturnFormat.Calculations, aliases, colAggModes);
        // Null flags are replaced with a new Flags object, so the parameters never carry null
        // flags.
        params.setQueryFlags((queryFlags != null ? queryFlags : new Flags()));

        BasicStreamingDataset ds = new BasicStreamingDataset();
        // Rows pass through a FilteredStreamingDatasetWriter configured with the single index 0
        // before they reach ds.
        context.getTagHistoryManager().queryHistory(params, new FilteredStreamingDatasetWriter(ds, new Integer[]{0}));
        return ds;
    }

    @Override
    protected Dataset queryTagDensityImpl(List<QualifiedPath> paths, Date startDate, Date endDate) throws Exception {
        BasicStreamingDataset ds = new BasicStreamingDataset();
        // The history manager writes density rows for the paths and time range into ds.
        context.getTagHistoryManager().queryHistoryDensity(ds, paths, startDate, endDate);
        return ds;
    }

    @Override
    protected Results browseHistoricalTagsImpl(QualifiedPath path, BrowseFilter filter) {
        try {
            // Any browse failure is rethrown as a Python Java error rather than returned as an
            // error result.
            return context.getTagHistoryManager().browseHistoricalTags(path, filter);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @Override
    protected boolean canEditForProvider(String provider) {
        // Returns true for every provider name.
        return true; //no special permissions for gateway scope
    }

    @Override
    protected TagConfigurationModel getTagConfigurationModel(TagPath path) throws Exception {
        // Reads the configuration of just this one path from its source provider and waits at most
        // 45000 ms (45 seconds).
        List<TagConfigurationModel> editModels = context.getTagManager()
                .getTagProvider(path.getSource())
                .getTagConfigsAsync(Collections.singletonList(path), false, true)
                .get(45000, TimeUnit.MILLISECONDS);
        // The first model belongs to the single requested path.
        return editModels.get(0);
    }

    @Override
    protected CompletableFuture<List<QualifiedValue>> getQualifiedValues(List<TagPath> tagPaths) {
        SecurityContext securityContext = getSecurityContext();
        // Returns the read future without waiting, so the caller chooses whether to block or
        // chain.
        return context.getTagManager().readAsync(tagPaths, securityContext);
    }

    @Override
    protected QualityCode renameImpl(TagPath tagPath, String newName, CollisionPolicy collisionPolicy) throws Exception {
        SecurityContext securityContext = getSecurityContext();
        // Waits at most 45 seconds; the rename covers one tag, so the first code is its result.
        List<QualityCode> results =  context.getTagManager().renameTag(tagPath, newName, collisionPolicy, securityContext).get(45000, TimeUnit.MILLISECONDS);
        return results.get(0);
    }

    /**
     * Configure a managed tag provider.
     *
     * @param pyArgs named arguments
     * @param keywords keywords divider for name args in pyArgs
     * @throws Exception if anything goes wrong, likely a conversion exception or argument parse failure
     */
    @ScriptFunction @NoHint
    @KeywordArgs(names = {"name", "allowEdit", "allowDeletion", "persistTag", "persistValue",
            "staleTimeoutMS", "hasDataTypes", "forceRestart", "allowDefaultWriteHandling", "allowBackfill"},
                 types = {String.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class,
                         Integer.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class}
    )
    public void configureManagedProvider(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Matches positional and keyword arguments against the names and types declared in
        // KeywordArgs.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GatewayTagUtilities.class, "configureManagedProvider");

        String name = args.getStringArg("name");
        // A blank name is rejected before any provider configuration is built.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Must specify provider name");
        }
        ProviderConfiguration cfg = new ProviderConfiguration(name);
        // Each setting is applied only when its key was supplied, so omitted options keep the
        // defaults of ProviderConfiguration.
        if (args.containsKey("allowEdit")) {
            cfg.setAllowTagCustomization(args.getBooleanArg("allowEdit"));
        }
        if(args.containsKey("allowDeletion")) {
            cfg.setAllowTagDeletion(args.getBooleanArg("allowDeletion"));
        }
        if (args.containsKey("persistTag")) {
            cfg.setPersistTags(args.getBooleanArg("persistTag"));
        }
        if (args.containsKey("persistValue")) {
            cfg.setPersistValues(args.getBooleanArg("persistValue"));
        }
        if (args.containsKey("staleTimeoutMS")) {
            cfg.setStaleTimeoutMS(args.getIntArg("staleTimeoutMS"));
        }
        if (args.containsKey("hasDataTypes")) {
            cfg.setHasDataTypes(args.getBooleanArg("hasDataTypes"));
        }
        if (args.containsKey("allowDefaultWriteHandling")) {
            cfg.setAllowDefaultWriteHandling(args.getBooleanArg("allowDefaultWriteHandling"));
        }
        if (args.containsKey("allowBackfill")) {
            // attribute flag for backfill support
            cfg.setAttribute(2048, args.getBooleanArg("allowBackfill"));
        }
        // forceRestart defaults to false when the script omits it.
        boolean forceRestart = args.getBooleanArg("forceRestart", false);

        // Returns the existing provider with this configuration or creates a new one, and
        // forceRestart is passed along to that call.
        ManagedTagProvider newProv = context.getTagManager().getOrCreateManagedProvider(cfg, forceRestart);
        // Stored under the lower-cased name, so configuring "Plant" and then "plant" replaces the
        // first entry with the second.
        managedProviders.put(StringUtils.lowerCase(name), newProv);
    }

    /**
     * Configure a managed tag.
     *
     * @param provider name of managed tag provider
     * @param tagPath tag path in the  managed provider
     * @param config json serialisation of a BoundPropertySet
     * @throws Exception if anything goes wrong - likely a conversion failure
     */
    @ScriptFunction @NoHint
    public void configureManagedTag(String provider, String tagPath, String config) throws Exception {
        // The lookup is case-insensitive, and only providers registered through this instance are
        // found.
        ManagedTagProvider prov = managedProviders.get(StringUtils.lowerCase(provider));
        if (prov == null) {
            throw new IllegalArgumentException("Unknown provider '" + provider + "'");
        }

        // The JSON is parsed with the shared tag Gson instance; a null parse result leaves the tag
        // unchanged.
        BoundPropertySet cfg = TagUtilities.TAG_GSON.fromJson(config, BoundPropertySet.class);
        if (cfg != null) {
            prov.configureTag(tagPath, cfg);
        }
    }

    /**
     * Remove a tag from a managed provider, creating the provider if it is not known yet.
     *
     * @param provider the name of the provider with the tag
     * @param tagPath path of the tag, can be an entire folder path
     * @throws Exception if anything goes wrong
     */
    @ScriptFunction @NoHint
    public void removeManagedTag(String provider, String tagPath) throws Exception {
        // An unknown provider is created with a default configuration and the name as given, then
        // cached under its lower-cased name; the synchronized map holds its lock while the
        // provider is created.
        ManagedTagProvider prov = managedProviders.computeIfAbsent(StringUtils.lowerCase(provider), k -> {
            ProviderConfiguration c = new ProviderConfiguration(provider);
            return context.getTagManager().getOrCreateManagedProvider(c);
        });
        prov.removeTag(tagPath);
    }

    /**
     * Update the managed tag with the given value
     *
     * @param provider name of managed tag provider
     * @param tagPath tag path in the managed provider
     * @param value either a simple value or a QualifiedValue
     * @throws Exception if something goes wrong
     */
    @ScriptFunction @NoHint
    public void updateManagedTagValue(String provider, String tagPath, Object value) throws Exception {
        ManagedTagProvider prov = managedProviders.get(StringUtils.lowerCase(provider));
        if (prov == null) {
            throw new IllegalArgumentException("Unknown provider '" + provider + "'");
        }

        // A QualifiedValue keeps its own quality and timestamp, while any other object is stored
        // as the value with Good quality.
        if(value instanceof QualifiedValue) {
            QualifiedValue qv = (QualifiedValue) value;
            prov.updateValue(tagPath, qv.getValue(), qv.getQuality(), qv.getTimestamp());
        } else {
            // no time given, so the provider and tag system must deal
            prov.updateValue(tagPath, value, QualityCode.Good);
        }
    }

    @Override
    protected List<QualifiedValue> storeAnnotationsImpl(List<Annotation> annotations) {
        // Returns the history manager's per-annotation results for the store.
        return context.getTagHistoryManager().storeAnnotations(annotations);
    }

    @Override
    protected List<Annotation> queryAnnotationsImpl(List<Path> paths, Date start, Date end, TypeFilter filter) {
        // Returns the annotations of the given paths in the time range that match the type filter.
        return context.getTagHistoryManager().queryAnnotations(paths, start, end, filter);
    }
}
