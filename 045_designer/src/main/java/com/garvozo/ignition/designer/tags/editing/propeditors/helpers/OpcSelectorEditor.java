/*
 * Provides an accessory property editor that lets the user pick one OPC item from a browse tree
 * and writes that item's server and item path onto the tag being edited. The constructor builds a
 * browse panel that allows a single selection. Each call to initialize gives the panel a browser
 * built from the source of the controller's parent path. commit then copies the selected item's
 * values into the controller's target.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.helpers;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.config.types.OpcTagTypeProperties;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCBrowserBasePanel;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCItem;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OpcBrowseExecutor;
import com.garvozo.ignition.designer.tags.editing.TagEditController;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.tree.TreeSelectionModel;

public class OpcSelectorEditor extends CustomPropertyEditor<TagEditController> {
    OPCBrowserBasePanel opcPanel;
    DesignerContext context;

    public OpcSelectorEditor(DesignerContext context) {
        this.context = context;

        setLayout(new BorderLayout());
        opcPanel = new OPCBrowserBasePanel();
        // Limits the tree to one selected node at a time, so commit reads a single item.
        opcPanel.getTree().getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        opcPanel.setPreferredSize(new Dimension(275, 200));
        add(opcPanel, BorderLayout.CENTER);
    }

    @Override
    public String getMenuTitleKey() {
        return "tags.editing.browseopc";
    }

    @Override
    public boolean isAccessoryEditor() {
        return true;
    }

    @Override
    public void initialize(TagEditController controller, Property targetProperty) {
        // A new browser is built on every initialize from the source of the controller's parent
        // path, so the panel browses for the tag currently being edited.
        opcPanel.setBrowser(OpcBrowseExecutor.newProviderExecutor(context,
                controller.getParentPath().getSource()));
    }

    @Override
    public String getDisplayValue(TagEditController controller, Property targetProperty) {
        return null;
    }

    @Override
    public boolean commit(TagEditController controller, Property targetProperty) throws Exception {
        OPCItem itm = opcPanel.getSelectedItem();
        boolean changed = false;
        // With no selection, or a selection that has no browse element, nothing is written and
        // commit returns false.
        if (itm != null && itm.getBrowseElement() != null) {
            String svr = itm.getBrowseElement().getServer();
            String path = itm.getBrowseElement().getItemId();

            // Each property is written only when it differs from the target's current value, and
            // changed becomes true if either is written; for example, the same server with a new
            // item path sets only OPCItemPath and returns true.
            if (!TypeUtilities.equals(svr, controller.getTarget().getOrDefault(OpcTagTypeProperties.OPCServer))) {
                controller.getTarget().set(OpcTagTypeProperties.OPCServer, svr);
                changed = true;
            }
            if (!TypeUtilities.equals(path, controller.getTarget().getOrDefault(OpcTagTypeProperties.OPCItemPath))) {
                controller.getTarget().set(OpcTagTypeProperties.OPCItemPath, path);
                changed = true;
            }
        }
        return changed;
    }
}
