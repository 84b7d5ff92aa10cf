/*
 * A non-modal dialog for editing one tag's configuration as raw JSON and saving it back through
 * the designer's tag manager. createTag or editTag records the parent path and tag name,
 * serialises the tag's local configuration into the JSON editor and shows the dialog. OK or Apply
 * parses the edited JSON into a new configuration at parent plus name and saves it with the chosen
 * collision policy. open and setButtonsEnabled rely on the editor and actions created in the
 * StandardDialog panel callbacks.
 */
package com.garvozo.ignition.designer.tags.editing;

import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.editors.InvalidEditException;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RawTagEditorDialog extends StandardDialog implements TagEditor {
    private final DesignerContext context;
    /**
     * Serialises a local configuration into the JSON shown; parsing back in toTagEdit uses
     * TagUtilities.TAG_GSON instead.
     */
    private Gson gson;
    /**
     * Parent folder of the tag being edited; toTagEdit joins it with name to form the save path,
     * and reset clears it after OK or Cancel.
     */
    private TagPath currentPath;
    JsonEditor editor;
    BaseAction okAction;
    BaseAction applyAction;
    BaseAction cancelAction;
    JButton apply;
    /**
     * Holds the collision policy passed to the save; it starts at Overwrite.
     */
    JComboBox<CollisionPolicy> policyBox;
    private String name;

    public RawTagEditorDialog(DesignerContext context) {
        // The false flag makes the dialog non-modal, so the designer stays usable while it is
        // open.
        super(IgnitionDesigner.getFrame(), "Raw Tag Editor", false);
        this.context = context;
        setName("RawTagEditor");
        if (PlatformEdition.isEdge()) {
            setIconImage(IconUtil.getRootIcon("DesignerIcon_Boxed_16x16_edge.png").getImage());
        } else if (PlatformEdition.isMaker()) {
            setIconImage(IconUtil.getRootIcon("DesignerIcon_Boxed_16x16_maker.png").getImage());
        } else {
            setIconImage(IconUtil.getRootIcon("DesignerIcon_Boxed_16x16.png").getImage());
        }
        setPreferredSize(new Dimension(500, 500));
        CommonUI.centerComponent(this);
        pack();
        gson = TagGson.create();
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner area.
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("gap 0"));
        policyBox = new JComboBox<>(CollisionPolicy.values());
        policyBox.setSelectedItem(CollisionPolicy.Overwrite);
        JPanel policyPanel = new JPanel();
        policyPanel.add(new JLabel("Collision Policy: "));
        policyPanel.add(policyBox);
        editor = new JsonEditor("", true);
        editor.setPreferredSize(new Dimension(500,500));
        panel.add(editor, "push, grow, wrap");
        panel.add(policyPanel, "right");
        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel ret = new ButtonPanel();

        okAction = new BaseAction("Actions.OK") {
            public void actionPerformed(ActionEvent e) {
                // The dialog closes only when tryCommit reports a save with no error results;
                // otherwise it stays open with the edits intact.
                if (tryCommit(false)) {
                    reset();
                    setDialogResult(JOptionPane.OK_OPTION);
                    setVisible(false);
                }
            }
        };
        JButton ok = new JButton(okAction);

        applyAction = new BaseAction("Actions.Apply") {
            public void actionPerformed(ActionEvent e) {
                // Apply saves without closing or resetting, so currentPath stays set for further
                // saves.
                doApply();
            }
        };
        apply = new JButton(applyAction);

        cancelAction = new BaseAction("Actions.Cancel") {
            public void actionPerformed(ActionEvent e) {
                reset();
                // A result of -1 marks a cancel, distinct from OK_OPTION.
                setDialogResult(-1);
                setVisible(false);
            }
        };
        JButton cancel = new JButton(cancelAction);

        ret.addButton(ok, ButtonPanel.AFFIRMATIVE_BUTTON);
        ret.addButton(apply);
        ret.addButton(cancel, ButtonPanel.CANCEL_BUTTON);

        // With these, Escape runs Cancel and Enter runs OK.
        setDefaultCancelAction(cancel.getAction());
        setDefaultAction(ok.getAction());
        getRootPane().setDefaultButton(ok);

        ret.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return ret;
    }

    @Override
    public void createTag(TagConfiguration base) {
        // Stores the path of base as the parent that toTagEdit joins with the name.
        currentPath = base.getPath();
        name = base.getName();
        edit(new BasicTagConfigurationModel(base, false));
    }

    @Override
    public void editTag(TagPath path) {
        try {
            // Splits the path so toTagEdit can rebuild it with getChildPath: for Folder/Tag1,
            // currentPath becomes Folder and name becomes Tag1.
            currentPath = path.getParentPath();
            name = path.getItemName();
            // Fetches the configuration for this one path; an empty result shows an error and
            // leaves the dialog hidden, and any exception is shown to the user.
            List<TagConfigurationModel> editModels = Futures.getSafe(context.getTagManager().getTagConfigsAsync(Collections.singletonList(path), false, false));
            if (!editModels.isEmpty()) {
                edit(editModels.get(0));
            } else {
                ErrorUtil.showError("No tag configuration found for path: " + path);
            }
        } catch (Exception e) {
            ErrorUtil.showError(e);
        }
    }

    @Override
    public void editTags(List<TagPath> paths) {
    }

    protected void edit(TagConfigurationModel model) {
        try {
            // Only the local configuration is serialised; a null JSON string opens nothing.
            String json = gson.toJson(model.getLocalConfiguration());
            if (json != null) {
                open(json);
            }
        } catch (Exception e) {
            ErrorUtil.showError("Error loading configuration.", e);
        }
    }

    public void open(String json) {
        // Each open replaces the editor's document model, so text from a previous edit is
        // discarded.
        editor.setModel(new DocumentModel(json));
        editor.expandAll();
        makeVisible();
    }

    protected void makeVisible() {
        setButtonsEnabled(true);
        setVisible(true);
    }

    protected void setButtonsEnabled(boolean value) {
        okAction.setEnabled(value);
        cancelAction.setEnabled(value);
        applyAction.setEnabled(value);
    }

    /**
     * Returns true only when the dialog is visible and commit saved with no error results; a
     * hidden dialog returns false without saving. InvalidEditException fails without a message,
     * while any other exception is shown in a message box.
     */
    protected boolean tryCommit(boolean isApply) {
        boolean changes = false;
        try {
            if (isVisible()) {
                changes = commit();
            }
        } catch (InvalidEditException ie) {
            return false;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "<html>An error occurred while saving tag(s)."
                    + "<br>Error message:<br>" + e.getMessage(), "Error saving tag",
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // OK and Apply both need every result free of errors.
        return changes;
    }

    /**
     * Parses the editor text, saves it under the selected policy with an empty security context,
     * and succeeds only if no returned quality code is an error: results [Good] give true, [Good,
     * Error] give false. Exceptions are shown and give false.
     */
    private boolean commit() {
        try {
            TagConfiguration edit = toTagEdit(editor.getJson());
            List<QualityCode> results = Futures.getSafe(context.getTagManager().saveTagConfigsAsync(Collections.singletonList(edit), (CollisionPolicy) policyBox.getSelectedItem(), SecurityContext.emptyContext()));
            return results
                .stream()
                .noneMatch(QualityCode::isError);
        } catch (Exception e) {
            ErrorUtil.showError(e);
            return false;
        }
    }

    private TagConfiguration toTagEdit(String json) {
        // The save path comes from currentPath and name, not from the JSON text.
        BoundPropertySet props = TagUtilities.TAG_GSON.fromJson(json, BoundPropertySet.class);
        return BasicTagConfiguration.createNew(currentPath.getChildPath(name), props);
    }

    private void reset() {
        // Only the path is cleared; name and editor content stay until the next open.
        currentPath = null;
    }

    private void doApply() {
        // Apply leaves the dialog open and its state unchanged whether or not the save succeeds.
        if (tryCommit(true)) {
            return;
        }
    }

}
