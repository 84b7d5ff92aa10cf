/*
 * Stands in for a gateway tag that may not be bound yet, behind a fixed path. Each read goes to
 * the bound tag under tagLock, and a fallback value stands in while no tag is bound. setTag swaps
 * the bound tag, moves the proxy listener from the old tag to the new one, and then broadcasts a
 * fresh event. Events from the bound tag pass through that proxy to the registered value
 * listeners, which are filtered by property, and then to a single core listener. A reference count
 * is kept under the object's own monitor, apart from tagLock.
 */
package com.garvozo.ignition.gateway.sqltags.tags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.sqltags.execution.tags.UDTTypeTag;
import com.garvozo.ignition.gateway.sqltags.model.GatewayTag;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A generic container class for storing a reference to tag that exists outside of the local tag
 * tree space.
 */
public class TagReference implements GatewayTag {
  private static Logger log = LogManager.getLogger(TagReference.class);

  /**
   * Returned by getValue and getAttribute while no tag is bound. It carries CONFIG_ERROR quality.
   */
  public static TagValue TAG_NOT_FOUND_VALUE = new BasicTagValue(null, DataQuality.CONFIG_ERROR);
  /**
   * Placeholder sent in change events while no tag is bound. The static block gives it NOT_FOUND
   * quality, which differs from the CONFIG_ERROR of TAG_NOT_FOUND_VALUE.
   */
  protected static TagDefinition NOT_FOUND_TAG = new TagDefinition("Unknown", TagType.DB);

  static {
    NOT_FOUND_TAG.setValue(new BasicTagValue(null, DataQuality.NOT_FOUND));
  }

  private GatewayTag internalTag;
  private final Object tagLock = new Object();
  /**
   * Receives every event after the value listeners, without the property filter. Only one can be
   * held, and setTagChangeListener replaces it.
   */
  private TagChangeListener coreListener = null;

  private final TagPath tagPath;
  /**
   * Changed only by the synchronized add and remove methods, with no lower or upper bound.
   */
  private int refCount = 0;
  private final CopyOnWriteArrayList<TagChangeListener> listeners =
      new CopyOnWriteArrayList<TagChangeListener>();
  /**
   * Gate for the proxy below. It is false while setTag rewires listeners, so events raised during
   * the swap are dropped. It is set true again once the new tag is attached.
   */
  private boolean listenerEnabled = false;

  // Talk about a simple proxy listener...
  private TagChangeListener listener =
      new TagChangeListener() {
        public TagProp getTagProperty() {
          return null;
        }

        public void tagChanged(TagChangeEvent e) {
          if (listenerEnabled) notifyValueListeners(e);
        }
      };

  public TagReference(TagPath path) {
    // If we're not initialized with a concrete GatewayTag then we have to be defined
    // by a path.
    assert path != null;
    this.tagPath = path;
  }

  /**
   * Field initializers run first, so listeners is empty and coreListener is null when setTag
   * broadcasts here. That initial event therefore reaches no one.
   */
  public TagReference(GatewayTag internalTag) {
    this.tagPath = internalTag.getTagPath();
    setTag(internalTag);
  }

  public synchronized void addReference() {
    this.refCount++;
  }

  public synchronized void removeReference() {
    this.refCount--;
  }

  public synchronized int getReferenceCount() {
    return this.refCount;
  }

  public TagPath getTagPath() {
    return tagPath;
  }

  public TagValue getValue() {
    synchronized (this.tagLock) {
      if (internalTag == null) return TAG_NOT_FOUND_VALUE;
      else return internalTag.getValue();
    }
  }

  public DataType getTagType() {
    synchronized (this.tagLock) {
      if (internalTag != null) return internalTag.getDataType();
      else return DataType.String;
    }
  }

  public boolean isTagAvailable() {
    return (internalTag != null);
  }

  public GatewayTag getTag() {
    return internalTag;
  }

  public void setTag(GatewayTag tag) {
    synchronized (this.tagLock) {
      // avoid that horrible bit of code above listening to the tag that is already listening
      // to us.
      listenerEnabled = false;
      // Detaches the proxy from the old tag so it can no longer push events into this reference.
      if (internalTag != null) internalTag.setTagChangeListener(null);

      this.internalTag = tag;

      if (internalTag != null) {
        internalTag.setTagChangeListener(listener);
      }
    }
    listenerEnabled = true;
    // A null event makes notifyValueListeners build one from getTagToSend. After setTag(null),
    // listeners therefore receive NOT_FOUND_TAG.
    notifyValueListeners(null);
  }

  public void addTagValueChangeListener(TagChangeListener l) {
    listeners.add(l);
    // The new listener gets the current state at once, tagged with its own property, without
    // passing through shouldNotify.
    notifyValueListener(l, new TagChangeEvent(getTagPath(), getTagToSend(), l.getTagProperty()));
  }

  public boolean removeTagValueChangeListener(TagChangeListener l) {
    return listeners.remove(l);
  }

