/*
 * Gives scripts tag reads, writes, history and density queries, and tag import from files.
 * Script-supplied path strings are parsed into TagPath first. Single reads and existence checks go
 * straight to the shared tagManager. Batch reads, writes, synchronous writes and history queries
 * go to abstract *Impl methods that subclasses supply. Failures surface as Python exceptions, and
 * deprecated entry points forward to their newer counterparts.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.gui.progress.DummyTaskProgressListener;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.importexport.ImportException;
import com.garvozo.ignition.common.sqltags.importexport.TagImportData;
import com.garvozo.ignition.common.sqltags.importexport.TagImporter;
import com.garvozo.ignition.common.sqltags.importexport.TagImporterFactory;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.model.udt.TypeManager;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.sqltags.tagpaths.SourceAlteredTagPath;
import com.garvozo.ignition.common.util.TimeUnits;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PySequence;

/**
 * Module to enable tag reading / writing functionality.
 */
@PythonBuiltinLib(
    mountPath = "system.tag",
    scope = "A"
)
public abstract class AbstractTagUtilities {

    static {
        // Runs once at class load and registers a resource bundle under the class's simple name,
        // which is the same string used as docBundlePrefix in the @ScriptFunction annotations
        // below. The bundle location is the fully qualified name with dots turned into slashes.
        BundleUtil.get().addBundle(
            AbstractTagUtilities.class.getSimpleName(),
            AbstractTagUtilities.class.getClassLoader(),
            AbstractTagUtilities.class.getName().replace('.', '/')
        );
    }

    /**
     * Set only by the constructor in the code shown. It backs getTag, getTagValue, read, exists
     * and loadFromFile, and it is protected so subclasses can reach it too.
     */
    protected TagManagerBase tagManager;

    public AbstractTagUtilities(TagManagerBase tagManager) {
        this.tagManager = tagManager;
    }

    /**
     * A path the parser rejects becomes a Python IOError; otherwise whatever the manager returns,
     * null included, is handed back unchanged.
     */
    @NoHint
    public Tag getTag(@ScriptArg("tagPath") String tagPathStr) {
        try {
            TagPath path = TagPathParser.parse(tagPathStr);
            return tagManager.getTag(path);
        } catch (IOException ioex) {
            throw Py.IOError(ioex);
        }
    }

    /**
     * A missing tag, or one whose value has NOT_FOUND quality, raises a Python NameError, except
     * when the path asks for the Quality property, which instead yields DataQuality.NOT_FOUND.
     */
    @Deprecated
    @NoHint
    public Object getTagValue(String tagPathStr) {
        try {
            TagPath path = TagPathParser.parse(tagPathStr);
            Tag tag = tagManager.getTag(path);

            TagValue value = tag == null ? null : tag.getValue();

            // if the tag is null or it's not found... check to see if it's being asked to be a quality.
            // otherwise throw a nameerror if it was specified at all and not just the default.
            if (tag == null || value != null && DataQuality.NOT_FOUND.is(value.getQuality())) {
                // The test above reads as "tag is null, or (value is non-null and NOT_FOUND)"
                // because && binds tighter than ||.
                if (TagProp.Quality.equals(path.getProperty())) {
                    return DataQuality.NOT_FOUND;
                } else {
                    throw Py.NameError(String.format("Tag '%s' doesn't exist.", tagPathStr));
                }
            }

            // Returns the value of whichever property the path names, so a path ending in a
            // property other than Value reads that attribute.
            return tag.getAttribute(path.getProperty()).getValue();
        } catch (IOException ioex) {
            throw Py.IOError(ioex);
        }
    }

