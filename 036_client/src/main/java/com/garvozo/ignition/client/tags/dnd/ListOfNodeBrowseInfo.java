/*
 * Marker type whose FLAVOR tags drag data holding a list of realtime browse nodes.
 */
package com.garvozo.ignition.client.tags.dnd;

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

public interface ListOfNodeBrowseInfo extends List<NodeBrowseInfo> {

    DataFlavor FLAVOR = new DataFlavor(ListOfNodeBrowseInfo.class, null);

}
