// Stand-in for the engine's JavaScript function.
package com.teamdev.jxbrowser.js;

/**
 * A JavaScript function.
 */
public interface JsFunction extends JsObject {

    /**
     * Calls the function with the given "this" and arguments.
     */
    <T> T invoke(JsObject thisObject, Object... args);
}
