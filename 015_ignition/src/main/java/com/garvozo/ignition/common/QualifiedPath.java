package com.garvozo.ignition.common;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Represents a hierarchical path composed of id:value pairs.  The id's are used internally in the system to
 * guarantee uniqueness of paths contained in other paths.  Often times, these id's are hidden from the end-user.
 * <p/>
 * This class can translate between these values and expose the different representations for programmatic use.</p>
 */

public class QualifiedPath implements Serializable, Path {

    private static final long serialVersionUID = 1L;
    protected static final String SUBPART_SEPERATOR = "/";
    protected static final String PART_SEPERATOR = ":/";
    protected static final String COMPONENTID_SEPERATOR = ":";

    protected Part[] parts;
    private String toStringCache = null;

    public QualifiedPath() {
    }

    protected QualifiedPath(Part[] parts) {
        this.parts = parts;
    }

    /**
     * Appends newParts to existing; if existing is null the result is just newParts. The existing
     * list is never modified, only copied.
     */
    private QualifiedPath(List<Part> existing, List<Part> newParts) {
        if (existing != null) {
            parts = new Part[existing.size() + newParts.size()];
            System.arraycopy(existing.toArray(), 0, parts, 0, existing.size());

            // While the leading new parts have blank ids they are subparts of the last identified
            // existing part; that part is rebuilt, which as written copies its id and value
            // unchanged.
            boolean lookForSub = true;
            int lastIdPart = -1;
            // Scans backwards for the last part with a non-blank id; stays -1 when every existing
            // part is unqualified.
            for (int x = existing.size() - 1; x >= 0; x--) {
                if (!StringUtils.isBlank(existing.get(x).compId)) {
                    lastIdPart = x;
                    break;
                }
            }
            // The first new part with a non-blank id ends the subpart run, and later blank-id
            // parts are left alone.
            for (int i = 0, j = existing.size(); i < newParts.size(); i++, j++) {
                parts[j] = newParts.get(i);
                if (lookForSub && lastIdPart >= 0 && StringUtils.isBlank(parts[j].getId())) {
                    parts[lastIdPart] = new Part(parts[lastIdPart], true);
                } else {
                    lookForSub = false;
                }
            }
        }
        else {
            parts = newParts.toArray(new Part[newParts.size()]);
        }
    }

    @Override
    public QualifiedPath clone() {
        Part[] p = new Part[parts.length];
        for (int i = 0; i < parts.length; i++) {
            p[i] = parts[i].clone();
        }
        return new QualifiedPath(p);
    }

    /**
     * Use this method to create a path based on a list of id/value pairs.
     * The length of idValPairs must be even.
     */
    public static QualifiedPath of(String... idValPairs) {
        // A null or empty argument gives a path whose parts array is null, not an empty array.
        if (idValPairs == null || idValPairs.length == 0)
            return new QualifiedPath();

        // Only checked when assertions are enabled; with them off an odd length throws
        // ArrayIndexOutOfBoundsException on the last id.
        assert (idValPairs.length % 2 == 0);

        List<Part> parts = new ArrayList<>();
        for (int i = 0; i < idValPairs.length; i += 2) {
            parts.addAll(parseSubParts(idValPairs[i], idValPairs[i + 1]));
        }

        return new QualifiedPath(parts.toArray(new Part[parts.size()]));
    }

    public QualifiedPath extend(String id, String value) {
        // A path built by the no-arg constructor has null parts, so null is passed and the result
        // holds only the new parts.
        return new QualifiedPath(parts == null ? null : Arrays.asList(parts), parseSubParts(id, value));
    }

    public QualifiedPath prepend(String id, String value) {
        // The parsed pair goes first and the current parts follow. Null parts count as an empty
        // list.
        return new QualifiedPath(parseSubParts(id, value), parts == null ? new ArrayList<Part>() : Arrays.asList(parts));
    }

    public QualifiedPath insert(String id, String value, String beforeComponentId) {
        // Lookup ignores case and uses the first match; the new parts go before that component,
        // ahead of its subparts.
        int ndx = this.indexOf(beforeComponentId);
        if (ndx < 0) {
            throw new IllegalArgumentException(String.format("Component '%s' not found in path '%s'", beforeComponentId, this));
        }
        List<Part> subParts = parseSubParts(id, value);
        if (subParts == null || subParts.isEmpty()) {
            return this;
        }
        List<Part> newParts = new ArrayList<>();
        for (int i = 0; i < ndx; i++) {
            newParts.add(parts[i]);
        }

        // Add the new subparts
        newParts.addAll(subParts);

        // Add in the rest of the path
        for (int i = ndx; i < parts.length; i++) {
            newParts.add(parts[i]);
        }

        return new QualifiedPath(newParts.toArray(new Part[newParts.size()]));
    }

