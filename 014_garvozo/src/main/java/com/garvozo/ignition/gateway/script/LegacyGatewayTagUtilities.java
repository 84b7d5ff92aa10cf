/*
 * Carries out legacy tag scripting calls on the gateway's tag providers: adding, editing,
 * browsing, reading alarm states, reading, writing, removing, scanning and importing tags. Script
 * arguments arrive as Jython objects plus keyword names and are read into a PyArgumentMap. They
 * are then turned into property sets and, through TagUtilities, into TagConfiguration edits, which
 * are saved to the provider named by each path's source. A blank source falls back to a default
 * provider name. Most provider calls are asynchronous and are waited on for up to 45 seconds. The
 * security context comes from a thread-local when one is set, and from the system context
 * otherwise.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmDefinitionDiff;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.LegacyAlarmUpgrader;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.builtin.LegacyTagUtilities;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.ialabs.BrowseTag;
import com.garvozo.ignition.common.script.builtin.ialabs.TagAlarmDefinition;
import com.garvozo.ignition.common.script.builtin.ialabs.TagAlarmProperty;
import com.garvozo.ignition.common.sqltags.model.AlarmState;
import com.garvozo.ignition.common.sqltags.model.AlarmStateList;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.DBTagTypeProperties;
import com.garvozo.ignition.common.tags.config.types.ExpressionTypeProperties;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.TagProviderImpl;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.tags.provider.NotFoundProvider;
import com.garvozo.ignition.gateway.util.GroupMapCollate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

/**
 * Supplies the gateway behaviour behind the protected hooks declared by LegacyTagUtilities. The
 * only state is the gateway context, its tag manager and an optional default provider name, all
 * fixed when the object is built.
 */
public class LegacyGatewayTagUtilities extends LegacyTagUtilities {

    /**
     * Used for scanning, for the synchronous writes (which go through context.getTagManager()) and
     * for building the helper that stores tag history.
     */
    private GatewayContext context;

    /**
     * Cached at construction; used to look up providers, for the asynchronous writes in
     * writeToTagsImpl and for imports.
     */
    private GatewayTagManager tagManager;

    /**
     * An empty value means no override. StringUtils.defaultIfBlank in getDefaultTagProvider treats
     * it as blank and falls back to ScriptContext.defaultTagProvider().
     */
    private String defaultTagProvider = "";

    /**
     * Tag type keywords. determineTagType matches them case-insensitively, so "Memory" and
     * "MEMORY" both select a memory tag.
     */
    private static final String MEMORY_FILTER = "memory";
    private static final String EXPN_FILTER = "expression";
    private static final String QUERY_FILTER = "query";
    private static final String DB_FILTER = "db";
    private static final String DERIVED_FILTER = "derived";
    private static final String OPC_FILTER = "opc";
    private static final String FOLDER_FILTER = "folder";
    private static final String UDT_DEF_FILTER = "udt_def";
    private static final String UDT_INST_FILTER = "udt_inst";
    /**
     * Sort keywords. Unlike the tag type keywords they are compared case-sensitively, together
     * with the literal "ASC", so "asc" is rejected.
     */
    private static final String SORT_NATIVE = "NATIVE";
    private static final String SORT_DESC = "DESC";

    /**
     * Value source ids that a browse with tagType "db" keeps. They match the value sources
     * determineTagType assigns for memory, expression and query/db tags. Nodes are compared to
     * these with an exact, case-sensitive equals.
     */
    private static final List<String> LEGACY_SUBTYPES = Arrays.asList("memory", "expr", "db");

    public LegacyGatewayTagUtilities(GatewayContext context) {
        this.context = context;
        this.tagManager = context.getTagManager();
    }

    /**
     * Sets the default provider name after the one-argument constructor has cached the tag
     * manager; a blank name still falls back to the script default.
     */
    public LegacyGatewayTagUtilities(GatewayContext context, String defaultTagProvider) {
        this(context);
        this.defaultTagProvider = defaultTagProvider;
    }

    protected SecurityContext getSecurityContext() {
        // When no context is set on the current thread, ThreadLocal.get returns null, map yields
        // an empty Optional, and the system context is used instead.
        return Optional.of(SecurityContext.THREAD_LOCAL).map(ThreadLocal::get).orElseGet(SecurityContext::systemContext);
    }

    protected TagProvider getTagProvider(String name, boolean throwError) {
        // Both null and whitespace-only names resolve to the default provider, for example ""
        // becomes whatever getDefaultTagProvider returns.
        String provName = StringUtils.isBlank(name) ? getDefaultTagProvider() : name;

        TagProvider p = tagManager.getTagProvider(provName);
        if (p == null && throwError) {
            throw new IllegalArgumentException(String.format("Tag provider '%s' could not be found", provName));
        }

        // With throwError false the caller never receives null; an unknown name yields a
        // NotFoundProvider carrying that name.
        return p == null ? new NotFoundProvider(provName) : p;
    }

    @Override
    protected void addTagImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Argument checks (missing name, bad tag type or data type) throw from here before
        // anything is saved.
        List<TagConfiguration> tagEdits = buildEditsForAddTag(pyArgs, keywords);

        if (tagEdits.isEmpty()) {
            return;
        }

        // The provider is taken from the first edit only. All edits share one provider because
        // they are built under the parent path, and overrides under parent/name.
        String providerName = tagEdits.get(0).getPath().getSource();
        // A null source falls back to the field, which may be "". getTagProvider then treats "" as
        // blank and resolves the script default.
        if (providerName == null) {
            providerName = defaultTagProvider;
        }

