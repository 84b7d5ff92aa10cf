/*
 * Exposes tag operations to gateway-side Jython scripts under the system.tag mount path,
 * implementing the abstract hooks of AbstractTagUtilities against the gateway's tag manager, tag
 * providers, tag history manager and managed providers. Most operations first build a
 * SecurityContext through getSecurityContext, which labels the call with a scripting reference
 * location named after the function. They then call an asynchronous tag-manager or provider method
 * and either wait on its future or attach a completion callback. Failures are mostly logged and
 * turned into per-path error quality codes sized to the input list instead of being thrown. Move,
 * write, edit, delete and rename results are turned into per-index statuses by getStatus and
 * handed to the private audit helpers, which write one audit record per path when the current
 * project has an audit profile and the audit context is in gateway scope.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.PyTagDictionary;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.builtin.AbstractTagUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.config.model.TagReferencePath;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;
import com.garvozo.ignition.gateway.datasource.FilteredStreamingDatasetWriter;
import com.garvozo.ignition.gateway.history.PackedHistoricalQualifiedValue;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayTagProviderRpc;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.tags.TagExport;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProvider;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.reference.TagSystemTagReferenceLocation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyJavaType;
import org.python.core.PyObject;

/**
 * Tag functions available in global scripting.
 */
@SystemLibrary(
        mountPath = "system.tag"
)
public class GatewayTagUtilities extends AbstractTagUtilities {

    /**
     * Static so the static audit helpers can log through it as well as the instance methods.
     */
    private static final LoggerEx log = new LoggerEx.Builder().build("Scripting[system_util_tag]");

    /**
     * Gateway services used by every operation; tagProviderRpc is built once from this context in
     * the constructor and serves configuration reads, exports and tag group execution requests.
     */
    private final GatewayContext     context;
    private final GatewayTagProviderRpc tagProviderRpc;

    public GatewayTagUtilities(GatewayContext context) {
        this.context = context;
        this.tagProviderRpc = new GatewayTagProviderRpc(this.context, new TagExport());
    }

    /**
     * Gets the SecurityContext appropriate for the current call from scripting.
     */
    private SecurityContext getSecurityContext(String funcName) {
        // The location names the calling function, so funcName "move" gives "system.tag.move"; the
        // first two arguments are passed as null.
        TagReferenceLocation path = TagSystemTagReferenceLocation.scripting(null, null, String.format("system.tag.%s", funcName));
        // Optional.of wraps the ThreadLocal itself, and map turns a null get() into an empty
        // Optional, so the system context is used whenever nothing is bound to the current thread.
        SecurityContext security = Optional.of(SecurityContext.THREAD_LOCAL)
                .map(ThreadLocal::get)
                .orElseGet(SecurityContext::systemContext);

        // If there isn't a reference path on the security context, add one from the current context if available
        if (security.getTagReferencePath().getLocations().isEmpty()) {
            // The script's own location, when present, starts a fresh reference path and the
            // function location is appended after it, so the chain reads script first, then
            // function.
            TagReferenceLocation scriptPath = ScriptContext.getTagReferenceLocation().orElse(null);
            if (scriptPath != null) {
                return security.replaceTagReferencePath(TagReferencePath.from(scriptPath)).addTagReferencePath(path);
            }
        }
        // Otherwise the function location is appended to whatever locations the context already
        // carries, which stays empty before it if no script location was found.
        return security.addTagReferencePath(path);
    }

    @Override
    protected List<QualityCode> moveImpl(List<TagPath> source, TagPath dest, boolean copy, CollisionPolicy policy) {
        // Starts as null because getStatus maps a null list to BAD_INTERNAL_ERROR, which is what
        // the finally block reports if results was never assigned.
        List<QualityCode> results = null;
        SecurityContext securityContext = getSecurityContext("move");
        try {
            // Blocks without a timeout until the tag manager finishes; getStatus later indexes
            // this list by source position, so it needs an entry for each source path.
            results = context.getTagManager().moveTagsAsync(source, dest, copy, policy, securityContext).get();
        } catch (Exception e) {
            log.error("Error moving tags through scripting.", e);
            // Any failure, including interruption or a failed future, marks every source path with
            // Error_Exception; three sources give a list of three Error_Exception codes.
            results = Collections.nCopies(source.size(), QualityCode.Error_Exception);
        } finally {
            // Runs on success and failure alike; each record's value repeats the same destination,
            // copy flag and policy text because the lambda ignores the index.
            audit(context, getStatus(results), AuditAction.TagMove, source,
                i -> String.format("dest=%s, copy=%b, policy=%s", dest.toStringFull(), copy, policy)
            );
        }

        return results;
    }

