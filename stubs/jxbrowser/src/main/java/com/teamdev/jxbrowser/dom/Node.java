// Stand-in for the engine's DOM node.
package com.teamdev.jxbrowser.dom;

/**
 * Declares nothing here, unlike JxBrowser's Node, which has methods such as nodeName() and
 * document().
 */
public interface Node {
}
