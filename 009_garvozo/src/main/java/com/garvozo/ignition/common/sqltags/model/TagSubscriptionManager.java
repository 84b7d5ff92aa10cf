/*
 * Contract for attaching and detaching change listeners on tag paths, either one at a time or by
 * list, and for reading the current qualified values for a list of paths.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;

import java.util.List;

public interface TagSubscriptionManager {

    void subscribe(TagPath tag, TagChangeListener listener);

    void subscribe(List<TagPath> tags, List<TagChangeListener> listeners);

    void unsubscribe(TagPath tag, TagChangeListener listener);

    void unsubscribe(List<TagPath> tags, List<TagChangeListener> listeners);

    List<QualifiedValue> read(List<TagPath> paths);
}