    @Override
    protected List<TagConfigurationModel> getConfigurationImpl(List<TagPath> basePaths, boolean recursive, boolean localPropsOnly) throws Exception {
        // Configuration reads go through the RPC helper rather than the tag manager, with
        // recursive and localPropsOnly passed unchanged; exceptions propagate to the script.
        return tagProviderRpc.getTagConfigs(basePaths, recursive, localPropsOnly);
    }

    /**
     * Replaces empty source on the path with the default tag provider name (if defined).
     */
    protected TagPath pathToDefaultProvider(TagPath path) {
        // Only a path whose source is null, empty or whitespace is rewritten, and only when the
        // script context defines a default provider; otherwise the same instance, possibly null,
        // comes back. A path with a blank source and default provider "default" becomes a
        // SourceAlteredTagPath over it with source "default".
        String defaultProvider = ScriptContext.getDefaultTagProvider().orElse(null);
        if (path != null && StringUtils.isBlank(path.getSource()) && defaultProvider != null) {
            path = new SourceAlteredTagPath(path, defaultProvider);
        }
        return path;
    }

    @Override
    protected Results<PyTagDictionary> browseImpl(TagPath path, BrowseFilter filter) {
        Results<PyTagDictionary> browseResults;
        try {
            SecurityContext securityContext = getSecurityContext("browse");
            // Blank-source paths are resolved to the default provider before browsing, and the
            // resolved path is also what nodeDescriptionToDictionary receives.
            path = pathToDefaultProvider(path);
            // Waits without a timeout for the browse and converts the returned node descriptions
            // into PyTagDictionary results.
            browseResults = nodeDescriptionToDictionary(
                    path,
                    context.getTagManager().browseAsync(path, filter, securityContext).get()
            );
        } catch (InterruptedException | ExecutionException e) {
            // Only interruption and execution failures are caught and become a generic Error
            // result; other runtime exceptions propagate to the script.
            log.error("Error browsing tags through scripting.", e);
            browseResults = Results.error(QualityCode.Error);
        }

        return browseResults;
    }

    @Override
    protected Results<PyTagDictionary> queryImpl(String provider, TagQueryFilter queryFilter) {

        try {
            // A query runs against a single provider; fall back to the default provider if none is given
            String prov = StringUtils.defaultString(provider, ScriptContext.getDefaultTagProvider().orElse(null));
            SecurityContext securityContext = getSecurityContext("query");

            // defaultString substitutes only when provider is null, so an explicit blank provider
            // is not replaced by the default and is rejected here.
            if(StringUtils.isBlank(prov)) {
                return Results.error(QualityCode.Bad.derive("No tag provider specified, and default is not defined."));
            }

            // A query runs against exactly one provider by name; a missing one yields a
            // Bad_NotFound result naming it instead of an exception.
            TagProvider tp = context.getTagManager().getTagProvider(prov);
            if(tp == null){
                return Results.error(QualityCode.Bad_NotFound.derive(String.format("Tag provider '%s' not found.", prov)));
            }

            //noinspection unchecked
            return nodeDescriptionToDictionary(null, ((GatewayTagProvider) tp).queryAsync(queryFilter, securityContext).get());

        } catch (InterruptedException | ExecutionException e) {
            // As in browseImpl, only interruption and execution failures are caught and reported
            // as a generic Error result.
            log.error("Error browsing tags through scripting.", e);
            return Results.error(QualityCode.Error);
        }
    }

    @Override
    protected void readAsyncImpl(List<TagPath> tagPaths, PyObject callback) {
        SecurityContext securityContext = getSecurityContext("readAsync");
        // The read starts at once and this method returns without waiting; the handler below runs
        // later on the gateway executor.
        CompletableFuture<List<QualifiedValue>> cf = context.getTagManager().readAsync(tagPaths, securityContext);
        cf.whenCompleteAsync((qvList, error) -> {
            // Without a callback the results are dropped and only a failure is logged.
            if (callback == null) {
                log.debug("Returning on empty callback for scripting function readAsync");
                if (error != null)
                    log.error("Exception thrown when reading tags", error);

                return;
            }
            log.debugf("Executing callback for scripting function readAsync with %s results", qvList == null ? null : qvList.size());
            try {
                ScriptManager scriptManager = context.getScriptManager();

                PyObject pyList;
                if (error == null) {
                    // The successful list is handed to Jython as one wrapped Java object, not
                    // converted element by element.
                    pyList = PyJavaType.wrapJavaObject(qvList);
                } else {
                    // On failure the callback still gets one entry per requested path, each a null
                    // value with Error_Exception quality carrying the failure message; two paths
                    // give two identical error values.
                    List<QualifiedValue> errorQv = Collections.nCopies(
                            tagPaths.size(),
                            new BasicQualifiedValue(null, QualityCode.Error_Exception.derive(error.getMessage()))
                    );
                    pyList = PyJavaType.wrapJavaObject(errorQv);
                }

                // The callback receives the list as its single argument; anything it raises is
                // only logged and cannot reach the script that started the read.
                scriptManager.runFunction(callback, new PyObject[]{pyList});
            } catch (Exception e) {
                log.error("Could not execute readAsync callback", e);
            }
        }, context.getExecutorService());
    }

