package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.builtin.ialabs.BrowseTag;
import com.garvozo.ignition.common.script.builtin.ialabs.TagAlarmDefinition;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.search.Field;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.DBTagTypeProperties;
import com.garvozo.ignition.common.tags.config.types.ExpressionTypeProperties;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.tags.search.conditions.PathCondition;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyObject;

/**
 * Scripting functions for the legacy tag API, mounted under system.tag; parsing and argument
 * checks live here while subclasses do the provider work.
 */
@PythonBuiltinLib(mountPath = "system.tag", scope = "A")
public abstract class LegacyTagUtilities {

    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.scripting.legacy");

    /**
     * Timeout for synchronous writes called without one, in milliseconds (45000 ms is 45 seconds).
     */
    public static final int LEGACY_DEFAULT_TIMEOUT_MILLIS = 45000;

    /**
     * Search field that yields a configuration model's full path, its parent path joined with its
     * name; any other property set gives null.
     */
    public static final Field<PropertySet, TagPath, PathCondition> TAG_PATH = new Field<PropertySet, TagPath, PathCondition>("_tagpath_") {
        @Override
        public @Nullable TagPath getValueFor(PropertySet target) {
            if (target instanceof BasicTagConfigurationModel) {
                BasicTagConfigurationModel editModel = (BasicTagConfigurationModel) target;
                return editModel.getPath().getChildPath(editModel.getName());
            } else {
                return null;
            }
        }
    };


    /**
     * Adds a tag; the keyword arguments are passed on to the implementation.
     *
     * @param pyArgs   arg objects
     * @param keywords arg names
     * @throws Exception any of various unhandled exceptions
     */
    @NoHint
    @KeywordArgs(names = {"parentPath", "name", "tagType", "dataType", "accessRights", "enabled",
        "value", "attributes", "parameters", "overrides", "alarmList", "alarmConfig"},
        types = {String.class, String.class, String.class, String.class, String.class, boolean.class,
            Object.class, PyDictionary.class, PyDictionary.class, PyDictionary.class, String.class, PyDictionary.class})
    @Deprecated
    public void addTag(PyObject[] pyArgs, String[] keywords) throws Exception {
        addTagImpl(pyArgs, keywords);
    }

    protected abstract void addTagImpl(PyObject[] pyArgs, String[] keywords) throws Exception;

    @NoHint
    @KeywordArgs(names = {"tagPath", "attributes", "parameters", "accessRights", "overrides", "alarmList", "alarmConfig"},
        types = {String.class, PyDictionary.class, PyDictionary.class, String.class,
            PyDictionary.class, String.class, PyDictionary.class})
    @Deprecated
    public void editTag(PyObject[] pyArgs, String[] keywords) throws Exception {
        editTagImpl(pyArgs, keywords);
    }

    protected abstract void editTagImpl(PyObject[] pyArgs, String[] keywords) throws Exception;

    @NoHint
    @KeywordArgs(names = {"tagPaths", "attributes", "parameters", "accessRights", "overrides", "alarmList", "alarmConfig"},
        types = {String[].class, PyDictionary.class, PyDictionary.class, String.class,
            PyDictionary.class, String.class, PyDictionary.class})
    @Deprecated
    public void editTags(PyObject[] pyArgs, String[] keywords) throws Exception {
        editTagsImpl(pyArgs, keywords);
    }

    protected abstract void editTagsImpl(PyObject[] pyArgs, String[] keywords) throws Exception;

    @NoHint
    @KeywordArgs(names = {"tagPaths", "alarmConfig"}, types = {String[].class, PyDictionary.class})
    @Deprecated
    public void editAlarmConfig(PyObject[] pyArgs, String[] keywords) throws Exception {
        editAlarmConfigImpl(pyArgs, keywords);
    }

    protected abstract void editAlarmConfigImpl(PyObject[] pyArgs, String[] keywords) throws Exception;

    @NoHint
    @KeywordArgs(names = {"parentPath", "tagPath", "tagType", "dataType", "udtParentType", "recursive", "sort"},
        types = {String.class, String.class, String.class, String.class, String.class, boolean.class, String.class})
    @Deprecated
    public BrowseTag[] browseTags(PyObject[] pyArgs, String[] keywords) throws Exception {
        return browseTagsImpl(pyArgs, keywords);
    }