        // throwError is true, so an unknown provider raises IllegalArgumentException and nothing
        // is saved.
        TagProvider provider = getTagProvider(providerName, true);
        // New tags are saved with CollisionPolicy.Abort and an empty security context, unlike
        // edits, which use Overwrite and the thread's context. The wait is capped at 45 seconds
        // and a TimeoutException propagates to the caller.
        provider.saveTagConfigsAsync(tagEdits, CollisionPolicy.Abort, SecurityContext.emptyContext())
            .get(45000, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void editTagImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Any argument error for the editTag signature surfaces here, before a provider is
        // contacted.
        PyArgumentMap.interpretPyArgs(pyArgs, keywords, LegacyTagUtilities.class, "editTag");
        List<TagConfiguration> tagEdits = buildEditsForSingleTagEdit(pyArgs, keywords);

        // getTagEdit returns an empty list for a missing or non-editable tag, so the call ends
        // quietly without raising to the script.
        if (tagEdits.isEmpty()) {
            // An error has been logged by now
            return;
        }

        String providerName = tagEdits.get(0).getPath().getSource();
        if (providerName == null) {
            providerName = defaultTagProvider;
        }

        // throwError is false, so an unknown provider name yields a NotFoundProvider instead of an
        // exception at this point.
        TagProvider provider = getTagProvider(providerName, false);
        SecurityContext securityContext = getSecurityContext();
        provider.saveTagConfigsAsync(tagEdits, CollisionPolicy.Overwrite, securityContext)
            .get(45000, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void editTagsImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap.interpretPyArgs(pyArgs, keywords, LegacyTagUtilities.class, "editTag");
        List<TagConfiguration> tagEdits = buildEditsForMultipleTagEdits(pyArgs, keywords);

        // saveTagEdits logs save failures instead of throwing, so this method raises only for
        // argument or lookup errors found while building edits.
        saveTagEdits(tagEdits);
    }

    @Override
    protected void editAlarmConfigImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap.interpretPyArgs(pyArgs, keywords, LegacyTagUtilities.class, "editAlarmConfig");
        // Each edit holds only the properties in the tag's local configuration, with the new alarm
        // settings merged in.
        List<TagConfiguration> tagEdits = buildEditsForAlarmEdits(pyArgs, keywords);

        saveTagEdits(tagEdits);
    }

    /**
     * Groups the edits by the provider named in each path's source and saves each group in its own
     * call.
     */
    protected void saveTagEdits(List<TagConfiguration> tagEdits) {
        // A map of the edits by tag provider
        Map<String, List<TagConfiguration>> map = new HashMap<>();
        for (TagConfiguration edit : tagEdits) {
            // The first edit for a source gets a fresh list, which is stored back below. A null
            // source is a valid HashMap key. For example, edits for [A]x, [B]y and [A]z group as
            // {A:[x,z], B:[y]}.
            List<TagConfiguration> providerEdits = map.getOrDefault(edit.getPath().getSource(), new ArrayList<>());
            providerEdits.add(edit);

            map.put(edit.getPath().getSource(), providerEdits);
        }

        // Read once, so every provider group is saved under the same context.
        SecurityContext securityContext = getSecurityContext();

        // Save each set of tag edits to the appropriate tag provider
        map.forEach((provider, editList) -> {
            // A missing provider does not throw here; each group is attempted in turn.
            TagProvider p = getTagProvider(provider, false);
            try {
                // Groups are saved one after another in HashMap order, not input order, and each
                // waits up to 45 seconds. A failure in one group is logged and the remaining
                // groups are still saved.
                p.saveTagConfigsAsync(editList, CollisionPolicy.Overwrite, securityContext).get(45000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                log().error("Could not save tag edits", e);
            }
        });
    }

    @Override
    protected BrowseTag[] browseTagsImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, LegacyTagUtilities.class, "browseTags");
        // Defaults to the provider root. In _browseTags a blank source resolves to the default
        // provider.
        String parentPath = args.getStringArg("parentPath", "");

        // Passed to _browseTags as a name filter on the "tag" key, not as a path.
        String tagPath = args.getStringArg("tagPath", null);

        String tagTypeStr = args.getStringArg("tagType", "");
        TagObjectType tagType = null;
        String valueSource = null;
        boolean legacyDbValueSources = false;
        if (!StringUtils.isBlank(tagTypeStr)) {
            // Here "db" means all legacy value sources. The filter asks only for AtomicTag with no
            // value source criterion, and processTagBrowse keeps LEGACY_SUBTYPES. In
            // determineTagType, "db" instead sets valueSource "db". Example: "DB" gives AtomicTag,
            // valueSource null and legacyDbValueSources true.
            if (DB_FILTER.equalsIgnoreCase(tagTypeStr)) {
                // "db" matches all legacy value sources (memory, expr, db)
                tagType = TagObjectType.AtomicTag;
                legacyDbValueSources = true;
            } else {
                // Any other keyword maps to a type and an optional value source; an unknown
                // keyword throws.
                TagTypeStruct struct = determineTagType(tagTypeStr);
                tagType = struct.tagType;
                valueSource = struct.valueSource;
            }
        }

        DataType dataType = null;
        String dataTypeStr = args.getStringArg("dataType", "");
        // Only the exact empty string skips the lookup. The enum name must match exactly; the
        // IllegalArgumentException from valueOf is replaced by a message naming the type.
        if (!"".equals(dataTypeStr)) {
            try {
                dataType = DataType.valueOf(dataTypeStr);
            } catch (Exception ex) {
                throw new Exception("Data type '" + dataTypeStr + "' doesn't exist");
            }
        }

        // Applied as a TypeId filter, which also limits results to UDT definitions and instances.
        String udtParentName = args.getStringArg("udtParentType", null);

        // Boolean.TRUE.equals treats a null argument as false.
        boolean recursive = Boolean.TRUE.equals(args.getBooleanArg("recursive", false));
        String sort = args.getStringArg("sort", SORT_NATIVE);
        // The check is case-sensitive; for example "asc" or "Desc" is rejected before any browse.
        if (!"ASC".equals(sort) && !SORT_DESC.equals(sort) && !SORT_NATIVE.equals(sort)) {
            throw new Exception("Sort must be either ASC or DESC or NATIVE");
        }