    @Override
    protected List<QualifiedValue> readBlockingImpl(List<TagPath> tagPaths, int timeoutMillis) {
        try {
            SecurityContext securityContext = getSecurityContext("readBlocking");
            // Waits at most timeoutMillis; a timeout raises TimeoutException, which the catch
            // below handles like any other failure.
            return context.getTagManager().readAsync(tagPaths, securityContext)
                .get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log.error("Error during blocking read of tags through scripting.", e);
            // The fallback has one BAD-derived value per requested path, so scripts can still
            // index results by position.
            return Collections.nCopies(tagPaths.size(), QualifiedValue.BAD.derive());
        }
    }

    @Override
    protected void writeAsyncImpl(List<TagPath> tagPaths, List<Object> values, PyObject callback) {
        try {
            SecurityContext securityContext = getSecurityContext("writeAsync");
            // The write starts before the audit context and project name are read; both are read
            // here on the calling thread and captured by the lambda rather than looked up inside
            // the handler, which runs on the executor.
            CompletableFuture<List<QualityCode>> cf = context.getTagManager().writeAsync(tagPaths, values, securityContext);
            var auditContextOpt = context.getAuditManager().getAuditContext();
            String projectName = ScriptContext.getDefaultProject().orElse(null);
            cf.whenCompleteAsync((qcList, error) -> {
                // Auditing happens when the write completes, before the callback, and is skipped
                // when no audit context was found; if the future failed, qcList is null and every
                // path is audited as BAD_INTERNAL_ERROR.
                auditContextOpt.ifPresent(auditContext ->
                    audit(context, auditContext, projectName, getStatus(qcList), AuditAction.TagWrite, tagPaths,
                        i -> TypeUtilities.toString(BasicQualifiedValue.unwrap(values.get(i)))
                    )
                );

                // As with readAsync, a missing callback only causes a failure to be logged.
                if (callback == null) {
                    log.debug("Returning on empty callback for scripting function writeAsync");
                    if (error != null)
                        log.error("Exception thrown when writing tags", error);

                    return;
                }

                log.debugf("Executing callback for scripting function writeAsync with %s results", qcList == null ? null : qcList.size());
                try {
                    ScriptManager scriptManager = context.getScriptManager();

                    PyObject pyList;
                    if (error == null) {
                        // On success the callback receives quality codes, while on failure it
                        // receives qualified values with Error_Exception quality, so callback code
                        // sees different element types in the two cases.
                        pyList = PyJavaType.wrapJavaObject(qcList);
                    } else {
                        List<QualifiedValue> errorQv = Collections.nCopies(
                                tagPaths.size(),
                                new BasicQualifiedValue(null, QualityCode.Error_Exception.derive(error.getMessage()))
                        );
                        pyList = PyJavaType.wrapJavaObject(errorQv);
                    }

                    scriptManager.runFunction(callback, new PyObject[]{pyList});
                } catch (Exception e) {
                    log.error("Could not execute writeAsync callback", e);
                }
            }, context.getExecutorService());
        } catch (Exception e) {
            // Failures while starting the write are rethrown to Jython as a Java error; failures
            // of the write itself reach only the callback or the log.
            throw Py.JavaError(e);
        }
    }

    @Override
    protected List<QualityCode> writeBlockingImpl(List<TagPath> tagPaths, List<Object> values, int timeoutMillis) {
        List<QualityCode> results = null;
        try {
            SecurityContext securityContext = getSecurityContext("writeBlocking");
            // Blocks up to timeoutMillis; a timeout or any failure falls into the catch.
            results = context.getTagManager().writeAsync(tagPaths, values, securityContext)
                .get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log.error("Error during blocking write of tags through scripting.", e);
            // One Error_Exception per path keeps the result aligned with tagPaths for both the
            // script and the audit.
            results = Collections.nCopies(tagPaths.size(), QualityCode.Error_Exception);
        } finally {
            // Audit values are the written values, unwrapped from any qualified-value wrapper and
            // turned into strings, taken at the same index as the paths, so values needs an entry
            // for each path.
            audit(context, getStatus(results), AuditAction.TagWrite, tagPaths,
                i -> TypeUtilities.toString(BasicQualifiedValue.unwrap(values.get(i)))
            );
        }

        return results;
    }

