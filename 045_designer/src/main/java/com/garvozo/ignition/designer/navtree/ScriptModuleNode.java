/*
 * A navigation tree node for the script library resource type, rooted at that type's root path.
 * Opening it asks the designer to show the script module editor. Its context menu gets the
 * superclass edit actions only when the node is inherited, and otherwise gets none.
 */
package com.garvozo.ignition.designer.navtree;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;

import javax.swing.JPopupMenu;

public class ScriptModuleNode extends AbstractResourceNavTreeNode {
    private final IgnitionDesigner designer;

    public ScriptModuleNode(IgnitionDesigner designer, DesignerContext context) {
        // The node is tied to the resource type's root path, not to one script resource.
        super(context, ScriptLibrary.RESOURCE_TYPE.rootPath());
        this.designer = designer;

        setName("ScriptModule");
        setText(BundleUtil.get().getString("Actions.ScriptModule.Name"));
        setIcon(NavTreeIcon.createIcon("nav/script-package.png"));
        setTooltip(BundleUtil.get().getString("Actions.ScriptModule.Desc"));
    }

    @Override
    protected void open() {
        designer.showScriptModuleEditor();
    }

    @Override
    protected void addEditActions(JPopupMenu menu) {
        // Inherited nodes keep the edit actions supplied by the superclass, and local nodes get no
        // edit entries here.
        if (isInherited()) {
            super.addEditActions(menu);
        }

        // Currently not deletable
    }

    /**
     * Same string as the node name set in the constructor.
     */
    public static final String LEGACY_NAME = "ScriptModule";

}
