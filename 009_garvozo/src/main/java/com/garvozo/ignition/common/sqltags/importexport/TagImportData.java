/*
 * Groups imported tags by their folder path, keeping a running tag total and a cached folder
 * ordering. Callers add tags with addTags and read folders through getFolders, which re-sorts only
 * after an addition has discarded the cached order.
 */
package com.garvozo.ignition.common.sqltags.importexport;

import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagImportData {

    /**
     * Each folder maps to one list, so repeated addTags calls for the same folder append to that
     * list.
     */
    private Map<TagPath,List<TagNode>> data;
    private List<TagPath> sortedFolders = null;
    int tagCount;

    public TagImportData() {
        data = new HashMap<TagPath, List<TagNode>>();
    }

    public int getFolderCount() {
        return data.size();
    }

    public int getTotalTagCount() {
        return tagCount;
    }

    public void addTags(TagPath folder, Collection<TagNode> tags) {
        List<TagNode> existing = data.get(folder);
        if(existing == null) {
            existing = new ArrayList<TagNode>();
            data.put(folder, existing);
        }
        existing.addAll(tags);
        // Adds the size of the given collection, so a tag passed in twice is counted twice.
        tagCount += tags.size();

        //clear sorted folders collection, force re-sort.
        sortedFolders = null;
    }

    public Collection<TagPath> getFolders() {
        if(sortedFolders == null) {
            sortFolders();
        }

        return sortedFolders;
    }

    public List<TagNode> getTagsForFolder(TagPath folder) {
        return data.get(folder);
    }

    /**
     * Orders folders by the length of their full path string, with ties broken alphabetically; for
     * example "Z" comes before "A/B" because it is shorter, and "A/B" comes before "A/C".
     */
    protected void sortFolders() {
        List<TagPath> pathsByLength = new ArrayList<TagPath>(data.keySet());
        Collections.sort(pathsByLength, new Comparator<TagPath>() {
            @Override
            public int compare(TagPath o1, TagPath o2) {
                String s1 = o1.toStringFull();
                String s2 = o2.toStringFull();
                if(s1.length() != s2.length()) return new Integer(s1.length()).compareTo(s2.length());
                return s1.compareTo(s2);
            }
        });

        sortedFolders = pathsByLength;
    }
}
