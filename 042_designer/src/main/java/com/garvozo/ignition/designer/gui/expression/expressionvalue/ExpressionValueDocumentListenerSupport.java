/*
 * Sends ExpressionValue change events, tagged with the given source object, to registered
 * ExpressionValueDocumentListener instances through EventSupport.notifyListeners. The two string
 * helpers wrap raw text as an expression value or a static value before dispatching it.
 */
package com.garvozo.ignition.designer.gui.expression.expressionvalue;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.designer.event.EventSupport;

public class ExpressionValueDocumentListenerSupport
        extends EventSupport<Object, ExpressionValueDocumentListener>
{

    public ExpressionValueDocumentListenerSupport(Object source) {
        super(source, ExpressionValueDocumentListener.class);
    }

    public void fireOnDocumentChanged(ExpressionValue value) {
        notifyListeners(l -> l.onDocumentChanged(value));
    }

    public void fireOnExpressionChanged(String value) {
        fireOnDocumentChanged(ExpressionValue.expressionField(value));
    }

    public void fireOnStaticChanged(String value) {
        fireOnDocumentChanged(ExpressionValue.staticField(value));
    }

}
