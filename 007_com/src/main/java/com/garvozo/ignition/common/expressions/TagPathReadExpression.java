package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * An expression that takes a TagPath and a function, applies the function to the path (reading it), and returns the resulting
 * {@link QualifiedValue}.
 */
public class TagPathReadExpression extends AbstractExpression {
    Function<TagPath, QualifiedValue> reader;
    TagPath item;

    public TagPathReadExpression(TagPath path, Function<TagPath, QualifiedValue> reader) {
        this.reader = reader;
        item = path;
    }

    @Nonnull
    @Override
    public QualifiedValue execute() throws ExpressionException {
        try {
            // Any exception from the reader, including a runtime one, is wrapped so callers see
            // only ExpressionException.
            return reader.apply(item);
        } catch (Exception e) {
            throw new ExpressionException("Error reading tag.", e);
        }
    }

    @Override
    public String getOpName() {
        return "tagRead";
    }
}
