package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PyTagDictionary;
import com.garvozo.ignition.common.config.PyTagList;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.sqltags.history.AdHocPythonAggregate;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.AnnotationType;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyFunction;
import org.python.core.PyObject;
import org.python.core.PySequence;

/**
 * A collection of utilities to help work with Tags from a dynamic language.
 */
@PythonBuiltinLib(mountPath = "system.tag", scope = "A")
public abstract class AbstractTagUtilities {

    /**
     * This is the default for blocking reads and writes when no timeout argument is given.
     */
    public static final int DEFAULT_TIMEOUT_MILLIS = 45000;

    static {
        // This registers the class's resource bundle once, when the class loads, keyed by its
        // simple name.
        BundleUtil.get().addBundle(
            AbstractTagUtilities.class.getSimpleName(),
            AbstractTagUtilities.class.getClassLoader(),
            AbstractTagUtilities.class.getName().replace('.', '/')
        );
    }

    /**
     * Each call builds a logger under the same name.
     */
    private static LoggerEx log() {
        return LoggerEx.newBuilder().build("Scripting[util_tag]");
    }

    protected static TagPath parseTagPath(String path) throws IOException {
        final TagPath ret;
        // A path that does not name a provider is parsed against the script context's default
        // provider.
        ret = TagPathParser.parse(ScriptContext.defaultTagProvider(), path);
        // Relative paths are resolved against the script context root when one is set. Otherwise
        // they are returned as parsed.
        if (TagPathParser.isRelativePath(ret) && ScriptContext.relativeTagPathRoot() != null) {
            return TagPathParser.derelativize(ret, ScriptContext.relativeTagPathRoot());
        } else {
            return ret;
        }
    }

    protected static List<TagPath> parseTagPaths(List<String> tagPaths) throws Exception {
        List<TagPath> tags = new ArrayList<>(tagPaths.size());
        for (String tagPathStr : tagPaths) {
            tags.add(parseTagPath(tagPathStr));
        }
        return tags;
    }

