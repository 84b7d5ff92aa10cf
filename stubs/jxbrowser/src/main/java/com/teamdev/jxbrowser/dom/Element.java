// Stand-in for the engine's DOM element.
package com.teamdev.jxbrowser.dom;

/**
 * Declares nothing here, unlike JxBrowser's Element, which has methods such as attributes() and
 * innerHtml().
 */
public interface Element extends Node {
}
