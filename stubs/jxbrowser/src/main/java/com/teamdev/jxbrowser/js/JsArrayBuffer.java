// Stand-in for the engine's JavaScript ArrayBuffer.
package com.teamdev.jxbrowser.js;

/**
 * A JavaScript ArrayBuffer.
 */
public interface JsArrayBuffer extends JsObject {

    byte[] bytes();
}
