/*
 * Base for JavaScript number values; its factory picks the concrete subclass from the number's
 * inner value case. JavaValues registers newInstance for NUMBER_VALUE. PRIMITIVE_VALUE goes to
 * PrimitiveNumberValue and BIG_INT_VALUE goes to BigIntValue, and each of these constructors
 * re-checks both the outer and inner cases.
 */
package com.teamdev.jxbrowser.frame.internal.convert;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.js.internal.rpc.JsValue.ValueCase.NUMBER_VALUE;

import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

/**
 * A base class for JavaScript's number values that creates the value of the appropriate kind.
 */
abstract class NumberValue extends AbstractValue implements JavaValue {

    NumberValue(JsValue jsValue) {
        super(jsValue);
    }

    public static NumberValue newInstance(JsValue jsValue) {
        checkNotNull(jsValue);
        checkArgument(jsValue.getValueCase() == NUMBER_VALUE);

        final com.teamdev.jxbrowser.js.internal.rpc.NumberValue.ValueCase valueCase = jsValue.getNumberValue()
                                                                                            .getValueCase();
        final NumberValue value;
        switch (valueCase) {
            case PRIMITIVE_VALUE:
                value = new PrimitiveNumberValue(jsValue);
                break;
            case BIG_INT_VALUE:
                value = new BigIntValue(jsValue);
                break;
            // Any other inner case ends here with IllegalStateException, unlike the
            // IllegalArgumentException that JavaValues.create throws for an unknown outer case.
            default:
                throw new IllegalStateException("Unsupported number: " + valueCase);
        }
        return value;
    }
}