    @Override
    protected String exportInternal(String filePath, List<TagPath> tagPaths, boolean recursive, String exportType) throws Exception {
        // The export text is produced by the RPC helper whatever the destination.
        String exportStr = tagProviderRpc.getTagExport(tagPaths, recursive, exportType);
        // With a file path the text is written there as UTF-8 and the file's canonical path is
        // returned; with null the export text itself is returned to the script.
        if (filePath != null) {
            File exportFile = new File(filePath);
            // FileUtils.write creates missing parent directories and replaces any existing content
            // of the file.
            FileUtils.write(exportFile, exportStr, StandardCharsets.UTF_8.displayName());

            return exportFile.getCanonicalPath();
        } else {
            return exportStr;
        }
    }

    @Override
    protected List<QualityCode> saveTagConfigs(String provider, List<TagConfiguration> tagEdits, CollisionPolicy policy) {
        // Starts as null so the finally block can audit even when the method leaves before results
        // is set.
        List<QualityCode> results = null;
        SecurityContext securityContext = getSecurityContext("configure");
        try {
            TagProvider prov = context.getTagManager().getTagProvider(provider);
            // A missing provider returns one Bad_NotFound code per edit; that return still passes
            // through the finally block with results null, so these edits are audited as
            // BAD_INTERNAL_ERROR rather than BAD.
            if (prov == null) {
                QualityCode qc = QualityCode.Bad_NotFound.derive(
                    String.format("Tag provider '%s' could not be found.", provider)
                );
                return Collections.nCopies(tagEdits.size(), qc);
            }

            @SuppressWarnings("unchecked")
            CompletableFuture<List<QualityCode>> resultFuture = prov.saveTagConfigsAsync(tagEdits, policy, securityContext);
            // Waits without a timeout for the provider to apply the edits under the given
            // collision policy.
            results = resultFuture.get();
        } catch (Exception e) {
            log.error("Error saving tag configuration through scripting.", e);
            results = Collections.nCopies(tagEdits.size(), QualityCode.Error_Exception);
        } finally {
            // Audit targets are rebuilt from each edit's path with its source replaced by the
            // provider name, and each audit value is the string form of the edit at the same
            // index.
            audit(context, getStatus(results), AuditAction.TagEdit,
                tagEdits.stream().map(c -> new SourceAlteredTagPath(c.getPath(), provider)).collect(Collectors.toList()),
                i -> tagEdits.get(i).toString()
            );
        }

        return results;
    }

    @Override
    protected List<QualityCode> importInternal(TagPath basePath, String fileAsStr,
                                               String importType, CollisionPolicy cp) throws Exception {

        try {
            SecurityContext securityContext = getSecurityContext("import");
            // The provider comes from the base path's source, so the base path must name its
            // provider.
            TagProvider prov = context.getTagManager().getTagProvider(basePath.getSource());
            if (prov == null) {
                log.errorf("Tag provider '%s' could not be found.", basePath.getSource());

                // A missing provider gives an empty list rather than per-tag codes, and imports
                // write no audit record.
                return Collections.emptyList();
            }
            // Waits without a timeout for the provider to import the text in the given format
            // under the collision policy.
            return prov.importTagsAsync(basePath, fileAsStr, importType, cp, securityContext).get();
        } catch (Exception e) {
            log.error("Error importing tags through scripting.", e);
            // Any failure also gives an empty list, so callers cannot tell it apart from a missing
            // provider by the result alone.
            return Collections.emptyList();
        }
    }