    /**
     * Gets a configuration of tags given a path. By default, this call does not return any subfolders. Use the
     * 'recursive' boolean keyword argument to get everything.
     *
     * @param objects Optional 'basePath' string and optional 'recursive' boolean.
     * @param keywords 'basePath' is an optional string, defaulting to an empty path and 'recursive' boolean defaulting to False.
     * @return A List with dictionary configurations of tags and folders for the given base path.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = {"basePath", "recursive"},
        types = {String.class, Boolean.class}
    )
    public PyTagList getConfiguration(PyObject[] objects, String[] keywords)
        throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "getConfiguration"
        );
        String basePathStr = StringUtils.defaultString(args.getStringArg(
            "basePath"), "");
        // Without recursive, only the immediate configuration under the base path is returned.
        Boolean recursive = args.getBooleanArg("recursive", Boolean.FALSE);
        TagPath basePath = parseTagPath(basePathStr);



        List<TagConfigurationModel> editModels = getConfigurationImpl(
            Arrays.asList(basePath), recursive
        );
        PyTagList dicts = new PyTagList();
        for (TagConfigurationModel editModel : editModels) {
            // Each model is converted recursively, so nested children appear under a "tags" key.
            dicts.add(processChildModels(editModel));
        }

        return dicts;
    }

    @NoHint
    protected abstract List<TagConfigurationModel> getConfigurationImpl(
        List<TagPath> paths,
        boolean recursive
    ) throws Exception;

    /**
     * Configure tags based on a root path and a list of tag property dictionaries.
     *
     * @param objects Optional base path string, list of tag configurations, and optional collision policy.
     * @param keywords 'basePath' is an optional string defaulting to an empty path, 'tags' is a required object, and
     *                 'collisionPolicy' is an optional string defaulting to 'Overwrite' with possible values 'Overwrite'
     *                 (or 'O'), 'Ignore' (or 'I'), or 'Abort' (or 'A').
     * @return Quality codes for each tag that has been edited.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = {"basePath", "tags", "collisionPolicy"},
        types = {String.class, Object.class, String.class}
    )
    public final List<PyObject> configure(PyObject[] objects, String[] keywords)
        throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "configure"
        );
        String basePathStr = StringUtils.defaultString(args.getStringArg(
            "basePath"), "");
        Object tagsObj = args.getArg("tags");
        // The collision policy defaults to Overwrite here and for imports, while copy, move and
        // rename default to Abort.
        String mode = StringUtils.defaultString(args.getStringArg(
            "collisionPolicy"), "O");
        CollisionPolicy cp = CollisionPolicy.fromString(mode);

        if (tagsObj == null) {
            throw new IllegalArgumentException("tags parameter is missing");
        }

        TagPath base = parseTagPath(basePathStr);

        List<TagConfiguration> edits;
        List<QualityCode> qualityCodes = new ArrayList<>();
        try {
            if (tagsObj instanceof List) {
                // list of dictionaries
                edits = ((List<?>)tagsObj).stream()
                                          .flatMap(o -> {
                                              try {
                                                  final List<TagConfiguration> edit = dictToTagEdits(
                                                      base,
                                                      o
                                                  ).collect(Collectors.toList());
                                                  // A null marks each edit from a dictionary that
                                                  // converted without error. Its slot is filled later
                                                  // from the save results, so the output keeps one
                                                  // entry per edit.
                                                  qualityCodes.addAll(Collections.nCopies(edit.size(), null));
                                                  return edit.stream();
                                              } catch (Exception e1) {
                                                  // A failed dictionary keeps its position as an error
                                                  // code and contributes no edits. The remaining
                                                  // dictionaries are still saved.
                                                  qualityCodes.add(QualityCode.Error_Configuration.derive(e1.getMessage()));
                                                  return Stream.empty();
                                              }
                                          })
                                          .collect(Collectors.toList());
            } else if (tagsObj instanceof Map) {
                // single dictionary
                edits = dictToTagEdits(base, tagsObj).collect(Collectors.toList());
            } else {
                edits = TagUtilities.toTagConfiguration(tagsObj, base);
            }
            // Fail only when nothing was parsed and no per-item outcome was recorded. A list in
            // which every item failed still reaches the save step with its error codes.
            if (edits.isEmpty() && qualityCodes.isEmpty()) {
                throw new IllegalArgumentException("Tag edits could not be parsed from config");
            }
        } catch (Exception e) {
            // Any failure while building the edits, including an empty result, is reported as a
            // single configuration error code rather than raised to the script.
            return Collections.singletonList(Py.java2py(QualityCode.Error_Configuration.derive(
                e.getMessage())));
        }

        // Mark every edit as new and place it under the base path.
        edits.forEach(e -> {
            // Every edit is saved as new and re-rooted under the base path by its name. Any path
            // carried in the dictionary is replaced here.
            e.setNew(true);
            e.setPath(base.getChildPath(e.getName()));
        });
        // All edits are saved to the provider of the base path, whatever provider the individual
        // dictionaries might name.
        List<QualityCode> results = saveTagConfigs(base.getSource(), edits, cp);
        // The placeholder list stays empty for single-dictionary and other non-list inputs, so the
        // save results already correspond one-to-one with the edits.
        if (qualityCodes.isEmpty()) {
            // Just return results mapped in order
            return results.stream().map(Py::java2py).collect(Collectors.toList());
        } else {
            // Integrate codes from previous conversion errors (non-null code entries)
            // Fill in with results from saved configs in order
            final Iterator<QualityCode> it = results.iterator();
            // Rebuild the result list in the order of the input dictionaries. Each null
            // placeholder is replaced by the next save result, and each conversion error code is
            // kept in place. For example, with inputs [ok, bad, ok] the codes are [null, Error,
            // null] and the results are [r1, r2], so the output is [r1, Error, r2]. A dictionary
            // that expands to several edits holds one placeholder per edit, so every save result
            // keeps its place.
            return qualityCodes.stream()
                               .map(q -> q == null && it.hasNext() ? it.next() : q)
                               .map(Py::java2py).collect(Collectors.toList());
        }
    }

    private static Stream<TagConfiguration> dictToTagEdits(
        TagPath basePath,
        Object dict
    ) {
        List<TagConfiguration> edits = new ArrayList<>();
        try {
            if (dict instanceof PyTagDictionary) {
                edits.add(((PyTagDictionary)dict).toTagConfiguration());
            } else if (dict instanceof Map) {
                // A plain map may expand to several edits, for example a folder together with its
                // nested tags, so the result is a list rather than a single edit.
                edits = TagUtilities.toTagConfiguration(dict, basePath);
            } else {
                throw new IllegalArgumentException("Error converting non dictionary object to tag edit.");
            }
        } catch (Exception e) {
            log().error("Error converting PyTagDictionary to tag edit: ", e);
            // The failure is logged here and rethrown unchecked so it can leave the stream lambda.
            // The caller turns it into that item's error code.
            throw new RuntimeException(e);
        }
        return edits.stream();
    }


    @NoHint
    protected abstract List<QualityCode> saveTagConfigs(
        String provider,
        List<TagConfiguration> edits,
        CollisionPolicy policy
    );

    /**
     * Import tags from files into a destination provider.
     *
     * @param objects Base path, file path, and optional collision policy.
     * @param keywords The 'basePath' keyword is an optional string, the 'filePath' keyword is a required string, and
     *                 'collisionPolicy' defaults to 'Overwrite.' Collision policy can be represented by 'Overwrite'
     *                 (or 'O'), 'Ignore' (or 'I'), or 'Abort' (or 'A').
     * @return A list of quality codes where each result corresponds to a line item in the file's structure.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = {"filePath", "basePath", "collisionPolicy"},
        types = {String.class, String.class, String.class}
    )
    public List<PyObject> importTags(PyObject[] objects, String[] keywords)
        throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "importTags"
        );
        String basePathStr = StringUtils.defaultString(args.getStringArg(
            "basePath"), "");
        TagPath basePath = parseTagPath(basePathStr);
        String filePath = args.getStringArg("filePath");
        if (StringUtils.isBlank(filePath)) {
            throw new IllegalArgumentException("Import file path not specified.");
        }
        File file = new File(filePath);
        // The file's existence is checked before the collision policy and contents are read.
        if (!file.exists()) {
            throw new IllegalArgumentException("Import file not found.");
        }
        String mode = StringUtils.defaultString(args.getStringArg(
            "collisionPolicy"), "o");
        CollisionPolicy cp = CollisionPolicy.fromString(mode);
        // The whole file is read into memory as UTF-8 before the format is chosen.
        String fileAsStr = FileUtils.readFileToString(file, StandardCharsets.UTF_8.displayName());
        List<?> results = null;
        String importType = null;
        // The import format is chosen from the file name suffix, which is case-sensitive. Any
        // other name is read as JSON.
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
        String fileContent,
        String importType,
        CollisionPolicy cp
    ) throws Exception;

    /**
     * Copy tags from source to destination.
     *
     * @param objects Tag list, destination, and optional collisionPolicy.
     * @param keywords the 'tags' keyword is a required list, 'destination' is a required string, and
     *            'collisionPolicy' defaults to 'Abort' if not set. Possible values are 'Overwrite' (or 'O'),
     *            'Ignore' (or 'I'), or 'Abort' (or 'A').
     * @return A list of quality codes corresponding to the tags in the given list.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = {"tags", "destination", "collisionPolicy"},
        types = {List.class, String.class, String.class}
    )
    public List<PyObject> copy(PyObject[] objects, String[] keywords)
        throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "copy"
        );
        List<TagPath> tagPaths = parseTagPaths((List<String>)args.getArg("tags"));
        // A missing destination becomes an empty string and parses as the root path.
        String destStr = StringUtils.defaultString(args.getStringArg("destination"));
        TagPath dest = parseTagPath(destStr);
        // When the collision policy is omitted, copy uses Abort.
        CollisionPolicy cp = CollisionPolicy.fromString(StringUtils.defaultString(
            args.getStringArg(
                "collisionPolicy"), "A"));
        List<QualityCode> ret = moveImpl(tagPaths, dest, true, cp);
        return ret.stream().map(Py::java2py).collect(Collectors.toList());
    }

    /**
     * Move tags from source to destination.
     *
     * @param objects Path of tags to move, destination, and optional collision policy.
     * @param keywords The 'tags' keyword is a required list, 'destination' is a required string, and
     *            'collisionPolicy' defaults to 'Abort'. Possible values for 'collisionPolicy' are: 'Overwrite'
     *            (or 'O'), 'Ignore' (or 'I'), or 'Abort' (or 'A').
     * @return A list of quality codes corresponding to the tags in the given list.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = {"tags", "destination", "collisionPolicy"},
        types = {List.class, String.class, String.class}
    )
    public List<PyObject> move(PyObject[] objects, String[] keywords)
        throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "move"
        );
        List<TagPath> tagPaths = parseTagPaths((List<String>)args.getArg("tags"));
        String destStr = StringUtils.defaultString(args.getStringArg("destination"));
        TagPath dest = parseTagPath(destStr);
        CollisionPolicy cp = CollisionPolicy.fromString(StringUtils.defaultString(
            args.getStringArg(
                "collisionPolicy"), "A"));
        List<QualityCode> ret = moveImpl(tagPaths, dest, false, cp);
        return ret.stream().map(Py::java2py).collect(Collectors.toList());
    }

    protected abstract List<QualityCode> moveImpl(
        List<TagPath> tagPaths,
        TagPath dest,
        boolean copy,
        CollisionPolicy cp
    ) throws Exception;

    /**
     * Browse the tags and folders in a tag provider, given a folder path.
     *
     * @param objects A browse path string and a filter PyDictionary.
     * @param keywords the 'path' keyword is an optional string, 'filter' is an optional PyDictionary.
     * @return A list of all the tags in the given browse path.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = {"path", "filter"},
        types = {String.class, PyDictionary.class}
    )
    public Results.PyWrapper<PyTagDictionary> browse(PyObject[] objects, String[] keywords)
        throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "browse"
        );
        String strPath = args.getStringArg("path");
        // A blank path is passed on as null. Unlike the other methods, this parse does not apply
        // the default provider or the relative root.
        TagPath path = StringUtils.isBlank(strPath)
            ? null
            : TagPathParser.parse(strPath);
        PyDictionary dict = (PyDictionary)args.getArg("filter", new PyDictionary());
        BrowseFilter browseFilter = TagConstants.udtParamsFilter();
        TagPropertyDirectory directory = TagPropertyDirectory.getInstance();
        // Build a browse filter from the PyDictionary based on given settings.
        for (Object key : dict.keySet()) {
            Object value = dict.get(key);
            String propName = key.toString();
            if ("maxResults".equals(propName)) {
                // unlike the other browse filter types, we can't infer this value's type
                browseFilter.setMaxResults(Integer.parseInt(value.toString()));
                continue;
            }
            Property<?> prop = directory.locate(propName);
            // Keys that match no known property and are not maxResults are ignored, except for
            // recursive.
            if (prop != null) {
                if (WellKnownTagProps.Name.equals(prop)) {
                    // add the name filter to the "tag" type.
                    browseFilter.addNameFilter("tag", value.toString());
                } else {
                    Object coercedVal = null;
                    if (WellKnownTagProps.Quality.equals(prop)) {
                        // Any quality value other than "bad", compared without regard to case,
                        // filters for good quality.
                        if (value.toString().equalsIgnoreCase("bad")) {
                            coercedVal = QualityCode.Bad;
                        } else {
                            coercedVal = QualityCode.Good;
                        }
                    } else {
                        coercedVal = TypeUtilities.coerce(value, prop.getType());
                    }
                    browseFilter.addProperty(prop, coercedVal);
                }
            }

            // 'recursive' sets the browse filter's recursion rather than a tag property filter.
            if ("recursive".equalsIgnoreCase(propName)) {
                boolean val = TypeUtilities.toBool(value);
                browseFilter.setRecursive(val);
            }
        }
        return Results.createWrapper(browseImpl(path, browseFilter));
    }

    protected abstract Results<PyTagDictionary> browseImpl(
        TagPath path,
        BrowseFilter browseFilter
    );

    @Nonnull
    private static List<TagPath> extractTagPaths(PyArgParser args) {
        PyObject tagPaths = args.getPyObject("tagPaths").orElseThrow(() -> Py.ValueError(
            "Missing required argument: tagPaths"
        ));
        List<TagPath> parsedPaths = new ArrayList<>();
        // A single string is accepted as one path. Without this check, a Python string would be
        // iterated character by character.
        if (PyUtilities.isString(tagPaths)) {
            // special casing for a single path string instead of a list
            String asString = tagPaths.asString();
            try {
                parsedPaths.add(parseTagPath(asString));
            } catch (IOException e) {
                throw Py.ValueError(String.format(
                    "Invalid path element '%s': %s",
                    asString, e.getMessage()
                ));
            }
        } else {
            // Otherwise, expect an iterable with appropriate items
            for (PyObject path : tagPaths.asIterable()) {
                // None elements are rejected explicitly before conversion, so they are reported
                // with a clear message.
                if (path == Py.None) {
                    throw Py.ValueError("tagPaths: No elements in list should be None");
                }
                String asString = path.asString();
                try {
                    parsedPaths.add(parseTagPath(asString));
                } catch (IOException e) {
                    throw Py.ValueError(String.format(
                        "Invalid path element '%s': %s",
                        asString, e.getMessage()
                    ));
                }
            }
        }
        // An empty list is rejected here, so the read and write implementations always receive at
        // least one path.
        if (parsedPaths.isEmpty()) {
            throw Py.ValueError("tagPaths list should not be empty");
        }
        return parsedPaths;
    }

    /**
     * Reads the current state of one or more tags asynchronously. The <i>callback</i> parameter is a function which
     * is called when the tags have been read.
     *
     * @param objects the tag paths to read and the callback.
     * @param keywords the 'tagPaths' keyword is a required list of strings while 'callback' is a required function
     *                 that takes a list of QualifiedValues and handles the results.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = {"tagPaths", "callback"},
        types = {List.class, PyFunction.class}
    )
    public void readAsync(PyObject[] objects, String[] keywords)
        throws Exception {
        PyArgParser args = PyArgParser.parseArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "readAsync"
        );
        List<TagPath> parsedPaths = extractTagPaths(args);
        PyObject callback = args.requirePyObject("callback");
        readAsyncImpl(parsedPaths, callback);
    }

    @NoHint
    protected abstract void readAsyncImpl(List<TagPath> tagPaths, PyObject callback);

    /**
     * Synchronously returns a snapshot of the current values of the given list of tag paths, or UDT instances.
     *
     * @param objects the tag paths to read and the optional timeout.
     * @param keywords the 'tagPaths' keyword is a required list of strings while 'timeout' is an optional number of
     *                 milliseconds.
     * @return the qualified values of the given tag paths.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = {"tagPaths", "timeout"},
        types = {List.class, Integer.class}
    )
    public List<QualifiedValue> readBlocking(PyObject[] objects, String[] keywords)
        throws Exception {
        PyArgParser args = PyArgParser.parseArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "readBlocking"
        );
        List<TagPath> parsedPaths = extractTagPaths(args);
        int timeoutMillis = args.getInteger("timeout").orElse(DEFAULT_TIMEOUT_MILLIS);
        return readBlockingImpl(parsedPaths, timeoutMillis);
    }

    @NoHint
    protected abstract List<QualifiedValue> readBlockingImpl(List<TagPath> tagPaths, int timeoutMillis);

    /**
     * Writes the values to the specified tags.
     *
     * @param objects list of paths to the tags and the list of values to be written.
     * @param keywords 'tagPaths' is a required list of strings, 'values' is a required list of corresponding values,
     *                 while the 'callback' is an optional function that takes a list of the returned results and
     *                 handles them appropriately.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = {"tagPaths", "values", "callback"},
        types = {List.class, List.class, PyFunction.class}
    )
    public void writeAsync(PyObject[] objects, String[] keywords)
        throws Exception {
        PyArgParser args = PyArgParser.parseArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "writeAsync"
        );
        List<TagPath> paths = extractTagPaths(args);
        PyObject pyValues = args.requirePyObject("values");
        List<Object> values = new ArrayList<>();
        // A non-sequence value is treated as a single value. That suits a single path, and it
        // fails the length check for more than one path.
        if (PyUtilities.isSequence(pyValues)) {
            for (PyObject pyValue : (Iterable<PyObject>)pyValues.asIterable()) {
                values.add(TypeUtilities.pyToJava(pyValue));
            }
        } else {
            values.add(TypeUtilities.pyToJava(pyValues));
        }
        // Values are matched to paths by position, so the counts must be equal.
        if (values.size() != paths.size()) {
            throw Py.ValueError("Length of values does not match length of paths.");
        }
        PyObject callback = args.getPyObject("callback").orElse(null);
        writeAsyncImpl(paths, values, callback);
    }

    @NoHint
    protected abstract void writeAsyncImpl(
        List<TagPath> paths,
        List<Object> values,
        PyObject callback
    );

    /**
     * Synchronously writes a list of values to the given list of tag paths, or UDT instances.
     *
     * @param objects list of paths to the tags, the list of values to be written and the optional timeout.
     * @param keywords 'tagPaths' is a required list of strings, 'values' is a required list of corresponding values,
     *                 while the 'timeout' is an optional number of milliseconds.
     * @return A list of status codes representing the results of each write.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = {"tagPaths", "values", "timeout"},
        types = {List.class, List.class, Integer.class}
    )
    public List<QualityCode> writeBlocking(PyObject[] objects, String[] keywords)
        throws Exception {
        PyArgParser args = PyArgParser.parseArgs(
            objects,
            keywords,
            AbstractTagUtilities.class,
            "writeBlocking"
        );
        List<TagPath> paths = extractTagPaths(args);
        PyObject pyValues = args.requirePyObject("values");
        List<Object> values = new ArrayList<>();
        // Same conversion and length rule as for asynchronous writes.
        if (PyUtilities.isSequence(pyValues)) {
            for (PyObject pyValue : (Iterable<PyObject>)pyValues.asIterable()) {
                values.add(TypeUtilities.pyToJava(pyValue));
            }
        } else {
            values.add(TypeUtilities.pyToJava(pyValues));
        }
        if (values.size() != paths.size()) {
            throw Py.ValueError("Length of values does not match length of paths.");
        }
        int timeoutMillis = args.getInteger("timeout").orElse(DEFAULT_TIMEOUT_MILLIS);
        return writeBlockingImpl(paths, values, timeoutMillis);
    }

    @NoHint
    protected abstract List<QualityCode> writeBlockingImpl(
        List<TagPath> paths,
        List<Object> values,
        int timeoutMillis
    );

    /**
     * Export tags into a file in either XML, JSON, or CSV format.
     *
     * @param objects The file path, the list of tag paths, and the optional 'recursive' keyword.
     * @param keywords The 'filePath' is a string, the 'tagPaths' keyword is a required list of strings, the
     *                 'recursive' keyword defaults to true, and the 'exportType' defaults to json.
     * @return A string representing the exported tag configurations.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = {"filePath", "tagPaths", "recursive", "exportType"},
        types = {String.class, List.class, Boolean.class, String.class}
    )
    public String exportTags(PyObject[] objects, String[] keywords)
        throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(objects, keywords, AbstractTagUtilities.class, "exportTags");
        String filePathStr = args.getStringArg("filePath");
        List<String> tagPathStr = (List<String>)args.getArg("tagPaths");
        Boolean recursive = args.getBooleanArg("recursive", Boolean.TRUE);

        // Only tagPaths is validated here. filePath may be null when it reaches the export
        // implementation.
        if (tagPathStr == null) {
            throw new IllegalArgumentException("tagPaths parameter is missing");
        }
        String exportType = args.getStringArg("exportType", "json");

        List<TagPath> tagPaths = new ArrayList<>(tagPathStr.size());

        for (String pathStr : tagPathStr) {
            // Export paths are parsed without the default provider or the relative root that
            // parseTagPath applies.
            final TagPath tagPath = TagPathParser.parse(pathStr);
            tagPaths.add(tagPath);
        }

        return exportInternal(filePathStr, tagPaths, recursive, exportType);
    }

    @NoHint
    protected abstract String exportInternal(
        String filePath,
        List<TagPath> tagPaths,
        boolean recursive,
        String exportType) throws Exception;

    /**
     * Removes or deletes tags given a list of paths.
     *
     * @param tagPaths A list of tag paths to delete.
     * @return a quality code for each path, based on whether or not the deletion was successful.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    public List<PyObject> deleteTags(@ScriptArg("tagPaths") List<String> tagPaths)
        throws Exception {
        List<TagPath> paths = parseTagPaths(tagPaths);

        List<QualityCode> results = removeTagsImpl(paths);
        return results.stream().map(Py::java2py).collect(Collectors.toList());
    }



    @NoHint
    protected abstract List<QualityCode> removeTagsImpl(List<TagPath> paths) throws Exception;

    /**
     * Request a scan of a tag group.
     *
     * @param provider String name of the provider.
     * @param tagGroup String path of the group we wish to run.
     * @throws Exception if an error occurs.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    public void requestGroupExecution(
        @ScriptArg("provider") String provider,
        @ScriptArg("tagGroup") String tagGroup
    ) throws Exception {
        requestGroupExecutionImpl(provider, tagGroup);
    }

    @NoHint
    protected abstract void requestGroupExecutionImpl(
        String providerName,
        String groupName
    ) throws Exception;

    /**
     * Stores a value into the tag history storage. Parameters are provided via keyword arguments:
     * 'historyprovider', the name of the historical provider to store the data in; 'tagprovider', the name of the
     * realtime tag provider that this data originally comes from; 'paths', the list of tag paths to store data for;
     * 'values', the values to write; 'qualities', the qualities; and 'timestamps', the timestamps.
     *
     * @param pyArgs arguments passed in
     * @param keywords matching keywords
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = {"historyprovider", "tagprovider", "paths", "values", "qualities", "timestamps"},
        types = {String.class, String.class, String[].class, Object[].class, Integer[].class, Date[].class}
    )
    public void storeTagHistory(PyObject[] pyArgs, String[] keywords)
        throws Exception {
        storeTagHistoryImpl(pyArgs, keywords);
    }

    protected abstract void storeTagHistoryImpl(PyObject[] pyArgs, String[] keywords)
        throws Exception;


    /**
     * Queries historical aggregate tag values for the given list of tag paths, returning a dataset.
     *
     * @param objects positional arguments
     *
     * @param keywords 'paths' is a required sequence of paths; the others are optional
     * @return a dataset containing all historical aggregate rows
     * @throws Exception on failure.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
            names = {
                    "paths",
                    "startDate",
                    "endDate",
                    "returnSize",
                    "aggregationMode",
                    "returnFormat",
                    "columnNames",
                    "intervalHours",
                    "intervalMinutes",
                    "rangeHours",
                    "rangeMinutes",
                    "aggregationModes",
                    "includeBoundingValues",
                    "validateSCExec",
                    "noInterpolation",
                    "ignoreBadQuality",
                    "timeout",
                    "intervalSeconds",
                    "rangeSeconds"},
            types = {
                    PySequence.class,
                    Date.class,
                    Date.class,
                    Integer.class,
                    String.class,
                    String.class,
                    PySequence.class,
                    Integer.class,
                    Integer.class,
                    Integer.class,
                    Integer.class,
                    PySequence.class,
                    Boolean.class,
                    Boolean.class,
                    Boolean.class,
                    Boolean.class,
                    Integer.class,
                    Integer.class,
                    Integer.class})
    public Dataset queryTagHistory(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
                objects,
                keywords,
                AbstractTagUtilities.class,
                "queryTagHistory");

        PySequence paths = (PySequence)args.getArg("paths");
        if (paths == null) {
            throw Py.TypeError("system.tag.queryTagHistory() is missing argument \"paths\"");
        }

        Long intervalMSec = null;

        Flags queryFlags = new Flags();

        // First process ranges to properly populate start/end times
        DateRange range = interpretRange(args);
        Date start = range.start;
        Date end = range.end;


        Integer param = args.getIntArg("intervalHours");
        if (param != null) {
            // The interval parts are summed in milliseconds, and long arithmetic avoids int
            // overflow. For example, intervalHours=2 and intervalMinutes=30 give 7,200,000 +
            // 1,800,000 = 9,000,000 ms.
            intervalMSec = param * 60L * 60000L;
        }

        param = args.getIntArg("intervalMinutes");
        if (param != null) {
            long sec = param * 60000L;
            // Minutes are added to any hours already given rather than replacing them.
            intervalMSec = (intervalMSec == null ? 0 : intervalMSec) + sec;
        }

        param = args.getIntArg("intervalSeconds");
        if (param != null) {
            long sec = param * 1000L;
            intervalMSec = (intervalMSec == null ? 0 : intervalMSec) + sec;
        }

        Integer returnSize = args.getIntArg("returnSize");
        if (returnSize == null) {

            // Figure one out
            if (intervalMSec == null || intervalMSec <= 0) {
                // With no positive interval and no explicit return size, -1 is passed through to
                // the query implementation unchanged.
                returnSize = -1;
            } else {
                long ls = start.getTime();
                long le = end.getTime();
                long diff = le - ls;
                // Extend the end time to a whole number of intervals past the start
                le = ls + ((long) (intervalMSec * Math.floor(diff / intervalMSec + 1)));
                end = new Date(le);
                // The row count equals the number of whole intervals between start and the
                // extended end, so it is 4 in the example above.
                returnSize = (int) Math.floor((le - ls) / intervalMSec);
            }
        }

        String aggregationMode = args.getStringArg("aggregationMode", AggregationMode.Average.name());
        Aggregate am = getAggregateFor(aggregationMode);

        String returnFormat = args.getStringArg("returnFormat", ReturnFormat.Wide.name());
        ReturnFormat rf;
        try {
            rf = ReturnFormat.valueOf(returnFormat);
        } catch (IllegalArgumentException ex) {
            throw Py.TypeError("Return format \"" + returnFormat + "\" does not exist.");
        }

        List<QualifiedPath> pathList = new ArrayList<>(paths.__len__());
        for (int i = 0; i < paths.__len__(); i++) {
            pathList.add(toQualifiedPathFromHistoricalString(paths.__finditem__(i).toString()));
        }

        List<String> aliases = null;
        PySequence aliasSeq = (PySequence)args.getArg("columnNames");
        if (aliasSeq != null) {
            aliases = new ArrayList<>(aliasSeq.__len__());
            for (int i = 0; i < aliasSeq.__len__(); i++) {
                aliases.add(aliasSeq.__finditem__(i).toString());
            }
        }

        List<Aggregate> colAggModes = null;
        PySequence colAggModeSeq = (PySequence)args.getArg("aggregationModes");

        if (colAggModeSeq != null) {
            colAggModes = new ArrayList<>(colAggModeSeq.__len__());
            for (int i = 0; i < colAggModeSeq.__len__(); i++) {
                String v = colAggModeSeq.__finditem__(i).toString();
                colAggModes.add(getAggregateFor(v));
            }
        }

        Boolean bounding = args.getBooleanArg("includeBoundingValues");
        if (bounding != null) {
            if (bounding) {
                // The include-bounding flag and its counterpart are mutually exclusive here.
                // Leaving the argument unset sets neither flag.
                queryFlags.setFlag(16, true);
            } else {
                queryFlags.setFlag(32, true);
            }

        }

        Boolean validateSce = args.getBooleanArg("validateSCExec");
        if (validateSce != null && !validateSce) {
            // This flag is set only when validation is explicitly turned off. Leaving the argument
            // unset leaves it clear.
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

        // History queries default to 60 seconds, separate from the 45 second tag read and write
        // default.
        Integer timeout = args.getIntArg("timeout", 60_000);

        return queryTagHistoryImpl(pathList, start, end, returnSize, am, rf, aliases, colAggModes, queryFlags, timeout);
    }

    protected abstract Dataset queryTagHistoryImpl(
            List<QualifiedPath> paths,
            Date start,
            Date end,
            int returnSize,
            Aggregate am,
            ReturnFormat rf,
            List<String> aliases,
            List<Aggregate> calcAggs,
            Flags flags,
            int timeout) throws Exception;

    /**
     * Calculates aggregated history values for the given list of tag paths
     *
     * @param objects positional arguments
     *
     * @param keywords 'paths' and 'calculations' are required sequences; the others are optional
     * @return a dataset containing non-stored aggregates
     * @throws Exception on failure.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"paths", "calculations", "startDate", "endDate", "rangeHours", "rangeMinutes", "aliases",
            "includeBoundingValues", "validateSCExec", "noInterpolation", "ignoreBadQuality"},
            types = {PySequence.class, PySequence.class, Date.class, Date.class,
            Integer.class, Integer.class,
            PySequence.class,
            Boolean.class,
            Boolean.class,
            Boolean.class,
            Boolean.class})
    public Dataset queryTagCalculations(PyObject[] objects, String[] keywords)
            throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
                objects,
                keywords,
                AbstractTagUtilities.class,
                "queryTagCalculations");

        PySequence paths = (PySequence)args.getArg("paths");
        if (paths == null) {
            throw Py.TypeError("system.tag.queryTagCalculations() is missing argument \"paths\"");
        }

        PySequence calcs = (PySequence)args.getArg("calculations");
        if (calcs == null) {
            throw Py.TypeError("system.tag.queryTagCalculations() is missing argument \"calculations\"");
        }

        DateRange range = interpretRange(args);

        List<QualifiedPath> pathList = new ArrayList<>(paths.__len__());
        for (int i = 0; i < paths.__len__(); i++) {
            pathList.add(toQualifiedPathFromHistoricalString(paths.__finditem__(i).toString()));
        }

        List<Aggregate> calcAggs = new ArrayList<>(calcs.__len__());
        for (int i = 0; i < calcs.__len__(); i++) {
            String v = calcs.__finditem__(i).toString();
            calcAggs.add(getAggregateFor(v));
        }

        List<String> aliases = null;
        PySequence aliasSeq = (PySequence)args.getArg("aliases");
        if (aliasSeq != null) {
            aliases = new ArrayList<>(aliasSeq.__len__());
            for (int i = 0; i < aliasSeq.__len__(); i++) {
                aliases.add(aliasSeq.__finditem__(i).toString());
            }
        }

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

        return queryTagCalculationsImpl(pathList, calcAggs, range.start, range.end, aliases, queryFlags);
    }

    protected abstract Dataset queryTagCalculationsImpl(
            List<QualifiedPath> paths,
            List<Aggregate> calcAggs,
            Date start,
            Date end,
            List<String> aliases,
            Flags queryFlags)
            throws Exception;


    /**
     * Queries historical tag density for the given list of tag paths, returning a dataset.
     *
     * @param objects positional arguments
     *
     * @param keywords 'paths' is a required sequence of paths; 'startDate' and 'endDate' are optional
     * @return a dataset containing the density results
     * @throws Exception on failure.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"paths", "startDate", "endDate"},
            types = {PySequence.class, Date.class, Date.class})
    public Dataset queryTagDensity (PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
                objects,
                keywords,
                AbstractTagUtilities.class,
                "queryTagDensity");

        PySequence paths = (PySequence)args.getArg("paths");
        if (paths == null) {
            throw Py.TypeError("system.tag.queryTagHistory() is missing argument \"paths\"");
        }

        // When startDate is omitted it defaults to 8 hours before the current time, not 8 hours
        // before endDate.
        Date endDate = args.getDateArg("endDate", new Date());
        Date startDate = args.getDateArg("startDate");
        if (startDate == null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, -8);
            startDate = cal.getTime();
        }

        List<QualifiedPath> pathList = new ArrayList<>(paths.__len__());
        for (int i = 0; i < paths.__len__(); i++) {
            pathList.add(toQualifiedPathFromHistoricalString(paths.__finditem__(i).toString()));
        }

        return queryTagDensityImpl(pathList, startDate, endDate);
    }

    protected abstract Dataset queryTagDensityImpl(List<QualifiedPath> paths, Date s, Date e) throws Exception;


    /**
     * Browses historical tags with an optional filter, starting from a specific path
     *
     * @param pyArgs arguments passed in
     * @param keywords matching keywords
     * @return A filtered listing of the contents of the given folder.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"path", "nameFilters", "maxSize", "continuationPoint"},
            types = {String.class, String[].class, Integer.class, Object.class})
    public Results browseHistoricalTags(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
                pyArgs,
                keywords,
                AbstractTagUtilities.class,
                "browseHistoricalTags");

        BrowseFilter filter = new BrowseFilter();

        Object p = args.get("path");
        // A path given as anything other than a QualifiedPath is parsed from its string form. A
        // null path stays null.
        if (p != null && !(p instanceof QualifiedPath)) {
            p = QualifiedPath.parseSafe(TypeUtilities.toString(p));
        }

        String[] names = args.getStringArray("nameFilters");
        // An empty name filter array adds no filter.
        if (names != null && names.length > 0) {
            filter.addNameFilter("tag", names);
        }
        Integer maxSize =  args.getIntArg("maxSize");
        if (maxSize != null) {
            filter.setMaxResults(maxSize);
        }

        String contPoint = TypeUtilities.toString(args.get("continuationPoint"));
        if (contPoint != null) {
            filter.setContinuationPoint(contPoint);
        }

        return browseHistoricalTagsImpl((QualifiedPath)p, filter);
    }

    /**
     * Stores a list of annotations into tag history storage.
     *
     * @param objects path, start, endTime, type string required
     * @param keywords optional data strings
     * @return list of qualified values
     * @throws Exception on failure.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"paths", "startTimes", "endTimes", "types", "data", "storageIds", "deleted"},
            types = {PySequence.class, PySequence.class, PySequence.class, PySequence.class, PySequence.class,
                    PySequence.class, PySequence.class})
    public List<QualifiedValue> storeAnnotations(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
                objects,
                keywords,
                AbstractTagUtilities.class,
                "storeAnnotations");

        List<Annotation> annotations = new ArrayList<>();

        PySequence paths = (PySequence)args.getArg("paths");
        PySequence startTimes = (PySequence)args.getArg("startTimes");
        PySequence endTimes = (PySequence)args.getArg("endTimes");
        PySequence types = (PySequence)args.getArg("types");
        PySequence data = (PySequence)args.getArg("data");
        PySequence storageIds = (PySequence)args.getArg("storageIds");
        PySequence deleted = (PySequence)args.getArg("deleted");

        // Annotations are built only if at least one per-item sequence was supplied. Otherwise
        // nothing is stored and null is returned.
        if (ObjectUtils.anyNotNull(paths, startTimes, endTimes, types, data)) {
            if (paths == null) {
                throw new IllegalArgumentException("Individual elements specified, but 'paths' argument not defined.");
            }
            // All supplied sequences must match the length of paths. Omitted ones fall back to
            // per-item defaults.
            int size = paths.__len__();
            //The startTimes parameter defaults to the current time for each path, if not specified.
            if (startTimes != null && size != startTimes.__len__()) {
                throw new IllegalArgumentException("'startTimes' parameter not defined or wrong length.");
            }
            if (endTimes != null && size != endTimes.__len__()) {
                throw new IllegalArgumentException("'endTimes' parameter is the wrong length.");
            }
            //The following types parameter defaults to "marker" for the given path in a bulk insert, if not specified.
            if (types != null && size != types.__len__()) {
                throw new IllegalArgumentException("'types' parameter is the wrong length.");
            }
            if (data != null && size != data.__len__()) {
                throw new IllegalArgumentException("'data' parameter is the wrong length.");
            }
            for (int i = 0; i < size; i++) {
                Annotation.Builder b = Annotation.newBuilder();
                b.path(toQualifiedPathFromHistoricalString(paths.__finditem__(i).toString()));

                PyObject s = (startTimes == null ? null : startTimes.__finditem__(i));
                // A missing start time defaults to the current time for each annotation.
                b.start(s == null ? new Date() : TypeUtilities.toDate(s.__tojava__(Object.class)));
                if (endTimes != null) {
                    PyObject e = endTimes.__finditem__(i);
                    // An end time is set only when endTimes was supplied. A null element within it
                    // becomes the current time.
                    b.end(e == null ? new Date() : TypeUtilities.toDate(e.__tojava__(Object.class)));
                }
                PyObject t = (types == null ? null : types.__finditem__(i));
                // The type defaults to a marker when no types were supplied.
                b.type(t == null ? AnnotationType.MARKER.getType() : t.toString());
                if (data != null) {
                    b.data(data.__finditem__(i).toString());
                }
                // The storageIds sequence may be shorter than paths. Entries beyond its length
                // create new annotations instead of updating existing ones.
                if (storageIds != null && storageIds.__len__() > i) {
                    PyObject pySid = storageIds.__finditem__(i);
                    if (pySid != null) {
                        // Updating
                        b.storageId(pySid.toString());
                    }

                    // Deletion is consulted only for positions that also fall within storageIds,
                    // and any nonzero value marks the annotation as deleted.
                    if (deleted != null && deleted.__len__() > i) {
                        PyObject d = deleted.__finditem__(i);
                        if (d != null && TypeUtilities.toBool(d.asInt())) {
                            // Deleting
                            b.delete();
                        }
                    }
                }
                annotations.add(b.build());
            }
        }

        List<QualifiedValue> ret = null;
        // This returns null rather than an empty list when there is nothing to store.
        if (!annotations.isEmpty()) {
            ret = storeAnnotationsImpl(annotations);
        }
        return ret;
    }

    /**
     * Remove tag annotations using storage identifiers
     *
     * @param objects path, storage id pairs
     * @return list of result codes
     * @throws Exception on failure
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"paths", "storageIds"},
            types = {PySequence.class, PySequence.class})
    public List<QualityCode> deleteAnnotations(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
                objects,
                keywords,
                AbstractTagUtilities.class,
                "deleteAnnotations");

        PySequence paths = (PySequence)args.getArg("paths");
        PySequence storageIds = (PySequence)args.getArg("storageIds");

        List<Annotation> annotations = new ArrayList<>();

        if (paths == null) {
            throw new IllegalArgumentException("Paths not defined");
        }

        if (storageIds == null) {
            throw new IllegalArgumentException("Storage ids not defined");
        }

        // Paths and ids are paired by index, so both lists must have the same length.
        if (paths.__len__() != storageIds.__len__()) {
            throw new IllegalArgumentException("Path and Ids must be the same length and correspond to each other.");
        }

        paths.__len__();
        for (int i = 0; i < storageIds.__len__(); i++) {
            Annotation.Builder b = Annotation.newBuilder();
            b.path(toQualifiedPathFromHistoricalString(paths.__finditem__(i).toString()));
            b.storageId(storageIds.__finditem__(i).toString());
            b.delete();

            annotations.add(b.build());
        }

        List<QualifiedValue> ret = null;
        if (!annotations.isEmpty()) {
            ret = storeAnnotationsImpl(annotations);
        }

        // Only the quality of each stored value is returned, or null when both lists were empty.
        return (ret == null ? null : ret.stream().map(QualifiedValue::getQuality).collect(Collectors.toList()));
    }


    protected abstract List<QualifiedValue> storeAnnotationsImpl(List<Annotation> annotations);
    
    /**
     * Queries for annotations stored in tag history storage.
     *
     * @param objects path, start, endTime, type string arrays respectively
     * @param keywords keywords identified above
     * @return annotations matching the query criteria
     * @throws Exception on failure
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"paths", "startTime", "endTime", "types"},
            types = {PySequence.class, Date.class, Date.class, PySequence.class})
    public List<Annotation> queryAnnotations(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
                objects,
                keywords,
                AbstractTagUtilities.class,
                "queryAnnotations");

        PySequence paths = (PySequence)args.getArg("paths");
        Date startTime = args.getDateArg("startTime");
        Date endTime = args.getDateArg("endTime");
        PySequence types = (PySequence)args.getArg("types");

        TypeFilter filter = null;


        List<Path> tagPaths = new ArrayList<>();

        if (paths == null) {
            throw new IllegalArgumentException("Paths not specified");
        }
        int size = paths.__len__();

        // Tell an absent argument apart from one that was supplied but could not be read as a
        // date. Only the absent case gets a default.
        if (endTime == null && args.containsKey("endTime")) {
            throw new IllegalArgumentException("'endTime' parameter is not a valid date.");
        }
        if (endTime == null) {
            endTime = new Date();
        }


        // Same rule as for the end time: an unparseable startTime is an error, while an omitted
        // one defaults to 12 hours before the end.
        if (startTime == null && args.containsKey("startTime")) {
            throw new IllegalArgumentException("'startTime' parameter is not a valid date.");
        }
        if (startTime == null) {
            // Default to 12 hours before the end time
            startTime = Date.from(endTime.toInstant().minus(12, ChronoUnit.HOURS));
        }

        if (types != null) {
            List<String> typeList = new ArrayList<>();
            for (int i = 0; i < types.__len__(); i++) {
                String t = types.__finditem__(i).toString();
                if (!StringUtils.isBlank(t)) {
                    typeList.add(t);
                }
            }
            // Blank type entries are skipped. If none remain, the filter stays null.
            if (!typeList.isEmpty()) {
                filter = TypeFilter.custom(typeList.toArray(new String[0]));
            }
        }

        for (int i = 0; i < size; i++) {
            tagPaths.add(toQualifiedPathFromHistoricalString(paths.__finditem__(i).toString()));
        }

        log().debugf("Querying tag annotations. Start=%s, end=%s, filter=%s, paths=%s", startTime, endTime, filter, tagPaths);
        return queryAnnotationsImpl(tagPaths, startTime, endTime, filter);
    }


    protected abstract List<Annotation> queryAnnotationsImpl(List<Path> tagPaths, Date startTime, Date endTime, TypeFilter filter);

    /**
     * Rename a tag. The 'tag' keyword is the current tag path to the tag you wish to rename, eg:
     * [default]MyTags/MyTag1; 'newName' is the new name of the tag, NOT including the full path, eg: AmazingTag;
     * 'collisionPolicy' is 'o' (Overwrite), 'i' (Ignore), or 'a' (Abort), defaulting to Abort.
     *
     * @param objects arguments passed in
     * @param keywords matching keywords
     * @return the resulting QualityCode.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"tag", "newName", "collisionPolicy"},
            types = {String.class, String.class, String.class})
    public PyObject rename(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
                objects,
                keywords,
                AbstractTagUtilities.class,
                "rename");

        String tagPathStr = (String)args.getArg("tag");
        if (StringUtils.isBlank(tagPathStr)) {
            throw new IllegalArgumentException("tag parameter not specified");
        }
        TagPath tagPath = parseTagPath(tagPathStr);

        String newName = args.getStringArg("newName");
        if (StringUtils.isBlank(newName)) {
            throw new IllegalArgumentException("newName parameter not specified");
        }

        String mode = StringUtils.defaultString(args.getStringArg("collisionPolicy"), "A");
        CollisionPolicy cp = CollisionPolicy.fromString(mode);

        QualityCode qc = renameImpl(tagPath, newName, cp);
        return Py.java2py(qc); // QualityCode
    }

    protected abstract QualityCode renameImpl(TagPath tag, String newName, CollisionPolicy cp) throws Exception;

    //////////////////////////////////////////////  END API  ///////////////////////////////////////////////////////

    protected abstract Results browseHistoricalTagsImpl(QualifiedPath p, BrowseFilter filter);

    protected QualifiedPath toQualifiedPathFromHistoricalString(String path) {
        return QualifiedPathUtils.toPathFromHistoricalString(path);
    }

    @NoHint
    protected abstract CompletableFuture<List<QualifiedValue>> getQualifiedValues(List<TagPath> paths);

    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    public boolean exists(@ScriptArg("tagPath") String tagPathStr) {
        TagPath path;
        try {
            path = parseTagPath(tagPathStr);
        } catch (IOException e) {
            // An unparseable path is reported as non-existent rather than raised.
            return false;
        }

        try {
            CompletableFuture<List<QualifiedValue>> future =
                getQualifiedValues(Collections.singletonList(path));
            // A tag counts as existing unless its read reports not found. Any other quality,
            // including other bad qualities, counts as existing. Any failure of the read counts as
            // not existing.
            return future.get().stream().allMatch(qv -> qv.getQuality().isNot(QualityCode.Bad_NotFound));
        } catch (Exception e) {
            return false;
        }
    }

    protected abstract TagConfigurationModel getTagConfigurationModel(TagPath path)
        throws Exception;

    protected DateRange interpretRange(PyArgumentMap args) {
        Date start = null;
        Date end = null;
        Long rangeMSec = null;

        end = args.getDateArg("endDate");
        start = args.getDateArg("startDate");

        Integer param = args.getIntArg("rangeHours");
        if (param != null) {
            // Range hours, minutes and seconds are summed in milliseconds, the same way as the
            // query interval.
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


        // Here we configure start/end dates based on what was given to us
        if (end == null) {
            // We don't have an end date. Maybe we have a start?
            if (start == null) {
                // We don't have either! Default end to now and start to the range (or 8hrs) before it
                end = new Date();
                // Only when neither date is given is the range applied as an absolute value, so a
                // negative range still produces a start before now. With no range, the default
                // window is 8 hours.
                start = new Date(end.getTime() - (rangeMSec == null ?
                    TimeUnits.toMillis(8D, TimeUnits.HOUR) : Math.abs(rangeMSec)));
            } else {
                // We have a start, but no end
                end = (rangeMSec == null ? new Date() : new Date(start.getTime() + rangeMSec));
            }
        }
        // With an end but no start, go back by the absolute range, or by 8 hours when no range is
        // given. This branch also runs after the block above, but by then the start is always set.
        if (start == null) {
            // We have an end, but no start: go back by the range (or 8hrs)
            start = new Date(end.getTime() - (rangeMSec == null ?
                TimeUnits.toMillis(8D, TimeUnits.HOUR) : Math.abs(rangeMSec)));
        }

        DateRange range = new DateRange(start, end);
        return range;
    }

    protected Aggregate getAggregateFor(String value) throws Exception {
        Aggregate am = null;
        if (!StringUtils.isBlank(value)) {
            String vl = value.toLowerCase();
            // A "shared" prefix keeps the full string as the aggregate name. A "python:" prefix is
            // stripped and trimmed, so "python: foo" becomes "foo". The prefix checks ignore case.
            if (vl.startsWith("shared")) {
                am = new AdHocPythonAggregate(value, true);
            } else if (vl.startsWith("python:")) {
                am = new AdHocPythonAggregate(value.substring(7).trim(), false);
            } else {
                try {
                    am = AggregationMode.valueOfCaseInsensitive(value);
                } catch (Exception e) {
                    am = null;
                }
            }
        }
        // A blank value and an unknown mode name both end in the same TypeError.
        if (am == null) {
            throw Py.TypeError(String.format("Aggregation mode \"%s\" does not exist.", value));
        }
        return am;
    }

    private PyDictionary processChildModels(TagConfigurationModel editModel) {
        // The dictionary built here carries the model's path and type.
        PyTagDictionary.Builder builder = new PyTagDictionary.Builder();
        PyDictionary dict = builder.setTagPath(editModel.getPath())
                                   .setTagType(editModel.getType())
                                   .build(editModel);

        PyTagList tagsList = new PyTagList();
        for (TagConfigurationModel childModel : editModel.getChildren()) {
            tagsList.add(processChildModels(childModel));
        }

        // The "tags" key is added only for models with children, so leaf tags have no such key.
        if (!tagsList.isEmpty()) {
            dict.put("tags", tagsList);
        }

        return dict;
    }

    protected abstract boolean canEditForProvider(String provider);

    protected class DateRange {
        Date start;
        Date end;

        public DateRange(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
    }
}
