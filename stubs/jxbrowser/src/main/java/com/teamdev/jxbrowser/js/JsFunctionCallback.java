// Stand-in for the engine's Java function callable from JavaScript.
package com.teamdev.jxbrowser.js;

/**
 * A Java function that a page can call as a JavaScript function.
 */
@FunctionalInterface
public interface JsFunctionCallback {
    Object invoke(Object... args);
}
