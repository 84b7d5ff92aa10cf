/*
 * Defines the shared base for tag importers: subclasses parse a file or string into a tree of
 * TagPrototype objects, and processTagsElement then flattens each top-level prototype and its
 * nested members into one list of TagConfiguration objects. Each prototype holds a path, a bound
 * property set, and optional members, alarms and permissions. Its build method checks the name,
 * wraps any raw Value in a qualified value coerced to the declared data type, and attaches the
 * alarms and permissions. It then emits its own configuration before recursing into its members,
 * passing its own path as their parent. The logger is created lazily from the name the subclass
 * supplies.
 */
package com.garvozo.ignition.common.sqltags.importexport;

import com.garvozo.ignition.common.LocalizedException;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.upgrade.LegacyTagPropUpgrader;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class for tag importers. Subclasses read tag definitions from a file or a string and turn them into
 * {@link TagConfiguration} objects.
 */
public abstract class AbstractTagImporter implements TagImporter {

    /**
     * Created on first use by getLogger, whose synchronization makes concurrent callers share one
     * instance.
     */
    private LoggerEx logger;

    /**
     * Destination tag path given at construction and kept for subclasses to use.
     */
    protected TagPath selectedTarget;
    protected File file;


    /**
     * Starts as null; nothing in this class assigns it.
     */
    protected Locale fileLocale = null;


    /**
     * Neither argument is checked, so either may be null as far as this constructor is concerned.
     */
    public AbstractTagImporter(File file, TagPath selectedTarget) {
        this.selectedTarget = selectedTarget;
        this.file = file;
    }

    /**
     * Executes the actual import job, returning a list of all tags thus created.
     */
    public abstract List<TagConfiguration> runImport(TaskProgressListener progress) throws Exception;

    protected abstract String getLoggerName();

    /**
     * Builds the logger under the instance lock using the subclass's getLoggerName, which must
     * therefore work once construction has finished.
     */
    public synchronized LoggerEx getLogger() {
        if (logger == null) {
            logger = LoggerEx.newBuilder().build(getLoggerName());
        }
        return logger;
    }


    /**
     * Similar to {@link #runImport(TaskProgressListener)} but imports tag data based entirely on the string content
     * supplied, rather than a file.
     *
     * @param contents the file contents to attempt to import as a string
     * @return the list of tags thus imported
     */
    public abstract List<TagConfiguration> importFromString(String contents, TaskProgressListener progress) throws Exception;

    /**
     * Passed to each top-level build call, where true skips the legacy property upgrade for that
     * tag; members are always built with false.
     */
    protected boolean isClientTagImporter() {
        return false;
    }

    /**
     * Builds each supplied {@link TagPrototype}, including its members, into a list of {@link TagConfiguration}
     * objects. Returns null if the operation is cancelled.
     */
    protected List<TagConfiguration> processTagsElement(List<TagPrototype> tags, TaskProgressListener progress) {
        // One list is shared by every build call, so members appear right after their parent in
        // depth-first order.
        List<TagConfiguration> retVal = new ArrayList<>();
        // A null input gives an empty list rather than null, because null is reserved for
        // cancellation.
        if (tags != null) {
            progress.setNote("Processing loaded tag definitions...");
            int i = 0;
            // Progress counts top-level prototypes only, e.g. 4 entries with 10 members each still
            // move the bar from 0 to 4.
            progress.setProgressMax(tags.size());
            for (TagPrototype tp : tags) {
                tp.build(retVal, null, false, isClientTagImporter());
                i++;
                progress.setProgress(i);
                // Cancellation is checked only after a prototype and all its members are built,
                // and the partly filled list is then dropped.
                if (progress.isCanceled()) {
                    getLogger().info("Import operation cancelled.");
                    return null;
                }
            }
        }
        return retVal;
    }


    /**
     * Mutable node of the imported tag tree, keeping members keyed by their paths, plus alarms and
     * permissions that build copies into the properties.
     */
    protected static class TagPrototype {

        TagPath path;
        BoundPropertySet properties;
        /**
         * Created on first use by getMember or addMember; it stays null for leaf tags, which build
         * treats as having no members.
         */
        Map<TagPath, TagPrototype> members = null;

        AlarmConfiguration alarmConfig = null;
        TagPermissionsModel permModel = null;

        /**
         * Resolves the child path from parent, so parent must be non-null.
         */
        public TagPrototype(TagPath parent, String name, TagType type) {
            this(parent.getChildPath(name), type);
        }


        public TagPrototype(TagPath fullPath) {
            this(fullPath, null);
        }

