/*
 * Marks a tag object that can list child tag objects beneath it.
 */
package com.garvozo.ignition.common.sqltags.model;

import java.util.Collection;

public interface TagObjectNode extends TagObject{
    Collection<? extends TagObject> getChildren();
}
