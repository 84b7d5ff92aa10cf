/*
 * Builds a tree of tag names from dot-separated addresses and stores it flat in a multimap, keyed
 * by parent path. Each value is a folder node or a leaf node, named by one address segment. The
 * constructor passes each record to put, which adds a folder for every prefix and a leaf holding
 * an NjTag with its data type code, symbolic EPath, access levels and dimensions. Lookups split an
 * address with getParent and getChild and then search that parent's node set. Every access locks
 * on the multimap.
 */
package com.garvozo.ignition.drivers.omron.nj.util;

import com.digitalpetri.enip.cip.epath.DataSegment;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.ignition.drivers.omron.nj.NjTagImpl;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NjTagMap
{
    /**
     * Keyed by parent path, with "" for top-level names, and each set holds one node per child
     * name. The synchronized wrapper needs callers to hold its lock while iterating its views,
     * which is why every method below locks on tagMap.
     */
    private final SetMultimap<String,TagNode> tagMap = Multimaps.synchronizedSetMultimap(HashMultimap.create());

    private final Logger logger = LoggerFactory.getLogger("drivers.omron.nj.TagMap");

    public NjTagMap(List<NjTagRecord> mTags)
    {
        mTags.forEach(this::put);
    }

    public void put(NjTagRecord record)
    {
        StringBuilder pathSoFar = new StringBuilder();
        String[] paths = StringUtils.split(record.getAddress(), ".");
        // For "Program1.A_struct.A_tag" this adds folder "Program1" under "", then folder
        // "A_struct" under "Program1", then leaf "A_tag" under "Program1.A_struct".
        // StringUtils.split drops empty segments, so "a..b" is treated as "a.b".
        for (int i = 0; i < paths.length; i++)
        {
            String path = paths[i];

            synchronized (tagMap)
            {
                if (i == paths.length - 1)
                {
                    // Once we get to the leaf, this is our tag, add it
                    NjTag tag = new NjTagImpl(record.getAddress(),
                            DataTypeUtil.getDataTypeCode(record.getDataType()).orElse(-1),
                            createPath(record.getAddress()),
                            getAccessLevel(record),
                            record.getDimensions());

                    // An unknown data type name is stored as code -1. Because TagNode equality
                    // uses the name only, this put is ignored when the parent already holds a node
                    // of that name, so a repeated address keeps its first tag.
                    tagMap.put(pathSoFar.toString(), new TagNode(path, tag));
                }
                else
                {
                    // We haven't reached a leaf node yet, just add a path
                    String fullPath = pathSoFar.toString();
                    if (tagMap.containsKey(fullPath))
                    {   // Before we just add it, check to see if maybe it has a leaf node with the same name
                        Optional<NjTag> tagNode = tagMap.get(fullPath).stream()
                                .filter(n -> n.address.equals(path) && !n.isFolder)
                                .map(n -> n.tag)
                                .findFirst();
                        if (tagNode.isPresent())
                        {
                            logger.debug("Replacing duplicate tag found at path {}.", fullPath);
                            // A folder node with the same name compares equal to this leaf, so
                            // without the removal the put below would leave the leaf in place.
                            tagMap.get(fullPath).remove(new TagNode(path, tagNode.get()));
                        }
                    }

                    tagMap.put(fullPath, new TagNode(path));
                }
            }

            if (!pathSoFar.isEmpty())
            {
                pathSoFar.append(".");
            }
            pathSoFar.append(path);
        }
    }

    private static EnumSet<AccessLevel> getAccessLevel(NjTagRecord tag)
    {
        List<AccessLevel> levels = Lists.newArrayList();
        if (tag.getReadWrite().contains("R")) levels.add(AccessLevel.CurrentRead);
        if (tag.getReadWrite().contains("W")) levels.add(AccessLevel.CurrentWrite);

        // EnumSet.copyOf throws on an empty collection, so a flags string with neither R nor W
        // needs noneOf; "RW" gives both levels.
        return levels.isEmpty() ? EnumSet.noneOf(AccessLevel.class) : EnumSet.copyOf(levels);
    }

    private EPath.PaddedEPath createPath(String address)
    {
        // Adds one ANSI symbolic segment per dot-separated name, so "Program1.A_tag[0]" becomes
        // two segments and the bracketed index stays inside the second.
        List<EPathSegment> segments = Lists.newArrayList();
        Arrays.stream(StringUtils.split(address, "."))
                .forEach(s -> segments.add(new DataSegment.AnsiDataSegment(s)));

        return new EPath.PaddedEPath(segments);
    }

    /**
     * Returns the tag at the given full address (or "name path").
     * <p>
     * Examples:
     *  - MyProgram.A_tag
     *  - Program1.A_struct.A_tag
     *  - Program1.A_struct.A_tag[0]
     * <p>
     * @param address the address followed by the tag name
     * @return an {@code Optional<NjTag>}
     */
    public Optional<NjTag> get(String address)
    {
        synchronized (tagMap)
        {
            // For "Program1.A_struct.A_tag" the parent key is "Program1.A_struct" and the child is
            // "A_tag". Folders are filtered out, so a folder's address yields empty.
            String parent = getParent(address);
            Set<TagNode> nodes = tagMap.get(parent);
            String tagAddress = getChild(address);

            if (!nodes.isEmpty())
            {
                return nodes.stream().filter(n -> !n.isFolder && tagAddress.equals(n.address)).map(n -> n.tag).findFirst();
            }
            else
            {
                logger.debug("Tag at address {} not found.", address);
                return Optional.empty();
            }
        }
    }

    public List<NjTag> getTags()
    {
        synchronized (tagMap)
        {
            return tagMap.values().stream()
                    .filter(n -> !n.isFolder)
                    .map(n -> n.tag)
                    .collect(Collectors.toList());
        }
    }

    public boolean isFolder(String address)
    {
        synchronized (tagMap)
        {
            String parent = getParent(address);
            return tagMap.get(parent).stream().anyMatch(n -> n.isFolder && n.address.equals(getChild(address)));
        }
    }

    public boolean isArray(String address)
    {
        synchronized (tagMap)
        {
            String parent = getParent(address);
            // Folder nodes have a null tag, so they are filtered out before the tag is
            // dereferenced.
            return tagMap.get(parent).stream().anyMatch(n -> !n.isFolder && n.tag.getDimensions().isArray() &&
                    n.address.equals(getChild(address)));
        }
    }

    private boolean hasDimensions(TagNode n)
    {
        return n.tag != null && !n.tag.getDimensions().getElements().isEmpty();
    }

    public List<String> getChildren(String address)
    {
        synchronized (tagMap)
        {
            // Takes the folder's full path as the key without splitting it; "" lists the top-level
            // names, and an unknown path gives an empty list.
            return tagMap.get(address).stream().map(n -> n.address).collect(Collectors.toList());
        }
    }

    public boolean contains(String address)
    {
        synchronized (tagMap)
        {
            String parent = getParent(address);
            return tagMap.keySet().contains(parent) &&
                    tagMap.get(parent).stream().anyMatch(n -> n.address.equals(getChild(address)));
        }
    }

    private static String getParent(String address)
    {
        return address.contains(".") ? StringUtils.substringBeforeLast(address, ".") : "";
    }

    private static String getChild(String address)
    {
        // Without a dot, substringAfterLast returns an empty string and the whole address is used,
        // so "A" maps to child "A" under parent "".
        return StringUtils.defaultIfBlank(StringUtils.substringAfterLast(address, "."), address);
    }

    /**
     * Equality and hash use only the name, so within one parent's set a folder and a leaf of the
     * same name cannot both be present.
     */
    private class TagNode
    {
        boolean isFolder;
        String address;
        NjTag tag;

        TagNode(String address)
        {
            isFolder = true;
            this.address = address;
        }

        TagNode(String address, NjTag tag)
        {
            this.address = address;
            this.tag = tag;
        }

       @Override
        public int hashCode()
        {
            return Objects.hash(address);
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TagNode that = (TagNode) o;
            return Objects.equals(address, that.address);
        }
    }

    public static class MappingNotFoundException extends Exception { }
}
