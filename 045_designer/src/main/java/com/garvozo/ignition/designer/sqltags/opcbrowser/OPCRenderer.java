/*
 * Tree cell renderer for the OPC browser that registers an icon for each of two node kinds and a
 * string-keyed driver icon on top of BasicRenderer.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.tree.BasicRenderer;
import com.garvozo.ignition.designer.gui.IconUtil;

public class OPCRenderer extends BasicRenderer {

    public static final String DRIVER_KEY = "driver";

    public OPCRenderer() {
        super();
        addIcon(OPCItemType.SERVER, VectorIcons.getInteractive("server"));
        addIcon(OPCItemType.ITEM, VectorIcons.getInteractive("tag"));
        // BRANCH gets no icon here.
        addIcon(DRIVER_KEY, IconUtil.getRootIcon("sqltags/fsql_logo_16.png"));
    }
}
