/*
 * Non-modal dialog that hosts a TagObjectEditorPanel for editing existing tags or creating a new
 * one. createContentPanel finds the client sub-manager through the "client" tag provider. Every
 * public entry point funnels into the protected editTags. In EDIT mode it reloads tags by path
 * from that manager through loadAndShowTags, and in NEW mode it gives the supplied definition
 * straight to the panel. OK commits and hides the dialog, Apply commits and reloads the same
 * paths, and Cancel resets and hides.
 */
package com.garvozo.ignition.designer.sqltags.config.ui;

import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.client.sqltags.impl.SubManagerAdapter;
import com.garvozo.ignition.client.tags.model.ClientTagProvider;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.TagEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.InvalidEditException;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

public class TagObjectEditor extends StandardDialog implements TagEditor {

    TagObjectEditorPanel contentPanel;
    DesignerContext context;
    JButton apply;


    BaseAction okAction;
    BaseAction applyAction;
    BaseAction cancelAction;

    /**
     * Set only when the "client" provider is a SubManagerAdapter; while null, both editing paths
     * show an error and do nothing.
     */
    ClientSubManager targetManager;

    public TagObjectEditor(DesignerContext context) {
        // The false argument makes the dialog non-modal, so the designer stays usable while it is
        // open.
        super(context.getFrame(), false);
        this.context = context;
        this.setPreferredSize(new Dimension(800, 600));
        setName("TagEditor");
        setTitle(BundleUtil.get().getString("Designer.Panels.TagEditor.Title"));
        pack();
        CommonUI.centerComponent(this, context.getFrame());
    }

    public ClientSubManager getTargetManager() {
        return targetManager;
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner area.
        return null;
    }

    @Override
    public JComponent createContentPanel() {

        ClientTagProvider clientProv = context.getTagManager().getClientTagProvider("client");
        if (clientProv != null && clientProv instanceof SubManagerAdapter) {
            targetManager = ((SubManagerAdapter) clientProv).getTarget();
        }

        contentPanel = new TagObjectEditorPanel(context, targetManager);
        return contentPanel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel ret = new ButtonPanel();
        okAction = new BaseAction("Actions.OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog closes only after a successful commit; on failure it stays open with
                // the edits intact.
                if (tryCommit(false)) {
                    reset();
                    setDialogResult(0);
                    setVisible(false);
                }
            }
        };
        JButton ok = new JButton(okAction);
        applyAction = new BaseAction("Actions.Apply") {
            @Override
            public void actionPerformed(ActionEvent e) {
                doApply();
            }
        };
        apply = new JButton(applyAction);

