package com.garvozo.ignition.designer.db.namedquery.workspace.nav;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.designer.db.namedquery.NamedQuerySearchProvider;
import com.garvozo.ignition.designer.db.namedquery.workspace.NamedQueryResourceEditor;
import com.garvozo.ignition.designer.db.namedquery.workspace.NamedQuerySettingsPanel;
import com.garvozo.ignition.designer.findreplace.SearchReplaceDialog;
import com.garvozo.ignition.designer.gui.ColorMappedSvgIcon;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceNode;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * Tree leaf for a single named query. A disabled query that is not open in an editor is drawn with
 * a gray icon. The enabled flag is read from the stored resource at construction and then follows
 * the settings checkbox while the settings tab is showing.
 */
public class NamedQueryNode extends ResourceNode {

    private static final Icon disabledIcon = SvgIconUtil.getIcon("named-query-disabled");
    /**
     * The selected variant repaints every color of the disabled icon with Base100 so that it stays
     * visible on the selection highlight.
     */
    private static final Icon disabledIconSelected = ColorMappedSvgIcon.Creator.replacingAllWith("named-query-disabled", IgnitionLookAndFeel.Colors.Base100.getRGB());

    // High level container for a NQ
    private ResourceEditor editor;
    // Holds NQType and enabled checkbox which can disable the node
    private NamedQuerySettingsPanel settingsPanel;
    private PropertyChangeListener editorChangeListener;
    private ActionListener enabledActionListener;

    private boolean isEnabled;
    private boolean isEditing;

    private final BaseAction findReplaceAction = BaseAction.create("NamedQueryWorkspace.Actions.FindReplaceSelected", VectorIcons.get("find-replace"),
        () -> SearchReplaceDialog.open(context, context.getSearchProvider("ignition.namedqueries"), List.of(NamedQuerySearchProvider.WhichQueries.Selected)));

    private final Action openReadOnlyAction = new BaseAction("NamedQueryWorkspace.Actions.OpenReadOnly", VectorIcons.get("monitor")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            workspace.open(resourcePath, resourceEditor -> {
                NamedQueryResourceEditor namedQueryResourceEditor = (NamedQueryResourceEditor) resourceEditor;
                namedQueryResourceEditor.setNamedQueryReadOnlyState(true);
            });
        }
    };

    /**
     * Primary tree node for Named Queries. It holds logic for if a Named Query
     * component is enabled or not and everything related to changing that state
     *
     * @param context  relevant designer components
     * @param resource resource in the designer tree
     */
    public NamedQueryNode(DesignerContext context, TabbedResourceWorkspace workspace, Resource resource) {
        super(context, workspace, resource);

        // A query that is already open counts as being edited, so it keeps its normal icon from
        // the start.
        isEditing = workspace.isOpen(resource.getResourcePath());

        getProjectResource().ifPresent(queryResource -> {
            try {
                // If the resource cannot be parsed, the exception is swallowed and isEnabled stays
                // false, so the node is drawn as disabled.
                NamedQuery query = NamedQuery.fromResource(queryResource, context.createDeserializer());
                isEnabled = query.isEnabled();
            } catch (Exception ignore) {
            }
        });
    }

    /**
     * Uses the resource editor to determine when the Named Query is enabled.
     * The resource editor fires a property change when its selected sub-editor is replaced.
     * <br><br>
     * <b>It will check for {@link NamedQuerySettingsPanel} which is the same <code>component</code> that holds
     * the enabled <code>checkbox</code> and therefore can be used to determine
     * when the enabled state has changed
     *
     * @param editor presenter of a Named Query screen's content
     */
    private void installTabListener(ResourceEditor editor) {
        // The cast happens before the null check. A null editor casts without error.
        NamedQueryResourceEditor selectedEditor = (NamedQueryResourceEditor) editor;
        if (selectedEditor != null) {
            if (selectedEditor.getSelectedSubEditor() instanceof NamedQuerySettingsPanel panel) {
                settingsPanel = panel;
                installEditorListeners();
            }
        }

        // Listeners follow the selected sub-editor. They are attached whenever the settings panel
        // becomes the selected tab and detached when it stops being selected.
        editorChangeListener = evt -> {
            if (evt.getNewValue() instanceof NamedQuerySettingsPanel panel) {
                settingsPanel = panel;
                installEditorListeners();
            } else if (evt.getOldValue() instanceof NamedQuerySettingsPanel) {
                // The currently selected tab is no longer the NQ settings panel
                uninstallEditorListeners();
            }
        };

        if (editor != null) {
            editor.addPropertyChangeListener(editorChangeListener);
        }
    }

    private void uninstallTabListener() {
        uninstallEditorListeners();
        // This assumes onEditorSelected ran first, so that editor and editorChangeListener are
        // already set.
        editor.removePropertyChangeListener(editorChangeListener);
    }

    /**
     * Listens for when a user interacts with the checkbox
     */
    private void installEditorListeners() {
        // A new listener replaces the stored reference each time. Removal only detaches the most
        // recent one.
        enabledActionListener = e -> {
            isEnabled = settingsPanel.getEnabledChkbx().isSelected();
            // Reloading repaints the node so that the icon reflects the new enabled state at once.
            this.reload(); // Forces the resource to reload. Ensures the text updates
        };
        settingsPanel.getEnabledChkbx().addActionListener(enabledActionListener);
    }

    private void uninstallEditorListeners() {
        if (settingsPanel != null) {
            settingsPanel.getEnabledChkbx().removeActionListener(enabledActionListener);
            settingsPanel = null;
        }
    }

    @Override
    public Icon getIcon() {
        // Gray color indicates the component is disabled
        if (isEnabled || isEditing) {
            return super.getIcon();
        }
        return !isSelected() ? disabledIcon : disabledIconSelected;
    }

    @Override
    protected void onEditorSelected(ResourceEditor editor) {
        super.onEditorSelected(editor);
        this.editor = editor;
        installTabListener(editor);
    }

    @Override
    protected void onEditorUnselected() {
        super.onEditorUnselected();
        uninstallTabListener();
    }

    @Override
    protected void onEditorOpened(ResourceEditor editor) {
        super.onEditorOpened(editor);
        isEditing = true;
    }

    @Override
    protected void onEditorClosed(ResourceEditor editor) {
        super.onEditorClosed(editor);
        isEditing = false;
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        super.initPopupMenu(menu, paths, selection, modifiers);
        menu.add(findReplaceAction);
        // Open read-only is offered only for inherited queries.
        if (isInherited()) {
            menu.add(openReadOnlyAction);
        }
    }

    @Override
    public boolean isOpen() {
        return super.isOpen();
    }
}
