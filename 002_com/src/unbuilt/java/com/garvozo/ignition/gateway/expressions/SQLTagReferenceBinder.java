/*
 * Turns tag path strings into expressions. A path is parsed with the default source, made absolute
 * against the parent path, then looked up in the tag manager. Depending on two flags, the result
 * is a live ExecutableTagReferenceExpression, a constant snapshot of the tag's current value, a
 * NOT_FOUND constant, or a TagNotFoundException.
 */
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.exceptions.TagNotFoundException;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;

import java.io.IOException;

/**
 * A tag path binding context that creates {@link ExecutableTagReferenceExpression} instances for tag references, or constant
 * expressions holding the tag's current value when dynamic tag references are disabled.
 */
public class SQLTagReferenceBinder implements ExpressionParseContext {

    protected TagManagerBase tagManager;
    protected TagPath parentPath;
    protected TagPath owningPath;
    protected String defaultSource = null;
    protected FunctionFactory funcFactory = null;
    /**
     * When false, a path that names no existing tag fails at bind time.
     */
    protected boolean allowBadPaths = false;
    /**
     * When true, references are live expressions; when false, values are read once at bind time.
     */
    protected boolean dynamicTagRefs = true;

    public SQLTagReferenceBinder(TagManagerBase tagManager, TagPath owningTag, TagPath parentPath, String defaultSource, FunctionFactory functionFactory) {
        this.tagManager = tagManager;
        this.owningPath = owningTag;
        // Without an explicit parent path, relative references resolve against the owning tag's
        // parent, so a bare name refers to a sibling of the owner.
        this.parentPath = (parentPath == null && owningTag != null) ? owningTag.getParentPath() : parentPath;
        this.defaultSource = defaultSource;
        this.funcFactory = functionFactory;
    }

    public SQLTagReferenceBinder(TagManagerBase tagManager, TagPath parentPath, FunctionFactory functionFactory) {
        // Passes a null owning path, so self-references are never flagged.
        this(tagManager, null, parentPath, null, functionFactory);
    }

    public void setDynamicTagReferencesEnabled(boolean value) {
        this.dynamicTagRefs = value;
    }

    public void setAllowBadPaths(boolean value) {
        allowBadPaths = value;
    }

    public Expression createBoundExpression(String path) throws RuntimeException {
        TagPath inPath;
        try {
            inPath = TagPathParser.derelativize(TagPathParser.parse(defaultSource, path), parentPath);
        } catch (IOException ex) {
            // Parse failures surface as an unchecked RuntimeException carrying the original path
            // text and the cause.
            throw new RuntimeException("Invalid tag path: '" + path + "'. " + ex.getMessage(), ex);
        }

        return createBoundExpression(inPath);
    }

    protected Expression createBoundExpression(TagPath inPath) throws RuntimeException {
        ExecutableTagReferenceExpression ret = null;
        Tag refTag = null;

        refTag = tagManager.getTag(inPath);
        // Missing tag: with allowBadPaths off it throws; with it on and dynamic references off, a
        // NOT_FOUND constant is returned; with both on, a live reference with a null tag is built
        // and filled in later through its subscription.
        if (refTag == null) {
            if (!allowBadPaths) {
                throw new TagNotFoundException(inPath);
            } else if (!dynamicTagRefs) {
                return new ConstantExpression(null, DataQuality.NOT_FOUND);
            }
            // Otherwise the tag is picked up at runtime.
        }

        // Here refTag is non-null, because the missing case with dynamic references off has
        // already returned; the constant freezes value and quality at bind time.
        if (!dynamicTagRefs) {
            //Get the tag value and return a constant
            QualifiedValue v = refTag.getValue();
            return new ConstantExpression(v.getValue(), v.getQuality());
        } else {
            //Return a dynamic tag reference expression
            ret = new ExecutableTagReferenceExpression(inPath, refTag == null ? null : refTag.getDataType().getJavaType(), refTag);
            // A path equal to the owning path marks a tag that references itself, so while
            // unresolved it yields UNKNOWN quality rather than REFERENCE_NOT_FOUND.
            if (owningPath != null && owningPath.equals(inPath)) {
                ret.setIsSelfReference(true);
            }
            return ret;
        }
    }

    public FunctionFactory getFunctionFactory() {
        return funcFactory;
    }
}