  protected Tag getTagToSend() {
    Tag toSend = null;
    // Java monitors are reentrant, so this still works when it is called from notifyValueListeners
    // while that method holds tagLock.
    synchronized (this.tagLock) {
      if (internalTag == null) {
        toSend = NOT_FOUND_TAG;
      } else if (internalTag instanceof UDTTypeTag) {
        // Special handling for UDT instances so when they send a change
        // event, they pass the definition up to the listeners.
        toSend = ((UDTTypeTag) internalTag).getDefinition();
      } else {
        toSend = internalTag;
      }
    }
    return toSend;
  }

  public void notifyValueListeners(TagChangeEvent e) {
    if (e == null)
      synchronized (tagLock) {
        e = new TagChangeEvent(getTagPath(), getTagToSend(), null);
      }
    if (log.isDebugEnabled())
      log.debug(
          String.format("Publishing change to %d listeners: %s", listeners.size(), e.toString()));
    // CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed during
    // publishing neither throw nor affect this pass. An exception from one listener is logged at
    // most once per minute and does not stop the rest.
    for (TagChangeListener l : listeners) {
      if (shouldNotify(e.getTagProperty(), l.getTagProperty())) {
        try {
          l.tagChanged(e);
        } catch (Exception ex) {
          LogUtil.logOncePerMinute(
              LogManager.getLogger(TagReference.class),
              Level.ERROR,
              "Unhandled error in tag listener. " + ex.toString());
        }
      }
    }

    // Reads the field once, so a concurrent setTagChangeListener cannot null it between the check
    // and the call. This call sits outside the try used for value listeners.
    TagChangeListener coreSnapshot = coreListener;
    if (coreSnapshot != null) {
      coreSnapshot.tagChanged(e);
    }
  }

  /**
   * A listener hears an event when either property is null or the two are the same. A Value event
   * also reaches Quality and LastChange listeners. For example, a Value event with a Quality
   * listener gives true, while a Quality event with a Value listener gives false.
   */
  protected boolean shouldNotify(TagProp eventProp, TagProp listenerProp) {
    return eventProp == null
        || listenerProp == null
        || eventProp == listenerProp
        || (TagProp.Value.equals(eventProp)
            && TypeUtilities.anyEqual(listenerProp, TagProp.Quality, TagProp.LastChange));
  }

  /**
   * Unlike notifyValueListeners, this applies no property filter and catches no exception. A null
   * listener is skipped.
   */
  protected void notifyValueListener(TagChangeListener l, TagChangeEvent e) {
    if (l == null) return;

    if (e == null)
      e = new TagChangeEvent(getTagPath(), getTagToSend(), null);

    if (log.isDebugEnabled())
      log.debug(String.format("Publishing change '%s' to listener '%s'", e.toString(), l.toString()));
    l.tagChanged(e);
  }

  public AccessRightsType getAccessRights() {
    // With no tag bound this reports Read_Write, and it reads internalTag without taking tagLock.
    return (internalTag == null) ? AccessRightsType.Read_Write : internalTag.getAccessRights();
  }

  public AlarmConfiguration getAlarmStates() {
    synchronized (this.tagLock) {
      return (internalTag == null) ? null : internalTag.getAlarmStates();
    }
  }

  public TagValue getAttribute(TagProp prop) {
    synchronized (this.tagLock) {
      return (internalTag == null) ? TAG_NOT_FOUND_VALUE : internalTag.getAttribute(prop);
    }
  }

  public DataType getDataType() {
    synchronized (this.tagLock) {
      return (internalTag == null) ? DataType.String : internalTag.getDataType();
    }
  }

  public String getName() {
    synchronized (tagLock) {
      return (internalTag == null) ? tagPath.getItemName() : internalTag.getName();
    }
  }

  public TagPermissionsModel getPermissionModel() {
    synchronized (this.tagLock) {
      return (internalTag == null) ? null : internalTag.getPermissionModel();
    }
  }

  public TagType getType() {
    synchronized (this.tagLock) {
      return (internalTag == null) ? TagType.DB : internalTag.getType();
    }
  }

  public boolean isAlarmingSupported() {
    synchronized (this.tagLock) {
      return (internalTag == null) ? false : internalTag.isAlarmingSupported();
    }
  }

  public boolean isEnabled() {
    synchronized (this.tagLock) {
      return (internalTag == null) ? false : internalTag.isEnabled();
    }
  }

  public int compareTo(Tag o) {
    synchronized (this.tagLock) {
      // An unbound reference always compares as less than the other tag.
      return (internalTag == null) ? -1 : internalTag.compareTo(o);
    }
  }

  public TagChangeListener getTagChangeListener() {
    return this.coreListener;
  }

  public void setTagChangeListener(TagChangeListener listener) {
    // Warns only when a non-null listener replaces another non-null one. The new listener then
    // gets the current state at once. Passing null clears the listener, and notifyValueListener
    // returns early.
    if (this.coreListener != null && listener != null) {
      log.warn(
          String.format(
              "Replacing an existing tag listener - previously listener will be abandoned."
                  + " Tag: '%s'",
              getTagPath().toString()));
    }
    this.coreListener = listener;
    notifyValueListener(coreListener, null);
  }
}
