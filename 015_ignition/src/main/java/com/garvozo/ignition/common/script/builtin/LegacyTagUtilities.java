/*
 * Exposes the deprecated system.tag script functions by turning script arguments into TagPath
 * objects and handing the work to abstract Impl methods that a subclass supplies. Every string
 * path goes through parseTagPath, which parses against the subclass's default provider, resolves
 * relative paths against the script's relative root, and maps legacy property names to their
 * current properties. Path parse failures reach scripts as a Python ValueError. Most other
 * failures are wrapped as a Python Java error. The value-only helpers build on read(String) and
 * readAll, so they use the same parsing and the same not-found handling.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.builtin.ialabs.BrowseTag;
import com.garvozo.ignition.common.script.builtin.ialabs.TagAlarmDefinition;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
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

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyObject;

/**
 * Legacy system.tag scripting functions. This class keeps the public API methods as non-abstract
 * impls, which perform default logic such as parsing tag paths and reading values. Most of the
 * methods here delegate to abstract impls which perform the actual work.
 *
 */
@SystemLibrary(mountPath = "system.tag")
public abstract class LegacyTagUtilities {

    /**
     * Used only by getTagValue and getTagValues, which log failures at debug level before
     * re-raising them to the script.
     */
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.scripting.legacy");

    /**
     * A 45 000 ms (45 second) wait, used by every synchronous write overload that takes no timeout
     * argument.
     */
    protected static final int LEGACY_DEFAULT_TIMEOUT_MILLIS = 45_000;

    /**
     * Search field keyed "_tagpath_" that derives a tag's full path from its configuration
     * properties.
     */
    protected static final Field<PropertySet, TagPath, PathCondition> TAG_PATH = new Field<>("_tagpath_") {
        @Override
        public @Nullable
        TagPath getValueFor(PropertySet target) {
            if (target instanceof BasicTagConfigurationModel) {
                BasicTagConfigurationModel editModel = (BasicTagConfigurationModel) target;
                // Appends the tag's own name to its parent path; for example, parent "Folder" and
                // name "T1" give "Folder/T1".
                return editModel.getPath().getChildPath(editModel.getName());
            } else {
                // Property sets that are not tag configuration models carry no path, so the field
                // has no value for them.
                return null;
            }
        }
    };

    /**
     * Adds a tag.
     */
    @NoHint
    @Deprecated
    @KeywordArgs(names = {"parentPath", "name", "tagType", "dataType", "accessRights", "enabled",
            "value", "attributes", "parameters", "overrides", "alarmList", "alarmConfig"},
            types = {String.class, String.class, String.class, String.class, String.class, boolean.class,
                    Object.class, PyDictionary.class, PyDictionary.class, PyDictionary.class, String.class,
                    PyDictionary.class})
    public void addTag(PyObject[] pyArgs, String[] keywords) throws Exception {
        // The raw positional and keyword arrays are passed through unparsed; interpreting them is
        // left to the subclass impl.
        addTagImpl(pyArgs, keywords);
    }

    /**
     * Edits a specified tag.
     */
    @NoHint
    @Deprecated
    @KeywordArgs(names = {"tagPath", "attributes", "parameters", "accessRights", "overrides", "alarmList",
            "alarmConfig"},
            types = {String.class, PyDictionary.class, PyDictionary.class, String.class, PyDictionary.class, String.class,
                    PyDictionary.class})
    public void editTag(PyObject[] pyArgs, String[] keywords) throws Exception {
        editTagImpl(pyArgs, keywords);
    }

    /**
     * Edits the alarm configuration for each tag specified in the list of paths.
     */
    @NoHint
    @Deprecated
    @KeywordArgs(names = {"tagPaths", "alarmConfig"}, types = {String[].class, PyDictionary.class})
    public void editAlarmConfig(PyObject[] pyArgs, String[] keywords) throws Exception {
        editAlarmConfigImpl(pyArgs, keywords);
    }

