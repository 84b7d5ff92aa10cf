// Stand-in for the engine's JavaScript Map.
package com.teamdev.jxbrowser.js;

import java.util.Map;

/**
 * A JavaScript Map.
 */
public interface JsMap extends JsObject {

    /**
     * @return the entries converted to Java
     */
    Map<Object, Object> toMap();
}
