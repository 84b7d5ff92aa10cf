/*
 * Evaluates a tag reference by reading the current value from a TagListener delegate and coercing
 * it to the configured type, keeping the tag's quality. The delegate must be set through
 * setTagListenerDelegate before execute or getOpName, which use it without a null check. startup
 * and shutdown pass the inherited context and update listener on to the delegate.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;

import org.jspecify.annotations.NonNull;

public class BoundTagExpression extends AbstractExpression {

    /**
     * This field is transient, so Java serialization drops it. getTagPath prefers the delegate's
     * path and falls back to this one only when no delegate is set.
     */
    private transient TagPath tagPath;
    private Class<?> type;  //Expected (ie. want to attempt coercion) return type of the expression.

    TagListener tagListenerDelegate;

    public BoundTagExpression() {}

    public BoundTagExpression(TagPath path) {
        tagPath = path;
    }

    public @NonNull QualifiedValue execute() throws ExpressionException {
        try {
            QualifiedValue raw = tagListenerDelegate.getTagQualifiedValue();
            return new BasicQualifiedValue(TypeUtilities.coerceNullSafe(raw.getValue(), type), raw.getQuality());
        } catch (ClassCastException cce) {
            // Coercion failures become an ExpressionException naming the tag path and the target
            // type.
            throw new ExpressionException("Tag '" + tagListenerDelegate.getTagPath() + "' value cannot be coerced into a " + type.getSimpleName(), cce);
        }
    }

    public String getOpName() {
        return String.format("BOUND_TAG: %s=%s", getTagPath(), tagListenerDelegate.getTagQualifiedValue());
    }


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
        tagPath = path;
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

    public void shutdown() {
        super.shutdown();
        if (tagListenerDelegate != null)
            tagListenerDelegate.shutdown();
    }

    /**
     * The parent starts first, then the delegate receives the inherited context and update
     * listener. shutdown likewise stops the parent before the delegate.
     */
    public void startup() {
        super.startup();
        if (this.tagListenerDelegate != null)
        	this.tagListenerDelegate.startup(this.context, this.updateListener);
    }

}
