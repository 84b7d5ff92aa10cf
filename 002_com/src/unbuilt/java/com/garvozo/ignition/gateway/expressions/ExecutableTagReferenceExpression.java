/*
 * Resolves a tag by path and follows it through tag-change subscriptions, so the referenced tag
 * can be swapped or can appear later while the expression is live. startup subscribes on the
 * stored path and shutdown unsubscribes. Each tagChanged carrying a different tag goes through
 * updateInternalTag, which decides under tagLock whether this expression evaluates the tag itself,
 * then notifies the update listener. execute reads a snapshot of tag and doExec and returns the
 * value or an attribute, or a placeholder with no value when the tag is absent, not found or
 * disabled.
 */
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.BaseContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.tagpaths.PropertyAlteredTagPath;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableTag;

/**
 * An expression that references a tag that has the value of another tag. I.E.: It allows one tag's value to be bound to an
 * expression that is the value of another tag.
 */
public class ExecutableTagReferenceExpression extends AbstractExpression implements TagChangeListener {

    /**
     * Returned when the reference can't be resolved; for self-references SELFREF_TAG is used
     * instead, giving UNKNOWN rather than REFERENCE_NOT_FOUND quality.
     */
    private static TagValue NULL_TAG = new BasicTagValue(null, DataQuality.REFERENCE_NOT_FOUND);
    private static TagValue SELFREF_TAG = new BasicTagValue(null, DataQuality.UNKNOWN);


    Tag tag;
    TagPath path;
    boolean subscribed = false;
    /**
     * True only when tag is an ExecutableTag owned by the context's current executor; both fields
     * are written under tagLock.
     */
    boolean doExec = false;
    boolean selfReference = false;
    TagProp prop = TagProp.Value;
    Object tagLock = new Object();
    /**
     * Type reported by getType while no tag is known.
     */
    Class tagDatatype;

    public ExecutableTagReferenceExpression(TagPath path, Class dataType, Tag startingTag) {
        tagDatatype = dataType == null ? Object.class : dataType;
        updateInternalTag(startingTag);
        prop = path.getProperty();
        if (prop != TagProp.Value) {
            // The subscription path has its property replaced by Value; for example, a path naming
            // an attribute subscribes to the tag itself while prop keeps the attribute to read.
            this.path = new PropertyAlteredTagPath(path, TagProp.Value);
        } else {
            this.path = path;
        }
    }

    public void setIsSelfReference(boolean value) {
        selfReference = value;
    }

    public void setTagProperty(TagProp p) {
        prop = p;
    }

    public TagPath getTagPath() {
        return path;
    }

    public QualifiedValue execute() throws ExpressionException {
        Tag tagToRun;
        boolean exec;
        // Both fields are read together so a concurrent tagChanged can't pair a new tag with the
        // old doExec flag.
        synchronized (tagLock) {
            tagToRun = tag;
            exec = doExec;
        }

        TagValue otherVal = tagToRun == null ? null : tagToRun.getValue();

        // A null value, or REFERENCE_NOT_FOUND, NOT_FOUND or DISABLED quality, all count as a
        // missing reference.
        if (otherVal == null || DataQuality.REFERENCE_NOT_FOUND.is(otherVal.getQuality()) ||
                DataQuality.NOT_FOUND.is(otherVal.getQuality()) || DataQuality.DISABLED.is(otherVal.getQuality())) {
            return selfReference ? SELFREF_TAG : NULL_TAG;
        } else {
            // The tag belongs to the current executor, so evaluate it here if that hasn't happened yet
            if (exec) {
                SQLTagsExpressionContext stc = (SQLTagsExpressionContext) context;

                // The casts hold because doExec is set only for ExecutableTag instances;
                // isEvaluated stops an already evaluated tag from being evaluated again.
                if (!((ExecutableTag) tagToRun).isEvaluated())
                    ((ExecutableTag) tagToRun).evaluate();
            }

            // Attributes are returned as the tag supplies them, carrying the tag's own quality.
            if (TagProp.Value.equals(prop))
                return tagToRun.getValue();
            else
                return tagToRun.getAttribute(prop);
        }
    }


    public String getOpName() {
        return "Executable Tag: '" + (tag == null ? "NULL" : tag.getName()) + "'";
    }

    public Class getType() {
        if (prop != TagProp.Value) {
            return prop.getType();
        }

        // Before a tag is known, the type given at construction is used, or Object if none was
        // given.
        return tag == null ? tagDatatype : tag.getDataType().getJavaType();
    }

    @Override
    public void connect(BaseContext context, InteractionListener updateListener) {
        super.connect(context, updateListener);
        // Recomputes doExec now that a context is attached; any earlier computation could not find
        // a SQLTagsExpressionContext in context.
        updateInternalTag(tag);
    }

    @Override
    public void startup() {
        super.startup();
        subscribeTag();
    }

    /**
     * The subscribed flag, checked under this object's monitor, makes repeated startup calls
     * subscribe once; with no context nothing happens and subscribed stays false.
     */
    protected void subscribeTag() {
        if (context != null) {
            synchronized (this) {
                if (!subscribed) {
                    context.getTagManager().subscribe(path, this);
                    subscribed = true;
                }
            }
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        unsubscribeTag();
    }

    /**
     * Mirror of subscribeTag: it unsubscribes only if a subscription was recorded.
     */
    protected void unsubscribeTag() {
        if (context != null) {
            synchronized (this) {
                if (subscribed) {
                    context.getTagManager().unsubscribe(path, this);
                    subscribed = false;
                }
            }
        }
    }

    public TagProp getTagProperty() {
        return prop;
    }

    public void tagChanged(TagChangeEvent e) {
        // Only a different tag instance triggers an update, so value changes on the same tag don't
        // reset doExec or notify the listener.
        if (tag != e.getTag()) {
            updateInternalTag(e.getTag());
        }
    }

    protected void updateInternalTag(Tag tag) {
        synchronized (tagLock) {
            this.tag = tag;
            doExec = false;

            if (tag != null && tag instanceof ExecutableTag) {
                //See if we are the active executor
                if (context instanceof SQLTagsExpressionContext) {
                    SQLTagsExpressionContext stc = (SQLTagsExpressionContext) context;
                    if (stc.getCurrentExecutor() == ((ExecutableTag) tag).getExecutor()) {
                        doExec = true;
                    }
                }
            }
        }

        // The listener is notified after tagLock is released.
        if (updateListener != null) {
            updateListener.childInteractionUpdated();
        }
    }

}
