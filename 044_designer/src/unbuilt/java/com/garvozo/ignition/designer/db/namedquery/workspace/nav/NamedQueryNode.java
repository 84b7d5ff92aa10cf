/*
 * A navigation tree node for a named query resource that picks its icon and tooltip from the
 * query's enabled flag and description. The constructor reads both from the deserialized resource.
 * While the node's editor is selected, listeners on the settings sub-editor's enabled checkbox and
 * description text area keep them current. A property change listener on the editor attaches or
 * detaches those settings listeners as sub-editors switch, and unselecting the editor removes
 * everything. Editor open and close callbacks track whether the resource is being edited, which
 * also keeps the normal icon.
 */
package com.garvozo.ignition.designer.db.namedquery.workspace.nav;

import com.garvozo.ignition.client.util.gui.DebouncedCatchAllListener;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.util.gui.MultiLineStringUtil;
import com.garvozo.ignition.designer.db.namedquery.workspace.NamedQueryResourceEditor;
import com.garvozo.ignition.designer.db.namedquery.workspace.NamedQuerySettingsPanel;
import com.garvozo.ignition.designer.db.namedquery.workspace.NamedQueryWorkspace;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceNode;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Optional;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;

public class NamedQueryNode extends ResourceNode {

    public static final Icon DISABLED_ICON = IconUtil.getRootIconScaled(NamedQueryWorkspace.class, "nav/named-query-disabled.png", 16);

    private ResourceEditor editor;
    private NamedQuerySettingsPanel settingsPanel;
    private PropertyChangeListener editorChangeListener;
    private ActionListener enabledActionListener;
    private DebouncedCatchAllListener descriptionDocListener;

    private boolean isEnabled;
    private boolean isEditing;
    private String toolTip = "Default";

    public NamedQueryNode(DesignerContext context, TabbedResourceWorkspace workspace, ProjectResource resource) {
        super(context, workspace, resource);

        // Seeds the editing flag from whether the workspace already has this resource open; the
        // open and close callbacks below keep it current afterwards.
        isEditing = workspace.isOpen(resource.getResourcePath());

        Optional<ProjectResource> optResource = getProjectResource();
        if (optResource.isPresent()) {
            // If reading the query fails, the exception is dropped: isEnabled stays false and the
            // tooltip keeps its "Default" value.
            try {
                NamedQuery query = NamedQuery.fromResource(optResource.get(), context.createDeserializer());
                isEnabled = query.isEnabled();
                setToolTip(query.getDescription());
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public Icon getIcon() {
        // The disabled icon appears only for a query that is disabled, not open in an editor and
        // not selected.
        if (isEnabled || isEditing || isSelected()) {
            return super.getIcon();
        } else {
            return DISABLED_ICON;

        }
    }

    @Override
    protected void onEditorSelected(ResourceEditor editor) {
        super.onEditorSelected(editor);

        // Kept so uninstallTabListener can later remove the property change listener from this
        // same editor.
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
        // A null or empty tooltip is returned as null, so setToolTip's null for a blank
        // description shows no tooltip.
        return StringUtils.isEmpty(toolTip)? null : toolTip;
    }

    public void setToolTip(String description) {
        if (StringUtils.isBlank(description)) {
            toolTip = null;
        } else if (StringUtils.startsWithIgnoreCase(description, "<html>")) {
            // Assume the description is already formatted as HTML
            toolTip = description;
        } else {
            // Splits the plain description into lines and joins them with <br> after an <html>
            // prefix so Swing renders the breaks, e.g. lines "a" and "b" become "<html>a<br>b".
            String[] lines = MultiLineStringUtil.toMultiLineStringFormat(description, 79, 5, true);
            toolTip = "<html>" + String.join("<br>", lines);
        }
        // Redraws the node so the new tooltip takes effect.
        refresh();
    }

    @SuppressWarnings("ConstantConditions")
    private void installEditorListeners() {
        // Toggling the checkbox updates the flag and reloads the node, so the icon switches
        // between normal and disabled.
        enabledActionListener = e -> {
            isEnabled = settingsPanel.getEnabledChkbx().isSelected();
            reload();
        };
        settingsPanel.getEnabledChkbx().addActionListener(enabledActionListener);

        // Description edits pass through a debounced listener before rebuilding the tooltip from
        // the text area.
        descriptionDocListener = new DebouncedCatchAllListener(e -> setToolTip(settingsPanel.getDescriptionTextArea().getText()));
        settingsPanel.getDescriptionTextArea().getDocument().addDocumentListener(descriptionDocListener);
    }

    @SuppressWarnings("ConstantConditions")
    private void uninstallEditorListeners() {
        // The null check makes a call with no attached settings panel harmless, and clearing the
        // field makes a repeat call a no-op.
        if (settingsPanel != null) {
            settingsPanel.getEnabledChkbx().removeActionListener(enabledActionListener);
            settingsPanel.getDescriptionTextArea().getDocument().removeDocumentListener(descriptionDocListener);
            settingsPanel = null;
        }
    }

    // Listens for tab selection changes within the editor for the resource
    private void installTabListener(ResourceEditor editor) {
        NamedQueryResourceEditor selectedEditor = (NamedQueryResourceEditor)editor;
        // If the settings panel is already the visible sub-editor, its listeners are attached now,
        // since the property change listener only reacts to later switches.
        if (selectedEditor != null && selectedEditor.getSelectedSubEditor() instanceof NamedQuerySettingsPanel) {
            settingsPanel = (NamedQuerySettingsPanel) selectedEditor.getSelectedSubEditor();
            installEditorListeners();
        }
        editorChangeListener = evt -> {
            // Switching to the settings panel attaches its listeners; switching away from it
            // detaches them.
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

    // Stops listening for tab changes within the editor.
    private void uninstallTabListener() {
        // Settings listeners are removed before the tab listener, so none stay attached once the
        // editor is unselected.
        uninstallEditorListeners();
        editor.removePropertyChangeListener(editorChangeListener);
    }

    @Override
    public boolean isOpen() {
        return super.isOpen();
    }
}
