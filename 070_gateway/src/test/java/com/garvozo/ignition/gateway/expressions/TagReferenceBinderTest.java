/*
 * Checks that a [~]This reference resolves against the binder's base tag path and is flagged as a
 * self reference. The binder is subclassed so that instantiateTagExpression records the path and
 * flag it receives and builds no expression.
 */
package com.garvozo.ignition.gateway.expressions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The self references that an expression tag can write to its own value.
 */
class TagReferenceBinderTest {

    @Test
    void bracketedSelfReferenceBindsTheContainingTag() throws Exception {
        TagPath base = TagPathParser.parse("[default]Tank/Level");
        List<Object> bound = new ArrayList<>();
        // Null goes in as the first constructor argument, and the overridden hook returns null, so
        // only the recorded arguments matter.
        TagReferenceBinder binder = new TagReferenceBinder(null, base) {
            @Override
            protected Expression instantiateTagExpression(TagPath path, boolean isSelf) {
                bound.add(path);
                bound.add(isSelf);
                return null;
            }
        };

        binder.createBoundExpression("[~]This.Value");

        // With base [default]Tank/Level, the reference [~]This.Value is expected to become
        // [default]Tank/Level.Value: This is replaced by the base path and the property is kept.
        assertEquals(TagPathParser.parse("[default]Tank/Level.Value"), bound.get(0));
        assertTrue((Boolean) bound.get(1));
    }
}
