// Stand-in for the engine's JavaScript array.
package com.teamdev.jxbrowser.js;

import java.util.List;

/**
 * A JavaScript array.
 */
public interface JsArray extends JsObject {

    /**
     * @return the elements converted to Java
     */
    List<Object> toList();
}
