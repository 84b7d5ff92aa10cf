/*
 * Runs the non-modal Designer dialog for creating and editing tag configurations. createTag and
 * editTags first call prepUI, which sizes the window once, sets the collision policy, lays out the
 * split panes and loads the provider's property model. They then build a ConfigurationTracker and
 * load it. Selections in the structure tree come back through selectedModelsChanged, which builds
 * a TagEditController and hands it to the category list, detail, diagnostics and documentation
 * panels. Apply, OK and refresh commit open edits, save the tracker's modified configurations
 * through the tag manager and reload by calling editTags again. The panels and actions built in
 * createContentPanel and createButtonPanel must exist before prepUI or closeDialog touch them.
 */
package com.garvozo.ignition.designer.tags.editing.dialog;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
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
import com.garvozo.ignition.designer.tags.editing.TagDiagnosticsPanel;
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
import com.garvozo.ignition.designer.tags.util.TagUtilities;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;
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

/**
 * The overridden methods fall into three groups: entry points that start an edit (createTag,
 * editTags), services the child panels call back (getController, fireEvent, validateTypePath,
 * markModified), and onConfigModified, which turns Apply on.
 */
public class TagEditorDialog extends StandardDialog implements TagEditor, TagEditParent, ConfigModificationListener {

    final LoggerEx logger = LoggerEx.newBuilder().build("tags.editor");

    final DesignerContext context;

    // Name of the tag currently being edited
    String currentTagName = "";
    /**
     * Source of the first selected path, or "None" when nothing is selected; refreshName shows it
     * as the header subtitle.
     */
    String currentProvider = "";

    StandardBannerPanel headerPanel;

    /**
     * Left half of the main split; prepUI shows its structure tree only for complex tag types and
     * hides it otherwise.
     */
    StructureSplitPanel structureSplitPanel;
    /**
     * Right half of the main split. Its side panels are registered under the names "diagnostics",
     * "docs" and "desc", and fireEvent uses the same names to close them.
     */
    DetailSplitPanel detailSplitPanel;

    // Display when getting values
    JLabel loadingLabel = new JLabel("Please wait, loading from gateway...");

    TagDiagnosticsPanel diagnosticsPanel;

    private TagDocumentationPanel documentationPanel;
    private DescriptionPanel descriptionPanel;

    private TagStructurePanel tagStructurePanel;

    BaseAction okAction;
    BaseAction cancelAction;
    BaseAction applyAction;

    /**
     * Rebuilt on every non-empty selection and set to null when the selection is empty or the
     * dialog closes, so readers such as commitEdits and getTarget check it for null.
     */
    TagEditController controller;
    /**
     * Fetched per provider by refreshConfigModel before the tracker loads, and passed to each new
     * controller; it is null if the fetch failed.
     */
    ConfigurationPropertyModel gwPropertyModel;

    /**
     * Set by the first maybeInit call so that pack and centering happen only once per dialog
     * instance.
     */
    private boolean initialized;
    boolean showStructure = false;

    /**
     * Rename for newly created tags and Abort for edits of existing ones; prepUI sets it and
     * saveChanges passes it to the tag manager.
     */
    CollisionPolicy policy = CollisionPolicy.Abort;

    /**
     * Null until the first edit starts. refreshPaths and forceRefresh also set it to null just
     * before editTags builds a new one, so maybeInit finds nothing to save during a reload.
     */
    ConfigurationTracker configTracker;

    private JButton okButton;
    private JButton refreshButton;
    private JToggleButton diagnosticsButton;
    private JToggleButton docsButton;
    private CategoryDetailPanel categoryDetailPanel;
    private CategoryListPanel categoryList;
    private DividerLocationManager dividerLocationManager;