    /**
     * A null or empty array returns an empty array without calling the subclass. Every path is
     * parsed before the single batch read, and any failure, parse errors included, is wrapped as a
     * Python JavaError.
     */
    @Deprecated
    @NoHint
    public Object[] getTagValues(String[] tagPaths) {
        if (tagPaths == null || tagPaths.length < 1) {
            return new Object[0];
        }

        try {
            List<TagPath> paths = new ArrayList<TagPath>(tagPaths.length);
            for (String s : tagPaths) {
                paths.add(TagPathParser.parse(s));
            }

            // Index i of the result is paired with path i, so the implementation must return one
            // value per path in the same order; the assert checks only the size and only when
            // assertions are enabled.
            List<TagValue> values = getTagValuesImpl(paths);
            assert (values.size() == paths.size());

            Object[] ret = new Object[values.size()];
            for (int i = 0; i < values.size(); i++) {
                TagPath path = paths.get(i);
                TagValue value = values.get(i);

                // A value read with bad quality is returned as null
                if (path.getProperty() == TagProp.Value && !value.getQuality().isGood()) {
                    // Only reads of the Value property are nulled on bad quality; asking for
                    // another property of a bad-quality tag still returns that property's value.
                    ret[i] = null;
                } else {
                    ret[i] = value.getValue();
                }
            }

            return ret;
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        }
    }

    /**
     * A bad path raises a Python ValueError. A missing tag is reported as a value of null with
     * NOT_FOUND quality instead of an exception.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    public QualifiedValue read(@ScriptArg("tagPath") String tagPathStr) {
        TagPath path;
        try {
            path = TagPathParser.parse(tagPathStr);
        } catch (IOException e) {
            throw Py.ValueError(e.getMessage());
        }
        Tag tag = tagManager.getTag(path);

        // if the tag is null it's not found - notify the caller of that.
        if (tag == null) {
            return new BasicQualifiedValue(null, DataQuality.NOT_FOUND);
        }

        TagProp prop = path.getProperty();
        return tag.getAttribute(prop);
    }

    /**
     * Paths are parsed outside the try block so that a bad path raises ValueError, while failures
     * in the batch read itself become JavaError. A null or empty array returns an empty array.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    public QualifiedValue[] readAll(@ScriptArg("tagPaths") String[] tagPathsArr) {
        if (tagPathsArr == null || tagPathsArr.length < 1) {
            return new QualifiedValue[0];
        }

        List<TagPath> paths = new ArrayList<>(tagPathsArr.length);
        for (String s : tagPathsArr) {
            TagPath path;
            try {
                path = TagPathParser.parse(s);
            } catch (IOException e) {
                throw Py.ValueError(e.getMessage());
            }
            paths.add(path);
        }

        try {
            List<TagValue> values = getTagValuesImpl(paths);
            assert (values.size() == paths.size());

            // Copies the implementation's list in path order into the array returned to the
            // script.
            QualifiedValue[] ret = values.toArray(new QualifiedValue[values.size()]);
            return ret;
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    /**
     * An unparseable path yields false rather than raising. A tag that exists but carries
     * NOT_FOUND quality also counts as absent.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    public boolean exists(@ScriptArg("tagPath") String tagPathStr) {
        TagPath path;
        try {
            path = TagPathParser.parse(tagPathStr);
        } catch (IOException e) {
            return false;
        }
        Tag tag = tagManager.getTag(path);
        return tag != null && tag.getValue().getQuality() != DataQuality.NOT_FOUND;
    }

    /**
     * @param tagPathStr the string form of a tag path
     * @param value      the value to write
     * @deprecated
     */
    @NoHint
    @Deprecated
    public int writeToTag(String tagPathStr, Object value) {
        // Uses suppressErrors = false.
        return writeToTag(tagPathStr, value, false);
    }

