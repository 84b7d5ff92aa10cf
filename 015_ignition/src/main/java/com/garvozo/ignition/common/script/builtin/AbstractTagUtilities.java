/*
 * Exposes tag operations to Jython scripts under system.tag. Each script-facing method turns
 * positional and keyword Python arguments into Java values, fills in defaults and validates them,
 * then hands them to an abstract hook that a concrete subclass supplies. Tag path strings usually
 * pass through parseTagPath, which applies the script context's default provider and relative root
 * before configure, copy, move, read, write, delete and rename run. The history, calculation and
 * annotation methods share interpretRange for start and end dates and getAggregateFor for
 * aggregate names, and they turn boolean options into Flags bits. Configuration reads come back as
 * nested dictionaries that processChildModels builds recursively.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PyTagDictionary;
import com.garvozo.ignition.common.config.PyTagList;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.common.sqltags.history.AdHocPythonAggregate;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.AnnotationType;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.tags.query.TagQuery;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyFunction;
import org.python.core.PyObject;
import org.python.core.PySequence;

@SystemLibrary(mountPath = "system.tag")
public abstract class AbstractTagUtilities {
    /**
     * Timeout in milliseconds (45 seconds) that readBlocking and writeBlocking use when the script
     * passes no timeout; queryTagHistory uses its own 60000 ms default instead.
     */
    protected static final int DEFAULT_TIMEOUT_MILLIS = 45000;

    static {
        // Runs once when the class loads and registers a resource bundle under the simple class
        // name, which is the same text as the docBundlePrefix on the script methods; the resource
        // path replaces the dots of the full class name with slashes, giving
        // com/garvozo/ignition/common/script/builtin/AbstractTagUtilities.
        BundleUtil.get()
            .addBundle(
                AbstractTagUtilities.class.getSimpleName(),
                AbstractTagUtilities.class.getClassLoader(),
                AbstractTagUtilities.class.getName().replace('.', '/')
            );
    }

    /**
     * Each call creates a new logger from a fresh builder rather than reusing a stored one; every
     * message in this class is logged under the same "Scripting[util_tag]" name.
     */
    private static LoggerEx log() {

        return LoggerEx.newBuilder().build("Scripting[util_tag]");
    }

    /**
     * Parses against the script context's default tag provider, passing null when the context has
     * none. A relative result is rewritten against the context's relative root only when such a
     * root exists; otherwise it is returned still relative. Most script methods send their path
     * strings through here, so a change here affects configure, copy, move, read, write, delete,
     * rename, browse and exists together.
     */
    protected static TagPath parseTagPath(String path) throws IOException {
        TagPath ret = TagPathParser.parse(ScriptContext.getDefaultTagProvider().orElse(null), path);

        TagPath rootPath = ScriptContext.getRelativeTagPathRoot().orElse(null);
        if (TagPathParser.isRelativePath(ret) && rootPath != null) {
            ret = TagPathParser.derelativize(ret, rootPath);
        }
        return ret;
    }

    /**
     * Parses each string in order with parseTagPath, so the returned list lines up index for index
     * with the input; the first string that fails to parse ends the whole call with its exception,
     * and nothing is returned for the strings that did parse.
     */
    protected static List<TagPath> parseTagPaths(List<String> tagPaths) throws Exception {
        List<TagPath> tags = new ArrayList<>(tagPaths.size());
        for (String tagPathStr : tagPaths) {
            tags.add(parseTagPath(tagPathStr));
        }
        return tags;
    }

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = { "basePath", "recursive", "overridesOnly" },
        types = { String.class, Boolean.class, Boolean.class }
    )
    public PyTagList getConfiguration(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "getConfiguration"
        );
        // A missing basePath is replaced by an empty string and parsed rather than rejected.
        String basePathStr = StringUtils.defaultString(args.getStringArg("basePath"), "");
        // Both flags default to false; the Boolean.TRUE.equals checks below also turn any null
        // into false before the primitive parameters are filled.
        Boolean recursive = args.getBooleanArg("recursive", false);
        Boolean overridesOnly = args.getBooleanArg("overridesOnly", false);

        TagPath basePath = parseTagPath(basePathStr);

        // Only the single base path is requested. Each returned model, with whatever children it
        // holds, is turned into a nested dictionary by processChildModels, in the order the
        // subclass returned the models.
        List<TagConfigurationModel> editModels =
            getConfigurationImpl(Collections.singletonList(basePath), Boolean.TRUE.equals(recursive), Boolean.TRUE.equals(overridesOnly));

        PyTagList dicts = new PyTagList();
        for (TagConfigurationModel editModel : editModels) {
            dicts.add(processChildModels(editModel));
        }

        return dicts;
    }

    @NoHint
    protected abstract List<TagConfigurationModel> getConfigurationImpl(
        List<TagPath> tagPaths,
        boolean recursive,
        boolean overridesOnly
    ) throws Exception;

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = { "basePath", "tags", "collisionPolicy" },
        types = { String.class, Object.class, String.class }
    )
    public final List<PyObject> configure(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "configure"
        );
        // basePath defaults to an empty string and collisionPolicy to "O" before
        // CollisionPolicy.fromString turns the text into a policy.
        String basePathStr = StringUtils.defaultString(args.getStringArg("basePath"), "");
        Object tagsObj = args.getArg("tags");

        String mode = StringUtils.defaultString(args.getStringArg("collisionPolicy"), "O");
        CollisionPolicy cp = CollisionPolicy.fromString(mode);

        // A missing tags argument is raised to the script as an exception, while parse failures
        // further down come back as Error_Configuration quality codes instead.
        if (tagsObj == null) {
            throw new IllegalArgumentException("tags parameter is missing");
        }

        // The base path is parsed outside the try block, so an unparsable basePath reaches the
        // script as an exception and is not wrapped into a quality code.
        TagPath base = parseTagPath(basePathStr);
        List<TagConfiguration> edits;
        List<QualityCode> qualityCodes = new ArrayList<>();
        try {
            // For a list, each entry is converted on its own. A failed entry records one error
            // code and the rest of the list still proceeds, so one bad dictionary does not stop
            // the others from being saved.
            if (tagsObj instanceof List<?> tagList) {
                edits = tagList.stream()
                    .flatMap(o -> {
                        try {
                            List<TagConfiguration> edit = dictToTagEdits(base, o).collect(Collectors.toList());
                            // A null placeholder marks each edit of an entry that parsed. They are
                            // added only after dictToTagEdits returns, so a failed entry gets
                            // exactly one error slot and no placeholder.
                            qualityCodes.addAll(Collections.nCopies(edit.size(), null));
                            return edit.stream();
                        } catch (Exception e) {
                            qualityCodes.add(QualityCode.Error_Configuration.derive(e.getMessage()));
                            return Stream.empty();
                        }
                    })
                    .collect(Collectors.toList());
            } else if (tagsObj instanceof Map) {
                // A single dictionary is converted in one step; if that fails, the outer catch
                // returns one configuration error code for the whole call.
                edits = dictToTagEdits(base, tagsObj).collect(Collectors.toList());
            } else {
                // Any value that is neither a list nor a map is handed to
                // TagUtilities.toTagConfiguration together with the base path.
                edits = TagUtilities.toTagConfiguration(tagsObj, base);
            }
            // Raised when nothing parsed and no entry failed, as with an empty list; the outer
            // catch then returns it to the script as a single error code.
            if (edits.isEmpty() && qualityCodes.isEmpty()) {
                throw new IllegalArgumentException("Tag edits could not be parsed from config");
            }
        } catch (Exception e) {
            // any error, we should wrap up in Configuration error quality
            return Collections.singletonList(Py.java2py(QualityCode.Error_Configuration.derive(e.getMessage())));
        }

        // Every edit is marked new and gets its path reset to the child of the base path that
        // carries its own name, which replaces any path the conversion gave it; an edit named
        // Motor becomes the child Motor of the base path.
        edits.forEach(e -> {
            e.setNew(true);
            e.setPath(base.getChildPath(e.getName()));
        });

        // Saves under the source of the base path with the chosen policy. The merge below pairs
        // saved results with edits by position, so the subclass's result list has to follow the
        // order of the edits.
        var results = saveTagConfigs(base.getSource(), edits, cp);
        // With no per-entry slots, as for map or other non-list input, the saved results go back
        // to the script unchanged apart from the Python conversion.
        if (qualityCodes.isEmpty()) {
            return results.stream().map(Py::java2py).collect(Collectors.toList());
        } else {
            // Example: entries A with two edits, B that fails and C with one edit give the slots
            // [null, null, error, null] and three saved results r1, r2, r3, so the script receives
            // [r1, r2, error, r3].
            Iterator<QualityCode> it = results.iterator();
            // Each qualityCodes slot is null for a parsed entry, so it takes the next saved result
            // in order, or an error code for a failed entry. An entry that expands to several
            // edits holds one slot per edit, so every saved result keeps its place.
            return qualityCodes.stream().map(q -> q == null && it.hasNext() ? it.next() : q).map(Py::java2py).collect(Collectors.toList());
        }
    }

    /**
     * Turns one script value into tag edits: a PyTagDictionary yields exactly one edit, a plain
     * Map goes through TagUtilities and may yield several, and anything else is an error. Every
     * failure, including that one, is logged and rethrown as an unchecked RuntimeException, so it
     * can leave the stream lambda in configure, where the per-entry catch records it.
     */
    private static Stream<TagConfiguration> dictToTagEdits(TagPath basePath, Object dict) {
        List<TagConfiguration> edits = new ArrayList<>();
        try {
            if (dict instanceof PyTagDictionary tagDict) {
                edits.add(tagDict.toTagConfiguration());
            } else if (dict instanceof Map) {
                edits = TagUtilities.toTagConfiguration(dict, basePath);
            } else {
                throw new IllegalArgumentException("Error converting non dictionary object to tag edit.");
            }
        } catch (Exception e) {
            log().error("Error converting PyTagDictionary to tag edit: ", e);
            throw new RuntimeException(e);
        }
        return edits.stream();
    }

    @NoHint
    protected abstract List<QualityCode> saveTagConfigs(
        String basePath, List<TagConfiguration> edits, CollisionPolicy collisionPolicy
    );

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = { "filePath", "basePath", "collisionPolicy" },
        types = { String.class, String.class, String.class }
    )
    public List<PyObject> importTags(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args =
            PyArgumentMap.interpretPyArgs(objects, keywords, AbstractTagUtilities.class, "importTags");
        // The base path is parsed before the file is checked, so an unparsable basePath is
        // reported first even when the file is also missing.
        String basePathStr = StringUtils.defaultString(args.getStringArg("basePath"), "");
        TagPath basePath = parseTagPath(basePathStr);

        String filePath = args.getStringArg("filePath");
        // A blank or missing filePath is rejected before the file system is touched; after that, a
        // path that does not exist is rejected.
        if (StringUtils.isBlank(filePath)) {
            throw new IllegalArgumentException("Import file path not specified.");
        }

        File file = new File(filePath);
        if (!file.exists()) {
            throw new IllegalArgumentException("Import file not found.");
        }

        // With no collisionPolicy the text "o" is handed to CollisionPolicy.fromString.
        String mode = StringUtils.defaultString(args.getStringArg("collisionPolicy"), "o");
        CollisionPolicy cp = CollisionPolicy.fromString(mode);

        // The whole file is read into memory as one UTF-8 string before any parsing, so the
        // subclass receives its contents and not the file.
        String fileAsStr = FileUtils.readFileToString(file, StandardCharsets.UTF_8.displayName());
        List<?> results = null;
        String importType = null;

        // The format is chosen only from the file name suffix, and the check is case-sensitive:
        // "tags.xml" gives xml and "tags.csv" gives csv, while "tags.XML", "tags.txt" or a name
        // with no extension are all treated as json.
        if (file.getName().endsWith(".xml")) {
            importType = "xml";
        } else if (file.getName().endsWith(".csv")) {
            importType = "csv";
        } else {
            importType = "json";
        }

        results = importInternal(basePath, fileAsStr, importType, cp);

        return results.stream().map(Py::java2py).collect(Collectors.toList());
    }

    protected abstract List<QualityCode> importInternal(
        TagPath basePath,
        String fileContents,
        String importType,
        CollisionPolicy collisionPolicy
    ) throws Exception;

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = { "tags", "destination", "collisionPolicy" },
        types = { List.class, String.class, String.class }
    )
    public List<PyObject> copy(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "copy"
        );
        // The tags argument is cast to a list of strings without a check, so each element has to
        // be a string by the time parseTagPath reads it; results come back in the same order as
        // these paths.
        List<TagPath> tagPaths = parseTagPaths((List<String>) args.getArg("tags"));

        // A missing destination becomes an empty string and is parsed like any other path rather
        // than rejected.
        String destStr = StringUtils.defaultString(args.getStringArg("destination"));
        TagPath dest = parseTagPath(destStr);

        // The collision policy defaults to "A". Passing true to moveImpl is the only thing that
        // sets copy apart from move.
        CollisionPolicy cp = CollisionPolicy.fromString(StringUtils.defaultString(args.getStringArg("collisionPolicy"), "A"));

        List<QualityCode> ret = moveImpl(tagPaths, dest, true, cp);
        return ret.stream().map(Py::java2py).collect(Collectors.toList());
    }

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = { "tags", "destination", "collisionPolicy" },
        types = { List.class, String.class, String.class }
    )
    public List<PyObject> move(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "move"
        );
        List<TagPath> tagPaths = parseTagPaths((List<String>) args.getArg("tags"));

        String destStr = StringUtils.defaultString(args.getStringArg("destination"));
        TagPath dest = parseTagPath(destStr);

        CollisionPolicy cp = CollisionPolicy.fromString(StringUtils.defaultString(args.getStringArg("collisionPolicy"), "A"));

        // Same argument handling as copy, except that false tells moveImpl to move the tags rather
        // than copy them.
        List<QualityCode> ret = moveImpl(tagPaths, dest, false, cp);
        return ret.stream().map(Py::java2py).collect(Collectors.toList());
    }

    /**
     * The single hook behind both copy and move; the copy flag tells the two apart.
     */
    protected abstract List<QualityCode> moveImpl(
        List<TagPath> tagPaths, TagPath destination, boolean copy, CollisionPolicy cp
    ) throws Exception;

    /**
     * Converts browse nodes into script dictionaries and keeps the paging state: the continuation
     * point, total available count and result quality are copied onto the new Results. A null
     * results object or a null result list yields an error Results rather than an empty one.
     */
    protected Results<PyTagDictionary> nodeDescriptionToDictionary(
        TagPath path,
        Results<NodeDescription> results
    ) {
        Results<PyTagDictionary> browseResults;
        if (results != null && results.getResults() != null) {
            List<PyTagDictionary> dicts = results.getResults().stream()
                .map(node -> {
                    // A node's own full path is used when it has one; otherwise it is rebuilt from
                    // the parent path. With no parent it is a bare path from the node name, a
                    // Property node becomes the parent with that property attached, and any other
                    // node becomes the parent's child; for example, under Folder a node named
                    // Motor becomes Folder's child Motor.
                    TagPath actualPath = node.getFullPath();
                    if (actualPath == null) {
                        if (path == null) {
                            actualPath = new BasicTagPath(node.getName());
                        } else if (node.getObjectType() == TagObjectType.Property) {
                            Property<?> property = TagPropertyDirectory.getInstance().locateNotNull(node.getName());
                            actualPath = new PropertyAlteredTagPath(path, property);
                        } else {
                            actualPath = path.getChildPath(node.getName());
                        }
                    }
                    return new PyTagDictionary.Builder().buildFromBrowseInfo(actualPath, node);
                })
                .collect(Collectors.toList());

            browseResults = new Results<>(dicts);
            browseResults.setContinuationPoint(results.getContinuationPoint());
            browseResults.setTotalAvailableResults(results.getTotalAvailableSize());
            browseResults.setResultQuality(results.getResultQuality());
        } else {
            browseResults = Results.error(QualityCode.Error.derive("No results returned from browse"));
        }
        return browseResults;
    }


    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = { "path", "filter" },
        types = { String.class, PyDictionary.class }
    )
    public Results.PyWrapper<PyTagDictionary> browse(PyObject[] objects,
        String[] keywords) throws Exception {
        PyArgumentMap args =
            PyArgumentMap.interpretPyArgs(objects, keywords, AbstractTagUtilities.class, "browse");
        String strPath = args.getStringArg("path");
        // A blank or missing path is passed to browseImpl as null rather than parsed.
        TagPath path = StringUtils.isBlank(strPath) ? null : parseTagPath(strPath);

        // The filter defaults to an empty dictionary, so the loop below then runs zero times and
        // only the starting filter applies.
        PyDictionary dict = (PyDictionary) args.getArg("filter", new PyDictionary());

        // Starts from the UDT-parameter filter that TagConstants supplies, not from a blank
        // BrowseFilter, so the settings of that filter stay in force underneath the user's keys.
        BrowseFilter browseFilter = TagConstants.udtParamsFilter();

        TagPropertyDirectory directory = TagPropertyDirectory.getInstance();
        for (Object key : dict.keySet()) {
            Object value = dict.get(key);
            String propName = key.toString();

            // maxResults is parsed from its text form, so a value such as "ten" throws
            // NumberFormatException to the script.
            if ("maxResults".equals(propName)) {
                browseFilter.setMaxResults(Integer.parseInt(value.toString()));
            } else {
                // Every other key is looked up as a tag property name, and names the directory
                // does not know are skipped without an error.
                Property<?> prop = directory.locate(propName);
                if (prop != null) {
                    // The Name property becomes a name filter on "tag" rather than a property
                    // match.
                    if (WellKnownTagProps.Name.equals(prop)) {
                        browseFilter.addNameFilter("tag", value.toString());
                    } else {
                        Object coercedVal = null;
                        // Quality compares only against "bad", ignoring case: "Bad" or "BAD" gives
                        // QualityCode.Bad, and any other text, such as "uncertain", gives
                        // QualityCode.Good.
                        if (WellKnownTagProps.Quality.equals(prop)) {
                            if (value.toString().equalsIgnoreCase("bad")) {
                                coercedVal = QualityCode.Bad;
                            } else {
                                coercedVal = QualityCode.Good;
                            }
                        } else {
                            // All remaining known properties are coerced to the property's
                            // declared type before they are added as a match.
                            coercedVal = TypeUtilities.coerce(value, prop.getType());
                        }
                        browseFilter.addProperty(prop, coercedVal);
                    }
                }
            }

            // This check runs for every key after the property lookup, not in an else branch, so a
            // key named recursive in any letter case goes through the directory lookup as well and
            // then sets recursion from its truth value.
            if ("recursive".equalsIgnoreCase(propName)) {
                boolean val = TypeUtilities.toBool(value);
                browseFilter.setRecursive(val);
            }
        }


        return Results.createWrapper(browseImpl(path, browseFilter));
    }

    protected abstract Results<PyTagDictionary> browseImpl(TagPath path, BrowseFilter filter);

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = { "provider", "query", "limit", "continuation" },
        types = { String.class, PyObject.class, Integer.class, String.class }
    )
    public Results.PyWrapper<PyTagDictionary> query(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(objects, keywords, AbstractTagUtilities.class, "query");

        String prov = args.getStringArg("provider");
        PyObject queryObject = (PyObject) args.get("query");
        Integer maxSize = args.getIntArg("limit");
        String cp = args.getStringArg("continuation");

        TagQueryFilter filter;
        // A non-blank continuation token takes precedence, so the query argument is ignored and
        // the filter resumes from the token.
        if (!StringUtils.isBlank(cp)) {
            filter = TagQueryFilter.newContinuation(cp);
        } else {
            Gson queryGson = TagQuery.TagQueryGson.create();
            // With no query object the default-built TagQuery is used. Otherwise the Python object
            // is first turned into a Gson tree and then read back as a TagQuery, using the same
            // Gson from TagQueryGson for both steps.
            TagQuery query = queryObject == null ? TagQuery.newBuilder().build()
                                                 : queryGson.fromJson(TypeUtilities.pyToGson(queryObject, queryGson), TagQuery.class);
            filter = TagQueryFilter.newQuery(query);
        }
        // The limit applies both to new queries and to continuations.
        if (maxSize != null) {
            filter.setMaxResults(maxSize);
        }
        log().debugf("Tag query: %s", filter);
        return Results.createWrapper(queryImpl(prov, filter));
    }

    protected abstract Results<PyTagDictionary> queryImpl(String provider, TagQueryFilter filter);

    /**
     * Accepts either one path string or any iterable of path strings and returns at least one
     * parsed path. A parse failure becomes a Python ValueError that quotes the element and the
     * parser message, a None element is rejected, and an iterable that yields nothing ends in a
     * ValueError after the loop.
     */
    private static @NonNull List<TagPath> extractTagPaths(PyArgParser args) {
        PyObject tagPaths = args.requirePyObject("tagPaths");

        List<TagPath> parsedPaths = new ArrayList<>();
        if (PyUtilities.isString(tagPaths)) {
            String asString = tagPaths.asString();
            try {
                parsedPaths.add(parseTagPath(asString));
            } catch (IOException e) {
                throw Py.ValueError(String.format("Invalid path element '%s': %s", asString, e.getMessage()));
            }
        } else {
            for (PyObject path : tagPaths.asIterable()) {
                if (path == Py.None) {
                    throw Py.ValueError("tagPaths: No elements in list should be None");
                }
                String asString = path.asString();
                try {
                    parsedPaths.add(parseTagPath(asString));
                } catch (IOException e) {
                    throw Py.ValueError(String.format("Invalid path element '%s': %s", asString, e.getMessage()));
                }
            }
        }

        if (parsedPaths.isEmpty()) {
            throw Py.ValueError("tagPaths list should not be empty");
        }
        return parsedPaths;
    }


    /**
     * Returns the values to write, one per target path. A Dataset is kept whole as a single value
     * even though it can be iterated, other sequences give one value per element, and any other
     * value is wrapped in a one-element list. For example, values=[1, 2] gives two values, while a
     * Dataset gives one, so writing it needs exactly one path.
     */
    private static @NonNull List<Object> extractTagValues(PyArgParser args) {
        PyObject pyValues = args.requirePyObject("values");
        List<Object> values = new ArrayList<>();
        if (pyValues instanceof Dataset) {                      // Special case for Dataset since it's iterable
            values.add(TypeUtilities.pyToJava(pyValues));
        } else if (PyUtilities.isSequence(pyValues)) {          // Anything else iterable as an array
            for (PyObject pyValue : pyValues.asIterable()) {
                values.add(TypeUtilities.pyToJava(pyValue));
            }
        } else {
            values.add(TypeUtilities.pyToJava(pyValues));
        }
        return values;
    }

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = { "tagPaths", "callback" },
        types = { List.class, PyFunction.class }
    )
    public void readAsync(PyObject[] objects, String[] keywords) throws Exception {
        PyArgParser args = PyArgParser.parseArgs(objects, keywords, AbstractTagUtilities.class, "readAsync");

        List<TagPath> parsedPaths = extractTagPaths(args);
        PyObject callback = args.requirePyObject("callback");

        // The parsed paths and the required callback go straight to the subclass, and nothing is
        // returned to the script.
        readAsyncImpl(parsedPaths, callback);
    }

    @NoHint
    protected abstract void readAsyncImpl(List<TagPath> tagPaths, PyObject callback);

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = { "tagPaths", "timeout" },
        types = { List.class, Integer.class }
    )
    public List<QualifiedValue> readBlocking(PyObject[] objects, String[] keywords) throws Exception {
        PyArgParser args = PyArgParser.parseArgs(objects, keywords, AbstractTagUtilities.class, "readBlocking");

        List<TagPath> parsedPaths = extractTagPaths(args);

        // With no timeout argument the read waits up to DEFAULT_TIMEOUT_MILLIS, which is 45000 ms.
        int timeoutMillis = args.getInteger("timeout").orElse(DEFAULT_TIMEOUT_MILLIS);

        return readBlockingImpl(parsedPaths, timeoutMillis);
    }

    @NoHint
    protected abstract List<QualifiedValue> readBlockingImpl(List<TagPath> tagPaths, int timeoutMillis);

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = { "tagPaths", "values", "callback" },
        types = { List.class, List.class, PyFunction.class }
    )
    public void writeAsync(PyObject[] objects, String[] keywords) throws Exception {
        PyArgParser args = PyArgParser.parseArgs(objects, keywords, AbstractTagUtilities.class, "writeAsync");

        List<TagPath> paths = extractTagPaths(args);
        List<Object> values = extractTagValues(args);
        // The counts must match before anything is written; three paths with values [1, 2] raise a
        // ValueError.
        if (values.size() != paths.size()) {
            throw Py.ValueError("Length of values does not match length of paths.");
        }
        // The callback is optional here and becomes null when it is absent, whereas readAsync
        // requires one.
        PyObject callback = args.getPyObject("callback").orElse(null);

        writeAsyncImpl(paths, values, callback);
    }

    @NoHint
    protected abstract void writeAsyncImpl(List<TagPath> paths, List<Object> values, PyObject callback);

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = { "tagPaths", "values", "timeout" },
        types = { List.class, List.class, Integer.class }
    )
    public List<QualityCode> writeBlocking(PyObject[] objects, String[] keywords) throws Exception {
        PyArgParser args = PyArgParser.parseArgs(objects, keywords, AbstractTagUtilities.class, "writeBlocking");

        List<TagPath> paths = extractTagPaths(args);
        List<Object> values = extractTagValues(args);
        // Same count rule as writeAsync; after it passes, the write waits up to 45000 ms unless a
        // timeout is given, and the subclass's quality codes are returned unconverted.
        if (values.size() != paths.size()) {
            throw Py.ValueError("Length of values does not match length of paths.");
        }
        int timeoutMillis = args.getInteger("timeout").orElse(DEFAULT_TIMEOUT_MILLIS);

        return writeBlockingImpl(paths, values, timeoutMillis);
    }

    @NoHint
    protected abstract List<QualityCode> writeBlockingImpl(List<TagPath> paths, List<Object> values, int timeoutMillis);

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = { "filePath", "tagPaths", "recursive", "exportType" },
        types = { String.class, List.class, Boolean.class, String.class }
    )
    public String exportTags(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(objects, keywords, AbstractTagUtilities.class, "exportTags");

        String filePathStr = args.getStringArg("filePath");
        // The path list is cast without a check and must be present; recursive defaults to true
        // here, unlike getConfiguration, where it defaults to false.
        List<String> tagPathStr = (List<String>) args.getArg("tagPaths");
        Boolean recursive = args.getBooleanArg("recursive", true);

        if (tagPathStr == null) {
            throw new IllegalArgumentException("tagPaths parameter is missing");
        }

        // The export format defaults to "json" when exportType is not given.
        String exportType = args.getStringArg("exportType", "json");
        List<TagPath> tagPaths = new ArrayList<>(tagPathStr.size());
        for (String pathStr : tagPathStr) {
            // These paths are parsed with the single-argument TagPathParser.parse, not with
            // parseTagPath, so neither the script context's default provider nor its relative root
            // is applied to them.
            TagPath tagPath = TagPathParser.parse(pathStr);
            tagPaths.add(tagPath);
        }

        // filePathStr is not checked here and may reach the subclass as null; the string the
        // subclass returns goes back to the script unchanged.
        return exportInternal(
            filePathStr, tagPaths, recursive, exportType
        );
    }

    @NoHint
    protected abstract String exportInternal(
        String filePathStr, List<TagPath> tagPaths, boolean recursive, String exportType
    ) throws Exception;

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    public List<PyObject> deleteTags(
        @ScriptArg("tagPaths")
        List<String> tagPaths
    ) throws Exception {
        // The script's list arrives directly through ScriptArg, is parsed in order, and each
        // removal result is converted to a Python object in the same order.
        List<TagPath> paths = parseTagPaths(tagPaths);
        List<QualityCode> results = removeTagsImpl(paths);
        return results.stream().map(Py::java2py).collect(Collectors.toList());
    }

    @NoHint
    protected abstract List<QualityCode> removeTagsImpl(List<TagPath> paths) throws Exception;

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    public void requestGroupExecution(
        @ScriptArg("provider")
        String provider,

        @ScriptArg("tagGroup")
        String tagGroup
    ) throws Exception {
        // Both arguments are forwarded unchanged, without a blank check or any parsing.
        requestGroupExecutionImpl(provider, tagGroup);
    }

    @NoHint
    protected abstract void requestGroupExecutionImpl(String provider, String tagGroup) throws Exception;

    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = { "historyprovider", "tagprovider", "paths", "values", "qualities", "timestamps" },
                 types = { String.class, String.class, String[].class, Object[].class, Integer[].class, Date[].class }
    )
    public void storeTagHistory(PyObject[] pyArgs, String[] keywords) throws Exception {
        // The raw Python arguments and keywords are forwarded without being interpreted, so the
        // subclass has to do its own argument parsing for this call.
        storeTagHistoryImpl(pyArgs, keywords);
    }

    protected abstract void storeTagHistoryImpl(PyObject[] pyArgs, String[] keywords) throws Exception;

    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"paths", "startDate", "endDate", "returnSize", "aggregationMode", "returnFormat",
                          "columnNames", "intervalHours", "intervalMinutes", "rangeHours", "rangeMinutes",
                          "aggregationModes", "includeBoundingValues", "validateSCExec", "noInterpolation",
                          "ignoreBadQuality", "timeout", "intervalSeconds", "rangeSeconds"},
        types = {PySequence.class, Date.class, Date.class, Integer.class, String.class, String.class, PySequence.class,
                 Integer.class, Integer.class, Integer.class, Integer.class, PySequence.class, Boolean.class,
                 Boolean.class, Boolean.class, Boolean.class, Integer.class, Integer.class, Integer.class}
    )
    public Dataset queryTagHistory(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args =
            PyArgumentMap.interpretPyArgs(objects, keywords, AbstractTagUtilities.class, "queryTagHistory");

        // paths is mandatory, and a missing value raises a Python TypeError that names the script
        // function.
        PySequence paths = (PySequence) args.getArg("paths");
        if (paths == null) {
            throw Py.TypeError("system.tag.queryTagHistory() is missing argument \"paths\"");
        }

        // Determine our desired end and start dates. We need these to be sequential.
        // The param can be either interval/returnSize, interval/range (for endDate) or endDate/range
        Long intervalMSec = null;
        Flags queryFlags = new Flags();
        // interpretRange settles start and end from the date and range arguments before the
        // interval is considered; end may be moved later when returnSize has to be derived.
        DateRange range = interpretRange(args);
        Date start = range.start;
        Date end = range.end;

        // The three interval parts are summed in milliseconds: intervalHours=1, intervalMinutes=30
        // and intervalSeconds=15 give 3,600,000 + 1,800,000 + 15,000 = 5,415,000 ms. If all three
        // are absent the interval stays null.
        Integer param = args.getIntArg("intervalHours");
        if (param != null) {
            intervalMSec = param * 60L * 60000L;
        }

        param = args.getIntArg("intervalMinutes");
        if (param != null) {
            long sec = param * 60000L;
            intervalMSec = (intervalMSec == null ? 0 : intervalMSec) + sec;
        }

        param = args.getIntArg("intervalSeconds");
        if (param != null) {
            long sec = param * 1000L;
            intervalMSec = (intervalMSec == null ? 0 : intervalMSec) + sec;
        }

        // default if there's an interval, otherwise -1 for raw
        Integer returnSize = args.getIntArg("returnSize");
        // Without an explicit returnSize, a positive interval derives the row count and may move
        // the end date, and otherwise -1 is passed on.
        if (returnSize == null) {
            if (intervalMSec != null && intervalMSec > 0) {
                // Example: an 8.5-hour span with a 1-hour interval gives 8 by long division, plus
                // 1 makes 9, so end moves to 9 hours after start and returnSize is 9. An exact
                // 8-hour span also gives 9, so end is pushed one interval past the requested end.
                long ls = start.getTime();
                long le = end.getTime();
                long diff = le - ls;

                // Make it so the last value is the shown one
                le = ls + (long) (intervalMSec * Math.floor((diff / intervalMSec) + 1));
                end = new Date(le);
                returnSize = (int) Math.floor((le - ls) / intervalMSec);
            } else {
                returnSize = -1;
            }
        }

        // The mode defaults to the name of Average and is resolved by getAggregateFor, so the
        // Python: and Shared forms are accepted as well.
        String aggregationMode = args.getStringArg("aggregationMode", AggregationMode.Average.name());
        Aggregate am = getAggregateFor(aggregationMode);

        String returnFormat = args.getStringArg("returnFormat", ReturnFormat.Wide.name());
        ReturnFormat rf;

        try {
            // valueOf needs the exact, case-sensitive constant name; "Wide" is the default, and an
            // unknown name raises a Python TypeError.
            rf = ReturnFormat.valueOf(returnFormat);
        } catch (IllegalArgumentException ex) {
            throw Py.TypeError("Return format \"" + returnFormat + "\" does not exist.");
        }

        // Get the paths - if the provider and/or source are blank, that's okay.
        List<QualifiedPath> pathList = new ArrayList<>(paths.__len__());
        for (int i = 0; i < paths.__len__(); i++) {
            // Each element is turned into text and converted with the history path rules, so the
            // sequence may hold strings or any object whose string form is a path.
            pathList.add(toQualifiedPathFromHistoricalString(paths.__finditem__(i).toString()));
        }

        List<String> aliases = null;
        // The optional column names are used as given, one string per element; without them
        // aliases stays null.
        PySequence aliasSeq = (PySequence) args.getArg("columnNames");
        if (aliasSeq != null) {
            aliases = new ArrayList<>(aliasSeq.__len__());
            for (int i = 0; i < aliasSeq.__len__(); i++) {
                aliases.add(aliasSeq.__finditem__(i).toString());
            }
        }

        List<Aggregate> colAggModes = null;
        // Per-column aggregates are resolved one by one in the same way as aggregationMode, so any
        // unknown name raises a TypeError.
        PySequence colAggModeSeq = (PySequence) args.getArg("aggregationModes");
        if (colAggModeSeq != null) {
            colAggModes = new ArrayList<>(colAggModeSeq.__len__());
            for (int i = 0; i < colAggModeSeq.__len__(); i++) {
                String v = colAggModeSeq.__finditem__(i).toString();
                colAggModes.add(getAggregateFor(v));
            }
        }

        // includeBoundingValues sets flag 16 when true and flag 32 when false; if it is absent,
        // neither flag is set.
        Boolean bounding = args.getBooleanArg("includeBoundingValues");
        if (bounding != null) {
            if (bounding) {
                queryFlags.setFlag(16, true);
            } else {
                queryFlags.setFlag(32, true);
            }
        }

        Boolean validateSce = args.getBooleanArg("validateSCExec");
        // Flag 4 is set only when validateSCExec is passed as false; true or absent leaves it
        // clear.
        if (validateSce != null && !validateSce) {
            queryFlags.setFlag(4, true);
        }

        Boolean noInterp = args.getBooleanArg("noInterpolation");
        // Flag 8 is set only when noInterpolation is true, and flag 64 below only when
        // ignoreBadQuality is true.
        if (noInterp != null && noInterp) {
            queryFlags.setFlag(8, true);
        }

        Boolean ignoreBadQuality = args.getBooleanArg("ignoreBadQuality");
        if (ignoreBadQuality != null && ignoreBadQuality) {
            queryFlags.setFlag(64, true);
        }

        // This query has its own default timeout of 60000 ms, separate from
        // DEFAULT_TIMEOUT_MILLIS.
        Integer timeout = args.getIntArg("timeout", 60000);

        return queryTagHistoryImpl(
            pathList, start, end, returnSize, am, rf, aliases, colAggModes, queryFlags, timeout
        );
    }

    protected abstract Dataset queryTagHistoryImpl(
        List<QualifiedPath> qualifiedPathList,
        Date start,
        Date end, int returnSize,
        Aggregate am,
        ReturnFormat rf,
        List<String> aliases,
        List<Aggregate> colAggModes,
        Flags queryFlags,
        int timeout
    ) throws Exception;

    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"paths", "calculations", "startDate", "endDate", "rangeHours", "rangeMinutes", "aliases",
                          "includeBoundingValues", "validateSCExec", "noInterpolation", "ignoreBadQuality"},
        types = {PySequence.class, PySequence.class, Date.class, Date.class, Integer.class, Integer.class,
                 PySequence.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class}
    )
    public Dataset queryTagCalculations(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args =
            PyArgumentMap.interpretPyArgs(objects, keywords, AbstractTagUtilities.class, "queryTagCalculations");

        // Both paths and calculations are required, and each missing one raises a TypeError that
        // names the function.
        PySequence paths = (PySequence) args.getArg("paths");
        if (paths == null) {
            throw Py.TypeError("system.tag.queryTagCalculations() is missing argument \"paths\"");
        }

        PySequence calcs = (PySequence) args.getArg("calculations");
        if (calcs == null) {
            throw Py.TypeError("system.tag.queryTagCalculations() is missing argument \"calculations\"");
        }

        // Determine our desired end and start dates. We need these to be sequential.
        DateRange range = interpretRange(args);

        // Get the paths
        List<QualifiedPath> pathList = new ArrayList<>(paths.__len__());
        for (int i = 0; i < paths.__len__(); i++) {
            pathList.add(toQualifiedPathFromHistoricalString(paths.__finditem__(i).toString()));
        }

        // Get the aggregates
        List<Aggregate> calcAggs = new ArrayList<>(calcs.__len__());
        // Each calculation name is resolved to an aggregate in order, so the aggregates keep the
        // same order as the script's list.
        for (int i = 0; i < calcs.__len__(); i++) {
            String v = calcs.__finditem__(i).toString();
            calcAggs.add(getAggregateFor(v));
        }

        // Alias the column names if needed
        List<String> aliases = null;
        // Here the column aliases come from the "aliases" keyword, whereas queryTagHistory reads
        // them from "columnNames".
        PySequence aliasSeq = (PySequence) args.getArg("aliases");
        if (aliasSeq != null) {

            aliases = new ArrayList<>(aliasSeq.__len__());
            for (int i = 0; i < aliasSeq.__len__(); i++) {
                aliases.add(aliasSeq.__finditem__(i).toString());
            }
        }

        // Uses the same flag mapping as queryTagHistory, so a change to either mapping has to be
        // made in both methods to keep them consistent.
        Flags queryFlags = new Flags();
        Boolean bounding = args.getBooleanArg("includeBoundingValues");
        if (bounding != null) {
            if (bounding) {
                queryFlags.setFlag(16, true);
            } else {
                queryFlags.setFlag(32, true);
            }
        }

        Boolean validateSce = args.getBooleanArg("validateSCExec");
        if (validateSce != null && !validateSce) {
            queryFlags.setFlag(4, true);
        }

        Boolean noInterp = args.getBooleanArg("noInterpolation");
        if (noInterp != null && noInterp) {
            queryFlags.setFlag(8, true);
        }

        Boolean ignoreBadQuality = args.getBooleanArg("ignoreBadQuality");
        if (ignoreBadQuality != null && ignoreBadQuality) {
            queryFlags.setFlag(64, true);
        }

        // Unlike queryTagHistory there is no interval, returnSize or timeout, so the resolved
        // range goes through unchanged.
        return queryTagCalculationsImpl(
            pathList, calcAggs, range.start, range.end, aliases, queryFlags
        );
    }


    protected abstract Dataset queryTagCalculationsImpl(
        List<QualifiedPath> qualifiedPathList,
        List<Aggregate> calcAggs,
        Date startDate,
        Date endDate,
        List<String> aliases,
        Flags queryFlags
    ) throws Exception;

    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"paths", "startDate", "endDate"}, types = {PySequence.class, Date.class, Date.class})
    public Dataset queryTagDensity(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args =
            PyArgumentMap.interpretPyArgs(objects, keywords, AbstractTagUtilities.class, "queryTagDensity");
        PySequence paths = (PySequence) args.getArg("paths");
        if (paths == null) {
            throw Py.TypeError("system.tag.queryTagDensity() is missing argument \"paths\"");
        }

        // endDate defaults to the current time.
        Date endDate = args.getDateArg("endDate", new Date());
        Date startDate = args.getDateArg("startDate");

        // The default start is computed from the current time, not from endDate; with no startDate
        // it is always eight hours before now.
        if (startDate == null) {
            Calendar cal = Calendar.getInstance();

            // Default to eight hours ago
            cal.add(Calendar.HOUR_OF_DAY, -8);
            startDate = cal.getTime();
        }

        List<QualifiedPath> pathList = new ArrayList<>(paths.__len__());
        for (int i = 0; i < paths.__len__(); i++) {
            pathList.add(toQualifiedPathFromHistoricalString(paths.__finditem__(i).toString()));
        }

        return queryTagDensityImpl(pathList, startDate, endDate);
    }

    protected abstract Dataset queryTagDensityImpl(List<QualifiedPath> pathList,
        Date startDate,
        Date endDate) throws Exception;

    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"path", "nameFilters", "maxSize", "continuationPoint"},
        types = {String.class, String[].class, Integer.class, Object.class}
    )
    public Results<Result> browseHistoricalTags(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args =
            PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractTagUtilities.class, "browseHistoricalTags");

        BrowseFilter filter = new BrowseFilter();

        Object p = args.get("path");
        // A path that is already a QualifiedPath is used as it is; anything else is turned into
        // text and parsed with parseSafe, and a missing path stays null and is passed on as null.
        if (p != null && !(p instanceof QualifiedPath)) {
            p = QualifiedPath.parseSafe(TypeUtilities.toString(p));
        }

        String[] names = args.getStringArray("nameFilters");
        // All the given names go into one name filter on "tag"; a missing or empty array adds no
        // filter.
        if (names != null && names.length > 0) {
            filter.addNameFilter("tag", names);
        }

        Integer maxSize = args.getIntArg("maxSize");
        if (maxSize != null) {
            filter.setMaxResults(maxSize);
        }

        // The continuation point is turned into text and applied only when that text is not null.
        String contPoint = TypeUtilities.toString(args.get("continuationPoint"));
        if (contPoint != null) {
            filter.setContinuationPoint(contPoint);
        }

        return browseHistoricalTagsImpl((QualifiedPath) p, filter);
    }

    //// Annotations ////
    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"paths", "startTimes", "endTimes", "types", "data", "storageIds", "deleted"},
                 types = {
                     PySequence.class, PySequence.class, PySequence.class, PySequence.class,
                     PySequence.class, PySequence.class, PySequence.class
                 }
    )
    public List<QualifiedValue> storeAnnotations(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args =
            PyArgumentMap.interpretPyArgs(objects, keywords, AbstractTagUtilities.class, "storeAnnotations");
        List<Annotation> annotations = new ArrayList<>();

        PySequence paths = (PySequence) args.getArg("paths");
        PySequence startTimes = (PySequence) args.getArg("startTimes");
        PySequence endTimes = (PySequence) args.getArg("endTimes");
        PySequence types = (PySequence) args.getArg("types");
        PySequence data = (PySequence) args.getArg("data");

        PySequence storageIds = (PySequence) args.getArg("storageIds");
        PySequence deleted = (PySequence) args.getArg("deleted");

        // storageIds and deleted on their own do not start a store. When none of paths,
        // startTimes, endTimes, types or data is given, nothing is built and the method returns
        // null.
        if (ObjectUtils.anyNotNull(paths, startTimes, endTimes, types, data)) {
            // Once any of those five arguments is given, paths becomes mandatory, and each of the
            // others that is present must have the same length as paths.
            if (paths == null) {
                throw new IllegalArgumentException("Individual elements specified, but 'paths' argument not defined.");
            }

            int size = paths.__len__();
            if (startTimes != null && size != startTimes.__len__()) {
                throw new IllegalArgumentException("'startTimes' parameter not defined or wrong length.");
            }

            if (endTimes != null && size != endTimes.__len__()) {
                throw new IllegalArgumentException("'endTimes' parameter is the wrong length.");
            }

            if (types != null && size != types.__len__()) {
                throw new IllegalArgumentException("'types' parameter is the wrong length.");
            }

            if (data != null && size != data.__len__()) {
                throw new IllegalArgumentException("'data' parameter is the wrong length.");
            }


            for (int i = 0; i < size; i++) {
                Annotation.Builder b = Annotation.newBuilder();
                b.path(toQualifiedPathFromHistoricalString(paths.__finditem__(i).toString()));
                PyObject s = startTimes == null ? null : startTimes.__finditem__(i);
                // The start defaults to the current time when startTimes is absent.
                b.start(s == null ? new Date() : TypeUtilities.toDate(s.__tojava__(Object.class)));

                // The end is set only when endTimes was supplied; otherwise the builder keeps
                // whatever default it has.
                if (endTimes != null) {
                    PyObject e = endTimes.__finditem__(i);
                    b.end(e == null ? new Date() : TypeUtilities.toDate(e.__tojava__(Object.class)));
                }

                PyObject t = types == null ? null : types.__finditem__(i);
                // The type defaults to the marker type when no types are given.
                b.type(t == null ? AnnotationType.MARKER.getType() : t.toString());

                if (data != null) {
                    b.data(data.__finditem__(i).toString());
                }

                // storageIds and deleted may be shorter than paths. An index beyond their length
                // leaves that annotation with no storage ID and no delete mark.
                if (storageIds != null && storageIds.__len__() > i) {
                    PyObject pySid = storageIds.__finditem__(i);
                    if (pySid != null) {
                        b.storageId(pySid.toString());
                    }

                    boolean isDelete = false;
                    if (deleted != null && deleted.__len__() > i) {
                        PyObject d = deleted.__finditem__(i);
                        // The deleted entry is read through asInt, so 1 or True marks the
                        // annotation for deletion and 0 or False does not.
                        if (d != null && TypeUtilities.toBool(d.asInt())) {
                            b.delete();
                            isDelete = true;
                        }
                    }

                    // Setting an ID to a non-null value means this is an edit return (non-new), and we need a
                    // new modification date!
                    if (pySid != null && !isDelete) {
                        b.lastUpdated(new Date());
                    }
                }

                annotations.add(b.build());
            }
        }

        // Returns null rather than an empty list when no annotation was built, and the subclass is
        // not called at all in that case.
        List<QualifiedValue> ret = null;
        if (!annotations.isEmpty()) {
            ret = storeAnnotationsImpl(annotations);
        }

        return ret;
    }

    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"paths", "storageIds"}, types = {PySequence.class, PySequence.class})
    public List<QualityCode> deleteAnnotations(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args =
            PyArgumentMap.interpretPyArgs(objects, keywords, AbstractTagUtilities.class, "deleteAnnotations");

        PySequence paths = (PySequence) args.getArg("paths");
        PySequence storageIds = (PySequence) args.getArg("storageIds");
        List<Annotation> annotations = new ArrayList<>();

        // Both sequences are required and must have the same length, because index i of paths and
        // index i of storageIds describe the same annotation.
        if (paths == null) {
            throw new IllegalArgumentException("Paths not defined");
        }

        if (storageIds == null) {
            throw new IllegalArgumentException("Storage ids not defined");
        }

        if (paths.__len__() != storageIds.__len__()) {
            throw new IllegalArgumentException("Path and Ids must be the same length and correspond to each other.");
        }

        int size = paths.__len__();
        for (int i = 0; i < storageIds.__len__(); i++) {
            Annotation.Builder b = Annotation.newBuilder();
            b.path(toQualifiedPathFromHistoricalString(paths.__finditem__(i).toString()));
            b.storageId(storageIds.__finditem__(i).toString());
            // Every annotation here is a deletion, and it goes through the same
            // storeAnnotationsImpl path as storeAnnotations.
            b.delete();

            annotations.add(b.build());
        }

        List<QualifiedValue> ret = null;
        if (!annotations.isEmpty()) {
            ret = storeAnnotationsImpl(annotations);
        }

        // Each stored value is reduced to its quality code; if there were no annotations, as with
        // two empty sequences, the result is null and not an empty list.
        return ret == null ? null : ret.stream().map(QualifiedValue::getQuality).collect(Collectors.toList());
    }

    /**
     * Shared by storeAnnotations and deleteAnnotations; deletion is expressed by the delete mark
     * on each annotation rather than by a separate hook.
     */
    protected abstract List<QualifiedValue> storeAnnotationsImpl(List<Annotation> annotations);

    @Deprecated(since = "8.3.0")
    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"paths", "startTime", "endTime", "types"},
                 types = {PySequence.class, Date.class, Date.class, PySequence.class}
    )
    public List<Annotation> queryAnnotations(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(objects, keywords, AbstractTagUtilities.class, "queryAnnotations");
        PySequence paths = (PySequence) args.getArg("paths");
        Date startTime = args.getDateArg("startTime");
        Date endTime = args.getDateArg("endTime");
        PySequence types = (PySequence) args.getArg("types");

        TypeFilter filter = null;
        List<Path> tagPaths = new ArrayList<>();
        if (paths == null) {
            throw new IllegalArgumentException("Paths not specified");
        }

        int size = paths.__len__();
        // containsKey separates the two null cases: an endTime that was supplied but could not be
        // read as a date is rejected, while an absent one defaults to the current time.
        if (endTime == null && args.containsKey("endTime")) {
            throw new IllegalArgumentException("'endTime' parameter is not a valid date.");
        } else if (endTime == null) {
            endTime = new Date();
        }

        if (startTime == null && args.containsKey("startTime")) {
            throw new IllegalArgumentException("'startTime' parameter is not a valid date.");
        } else if (startTime == null) {
            // The default start is 12 hours before the resolved end, not before the current time,
            // so an endTime given alone still gets a 12-hour window.
            startTime = Date.from(endTime.toInstant().minus(12, ChronoUnit.HOURS));
        }

        // Blank type strings are dropped; if none remain, filter stays null and no type filter is
        // passed to the subclass.
        if (types != null) {
            List<String> typeList = new ArrayList<>();
            for (int i = 0; i < types.__len__(); i++) {
                String t = types.__finditem__(i).toString();
                if (!StringUtils.isBlank(t)) {
                    typeList.add(t);
                }
            }

            if (!typeList.isEmpty()) {
                filter = TypeFilter.custom(typeList.toArray(new String[] {}));
            }
        }


        for (int i = 0; i < size; i++) {
            tagPaths.add(toQualifiedPathFromHistoricalString(paths.__finditem__(i).toString()));
        }

        log().debugf("Querying tag annotations. Start=%s, end=%s, filter=%s, paths=%s", startTime, endTime, filter,
            tagPaths
        );
        return queryAnnotationsImpl(tagPaths, startTime, endTime, filter);
    }

    protected abstract List<Annotation> queryAnnotationsImpl(
        List<Path> pathList,
        Date startTime,
        Date endTime,
        TypeFilter filter
    );

    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = { "tag", "newName", "collisionPolicy" },
        types = { String.class, String.class, String.class }
    )
    public PyObject rename(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "rename"
        );

        // The tag argument is cast to String and must not be blank; it is parsed with parseTagPath
        // before newName is checked.
        String tagPathStr = (String) args.getArg("tag");
        if (StringUtils.isBlank(tagPathStr)) {
            throw new IllegalArgumentException("tag parameter not specified");
        }

        TagPath tagPath = parseTagPath(tagPathStr);

        String newName = args.getStringArg("newName");
        if (StringUtils.isBlank(newName)) {
            throw new IllegalArgumentException("newName parameter not specified");
        }

        // The collision policy defaults to "A", as in copy and move, and the single resulting code
        // is converted to a Python object.
        CollisionPolicy cp = CollisionPolicy.fromString(StringUtils.defaultString(args.getStringArg("collisionPolicy"), "A"));
        QualityCode qc = renameImpl(tagPath, newName, cp);
        return Py.java2py(qc);
    }

    protected abstract QualityCode renameImpl(
        TagPath tagPath,
        String newName,
        CollisionPolicy cp
    ) throws Exception;

    /// //// Implementation ////

    protected abstract Results<Result> browseHistoricalTagsImpl(QualifiedPath qualifiedPath, BrowseFilter filter);

    /**
     * Every history and annotation method converts its path strings through this method, so a
     * subclass that overrides it changes the conversion for all of them at once.
     */
    protected QualifiedPath toQualifiedPathFromHistoricalString(String path) {
        return QualifiedPathUtils.toPathFromHistoricalString(path);
    }

    /**
     * Read by exists, which blocks on the returned future.
     */
    @NoHint
    protected abstract CompletableFuture<List<QualifiedValue>> getQualifiedValues(List<TagPath> pathList);


    /**
     * Determines if the given tag path exists
     *
     * @param tagPathStr Tag path (i.e. "[default]Test/Math1")
     * @return True if tag exists, false otherwise.
     */
    @JythonElement(docBundlePrefix = "AbstractTagUtilities")
    public boolean exists(
        @ScriptArg("tagPath")
        String tagPathStr
    ) {
        TagPath path;

        try {
            // A null or empty string returns false without any parsing.
            if (tagPathStr == null || tagPathStr.equals("")) {
                return false;
            }

            path = parseTagPath(tagPathStr);
            // A path with no property gets the Name property attached, so the read targets that
            // property rather than the tag's value.
            if (path.getProperty() == null) {
                path = new PropertyAlteredTagPath(path, WellKnownTagProps.Name);
            }
        } catch (IOException e) {
            // A path that cannot be parsed counts as not existing and is not raised to the script.
            return false;
        }

        try {
            CompletableFuture<List<QualifiedValue>> future = getQualifiedValues(Collections.singletonList(path));
            // Waits on the future with no timeout. Any failure returns false, and otherwise the
            // result is true when no returned value has the Bad_NotFound quality, so other bad
            // qualities still count as existing.
            return future.get().stream().allMatch(qv -> qv.getQuality().isNot(QualityCode.Bad_NotFound));
        } catch (Exception e) {
            return false;
        }
    }


    protected abstract boolean canEditForProvider(String provider);

    protected abstract TagConfigurationModel getTagConfigurationModel(TagPath path) throws Exception;

    /**
     * Mutable holder for a resolved start and end. Its fields have package access and are read
     * directly by the history methods; as an inner class, each instance belongs to an enclosing
     * AbstractTagUtilities object.
     */
    protected class DateRange {
        Date start;
        Date end;

        public DateRange(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
    }



    /**
     * Resolves start and end from startDate, endDate and a range summed from rangeHours,
     * rangeMinutes and rangeSeconds; for example, 2 hours plus 30 minutes gives 9,000,000 ms. When
     * both dates are given they are used as they are and the range is ignored.
     */
    protected DateRange interpretRange(PyArgumentMap args) {
        Date start = null;
        Date end = null;
        Long rangeMSec = null;

        // First see if we have both start and endDate
        end = args.getDateArg("endDate");
        start = args.getDateArg("startDate");

        Integer param = args.getIntArg("rangeHours");
        if (param != null) {
            rangeMSec = param * 60L * 60000L;
        }

        param = args.getIntArg("rangeMinutes");
        if (param != null) {
            long msec = param * 60000L;
            rangeMSec = (rangeMSec == null ? 0 : rangeMSec) + msec;
        }

        param = args.getIntArg("rangeSeconds");
        if (param != null) {
            long msec = param * 1000L;
            rangeMSec = (rangeMSec == null ? 0 : rangeMSec) + msec;
        }

        // With neither date, end is now and start is now minus the range. With only start, end is
        // start plus the range, or now when there is no range.
        if (end == null) {
            if (start == null) {
                end = new Date();
                // Going backwards, the absolute value of the range is used, so a negative range
                // still puts start before end; the forward step from start adds the range as it
                // is.
                start = new Date(end.getTime() - (rangeMSec == null ? TimeUnits.toMillis(8.0, TimeUnits.HOUR) : Math.abs(rangeMSec)));
            } else {
                end = rangeMSec == null ? new Date() : new Date(start.getTime() + rangeMSec); // start + range, or now
            }
        }

        if (start == null) {
            // Only end was given: start is end minus the absolute range, or eight hours before end
            // when no range was supplied.
            start = new Date(end.getTime() - (rangeMSec == null ? TimeUnits.toMillis(8.0, TimeUnits.HOUR) : Math.abs(rangeMSec)));
        }

        return new DateRange(start, end);
    }




    /**
     * Gets an {@link Aggregate} object representing the desired aggregation type based on name.
     * In addition, a Python snippet can be specified by entering the snippet
     * after a name colon. For example, the value: Python: 2+2 will return a {@link AdHocPythonAggregate} aggregate.
     * Using a shared Python aggregate only requires using the word "Shared" rather than "Python"
     *
     * @param value The value string
     * @return An aggregate mode.
     * @throws Exception If the aggregation mode is not found.
     */
    protected Aggregate getAggregateFor(String value) throws Exception {
        Aggregate am = null;

        if (!StringUtils.isBlank(value)) {
            // The prefix checks use a lowercased copy, but the aggregate is built from the
            // original text. "Python: 2+2" becomes the snippet "2+2" after the prefix is removed
            // and the result trimmed, while a Shared value is passed whole, prefix included.
            String vl = value.toLowerCase();
            if (vl.startsWith("shared")) {
                am = new AdHocPythonAggregate(value, true);
            } else if (vl.startsWith("python:")) {
                am = new AdHocPythonAggregate(value.substring("python:".length()).trim(), false);
            } else {
                try {
                    // The built-in lookup ignores case, so "average" and "AVERAGE" both find
                    // Average. A lookup failure is swallowed into null, so unknown names and blank
                    // input all end in the same TypeError below.
                    am = AggregationMode.valueOfCaseInsensitive(value);
                } catch (Exception e) {
                    am = null;
                }
            }
        }

        if (am == null) {
            throw Py.TypeError(String.format("Aggregation mode \"%s\" does not exist.", value));
        }

        return am;
    }

    /**
     * Builds the dictionary for one model, then recurses into its children depth-first. The tag
     * type and path are always set, and the name is set from the last path component only when a
     * path is present. Children are stored under "tags" only when there is at least one, so leaf
     * dictionaries have no "tags" key.
     */
    private PyDictionary processChildModels(TagConfigurationModel editModel) {
        TagPath path = editModel.getPath();
        PyTagDictionary.Builder builder = new PyTagDictionary.Builder()
            .setTagPath(path)
            .setTagType(editModel.getType());
        if (path != null) {
            builder.setTagName(path.getLastPathComponent());
        }
        PyTagDictionary dict = builder.build(editModel);

        PyTagList tagsList = new PyTagList();
        for (TagConfigurationModel childModel : editModel.getChildren()) {
            tagsList.add(processChildModels(childModel));
        }

        if(!tagsList.isEmpty()) {
            dict.put("tags", tagsList);
        }
        return dict;
    }
}