        return _browseTags(parentPath, tagPath, tagType, dataType, valueSource, udtParentName, legacyDbValueSources, recursive, sort)
            .toArray(new BrowseTag[0]);
    }

    @Override
    protected BrowseTag[] browseTagsSimpleImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args =
            PyArgumentMap.interpretPyArgs(pyArgs, keywords, LegacyTagUtilities.class, "browseTagsSimple");
        String parentPath = args.getStringArg("parentPath", "");
        String sort = args.getStringArg("sort", SORT_NATIVE);
        if (!"ASC".equals(sort) && !SORT_DESC.equals(sort) && !SORT_NATIVE.equals(sort)) {
            throw new Exception("Sort must be either ASC or DESC or NATIVE");
        }

        // Browses the whole subtree with no type, data type, name or UDT filter.
        List<BrowseTag> browseTags = _browseTags(parentPath, null, null, null, null, null, false, true, sort);

        return browseTags.toArray(new BrowseTag[0]);
    }

    /**
     * Resolves the provider, builds the browse filter from the given criteria, collects the
     * matches and orders them as requested.
     */
    private List<BrowseTag> _browseTags(
        String parentPathStr,
        String nameFilter,
        TagObjectType tagType,
        DataType dataType,
        String valueSource,
        String udtParentName,
        boolean legacyDbValueSources,
        boolean recursive,
        String sort) throws Exception {
        // Example: "[P]Folder" has source "P", while "Folder" has a blank source and takes the
        // default provider.
        TagPath parentPath = TagPathParser.parse(parentPathStr);

        // Figure out provider, either from path or default provider setting
        String providerName;
        if (StringUtils.isBlank(parentPath.getSource())) {
            providerName = getDefaultTagProvider();
            // Swaps in the resolved provider name as the path's source, so the path handed to the
            // provider names it.
            parentPath = new SourceAlteredTagPath(parentPath, providerName);
        } else {
            providerName = parentPath.getSource();
        }
        TagProvider provider = getTagProvider(providerName, true);

        // Set filtering params
        BrowseFilter filter = TagConstants.udtParamsFilter();
        if (nameFilter != null) {
            filter.addNameFilter("tag", nameFilter);
        }
        if (tagType != null) {
            filter.addProperty(WellKnownTagProps.TagType, tagType);
        }
        if (dataType != null) {
            filter.addProperty(WellKnownTagProps.DataType, dataType);
        }
        if (valueSource != null) {
            filter.addProperty(WellKnownTagProps.ValueSource, valueSource);
        }
        if (udtParentName != null) {
            filter.addProperty(WellKnownTagProps.TypeId, udtParentName);
        }

        List<BrowseTag> tags = processTagBrowse(provider, parentPath, filter, legacyDbValueSources, recursive);

        // Sort, if necessary
        if (!sort.equals(SORT_NATIVE)) {
            tags.sort(Comparator.comparing(o -> o.fullPath));
            if (sort.equals(SORT_DESC)) {
                Collections.reverse(tags);
            }
        }

        return tags;
    }

    /**
     * Browses one level under path, drops nodes that fail the local checks and, when recursive,
     * repeats the browse for every child that has children. The same filter is passed down each
     * level.
     */
    protected List<BrowseTag> processTagBrowse(
        TagProvider provider,
        TagPath path,
        BrowseFilter filter,
        boolean legacyDbValueSources,
        boolean recursive) throws Exception {
        SecurityContext securityContext = getSecurityContext();

        List<BrowseTag> results = new ArrayList<>();

        // Get tag browse results from the tag provider
        Results<NodeDescription> browse =
            provider.browseAsync(path, filter, securityContext).get(45000, TimeUnit.MILLISECONDS);

        // A quality that is not good aborts the whole browse, including any recursion still
        // pending above this level.
        if (browse.getResultQuality().isNotGood()) {
            throw new Exception(String.format("Error in browse results: %s", browse.getResultQuality()));
        }

        // Full paths are built by appending each returned name to the browsed path.
        List<NodeBrowseInfo> nodes = browse.getResults()
            .stream()
            .map(nd -> new NodeBrowseInfo(path.getChildPath(nd.getName()), nd))
            .collect(Collectors.toList());

        for (NodeBrowseInfo node : nodes) {
            TagPath tagPath = node.getFullPath();

            // Determine what filters to apply
            // Exclude tags in the type list
            boolean addResult = true;
            // A substring test on the partial path, so any node whose path contains "_types_" is
            // skipped. That includes a tag named "my_types_tag".
            if (tagPath.toStringPartial().contains("_types_")) {
                addResult = false;
            }

            // If we're only looking for UDTs based on our filter, exclude non UDTs
            if (filter.getFilterProperty(WellKnownTagProps.TypeId) != null) {
                if (TagObjectType.UdtType != node.getObjectType() && TagObjectType.UdtInstance != node.getObjectType()) {
                    addResult = false;
                }
            }

            // If the original filter was for legacy style value sources (memory, expression, and db in the gateway)
            // filter out all value sources except for those types.
            if (legacyDbValueSources && !LEGACY_SUBTYPES.contains(node.getSubTypeId())) {
                addResult = false;
            }

            if (addResult) {
                BrowseTag result =
                    new BrowseTag(
                        node.getName(),
                        tagPath.toStringPartial(),
                        tagPath.toStringFull(),
                        node.getObjectType(),
                        node.getSubTypeId(),
                        node.getDataType());
                results.add(result);
            }
        }

        // The second browse uses only the UDT parameter filter and no caller security context.
        // This finds every child with children, including folders the criteria filter would have
        // hidden. The recursion depth equals the depth of the tag tree.
        if (recursive) {
            // Repeat browse for UDTs for nodes that have children
            browse = provider
                .browseAsync(path, TagConstants.udtParamsFilter())
                .get(45000, TimeUnit.MILLISECONDS);
            List<NodeBrowseInfo> parentNodes = browse.getResults()
                .stream()
                .filter(NodeDescription::hasChildren)
                .map(nd -> new NodeBrowseInfo(path.getChildPath(nd.getName()), nd))
                .collect(Collectors.toList());

            // Each child's results are appended after this level's, so provider order is
            // depth-first within a level.
            for (NodeBrowseInfo childNode : parentNodes) {
                results.addAll(processTagBrowse(provider, childNode.getFullPath(), filter, legacyDbValueSources, recursive));
            }
        }

        return results;
    }

    @Override
    protected TagAlarmDefinition[] getAlarmStatesImpl(String tagPathStr) throws Exception {
        // Example: "[P]Tank/Level" reads from provider P; "Tank/Level" reads from the default
        // provider.
        TagPath tagPath = TagPathParser.parse(tagPathStr);

        // Figure out provider, either from path or default provider setting
        String providerName = tagPath.getSource();
        if (StringUtils.isBlank(providerName)) {
            providerName = getDefaultTagProvider();
        }
        TagProvider tagProvider = getTagProvider(providerName, true);

        // Only one path is requested, so only the first model is used.
        List<TagConfigurationModel> editModels = tagProvider.getTagConfigsAsync(Collections.singletonList(tagPath), false, true)
            .get(45000, TimeUnit.MILLISECONDS);
        TagConfigurationModel editModel = editModels.get(0);
        // A tag that the provider marks as new, or that is not editable, is rejected.
        if (!isTagEditable(editModel)) {
            throw new Exception("Tag '" + tagPath + "' doesn't exist or is not editable");
        }

        List<TagAlarmDefinition> alarms = new ArrayList<>();

        // A tag with no alarms returns an empty array rather than null.
        AlarmConfiguration config = editModel.get(WellKnownTagProps.Alarms);
        if (config == null) {
            return new TagAlarmDefinition[0];
        }

        List<AlarmDefinition> definitions = config.getDefinitions();

        for (AlarmDefinition alarmDef : definitions) {
            List<TagAlarmProperty> alarmProperties = new ArrayList<>();

            for (Property<?> property : alarmDef.getProperties()) {
                // Static values report type "Value" with the raw value. Bound properties report
                // the bind type's name and the binding's string form instead of a value.
                String type = "Value";
                Object value;
                if (alarmDef.isPropertyBound(property)) {
                    type = alarmDef.getBoundProperty(property).getBindType().toString();
                    value = alarmDef.getBoundProperty(property).getStringRepresentation();
                } else {
                    value = alarmDef.get(property);
                }

                alarmProperties.add(new TagAlarmProperty(property.getName(), type, value));
            }

            alarms.add(new TagAlarmDefinition(alarmDef.getName(), alarmProperties.toArray(new TagAlarmProperty[0])));
        }

        return alarms.toArray(new TagAlarmDefinition[0]);
    }

    @Override
    protected QualifiedValue[] read(List<TagPath> paths) throws Exception {
        SecurityContext securityContext = getSecurityContext();
        List<QualifiedValue> qv = GroupMapCollate.groupMapCollate(paths, TagPath::getSource,
                (prov) -> {
                    // An unknown provider does not throw here; its paths are read through a
                    // NotFoundProvider.
                    TagProvider p = getTagProvider(prov, false);
                    return (provPaths) -> p.readAsync(provPaths, securityContext);
                })
                    .get(45000, TimeUnit.MILLISECONDS);
        // The array is sized exactly, so toArray fills it in place.
        QualifiedValue[] arr = new QualifiedValue[qv.size()];
        return qv.toArray(arr);
    }

    @Override
    protected void writeToTagSynchronousImpl(TagPath tagPath, Object value, int timeoutMillis) {
        List<QualityCode> results;
        try {
            SecurityContext securityContext = getSecurityContext();
            results = context.getTagManager()
                    .writeAsync(Collections.singletonList(tagPath), Collections.singletonList(value), securityContext)
                    .get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }

        // An empty result list is reported as a Python ValueError rather than treated as success.
        if (results.isEmpty()) {
            throw Py.ValueError(String.format("No result returned writing to tag \"%s\"", tagPath));
        }

        // Only the first quality code is checked, since one path was written.
        if (!results.get(0).isGood()) {
            QualityCode quality = results.get(0);
            throw Py.ValueError(String.format("Error writing to tag \"%s\": %s", tagPath, quality));
        }
    }

    @Override
    protected void writeToTagsSynchronousImpl(List<TagPath> paths, List<Object> values, int timeoutMillis) {
        List<QualityCode> results;
        try {
            SecurityContext securityContext = getSecurityContext();
            results = context.getTagManager().writeAsync(paths, values, securityContext)
                    .get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }

        if (results.isEmpty()) {
            throw Py.ValueError("No result returned writing to tags");
        }

        // Stops at the first quality that is not good and raises a ValueError naming that tag;
        // later failures are not reported.
        for (int i = 0; i < paths.size(); i++) {
            QualityCode quality = results.get(i);
            if (!quality.isGood()) {
                throw Py.ValueError(String.format("Error writing to tag \"%s\": %s", paths.get(i), quality));
            }
        }
    }

    @Override
    protected int writeToTagImpl(TagPath tagPath, Object value, boolean suppressErrors) {
        int[] results = writeToTagsImpl(Collections.singletonList(tagPath), Collections.singletonList(value), suppressErrors);
        return results[0];
    }

    @Override
    protected int[] writeToTagsImpl(List<TagPath> tagPaths, List<Object> values, boolean suppressErrors) {
        int[] results = new int[tagPaths.size()];

        try {
            SecurityContext securityContext = getSecurityContext();
            CompletableFuture<List<QualityCode>> cf = tagManager.writeAsync(tagPaths, values, securityContext);

            // Runs on whatever thread completes the future. With suppressErrors true, nothing is
            // logged. Otherwise it lists each failing tag on its own line; for example, qualities
            // [good, bad] for paths [a, b] produce one line for b.
            cf.whenComplete((qcList, error) -> {
                if (!suppressErrors) {
                    if (error == null) {
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < tagPaths.size(); i++) {
                            if (qcList.get(i).isNotGood()) {
                                builder.append(String.format("Error writing to tag '%s': %s%n", tagPaths.get(i),
                                        qcList.get(i)));
                            }
                        }

                        if (builder.length() > 0) {
                            log().error("Error writing tags\n" + builder.toString());
                        }
                    } else {
                        log().error("Exception occurred during async write operation", error);
                    }
                }
            });

            // Every slot is set to 2 without regard to the eventual outcome, since the future has
            // not completed at this point.
            Arrays.fill(results, 2);
            return results;
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    @Override
    protected void removeTagsImpl(List<TagPath> tagPaths) throws Exception {
        SecurityContext securityContext = getSecurityContext();
        GroupMapCollate.groupMapCollate(tagPaths, TagPath::getSource,
                (prov) -> {
                    // throwError is true, so an unknown provider name raises instead of being
                    // skipped.
                    TagProvider p = getTagProvider(prov, true);
                    return (paths) -> p.removeTagConfigsAsync(paths, securityContext);
                }).get(45000, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void scanImpl(String providerName, String scname) throws Exception {
        // The name is used as given, with no fallback to the default provider. A provider of
        // another class raises ClassCastException, while an unknown name yields null and is
        // reported below.
        TagProviderImpl tagProvider = (TagProviderImpl) context.getTagManager().getTagProvider(providerName);

        if (tagProvider == null) {
            throw new Exception(String.format("Tag provider '%s' not found", providerName));
        }

        // Only requests execution of the named tag group and returns without waiting for it to
        // run.
        tagProvider.getTagGroupManager().requestExecution(scname);
        log().debug(String.format("Requested execution of tag group '%s'", scname));
    }

    @Override
    protected String getDefaultTagProvider() {
        // An explicit default from the constructor wins unless it is blank.
        return StringUtils.defaultIfBlank(defaultTagProvider, ScriptContext.defaultTagProvider());
    }

    @Override
    protected void loadFromFileImpl(String fileAsString, String fileType, String providerName, CollisionPolicy policy)
            throws Exception {

        // An empty path string under the provider gives the provider root, where the import is
        // rooted.
        TagPath rootPath = TagPathParser.parse(providerName, "");

        // Waits with no timeout, so the call blocks until the import completes or fails.
        tagManager.importTagsAsync(rootPath, fileAsString, fileType, policy).get();
    }

    /**
     * Builds the property set for a new tag from the addTag arguments and converts it into edits
     * under the parent path, including any UDT overrides.
     */
    protected List<TagConfiguration> buildEditsForAddTag(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, LegacyTagUtilities.class, "addTag");
        PropertySet props = new BasicPropertySet();

        String parentPathStr = args.getStringArg("parentPath", "");

        String name = args.getStringArg("name");
        // Both null and "" are rejected before the name's characters are validated.
        if (name == null || name.equals("")) {
            throw new Exception("Tag name not specified");
        } else if (!TagUtilities.isValidName(name)) {
            throw new Exception(String.format("Invalid characters found in tag name '%s'", name));
        }
        props.set(WellKnownTagProps.Name, name);

        // The provider for the new tag comes from this path's source in addTagImpl.
        TagPath parent = TagPathParser.parse(parentPathStr);

        // The TagType in addTag is not necessarily a real type of TagType
        String tagTypeStr = args.getStringArg("tagType");
        // Unlike browsing, addTag requires a tag type; a blank value stops the call here.
        if (StringUtils.isBlank(tagTypeStr)) {
            throw new Exception("tagType must be specified");
        }

        TagTypeStruct struct = determineTagType(tagTypeStr);
        props.set(WellKnownTagProps.TagType, struct.tagType);

        // Folder and UDT keywords carry no value source, so no ValueSource property is set for
        // them.
        if (!StringUtils.isBlank(struct.valueSource)) {
            props.set(WellKnownTagProps.ValueSource, struct.valueSource);
        }

        String dataTypeStr = args.getStringArg("dataType");
        if (!StringUtils.isBlank(dataTypeStr)) {
            try {
                // The enum name must match exactly; for example, an unknown name raises "Data type
                // '...' doesn't exist".
                DataType dataType = DataType.valueOf(dataTypeStr);
                props.set(WellKnownTagProps.DataType, dataType);
            } catch (Exception ex) {
                throw new Exception("Data type '" + dataTypeStr + "' doesn't exist");
            }
        }

        // enabled defaults to true, and a null argument also counts as false only when explicitly
        // given as non-true.
        boolean enabled = Boolean.TRUE.equals(args.getBooleanArg("enabled", true));
        props.set(WellKnownTagProps.Enabled, enabled);

        // A supplied value is stored wrapped as a qualified value; when omitted, no Value property
        // is set.
        Object valObj = args.getArg("value");
        if (valObj != null) {
            BasicQualifiedValue value = new BasicQualifiedValue(valObj);
            props.set(WellKnownTagProps.Value, value);
        }

        // New tags always get access rights, defaulting to Read_Write. Attributes run next and can
        // override earlier properties; their Expression-to-Query step reads the ValueSource set
        // above. Alarms come last because LegacyAlarmUpgrader reads the finished property set.
        processAccessRights(args, props);
        processAttributes(args, props);
        processUdtParams(args, props);
        processAlarms(args, props);

        List<TagConfiguration> tagEdits = TagUtilities.toTagConfiguration(props, parent);

        PyDictionary overrides = (PyDictionary) args.get("overrides");
        if (overrides != null) {
            // Override paths are rooted at parent/name, the path of the tag being created.
            processUdtOverrides(overrides, props, tagEdits, parent.getChildPath(name));
        }

        return tagEdits;
    }

    protected List<TagConfiguration> buildEditsForSingleTagEdit(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, LegacyTagUtilities.class, "editTag");

        // Required parameter
        String tagPathStr = args.getStringArg("tagPath");
        if (StringUtils.isBlank(tagPathStr)) {
            throw new Exception("tagPath is required");
        }
        // The tag's provider is resolved from this path's source inside getTagEdit.
        TagPath tagPath = TagPathParser.parse(tagPathStr);

        return getTagEdit(tagPath, args);
    }

    protected List<TagConfiguration> buildEditsForMultipleTagEdits(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, LegacyTagUtilities.class, "editTags");
        List<TagConfiguration> allTagEdits = new ArrayList<>();

        // A missing tagPaths argument yields no edits. Each missing or non-editable tag
        // contributes nothing and raises no error.
        String[] tagPaths = args.getStringArray("tagPaths");
        if (tagPaths != null) {
            for (String tagPathStr : tagPaths) {

                TagPath tagPath = TagPathParser.parse(tagPathStr);

                allTagEdits.addAll(getTagEdit(tagPath, args));
            }
        }

        return allTagEdits;
    }

    protected List<TagConfiguration> buildEditsForAlarmEdits(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, LegacyTagUtilities.class, "editAlarmConfig");
        List<TagConfiguration> allTagEdits = new ArrayList<>();

        String[] tagPaths = args.getStringArray("tagPaths");
        if (tagPaths != null) {
            for (String tagPathStr : tagPaths) {
                TagPath tagPath = TagPathParser.parse(tagPathStr);

                // A blank source falls back to the default provider; an unknown provider raises
                // and stops processing of the remaining paths.
                TagProvider provider = getTagProvider(tagPath.getSource(), true);
                List<TagConfigurationModel> tagEditModels = provider
                    .getTagConfigsAsync(Collections.singletonList(tagPath), false, false)
                    .get(45000, TimeUnit.MILLISECONDS);
                // Unlike getTagEdit, a missing or non-editable tag throws here, aborting the whole
                // call.
                if (tagEditModels.isEmpty()) {
                    throw new Exception(String.format("Tag not found at path '%s'", tagPath.toStringFull()));
                }
                TagConfigurationModel tagEditModel = tagEditModels.get(0);
                if (!isTagEditable(tagEditModel)) {
                    throw new Exception(String.format("Editable tag not found at path '%s'", tagPath.toStringFull()));
                }
                // Alarm arguments are applied to the local configuration set, which the loop below
                // uses to decide which properties to keep.
                PropertySet props = tagEditModel.getLocalConfiguration();

                processAlarms(args, props);
                List<TagConfiguration> tagEdits = TagUtilities.toTagConfiguration(tagEditModel, tagPath.getParentPath());

                // Drop properties from the edits that are not in the local configuration
                tagEdits.forEach(edit -> {
                    Property<?>[] properties = edit.getProperties().toArray(new Property[0]);
                    for (Property<?> property : properties) {
                        if (!props.contains(property)) {
                            edit.remove(property);
                        }
                    }
                });

                allTagEdits.addAll(tagEdits);
            }
        }

        return allTagEdits;
    }

    /**
     * Applies access rights, attributes, UDT parameters and alarms to the tag's local
     * configuration, then turns it into edits. Access rights are left as they are when the
     * argument is absent.
     */
    protected List<TagConfiguration> getTagEdit(TagPath tagPath, PyArgumentMap args) throws Exception {
        // throwError is true, so an unknown provider raises, while a missing tag only returns an
        // empty list below.
        TagProvider provider = getTagProvider(tagPath.getSource(), true);
        List<TagConfigurationModel> models = provider
            .getTagConfigsAsync(Collections.singletonList(tagPath), false, true)
            .get(45000, TimeUnit.MILLISECONDS);

        // Logged at debug level only; callers see an empty list and skip the tag.
        if (models.isEmpty()) {
            log().debug(String.format("Tag not found at path '%s'", tagPath.toStringFull()));
            return Collections.emptyList();
        }

        TagConfigurationModel tagEditModel = models.get(0);
        if (!isTagEditable(tagEditModel)) {
            log().debug(String.format("Editable tag not found at path '%s'", tagPath.toStringFull()));
            return Collections.emptyList();
        }

        PropertySet props = tagEditModel.getLocalConfiguration();

        // Guarding the call avoids processAccessRights' Read_Write default, which would otherwise
        // overwrite the tag's current rights on every edit.
        if (args.getStringArg("accessRights") != null) {
            processAccessRights(args, props);
        }
        processAttributes(args, props);
        processUdtParams(args, props);
        processAlarms(args, props);

        // Edits are built under the tag's parent, so the result addresses the tag's own path.
        List<TagConfiguration> tagEdits = TagUtilities.toTagConfiguration(props, tagPath.getParentPath());

        PyDictionary overrides = (PyDictionary) args.get("overrides");
        if (overrides != null) {
            String udtInstanceName = null;
            // Overrides are allowed only on UDT instances. Any other type raises even though its
            // edits were already built, so nothing from this call is saved.
            if (TagObjectType.UdtInstance == tagEditModel.getType()) {
                udtInstanceName = tagEditModel.get(WellKnownTagProps.Name);
            }
            if (udtInstanceName == null) {
                throw new Exception(String.format("No Data Type instance found at path '%s'", tagPath.toStringFull()));
            }
            // Override keys are resolved relative to the instance path itself.
            processUdtOverrides(overrides, props, tagEdits, tagPath);
        }

        return tagEdits;
    }

    /**
     * A model is editable only if it already exists (is not new) and the provider reports it as
     * editable.
     */
    protected boolean isTagEditable(TagConfigurationModel tc) {
        return !tc.isNew() && tc.isEditable();
    }

    /**
     * Sets access rights, defaulting to Read_Write when the argument is absent.
     */
    protected void processAccessRights(PyArgumentMap args, PropertySet props) throws Exception {
        String accessRightsStr = args.getStringArg("accessRights", "Read_Write");
        try {
            // The enum name must match exactly. An unknown name is reported with its text, and the
            // original exception is dropped.
            AccessRightsType accessRights = AccessRightsType.valueOf(accessRightsStr);
            props.set(WellKnownTagProps.AccessRights, accessRights);
        } catch (Exception ex) {
            throw new Exception("Access rights type '" + accessRightsStr + "' doesn't exist");
        }
    }

    /**
     * Copies each legacy attribute from the "attributes" dictionary onto its property, coercing
     * the value to that property's type.
     */
    protected void processAttributes(PyArgumentMap args, PropertySet props) throws Exception {
        PyDictionary attributes = (PyDictionary) args.get("attributes");
        if (attributes != null) {
            for (Map.Entry<PyObject, PyObject> entry : attributes.getMap().entrySet()) {
                // Keys are converted with toString. An unknown name stops the call, while
                // attributes already set earlier in this loop stay on props.
                String propName = entry.getKey().toString();
                Property<?> modernProp = lookupLegacyProp(propName);
                if (modernProp == null) {
                    throw new Exception(String.format("Property '%s' is not valid", propName));
                }
                // The value is converted to a Java object and then coerced to the property's
                // declared type, so a failed coercion throws before anything is set.
                Object value = TypeUtilities.coerce(TypeUtilities.pyToJava(entry.getValue()), modernProp.getType());

                // This should be ok, because if the prop is of the wrong type, we should've thrown an exception already
                @SuppressWarnings("unchecked")
                BasicProperty<Object> objProp = (BasicProperty<Object>) modernProp;
                props.set(objProp, value);
            }
        }

        // Runs even without an attributes argument, so an Expression already in the local
        // configuration of a db tag is migrated too. Example: valueSource "db" with Expression
        // "SELECT 1" ends with no Expression and a Query of "SELECT 1".
        String valueSource = props.getOrDefault(WellKnownTagProps.ValueSource);
        if (props.contains(ExpressionTypeProperties.Expression) && "db".equals(valueSource)) {
            // Migrate "Expression" properties to "Query" properties if the value source is "db"
            String theQuery = props.get(ExpressionTypeProperties.Expression);
            props.remove(ExpressionTypeProperties.Expression);
            props.set(DBTagTypeProperties.Query, theQuery);
        }
    }

    /**
     * Turns the "parameters" dictionary into typed UDT parameters and merges them into any
     * parameters the tag already has.
     */
    protected void processUdtParams(PyArgumentMap args, PropertySet props) {
        BasicBoundPropertySet udtParamProps = new BasicBoundPropertySet();

        PyDictionary parameters = (PyDictionary) args.get("parameters");
        if (parameters != null) {
            for (Map.Entry<PyObject, PyObject> entry : parameters.getMap().entrySet()) {
                String paramName = entry.getKey().toString();
                // The Python type name picks the Java type: int becomes Integer and float becomes
                // Double. Anything else is stored as its string form, so Python True becomes
                // "True".
                String pyType = entry.getValue().getType().getName();
                if ("int".equals(pyType)) {
                    BasicProperty<Integer> prop = new BasicProperty<>(paramName, Integer.class);
                    udtParamProps.set(prop, entry.getValue().asInt());
                } else if ("float".equals(pyType)) {
                    BasicProperty<Double> prop = new BasicProperty<>(paramName, Double.class);
                    udtParamProps.set(prop, entry.getValue().asDouble());
                } else {
                    BasicProperty<String> prop = new BasicProperty<>(paramName, String.class);
                    udtParamProps.set(prop, entry.getValue().toString());
                }
            }

            // We're adding onto the list if it exists so we don't overwrite the params it might contain
            BoundPropertySet existingProps = props.getOrElse(WellKnownTagProps.Parameters, new BasicBoundPropertySet());
            // Asserts only run when the JVM enables them; getOrElse with a non-null default
            // supplies the value otherwise.
            assert existingProps != null;

            // The new parameters are merged into the existing set and the result is stored back on
            // props.
            existingProps.merge(udtParamProps);
            props.set(WellKnownTagProps.Parameters, existingProps);
        }
    }

    /**
     * Process alarm configuration from the arguments to the method call.
     *
     * @param args the arguments to the method
     * @param props the property set to populate alarm configuration in
     * @throws Exception if a problem occurs processing the parameters
     */
    protected void processAlarms(PyArgumentMap args, PropertySet props) throws Exception {
        AlarmConfiguration newConfig = null;
        PyDictionary alarmDict = (PyDictionary) args.get("alarmConfig");
        String alarmListStr = args.getStringArg("alarmList", "");

        // The alarmConfig dictionary takes precedence; when both arguments are given, alarmList is
        // ignored.
        if (alarmDict != null) {
            // convert alarm list into Alarm Configuration
            newConfig = convertToAlarmConfig(alarmDict);
        } else if (!StringUtils.isBlank(alarmListStr)) {
            AlarmStateList alarmStateList = configAlarmStates(alarmListStr);
            // The legacy list is upgraded using the tag's current properties, which is why
            // processAlarms runs after the other property steps.
            newConfig = LegacyAlarmUpgrader.createFrom(props, alarmStateList);
        }

        if (newConfig != null) {
            // New alarm settings are merged into an existing configuration instead of replacing
            // it, so alarms not named in the call survive.
            AlarmConfiguration existingConfig = props.get(WellKnownTagProps.Alarms);
            if (existingConfig == null) {
                props.set(WellKnownTagProps.Alarms, newConfig);
            } else {
                existingConfig.merge(newConfig);
            }
        }
    }

    /**
     * Process udt overrides from the arguments to the method call.
     * @param overrides the overrides arg from the scripting call
     * @param props the property set for the udt instance tag
     * @param tagEdits the tag edits to add the overrides into
     * @param udtInstancePath the path of the udt instance
     * @throws Exception thrown if attribute is not a valid property
     */
    protected void processUdtOverrides(PyDictionary overrides, PropertySet props, List<TagConfiguration> tagEdits, TagPath udtInstancePath) throws Exception {
        for (Map.Entry<PyObject, PyObject> entry : overrides.getMap().entrySet()) {
            // The key is split on "/" and appended segment by segment. Example: "Motor/Speed"
            // under [P]Line/M1 addresses [P]Line/M1/Motor/Speed.
            String[] overridePath = entry.getKey().toString().split("/");

            TagPath tagPath = udtInstancePath;
            for (String s : overridePath) {
                tagPath = tagPath.getChildPath(s);
            }

            // Each value must be a dictionary of attribute names to values; anything else fails
            // this cast.
            PyDictionary tagOverrides = (PyDictionary) entry.getValue();

            // Gather up attributes
            PropertySet overrideTagProps = new BasicPropertySet();

            for (Map.Entry<PyObject, PyObject> override : tagOverrides.getMap().entrySet()) {
                String propName = override.getKey().toString();
                Property<?> modernProp = lookupLegacyProp(propName);
                if (modernProp == null) {
                    throw new Exception(String.format("Property '%s' is not valid", propName));
                }
                Object javaObj = TypeUtilities.pyToJava(override.getValue());
                Object value;
                // Only the Value property is wrapped as a qualified value; other values are stored
                // as their plain Java conversion.
                if (WellKnownTagProps.Value.equals(modernProp)) {
                    value = new BasicQualifiedValue(javaObj);
                } else {
                    value = javaObj;
                }
                // The value is set without a type check
                @SuppressWarnings("unchecked")
                BasicProperty<Object> objProp = (BasicProperty<Object>) modernProp;
                overrideTagProps.set(objProp, value);
            }

            // Make sure we have a tag name set
            overrideTagProps.set(WellKnownTagProps.Name, tagPath.getLastPathComponent());

            // Each override produces its own edits under its parent. They are appended to tagEdits
            // so they are saved together with the instance's edit.
            List<TagConfiguration> childEdits =
                TagUtilities.toTagConfiguration(overrideTagProps, tagPath.getParentPath());

            tagEdits.addAll(childEdits);
        }
    }

    /**
     * Builds one alarm diff per dictionary key. Each value is a list of [name, type, value]
     * triples, or a value that converts to null to remove that alarm. An empty dictionary returns
     * null, so processAlarms leaves the alarms unchanged.
     */
    private static AlarmConfiguration convertToAlarmConfig(PyDictionary alarmConfig) throws Exception {
        BasicAlarmConfiguration configuration = null;
        PyList keys = alarmConfig.keys();
        if (keys.__len__() > 0) {
            configuration = new BasicAlarmConfiguration();
            for (int i = 0; i < keys.__len__(); i++) {
                String attrName = keys.__finditem__(i).toString();
                // When the conversion yields null, the alarm with this name is removed instead of
                // edited.
                PyList attrList = (PyList) alarmConfig.__getitem__(keys.__finditem__(i)).__tojava__(Object.class);
                if (attrList == null) {
                    configuration.remove(attrName);
                } else {
                    AlarmDefinitionDiff diff = new AlarmDefinitionDiff(attrName);
                    for (Object o : attrList) {
                        PyList alarm = (PyList) o;
                        // Example: ["Setpoint", "Value", 10] sets a static property. A triple with
                        // any other type string binds the property, using that string as a bind
                        // type name.
                        if (alarm.size() != 3) {
                            throw new Exception("Alarm configuration '" + attrName +
                                "' must have 3 values in the array for each property (name, type, value)");
                        }
                        String propName = alarm.get(0).toString();
                        String type = alarm.get(1).toString();
                        Object value = alarm.get(2);
                        // Names that WellKnownAlarmPropertyDirectory does not know become untyped
                        // Object properties instead of being rejected.
                        Property<?> p = WellKnownAlarmPropertyDirectory.get(propName);
                        if (p == null) {
                            p = new BasicProperty<>(propName, Object.class);
                        }

                        // "Value" is matched case-sensitively. Its value is coerced to the
                        // property type, and a coercion failure is reported with the property
                        // name.
                        if (type.equals("Value")) {
                            try {
                                diff.set(new PropertyValue((Property) p, TypeUtilities.coerce(value, p.getType())));
                            } catch (Exception ex) {
                                throw new Exception("Alarm property '" + propName +
                                    "' is invalid or value is an incorrect data type");
                            }
                        } else {
                            // Any other type string must be an exact BindType constant name;
                            // otherwise valueOf throws, and that exception is not rewrapped.
                            diff.setBoundProperty(p, new BoundAlarmProperty(value.toString(),
                                BoundAlarmProperty.BindType.valueOf(type)));
                        }
                    }
                    // Each alarm name adds one diff, carrying all the triples listed for it.
                    configuration.add(diff);
                }
            }
        }

        return configuration;
    }

    /**
     * Parses legacy alarm states: states are separated by "$", and each state holds nine
     * ";"-separated fields in the order name, severity, low, high, flags, low path, high path,
     * deadband, deadband units. An empty string returns null.
     */
    protected AlarmStateList configAlarmStates(String alarmList) throws Exception {
        AlarmStateList alarmStateList = null;
        if (!alarmList.equals("")) {
            try {
                alarmStateList = new AlarmStateList();
                String[] states;
                String[] settings;
                states = alarmList.split("\\$");
                for (String state : states) {
                    // String.split drops trailing empty fields. Example: "n;s;1;2;0;;;3;" ends
                    // with an empty units field, so it splits into 8 parts and is rejected; empty
                    // middle fields such as the paths are kept.
                    settings = state.split(";");
                    // This message is caught by the handler below, so callers see only the generic
                    // parsing error.
                    if (settings.length != 9) {
                        throw new Exception("Error parsing alarm states: found a state with " +
                            settings.length + " settings (should have 9)");
                    }
                    String alertName = settings[0];
                    String severity = settings[1];
                    double loSP = Double.parseDouble(settings[2]);
                    double hiSP = Double.parseDouble(settings[3]);
                    int flags = Integer.parseInt(settings[4]);
                    String loTagPath = settings[5];
                    String hiTagPath = settings[6];
                    double deadband = Double.parseDouble(settings[7]);
                    String deadbandUnits = settings[8];

                    AlarmState alarmState = new AlarmState();
                    alarmState.setName(alertName);
                    alarmState.setSeverity(AlertSeverity.valueOf(severity));
                    alarmState.setLoLimit(loSP);
                    alarmState.setHiLimit(hiSP);
                    alarmState.setFlags(flags);
                    alarmState.setLoTagPath(loTagPath);
                    alarmState.setHiTagPath(hiTagPath);
                    alarmState.setTimeDeadband(deadband);
                    // Severity and units must be exact enum names; a mismatch lands in the catch
                    // block like any other parse error.
                    alarmState.setTimeDeadbandUnits(TimeUnits.valueOf(deadbandUnits));

                    alarmStateList.add(alarmState);
                }
            } catch (Exception ex) {
                // Every failure, whether a number format, an enum name or a field count, collapses
                // into this one message without the cause.
                throw new Exception("Error parsing alarm states");
            }
        }

        return alarmStateList;
    }

    /**
     * Maps a case-insensitive keyword to a tag object type and an optional value source.
     * "expression" maps to "expr", and "query" and "db" both map to "db". Folder and UDT keywords
     * leave the value source null, and any other text throws.
     */
    protected TagTypeStruct determineTagType(String tagTypeStr) throws Exception {
        String valueSource = null;
        TagObjectType tagType;

        if (MEMORY_FILTER.equalsIgnoreCase(tagTypeStr)) {
            valueSource = "memory";
            tagType = TagObjectType.AtomicTag;
        } else if (EXPN_FILTER.equalsIgnoreCase(tagTypeStr)) { // Expression
            valueSource = "expr";
            tagType = TagObjectType.AtomicTag;
        } else if (QUERY_FILTER.equalsIgnoreCase(tagTypeStr) || DB_FILTER.equalsIgnoreCase(tagTypeStr)) { // Database
            valueSource = "db";
            tagType = TagObjectType.AtomicTag;
        } else if (DERIVED_FILTER.equalsIgnoreCase(tagTypeStr)) {
            valueSource = "derived";
            tagType = TagObjectType.AtomicTag;
        } else if (OPC_FILTER.equalsIgnoreCase(tagTypeStr)) {
            valueSource = "opc";
            tagType = TagObjectType.AtomicTag;
        } else if (FOLDER_FILTER.equalsIgnoreCase(tagTypeStr)) {
            tagType = TagObjectType.Folder;
        } else if (UDT_INST_FILTER.equalsIgnoreCase(tagTypeStr)) {
            tagType = TagObjectType.UdtInstance;
        } else if (UDT_DEF_FILTER.equalsIgnoreCase(tagTypeStr)) {
            tagType = TagObjectType.UdtType;
        } else {
            throw new Exception("Tag type '" + tagTypeStr + "' cannot be processed");
        }

        return new TagTypeStruct(tagType, valueSource);
    }

    /**
     * Stores values straight into tag history, as system.tag.storeTagHistory does; the arguments
     * (historyprovider, tagprovider, paths, values, qualities, timestamps) are read the same way.
     */
    public void storeTagHistory(PyObject[] pyArgs, String[] keywords) throws Exception {
        // A new helper is built from the same gateway context on every call; this instance's
        // default provider name is not passed to it.
        new GatewayTagUtilities(context).storeTagHistory(pyArgs, keywords);
    }

    private Logger log() {
        // Looked up by its fixed name on each call, so every method logs to the same category.
        return Logger.getLogger("LegacyScripting[system_util_tag]");
    }

    /**
     * Pairs a tag object type with its value source; the value source is null for folders, UDT
     * definitions and UDT instances.
     */
    private static class TagTypeStruct {
        TagObjectType tagType;
        String valueSource;

        public TagTypeStruct(TagObjectType tagType, String valueSource) {
            this.tagType = tagType;
            this.valueSource = valueSource;
        }
    }
}