    @NoHint
    @Deprecated
    public final int writeToTag(String tagPathStr, Object value, boolean suppressErrors) {
        return writeToTagImpl(tagPathStr, value, suppressErrors);
    }

    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"tagPath", "value", "suppressErrors"}, types = {String.class, Object.class, Boolean.class})
    public final int write(PyObject[] objects, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(objects, keywords, AbstractTagUtilities.class, "write");

        String tagPathStr = args.getStringArg("tagPath");
        Object value = args.getArg("value");
        boolean suppressErrors = args.getBooleanArg("suppressErrors", Boolean.FALSE);

        return writeToTagImpl(tagPathStr, value, suppressErrors);
    }

    /**
     * @deprecated
     */
    @NoHint
    @Deprecated
    public int[] writeToTags(String[] tagPaths, Object[] values) {
        return writeAll(tagPaths, values);
    }

    /**
     * A null for either array returns an empty result before lengths are compared.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    public int[] writeAll(@ScriptArg("tagPaths") String[] tagPaths, @ScriptArg("values") Object[] values) {
        if (tagPaths == null || values == null) {
            return new int[0];
        } else if (tagPaths.length != values.length) {
            // For example, 3 paths with 2 values raise "Path count (3) doesn't match value count
            // (2)".
            throw Py.ValueError(String.format("Path count (%d) doesn't match value count (%d)", tagPaths.length, values.length));
        } else if (tagPaths.length < 1) {
            return new int[0];
        }

        try {
            List<TagPath> paths = new ArrayList<TagPath>(tagPaths.length);
            for (String s : tagPaths) {
                paths.add(TagPathParser.parse(s));
            }

            // Arrays.asList keeps the values in array order, so value i lines up with parsed path
            // i.
            int[] returnCodes = writeToTagsImpl(paths, Arrays.asList(values));
            return returnCodes;
        } catch (Exception ex) {
            throw Py.JavaError(ex);
        }
    }

    /**
     * Callers pair results with paths by index, so the list must match paths in size and order.
     */
    protected abstract List<TagValue> getTagValuesImpl(List<TagPath> paths) throws Exception;

    protected abstract int[] writeToTagsImpl(List<TagPath> paths, List<Object> values) throws Exception;

    /**
     * Shared by writeToTag and write, which differ only in how arguments arrive.
     */
    protected abstract int writeToTagImpl(String tagPathStr, Object value, boolean suppressErrors);

    /**
     * @deprecated
     */
    @Deprecated
    @NoHint
    public final void writeToTagSynchronous(String tagPathStr, Object value) {
        // Uses the same default timeout of 45 as the two-argument writeSynchronous.
        writeSynchronous(tagPathStr, value, 45);
    }

    /**
     * @param tagPathStr the string form of a tag path
     * @param value      the value to write
     * @deprecated
     */
    @Deprecated
    @NoHint
    public final void writeToTagSynchronous(String tagPathStr, Object value, int timeout) {
        writeSynchronous(tagPathStr, value, timeout);
    }

    /**
     * @param tagPathStr the string form of a tag path
     * @param value      the value to write
     */
    @NoHint
    public final void writeSynchronous(String tagPathStr, Object value) {
        writeSynchronous(tagPathStr, value, 45);
    }

    /**
     * The timeout is optional from scripts; every Java overload above ends here.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    public final void writeSynchronous(@ScriptArg("tagPath") String tagPathStr, @ScriptArg("value") Object value, @ScriptArg(value = "timeout", optional = true) int timeout) {
        writeToTagSynchronousImpl(tagPathStr, value, timeout);
    }

    protected abstract void writeToTagSynchronousImpl(String tagPathStr, Object value, int timeout);

    /**
     * Resolves a time window, an interval and a result size from optional keyword arguments, then
     * parses the paths and hands everything to queryTagHistoryImpl. The aggregation mode and
     * return format default to Average and Wide.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(
        names = {"paths", "startDate", "endDate", "returnSize", "aggregationMode", "returnFormat", "columnNames",
            "intervalHours", "intervalMinutes", "rangeHours", "rangeMinutes"},
        types = {PySequence.class, Date.class, Date.class, Integer.class, String.class, String.class, PySequence.class,
            Integer.class, Integer.class, Integer.class, Integer.class})
    public Dataset queryTagHistory(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(objects, keywords, AbstractTagUtilities.class, "queryTagHistory");

        // A missing paths argument raises TypeError; a value that is not a sequence would fail
        // this cast.
        PySequence paths = (PySequence) args.getArg("paths");

        if (paths == null) {
            throw Py.TypeError("system.tag.queryTagHistory() is missing argument \"paths\"");
        }

        Date start = null;
        Date end = null;
        Long intervalMSec = null;
        Long rangeMSec = null;

        //The following chunks can throw exceptions if the user provided arguments are invalid.
        end = args.getDateArg("endDate");
        start = args.getDateArg("startDate");

        Integer amount = args.getIntArg("intervalHours");
        if (amount != null) {
            // Hours become milliseconds; for example 2 gives 7,200,000.
            intervalMSec = (long) amount * 60L * 1000L * 60L;
        }

        amount = args.getIntArg("intervalMinutes");
        if (amount != null) {
            long sec = (long) amount * 60L * 1000L;

            // Minutes are added to any hours already given; intervalHours 1 with intervalMinutes
            // 30 gives 5,400,000 ms.
            intervalMSec = (intervalMSec == null ? 0 : intervalMSec) + sec;
        }

        amount = args.getIntArg("rangeHours");
        if (amount != null) {
            rangeMSec = (long) amount * 60L * 1000L * 60L;
        }

        amount = args.getIntArg("rangeMinutes");
        if (amount != null) {
            long msec = (long) amount * 60L * 1000L;

            rangeMSec = (rangeMSec == null ? 0 : rangeMSec) + msec;
        }

        // With neither date, end is now and start is end minus |range|, or minus 8 hours when no
        // range is given. With only a start, end is start plus the signed range, or now when no
        // range is given.
        if (end == null) {
            if (start == null) {
                end = new Date();
                start = new Date(end.getTime() - (rangeMSec == null ? TimeUnits.toMillis(8D, TimeUnits.HOUR) : Math.abs(rangeMSec)));
            } else {
                end = rangeMSec == null ? new Date() : new Date(start.getTime() + rangeMSec);
            }
        }

        if (start == null) {
            // Reached when only an end was given: start is end minus |range|, or 8 hours earlier
            // when no range is given.
            start = new Date(end.getTime() - (rangeMSec == null ? TimeUnits.toMillis(8D, TimeUnits.HOUR) : Math.abs(rangeMSec)));
        }

        Integer returnSize = args.getIntArg("returnSize");
        if (returnSize == null) {

            //If no explicit size was set and no interval was set, the return size is -1.
            if (intervalMSec != null) {
                long startMillis = start.getTime();
                long endMillis = end.getTime();

                //Determine the number of whole intervals between the start and end times, plus one,
                //and move the end time to the last interval boundary.
                long diff = endMillis - startMillis;

                // diff / intervalMSec is integer division, so floor has no effect. For example,
                // start 0, end 10,000,000 and interval 3,600,000 give 2 + 1 = 3, which moves end
                // to 10,800,000 and sets returnSize to 3. An exact multiple still gains one extra
                // interval.
                endMillis = startMillis + (long) (intervalMSec * Math.floor((diff / intervalMSec) + 1L));

                end = new Date(endMillis);

                returnSize = (int) Math.floor((endMillis - startMillis) / intervalMSec);
            } else {
                // Without an explicit size or an interval, -1 is passed on to the implementation.
                returnSize = -1;
            }
        }

        // The name must match an enum constant exactly, since valueOf is case-sensitive; an
        // unknown name raises TypeError.
        String aggregationMode = args.getStringArg("aggregationMode", AggregationMode.Average.name());
        AggregationMode aggregation;
        try {
            aggregation = AggregationMode.valueOf(aggregationMode);
        } catch (IllegalArgumentException ex) {
            throw Py.TypeError("Aggregation mode \"" + aggregationMode + "\" does not exist.");
        }

        // Handled the same way as the aggregation mode, defaulting to Wide.
        String returnFormat = args.getStringArg("returnFormat", ReturnFormat.Wide.name());
        ReturnFormat format;
        try {
            format = ReturnFormat.valueOf(returnFormat);
        } catch (IllegalArgumentException ex) {
            throw Py.TypeError("Return format \"" + returnFormat + "\" does not exist.");
        }

        // Each element is converted with toString and parsed; parse failures propagate through the
        // declared Exception.
        List<TagPath> pathList = new ArrayList<>(paths.__len__());
        for (int i = 0; i < paths.__len__(); i++) {
            pathList.add(TagPathParser.parse(paths.__finditem__(i).toString()));
        }

        // Stays null when columnNames is omitted, so the implementation must accept a null alias
        // list.
        List<String> aliases = null;
        PySequence aliasSeq = (PySequence) args.getArg("columnNames");
        if (aliasSeq != null) {
            aliases = new ArrayList<>(aliasSeq.__len__());

            for (int i = 0; i < aliasSeq.__len__(); i++) {
                aliases.add(aliasSeq.__finditem__(i).toString());
            }
        }

        return queryTagHistoryImpl(pathList, start, end, returnSize, aggregation, format, aliases);
    }

    protected abstract Dataset queryTagHistoryImpl(List<TagPath> paths, Date startDate, Date endDate, int returnSize, AggregationMode aggregationMode, ReturnFormat returnFormat, List<String> columnNames) throws Exception;

    /**
     * Parses the paths and resolves the dates, then delegates to queryTagDensityImpl. endDate
     * defaults to now.
     */
    @ScriptFunction(docBundlePrefix = "AbstractTagUtilities")
    @KeywordArgs(names = {"paths", "startDate", "endDate"}, types = {PySequence.class, Date.class, Date.class})
    public Dataset queryTagDensity(PyObject[] objects, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(objects, keywords, AbstractTagUtilities.class, "queryTagDensity");
        PySequence paths = (PySequence) args.getArg("paths");

        if (paths == null) {
            throw Py.TypeError("system.tag.queryTagDensity() is missing argument \"paths\"");
        }

        Date endDate = args.getDateArg("endDate", new Date());
        Date startDate = args.getDateArg("startDate");

        // The default start is 8 hours before the current time, computed independently of any
        // endDate supplied.
        if (startDate == null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, -8);
            startDate = cal.getTime();
        }

        List<TagPath> pathList = new ArrayList<>(paths.__len__());
        for (int i = 0; i < paths.__len__(); i++) {
            pathList.add(TagPathParser.parse(paths.__finditem__(i).toString()));
        }

        return queryTagDensityImpl(pathList, startDate, endDate);
    }

    protected abstract Dataset queryTagDensityImpl(List<TagPath> paths, Date startDate, Date endDate) throws Exception;

    /**
     * Used only by loadFromFile, to give the importer the type definitions of the target provider.
     */
    protected abstract TypeManager getTypeManager(String providerName);

    /**
     * Loads tags, UDT defs and instances, etc from a local filesystem file.
     *
     * @param filePath path of the file
     * @param mode if 0, all tags with the same path as an incoming proposed tag will be overwritten;
     *             otherwise they are ignored.
     */
    @NoHint
    public void loadFromFile(String filePath, String providerName, int mode) throws Exception {

        // A blank path or provider name is rejected before the file system is touched.
        if (StringUtils.isBlank(filePath))
            throw new IllegalArgumentException("File path not specified for import.");
        if (StringUtils.isBlank(providerName))
            throw new IllegalArgumentException("Target tag provider name not specified.");

        File file = new File(filePath);
        TagImporter importer = null;
        // A missing file and an unrecognized format both end in the same ImportException below.
        if (file.exists()) {
            importer = TagImporterFactory.createFor(file, getTypeManager(providerName));
        }
        if (importer == null)
            throw new ImportException(String.format("Invalid tag import format. File: '%s'", filePath));

        // Progress reporting is discarded during the import.
        TagImportData data = importer.runImport(new DummyTaskProgressListener());

        // Mode 0 maps to Overwrite, and every other value maps to Ignore.
        TagManagerBase.CollisionPolicy cp = (mode == 0 ? TagManagerBase.CollisionPolicy.Overwrite : TagManagerBase.CollisionPolicy.Ignore);

        // Each imported folder's tags are added under that folder's path rewritten to the target
        // provider.
        for (TagPath p : data.getFolders()) {
            tagManager.addTags(adjustPath(providerName, p), data.getTagsForFolder(p), cp);
        }
    }

    /**
     * Wraps the path so that its source becomes the given provider; subclasses may override this.
     */
    protected TagPath adjustPath(String provider, TagPath path) {
        return new SourceAlteredTagPath(path, provider);
    }
}
