// Stand-in for the engine's Java view of a JavaScript value received from a page (the value
// classes are in 005_com, and the rest of them here).
package com.teamdev.jxbrowser.frame.internal.convert;

/**
 * A value from a page, convertible to the Java types it can stand for.
 */
public interface JavaValue {

    static JavaValue from(com.teamdev.jxbrowser.js.internal.JsValue value) {
        return JavaValues.create(value.impl());
    }

    /**
     * @return the value as its first (preferred) Java type
     */
    <T> T toObject();

    <T> T toObject(Class<?> type);

    boolean isConvertibleTo(Class<?> type);

    /**
     * @return the value as a result returned to Java code
     */
    default <T> T toReturnValue() {
        return toObject();
    }
}
