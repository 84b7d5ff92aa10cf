// Stand-in for the engine's error thrown by JavaScript.
package com.teamdev.jxbrowser.js;

/**
 * JavaScript code threw an error.
 */
public class JsException extends RuntimeException {
    public JsException(String message) {
        super(message);
    }
}