        cancelAction = new BaseAction("Actions.Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                reset();
                setDialogResult(-1);
                setVisible(false);
            }
        };
        JButton cancel = new JButton(cancelAction);
        ret.addButton(ok, ButtonPanel.AFFIRMATIVE_BUTTON);
        ret.addButton(apply);
        ret.addButton(cancel, ButtonPanel.CANCEL_BUTTON);

        // Registers Cancel and OK as the dialog's default actions, and makes OK the root pane
        // default button so Enter triggers it.
        setDefaultCancelAction(cancel.getAction());

        setDefaultAction(ok.getAction());

        getRootPane().setDefaultButton(ok);
        ret.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return ret;
    }

    protected void makeVisible() {
        // Buttons are re-enabled on show because loadAndShowTags disables them while tags load.
        setButtonsEnabled(true);
        setVisible(true);
    }

    protected void setButtonsEnabled(boolean value) {
        okAction.setEnabled(value);
        cancelAction.setEnabled(value);
        applyAction.setEnabled(value);
    }

    /**
     * Commits only while the dialog is visible, so a hidden dialog commits nothing and changes
     * stays false. For example, OK with nothing changed returns true and closes, while Apply with
     * nothing changed returns false and doApply skips its reload.
     */
    protected boolean tryCommit(boolean isApply) {
        boolean changes = false;
        try {
            if(this.isVisible()) {
                changes = contentPanel.commit(false);
            }
        }
        catch(InvalidEditException ie) {

            // An invalid edit returns false without showing an error here, keeping the dialog
            // open.
            return false;
        }
        catch(Exception e) {
            // Any other failure is shown to the user and also blocks closing or reloading.
            ErrorUtil.showError("Error saving tag.", e);
            return false;
        }

        // OK always succeeds after a clean commit; apply only when something was changed.
        return !isApply || changes;
    }

    protected void reset() {
        contentPanel.reset();
    }

    /**
     * Acts only when the dialog is already visible or ensureVisible is set. Selection events,
     * which pass false, therefore update an open dialog but never open a hidden one.
     */
    protected void editTags(TagObjectEditorPanel.OperationMode mode, List<TagPath> paths, List<Tag> objects, TagDiff edit, boolean ensureVisible) {

        if (targetManager == null) {
            ErrorUtil.showError("Unable to edit tag, the Client provider was not located correctly.");
            return;
        }

        if (isVisible() || ensureVisible) {
            List<Tag> toEdit = objects;

            // EDIT mode ignores the supplied objects and fetches fresh copies by path.
            if (mode == TagObjectEditorPanel.OperationMode.EDIT) {
                loadAndShowTags(paths, edit, ensureVisible, null);
            }
            else {
                contentPanel.setEditObjects(mode, paths, toEdit, edit);
                // The Apply button is shown only when the panel allows applying in the current
                // mode.
                apply.setVisible(contentPanel.isApplyAllowed());
                if (ensureVisible) makeVisible();
            }
        }
    }


    protected void loadAndShowTags(List<TagPath> paths, TagDiff startingEdit, boolean ensureVisible, TagPath selectedPath) {
        if (targetManager == null) {
            ErrorUtil.showError("Unable to edit tag, the Client provider was not located correctly.");
            return;
        }

        // The panel is cleared and the buttons disabled before getTags runs on this thread, so
        // stale tags cannot be committed while the new ones load.
        contentPanel.setEditObjects(TagObjectEditorPanel.OperationMode.EDIT, null, null, null);
        setButtonsEnabled(false);
        List<Tag> tags = targetManager.getTags(paths);

        // A size mismatch means at least one path did not resolve. For example, three paths
        // returning two tags shows this error and loads nothing.
        if (tags == null || tags.size() != paths.size()) {
            ErrorUtil.showError("Unable to locate one or more selected tags. Please refresh the tag tree and try again.");
            return;
        }
        else {
            contentPanel.setEditObjects(TagObjectEditorPanel.OperationMode.EDIT, paths, tags, startingEdit);
            apply.setVisible(contentPanel.isApplyAllowed());
        }
        setButtonsEnabled(true);

        if (ensureVisible) makeVisible();
    }

    protected void closeDialog() {
        contentPanel.reset();
        setVisible(false);
    }

    protected void doApply() {

        if (tryCommit(true)) {
            // Reloading the same paths after Apply makes the panel show the committed state as the
            // new baseline.
            List<TagPath> paths = contentPanel.getCurrentTagPaths();
            loadAndShowTags(paths, null, true, null);
        }
    }

    @Override
    public void editTags(List<TagPath> paths) {
        editTags(TagObjectEditorPanel.OperationMode.EDIT, paths, null, null, true);
    }

    @Override
    public void editTags(List<TagPath> paths, TagDiff edit) {

        editTags(TagObjectEditorPanel.OperationMode.EDIT, paths, null, edit, true);
    }

    @Override
    public void editTags(List<TagPath> paths, List<Tag> tags) {
        // The given tags are not forwarded; EDIT mode reloads them by path anyway.
        editTags(TagObjectEditorPanel.OperationMode.EDIT, paths, null, null, true);
    }

    @Override
    public void editTags(List<TagPath> paths, List<Tag> tags, TagDiff startingEdit) {
        editTags(TagObjectEditorPanel.OperationMode.EDIT, paths, null, startingEdit, true);
    }

    @Override
    public void addTag(TagPath parentFolder, TagType type) {
        // A new tag starts with the name "New Tag" and the requested type.
        addTag(parentFolder, new TagDefinition("New Tag", type));
    }

    @Override
    public void addTag(TagPath parentFolder, TagDefinition tagDef) {
        // In NEW mode the path list holds the parent folder, and the object list holds the
        // definition to create.
        editTags(TagObjectEditorPanel.OperationMode.NEW, Arrays.asList(parentFolder), Arrays.asList((Tag) tagDef), null, true);
    }

    @Override
    public void tagsSelected(List<TagPath> paths, List<Tag> tags) {
        // ensureVisible is false, so a selection only refreshes a dialog that is already open.
        editTags(TagObjectEditorPanel.OperationMode.EDIT, paths, tags, null, false);
    }

    @Override
    public void tagsSelected(List<TagPath> paths) {
        editTags(TagObjectEditorPanel.OperationMode.EDIT, paths, null, null, false);
    }
}
