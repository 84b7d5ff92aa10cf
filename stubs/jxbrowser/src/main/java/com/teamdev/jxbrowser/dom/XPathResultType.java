// Stand-in for the public enum XPathResultType of the JxBrowser engine; its constants are those the
// engine's protocol enum (XPathResultType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.dom;

public enum XPathResultType {
    ANY,
    NUMBER,
    STRING,
    BOOLEAN,
    UNORDERED_NODE_ITERATOR,
    ORDERED_NODE_ITERATOR,
    UNORDERED_NODE_SNAPSHOT,
    ORDERED_NODE_SNAPSHOT,
    ANY_UNORDERED_NODE,
    FIRST_ORDERED_NODE
}