    protected abstract BrowseTag[] browseTagsImpl(PyObject[] pyArgs, String[] keywords) throws Exception;

    @NoHint
    @KeywordArgs(names = {"parentPath", "sort"}, types = {String.class, String.class})
    @Deprecated
    public BrowseTag[] browseTagsSimple(PyObject[] pyArgs, String[] keywords) throws Exception {
        return browseTagsSimpleImpl(pyArgs, keywords);
    }

    protected abstract BrowseTag[] browseTagsSimpleImpl(PyObject[] pyArgs, String[] keywords) throws Exception;


    @NoHint
    @Deprecated
    public TagAlarmDefinition[] getAlarmStates(@ScriptArg("tagPath") String tagPath) throws Exception {
        return getAlarmStatesImpl(tagPath);
    }

    protected abstract TagAlarmDefinition[] getAlarmStatesImpl(String tagPath) throws Exception;


    protected TagPath parseTagPath(String path) throws IOException {
        TagPath ret = TagPathParser.parse(getDefaultTagProvider(), path);
        // Relative paths are resolved against the script context's root only when one is set;
        // otherwise the relative path is passed on unchanged.
        if (TagPathParser.isRelativePath(ret) && ScriptContext.relativeTagPathRoot() != null) {
            ret = TagPathParser.derelativize(ret, ScriptContext.relativeTagPathRoot());
        }

        // Legacy property names on the path are mapped to current properties, so an old script
        // using ".ScanClass" reaches the current tag group property.
        if (ret.getProperty() != null) {
            Property<?> modernProp = lookupLegacyProp(ret.getProperty());
            if (modernProp != null) {
                // Rewrite the path when the legacy property name maps to a differently named current property
                if (!modernProp.getName().equalsIgnoreCase(ret.getProperty().getName())) {
                    // The path is re-parsed against its own source rather than the default
                    // provider, so a path that named a provider keeps it.
                    ret = TagPathParser.parse(ret.getSource(), ret.toStringPartial() + "." + modernProp.getName());
                }
            }
        }

        return ret;
    }


    /**
     * Reads a single tag value.
     *
     * @param tagPathStr path to the tag value to read
     * @return the qualified value of the tag
     * @throws Exception If an exception occurs when retrieving the tag value
     */
    @NoHint
    @Deprecated
    public QualifiedValue read(@ScriptArg("tagPath") String tagPathStr) throws Exception {
        TagPath path;
        try {
            path = parseTagPath(tagPathStr);
        } catch (IOException e) {
            throw Py.ValueError(e.getMessage());
        }

        // A path that resolves to nothing yields an empty array, which is reported as a not-found
        // error.
        QualifiedValue[] arr = read(Arrays.asList(path));
        if (arr.length > 0) {
            return arr[0];
        } else {
            throw Py.ValueError(String.format("Tag '%s' was not found", tagPathStr));
        }
    }

    protected abstract QualifiedValue[] read(List<TagPath> paths) throws Exception;