    /**
     * The third argument makes the dialog non-modal, and its owner is the Designer frame; the
     * window icon depends on the platform edition.
     */
    public TagEditorDialog(DesignerContext context) {
        super(
            IgnitionDesigner.getFrame(),
            BundleUtil.get().getString("Designer.Panels.TagEditor.Title"),
            false
        );

        this.context = context;
        setName("TagEditor");

        // Used by the first pack() in maybeInit to size the window.
        setPreferredSize(new Dimension(900, 650));

        if (PlatformEdition.isEdge()) {
            setIconImage(IconUtil.getRootIcon("DesignerIcon_Boxed_16x16_edge.png").getImage());
        } else if (PlatformEdition.isMaker()) {
            setIconImage(IconUtil.getRootIcon("DesignerIcon_Boxed_16x16_maker.png").getImage());
        } else {
            setIconImage(IconUtil.getRootIcon("DesignerIcon_Boxed_16x16.png").getImage());
        }

        // Closing from the title bar goes straight to closeDialog, so unlike the Cancel action it
        // never asks about unsaved edits.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                closeDialog();
            }
        });
    }

    /**
     * OK is hidden as well as disabled. Apply is left alone here, and initEditor manages it
     * separately.
     */
    protected void setButtonsEnabled(boolean enabled) {
        okAction.setEnabled(enabled);
        okButton.setVisible(enabled);
        cancelAction.setEnabled(enabled);
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();

        Border compoundBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500),
            BorderFactory.createEmptyBorder(7, 16, 8, 16)
        );
        panel.setBorder(compoundBorder);

        okAction = new BaseAction("Actions.OK") {

            @Override
            public void actionPerformed(ActionEvent e) {
                doOkAction();
            }
        };

        okButton = new JButton(okAction);
        panel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        // Makes OK the dialog's default action and the root pane's default button, so pressing
        // Enter runs doOkAction.
        setDefaultAction(okButton.getAction());
        getRootPane().setDefaultButton(okButton);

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
        // Registers Cancel as the dialog's default cancel action, so it takes the same path as the
        // button, including the unsaved-changes prompt.
        setDefaultCancelAction(cancel.getAction());

        return panel;
    }

    /**
     * Called by prepUI for each new edit session. It restores the header from the current name
     * fields, re-enables OK and Cancel, and starts Apply disabled until onConfigModified reports a
     * change.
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

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel mainPanel = new JPanel(new MigLayout("ins 0, gapy 0, fill"));
        mainPanel.setMinimumSize(new Dimension(700, 550));

        headerPanel = new StandardBannerPanel("", "");
        headerPanel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500),
                BorderFactory.createEmptyBorder(8, 8, 7, 16)
            )
        );

        mainPanel.add(headerPanel, "hmin pref, growx, wrap");

        categoryDetailPanel = new CategoryDetailPanel(context, this);

        // The category list drives the detail panel given here, so the detail panel must be built
        // first.
        categoryList = new CategoryListPanel(categoryDetailPanel);

        loadingLabel.setVisible(false);

        diagnosticsButton = new JToggleButton(null, VectorIcons.get("diagnostics"));
        diagnosticsButton.setToolTipText(BundleUtil.i18n("TagEditorDialog.Diagnostics.Tooltip"));
        configureButton(diagnosticsButton);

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

        // The tree reports selection changes through selectedModelsChanged and edits through this
        // dialog's ConfigModificationListener role.
        tagStructurePanel = new TagStructurePanel(context, this::selectedModelsChanged);
        tagStructurePanel.setModificationListener(this);

        documentationPanel = new TagDocumentationPanel();
        diagnosticsPanel = new TagDiagnosticsPanel(context);
        diagnosticsPanel.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));

        structureSplitPanel = new StructureSplitPanel(tagStructurePanel, categoryList);
        detailSplitPanel = new DetailSplitPanel(categoryDetailPanel);
        detailSplitPanel.addPanel(
            "diagnostics",
            diagnosticsPanel,
            BundleUtil.i18n("TagDiagnosticsDialog.Title")
        );
        // Binds the toggle to the panel registered under the same name; the names must match those
        // passed to addPanel and close.
        detailSplitPanel.bind(diagnosticsButton, "diagnostics");
        // Besides the title, this panel gets a callback that fires a SelectCategoryEvent for the
        // Documentation property through fireEvent, which reaches both the category list and the
        // detail panel.
        detailSplitPanel.addPanel(
            "docs",
            documentationPanel,
            BundleUtil.i18n("TagDocumentationPanel.Title"),
            () -> fireEvent(new SelectCategoryEvent(WellKnownTagProps.Documentation))
        );
        detailSplitPanel.bind(docsButton, "docs");
        descriptionPanel = new DescriptionPanel();
        detailSplitPanel.addPanel("desc", descriptionPanel);
        JPanel splitPane = new JPanel(new MigLayout("ins 16", "", "[fill]"));

        JSplitPane horizontalSplit = new JSplitPane();
        horizontalSplit.setLeftComponent(structureSplitPanel);
        horizontalSplit.setRightComponent(detailSplitPanel);
        horizontalSplit.setOneTouchExpandable(true);
        // Stores the split so that prepUI can place the divider differently for standard and
        // complex layouts.
        dividerLocationManager = new DividerLocationManager(horizontalSplit);

        splitPane.add(horizontalSplit, "push, grow");
        mainPanel.add(splitPane, "span 2, grow, push");

        return mainPanel;
    }

    /**
     * Turns a toolbar button into an icon-only control. Its text and mnemonic are cleared, it
     * takes no focus, and its component name comes from its action command.
     */
    protected void configureButton(AbstractButton button) {
        button.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        button.setText("");
        button.setBorderPainted(true);
        button.setFocusable(false);

        button.putClientProperty("hideActionText", Boolean.TRUE);
        button.setDisplayedMnemonicIndex(-1);
        button.setMnemonic(0);
        button.setName(button.getActionCommand());
    }

    /**
     * The controller is dropped first so that later commitEdits calls commit nothing. The buttons
     * are re-enabled so the next session starts usable, and any open property edit frames are
     * closed.
     */
    private void closeDialog() {
        this.controller = null;
        tagStructurePanel.clear();
        setDialogResult(-1);
        setButtonsEnabled(true);
        setVisible(false);
        loadingLabel.setVisible(false);
        categoryDetailPanel.onClose();

        TagPropEditFrame.Manager.closeAll();
    }

    /**
     * The prompt appears only when the tracker reports modifications. Any answer other than Yes,
     * including closing the prompt, keeps the dialog open.
     */
    private void doCancel() {
        boolean hasEdit = configTracker != null && configTracker.isModified();

        if (!hasEdit || JOptionPane.showConfirmDialog(
            this,
            BundleUtil.i18n("TagEditorDialog.Message.ModifiedCancel"),
            null,
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

            closeDialog();
        }
    }

    /**
     * The open cell edit is stopped before the controller commits, so a value still in an editor
     * is committed, not dropped.
     */
    protected void commitEdits() {
        categoryDetailPanel.stopEditing();

        if (controller != null) {
            controller.commitChanges();
        }
    }

    /**
     * Saves and then reloads the editor, without a prompt.
     */
    protected void applyButtonClicked() {
        doApplyAction(true, false);
    }

    /**
     * Returns false only when a save was attempted and failed; it returns true when there is
     * nothing to save or the prompt was declined. OK calls it as (false, false), and maybeInit
     * calls it as (false, true), so the previous session is saved only if the user chooses option
     * 0.
     */
    private boolean doApplyAction(boolean refresh, boolean showPrompt) {
        commitEdits();

        List<TagConfiguration> configs = configTracker == null ? null : configTracker.getConfigToSave();

        if (configs != null && !configs.isEmpty()) {
            if (!showPrompt || shouldSaveChanges()) {
                List<QualityCode> results = saveChanges(configs);
                // saveChanges has already shown the error, so returning false is enough to keep OK
                // from closing the dialog.
                if (results == null) return false;

                if (refresh) {
                    refreshPaths(configs, results);
                }
            }
        } else {
            logger.debug("Skipping save- no modified configurations.");
        }
        return true;
    }

    /**
     * True only when option 0 is chosen; closing the prompt yields -1 and counts as not saving.
     */
    private boolean shouldSaveChanges() {
        return showDiscardDialog() == 0;
    }

    /**
     * Works only for a single tag that the gateway still has. With pending changes, result 0 saves
     * and reloads, result 1 discards and reloads, and -1 from a closed prompt does nothing. With
     * no changes the editor reloads directly.
     */
    private void refreshEditor() {
        List<TagPath> currentPaths = getPaths();
        if (currentPaths.size() != 1) return;
        if (!existsOnGateway(currentPaths)) return;

        getChanges().ifPresentOrElse(
            changes -> {
                int result = showDiscardDialog();

                // 0 keeps and saves the changes, 1 discards them
                if (result == 0) {
                    List<QualityCode> results = saveChanges(changes);
                    if (results == null) return;

                    refreshPaths(changes, results);
                } else if (result == 1) {
                    forceRefresh();
                }
            },
            this::forceRefresh
        );
    }

    private List<TagPath> getPaths() {
        return configTracker == null ? Collections.emptyList() : configTracker.getPaths();
    }

    /**
     * Only the first value is checked, which matches refreshEditor passing a single path. An empty
     * or null read, a Bad_NotFound quality or any exception all count as missing.
     */
    private boolean existsOnGateway(List<TagPath> currentPaths) {
        try {
            List<QualifiedValue> value = Futures.getSafe(context.getTagManager().readAsync(currentPaths));

            return value != null && !value.isEmpty()
                && QualityCode.Bad_NotFound.getCode() != value.get(0).getQuality().getCode();
        } catch (Exception e) {
            logger.debugf("Error checking if tag %s exists on the Gateway", currentPaths.get(0));
            return false;
        }
    }

    /**
     * Commits first so that values still in an open editor count as changes. The result is empty
     * when there is no tracker or nothing is modified.
     */
    private Optional<List<TagConfiguration>> getChanges() {
        commitEdits();

        List<TagConfiguration> configs = configTracker == null ? Collections.emptyList() : configTracker.getConfigToSave();

        return configs.isEmpty() ? Optional.empty() : Optional.of(configs);
    }

    /**
     * The tracker is cleared before editTags so that maybeInit's save prompt finds nothing and
     * does not appear again for changes the user has just discarded.
     */
    private void forceRefresh() {
        if (configTracker == null) return;

        List<TagPath> reloadPaths = configTracker.getPaths();
        configTracker = null;
        editTags(reloadPaths);
    }

    /**
     * Returns the index of the chosen option (0 or 1), or -1 if the prompt is closed without a
     * choice. The owner is a new always-on-top frame, and the prompt is centered over this dialog.
     */
    private int showDiscardDialog() {
        JFrame frame = new JFrame();
        frame.setAlwaysOnTop(true);

        String title = BundleUtil.i18n("TagEditorDialog.DiscardChanges.Title");
        String[] options = new String[]{
            BundleUtil.i18n("TagEditorDialog.DiscardChanges.Negative"),
            BundleUtil.i18n("TagEditorDialog.DiscardChanges.Affirmative")
        };

        JOptionPane pane = new JOptionPane(
            BundleUtil.i18n("TagEditorDialog.DiscardChanges.Message"),
            JOptionPane.QUESTION_MESSAGE,
            JOptionPane.YES_NO_OPTION,
            null,
            options,
            null
        );

        pane.setComponentOrientation(frame.getComponentOrientation());
        JDialog dialog = pane.createDialog(frame, title);

        pane.selectInitialValue();
        CommonUI.centerComponent(dialog, this);
        // The dialog from createDialog is modal, so setVisible blocks until the user answers, and
        // getValue afterwards holds the choice.
        dialog.setVisible(true);
        dialog.dispose();

        Object selectedValue = pane.getValue();

        if (selectedValue == null) {
            return -1;
        }

        int maxCounter = options.length;

        for (int counter = 0; counter < maxCounter; counter++) {
            // The chosen value is the option string itself, so its position in options gives the
            // result; for example, picking options[1] returns 1.
            if (options[counter].equals(selectedValue)) {
                return counter;
            }
        }

        return -1;
    }

    @Nullable
    private List<QualityCode> saveChanges(List<TagConfiguration> configs) {
        try {
            logger.debugf("Saving following edit: %s", configs);
            boolean failure = false;

            List<QualityCode> results = context.getTagManager()
                .saveTagConfigsAsync(configs, policy, SecurityContext.emptyContext())
                .get();

            StringBuilder err = new StringBuilder();
            for (int i = 0; i < results.size(); i++) {
                if (!results.get(i).isGood()) {
                    err.append(String.format("%s = %s", configs.get(i).getPath(), results.get(i))).append("\n");
                    failure = true;
                }
            }

            if (!failure) return results;

            ErrorUtil.showError("Failures encountered while saving tags:\n" + err.toString());
        } catch (Exception e) {
            ErrorUtil.showError("Error saving tag changes.", e);
        }
        return null;
    }

    /**
     * When exactly one path is being edited and the first save result has a non-blank diagnostic
     * message, that message is parsed as a path in the first config's source and reloaded instead.
     * This happens only if the current path is null or equals the first config's path. Clearing
     * the tracker before editTags keeps maybeInit from prompting again.
     */
    private void refreshPaths(List<TagConfiguration> configs, List<QualityCode> saveResults) {
        if (saveResults.isEmpty()) return;

        List<TagPath> reloadPaths = configTracker.getPaths();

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
     * No refresh is done because the dialog closes; a failed save keeps it open for correction.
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
     * The first call packs the dialog and centers it on the Designer frame. Later calls on a
     * visible dialog offer to save the previous session before it is replaced. Either way, the
     * selection is then reset, which clears the controller and shows "No Tag" in the header.
     */
    private void maybeInit() {
        if (!initialized) {
            initialized = true;
            this.pack();
            CommonUI.centerComponent(this, context.getFrame());
        } else {
            if (isVisible()) {
                doApplyAction(false, true);
            }
        }

        selectedModelsChanged(null, null);
    }

    /**
     * The finally block makes the dialog visible even if a step throws. The category list is reset
     * only when the dialog was hidden, so retargeting an open dialog keeps its category state.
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
            // A non-complex type uses the standard layout, and a complex type uses the wider
            // structure layout.
            dividerLocationManager.update(!tagType.isComplexTag());

            if (TagObjectType.UdtType.equals(tagType)) {
                setTitle(BundleUtil.i18n("Designer.Panels.TagEditor.Title.Udt"));
            } else {
                setTitle(BundleUtil.i18n("Designer.Panels.TagEditor.Title"));
            }

            // The property model must be loaded before the caller loads the tracker, because
            // selections made during loading build controllers from gwPropertyModel.
            refreshConfigModel(provider);
        } finally {
            if (!isVisible()) {
                categoryList.reset();
            }
            // Posted to the event queue instead of being called directly, so that, on the event
            // thread, the caller's tracker setup finishes before the dialog is shown.
            EventQueue.invokeLater(() -> setVisible(true));
        }
    }

    /**
     * Reads the TopLevelPath runtime property of the tag and re-bases a non-null result onto the
     * original path's source. It returns null when that value is null or the read fails, and a
     * failed read also shows an error.
     */
    protected TagPath getUdtRootPath(TagPath path) {
        TagPath udtRoot = null;

        try {
            udtRoot = (TagPath) context.getTagManager()
                .readAsync(Collections.singletonList(path.getChildPath(RuntimeTagProps.TopLevelPath)))
                .get()
                .get(0)
                .getValue();

            if (udtRoot != null) {
                udtRoot = new SourceAlteredTagPath(udtRoot, path.getSource());
            }
        } catch (Exception e) {
            ErrorUtil.showError("Error retrieving tag information.", e);
        }

        return udtRoot;
    }

    @Override
    public void createTag(TagConfiguration base) {
        TagPropEditFrame.Manager.closeAll();

        // isNew is true, so saves use the Rename policy; refresh is disabled because the tag does
        // not exist on the gateway yet.
        prepUI(base.getPath().getSource(), true, base.getType());
        refreshButton.setEnabled(false);

        boolean isTypeDef = TagConstants.isTypePath(base.getPath());
        boolean complex = (isTypeDef || base.getType() == TagObjectType.UdtInstance);

        // A type definition gets the UDT root of its parent path, while a new UDT instance gets a
        // null root.
        if (complex) {
            configTracker = new ComplexConfigurationTracker(
                tagStructurePanel,
                isTypeDef ? getUdtRootPath(base.getPath().getParentPath()) : null,
                BasicTagConfiguration.createNew(base.getPath(), base)
            );
        } else {
            configTracker = new NonComplexConfigurationTracker(this, new BasicTagConfigurationModel(base, false));
        }

        configTracker.setModificationListener(this);
        // The new tag is marked modified before loading, so Apply and OK save it even if no
        // property is edited.
        configTracker.markModified();
        configTracker.load();

        addChildrenToPanel(tagStructurePanel.getRootIfStructureNode(), base);
    }

    /**
     * Adds each child of config under parent and notifies the tree model after each addition.
     * Non-complex children are recursed into. Complex children are not recursed; instead
     * applyOverrides copies their local configs onto the nodes created for them.
     */
    private void addChildrenToPanel(TagStructurePanel.StructureNode parent, TagConfiguration config) {
        config.getChildren().forEach(child -> {
            TagStructurePanel.StructureNode newNode = tagStructurePanel.configureNewNode(parent, child, true);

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
     * Only TagConfigurationModel instances carry local configuration. A child with no matching
     * node under parent is skipped along with its subtree, and each matched node is cached and
     * marked modified before its children are processed.
     */
    private void applyOverrides(TagStructurePanel.StructureNode parent, TagConfiguration base) {
        if (base instanceof TagConfigurationModel) {
            TagStructurePanel.StructureNode currentNode = parent.getChild(base.getName());

            if (currentNode == null) return;

            currentNode.setCachedLocalConfig(((TagConfigurationModel) base).getLocalConfiguration());
            currentNode.markModified();
            base.getChildren().forEach(child -> applyOverrides(currentNode, child));
        }
    }

    /**
     * Expects a non-empty list, since the first path is read unconditionally. With more than one
     * path, the gateway is not queried and the tags are edited as plain atomic tags; for example,
     * [a, b] gives type AtomicTag, a NonComplexConfigurationTracker and a disabled refresh button.
     */
    @Override
    public void editTags(List<TagPath> paths) {
        TagPropEditFrame.Manager.closeAll();

        TagPath first = paths.get(0);
        boolean single = paths.size() == 1;
        boolean cpx = false;
        TagPath udtRoot = null;
        TagObjectType type = TagObjectType.AtomicTag;

        if (single) {
            // Don't bother querying gateway if we're not editing just one tag
            udtRoot = getUdtRootPath(first);
            cpx = udtRoot != null;
            // For a single path, a type path becomes UdtType; otherwise a non-null UDT root makes
            // it a UdtInstance, and anything else stays AtomicTag.
            if (TagConstants.isTypePath(first)) {
                type = TagObjectType.UdtType;
            } else if (cpx) {
                type = TagObjectType.UdtInstance;
            }
        }

        prepUI(first.getSource(), false, type);
        refreshButton.setEnabled(single);

        if (cpx) {
            configTracker = new ComplexConfigurationTracker(
                tagStructurePanel,
                udtRoot,
                paths
            );
        } else {
            configTracker = new NonComplexConfigurationTracker(this, paths);
        }
        configTracker.setModificationListener(this);

        configTracker.load();
    }

    /**
     * No selection shows "None"/"No Tag", several selected tags show the localized multiple-tags
     * label, and a single tag shows its Name property; the provider always comes from the first
     * model.
     */
    protected void refreshName(List<TagConfigurationModel> selected) {
        if (selected == null || selected.isEmpty()) {
            currentProvider = "None";
            currentTagName = "No Tag";
        } else if (selected.size() > 1) {
            currentTagName = BundleUtil.i18n("tags.Editor.multipleTags");
            TagConfigurationModel first = selected.get(0);
            currentProvider = first.getPath().getSource();
        } else {
            TagConfigurationModel first = selected.get(0);
            currentTagName = (String) first.get(WellKnownTagProps.Name);
            currentProvider = first.getPath().getSource();
        }
        headerPanel.setTitle(currentTagName);
        headerPanel.setSubtitle(currentProvider);
    }

    /**
     * Open edits are committed to the old controller before a new one replaces it. One model is
     * edited directly, relative to its parent path; several are edited through an intersected
     * model with no relative root. The edit counts as an extension if any selected model is
     * inherited.
     */
    protected void selectedModelsChanged(List<TagConfigurationModel> models, Set<String> bindingModel) {
        categoryDetailPanel.stopEditing();
        commitEdits();

        refreshName(models);

        if (models != null && !models.isEmpty()) {
            TagConfigurationModel first = models.get(0);
            boolean isIntersection = models.size() > 1;
            boolean isExtension = models.stream().anyMatch(TagConfigurationModel::isInherited);

            TagPath relativeRoot = isIntersection ? null : first.getPath().getParentPath();

            BoundPropertySet o;

            if (isIntersection) {
                o = new BoundPropertySetConfig(IntersectedTagEditModel.create(models));
            } else {
                o = first;
            }

            controller = new TagEditController(
                relativeRoot,
                o,
                gwPropertyModel,
                isIntersection,
                isExtension,
                bindingModel
            );

            // Listen to changes that occur to the parent type
            if (controller.getTarget() instanceof PropertySetConfig) {
                ((PropertySetConfig) controller.getTarget()).addPropertyChangeListener(
                    WellKnownTagProps.TypeId,
                    evt -> {
                        Object newValue = evt.getNewValue();
                        Object oldValue = evt.getOldValue();

                        // Revalidates only when the TypeId really changes to a non-null value. The
                        // result is applied to all selected tree nodes, which count as invalid on
                        // any error quality or Bad_NotFound.
                        if (newValue != null && !newValue.equals(oldValue)) {
                            QualityCode qc1 = validateTypePath(newValue.toString());

                            controller.setValidParentDataType(qc1);

                            List<TagStructurePanel.StructureNode> nodes = tagStructurePanel.getSelectedNodesRaw();
                            boolean isValid = !qc1.isError() && qc1.isNot(QualityCode.Bad_NotFound);
                            nodes.stream().forEach(node -> node.setValid(isValid));
                        }
                    }
                );
            }

            if (TagConstants.isTypePath(relativeRoot)) {
                DefaultTreeModel model = tagStructurePanel.getTreeModel();

                controller.setTagTreeModel(model);
            }

            // A UdtInstance with a blank TypeId is reported as Bad_NotFound without a lookup;
            // every other case goes through validateTypePath.
            TagObjectType tagType = (TagObjectType) controller.getTarget().get(WellKnownTagProps.TagType);
            String parentType = (String) controller.getTarget().get(WellKnownTagProps.TypeId);
            QualityCode qc;

            if (tagType == TagObjectType.UdtInstance && StringUtils.isBlank(parentType)) {
                qc = QualityCode.Bad_NotFound;
            } else {
                qc = validateTypePath((String) controller.getTarget().get(WellKnownTagProps.TypeId));
            }

            controller.setValidParentDataType(qc);

            categoryDetailPanel.update(controller);
            categoryList.update(controller);

            // New tags and multi-selections pass a null path, so the diagnostics panel has no
            // existing tag to query.
            TagPath path = first.isNew() || isIntersection ? null : first.getPath();

            diagnosticsPanel.setCurrentPath(path);
            documentationPanel.setTarget(controller);

            showStructure = !isIntersection && (isExtension ||
                TagObjectType.UdtInstance.equals(first.getType()) ||
                TagConstants.isTypePath(first.getPath()));

            setLoading(false);
        } else {
            controller = null;
            categoryDetailPanel.update(controller);
        }
    }

    /**
     * Blocks on the gateway request; on failure it shows an error and leaves the model null for
     * the controllers built afterwards.
     */
    protected void refreshConfigModel(String provider) {
        try {
            gwPropertyModel = (ConfigurationPropertyModel) context.getTagManager()
                .getTagConfigModelAsync(provider)
                .get();
        } catch (Exception e) {
            ErrorUtil.showError("Error retrieving tag property model.", e);
            gwPropertyModel = null;
        }
    }

    @Override
    public QualityCode validateTypePath(String dataTypePath) {
        if (configTracker instanceof ComplexConfigurationTracker) {
            List<TagPath> paths = configTracker.getPaths();
            if (!paths.isEmpty()) {
                TagPath rootPath = paths.get(0);
                if (rootPath.getItemName().equals(dataTypePath)) {
                    // A UDT can't have itself as a data type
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
     * Optional.of throws a NullPointerException if this is called before createContentPanel has
     * built the panel.
     */
    @Override
    public Optional<TagStructurePanel> getTagStructurePanel() {
        return Optional.of(tagStructurePanel);
    }

    @Override
    public Optional<DetailSplitPanel> getDetailSplitPanel() {
        return Optional.of(detailSplitPanel);
    }

    /**
     * Ignored when no tracker is active, such as before the first edit or during a reload.
     */
    @Override
    public void markModified() {
        if (configTracker != null) {
            logger.debug("Tag editor modified");
            configTracker.markModified();
        }
    }

    /**
     * Every event goes to the category list and detail panel first; the branches below then update
     * the panels this dialog owns.
     */
    @Override
    public void fireEvent(TagEditorEvent event) {
        categoryList.handleEvent(event);
        categoryDetailPanel.handleEvent(event);

        // subcomponents owned by TagEditorDialog are handled here.
        if ((event instanceof PropertyChangedEvent)
            && (((PropertyChangedEvent) event).getProp() == WellKnownTagProps.Documentation)) {
            documentationPanel.refresh();
        } else if (event instanceof HideMetaEvent) {
            if (HideMetaEvent.Panel.isDocumentation(event)) {
                detailSplitPanel.close("docs");
            }
            if (HideMetaEvent.Panel.isDescription(event)) {
                detailSplitPanel.close("desc");
            }
        } else if (event instanceof UpdateDescriptionEvent) {
            // ResetDescriptionEvent is checked first because it is handled as a kind of
            // UpdateDescriptionEvent here.
            if (event instanceof ResetDescriptionEvent) {
                descriptionPanel.reset();
            } else {
                descriptionPanel.updateDescription(
                    ((UpdateDescriptionEvent) event).getPropName(),
                    ((UpdateDescriptionEvent) event).getDesc()
                );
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
     * Enables Apply on the first modification of a session; initEditor disables it again when the
     * next session starts.
     */
    @Override
    public void onConfigModified() {
        applyAction.setEnabled(true);
    }

    /**
     * Positions the split divider at most once per layout kind. The first standard layout sets it
     * to 200. The first complex layout raises it to at least 275 and also marks the standard
     * layout as done, so a divider at 200 moves to 275 for a UDT and stays there when the user
     * returns to an atomic tag.
     */
    private static class DividerLocationManager {
        private final JSplitPane split;
        private boolean standardInitialized;
        private boolean complexInitialized;

        private DividerLocationManager(JSplitPane split) {
            this.split = split;
        }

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
