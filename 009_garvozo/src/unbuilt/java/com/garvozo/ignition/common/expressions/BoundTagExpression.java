/*
 * Reads a tag's current value through a listener delegate and coerces it to the declared type,
 * keeping the tag's own quality. Once a delegate is set it also supplies the display path; until
 * then the stored tag path is used. Startup and shutdown are passed on to the delegate, which
 * receives the context and update listener held by the base class.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

/**
 * This is a terminal expression; that is, it takes no child expressions.
 *  This, in particular, is bound to a tag pointer.
 */
public class BoundTagExpression extends AbstractExpression {

    /**
     * Transient, so Java serialization skips it; getTagPath falls back to it only while no
     * delegate is set.
     */
    private transient TagPath _tagPath;
    /**
     * Target class for coercion in execute and the name shown in its error message; it is set
     * through setType.
     */
    private Class<?> type;

    TagListener tagListenerDelegate;

    public BoundTagExpression() {
    }

    public BoundTagExpression(TagPath path) {
        this._tagPath = path;
    }

    public QualifiedValue execute() throws ExpressionException {
        try {
            TagValue raw = tagListenerDelegate.getTagValue();
            return new BasicTagValue(TypeUtilities.coerceNullSafe(raw.getValue(), type), raw.getQuality());
        }
        catch (ClassCastException cce) {
            throw new ExpressionException("Tag '" + tagListenerDelegate.getTagPath() + "' value cannot be coerced into a " + type.getSimpleName(), cce);
        }
    }

    public String getOpName() {
        return String.format("BOUND_TAG: %s=%s", getTagPath(), tagListenerDelegate.getTagValue());
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public TagPath _getTagPath() {
        return _tagPath;
    }

    public void _setTagPath(TagPath path) {
        _tagPath = path;
    }

    public String getTagPath() {
        return tagListenerDelegate != null ? tagListenerDelegate.getTagPath() : _tagPath.toStringFull();
    }

    public TagListener getTagListenerDelegate() {
        return tagListenerDelegate;
    }

    public void setTagListenerDelegate(TagListener tagListenerDelegate) {
        this.tagListenerDelegate = tagListenerDelegate;
    }

    public void shutdown() {
        super.shutdown();
        if (tagListenerDelegate!=null) {
            tagListenerDelegate.shutdown();
        }
    }

    public void startup() {
        super.startup();

        if (tagListenerDelegate!=null) {
            tagListenerDelegate.startup(context, updateListener);
        }
    }
}
