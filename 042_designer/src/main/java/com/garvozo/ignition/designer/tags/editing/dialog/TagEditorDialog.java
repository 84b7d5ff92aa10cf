/*
 * Implements a non-modal tag editor window. It opens one or several existing tag paths, or a new
 * tag configuration, and lets the user edit their properties through a category list and a detail
 * panel before saving back through the tag manager. Both editTags and createTag run prepUI, which
 * packs, titles and shows the window, fetches the provider's property model and picks a collision
 * policy; they then build a complex (structure tree) or non-complex tracker and load it. Each
 * selection change in the structure tree reaches selectedModelsChanged, which commits pending
 * edits and builds a new TagEditController shared by the category, detail and documentation
 * panels. OK, Apply, refresh and re-entry all go through commitEdits, the tracker's
 * getConfigToSave and saveChanges, and a successful Apply or save-and-refresh replaces the tracker
 * by reopening the paths.
 */
package com.garvozo.ignition.designer.tags.editing.dialog;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySetConfig;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.PropertySetConfig;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.StandardBannerPanel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.editing.ConfigModificationListener;
import com.garvozo.ignition.designer.tags.editing.IntersectedTagEditModel;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.garvozo.ignition.designer.tags.editing.TagEditParent;
import com.garvozo.ignition.designer.tags.editing.TagEditor;
import com.garvozo.ignition.designer.tags.editing.dialog.prop.TagPropEditFrame;
import com.garvozo.ignition.designer.tags.editing.event.HideMetaEvent;
import com.garvozo.ignition.designer.tags.editing.event.PropertyChangedEvent;
import com.garvozo.ignition.designer.tags.editing.event.ResetDescriptionEvent;
import com.garvozo.ignition.designer.tags.editing.event.SelectCategoryEvent;
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent;
import com.garvozo.ignition.designer.tags.editing.event.UpdateDescriptionEvent;
import com.garvozo.ignition.designer.tags.frame.tagdiagnostics.TagDiagnosticsDialog;
import com.garvozo.ignition.designer.tags.util.TagUtilities;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Serves three roles: TagEditor for callers that open tags, TagEditParent for child panels that
 * read the controller, fire events and validate data type paths, and ConfigModificationListener so
 * that reported changes enable Apply.
 */
@SuppressWarnings("unchecked")
public class TagEditorDialog extends StandardDialog implements TagEditor, TagEditParent, ConfigModificationListener {

    final LoggerEx logger = LoggerEx.newBuilder().build("tags.editor");
    final DesignerContext context;

    /**
     * Header title and subtitle. refreshName sets them to "No Tag" and "None" with no selection,
     * to a bundle text for several tags, and to the Name property and provider source for one tag.
     */
    String currentTagName = "";
    String currentProvider = "";
    /**
     * Path of the single selected existing tag, used by the diagnostics button; null for new tags,
     * multi-selections, or before any selection.
     */
    private TagPath currentPath;

    StandardBannerPanel headerPanel;

    StructureSplitPanel structureSplitPanel;
    DetailSplitPanel detailSplitPanel;
    /**
     * Made visible by prepUI through setLoading and hidden again once a non-empty selection is
     * processed or the dialog closes; updateLoadingMessage replaces its text.
     */
    JLabel loadingLabel = new JLabel("Please wait, loading from gateway...");
    private TagDocumentationPanel documentationPanel;
    private DescriptionPanel descriptionPanel;
    private TagStructurePanel tagStructurePanel;
    BaseAction okAction;
    BaseAction cancelAction;
    BaseAction applyAction;
    /**
     * Rebuilt on every non-empty selection change and set to null on an empty selection or on
     * close; getController and getTarget expose it to the child panels.
     */
    TagEditController controller;
    /**
     * Property model of the current provider, fetched again by each prepUI call; it is null if
     * that fetch failed, and is passed unchanged into each new controller.
     */
    ConfigurationPropertyModel gwPropertyModel;
    /**
     * False until the first prepUI call packs and centers the window; after that, maybeInit offers
     * to save pending edits instead.
     */
    private boolean initialized;

    boolean showStructure = false;

    /**
     * Set by prepUI to Rename for a new tag and to Abort for existing tags, then passed to every
     * save.
     */
    CollisionPolicy policy = CollisionPolicy.Abort;

    /**
     * Holds the loaded configurations and their modified state. It is null before the first load
     * and is briefly nulled while a refresh reopens paths, so most readers check it for null.
     */
    ConfigurationTracker configTracker;

    private JButton okButton;
    private JButton refreshButton;
    private JToggleButton docsButton;
    private CategoryDetailPanel categoryDetailPanel;
    private CategoryListPanel categoryList;
    private DividerLocationManager dividerLocationManager;