    /**
     * Insert a new sub-path after the first instance of the specified
     * path component in this one. Order the subparts in the same way that the
     * original constructor call would, i.e. use "/" to separate the new subparts
     *
     * @param id    - The ID portion of the component
     * @param value - The value portion of the component
     * @param afterComponentId - The component ID to insert relative to.
     */
    public QualifiedPath insertAfter(String id, String value, String afterComponentId) {
        int ndx = this.indexOf(afterComponentId);
        if (ndx < 0) {
            throw new IllegalArgumentException("Component '" + afterComponentId + "' not found in path '" + this + "'");
        }

        // Inserts after the matched identified part and its own unqualified subparts.
        int end = ndx + 1;
        while (end < parts.length && parts[end].getId() == null) {
            end++;
        }
        ArrayList<Part> newParts = Lists.newArrayList(parts);
        newParts.addAll(end, parseSubParts(id, value));

        return new QualifiedPath(newParts.toArray(new Part[0]));
    }

    @Override
    public int getPathLength() {
        return parts == null ? 0 : parts.length;
    }

    public @Nullable Part getPart(int i) {
        if (parts != null)
            return parts[i];
        else
            return null;
    }

    @Override
    public String getPathComponent(int i) {
        return parts[i].toStringSimple();
    }

    @Override
    public String getLastPathComponent() {
        // Returns the simple value only, without the id.
        return getPathLength() > 0 ? getPathComponent(getPathLength() - 1) : null;
    }

    public @Nullable String getLastPathComponentId() {
        // Walks back past unqualified subparts to the nearest identified part; null when none has
        // an id.
        int pos = getPathLength() - 1;
        while (pos >= 0) {
            if (parts[pos].getId() != null)
                return parts[pos].getId();
            pos--;
        }
        return null;
    }

    public String getFirstPathComponent() {
        return getPathLength() > 0 ? getPathComponent(0) : null;
    }

    public String getFirstPathComponentId() {
        return getPathLength() > 0 ? parts[0].getId() : null;
    }

    private QualifiedPath identifiedSubPath(int startNdx) {
        QualifiedPath ret = null;

        if (startNdx < 0) {
            return null;
        }

        // Skips the subparts (null id) that follow the start so the result begins at the next
        // identified part. Example: a:x/y:/b:z has parts [a:x, y, b:z]; starting at 0 the result
        // is b:z.
        for (int i = startNdx + 1; i < this.getPathLength() && parts[i].getId() == null; i++) {
            // advance past the unqualified subparts of the starting component
            startNdx++;
        }

        // When the start component runs to the end, subpath(startNdx + 1) is out of range and
        // yields null.
        if (startNdx < this.getPathLength()) {
            ret = this.subpath(startNdx + 1);
        }

        return ret;
    }

    /**
     * Retrieves a QualifiedPath given an starting index in the current path
     *
     * @param startNdx - the index of the start of the path (0 based)
     * @return a new QualifiedPath or null if the startNdx is not part of the range
     */
    public QualifiedPath subpath(int startNdx) {
        // A path with null parts has no index in range, so it yields null.
        return parts == null ? null : subpath(startNdx, parts.length);
    }

    /**
     * Creates a virtual subset of this path starting at the zero-based index "startNdx"
     * and ending at "startNdx + length".
     */
    public QualifiedPath subpath(int startNdx, int length) {
        if (startNdx < 0 || startNdx >= parts.length) {
            return null;
        }
        // Length is clamped to what remains, so an oversized length copies to the end instead of
        // failing.
        int newLen = Math.min(parts.length - startNdx, length);
        Part[] newParts = new Part[newLen];
        System.arraycopy(parts, startNdx, newParts, 0, newLen);
        return new QualifiedPath(newParts);
    }

    /**
     * Retrieves the subpath following the first path element and its subparts
     *
     * @return a new QualifiedPath or null if nothing follows
     */
    public QualifiedPath subpath() {
        return identifiedSubPath(0);

    }

    /**
     * Retrieves the subpath of this QualifiedPath following the item with the given id and its subparts
     *
     * @param id the id value to adjust to.  if it is found earlier in the path, the earliest instance is used
     * @return a new Qualified Path or null if the id is not part of this QualifiedPath
     */
    public QualifiedPath subpath(String id) {
        return identifiedSubPath(indexOf(id));
    }

    /* the subpath starting at the component with the given id */
    public QualifiedPath from(String id) {
        return subpath(indexOf(id));
    }