        public TagPrototype(TagPath fullPath, TagType type) {
            this(fullPath, type, new BasicBoundPropertySet());
        }

        public TagPrototype(TagPath fullPath, TagType type, BoundPropertySet props) {
            // UDT definitions are converted to the type-path form; every other type, including
            // null, keeps the given path.
            this.path = (type == TagType.UDT_DEF) ? TagConstants.makeTypePath(fullPath) : fullPath;
            // A null property set is replaced with an empty one; a supplied set is used directly,
            // so later setProperty calls change that same object.
            this.properties = (props == null) ? new BasicBoundPropertySet() : props;
            if (type != null) {
                // Set only when a type is known, so the single-path constructor leaves TagType
                // absent.
                properties.set(TagProp.TagType, type);
            }
        }

        public TagPath getPath() {
            return path;
        }

        public String getName() {
            return path.getItemName();
        }


        public TagType getTagType() {
            // When TagType is absent, getNonNull is given 0 as the fallback, and the result is
            // coerced to TagType.
            return TypeUtilities.coerceGeneric(getProperties().getNonNull(TagProp.TagType, 0), TagType.class);
        }

        public void setProperty(TagProp prop, Object value) {
            properties.set(prop, value);
        }

        public BoundPropertySet getProperties() {
            return properties;
        }

        /**
         * Looks up a member by path. With create true, a missing member is made with an empty
         * property set and no type, and then stored; otherwise null is returned. A null path
         * throws.
         */
        public TagPrototype getMember(TagPath memberPath, boolean create) {
            if (memberPath == null)
                throw new IllegalArgumentException("Invalid empty name for tag.");

            TagPrototype m = (members == null) ? null : members.get(memberPath);
            if (m == null && create) {
                m = new TagPrototype(memberPath);
                if (members == null)
                    members = new HashMap<>();
                members.put(memberPath, m);
            }
            return m;
        }

        /**
         * Keyed by the tag's own path, so adding a second prototype with an equal path replaces
         * the first.
         */
        public void addMember(TagPrototype tag) {
            if (members == null)
                members = new HashMap<>();
            members.put(tag.getPath(), tag);
        }

        /**
         * Appends this tag and then, recursively, each member to tags. parentPath is null for
         * top-level tags. isUdt stays true for every descendant once any ancestor is complex.
         */
        public void build(List<TagConfiguration> tags, TagPath parentPath, boolean isUdt, boolean isClient) {
            // An invalid name throws and aborts the whole import; tags already appended stay in
            // the caller's list.
            if (!TagUtilities.isValidName(getName())) {
                throw new LocalizedException("Designer.Messages.InvalidTagName", getName());
            }

            // Raw values become qualified values; a value that is already qualified is kept as is
            // and is not coerced.
            if (properties.contains(TagProp.Value)) {
                Object val = properties.get(TagProp.Value);
                if (!(val instanceof QualifiedValue)) {
                    // With no DataType set, the raw value is wrapped uncoerced; otherwise a string
                    // such as "5" is first coerced to the declared type's Java class.
                    DataType dtype = (DataType) properties.get(TagProp.DataType);
                    if (dtype != null) {
                        val = TypeUtilities.coerce(val, dtype.getJavaType());
                    }
                    properties.set(TagProp.Value, new BasicQualifiedValue(val));
                }
            }

            // Alarms and permissions are written into the property set itself, so they remain
            // there after build.
            if (alarmConfig != null) {
                properties.set(TagAttribute.AlarmConfiguration, alarmConfig);
            }

            if (permModel != null) {
                properties.set(TagAttribute.PermissionModel, permModel);
            }

            // this.path is appended to the parent's resolved path, so member prototypes are
            // expected to hold paths relative to their parent.
            TagPath thisPath = (parentPath == null) ? this.path : BasicTagPath.append(parentPath, this.path);
            // Client importers keep the properties unchanged; all others pass them through the
            // legacy upgrader with the UDT flag.
            tags.add(BasicTagConfiguration.createNew(
                    thisPath,
                    isClient ? properties : LegacyTagPropUpgrader.upgradeLegacyDefinition(properties, isUdt)
            ));
            if (members != null) {
                // Iterates in HashMap order, so sibling order in the result does not follow
                // insertion order.
                for (TagPrototype t : members.values()) {
                    t.build(tags, thisPath,
                            isUdt || getTagType().isComplex(),
                            false);
                }
            }
        }


        @Override
        public String toString() {
            // Shows only the partial path string.
            return "TagPrototype{" +
                    "path=" + path.toStringPartial() +
                    '}';
        }
    }

}
