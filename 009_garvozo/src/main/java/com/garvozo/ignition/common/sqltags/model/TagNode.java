/*
 * Marks a tag that can list child tag nodes beneath it.
 */
package com.garvozo.ignition.common.sqltags.model;

import java.util.List;

public interface TagNode extends Tag {
    List<? extends TagNode> getChildren();
}
