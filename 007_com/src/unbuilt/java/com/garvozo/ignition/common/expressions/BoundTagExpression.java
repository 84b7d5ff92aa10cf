/*
 * Evaluates to the current value of a tag, read through a TagListener delegate and coerced to the
 * configured type, keeping the tag's quality. execute and getOpName call the delegate without a
 * null check, so it must be set first. startup starts the delegate with the context and listener
 * stored by connect, and shutdown stops it after the children.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;

import javax.annotation.Nonnull;

public class BoundTagExpression extends AbstractExpression {
    /**
     * Not serialized; getTagPath falls back to it only when no delegate is set.
     */
    private transient TagPath tagPath;

    // The type to assume this tag is
    private Class<?> type;

    // A proxy for a tag that will handle the getting and setting values
    TagListener tagListenerDelegate;


    public BoundTagExpression() {
    }

    public BoundTagExpression(TagPath path) {
        this.tagPath = path;
    }

    @Nonnull
    @Override
    public QualifiedValue execute() throws ExpressionException {
        try {
            QualifiedValue raw = tagListenerDelegate.getTagQualifiedValue();
            // Only the value is converted to type; the raw quality passes through, and a
            // ClassCastException from coercion becomes an ExpressionException naming the tag and
            // the target type.
            return new BasicQualifiedValue(TypeUtilities.coerceNullSafe(raw.getValue(), type), raw.getQuality());
        } catch (ClassCastException cce) {
            throw new ExpressionException("Tag '" + tagListenerDelegate.getTagPath() +
                    "' value cannot be coerced into a " + type.getSimpleName(), cce);
        }
    }

    @Override
    public String getOpName() {
        return String.format("BOUND_TAG: %s=%s",  getTagPath(), tagListenerDelegate.getTagQualifiedValue());
    }

    @Override
    @Deprecated
    public Class<?> getType() {
        return type;
    }

    @Deprecated
    public void setType(Class<?> type) {
        this.type = type;
    }

    public TagPath _getTagPath() {
        return tagPath;
    }

    public void _setTagPath(TagPath path) {
        this.tagPath = path;
    }

    public String getTagPath() {
        return tagListenerDelegate != null ? tagListenerDelegate.getTagPath() : tagPath.toStringFull();
    }

    public TagListener getTagListenerDelegate() {
        return tagListenerDelegate;
    }

    public void setTagListenerDelegate(TagListener tagListenerDelegate) {
        this.tagListenerDelegate = tagListenerDelegate;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        if (tagListenerDelegate != null) {
            tagListenerDelegate.shutdown();
        }
    }

    @Override
    public void startup() {
        super.startup();

        if (tagListenerDelegate != null) {
            // Passes the context and listener saved by connect, so connect must run before startup
            // or the delegate receives nulls.
            tagListenerDelegate.startup(context, updateListener);
        }
    }
}