    @Override
    protected List<QualityCode> removeTagsImpl(List<TagPath> tagPaths) throws Exception {
        List<QualityCode> results = null;
        SecurityContext securityContext = getSecurityContext("deleteTags");
        try {
            // Groups the paths by provider name so each provider gets one removal call for its own
            // paths; paths on provider A, B and A again give two sets, A with two paths and B with
            // one.
            OperationAggregator<TagPath, String, QualityCode> opAgg = new OperationAggregator<>();
            opAgg.put(tagPaths, TagPath::getSource);

            for (AggregationSet<TagPath, String, QualityCode> set : opAgg) {
                TagProvider prov = context.getTagManager().getTagProvider(set.getKey());
                // An unknown provider fails only its own set with Bad_NotFound; other providers
                // are still processed.
                if (prov == null) {
                    set.setErrorResult(
                        QualityCode.Bad_NotFound.derive(String.format("Tag provider '%s' not found.", set.getKey()))
                    );
                    continue;
                }
                //noinspection unchecked
                set.setResults(prov.removeTagConfigsAsync(set.getValues(), securityContext).get());
            }
            results = opAgg.getResults();
        } catch (Exception e) {
            log.error("Error removing tags through scripting.", e);
            // Any exception replaces all results, including those already set for earlier
            // providers, with Error_Exception.
            results = Collections.nCopies(tagPaths.size(), QualityCode.Error_Exception);
        } finally {
            // Deletions are audited with an empty value string for every path.
            audit(context, getStatus(results), AuditAction.TagDelete, tagPaths, i -> "");
        }

        return results;
    }

    @Override
    protected void requestGroupExecutionImpl(String provider, String tagGroup) throws Exception {
        // Delegates to the RPC helper; exceptions propagate to the script.
        tagProviderRpc.requestTagGroupExecution(provider, tagGroup);
    }

    @Override
    protected void storeTagHistoryImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Positional and keyword arguments are matched against the storeTagHistory definition on
        // AbstractTagUtilities, not on this class.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractTagUtilities.class, "storeTagHistory");

        // providerName
        String hProv = args.getStringArg("historyprovider", "");
        // Blank includes the empty default, so omitting historyprovider fails here.
        if (StringUtils.isBlank(hProv))
            throw new IllegalArgumentException("History provider parameter cannot be blank.");

        // tagProvider
        String tProv = args.getStringArg("tagprovider", null);
        // The default here is null, which isBlank also treats as blank.
        if (StringUtils.isBlank(tProv))
            throw new IllegalArgumentException("Tag provider parameter cannot be blank.");

        // paths
        String[] paths = args.getStringArray("paths");
        // All entries go into a single set for the tag provider; the other two constructor
        // arguments are the same for every call.
        BasicTagGroupHistorySet set = new BasicTagGroupHistorySet(tProv, "_existing_", 0);

