package com.garvozo.ignition.designer.propertyeditor.config.api;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyConfigurationController;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.editing.dialog.TagStructurePanel;
import com.garvozo.ignition.designer.tags.editing.dialog.UdtDefBrowseNode;
import com.garvozo.ignition.designer.tags.tree.TagTreeModelImpl;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;

import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeModel;

import org.jspecify.annotations.Nullable;

/**
 * Base class for custom property editors. This can be extended to define your own logic for your editing UI and
 * storage.
 */
public abstract class CustomPropertyEditor<T extends PropertyConfigurationController> extends JPanel {
    public String getMenuTitleKey() {
        return null;
    }

    public String getFrameTitleKey() {
        return null;
    }

    /**
     * Implementors should return true if the panel is small enough that it would fit in a small popup dialog.
     */
    public boolean isSmallSize() {
        return true;
    }

    /**
     * True if this is an accessory editor, which is not offered among the regular editor choices.
     */
    public boolean isAccessoryEditor() {
        return false;
    }

    /**
     * Loads the values and meta-values of the given property from the controller into this editor.
     */
    public abstract void initialize(T cfg, Property property);

    /**
     * The value to display for the given property.
     */
    public abstract String getDisplayValue(T cfg, Property property);

    /**
     * Return false to cancel.  Commit the config back into the controller.
     */
    public abstract boolean commit(T cfg, Property prop) throws Exception;

    /**
     * Rebuilds the UDT tab of a tabbed tag selector from a structure-editor model. The old UDT
     * panel is always removed; a new one is added only when newDefModel is non-null, so passing
     * null just clears it. Any other kind of selection component is left untouched.
     */
    public static void updateTagsPanelRoot(DesignerContext context, @Nullable DefaultTreeModel newDefModel, TagSelectionComponent oldPanel) {
        if (oldPanel instanceof TagSelectionTreePanel.TSTabbedPanel) {
            TagSelectionTreePanel.TSTabbedPanel tabPanel = (TagSelectionTreePanel.TSTabbedPanel) oldPanel;
            tabPanel.removeUdtPanel();
            
            if (newDefModel != null) {
                TagStructurePanel.StructureNode defRoot = (TagStructurePanel.StructureNode) newDefModel.getRoot();
                TagPath udtPath = defRoot.getInfo().getFullPath();
                String udtRootName;
                // When a cached config model exists its name wins over the node name, and the
                // path's last segment is swapped to match, so member paths follow a pending
                // rename.
                if (defRoot.getCachedConfigModel() != null) {
                    udtRootName = defRoot.getCachedConfigModel().getName();
                    udtPath = udtPath.getParentPath().getChildPath(udtRootName);
                } else {
                    udtRootName = defRoot.getName();
                }
                
                NodeDescription udtDescr = NodeDescription.newBuilder()
                    .name(udtRootName)
                    .objectType(defRoot.getTagType())
                    .hasChildren(defRoot.getInfo().hasChildren())
                    .build();
                NodeBrowseInfo udtInfo = new NodeBrowseInfo(udtPath, udtDescr);
                UdtDefBrowseNode udtDefRoot = new UdtDefBrowseNode(udtInfo, context, null);
                Enumeration<TagStructurePanel.StructureNode> udtMembers = defRoot.children();
                while (udtMembers.hasMoreElements()) {
                    TagStructurePanel.StructureNode child = udtMembers.nextElement();
                    // Members marked deleted are skipped, so the browse tree shows the definition
                    // as it will be saved rather than as it was loaded.
                    if (!child.isDeleted()) {
                        udtDefRoot.createChildNode(child, udtPath.getChildPath(child.getName()));
                    }
                }
    
                // resetRoot is overridden to do nothing so the model keeps the hand-built root set
                // below instead of replacing it.
                var defTreeModel = new TagTreeModelImpl(context) {
                    @Override
                    public void resetRoot() {}
                };
                defTreeModel.setRootNode(udtDefRoot);
                // The root is installed into the model before the model is handed to the panel, so
                // the panel receives a populated tree.
                udtDefRoot.install(defTreeModel, 0);
                tabPanel.addUdtPanel(defTreeModel);

                // Called last, after the panel owns the model.
                udtDefRoot.blockLoad();
            }
        }
    }
}
