/*
 * Keeps one memory tag's value in a TagValueStore under the tag's current path and follows that
 * path when it changes. Every read, write and delete first calls updatePath, which swaps the
 * latched path in pathRef for the context's path. On a change, updatePath deletes the entry at the
 * old path, may re-store the held value at the new path, and moves any registered change listener.
 * currentValue holds the last value read or written so that a rename can carry it over, and
 * dataType is the type used when storing.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.memory;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.config.MemoryTagValuePersistence;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagProviderValueCache;
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;

public class PathLatchedStoredValue {

    /**
     * Last path seen. getAndSet in updatePath reads the old path and sets the new one in a single
     * step, so two threads moving the same old path to the same new path do not both migrate it.
     */
    private final AtomicReference<TagPath> pathRef = new AtomicReference<>();
    /**
     * The listener registered at the current path, kept so updatePath can register it again at a
     * renamed path; it is null after removeValueChangeListener.
     */
    @GuardedBy("this")
    private TagProviderValueCache.ValueChangeListener listener;

    private final TagValueStore store;
    /**
     * Last value read or stored, together with the path it was stored under. It is null until a
     * read finds a value, and again after delete; validatePath only migrates while this is
     * non-null.
     */
    private volatile TagValueStore.@Nullable TagValue currentValue;
    /**
     * Type used by store(). currentValue replaces it whenever it is given a non-null type.
     */
    private DataType dataType = WellKnownTagProps.DataType.getDefaultValue();

    public PathLatchedStoredValue(TagValueStore store) {
        this.store = store;
    }

    public MemoryTagValuePersistence persistence(String provider) {
        return TagUtilities.mapToMemoryTagValuePersistence(store.getProviderPersistence(provider));
    }

    public TagValueStore.@Nullable StoredValue currentValue(NodeContext context, boolean marked,
            @Nullable DataType dataType) {
        // A null type keeps the earlier one: after Float8 was passed, passing null still stores
        // with Float8.
        this.dataType = (dataType != null) ? dataType : this.dataType;

        // Passing true means a rename carries the held value to the new path, so the read below
        // finds it there.
        TagPath path = updatePath(context, true);

        TagValueStore.StoredValue storedValue = marked
            ? store.getValue(path)
            : store.getValueUnmarked(path);

        // A miss leaves currentValue untouched, so a failed read does not discard the value that a
        // later rename would carry.
        if (storedValue != null) {
            currentValue = new TagValueStore.TagValue(path, storedValue.getDataType(), storedValue.getQv());
        }

        return storedValue;
    }

    /**
     * Reads pathRef without updating it. If the context path differs, the listener is removed at
     * the stale path and registered at the context path, while pathRef keeps the old path until
     * the next updatePath.
     */
    public void addValueChangeListener(NodeContext context, TagProviderValueCache.ValueChangeListener listener) {
        TagPath newPath = context.getPath();
        TagPath oldPath = pathRef.get();

        synchronized (this) {
            if (oldPath != null && !newPath.equals(oldPath)) {
                store.removeValueChangeListener(oldPath);
            }
            this.listener = listener;
            store.addValueChangeListener(newPath, listener);
        }
    }

    public void removeValueChangeListener(NodeContext context) {
        TagPath newPath = context.getPath();
        TagPath oldPath = pathRef.get();

        synchronized (this) {
            if (oldPath != null && !newPath.equals(oldPath)) {
                store.removeValueChangeListener(oldPath);
            }
            this.listener = null;
            store.removeValueChangeListener(newPath);
        }
    }

    public void store(NodeContext context, QualifiedValue value) {
        TagPath path = updatePath(context, false);
        TagValueStore.TagValue tagValue = new TagValueStore.TagValue(path, dataType, value);

        store.storeValue(tagValue);
        currentValue = tagValue;
    }

    /**
     * After a rename, updatePath first deletes the old entry with clearValue false, and then the
     * new path is deleted with the caller's flag. Clearing currentValue makes a later validatePath
     * do nothing.
     */
    public void delete(NodeContext context, boolean clearValue) {
        TagPath path = updatePath(context, false);

        store.deleteValue(path, clearValue);
        currentValue = null;
    }

    /**
     * Moves the held value after a rename without reading or writing it. With no held value,
     * pathRef stays latched at the old path.
     */
    public void validatePath(NodeContext context) {
        if (currentValue != null) {
            updatePath(context, true);
        }
    }

    /**
     * Unlike currentValue, a null here falls back to Int4 instead of keeping the current type.
     */
    public void updateDataType(DataType dataType) {
        this.dataType = Objects.requireNonNullElse(dataType, DataType.Int4);
    }

    private TagPath updatePath(NodeContext context, boolean storeValue) {
        TagPath newPath = context.getPath();
        TagPath oldPath = pathRef.getAndSet(newPath);
        // On the first call oldPath is null, so nothing is deleted or moved.
        if (oldPath != null && !newPath.equals(oldPath)) {
            // remove old value
            store.deleteValue(oldPath, false);

            // store in the new place
            TagValueStore.TagValue currentValue = this.currentValue;
            // Only validatePath and currentValue ask to re-store; other callers write at the new
            // path right after.
            if (storeValue && currentValue != null) {
                // Path hasn't been updated - do it now
                store.storeValue(currentValue.withPath(newPath));
            }

            // also move the listener, if set
            synchronized (this) {
                // Checked under the same monitor as add/removeValueChangeListener, so a listener
                // cleared by removeValueChangeListener is not re-added at the new path.
                if (listener != null) {
                    store.removeValueChangeListener(oldPath);
                    store.addValueChangeListener(newPath, listener);
                }
            }
        }
        return newPath;
    }
}