    /**
     * Reads a list of tag values.
     *
     * @param tagPathsArr paths to the tag values to read
     * @return the qualified values of the tags
     */
    @NoHint
    @Deprecated
    public QualifiedValue[] readAll(@ScriptArg("tagPaths") String[] tagPathsArr) {
        // Null or empty input returns an empty array without calling the provider.
        if (tagPathsArr == null || tagPathsArr.length < 1)
            return new QualifiedValue[0];

        List<TagPath> paths = new ArrayList<>(tagPathsArr.length);

        // A single unparsable path fails the whole call before anything is read.
        for (String s : tagPathsArr) {
            try {
                TagPath path = parseTagPath(s);
                paths.add(path);
            } catch (IOException e) {
                throw Py.ValueError(e.getMessage());
            }
        }

        try {
            return read(paths);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    /**
     * Writes to the specified tag, blocking until the provider has finished writing.
     *
     * @deprecated use {@link #writeSynchronous(String, Object, int)}
     */
    @Deprecated
    @NoHint
    public final void writeToTagSynchronous(String tagPathStr, Object value) {
        writeSynchronous(tagPathStr, value, LEGACY_DEFAULT_TIMEOUT_MILLIS);
    }

    @NoHint
    public final void writeSynchronous(String tagPathStr, Object value) {
        writeSynchronous(tagPathStr, value, LEGACY_DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * Writes to the specified tag, blocking until the provider has finished writing.
     *
     * @deprecated use {@link #writeSynchronous(String, Object, int)}
     */
    @Deprecated
    @NoHint
    public final void writeToTagSynchronous(String tagPathStr, Object value, int timeoutMillis) {
        writeSynchronous(tagPathStr, value, timeoutMillis);
    }

    /**
     * Writes to the specified tag, blocking until the provider has finished writing
     */
    @Deprecated
    @NoHint
    public final void writeSynchronous(
        @ScriptArg("tagPath") String tagPathStr,
        @ScriptArg("value") Object value,
        @ScriptArg(value = "timeout", optional = true) int timeoutMillis) {
        TagPath path;
        try {
            path = parseTagPath(tagPathStr);
        } catch (IOException e) {
            throw Py.ValueError(e.getMessage());
        }

        try {
            writeToTagSynchronousImpl(path, value, timeoutMillis);
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        }
    }

    protected abstract void writeToTagSynchronousImpl(TagPath path, Object value, int timeoutMillis) throws Exception;


    /**
     * Writes to one or more tags, blocking until the provider has finished writing.
     *
     * @param tagPathStr An array of tag paths
     * @param value      An array of values
     */
    @Deprecated
    @NoHint
    public final void writeAllSynchronous(String[] tagPathStr, Object[] value) {
        writeAllSynchronous(tagPathStr, value, LEGACY_DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * Writes to one or more tags, blocking until the provider has finished writing.
     *
     * @param tagPathStr    An array of tag paths
     * @param values        An array of values
     * @param timeoutMillis the timeout for the write
     */
    @Deprecated
    @NoHint
    public final void writeAllSynchronous(
        @ScriptArg("tagPaths") String[] tagPathStr,
        @ScriptArg("values") Object[] values,
        @ScriptArg(value = "timeout", optional = true) int timeoutMillis) {

        // Extra values beyond the path count are allowed and passed on; only fewer values than
        // paths is rejected.
        if (values.length < tagPathStr.length) {
            throw new IllegalArgumentException("Length of values does not match length of paths.");
        }
        List<TagPath> paths = new ArrayList<>(tagPathStr.length);
        List<Object> valueList = Arrays.asList(values);

        try {
            for (int i = 0; i < tagPathStr.length; i++) {
                // Every path is parsed before the write starts, so a bad path aborts with nothing
                // written.
                paths.add(i, parseTagPath(tagPathStr[i]));
            }
        } catch (IOException e) {
            throw Py.ValueError(e.getMessage());
        }

        try {
            writeToTagsSynchronousImpl(paths, valueList, timeoutMillis);
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        }
    }

    protected abstract void writeToTagsSynchronousImpl(List<TagPath> paths, List<Object> value, int timeout) throws Exception;


    protected abstract int writeToTagImpl(TagPath tagPath, Object value, boolean suppressErrors);


    /**
     * Writes a value to a single tag path.
     *
     * @param pyArgs   arg objects
     * @param keywords arg names
     * @return an integer quality code
     */
    @NoHint
    @KeywordArgs(names = {"tagPath", "value", "suppressErrors"}, types = {String.class, Object.class, Boolean.class})
    @Deprecated
    public final int write(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, LegacyTagUtilities.class, "write");

        String tagPathStr = args.getStringArg("tagPath");
        Object value = args.getArg("value");
        // suppressErrors defaults to false when the caller omits it.
        boolean suppressErrors = args.getBooleanArg("suppressErrors", false);

        TagPath path;
        try {
            path = parseTagPath(tagPathStr);
        } catch (IOException e) {
            throw Py.ValueError(e.getMessage());
        }

        return writeToTagImpl(path, value, suppressErrors);
    }

    /**
     * The writeToTag function writes a value to a given tag, with suppressErrors set to false.
     *
     * @param tagPathStr the path to the tag to write to.
     * @param value      the value to write
     * @return an integer status code
     */
    @NoHint
    @Deprecated
    public int writeToTag(String tagPathStr, Object value) {
        return writeToTag(tagPathStr, value, false);
    }

    /**
     * The writeToTag function writes a value to a given tag.
     *
     * @return an integer status code
     */
    @NoHint
    @Deprecated
    public final int writeToTag(String tagPathStr, Object value, boolean suppressErrors) {
        TagPath path;
        try {
            path = parseTagPath(tagPathStr);
        } catch (IOException e) {
            throw Py.ValueError(e.getMessage());
        }

        return writeToTagImpl(path, value, suppressErrors);
    }


    protected abstract int[] writeToTagsImpl(List<TagPath> paths, List<Object> value, boolean suppressErrors) throws Exception;


    /**
     * The writeToTags function writes values to a list of tag paths.
     *
     * @return an array of status codes as integers
     */
    @NoHint
    @Deprecated
    public int[] writeToTags(String[] tagPathStr, Object[] value) {
        return writeAll(tagPathStr, value);
    }

    /**
     * The writeAll function writes values to a list of tag paths.
     *
     * @return an array of status codes as integers
     */
    @NoHint
    @Deprecated
    public int[] writeAll(@ScriptArg("tagPaths") String[] tagPathStr, @ScriptArg("values") Object[] value) {
        // Null paths or values give an empty result rather than an error, but arrays of unequal
        // length are rejected below.
        if (tagPathStr == null || value == null)
            return new int[0];

        if (tagPathStr.length != value.length) {
            throw Py.ValueError(String.format("Path count (%d) doesn't match value count (%d)", tagPathStr.length, value.length));
        }

        // Checked after the length match, so two empty arrays return an empty result without
        // calling the provider.
        if (tagPathStr.length < 1)
            return new int[0];

        try {
            List<TagPath> paths = new ArrayList<>(tagPathStr.length);
            for (String s : tagPathStr) {
                paths.add(parseTagPath(s));
            }

            return writeToTagsImpl(paths, Arrays.asList(value), false);
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        }
    }


    protected abstract void removeTagsImpl(List<TagPath> paths) throws Exception;

    /**
     * The removeTag function removes a single tag specified by tagPath.
     *
     * @param tagPathStr the path to an existing tag
     * @throws Exception if something goes wrong
     */
    @Deprecated
    @NoHint
    public void removeTag(@ScriptArg("tagPath") String tagPathStr) throws Exception {
        TagPath path;
        try {
            path = parseTagPath(tagPathStr);
        } catch (IOException e) {
            throw Py.ValueError(e.getMessage());
        }

        removeTagsImpl(Arrays.asList(path));
    }

    /**
     * The removeTags function removes a list of tags.
     */
    @Deprecated
    @NoHint
    public void removeTags(@ScriptArg("tagPaths") String[] tagPathStr) throws Exception {
        // A null array throws here; an empty one reaches the provider as an empty list.
        List<TagPath> paths = new ArrayList<>(tagPathStr.length);
        for (String tagPath : tagPathStr) {
            try {
                paths.add(parseTagPath(tagPath));
            } catch (IOException e) {
                throw Py.ValueError(e.getMessage());
            }
        }

        removeTagsImpl(paths);
    }

    protected abstract void loadFromFileImpl(String importFileAsStr, String importType, String providerName,
                                             CollisionPolicy collisionPolicy) throws Exception;


    /**
     * The loadFromFile function loads an XML or CSV file of tags into a tag provider.
     *
     * @param importFilePath the path to the XML or CSV file of tags to be imported
     * @throws Exception if something goes wrong
     */
    @Deprecated
    @NoHint
    public void loadFromFile(
        @ScriptArg("filePath") String importFilePath,
        @ScriptArg("provider") String providerName,
        @ScriptArg("mode") int collisionPolicy) throws Exception {

        if (StringUtils.isBlank(importFilePath))
            throw new IllegalArgumentException("Import file path not specified.");

        File importFile = new File(importFilePath);
        if (!importFile.exists())
            throw new IllegalArgumentException("Import file not found.");

        if (StringUtils.isBlank(providerName))
            throw new IllegalArgumentException("provider not specified");


        CollisionPolicy cp;
        // Mode 0 overwrites, 1 ignores collisions; 2 and any other value abort.
        switch (collisionPolicy) {
            case 0:
                cp = CollisionPolicy.Overwrite;
                break;
            case 1:
                cp = CollisionPolicy.Ignore;
                break;
            case 2:
            default:
                cp = CollisionPolicy.Abort;
                break;
        }

        String fileAsStr = FileUtils.readFileToString(importFile, StandardCharsets.UTF_8.displayName());

        List<?> results = null;
        String importType = null;

        // The extension check is case-sensitive, so "tags.XML" is rejected; the file has already
        // been read in full as UTF-8 at this point.
        if (importFile.getName().endsWith(".xml")) {
            importType = "xml";
        } else if (importFile.getName().endsWith(".csv")) {
            importType = "csv";
        } else {
            throw new IllegalArgumentException("File must be an .xml or .csv file");
        }

        loadFromFileImpl(fileAsStr, importType, providerName, cp);
    }


    protected abstract void scanImpl(String providerName, String scanClassName) throws Exception;

    /**
     * Requests a scan of the named scan class on the specified provider.
     *
     * @param provider the provider to scan
     * @param scanClassName the scan class name
     */
    @NoHint
    @Deprecated
    public final void scan(@ScriptArg("provider") String provider, @ScriptArg("scname") String scanClassName) {
        if (StringUtils.isBlank(scanClassName))
            throw new IllegalArgumentException("Scan class name can not be blank.");

        try {
            scanImpl(provider, scanClassName);
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        }
    }


    protected abstract String getDefaultTagProvider();


    @Deprecated
    @NoHint
    public Object getTagValue(String tagPathStr) {
        try {
            QualifiedValue qv = read(tagPathStr);
            // Bad quality becomes a ValueError; the catch below logs it and rethrows as a
            // ValueError with the same message.
            if (qv.getQuality().isGood()) {
                return qv.getValue();
            } else {
                throw Py.ValueError("Error retrieving tag: " + qv.getQuality());
            }
        } catch (Exception e) {
            logger.debug("Error in getTagValue", e);
            throw Py.ValueError(e.getMessage());
        }
    }


    @Deprecated
    @NoHint
    public Object[] getTagValues(String[] tagPaths) {
        if (tagPaths == null || tagPaths.length < 1)
            return new Object[0];

        try {
            QualifiedValue[] qvs = readAll(tagPaths);
            Object[] obj = new Object[qvs.length];
            for (int i = 0; i < qvs.length; i++) {
                // Bad-quality entries come back as None at the same index instead of failing the
                // call.
                if (qvs[i].getQuality().isGood()) {
                    obj[i] = qvs[i].getValue();
                } else {
                    obj[i] = null;
                }
            }
            return obj;
        } catch (Exception ex) {
            logger.debug("Error in getTagValues", ex);
            throw Py.JavaError(ex);
        }
    }

    @Deprecated
    @NoHint
    public Object getAttribute(String tagPath, String attribute) throws Exception {
        // The attribute is appended as a property path, so legacy attribute names go through the
        // same mapping as any other path.
        QualifiedValue qv = read(tagPath + "." + attribute);
        if (qv.getQuality().isGood()) {
            return qv.getValue();
        } else {
            throw Py.ValueError("Error retrieving tag attribute: " + qv.getQuality());
        }
    }


    /**
     * Falls back to the given property when no current match exists, so the result is never null
     * for a non-null argument.
     */
    protected static Property<?> lookupLegacyProp(Property<?> legacyProp) {
        String propName = legacyProp.getName();
        Property<?> currentProp = lookupLegacyProp(propName);
        return currentProp == null ? legacyProp : currentProp;
    }

    /**
     * Returns null when the name matches neither a known legacy name nor a directory entry;
     * callers must handle that.
     */
    protected static Property<?> lookupLegacyProp(String legacyPropName) {
        Property<?> currentProp = null;
        String propLowerCase = legacyPropName.toLowerCase();

        // Names are compared lower-cased, so "ScanClass" and "scanclass" both map to the tag group
        // property.
        if ("scanclass".equals(propLowerCase)) {
            currentProp = WellKnownTagProps.TagGroup;
        } else if ("alarmconfiguration".equals(propLowerCase)) {
            currentProp = WellKnownTagProps.Alarms;
        } else if ("sqlbindingdatasource".equals(propLowerCase)) {
            currentProp = DBTagTypeProperties.QueryDatasource;
        } else if ("Expression".equals(legacyPropName)) {
            // Matched case-sensitively, unlike the other legacy names
            currentProp = ExpressionTypeProperties.Expression;
        } else if ("udtparenttype".equals(propLowerCase)) {
            currentProp = WellKnownTagProps.TypeId;
        } else {
            // Unmapped names are looked up in the property directory by their lower-cased form.
            Property<?> prop = TagPropertyDirectory.getInstance().locate(propLowerCase);
            if (prop != null) {
                currentProp = prop;
            }
        }
        return currentProp;
    }
}
