/*
 * Serializable record of a change to the tag structure, listing the tags added, removed and moved.
 * Each moved entry pairs the old path with the new node info. Entries are appended through the
 * single-item and list methods. The three lists start null and are created on first use, and every
 * getter turns null into an empty list. The copy constructor rebuilds another event with every
 * path moved under a new source.
 */
package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class TagStructureEventImpl implements Serializable, TagStructureEvent {
    private static final long serialVersionUID = 1L;
    List<NodeBrowseInfo> addedTags = null;
    List<NodeBrowseInfo> removedTags = null;
    List<Pair<TagPath, NodeBrowseInfo>> movedTags = null;

    public TagStructureEventImpl() { }
    /**
     * Keeps the given list itself, so a later movedTag appends to it and the list must accept
     * additions.
     */
    public TagStructureEventImpl(List<Pair<TagPath,NodeBrowseInfo>> movedTags) {
        this.movedTags = movedTags;
    }

    public TagStructureEventImpl(String newSource, TagStructureEvent copy) {
        // Each path is wrapped in a SourceAlteredTagPath for newSource and the description is
        // kept. For moved entries, both the old path and the new info's path are rewritten.
        copy.getAddedTags().forEach(n -> addedTag(new NodeBrowseInfo(new SourceAlteredTagPath(n.getFullPath(), newSource), n.getDescription())));
        copy.getRemovedTagsInfo().forEach(n -> removedTag(new NodeBrowseInfo(new SourceAlteredTagPath(n.getFullPath(), newSource), n.getDescription())));
        copy.getMovedTags().forEach(p-> movedTag(
                new SourceAlteredTagPath(p.getLeft(), newSource),
                new NodeBrowseInfo(new SourceAlteredTagPath(p.getRight().getFullPath(), newSource), p.getRight().getDescription())));
    }


    @Override
    public List<NodeBrowseInfo> getAddedTags() {
        // Once any tag has been added, this returns the event's own list, not a copy.
        return addedTags == null ? Collections.emptyList() : addedTags;
    }

    public void addedTag(NodeBrowseInfo tag) {
        if (addedTags == null) {
            addedTags = new ArrayList<>();
        }
        addedTags.add(tag);
    }

    /**
     * Adds every given tag to the added list; an empty list leaves the event unchanged.
     */
    public void addTags(List<NodeBrowseInfo> tags) {
        // Returning early leaves the list null, so no empty list is allocated.
        if (tags == null || tags.isEmpty()) {
            return;
        }
        if (addedTags == null) {
            addedTags = new ArrayList<>(tags.size());
        }
        addedTags.addAll(tags);
    }

    public List<TagPath> getRemovedTags() {
        // Builds a new list of full paths on each call; for example, two removed entries give a
        // list of two paths. With none, it returns the immutable empty list.
        return removedTags == null ? Collections.emptyList() : removedTags.stream().map(NodeBrowseInfo::getFullPath).collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public List<NodeBrowseInfo> getRemovedTagsInfo() {
        // Returns the event's own list, unlike getRemovedTags, which copies out the paths.
        return removedTags == null ? Collections.emptyList() : removedTags;
    }

    public void removedTag(NodeBrowseInfo tagInfo) {
        if (removedTags == null) {
            removedTags = new ArrayList<>();
        }
        removedTags.add(tagInfo);
    }

    /**
     * Adds every given tag to the removed list; an empty list leaves the event unchanged.
     */
    public void removedTags(List<NodeBrowseInfo> tags) {
        if (tags == null || tags.isEmpty()) {
            return;
        }
        if (removedTags == null) {
            // Sized to the incoming list, as addTags does for added tags.
            removedTags = new ArrayList<>(tags.size());
        }
        removedTags.addAll(tags);
    }

    @Override
    public List<Pair<TagPath, NodeBrowseInfo>> getMovedTags() {
        return movedTags == null ? Collections.emptyList() : movedTags;
    }

    public void movedTag(TagPath oldPath, NodeBrowseInfo newInfo) {
        if (movedTags == null) {
            movedTags = new ArrayList<>();
        }
        movedTags.add(Pair.of(oldPath, newInfo));
    }

}
