/*
 * Receives the current ExpressionValue whenever a component reports a content change.
 */
package com.garvozo.ignition.designer.gui.expression.expressionvalue;

import com.garvozo.ignition.common.expressions.ExpressionValue;

import java.util.EventListener;

public interface ExpressionValueDocumentListener extends EventListener {
    void onDocumentChanged(ExpressionValue value);
}