    private int indexOfLastQualifiedPart() {
        int endNdx = parts == null ? -1 : parts.length - 1;
        // Stops at index 0 even when part 0 has no id, so a path with parts but no ids still gives
        // 0.
        while (endNdx > 0 && parts[endNdx].getId() == null) {
            endNdx--;
        }
        return endNdx;
    }

    /**
     * Removes the last qualified Path Component and everything after it
     *
     * @return a new QualifiedPath or null if this path has no parts
     */
    public QualifiedPath strip() {
        int endNdx = indexOfLastQualifiedPart();
        QualifiedPath ret = null;

        if (endNdx >= 0) {
            // The kept length equals the index, so the last identified part and its subparts are
            // dropped. Example: [a:x, b:y, z] gives endNdx 1 and keeps only [a:x]. A one-part path
            // yields an empty, non-null path.
            int newLen = endNdx;
            Part[] newParts = new Part[newLen];
            System.arraycopy(parts, 0, newParts, 0, newLen);
            ret = new QualifiedPath(newParts);
        }
        return ret;
    }

    public QualifiedPath remove(String id) {
        int ndx = indexOf(id);
        if (ndx < 0) {
            return this;
        }
        int len = 1;
        // Counts the matched part plus the unqualified subparts that follow it, so the whole
        // component is removed.
        for (int j = ndx + 1; j < parts.length && parts[j].getId() == null; j++) {
            len++;
        }
        Part[] newArry = new Part[parts.length - len];
        int newNdx = 0;
        for (int i = 0; i < ndx; i++) {
            newArry[newNdx++] = parts[i];
        }
        for (int i = ndx + len; i < parts.length; i++) {
            newArry[newNdx++] = parts[i];
        }
        return new QualifiedPath(newArry);
    }

    public QualifiedPath replace(String id, String value) {
        int ndx = indexOf(id);
        if (ndx < 0) {
            return this;
        }

        // The replacement may hold a different number of subparts than the old component, so the
        // array size changes by newParts.size() - len.
        List<Part> newParts = parseSubParts(id, value);
        int len = 1;
        for (int j = ndx + 1; j < parts.length && parts[j].getId() == null; j++) {
            len++;
        }

        // Create the new QualifiedPath
        Part[] newArry = new Part[parts.length + (newParts.size() - len)];

        // Copy in the part of the original that's before the part being replaced.
        for (int i = 0; i < ndx; i++) {
            newArry[i] = parts[i];
        }

        // Copy in the subparts that are replacing the original ones
        for (int i = ndx, j = 0; j < newParts.size(); i++, j++) {
            newArry[i] = newParts.get(j);
        }

        // Copy in the tail part of the original
        for (int i = ndx + newParts.size(), j = ndx + len; j < parts.length; i++, j++) {
            newArry[i] = parts[j];
        }

        // Return what we built
        return new QualifiedPath(newArry);
    }

