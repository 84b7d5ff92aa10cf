package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.io.IOException;

/**
 * A class that listens to a tag for changes, holding on to the latest value of the tag for "get" operations.
 */
public class TagListener implements TagChangeListener {

    private String tagPath;
    private TagPath tagPathInternal;

    //only one listener is supported.
    private InteractionListener listener;
    private transient CommonContext context;

    private QualifiedValue value;

    public TagListener(TagPath path, Object value, QualityCode quality) {
        // The given quality is kept only for the Value property; other properties such as metadata
        // always start Good.
        this(path, new BasicQualifiedValue(value, TagProp.Value.equals(path.getProperty()) ? quality : QualityCode.Good));
    }

    public TagListener(TagPath path, QualifiedValue qv) {
        _setTagPath(path);
        // The incoming value is copied so later changes to the caller's object do not reach this
        // listener.
        value = new BasicQualifiedValue(qv);
    }

    public TagListener() {

    }

    public void tagChanged(TagChangeEvent e) {
        // The event's value is stored before the listener is notified, so the listener sees the
        // new value when it reads it back.
        this.value = e.getValue();
        if (listener != null) {
            listener.childInteractionUpdated();
        }
    }

    private boolean isDataUsed(DataQuality quality) {
        return quality.isDataUsed();
    }

    /**
     * Start this listener with the given context, subscribing to the tag if a path is set.
     * @param context the context providing the tag manager
     * @param listener the listener. There can be only one.
     */
    public void startup(CommonContext context, InteractionListener listener) {
        this.context = context;
        this.listener = listener;

        // With no tag path nothing is subscribed, but the context and listener are still kept.
        if (tagPathInternal != null) {
            getTagManager().subscribeAsync(tagPathInternal, this);
        }
    }

    /**
     * Stop this listener and remove its subscription, resetting the stored value to an initial placeholder.
     */

    public void shutdown() {
        // Unsubscribing needs the context to reach the tag manager, so a listener never started
        // skips it and keeps its value.
        if (tagPathInternal != null && context != null) {
            getTagManager().unsubscribeAsync(tagPathInternal, this);
            // The value resets to -1 with initial-value quality so a later restart does not show
            // stale data as current.
            setTagQualifiedValue(new BasicQualifiedValue(-1, QualityCode.Uncertain_InitialValue));
        }

        this.listener = null;
        this.context = null;
    }

    /**
     * Resubscribe to the tag if one is present
     */
    protected void reSubscribe() {
        if (tagPathInternal != null) {
            TagManager manager = getTagManager();

            // Unsubscribing first avoids registering this listener twice for the same path. Both
            // calls need startup() to have set a context.
            manager.unsubscribeAsync(tagPathInternal, this);
            manager.subscribeAsync(tagPathInternal, this);
        }
    }

    protected TagManager getTagManager() {
        return context.getTagManager();
    }

    public TagPath _getTagPath() {
        return tagPathInternal;
    }

    public void _setTagPath(TagPath path) {
        this.tagPathInternal = path;
        // Both path fields are kept in step; the path must not be null.
        this.tagPath = tagPathInternal.toStringFull();
    }

    public String getTagPath() {
        return tagPath;
    }

    public void setTagPath(String tagPath) {
        this.tagPath = tagPath;
        try {
            // A parse failure is rethrown unchecked, and the string field has already changed by
            // then.
            tagPathInternal = TagPathParser.parse(tagPath);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public QualifiedValue getTagQualifiedValue() {
        return value;
    }

    public void setTagQualifiedValue(QualifiedValue value) {
        this.value = value;
    }

    @Deprecated
    public void setTagValue(BasicTagValue value) {
        setTagQualifiedValue(value.getQualifiedValue());
    }

    /**
     * Just like {@link #setTagQualifiedValue(QualifiedValue)}.
     */
    @Deprecated
    public void setQValue(BasicTagValue btv) {
        setTagQualifiedValue(btv.getQualifiedValue());
    }

    @Deprecated
    public void setQValue(BasicQualifiedValue bqv) {
        setTagQualifiedValue(bqv);
    }

    @Deprecated
    public void setQValue(com.garvozo.ignition.common.opc.BasicQualifiedValue bqv) {
        setTagQualifiedValue(new BasicQualifiedValue(bqv));
    }
}
