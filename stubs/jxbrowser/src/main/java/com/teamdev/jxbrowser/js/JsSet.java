// Stand-in for the engine's JavaScript Set.
package com.teamdev.jxbrowser.js;

import java.util.Set;

/**
 * A JavaScript Set.
 */
public interface JsSet extends JsObject {

    /**
     * @return the elements converted to Java
     */
    Set<Object> toSet();
}
