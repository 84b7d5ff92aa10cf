/*
 * Marker type whose FLAVOR tags drag data holding a list of tag paths.
 */
package com.garvozo.ignition.client.tags.dnd;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

public interface ListOfTagPath extends List<TagPath> {

    DataFlavor FLAVOR = new DataFlavor(ListOfTagPath.class, null);

}
