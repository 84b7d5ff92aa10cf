// Stand-in for the public enum NodeType of the JxBrowser engine; its constants are those the
// engine's protocol enum (NodeType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.dom;

public enum NodeType {
    ELEMENT_NODE,
    ATTRIBUTE_NODE,
    TEXT_NODE,
    C_DATA_SECTION_NODE,
    PROCESSING_INSTRUCTIONS_NODE,
    COMMENT_NODE,
    DOCUMENT_NODE,
    DOCUMENT_TYPE_NODE,
    DOCUMENT_FRAGMENT_NODE
}