    /**
     * Finds the index of id in this QualifiedPath
     *
     * @param id the id to search for (case is ignored)
     * @return the 0-based index of the component id or -1 if there is no match
     */
    protected int indexOf(String id) {
        // Blank ids never match, so parts with null or blank ids cannot be found by id.
        if (StringUtils.isBlank(id) || parts == null) {
            return -1;
        }
        for (int i = 0; i < parts.length; i++) {
            if (id.equalsIgnoreCase(parts[i].getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Retrieves a path component based on a componentId -- this includes any sub parts
     */
    public @Nullable String getPathComponent(@Nullable String id) {
        Part[] idParts = getPartsFor(id);
        String ret = null;

        if (idParts != null && idParts.length > 0) {
            StringBuilder s = new StringBuilder();
            // A null value adds nothing but the separator still goes in, so a null subpart shows
            // as an empty segment.
            if (idParts[0].getValue() != null)
                s.append(idParts[0].toStringSimple());
            for (int i = 1; i < idParts.length; i++) {
                s.append(SUBPART_SEPERATOR);
                if (idParts[i].getValue() != null) {
                    s.append(idParts[i].toStringSimple());
                }
            }

            ret = s.toString();
        }

        return ret;
    }

    /**
     * Like {@link #getPathComponent}, but returns the provided non-null value
     * if the value specified by the id is missing.
     */
    public @NonNull String getPathComponentOrElse(@Nullable String id, @NonNull String orElse) {
        String c = getPathComponent(id);
        return c == null ? orElse : c;
    }

    /**
     * Returns a set of Part[] objects that comprise the component matching the given id value. Will
     * return null if the id is not found.
     */
    protected @Nullable Part[] getPartsFor(@Nullable String id) {
        Part[] ret = null;
        int ndx;
        // indexOf is called only after the blank and null checks pass.
        if (StringUtils.isBlank(id) || parts == null || (ndx = indexOf(id)) < 0) {
            return ret;
        }

        // Add the initial identified part
        Part root = parts[ndx];

        // Figure out how many sub parts there are
        int subParts = 0;
        // Subparts are the run of null-id parts right after the match, up to the next identified
        // part or the end.
        for (int j = ndx + 1; j < parts.length && parts[j].getId() == null; j++) {
            subParts++;
        }

        ret = new Part[subParts + 1];
        ret[0] = root;
        for (int i = 0; i < subParts; i++) {
            ret[i + 1] = parts[ndx + i + 1];
        }

        return ret;
    }

    /**
     * Returns true if this QualifiedPath has any path component with the given id
     */
    public boolean hasPathComponent(String id) {
        return indexOf(id) >= 0;
    }

    /**
     * Returns true if this QualifiedPath has any of the path components in componentIds
     */
    public boolean hasAnyPathComponent(Collection<String> componentIds) {
        return componentIds.stream().anyMatch(this::hasPathComponent);
    }

    /**
     * Gets the "parent" of the current path. A path with one part or none yields an empty path.
     */
    @Override
    public QualifiedPath getParentPath() {
        Part[] newParts = null;
        // With 0 or 1 parts, newParts stays null, giving the same shape as the no-arg constructor.
        if (getPathLength() > 1) {
            newParts = new Part[getPathLength() - 1];
            System.arraycopy(parts, 0, newParts, 0, parts.length - 1);
        }

        return new QualifiedPath(newParts);
    }

    @Override
    public @NonNull String toString() {
        // The cache is safe because parts is never reassigned after construction in this class;
        // subclasses that change it would leave a stale string. A null-parts path returns ""
        // without caching.
        if (toStringCache == null) {
            if (parts == null) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                Part p = parts[i];
                sb.append(p);
                if (i < parts.length - 1) {
                    // A following part without an id is a subpart and joins with "/"; an
                    // identified one joins with ":/", which parse splits on.
                    if (parts[i + 1].compId == null) {
                        sb.append(SUBPART_SEPERATOR);
                    }
                    else {
                        sb.append(PART_SEPERATOR);
                    }
                }
            }

            toStringCache = sb.toString();
        }

        return toStringCache;
    }

    public @NonNull String toStringSimple() {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                sb.append(parts[i].toStringSimple());
                if (i < parts.length - 1) {
                    sb.append(SUBPART_SEPERATOR);
                }
            }
            return sb.toString();
        }

        return "";
    }

    @Override
    public boolean isAncestorOf(Path child) {
        // Comparison uses simple values only and ignores case, so ids do not take part. An empty
        // path is an ancestor of any path.
        if (child.getPathLength() < getPathLength())
            return false;
        for (int i = 0; i < getPathLength(); i++) {
            if (!getPathComponent(i).equalsIgnoreCase(child.getPathComponent(i)))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashed the way equalsIgnoreCase compares, so paths differing only in case hash alike.
        return TypeUtilities.hashCodeIgnoreCase(toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Compares against obj.toString() of any type, so a String with the same text also counts
        // as equal.
        return toString().equalsIgnoreCase(obj.toString());
    }

    /**
     * Expects a completely formatted string (of the format a.toString())
     *
     * @param value the input string that contains an entire path.
     * @return a new Qualified Path, or null if the value is blank
     */
    public static QualifiedPath parse(String value) throws IOException {
        if (StringUtils.isBlank(value)) {
            return null;
        }

        // split takes a regex; ":/" has no special characters. A ':' inside a value is read as the
        // id separator only at its first position in each segment.
        String[] parts = value.split(PART_SEPERATOR);
        List<Part> igParts = new ArrayList<>();


        for (String s : parts) {
            String id, sub;
            // A segment with no ':' becomes unqualified parts only.
            int ndx = s.indexOf(COMPONENTID_SEPERATOR);

            if (ndx < 0) {
                id = null;
                sub = s;
            }
            else {
                id = s.substring(0, ndx);
                sub = s.substring(ndx + 1);
            }
            igParts.addAll(parseSubParts(id, sub));
        }

        return new QualifiedPath(igParts.toArray(new Part[igParts.size()]));
    }

    public static QualifiedPath parseSafe(String value) {
        try {
            return parse(value);
        }
        catch (Exception ex) {
            return null;
        }
    }

    protected static List<Part> parseSubParts(String id, String value) {
        if (value == null) {
            // Guard against a null value
            return java.util.Arrays.asList(new Part(id, null, 0));
        }
        // String.split drops trailing empty strings, so "a/b/" gives two subparts, not three.
        String[] subParts = value.split(SUBPART_SEPERATOR);
        List<Part> ret = new ArrayList<>(subParts.length);

        int i = 0;

        // With a blank id every segment becomes an unqualified subpart; otherwise the first
        // segment carries the id.
        if (!StringUtils.isBlank(id)) {
            i = 1;
            ret.add(new Part(id, subParts[0], subParts.length - 1));
        }

        for (; i < subParts.length; i++) {
            ret.add(new Part(subParts[i]));
        }

        return ret;
    }

    public static class Part implements Serializable {

        private static final long serialVersionUID = -1423325515878779877L;

        private final String compId;
        private final String value;

        /**
         * extendSubPart is not used; this just copies id and value.
         */
        public Part(Part copy, boolean extendSubPart) {
            this.compId = copy.compId;
            this.value = copy.value;
        }

        public Part(String value) {
            this.compId = null;
            this.value = value;
        }

        /**
         * subParts is not stored.
         */
        public Part(String id, String value, int subParts) {
            this.compId = id;
            this.value = value;
        }

        @Override
        public Part clone() {
            return new Part(this, false);
        }

        public String getId() {
            return compId;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return compId == null ? value : compId + COMPONENTID_SEPERATOR + value;
        }

        public String toStringSimple() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Part)) {
                return false;
            }
            Part other = (Part) obj;
            // Two parts without ids are equal whatever their values; parts with ids compare both
            // id (case-sensitive) and value.
            return compId == null && other.compId == null
                    || compId != null && compId.equals(other.compId) && Objects.equals(value, other.value);
        }
    }

