/*
 * Marker type whose FLAVOR tags drag data holding a list of historical qualified paths.
 */
package com.garvozo.ignition.client.tags.dnd;

import com.garvozo.ignition.common.QualifiedPath;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

public interface ListOfQualifiedPath extends List<QualifiedPath> {

    DataFlavor FLAVOR = new DataFlavor(ListOfQualifiedPath.class, null);

}