    /**
     * Edits each of the tags specified in the list of paths.
     */
    @NoHint
    @Deprecated
    @KeywordArgs(names = {"tagPaths", "attributes", "parameters", "accessRights", "overrides", "alarmList",
            "alarmConfig"},
            types = {String[].class, PyDictionary.class, PyDictionary.class, String.class, PyDictionary.class, String.class,
                    PyDictionary.class})
    public void editTags(PyObject[] pyArgs, String[] keywords) throws Exception {
        editTagsImpl(pyArgs, keywords);
    }

    /**
     * Finds tags by filtering on parent path, tag type, datatype, and udt parent.
     */
    @NoHint
    @Deprecated
    @KeywordArgs(names = {"parentPath", "tagPath", "tagType", "dataType", "udtParentType", "recursive", "sort"},
            types = {String.class, String.class, String.class, String.class, String.class, boolean.class, String.class})
    public BrowseTag[] browseTags(PyObject[] pyArgs, String[] keywords) throws Exception {
        return browseTagsImpl(pyArgs, keywords);
    }

    /**
     * Browses the tags under a parent path.
     */
    @NoHint
    @Deprecated
    @KeywordArgs(names = {"parentPath", "sort"}, types = {String.class, String.class})
    public BrowseTag[] browseTagsSimple(PyObject[] pyArgs, String[] keywords) throws Exception {
        return browseTagsSimpleImpl(pyArgs, keywords);
    }

    /**
     * Returns the state of all alarms for a particular tag.
     */
    @NoHint
    @Deprecated
    public TagAlarmDefinition[] getAlarmStates(@ScriptArg("tagPath") String tagPath) throws Exception {
        // Unlike read and write, the path is handed over as the raw string, with no parsing or
        // legacy property mapping here.
        return getAlarmStatesImpl(tagPath);
    }

    /**
     * Parse string tag path using the default tag provider. If the incoming string is in 'relative' form,
     * it is resolved against the script's relative tag path root.
     */
    protected TagPath parseTagPath(String path) throws IOException {
        // The subclass's default provider name is passed to the parser for every string path, so
        // the same string can resolve differently per subclass.
        TagPath ret = TagPathParser.parse(getDefaultTagProvider(), path);

        // The relative root comes from the current script context and may be absent, in which case
        // it is null.
        TagPath rootPath = ScriptContext.getRelativeTagPathRoot().orElse(null);

        // A relative path is resolved only when a root exists; without one the relative path is
        // returned unresolved.
        if (TagPathParser.isRelativePath(ret) && rootPath != null) {
            ret = TagPathParser.derelativize(ret, rootPath);
        }
        // Only paths that name a property, such as "Folder/T1.ScanClass", go through legacy name
        // mapping.
        if (ret.getProperty() != null) {
            //check to see if the property is a legacy property and map it to the updated name
            Property<?> modernProp = lookupLegacyProp(ret.getProperty());
            // lookupLegacyProp never returns null, so only the name comparison decides.
            // "ScanClass" maps to TagGroup, whose name differs, so the path is rebuilt. A name
            // that differs only in case, or has no mapping, leaves the path as parsed.
            if (modernProp != null && !modernProp.getName().equalsIgnoreCase(ret.getProperty().getName())) {
                //if the two property names differ (ignoring case), we need to re-parse the path string with
                //the updated property name
                ret = TagPathParser.parse(ret.getSource(), ret.toStringPartial() + "." + modernProp.getName());
            }
        }
        return ret;
    }

    /**
     * Returns the fully detailed value for a particular tag
     */
    @NoHint
    @Deprecated
    public QualifiedValue read(@ScriptArg("tagPath") String tagPathStr) throws Exception {
        TagPath path;
        try {
            path = parseTagPath(tagPathStr);
        } catch (IOException e) {
            // The parser's message becomes a Python ValueError, so scripts see a normal Python
            // error for a malformed path.
            throw Py.ValueError(e.getMessage());
        }
        // Reads through the batch abstract read with a one-element list. An empty result is
        // treated as "not found" instead of indexing out of range.
        QualifiedValue[] arr = read(Arrays.asList(path));
        if (arr.length > 0) {
            return arr[0];
        } else {
            throw Py.ValueError(String.format("Tag '%s' was not found", tagPathStr));
        }
    }

