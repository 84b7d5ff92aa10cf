/*
 * Reference-counted cache of tag references keyed by lowercased path, plus per-scanclass lists of
 * the enabled tags those references hold. internalGetTagReference creates references on demand,
 * resolving the running tag from the executable tag collection, and returnReferences drops them
 * when their count reaches zero; subscribe and unsubscribe pair these so listeners keep a
 * reference alive. The provider pushes changes in through update, updateRemoved and notifyFolders.
 * The scanclass helpers are called only while refMap is locked, so the lock order is refMap, then
 * scRefCountMap.
 */
package com.garvozo.ignition.gateway.sqltags.providers;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableTag;
import com.garvozo.ignition.gateway.sqltags.model.GatewayTag;
import com.garvozo.ignition.gateway.sqltags.tags.TagReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ProviderSubscriptionManagerImpl implements ProviderSubscriptionManager {
    // tag path to tag reference
    private final HashMap<String, TagReference> refMap = new HashMap<String, TagReference>();
    // scanclass map of active tags
    private final Map<String, List<GatewayTag>> scRefCountMap = Collections.synchronizedMap(new HashMap<String, List<GatewayTag>>());
    // the execution model collection of tags
    private final ExecutableTagCollection tagCollection;
    // the logger
    Logger log;
    
    public ProviderSubscriptionManagerImpl(ExecutableTagCollection tagCollection) {
        this.tagCollection = tagCollection;
        this.log = LogManager.getLogger("SQLTags.ProviderSubscriptionManager");
    }

    /**
     * Copies the key set under the map lock, so the caller gets a snapshot that later
     * subscriptions do not change.
     */
    public Set<String> getSubscribedScanclasses() {
        synchronized(scRefCountMap) {
            return Collections.unmodifiableSet(new HashSet<String>(scRefCountMap.keySet()));
        }
    }

    /**
     * Returns the live list, or null when that scanclass has no tags; lookup ignores case and a
     * null name throws. Adds and removes lock the list itself, so iteration should hold that lock
     * too.
     */
    public List<? extends GatewayTag> getSubscribedTags(String scanclass) {
        return scRefCountMap.get(scanclass.toLowerCase());
    }

    /**
     * Null or disabled tags and tags with no scanclass are not listed. The list allows duplicates,
     * so each call adds one entry that a matching decrement must remove.
     */
    protected void incrementSCRefCount(GatewayTag tag) {
        if (tag == null || !tag.isEnabled()) { return; }

        synchronized(scRefCountMap) {
            String scName = (String)tag.getAttribute(TagProp.ScanClass).getValue();
            if (scName != null) {
                String key = scName.toLowerCase();
                List<GatewayTag> tags = scRefCountMap.get(key);
                if (tags == null) {
                    tags = new ArrayList<GatewayTag>();
                    scRefCountMap.put(key, tags);
                }
                synchronized(tags) {
                    tags.add(tag);
                }
            }
        }
    }

    /**
     * Mirrors incrementSCRefCount: only enabled tags with a scanclass are removed, one occurrence
     * per call.
     */
    protected void decrementSCRefCount(GatewayTag tag) {
        if (tag == null) { return; }

        synchronized(scRefCountMap) {
            String scName = (String)tag.getAttribute(TagProp.ScanClass).getValue();
            if (scName == null) { return; }
            if (!tag.isEnabled()) { return; }

            String key = scName.toLowerCase();
            List<GatewayTag> tags = scRefCountMap.get(key);
            if (tags != null) {
                synchronized(tags) {
                    tags.remove(tag);
                }
                if (tags.size() == 0) {
                    scRefCountMap.remove(key);
                }
             }
        }
    }

    /**
     * Example: paths shown as Folder/Pump1 and folder/PUMP1 both map to key folder/pump1; null or
     * empty paths map to the empty key.
     */
    protected String getPathKey(TagPath path) {
        return (path == null || path.getPathLength() == 0) ? "" : path.toStringPartial().toLowerCase();
    }

    /**
     * Creates the reference if needed and adds one to its count on every call, so the caller must
     * give it back through returnReference.
     */
    public GatewayTag getTag(TagPath path) {
        if (path == null) {
            return null;
        } else {
            return internalGetTagReference(path, null, true);
        }
    }

    /**
     * The tag's own path is the key; a newly created reference holds this tag directly instead of
     * one looked up from the collection.
     */
    public TagReference getTagReference(ExecutableTag tag) {
        if (tag == null) {
            return null;
        } else {
            return internalGetTagReference(null, tag, true);
        }
    }
    
    /**
     * Pure lookup with no reference created or counted; paths with no reference give
     * TagValue.NOT_FOUND, others the attribute named by the path's property, in input order.
     */
    public List<QualifiedValue> read(List<TagPath> paths) {
        List<QualifiedValue> ret = new ArrayList<QualifiedValue>(paths.size());
        for (TagPath p : paths) {
            TagReference r = internalGetTagReference(p, null, false);
            ret.add(r == null ? TagValue.NOT_FOUND : r.getAttribute(p.getProperty()));
        }
        return ret;
    }

    public void subscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (paths.size() != listeners.size()) {
            throw new IllegalArgumentException("Path and listener lists are not the same length.");
        }

        for (int i = 0; i < paths.size(); i++) {
            subscribe(paths.get(i), listeners.get(i));
        }
    }

    public void unsubscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (paths.size() != listeners.size()) {
            throw new IllegalArgumentException("Path and listener lists are not the same length.");
        }
        for (int i = 0; i < paths.size(); i++) {
            unsubscribe(paths.get(i), listeners.get(i));
        }
    }

    /**
     * Subscribing to a path with no running tag still succeeds; the reference holds a null tag
     * until update supplies one. Each call adds one count.
     */
    public void subscribe(TagPath path, TagChangeListener listener) {
        if (path == null || listener == null) { return; }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Subscribing %s to %s", listener, path));
        }
        TagReference ref = internalGetTagReference(path, null, true);
        if (ref != null) {
            ref.addTagValueChangeListener(listener);
        } else {
            log.warn("Subscribe - No tag reference found for " + path);
        }
    }

    /**
     * The reference is only looked up, and returned only when the listener was really registered,
     * keeping counts balanced with subscribe. A null path throws from internalGetTagReference.
     */
    public void unsubscribe(TagPath path, TagChangeListener listener) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Unsubscribing %s from %s", listener, path));
        }

        TagReference ref = internalGetTagReference(path, null, false);
        if (ref != null) {
            // remove the listener and return the tag reference
            boolean removed = ref.removeTagValueChangeListener(listener);
            if (removed) {
                returnReference(ref);
            } else {
                log.warn("Tried to unregister a listener that was not previously registered (or was already removed).");
            }
        } else {
            log.warn("Unsubscribe - No tag reference found for " + path);
        }
    }

    
    /**
     * At least one of path and tag is required, and the path wins when both are given. Without
     * allowRefCreate this is a plain lookup that leaves counts alone.
     */
    private TagReference internalGetTagReference(TagPath tagPath, GatewayTag tag, boolean allowRefCreate) {
        if (tagPath == null && tag == null) {
            throw new IllegalArgumentException("Both tag path and tag value null- must specify one.");
        }

        TagReference ret = null;
        TagPath path = tagPath == null ? tag.getTagPath() : tagPath;
        String key = getPathKey(path);

        synchronized(refMap) {
            // attempt to retrieve the cached reference
            ret = refMap.get(key);

            if (ret == null && allowRefCreate) {
                ret = new TagReference(path);
                // if no tag is provided, then try to retrieve from the store
                if (tag == null) {
                    tag = tagCollection.getRunningTag(path);
                    if (log.isDebugEnabled()) { log.debug(String.format("Tag reference for '%s' (key='%s'). Executing tag found? %s", path, key, tag == null ? "No" : "Yes")); }
                }
                ret.setTag(tag);
                incrementSCRefCount(tag);
                refMap.put(key, ret);
            }

            if (ret != null && allowRefCreate) {
                ret.addReference();
            }
        }
        return ret;
    }

    public void returnReference(TagReference reference)
    {
        returnReferences(new TagReference[] { reference });
    }

    /**
     * Each reference loses one count; at zero it leaves the map, its tag leaves the scanclass
     * list, and the tag is cleared.
     */
    public void returnReferences(TagReference[] references) {
        if (references == null || references.length == 0) {
            return;
        }

        synchronized(refMap) {
            for (int i=0; i < references.length; i++) {
                TagReference ref = references[i];
                ref.removeReference();
                if (ref.getReferenceCount() == 0) {
                    refMap.remove(getPathKey(ref.getTagPath()));
                    decrementSCRefCount(ref.getTag());
                    ref.setTag(null);
                }
            }
        }
    }

    public void update(Collection<? extends GatewayTag> tags) {
        if (tags == null) { return; }
        synchronized(refMap) {
            for (GatewayTag t : tags) {
                if (t.getType() != TagType.Folder) {
                    // find the existing tag reference for this tag
                    TagReference ref = refMap.get(getPathKey(t.getTagPath()));
                    if (ref != null && ref.getType() != TagType.Folder) {
                        // only update references that exist
                        incrementSCRefCount(t);
                        decrementSCRefCount(ref.getTag());
                        ref.setTag(t);
                    }
                }
            }
        }
    }

    public void updateRemoved(Collection<TagPath> paths) {
        if (paths == null) { return; }
        synchronized(refMap) {
            for (TagPath p : paths) {
                TagReference ref = refMap.get(getPathKey(p));
                // The reference stays in the map with a null tag so its subscribers and count
                // survive; a later update for the path can attach a new tag.
                if (ref != null && ref.getType() != TagType.Folder) {
                    // only updated removed references not folders...
                    decrementSCRefCount(ref.getTag());
                    ref.setTag(null);
                }
            }
        }
    }

    /**
     * Sorting puts a folder before its descendants, so only the topmost changed folders get
     * events. Example: [a/b, a, c/d] sorts to [a, a/b, c/d] and notifies a and c/d. Only existing
     * references are notified.
     */
    public void notifyFolders(Collection<TagPath> paths) {
        // sort the collection
        List<TagPath> toNotify = new ArrayList<TagPath>();
        List<TagPath> sorted = new ArrayList<TagPath>(paths);
        Collections.sort(sorted, new Comparator<TagPath>() {
			public int compare(TagPath o1, TagPath o2) {
                return o1.toStringPartial().compareTo(o2.toStringPartial());
            }
        });

        TagPath curParent = null;
        for (TagPath tp : sorted) {
            if (curParent != null && curParent.isAncestorOf(tp)) {
                // a parent already exists for this element
            } else {
                toNotify.add(tp);
                curParent = tp;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Notifying folders of changes: " + toNotify.toString());
        }
        for (TagPath tp : toNotify) {
            TagReference ref = internalGetTagReference(tp, null, false);
            if (ref != null) {
                TagChangeEvent e = new TagChangeEvent(tp, ref, null);
                ref.notifyValueListeners(e);
            }
        }
    }

}
