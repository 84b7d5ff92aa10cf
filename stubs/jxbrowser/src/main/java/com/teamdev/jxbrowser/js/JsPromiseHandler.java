// Stand-in for the engine's handler of a JavaScript promise's outcome.
package com.teamdev.jxbrowser.js;

/**
 * Receives a promise's value or reason; its result goes to the next promise.
 */
@FunctionalInterface
public interface JsPromiseHandler {
    Object apply(Object value);
}