    public static class QualifiedPathSimpleTypeAdapter implements JsonSerializer<QualifiedPath>, JsonDeserializer<QualifiedPath> {

        @Override
        public QualifiedPath deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            // Unparseable or blank input becomes null instead of a JsonParseException.
            return parseSafe(jsonElement.getAsString());
        }

        @Override
        public JsonElement serialize(QualifiedPath qualifiedPath, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(qualifiedPath.toString());
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    
    /**
     * A helper for extending a qualified path with another qualified path.
     * @param path the path which shall extend this one
     * @return a path with the extension applied
     */
    public QualifiedPath extend(QualifiedPath path) {
        // Returns this unchanged when the argument has no parts; the other path's parts are
        // appended as they stand, with no subpart merging.
        if (path == null || path.parts == null || path.parts.length == 0) {
            return this;
        }
        
        List<Part> newParts = new ArrayList<>();
        if (this.parts != null) {
            newParts.addAll(Arrays.asList(this.parts));
        }
        newParts.addAll(Arrays.asList(path.parts));
        
        return new QualifiedPath(newParts.toArray(new Part[newParts.size()]));
    }

    public static class Builder {
        private final List<Pair<String, String>> idValuePairs;

        public Builder() {
            idValuePairs = new ArrayList<>();
        }

        public Builder set(String id, String value) {
            idValuePairs.add(new ImmutablePair<>(id, value));
            return this;
        }

        public Builder setMachine(String machineValue) {
            return set("mid", machineValue);
        }

        public Builder setSystem(String systemValue) {
            return set("sys", systemValue);
        }

        public Builder setDriver(String driverValue) {
            return set("drv", driverValue);
        }

        public Builder setTag(String tagValue) {
            return set("tag", tagValue);
        }

        public Builder setAlarm(String alarmValue) {
            return set("alm", alarmValue);
        }

        public Builder setEvent(String eventValue) {
            return set("evt", eventValue);
        }

        public Builder setProvider(String providerValue) {
            return set("prov", providerValue);
        }

        public Builder setUser(String userValue) {
            return set("usr", userValue);
        }

        public Builder setUserProfile(String userProfile) {
            return set("usr-prov", userProfile);
        }

        public Builder setProperty(String propName) {
            return set("prop", propName);
        }

        public Builder setSource(String source) {
            return set("source", source);
        }

        public Builder setProject(String project) {
            return set("project", project);
        }

        public QualifiedPath build() {
            List<Part> parts = new ArrayList<>();
            // Pairs are applied in the order set was called, and repeated ids are kept, not
            // overwritten.
            for (Pair<String, String> p : idValuePairs) {
                parts.addAll(parseSubParts(p.getLeft(), p.getRight()));
            }


            return new QualifiedPath(parts.toArray(new Part[parts.size()]));
        }

    }
}