    /**
     * Returns a list of detailed values for several tags.
     */
    @NoHint
    @Deprecated
    public QualifiedValue[] readAll(@ScriptArg("tagPaths") String[] tagPathsArr) {
        // A null or empty array returns an empty result without calling the abstract read.
        if (tagPathsArr != null && tagPathsArr.length >= 1) {
            List<TagPath> paths = new ArrayList<>(tagPathsArr.length);
            for (String s : tagPathsArr) {
                try {
                    // Every path is parsed before anything is read, so one bad path raises a
                    // ValueError and no tags are read.
                    TagPath path = parseTagPath(s);
                    paths.add(path);
                } catch (IOException e) {
                    throw Py.ValueError(e.getMessage());
                }
            }
            try {
                return read(paths);
            } catch (Exception e) {
                // Read failures are wrapped as a Python Java error, which differs from the
                // ValueError used for parse failures.
                throw Py.JavaError(e);
            }
        }
        return new QualifiedValue[0];
    }

    @Deprecated
    @NoHint
    public final void writeToTagSynchronous(String tagPathStr, Object value) {
        // Each two-argument synchronous write overload routes to the three-argument
        // writeSynchronous with the 45 000 ms default.
        writeSynchronous(tagPathStr, value, LEGACY_DEFAULT_TIMEOUT_MILLIS);
    }

    @Deprecated
    @NoHint
    public final void writeToTagSynchronous(String tagPathStr, Object value, int timeoutMillis) {
        writeSynchronous(tagPathStr, value, timeoutMillis);
    }

