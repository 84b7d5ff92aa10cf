// Stand-in for the engine's frame of a page (made by FrameImpl).
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.browser.Browser;

/**
 * A frame of a page: the main frame or an embedded one.
 */
public interface Frame {

    Browser browser();

    boolean isMain();

    /**
     * Runs the script in the frame and returns its result converted to Java.
     */
    <T> T executeJavaScript(String javaScript);
}
