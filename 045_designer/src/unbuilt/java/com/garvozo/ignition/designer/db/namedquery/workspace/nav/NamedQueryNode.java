/*
 * Shows a named-query resource in the navigation tree, swapping in a disabled icon when the query
 * is disabled and its editor is not open, and showing the query description as an HTML tooltip.
 * The enabled flag and tooltip are first read by deserializing the resource in the constructor.
 * While this node's editor is selected, a property listener on the editor follows switches to and
 * from its settings sub-editor, and while that panel is shown, listeners on its enabled checkbox
 * and description area update the icon and tooltip live. The popup menu gains a find/replace
 * action limited to the selected queries.
 */
package com.garvozo.ignition.designer.db.namedquery.workspace.nav;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.DebouncedCatchAllListener;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.util.gui.MultiLineStringUtil;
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

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;

/**
 * Named query node maintains a disabled icon when the named query is disabled.
 */
public class NamedQueryNode extends ResourceNode {

    /**
     * Plain and recolored variants of the disabled icon; getIcon picks the recolored one when the
     * node is selected.
     */
    private static final Icon disabledIcon = SvgIconUtil.getIcon("named-query-disabled");
    private static final Icon disabledIconSelected =
            ColorMappedSvgIcon.Creator.replacingAllWith("named-query-disabled",
                    IgnitionLookAndFeel.Colors.Base100.getRGB());

    private ResourceEditor editor;
    private NamedQuerySettingsPanel settingsPanel;
    private PropertyChangeListener editorChangeListener;
    private ActionListener enabledActionListener;
    private DebouncedCatchAllListener descriptionDocListener;

    private boolean isEnabled;
    private boolean isEditing; // To track if the editor is open in the workspace to overwrite the disable icon
    /**
     * Stays "Default" only if the constructor cannot read the resource; otherwise setToolTip
     * replaces it.
     */
    private String toolTip = "Default";

    /**
     * Opens find/replace on the named-query search provider, scoped to the selected queries;
     * context comes from the superclass.
     */
    private final BaseAction findReplaceAction =
            BaseAction.create(
                    "NamedQueryWorkspace.Actions.FindReplaceSelected",
                    VectorIcons.get("find-replace"),
                    () ->
                            SearchReplaceDialog.open(
                                    context,
                                    context.getSearchProvider("ignition.namedqueries"),
                                    List.of(NamedQuerySearchProvider.WhichQueries.Selected)));

    public NamedQueryNode(
            DesignerContext context, TabbedResourceWorkspace workspace, ProjectResource resource) {
        super(context, workspace, resource);
        // The editor may already be open when the node is created, which suppresses the disabled
        // icon from the start.
        isEditing = workspace.isOpen(resource.getResourcePath());
        // If deserializing fails, the error is swallowed, isEnabled stays false and the tooltip
        // stays "Default", so the node shows the disabled icon unless its editor is open.
        getProjectResource()
                .ifPresent(
                        queryResource -> {
                            try {
                                NamedQuery query =
                                        NamedQuery.fromResource(
                                                queryResource, context.createDeserializer());
                                isEnabled = query.isEnabled();
                                setToolTip(query.getDescription());
                            } catch (Exception e) {
                                // no-op
                            }
                        });
    }

    /**
     * Hooks the settings panel at once if it is already the selected sub-editor, then listens on
     * the editor for later switches. The listener reacts to any property change whose new or old
     * value is a settings panel.
     */
    private void installTabListener(ResourceEditor editor) {
        NamedQueryResourceEditor selectedEditor = (NamedQueryResourceEditor) editor;
        if ((selectedEditor != null)
                && (selectedEditor.getSelectedSubEditor() instanceof NamedQuerySettingsPanel)) {
            settingsPanel = (NamedQuerySettingsPanel) selectedEditor.getSelectedSubEditor();
            installEditorListeners();
        }

        editorChangeListener =
                evt -> {
                    if (evt.getNewValue() instanceof NamedQuerySettingsPanel) {
                        settingsPanel = (NamedQuerySettingsPanel) evt.getNewValue();
                        installEditorListeners();
                    } else if (evt.getOldValue() instanceof NamedQuerySettingsPanel) {
                        uninstallEditorListeners();
                    }
                };

        if (editor != null) {
            editor.addPropertyChangeListener(editorChangeListener);
        }
    }

    /**
     * Requires onEditorSelected to have run first, since it removes the listener from the stored
     * editor.
     */
    private void uninstallTabListener() {
        uninstallEditorListeners();
        editor.removePropertyChangeListener(editorChangeListener);
    }

    /**
     * The listeners are kept in fields so uninstallEditorListeners can remove exactly the
     * instances added here.
     */
    private void installEditorListeners() {
        enabledActionListener =
                e -> {
                    isEnabled = settingsPanel.getEnabledChkbx().isSelected();
                    // Reload so the tree asks getIcon again with the new enabled state.
                    reload();
                };
        settingsPanel.getEnabledChkbx().addActionListener(enabledActionListener);

        descriptionDocListener =
                new DebouncedCatchAllListener(
                        e -> setToolTip(settingsPanel.getDescriptionTextArea().getText()));
        settingsPanel
                .getDescriptionTextArea()
                .getDocument()
                .addDocumentListener(descriptionDocListener);
    }

    /**
     * Clears settingsPanel, so a second call with no panel installed does nothing.
     */
    private void uninstallEditorListeners() {
        if (settingsPanel != null) {
            settingsPanel.getEnabledChkbx().removeActionListener(enabledActionListener);
            settingsPanel
                    .getDescriptionTextArea()
                    .getDocument()
                    .removeDocumentListener(descriptionDocListener);
            settingsPanel = null;
        }
    }

    @Override
    public Icon getIcon() {
        // The disabled icon appears only while the query is disabled and its editor is closed; an
        // open editor always gets the normal icon.
        if (!isEnabled && !isEditing) {
            return !isSelected() ? disabledIcon : disabledIconSelected;
        }
        return super.getIcon();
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
    public String getTooltip() {
        // setToolTip already turns blank text into null, so this mainly maps an empty stored value
        // to no tooltip.
        if (StringUtils.isEmpty(toolTip)) {
            return null;
        }
        return toolTip;
    }

    /**
     * Blank input removes the tooltip, and text starting with "<html>" in any case is kept as is.
     * Other text is split into lines that are joined with "<br>" behind "<html>", so lines L1 and
     * L2 become "<html>L1<br>L2". Then the node is refreshed.
     */
    public void setToolTip(String description) {
        if (StringUtils.isBlank(description)) {
            toolTip = null;
        } else if (StringUtils.startsWithIgnoreCase(description, "<html>")) {
            // Already formatted html text, pass along as is
            toolTip = description;
        } else {
            // Format each line so it fits comfortably in the screen
            String[] lines = MultiLineStringUtil.toMultiLineStringFormat(description, 79, 5, true);
            toolTip = "<html>" + String.join("<br>", lines);
        }

        refresh();
    }

    @Override
    protected void initPopupMenu(
            JPopupMenu menu,
            TreePath[] paths,
            List<AbstractNavTreeNode> selection,
            int modifiers) {
        // Superclass entries come first, with find/replace appended last.
        super.initPopupMenu(menu, paths, selection, modifiers);
        menu.add(findReplaceAction);
    }

    @Override
    public boolean isOpen() {
        return super.isOpen();
    }
}