    @NoHint
    public final void writeSynchronous(String tagPathStr, Object value) {
        writeSynchronous(tagPathStr, value, LEGACY_DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * Write to a tag and wait for the write to complete.
     */
    @Deprecated
    @NoHint
    public final void writeSynchronous(
        @ScriptArg("tagPath") String tagPathStr,
        @ScriptArg("value") Object value,
        @ScriptArg(value = "timeout", optional = true) int timeoutMillis) {

        TagPath path;
        try {
            // A parse failure is raised before the impl is called, so nothing is written for a bad
            // path.
            path = parseTagPath(tagPathStr);
        } catch (IOException e) {
            throw Py.ValueError(e.getMessage());
        }

        try {
            // Any exception from the synchronous write, including a timeout reported by the impl,
            // reaches the script wrapped as a Python Java error.
            writeToTagSynchronousImpl(path, value, timeoutMillis);
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        }
    }

    @Deprecated
    @NoHint
    public final void writeAllSynchronous(String[] tagPathStr, Object[] value) {
        writeAllSynchronous(tagPathStr, value, LEGACY_DEFAULT_TIMEOUT_MILLIS);
    }

    @Deprecated
    @NoHint
    public final void writeAllSynchronous(
        @ScriptArg("tagPaths") String[] tagPaths,
        @ScriptArg("values") Object[] values,
        @ScriptArg(value = "timeout", optional = true) int timeout) {

        // Only a values array shorter than the paths array is rejected. A longer one passes this
        // check, and the whole value list goes to the impl; for example, 3 values for 2 paths.
        if (values.length < tagPaths.length) {
            throw new IllegalArgumentException("Length of values does not match length of paths.");
        }

        List<TagPath> paths = new ArrayList<>(tagPaths.length);
        List<Object> valueList = Arrays.asList(values);
        try {
            for (int i = 0; i < tagPaths.length; i++) {
                // Inserting at index i is the same as appending, because the list grows one entry
                // per loop in order.
                paths.add(i, parseTagPath(tagPaths[i]));
            }
        } catch (IOException e) {
            throw Py.ValueError(e.getMessage());
        }

        try {
            // All paths are parsed before this call, so a parse error means no tag in the batch is
            // written.
            writeToTagsSynchronousImpl(paths, valueList, timeout);
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        }
    }

    /**
     * Write to a tag and return the write result
     */
    @NoHint
    @Deprecated
    @KeywordArgs(names = {"tagPath", "value", "suppressErrors"}, types = {String.class, Object.class, Boolean.class})
    public final int write(PyObject[] objects, String[] keywords) {
        // Binds the Python positional and keyword arguments to the names declared in the
        // KeywordArgs annotation of this write method.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(objects, keywords, LegacyTagUtilities.class, "write");

        String tagPathStr = args.getStringArg("tagPath");
        Object value = args.getArg("value");
        // suppressErrors is optional and defaults to false when the script omits it.
        boolean suppressErrors = args.getBooleanArg("suppressErrors", Boolean.FALSE);

        TagPath path;
        try {
            path = parseTagPath(tagPathStr);
        } catch (IOException e) {
            throw Py.ValueError(e.getMessage());
        }

        // The impl's int result is returned as is, and its exceptions are not wrapped here, unlike
        // the synchronous writes.
        return writeToTagImpl(path, value, suppressErrors);
    }

    /**
     * Write to a tag and return the write result
     */
    @NoHint
    @Deprecated
    public int writeToTag(String tagPathStr, Object value) {
        // The two-argument form always writes with error suppression off.
        return writeToTag(tagPathStr, value, false);
    }

    @NoHint
    @Deprecated
    public final int writeToTag(
        String tagPathStr,
        Object value,
        boolean suppressErrors) {

        TagPath path;
        try {
            path = parseTagPath(tagPathStr);
        } catch (IOException e) {
            throw Py.ValueError(e.getMessage());
        }

        return writeToTagImpl(path, value, suppressErrors);
    }

    @NoHint
    @Deprecated
    public int[] writeToTags(String[] tagPaths, Object[] values) {
        // Alias kept for the legacy name; the behavior is exactly writeAll's.
        return writeAll(tagPaths, values);
    }

    @NoHint
    @Deprecated
    public int[] writeAll(@ScriptArg("tagPaths") String[] tagPaths, @ScriptArg("values") Object[] values) {
        // A null array on either side returns an empty result before any length check, so a null
        // values array with non-null paths is not an error.
        if (tagPaths == null || values == null) {
            return new int[0];
        }

        // Here the counts must match exactly, which is stricter than in writeAllSynchronous; for
        // example, 2 paths and 3 values raise a ValueError.
        if (tagPaths.length != values.length) {
            throw Py.ValueError(String.format("Path count (%d) doesn't match value count (%d)",
                tagPaths.length, values.length));
        }

        // Two empty arrays return an empty result without calling the impl.
        if (tagPaths.length < 1) {
            return new int[0];
        }

        try {
            List<TagPath> paths = new ArrayList<>(tagPaths.length);
            for (String s : tagPaths) {
                // A parse failure here is caught by the outer catch and surfaces as a Python Java
                // error, not a ValueError as in the other methods.
                paths.add(parseTagPath(s));
            }

            // Batch writes from this entry point always have error suppression off.
            return writeToTagsImpl(paths, Arrays.asList(values), false);
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        }
    }

    /**
     * Removes a tag from a tag provider in the configuration.
     */
    @NoHint
    @Deprecated
    public void removeTag(@ScriptArg("tagPath") String tagPath) throws Exception {
        TagPath path;
        try {
            path = parseTagPath(tagPath);
        } catch (IOException e) {
            throw Py.ValueError(e.getMessage());
        }

        // The single path is removed through the batch impl as a one-element list.
        removeTagsImpl(Arrays.asList(path));
    }

    /**
     * Removes all tags in a list from a tag provider in the configuration.
     */
    @NoHint
    @Deprecated
    public void removeTags(@ScriptArg("tagPaths") String[] tagPaths) throws Exception {
        List<TagPath> paths = new ArrayList<>(tagPaths.length);
        for (String tagPath : tagPaths) {
            try {
                // All paths are parsed before removal starts, so one bad path removes nothing.
                paths.add(parseTagPath(tagPath));
            } catch (IOException e) {
                throw Py.ValueError(e.getMessage());
            }
        }

        removeTagsImpl(paths);
    }

    /**
     * Load a set of tags from an .xml or .csv file into the given provider.
     **/
    @NoHint
    @Deprecated
    public void loadFromFile(
        @ScriptArg("filePath") String filePath,
        @ScriptArg("provider") String providerName,
        @ScriptArg("mode") int mode
    ) throws Exception {

        // Checks run in this order: blank file path, missing file, blank provider. The first one
        // that fails decides the error message.
        if (StringUtils.isBlank(filePath)) {
            throw new IllegalArgumentException("Import file path not specified.");
        }
        File file = new File(filePath);
        if (!file.exists()) {
            throw new IllegalArgumentException("Import file not found.");
        }

        if (StringUtils.isBlank(providerName)) {
            throw new IllegalArgumentException("provider not specified");
        }

        // Mode 0 overwrites on collision and 1 ignores the collision. Any other value, such as 2
        // or -1, aborts.
        CollisionPolicy cp;
        switch (mode) {
            case 0:
                cp = CollisionPolicy.Overwrite;
                break;
            case 1:
                cp = CollisionPolicy.Ignore;
                break;
            default:
                cp = CollisionPolicy.Abort;
        }

        // The whole file is read into memory as UTF-8 before its extension is checked.
        String fileAsStr = FileUtils.readFileToString(file, StandardCharsets.UTF_8.displayName());
        List<?> results;
        String importType = null;

        // The extension match is case-sensitive, so "tags.XML" is rejected while "tags.xml" is
        // accepted.
        if (file.getName().endsWith(".xml")) {
            importType = "xml";
        } else if (file.getName().endsWith(".csv")) {
            importType = "csv";
        } else {
            throw new IllegalArgumentException("File must be an .xml or .csv file");
        }

        // The impl receives the file's text, not the file, along with "xml" or "csv".
        loadFromFileImpl(fileAsStr, importType, providerName, cp);
    }

    /**
     * Tell a tag provider to scan the given scan class.
     **/
    @NoHint
    @Deprecated
    public final void scan(@ScriptArg("provider") String provider, @ScriptArg("scname") String scname) {
        // Only the scan class name is validated here; the provider string goes to the impl
        // unchecked.
        if (StringUtils.isBlank(scname)) {
            throw new IllegalArgumentException("Scan class name can not be blank.");
        }

        try {
            scanImpl(provider, scname);
        } catch (Exception ex) {
            // Failures from the impl reach the script wrapped as a Python Java error.
            throw Py.JavaError(ex);
        }
    }

    // The following methods return only the "value" of the tag, discarding the quality and timestamp
    // information. Implementation is based on the read(String) impl.

    @Deprecated
    @NoHint
    public Object getTagValue(String tagPathStr) {
        try {
            QualifiedValue qv = read(tagPathStr);
            // A value of bad quality is an error for this value-only read, and the message
            // includes the quality.
            if (!qv.getQuality().isGood()) {
                throw Py.ValueError("Error retrieving tag: " + qv.getQuality());
            }

            return qv.getValue();
        } catch (Exception e) {
            logger.debug("Error in getTagValue", e);
            throw Py.ValueError(e.getMessage());
        }
    }

    @Deprecated
    @NoHint
    public Object[] getTagValues(String[] tagPaths) {
        // A null or empty array returns an empty array without reading.
        if (tagPaths == null || tagPaths.length < 1) {
            return new Object[0];
        }

        try {
            QualifiedValue[] qvs = readAll(tagPaths);
            Object[] obj = new Object[qvs.length];
            for (int i = 0; i < qvs.length; i++) {
                // Bad quality does not fail the call; that slot becomes None, so results stay
                // aligned with the input paths by index.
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
        // The attribute is appended as a property suffix, so it goes through legacy mapping too;
        // for example, attribute "ScanClass" is read as TagGroup.
        QualifiedValue qv = read(tagPath + "." + attribute);
        if (qv.getQuality().isGood()) {
            return qv.getValue();
        } else {
            throw Py.ValueError("Error retrieving tag attribute: " + qv.getQuality());
        }
    }

    /**
     * Never returns null: when the name has no mapping, the given property itself is returned.
     */
    protected static Property<?> lookupLegacyProp(Property<?> legacyProp) {
        String propName = legacyProp.getName();
        Property<?> currentProp = lookupLegacyProp(propName);
        return currentProp == null ? legacyProp : currentProp;
    }

    /**
     * Returns null when the name matches no fixed rename and is unknown to the tag property
     * directory.
     */
    protected static Property<?> lookupLegacyProp(String legacyPropName) {
        Property<?> currentProp = null;
        String propLowerCase = legacyPropName.toLowerCase();

        // The fixed renames compare the lowercased name, so "ScanClass" and "SCANCLASS" both map
        // to TagGroup.
        if ("scanclass".equals(propLowerCase)) {
            currentProp = WellKnownTagProps.TagGroup;
        } else if ("alarmconfiguration".equals(propLowerCase)) {
            currentProp = WellKnownTagProps.Alarms;
        } else if ("sqlbindingdatasource".equals(propLowerCase)) {
            currentProp = DBTagTypeProperties.QueryDatasource;
        } //Case-sensitive check on the original name here.
        else if ("Expression".equals(legacyPropName)) {
            currentProp = ExpressionTypeProperties.Expression;
        } else if ("udtparenttype".equals(propLowerCase)) {
            currentProp = WellKnownTagProps.TypeId;
        } else {
            // The directory is searched with the lowercased name, so case in the legacy name does
            // not affect this lookup.
            Property<?> prop = TagPropertyDirectory.getInstance().locate(propLowerCase);
            if (prop != null) {
                currentProp = prop;
            }
        }
        return currentProp;
    }

    protected abstract void addTagImpl(PyObject[] pyArgs, String[] keywords) throws Exception;

    protected abstract void editTagImpl(PyObject[] pyArgs, String[] keywords) throws Exception;

    protected abstract void editTagsImpl(PyObject[] pyArgs, String[] keywords) throws Exception;

    protected abstract void editAlarmConfigImpl(PyObject[] pyArgs, String[] keywords) throws Exception;

    protected abstract BrowseTag[] browseTagsImpl(PyObject[] pyArgs, String[] keywords) throws Exception;

    protected abstract BrowseTag[] browseTagsSimpleImpl(PyObject[] pyArgs, String[] keywords) throws Exception;

    protected abstract TagAlarmDefinition[] getAlarmStatesImpl(String tagPath) throws Exception;

    /**
     * The callers rely on results being in the same order as the paths. read(String) takes index 0
     * and treats an empty array as "tag not found".
     */
    protected abstract QualifiedValue[] read(List<TagPath> paths) throws Exception;

    /**
     * Returns the write result as an int, which write and writeToTag pass straight back to the
     * script.
     */
    protected abstract int writeToTagImpl(TagPath path, Object value, boolean suppressErrors);

    protected abstract int[] writeToTagsImpl(List<TagPath> paths, List<Object> values, boolean suppressErrors) throws Exception;

    /**
     * The timeout is in milliseconds and reaches this method unchanged from the script or from the
     * 45 000 ms default.
     */
    protected abstract void writeToTagSynchronousImpl(TagPath path, Object value, int timeoutMillis) throws Exception;

    protected abstract void writeToTagsSynchronousImpl(List<TagPath> paths, List<Object> values, int timeout) throws Exception;

    protected abstract void removeTagsImpl(List<TagPath> paths) throws Exception;

    protected abstract void scanImpl(String provider, String scname) throws Exception;

    /**
     * The provider used to parse every string path that has no explicit source.
     */
    protected abstract String getDefaultTagProvider();

    /**
     * Receives the file's entire UTF-8 text, the type "xml" or "csv", and the collision policy
     * decided by the mode argument.
     */
    protected abstract void loadFromFileImpl(String fileAsStr, String importType, String providerName, CollisionPolicy collisionPolicy) throws Exception;
}