    /**
     * Builds a dialog owned by the designer frame that does not block it, and picks the window
     * icon by platform edition. The window close button goes straight to closeDialog, skipping the
     * unsaved-changes prompt that Cancel shows.
     */
    public TagEditorDialog(DesignerContext context) {
        super(IgnitionDesigner.getFrame(), BundleUtil.get().getString("Designer.Panels.TagEditor.Title"), false);
        this.context = context;

        this.setName("TagEditor");
        this.setPreferredSize(new Dimension(900, 650));
        if (PlatformEdition.isEdge()) {
            this.setIconImage(IconUtil.getRootIcon("DesignerIcon_Boxed_16x16_edge.png").getImage());
        } else if (PlatformEdition.isMaker()) {
            this.setIconImage(IconUtil.getRootIcon("DesignerIcon_Boxed_16x16_maker.png").getImage());
        } else if (PlatformEdition.isCloud()) {
            this.setIconImage(IconUtil.getRootIcon("DesignerIcon_Boxed_16x16_cloud.png").getImage());
        } else
        {
            this.setIconImage(IconUtil.getRootIcon("DesignerIcon_Boxed_16x16.png").getImage());
        }

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeDialog();
            }
        });
    }

    /**
     * Create the panel holding the OK, Apply and Cancel buttons.
     *
     * @return The button panel
     */
    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();

        Border compoundBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500),
            BorderFactory.createEmptyBorder(7, 16, 8, 16));
        panel.setBorder(compoundBorder);

        okAction = new BaseAction("Actions.OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                doOkAction();
            }
        };

        okButton = new JButton(okAction);
        panel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        // OK is both the dialog's default action and the root pane's default button, so Enter runs
        // doOkAction.
        this.setDefaultAction(okButton.getAction());

        //Set the OK button to the default button so that it responds to the ENTER key.
        getRootPane().setDefaultButton(okButton);
        // Apply saves and reloads the edited paths without closing; initEditor disables it until
        // onConfigModified reports a change.
        applyAction = new BaseAction("Actions.Apply") {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyButtonClicked();
            }
        };
        JButton apply = new JButton(applyAction);
        panel.addButton(apply);

        cancelAction = new BaseAction("Actions.Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        };
        JButton cancel = new JButton(cancelAction);
        panel.addButton(cancel, ButtonPanel.CANCEL_BUTTON);
        // Registered as the default cancel action, so the dialog's cancel gesture goes through
        // doCancel and its modified-check prompt.
        this.setDefaultCancelAction(cancel.getAction());

        return panel;
    }


    /**
     * Runs on every open from prepUI. It shows the current name and provider, shows the refresh
     * button, restores the Apply and Cancel bundle keys, re-enables OK and Cancel, and leaves
     * Apply disabled until a change is reported.
     */
    protected void initEditor() {
        headerPanel.setTitle(currentTagName);
        headerPanel.setSubtitle(currentProvider);

        refreshButton.setVisible(true);

        applyAction.setBundleKey("Actions.Apply");
        cancelAction.setBundleKey("Actions.Cancel");
        setButtonsEnabled(true);
        applyAction.setEnabled(false);
    }

    /**
     * This dialog has no separate banner; the header is part of the content panel.
     *
     * @return null
     */
    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    /**
     * Build the header, the structure tree and the detail panels of this dialog.
     *
     * @return The root component of this dialog
     */
    @Override
    public JComponent createContentPanel() {
        JPanel mainPanel = new JPanel(new MigLayout("ins 0, gapy 0, fill"));
        mainPanel.setMinimumSize(new Dimension(700, 550));

        headerPanel = new StandardBannerPanel("", "");
        headerPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500),
            BorderFactory.createEmptyBorder(8, 8, 7, 16)));

        mainPanel.add(headerPanel, "hmin pref, growx, wrap");

        // The detail panel is created first because the category list is built around it.
        categoryDetailPanel = new CategoryDetailPanel(context, this);

        categoryList = new CategoryListPanel(categoryDetailPanel);

        // Loading Label
        loadingLabel.setVisible(false);

        // Header components
        JButton diagnosticsButton = new JButton(null, VectorIcons.get("diagnostics"));
        diagnosticsButton.setToolTipText(BundleUtil.i18n("TagEditorDialog.Diagnostics.Tooltip"));
        configureButton(diagnosticsButton);
        // The click does nothing unless one existing tag is selected; for new tags or multiple
        // tags, currentPath is null.
        Listen.toAction(diagnosticsButton, () -> {
            if (currentPath != null) {
                TagDiagnosticsDialog.show(context, currentPath);
            }
        });

        docsButton = new JToggleButton(null, VectorIcons.get("resource-note"));
        docsButton.setToolTipText(BundleUtil.i18n("TagEditorDialog.Documentation.Tooltip"));
        configureButton(docsButton);

        Action refreshAction = new BaseAction("refresh", VectorIcons.get("refresh")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshEditor();
            }
        };

        refreshButton = new JButton(refreshAction);
        refreshButton.setToolTipText(BundleUtil.i18n("TagEditorDialog.Refresh.Tooltip"));
        configureButton(refreshButton);

        JPanel detailToolbar = new JPanel(new MigLayout("ins 0, gap 8, aligny center"));
        detailToolbar.add(diagnosticsButton, "sgy panel");
        detailToolbar.add(docsButton, "sgy panel");
        detailToolbar.add(refreshButton, "sgy panel");

        headerPanel.setIconComponent(detailToolbar);

        // Create tag structure and add listeners
        tagStructurePanel = new TagStructurePanel(context, this::selectedModelsChanged);
        tagStructurePanel.setModificationListener(this);

        documentationPanel = new TagDocumentationPanel();
        structureSplitPanel = new StructureSplitPanel(tagStructurePanel, categoryList);
        detailSplitPanel = new DetailSplitPanel(categoryDetailPanel);

        // Registers the documentation panel under the key "docs"; its callback fires a
        // SelectCategoryEvent for the Documentation property.
        detailSplitPanel.addPanel("docs", documentationPanel, BundleUtil.i18n("TagDocumentationPanel.Title"),
            () -> fireEvent(new SelectCategoryEvent(WellKnownTagProps.Documentation)));

        // Ties the documentation toggle button to the same "docs" key.
        detailSplitPanel.bind(docsButton, "docs");

        descriptionPanel = new DescriptionPanel();
        // Registered under "desc", which is the key fireEvent closes when a HideMetaEvent asks for
        // the description panel.
        detailSplitPanel.addPanel("desc", descriptionPanel);

        JPanel splitPane = new JPanel(new MigLayout("ins 16", "", "[fill]"));
        JSplitPane horizontalSplit = new JSplitPane();
        horizontalSplit.setLeftComponent(structureSplitPanel);
        horizontalSplit.setRightComponent(detailSplitPanel);
        horizontalSplit.setOneTouchExpandable(true);

        // Positions the divider the first time each layout is shown; prepUI calls update on every
        // open.
        dividerLocationManager = new DividerLocationManager(horizontalSplit);
        splitPane.add(horizontalSplit, "push, grow");

        mainPanel.add(splitPane, "span 2, grow, push");
        return mainPanel;
    }

    /**
     * Turns a toolbar button into an icon-only button that takes no focus. Its text and mnemonic
     * are cleared, its action text is hidden, and its component name is taken from its action
     * command.
     */
    protected void configureButton(AbstractButton button) {
        button.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        button.setText("");
        button.setBorderPainted(true);
        button.setFocusable(false);
        button.putClientProperty("hideActionText", Boolean.TRUE);
        button.setDisplayedMnemonicIndex(-1);
        button.setMnemonic(KeyEvent.VK_UNDEFINED);
        button.setName(button.getActionCommand());
    }


    /**
     * Common exit for OK, Cancel and the window close button. It drops the controller, empties the
     * structure tree, restores the buttons for the next open, hides the window and the loading
     * label, and closes the detail panel and every open property edit frame. configTracker is not
     * cleared here; the next editTags or createTag replaces it.
     */
    private void closeDialog() {
        controller = null;
        // clear the existing tree
        tagStructurePanel.clear();
        setDialogResult(RESULT_CANCELLED);
        setButtonsEnabled(true);
        setVisible(false);
        loadingLabel.setVisible(false);
        categoryDetailPanel.onClose();
        TagPropEditFrame.Manager.closeAll();
    }

    /**
     * Closes at once when there is no tracker or nothing is modified. Otherwise it asks for
     * confirmation and closes only on Yes, which drops the edits.
     */
    private void doCancel() {
        boolean hasEdit = configTracker != null && configTracker.isModified();

        if (!hasEdit || JOptionPane.showConfirmDialog(this, BundleUtil.i18n("TagEditorDialog.Message.ModifiedCancel"), null, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            closeDialog();
        }
    }

    /**
     * Disabling also hides the OK button, not just its action; Apply is not touched here.
     */
    protected void setButtonsEnabled(boolean enabled) {
        okAction.setEnabled(enabled);
        okButton.setVisible(enabled);
        cancelAction.setEnabled(enabled);
    }


    /**
     * Stops any in-progress cell edit first, then pushes the controller's pending values into
     * the model. Anything still in an editor is committed, not dropped.
     */
    protected void commitEdits() {
        categoryDetailPanel.stopEditing();
        // Without a controller (nothing selected, or the dialog closed), only the in-progress cell
        // edit is stopped.
        if (controller != null) {
            controller.commitChanges();
        }
    }

    protected void applyButtonClicked() {
        doApplyAction(true, false);
    }

    /**
     * Commits editor state, then saves whatever the tracker reports as changed. It returns false
     * only when saveChanges fails, so doOkAction keeps the dialog open. Having nothing to save, or
     * declining the prompt when showPrompt is true, returns true and writes nothing. With refresh
     * true, a successful save replaces the tracker by reopening the paths.
     */
    private boolean doApplyAction(boolean refresh, boolean showPrompt) {
        commitEdits();
        List<TagConfiguration> configs = configTracker == null ? null : configTracker.getConfigToSave();

        if (configs == null || configs.isEmpty()) {
            logger.debug("Skipping save- no modified configurations.");
        } else if (!showPrompt || shouldSaveChanges()) {
            List<QualityCode> results = saveChanges(configs);
            if (results == null) {
                return false;
            }
            if (refresh) {
                refreshPaths(configs, results);
            }
        }
        return true;
    }

    /**
     * Returns true only when the first option (index 0) of the discard dialog is chosen; the
     * second option or closing the prompt returns false.
     */
    private boolean shouldSaveChanges() {
        int result = showDiscardDialog();
        if (result == 0) {
            return true;
        }
        return false;
    }

    /**
     * Reloads the single edited tag. It does nothing for multi-tag edits or for a tag that
     * existsOnGateway rejects. With pending changes, index 0 saves first and then reloads the
     * saved paths, and index 1 drops the changes and force-reloads; closing the prompt keeps the
     * edits. With no pending changes it reloads straight away.
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    private void refreshEditor() {
        List<TagPath> currentPaths = getPaths();
        if (currentPaths.size() != 1) return; //we can only refresh if we are editing a single tag

        if (!existsOnGateway(currentPaths)) {
            return;
        }

        getChanges().ifPresentOrElse(changes -> {
            int result = showDiscardDialog();
            if (result == 0) {
                List<QualityCode> results = saveChanges(changes);
                if (results == null) {
                    return;
                }
                refreshPaths(changes, results);
            } else if (result == 1) {  //yes
                forceRefresh();
            }
        }, this::forceRefresh);

    }

    /**
     * Returns an empty list, never null, when no tracker exists, so refreshEditor's single-path
     * check rejects it.
     */
    private List<TagPath> getPaths() {
        return configTracker == null ? Collections.emptyList() : configTracker.getPaths();
    }

    /**
     * Reads the tags' values and checks only the first quality. For example, a Bad_NotFound
     * quality returns false and any other quality returns true. A null or empty read, or any
     * exception while reading, also returns false.
     */
    private boolean existsOnGateway(List<TagPath> currentPaths) {
        try {
            List<QualifiedValue> value = Futures.getSafe(context.getTagManager().readAsync(currentPaths));
            return value != null && !value.isEmpty() && QualityCode.Bad_NotFound.getCode() != value.get(0).getQuality().getCode();
        } catch (Exception e) {
            logger.debugf("Error checking if tag %s exists on the Gateway", currentPaths.get(0));
            return false;
        }
    }

    /**
     * Commits editor state first so that in-progress edits are included; an empty list becomes an
     * empty Optional.
     */
    private Optional<List<TagConfiguration>> getChanges() {
        commitEdits();
        List<TagConfiguration> configs = configTracker == null ? Collections.emptyList() : configTracker.getConfigToSave();
        return configs.isEmpty() ? Optional.empty() : Optional.of(configs);
    }

    /**
     * Nulls the tracker, then rebuilds it through editTags for the same paths, dropping any
     * unsaved edits.
     */
    private void forceRefresh() {
        if (configTracker == null) return;
        List<TagPath> reloadPaths = configTracker.getPaths();
        configTracker = null;
        editTags(reloadPaths);
    }

    /**
     * Shows a blocking question with two custom options, centered over this dialog, and returns
     * the chosen option's index. It returns 0 for the first option and 1 for the second, or
     * JOptionPane.CLOSED_OPTION (-1) if the prompt was closed or the value matches neither option.
     * A new always-on-top frame is used as the prompt's owner.
     */
    private int showDiscardDialog() {
        JFrame frame = new JFrame();
        frame.setAlwaysOnTop(true);
        String title = BundleUtil.i18n("TagEditorDialog.DiscardChanges.Title");
        String[] options = {
            BundleUtil.i18n("TagEditorDialog.DiscardChanges.Negative"),
            BundleUtil.i18n("TagEditorDialog.DiscardChanges.Affirmative")
        };
        JOptionPane pane = new JOptionPane(BundleUtil.i18n("TagEditorDialog.DiscardChanges.Message"), JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options, null);

        pane.setComponentOrientation(frame.getComponentOrientation());
        JDialog dialog = pane.createDialog(frame, title);
        pane.selectInitialValue();
        CommonUI.centerComponent(dialog, this);
        dialog.setVisible(true);
        dialog.dispose();

        // getValue holds the chosen option string, so its index is found by comparing it against
        // the options array.
        Object selectedValue = pane.getValue();
        if (selectedValue == null)
            return JOptionPane.CLOSED_OPTION;
        int maxCounter = options.length;
        for (int counter = 0; counter < maxCounter; counter++)
            if (options[counter].equals(selectedValue))
                return counter;
        return JOptionPane.CLOSED_OPTION;
    }

    /**
     * Saves synchronously by blocking on the tag manager's future, using the current collision
     * policy and an empty security context. Results are matched to configs by index. Any result
     * that is not good is listed as "path = result" in a single error dialog and the method
     * returns null. It also returns null when the call throws, and callers treat null as failure
     * and skip the reload.
     */
    private @Nullable List<QualityCode> saveChanges(List<TagConfiguration> configs) {
        try {
            logger.debugf("Saving following edit: %s", configs);

            boolean failure = false;
            List<QualityCode> results = context
                .getTagManager()
                .saveTagConfigsAsync(configs, policy, SecurityContext.emptyContext())
                .get();

            StringBuilder err = new StringBuilder();
            for (int i = 0; i < results.size(); i++) {
                if (!results.get(i).isGood()) {
                    err.append(configs.get(i).getPath()).append(" = ").append(results.get(i)).append("\n");
                    failure = true;
                }
            }

            if (!failure) {
                return results;
            }
            ErrorUtil.showError("Failures encountered while saving tags:\n" + err);
            return null;
        } catch (Exception e) {
            ErrorUtil.showError("Error saving tag changes.", e);
            return null;
        }
    }

    /**
     * Replaces the tracker by reopening the edited paths after a successful save; an empty result
     * list skips the reload. With one edited path that is null or equal to the first saved
     * config's path, a non-blank diagnostic message on the first result is parsed as a path in
     * that config's source and reopened instead. For example, a message "Folder/New" reopens
     * "Folder/New".
     */
    private void refreshPaths(List<TagConfiguration> configs, List<QualityCode> saveResults) {
        if (saveResults.isEmpty()) return;

        // Expects a tracker to exist; both callers reach this point only after getting the configs
        // from it.
        List<TagPath> reloadPaths = configTracker.getPaths();
        // reload from the path reported in the save result's diagnostic message, e.g. after a rename
        if (reloadPaths.size() == 1) {
            TagPath p = reloadPaths.get(0);
            TagConfiguration firstCfg = configs.get(0);
            QualityCode firstResult = saveResults.get(0);
            if ((p == null || p.equals(firstCfg.getPath())) && !StringUtils.isBlank(firstResult.getDiagnosticMessage())) {
                p = TagPathParser.parseSafe(firstCfg.getPath().getSource(), firstResult.getDiagnosticMessage());
                reloadPaths = Collections.singletonList(p);
            }
        }
        configTracker = null;
        editTags(reloadPaths);
    }

    /**
     * Saves without prompting or reloading and closes unless the save failed; a failed save leaves
     * the dialog open with its edits.
     */
    private void doOkAction() {
        if (doApplyAction(false, false)) {
            closeDialog();
        }
    }

    private void setLoading(boolean value) {
        loadingLabel.setVisible(value);
    }

    public void updateLoadingMessage(String value) {
        loadingLabel.setText(value);
    }

    /**
     * The first time we are triggered, pack and center the dialog. On later calls while the
     * dialog is visible, offer to save any pending edits first.
     */
    private void maybeInit() {
        // The first call packs the window and centers it on the designer frame. A later call while
        // the window is still showing saves pending edits only if the user picks index 0;
        // otherwise those edits are lost when the new tracker loads.
        if (!initialized) {
            initialized = true;
            pack();

            CommonUI.centerComponent(this, context.getFrame());
        } else if (isVisible()) {
            doApplyAction(false, true);
        }
        // Passing nulls resets the header to "No Tag" and drops the controller before the new
        // tracker loads.
        selectedModelsChanged(null, null);
    }


    /**
     * Shared setup for editTags and createTag. It runs maybeInit, shows the loading label, picks
     * the collision policy, resets the header and buttons, shows or hides the structure tree by
     * type, sets the divider and title, and fetches the provider's property model. The finally
     * block always schedules the window to be shown on the event queue, even if a step throws. It
     * resets the category list only when the window was hidden.
     */
    protected void prepUI(String provider, boolean isNew, TagObjectType tagType) {
        try {
            maybeInit();
            setLoading(true);

            policy = isNew ? CollisionPolicy.Rename : CollisionPolicy.Abort;

            initEditor();

            if (tagType.isComplexTag()) {
                structureSplitPanel.showStructure(tagType);
            } else {
                tagStructurePanel.clear();
                structureSplitPanel.hideStructure();
            }

            dividerLocationManager.update(!tagType.isComplexTag());

            if (TagObjectType.UdtType.equals(tagType)) {
                this.setTitle(BundleUtil.i18n("Designer.Panels.TagEditor.Title.Udt"));
            } else {
                this.setTitle(BundleUtil.i18n("Designer.Panels.TagEditor.Title"));
            }

            refreshConfigModel(provider);
        } finally {
            if (!isVisible()) {
                categoryList.reset();
            }
            EventQueue.invokeLater(() -> setVisible(true));
        }
    }

    /**
     * Reads the tag's TopLevelPath runtime property and rebases a non-null value onto the given
     * path's source; editTags treats a non-null result as a complex tag. Returns null when the
     * value is null or the read fails, and shows an error in the second case.
     */
    protected TagPath getUdtRootPath(TagPath path) {
        TagPath udtRoot = null;
        try {
            udtRoot = (TagPath) context.getTagManager()
                .readAsync(Collections.singletonList(path.getChildPath(RuntimeTagProps.TopLevelPath)))
                .get().get(0).getValue();
            if (udtRoot != null) {
                udtRoot = new SourceAlteredTagPath(udtRoot, path.getSource());
            }
        } catch (Exception e) {
            ErrorUtil.showError("Error retrieving tag information.", e);
        }
        return udtRoot;
    }

    /**
     * Opens the editor for a configuration that is not yet saved, using Rename as the collision
     * policy and with refresh disabled. A type-definition path or a UdtInstance type gets a
     * complex tracker; its root is looked up from the parent path only for a type definition and
     * is otherwise null. The tracker is marked modified right after its listener is attached. It
     * is loaded before the base config's children are added to the tree.
     */
    @Override
    public void createTag(TagConfiguration base) {
        TagPropEditFrame.Manager.closeAll();
        prepUI(base.getPath().getSource(), true, base.getType());

        // disallow refreshes in this case - nothing to refresh yet
        refreshButton.setEnabled(false);

        boolean isTypeDef = TagConstants.isTypePath(base.getPath());
        boolean complex = isTypeDef || base.getType() == TagObjectType.UdtInstance;

        if (complex) {
            configTracker = new ComplexConfigurationTracker(
                tagStructurePanel,
                // use the complex root path if we are given a complex tree
                isTypeDef ? getUdtRootPath(base.getPath().getParentPath()) : null,
                BasicTagConfiguration.createNew(base.getPath(), base));
        } else {
            configTracker = new NonComplexConfigurationTracker(this, new BasicTagConfigurationModel(base, false, false));
        }
        configTracker.setModificationListener(this);
        configTracker.markModified();

        //pre-populate configs first, then add STN hierarchy
        configTracker.load();

        //add the children of the base config to the structure tree
        addChildrenToPanel(tagStructurePanel.getRootIfStructureNode(), base);
    }

    /**
     * Adds a node for each child config under parent and notifies the tree model after each one.
     * Non-complex children recurse into their own children. For a complex child the recursion
     * stops, and applyOverrides copies local configuration onto the nodes found by name under
     * parent.
     */
    private void addChildrenToPanel(TagStructurePanel.StructureNode parent, TagConfiguration config) {
        config.getChildren().forEach(child -> {
            var newNode = tagStructurePanel.configureNewNode(parent, child, true);
            parent.addChild(newNode);

            tagStructurePanel.getTreeModel().nodeStructureChanged(parent);
            if (child.getType().isComplexTag()) {
                applyOverrides(parent, child);
            } else {
                addChildrenToPanel(newNode, child);
            }
        });
    }

    /**
     * Only TagConfigurationModel configs are handled; other configs are ignored. If no node
     * matches the name, that branch ends. Otherwise the node gets the cached local config and is
     * marked modified, and its children are handled the same way one level down.
     */
    private void applyOverrides(TagStructurePanel.StructureNode parent, TagConfiguration base) {
        if (base instanceof TagConfigurationModel) {
            TagStructurePanel.StructureNode currentNode = parent.getChild(base.getName());
            if (currentNode == null) {
                return;
            }
            currentNode.setCachedLocalConfig(((TagConfigurationModel) base).getLocalConfiguration());
            currentNode.markModified();
            base.getChildren().forEach(child -> applyOverrides(currentNode, child));
        }
    }

    /**
     * Initialize the tag editor dialog to show tag properties.
     *
     * @param paths The tag paths to edit.  These must all be from the same provider, and non-null/non-empty.
     */
    @Override
    public void editTags(List<TagPath> paths) {
        TagPropEditFrame.Manager.closeAll();

        // paths.get(0) requires a non-empty list.
        TagPath first = paths.get(0);

        boolean single = paths.size() == 1;
        boolean cpx = false;
        TagPath udtRoot = null;

        TagObjectType type = TagObjectType.AtomicTag;

        // Only a single path is checked for UDT membership, so a multi-selection is always edited
        // as atomic tags with a non-complex tracker. A single type path becomes UdtType even when
        // no root is found, but the tracker is complex only when a root was found; a path with a
        // root becomes UdtInstance.
        if (single) {
            udtRoot = getUdtRootPath(first);
            cpx = udtRoot != null;
            if (TagConstants.isTypePath(first)) {
                type = TagObjectType.UdtType;
            } else if (cpx) {
                type = TagObjectType.UdtInstance;
            }
        }

        prepUI(first.getSource(), false, type);

        // tie toolbar button enable to number selected
        refreshButton.setEnabled(single);

        if (cpx) {
            configTracker = new ComplexConfigurationTracker(tagStructurePanel, udtRoot, paths);
        } else {
            configTracker = new NonComplexConfigurationTracker(this, paths);
        }
        configTracker.setModificationListener(this);

        configTracker.load();
    }

    protected void refreshName(List<TagConfigurationModel> selected) {
        if (selected == null || selected.isEmpty()) {
            currentProvider = "None";
            currentTagName = "No Tag";
        } else {
            // For several tags, the provider shown is taken from the first tag only.
            if (selected.size() > 1) {
                currentTagName = BundleUtil.i18n("tags.Editor.multipleTags");

                TagConfigurationModel first = selected.get(0);
                currentProvider = first.getPath().getSource();
            } else {
                TagConfigurationModel first = selected.get(0);

                currentTagName = first.get(WellKnownTagProps.Name);
                currentProvider = first.getPath().getSource();
            }
        }

        headerPanel.setTitle(currentTagName);
        headerPanel.setSubtitle(currentProvider);
    }

    /**
     * Called by the structure panel when its selection changes and by maybeInit with nulls. It
     * commits edits made against the previous controller, updates the header, then builds a new
     * controller. One model is edited directly with its parent path as relative root; several are
     * merged into an intersected model with no relative root. The extension and UDT member flags
     * are set if any selected model is inherited or a UDT member.
     */
    @SuppressWarnings("unchecked")
    protected void selectedModelsChanged(List<TagConfigurationModel> models, Set<String> bindingModel) {
        categoryDetailPanel.stopEditing();
        commitEdits();
        refreshName(models);
        if (models != null && !models.isEmpty()) {
            TagConfigurationModel first = models.get(0);
            boolean isIntersection = models.size() > 1;
            boolean isExtension = models.stream().anyMatch(TagConfigurationModel::isInherited);
            boolean isUdtMember = models.stream().anyMatch(TagConfigurationModel::isUdtMember);

            TagPath relativeRoot = isIntersection ? null : first.getPath().getParentPath();
            BoundPropertySet target;

            if (isIntersection) {
                target = new BoundPropertySetConfig(IntersectedTagEditModel.create(models));
            } else {
                target = first;
            }

            controller = new TagEditController(relativeRoot, target, gwPropertyModel, isIntersection, isExtension, isUdtMember, bindingModel);
            // Whenever TypeId changes to a different non-null value, the parent type is checked
            // again. Every selected tree node is then flagged valid unless the result is an error
            // or Bad_NotFound.
            if (controller.getTarget() instanceof PropertySetConfig config) {
                //revalidate the parent data type whenever it changes
                config.addPropertyChangeListener(WellKnownTagProps.TypeId, evt -> {
                    Object newValue = evt.getNewValue();
                    Object oldValue = evt.getOldValue();
                    if (newValue != null && !newValue.equals(oldValue)) {
                        QualityCode qc = validateTypePath(newValue.toString(), false);
                        controller.setValidParentDataType(qc);
                        List<TagStructurePanel.StructureNode> nodes = tagStructurePanel.getSelectedNodesRaw();
                        boolean isValid = !qc.isError() && qc.isNot(QualityCode.Bad_NotFound);
                        nodes.stream().forEach(node -> node.setValid(isValid));
                    }
                });
            }

            // The tree model is handed to the controller only when the relative root is a
            // type-definition path.
            if (TagConstants.isTypePath(relativeRoot)) {
                DefaultTreeModel model = tagStructurePanel.getTreeModel();
                controller.setTagTreeModel(model);
            }

            TagObjectType tagType = controller.getTarget().get(WellKnownTagProps.TagType);
            String parentType = controller.getTarget().get(WellKnownTagProps.TypeId);

            QualityCode qc;
            // A UdtInstance with a blank parent type is marked Bad_NotFound without validation.
            // Any other tag sends its TypeId through validateTypePath, where the instance flag
            // allows a type matching the root name.
            if (tagType == TagObjectType.UdtInstance && StringUtils.isBlank(parentType)) {
                qc = QualityCode.Bad_NotFound;
            } else {
                qc = validateTypePath(controller.getTarget().get(WellKnownTagProps.TypeId), TagObjectType.UdtInstance.equals(tagType));
            }
            controller.setValidParentDataType(qc);

            categoryDetailPanel.update(controller);
            categoryList.update(controller);

            // A path is kept only for one existing tag, which is when the diagnostics button
            // works.
            currentPath = first.isNew() || isIntersection ? null : first.getPath();
            documentationPanel.setTarget(controller);

            showStructure = !isIntersection && (isExtension || TagObjectType.UdtInstance.equals(first.getType()) || TagConstants.isTypePath(first.getPath()));

            setLoading(false);
        } else {
            // With no selection, the detail panel receives a null controller.
            controller = null;
            categoryDetailPanel.update(controller);
        }
    }


    /**
     * Blocks on the tag manager's future. On failure it shows an error and leaves the model null,
     * and later controllers receive it that way.
     */
    protected void refreshConfigModel(String provider) {
        try {
            gwPropertyModel = context.getTagManager().getTagConfigModelAsync(provider).get();
        } catch (Exception e) {
            ErrorUtil.showError("Error retrieving tag property model.", e);
            gwPropertyModel = null;
        }
    }


    /**
     * Checks run only for a complex tracker with at least one path; in every other case Good is
     * returned. For example, with root item name "Motor" and dataTypePath "Motor", a non-instance
     * returns Error_Configuration, while an instance goes on to checkDataTypePath against the
     * root's source.
     */
    @Override
    public QualityCode validateTypePath(String dataTypePath, boolean isUdtInstance) {
        if (configTracker instanceof ComplexConfigurationTracker) {
            List<TagPath> paths = configTracker.getPaths();
            if (!paths.isEmpty()) {
                TagPath rootPath = paths.get(0);

                //Instance tags should always be allowed a matching DataType of the parent type without being considered a Config Loop.
                if (rootPath.getItemName().equals(dataTypePath) && !isUdtInstance) {
                    return QualityCode.Error_Configuration;
                }
                return TagUtilities.checkDataTypePath(rootPath.getSource(), dataTypePath, context);
            }
        }
        return QualityCode.Good;
    }

    @Override
    public TagEditController getController() {
        return controller;
    }

    @Override
    public BoundPropertySet getTarget() {
        return controller != null ? controller.getTarget() : null;
    }

    /**
     * Optional.of rejects null, so this works only after createContentPanel has built the panel.
     */
    @Override
    public Optional<TagStructurePanel> getTagStructurePanel() {
        return Optional.of(tagStructurePanel);
    }

    /**
     * Optional.of rejects null, so this works only after createContentPanel has built the panel.
     */
    @Override
    public Optional<DetailSplitPanel> getDetailSplitPanel() {
        return Optional.of(detailSplitPanel);
    }

    /**
     * Passes child-panel modifications on to the tracker; they are ignored while no tracker is
     * loaded.
     */
    @Override
    public void markModified() {
        if (configTracker != null) {
            logger.debug("Tag editor modified");
            configTracker.markModified();
        }
    }

    /**
     * Pass the event on to other components within this dialog.
     *
     * @param event The event to fire.
     */
    @Override
    public void fireEvent(TagEditorEvent event) {
        // Every event reaches the category list and the detail panel first; the documentation and
        // description panels then react only to their own event kinds.
        categoryList.handleEvent(event);
        categoryDetailPanel.handleEvent(event);

        if ((event instanceof PropertyChangedEvent) && ((PropertyChangedEvent) event).getProp() == WellKnownTagProps.Documentation) {
            documentationPanel.refresh();
        } else if (event instanceof HideMetaEvent) {
            if (HideMetaEvent.Panel.isDocumentation(event))
                detailSplitPanel.close("docs");
            if (HideMetaEvent.Panel.isDescription(event))
                detailSplitPanel.close("desc");
        } else if (event instanceof UpdateDescriptionEvent) {
            // ResetDescriptionEvent is checked inside the UpdateDescriptionEvent branch, so it is
            // handled only when it is also an UpdateDescriptionEvent.
            if (event instanceof ResetDescriptionEvent) {
                descriptionPanel.reset();
            } else {
                descriptionPanel.updateDescription(((UpdateDescriptionEvent) event).getPropName(), ((UpdateDescriptionEvent) event).getDesc());
            }
        }
    }

    @Override
    public Component getFrame() {
        return this;
    }

    @Override
    public DesignerContext getDesignerContext() {
        return context;
    }

    /**
     * Enables Apply when a change is reported; initEditor disables it again on the next open.
     */
    @Override
    public void onConfigModified() {
        applyAction.setEnabled(true);
    }

    /**
     * Remembers which layouts have already had their divider set, so later opens keep whatever
     * position the divider has.
     */
    private static class DividerLocationManager {
        private final JSplitPane split;
        private boolean standardInitialized;
        private boolean complexInitialized;

        private DividerLocationManager(JSplitPane split) {
            this.split = split;
        }

        /**
         * For the standard layout, the first call only sets the divider to 200. For the complex
         * layout, the first call only raises it to at least 275: a divider at 240 moves to 275,
         * and one at 300 stays. The complex branch also marks the standard layout as done, so a
         * standard open after a complex one keeps the current position.
         */
        void update(boolean isStandardLayout) {
            if (isStandardLayout && !standardInitialized) {
                split.setDividerLocation(200);
                standardInitialized = true;
            } else if (!isStandardLayout && !complexInitialized) {
                if (split.getDividerLocation() < 275) {
                    split.setDividerLocation(275);
                }
                standardInitialized = true;
                complexInitialized = true;
            }
        }
    }
}
