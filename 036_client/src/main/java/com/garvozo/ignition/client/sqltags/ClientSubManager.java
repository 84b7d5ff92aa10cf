/*
 * Declares the client-side tag service: subscribing listeners to one or many paths, and reading
 * cached tags or their values. It also starts writes that hand back a WriteOperation, and browses,
 * adds, edits, removes and moves tag configuration. Alongside these are startup and shutdown
 * life-cycle methods.
 */
package com.garvozo.ignition.client.sqltags;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.util.List;

public interface ClientSubManager {

    void subscribe(List<TagPath> tagPaths, List<TagChangeListener> tagChangeListeners);

    void unsubscribe(List<TagPath> tagPaths, List<TagChangeListener> tagChangeListeners);

    void subscribe(TagPath tagPath, TagChangeListener tagChangeListener);

    void unsubscribe(TagPath tagPath, TagChangeListener tagChangeListener);

    Tag getTag(TagPath tagPath);

    /**
     * Returns a handle for tracking the write, not a finished result.
     */
    WriteOperation write(TagPath tagPath, Object value);

    void shutdown();

    void startup();

    /**
     * Returns the cached Tag objects for the given TagPaths. If a Tag is not cached,
     * or subscribed to, a null value will be returned for that TagPath
     */
    List<Tag> getTags(List<TagPath> tagPaths);

    List<QualifiedValue> read(List<TagPath> tagPaths);


    List<Tag> browse(TagPath folderPath);

    /**
     * Returns the paths of the added tags; collisionPolicy governs what happens when a name
     * already exists under parentPath.
     */
    List<TagPath> addTags(TagPath parentPath, List<Tag> tags, CollisionPolicy collisionPolicy) throws Exception;

    void editTags(List<TagPath> tagPaths, TagDiff tagDiff);

    void removeTags(List<TagPath> tagPaths) throws Exception;

    /**
     * Returns the resulting paths under destinationFolderPath; deleteSrc and collisionPolicy are
     * passed through to the implementation.
     */
    List<TagPath> moveTags(TagPath destinationFolderPath, List<TagPath> tagPaths, boolean deleteSrc,
                   CollisionPolicy collisionPolicy) throws Exception;

}