        // Only paths is required; an absent paths argument is rejected, while values, qualities
        // and timestamps are optional.
        if (paths != null) {
            Object[] values = (Object[]) args.getArg("values");
            Integer[] qualities = (Integer[]) args.getArg("qualities");
            Date[] times = (Date[]) args.getArg("timestamps");

            for (int i = 0; i < paths.length; i++) {
                // Shorter or absent parallel arrays are filled per index: a missing value is null,
                // a missing quality is Good and a missing timestamp is the current time, so three
                // paths with two values store null for the third.
                Object v = (values != null && values.length > i) ? values[i] : null;
                QualityCode q = (qualities != null && qualities.length > i) ?
                        QualityCode.getQualityFromUserCode(qualities[i]) : QualityCode.Good;
                Date ts = (times != null && times.length > i) ? times[i] : new Date();

                // Each path string is parsed against the tag provider into the older sqltags
                // TagPath type that the packed history value takes.
                com.garvozo.ignition.common.sqltags.model.TagPath oldStyleTagPath = TagPathParser.parse(tProv, paths[i]);

                // The data type is inferred from the value, and each entry uses Analog_Compressed
                // interpolation with the value's own timestamp as its source.
                set.add(new PackedHistoricalQualifiedValue(
                        oldStyleTagPath,
                        getDataType(v),
                        InterpolationMode.Analog_Compressed,
                        TimestampSource.Value,
                        new BasicQualifiedValue(v, q, ts)
                ));
            }
            // The set goes to the store-and-forward system keyed by the history provider name,
            // through the static gateway instance rather than the injected context.
            IgnitionGateway.get().getStoreAndForwardManager().<BasicTagGroupHistorySet>storeData(
                StorageKey.repeated(hProv),
                set
            );
        } else {
            throw new IllegalArgumentException("No values provided.");
        }
    }

    /**
     * Null maps to Integer, whole numbers to Integer, fractional numbers to Float, Date to
     * DateTime and anything else to String; 3.5 gives Float and 3 gives Integer.
     */
    private DataTypeClass getDataType(Object value) {
        if (value == null) {
            return DataTypeClass.Integer;
        } else if (TypeUtilities.isNumber(value.getClass())) {
            if (TypeUtilities.isFractional(value.getClass())) {
                return DataTypeClass.Float;
            } else {
                return DataTypeClass.Integer;
            }
        } else if (value instanceof Date) {
            return DataTypeClass.DateTime;
        } else {
            return DataTypeClass.String;
        }
    }

    @Override
    protected Dataset queryTagHistoryImpl(
            List<QualifiedPath> paths,
            Date startDate,
            Date endDate,
            int returnSize,
            Aggregate aggregationMode,
            ReturnFormat format,
            List<String> columnNames,
            List<Aggregate> colAggModes,
            Flags queryFlags,
            int timeout) {
        // Every query argument except the flags goes into the constructor; the flags are set on
        // the params afterwards, as given.
        BasicTagHistoryQueryParams params = new BasicTagHistoryQueryParams(
            paths, startDate, endDate, returnSize, aggregationMode,
            format, columnNames, colAggModes
        );
        params.setQueryFlags(queryFlags);

        BasicStreamingDataset ds = new BasicStreamingDataset();
        // The dataset serves as the writer the history manager fills, and the same object is
        // returned as the result.
        context.getTagHistoryManager().queryHistory(params, ds);
        return ds;
    }

    @Override
    protected Dataset queryTagCalculationsImpl(
            List<QualifiedPath> paths,
            List<Aggregate> colAggModes,
            Date startDate, Date endDate,
            List<String> aliases,
            Flags queryFlags) {

        // Uses a return size of 1, LastValue as the base aggregation and the Calculations format;
        // per-column aggregates come from colAggModes, with aliases as the column names.
        BasicTagHistoryQueryParams params = new BasicTagHistoryQueryParams(
                paths,
                startDate,
                endDate,
                1,
                AggregationMode.LastValue,
                ReturnFormat.Calculations,
                aliases,
                colAggModes
        );

        // A null flags argument is replaced with a new Flags instance, whereas queryTagHistoryImpl
        // passes flags through as given.
        params.setQueryFlags(queryFlags == null ? new Flags() : queryFlags);

        BasicStreamingDataset ds = new BasicStreamingDataset();

        // Rows pass through a FilteredStreamingDatasetWriter wrapping ds, so only what that filter
        // forwards reaches the returned dataset.
        context.getTagHistoryManager().queryHistory(
                params,
                new FilteredStreamingDatasetWriter(ds, new Integer[]{0})
        );
        return ds;
    }

    @Override
    protected Dataset queryTagDensityImpl(List<QualifiedPath> paths, Date startDate, Date endDate) throws Exception {
        BasicStreamingDataset ds = new BasicStreamingDataset();
        // Density rows are written straight into ds; exceptions propagate to the script.
        context.getTagHistoryManager().queryHistoryDensity(ds, paths, startDate, endDate);

        return ds;
    }

    @Override
    protected Results browseHistoricalTagsImpl(QualifiedPath path, BrowseFilter filter) {
        // Any failure is rethrown to Jython as a Java error rather than returned as an error
        // result.
        try {
            return context.getTagHistoryManager().browseHistoricalTags(path, filter);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @Override
    protected boolean canEditForProvider(String provider) {
        // Every provider is reported as editable from gateway scripting.
        return true;
    }

    @Override
    protected TagConfigurationModel getTagConfigurationModel(TagPath path) throws Exception {
        // Asks the path's provider for its configuration, non-recursively and with local
        // properties only, waiting up to 45 seconds.
        @SuppressWarnings("unchecked")
        List<TagConfigurationModel> editModels = context.getTagManager()
            .getTagProvider(path.getSource())
            .getTagConfigsAsync(Collections.singletonList(path), false, true)
            .get(45000, TimeUnit.MILLISECONDS);

        // Only the first model is used, matching the single path requested.
        return editModels.get(0);
    }

    @Override
    protected CompletableFuture<List<QualifiedValue>> getQualifiedValues(List<TagPath> tagPaths) {
        // Reads current values under a security context labelled "exists" and returns the future
        // without waiting on it.
        SecurityContext securityContext = getSecurityContext("exists");
        return context.getTagManager().readAsync(tagPaths, securityContext);
    }

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    public boolean restartProvider(@ScriptArg("provider") String provider) {
        // Returns the tag manager's restart result unchanged.
        return context.getTagManager().restartTagProvider(provider);
    }

    @Override
    protected QualityCode renameImpl(TagPath tagPath, String newName, CollisionPolicy collisionPolicy) throws Exception {
        // Stays null when the rename returns an empty list, and the audit then reports
        // BAD_INTERNAL_ERROR.
        QualityCode result = null;
        SecurityContext securityContext = getSecurityContext("rename");
        try {
            // Waits up to 45 seconds; a timeout or failure propagates to the script, after the
            // finally block has audited the attempt with a null status.
            List<QualityCode> qc = context.getTagManager()
                .renameTag(tagPath, newName, collisionPolicy, securityContext)
                .get(45000, TimeUnit.MILLISECONDS);

            // Only the first code is kept, even if the rename returns several.
            result = qc.isEmpty() ? null : qc.get(0);

        } finally {
            // The single result is wrapped in a list so the shared getStatus helper applies, with
            // null still mapping to BAD_INTERNAL_ERROR.
            audit(context, getStatus(result == null ? null : List.of(result)), AuditAction.TagRename,
                Collections.singletonList(tagPath),
                i -> String.format("tag=%s, newName=%s, policy=%s", tagPath.toStringFull(), newName, collisionPolicy)
            );
        }

        return result;
    }

    @JythonElement
    @NoHint
    @KeywordArgs(
            names = {
                    "name", "allowEdit", "allowDeletion", "persistTag", "staleTimeoutMS",
                    "hasDataTypes", "forceRestart", "allowDefaultWriteHandling", "allowBackfill",
                    "valuePersistence", "historyProvider", "synchronizeMemoryValues",
                    "enableTagReferenceStore", "preserveDbTimestamp", "initialDbQuality"
            },
            types = {
                    String.class, Boolean.class, Boolean.class, Boolean.class, Integer.class,
                    Boolean.class, Boolean.class, Boolean.class, Boolean.class,
                    String.class, String.class, Boolean.class,
                    Boolean.class, Boolean.class, String.class
            }
    )
    public void configureManagedProvider(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Arguments are matched against the keyword names and types declared above on this class.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GatewayTagUtilities.class, "configureManagedProvider");

        String name = args.getStringArg("name");
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Must specify provider name");
        }

        // The builder starts from its defaults for the given name, and each optional argument
        // below overrides a setting only when the script supplied it.
        ManagedTagProviderConfiguration.Builder builder = ManagedTagProviderConfiguration.builder(name);

        args.getIfBoolean("allowEdit").ifPresent(builder::allowTagCustomization);
        args.getIfBoolean("allowDeletion").ifPresent(builder::allowTagDeletion);
        args.getIfBoolean("persistTag").ifPresent(builder::persistTags);
        args.getIfInteger("staleTimeoutMS").ifPresent(builder::staleTimeout);
        args.getIfBoolean("hasDataTypes").ifPresent(builder::hasDataTypes);
        args.getIfBoolean("allowDefaultWriteHandling").ifPresent(builder::allowDefaultWriteHandling);
        args.getIfBoolean("allowBackfill").ifPresent(builder::allowBackfill);
        args.getIfString("valuePersistence")
                .map(TagProviderValuePersistence::valueOf)
                .ifPresent(builder::valuePersistence);
        args.getIfBoolean("synchronizeMemoryValues").ifPresent(builder::synchronizeMemoryValues);
        args.getIfBoolean("enableTagReferenceStore").ifPresent(builder::enableTagReferenceStore);
        args.getIfBoolean("preserveDbTimestamp").ifPresent(builder::preserveDbTimestamp);
        args.getIfString("initialDbQuality").map(QualityCode::getQualityFor).ifPresent(builder::initialDbQuality);

        // A blank or absent history provider leaves the history association unset; a non-blank one
        // is associated with a null second argument.
        String hProv = args.getStringArg("historyProvider", "");
        if (!StringUtils.isBlank(hProv)) {
            builder.historyAssociation(hProv, null);
        }

        // forceRestart defaults to false and is passed to the tag manager rather than stored in
        // the built configuration; the final true argument is passed unchanged.
        boolean forceRestart = args.getIfBoolean("forceRestart").orElse(false);
        context.getTagManager().getOrCreateManagedProvider(builder.build(), forceRestart, true);
    }

    @JythonElement
    @NoHint
    public void configureManagedTag(String provider, String tagPath, String config) throws Exception {
        // Only an existing managed provider is configured here; unlike removeManagedTag, this
        // never creates one.
        ManagedTagProvider prov = context.getTagManager().getManagedProvider(provider);
        if (prov == null) {
            throw new IllegalArgumentException("Unknown provider '" + provider + "'");
        }

        // config is JSON parsed with the shared tag Gson instance; a null parse result leaves the
        // tag untouched.
        BoundPropertySet cfg = TagUtilities.TAG_GSON.fromJson(config, BoundPropertySet.class);
        if (cfg != null) {
            prov.configureTag(tagPath, cfg);
        }
    }

    @JythonElement
    @NoHint
    public void removeManagedTag(String provider, String tagPath) throws Exception {
        // Builds a configuration with only the name, so getOrCreateManagedProvider can create the
        // provider with builder defaults if it does not exist yet before the tag is removed.
        ManagedTagProviderConfiguration c = ManagedTagProviderConfiguration.builder(provider).build();

        ManagedTagProvider prov = context.getTagManager().getOrCreateManagedProvider(c);
        prov.removeTag(tagPath);
    }

    @JythonElement
    @NoHint
    public void updateManagedTagValue(String provider, String tagPath, Object value) throws Exception {
        ManagedTagProvider prov = context.getTagManager().getManagedProvider(provider);
        if (prov == null) {
            throw new IllegalArgumentException("Unknown provider '" + provider + "'");
        }

        // A QualifiedValue supplies its own value, quality and timestamp; any other object is
        // stored with Good quality and no explicit timestamp.
        if (value instanceof QualifiedValue qv) {
            prov.updateValue(tagPath, qv.getValue(), qv.getQuality(), qv.getTimestamp());
        } else {
            prov.updateValue(tagPath, value, QualityCode.Good);
        }
    }

    @Override
    protected List<QualifiedValue> storeAnnotationsImpl(List<Annotation> annotations) {
        // Returns the history manager's results unchanged.
        return context.getTagHistoryManager().storeAnnotations(annotations);
    }

    @Override
    protected List<Annotation> queryAnnotationsImpl(List<Path> paths, Date start, Date end, TypeFilter filter) {
        // Returns the history manager's matches unchanged, filtered by paths, time range and type
        // filter.
        return context.getTagHistoryManager().queryAnnotations(paths, start, end, filter);
    }

    private static void audit(GatewayContext gatewayContext,
                              IntFunction<AuditStatus> statusAtIndex,
                              AuditAction action,
                              List<TagPath> paths,
                              IntFunction<String> valueAtIndex) {

        // Nothing is audited when there is no audit context; otherwise the script's default
        // project is read on the calling thread and passed on.
        gatewayContext.getAuditManager().getAuditContext().ifPresent(auditContext ->
            audit(gatewayContext,
                auditContext,
                ScriptContext.getDefaultProject().orElse(null),
                statusAtIndex,
                action,
                paths,
                valueAtIndex
            )
        );
    }

    private static void audit(GatewayContext gatewayContext,
                              AuditContext auditContext,
                              String projectName,
                              IntFunction<AuditStatus> statusAtIndex,
                              AuditAction action,
                              List<TagPath> paths,
                              IntFunction<String> valueAtIndex) {
        // The audit profile is chosen per project, with a null project name passed through as is.
        AuditProfile audit = gatewayContext.getAuditManager().getProfileForProject(projectName);

        // Records are written only when the project has a profile and the audit context belongs to
        // gateway scope.
        boolean runAudit = (audit != null) && ApplicationScope.isGateway(auditContext.getScope());
        if (runAudit) {
            // The originating system is the audit context's path extended with a project segment.
            QualifiedPath qualifiedPath = auditContext.getPath().extend("project", projectName);

            // One record per path, with the path string as target and value and status from the
            // index functions, so both must accept every index below paths.size().
            IntStream.range(0, paths.size()).forEach(i -> {
                AuditRecord record = auditContext.toRecordBuilder()
                    .setAction(action.toString())
                    .setActionTarget(paths.get(i).toString())
                    .setActionValue(valueAtIndex.apply(i))
                    .setOriginatingSystem(qualifiedPath.toString())
                    .setStatusCode(statusAtIndex.apply(i).getRawValue())
                    .build();

                // A failure to write one record is logged and the loop moves on to the next path.
                try {
                    audit.audit(record);
                } catch (Exception ex) {
                    log.error("Error auditing: " + record, ex);
                }
            });
        }
    }

    /**
     * Defers the lookup to each index: a null list gives BAD_INTERNAL_ERROR everywhere, otherwise
     * a good code gives GOOD and any other code BAD, so codes Good and Error_Exception give GOOD
     * at 0 and BAD at 1.
     */
    private static @NonNull IntFunction<AuditStatus> getStatus(@Nullable List<QualityCode> codes) {
        return (i) -> {
            if (codes == null) return AuditStatus.BAD_INTERNAL_ERROR;

            return codes.get(i).isGood() ? AuditStatus.GOOD : AuditStatus.BAD;
        };
    }
}
