/*
 * Builds a non-modal wizard that creates several instances of a type in one save, driven by
 * property changes from the instances tab. A new parameter path starts an async tag read that
 * loads the parameter model and rebuilds the parameters tab. A changed instance configuration
 * refreshes the instance names and the preview, and a validity flag turns the Create button on or
 * off. getConfigData merges the instances tab's configuration with the parameters tab's entries,
 * and both the preview and the save use it. Create runs a blocking task that checks the base
 * path's source against the target's, saves the generated configurations, then disposes the
 * dialog.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.progress.Task;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.browsing.ParameterModel;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.LearnMoreLabel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.ParameterEntry;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.TagInstanceConfiguration;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.parameters.ParametersTabPanel;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.references.InstancesTabPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog for configuring multiple instances of a UDT.
 */
public class MultiInstanceWizardDialog extends StandardDialog {

    final DesignerContext context;

    JideTabbedPane tabbedPane;
    InstancesTabPanel instancesTabPanel;
    ParametersTabPanel parametersTabPanel;
    ParameterModel parameterModel;
    PreviewPanel previewPanel;

    Action createAction;
    JButton createButton;
    TagPath targetLocation;

    /**
     * Shared by every call to open, so a wizard that is still visible is brought forward instead
     * of duplicated, and a hidden one is replaced.
     */
    static MultiInstanceWizardDialog DIALOG = null;

    /**
     * The parameters tab sits after the instances tab at index 0, and updateParametersTab removes
     * it by this index before adding a fresh one.
     */
    private static final int PARAMETER_TAB_INDEX = 1;

    /**
     * The false flag passed to the superclass makes the dialog non-modal, so the designer frame
     * stays usable while the wizard is open.
     */
    public MultiInstanceWizardDialog(DesignerContext context, TagPath targetLocation) {
        super(
            context.getFrame(),
            i18n("UDTInstanceWizard.Labels.Title", targetLocation.getSource()),
            false
        );
        this.context = context;
        this.targetLocation = targetLocation;

        setPreferredSize(new Dimension(764, 650));
        // pack runs after the preferred size is set, so the window takes the 764 by 650 size.
        pack();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Centering comes after pack so it works from the final window size.
        CommonUI.centerComponent(this);
    }

    /**
     * A visible dialog is only raised, even if targetLocation differs. Otherwise any old dialog is
     * disposed and a new one is built for targetLocation. Exceptions while building are shown as
     * an error rather than thrown to the caller.
     */
    public static void open(DesignerContext context, TagPath targetLocation) {
        try {
            if (DIALOG != null && DIALOG.isVisible()) {
                DIALOG.toFront();
            } else {

                if (DIALOG != null) {
                    DIALOG.dispose();
                }

                MultiInstanceWizardDialog dialog = new MultiInstanceWizardDialog(context, targetLocation);
                DIALOG = dialog;

                dialog.setVisible(true);
                dialog.toFront();
            }

        } catch (Exception e) {
            ErrorUtil.showError(i18n("UDTInstanceWizard.Errors.UnableToOpen"), e);
        }
    }

    /**
     * Points the instances tab at the provider named by the target path's source and at the target
     * folder itself.
     */
    private void refreshTagProvider() {
        instancesTabPanel.updateTagProvider(targetLocation.getSource());
        instancesTabPanel.setTargetLocation(targetLocation);
    }

    /**
     * Only the first read result is used. A null or empty list, or a value whose quality is not
     * good, shows an error and keeps the previous parameter model. Otherwise the value is cast to
     * ParameterModel and the parameters tab is rebuilt.
     */
    private void loadParameterModel(List<QualifiedValue> results) {
        QualifiedValue mQv = (results != null && !results.isEmpty()) ? results.get(0) : null;
        if (mQv == null || mQv.getQuality().isNotGood()) {
            ErrorUtil.showError(i18n("UDTInstanceWizard.Errors.UnableToLoadModel"));
            return;
        }
        parameterModel = (ParameterModel) mQv.getValue();
        updateParametersTab();
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner area.
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel mainContentPanel = new JPanel(new MigLayout("fill, wrap"));
        mainContentPanel.setMinimumSize(new Dimension(764, 660));
        JideSplitPane splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        splitPane.setShowGripper(true);

        tabbedPane = new JideTabbedPane();
        tabbedPane.setTabInsets(new Insets(5, 10, 5, 10));
        tabbedPane.setTabAreaInsets(new Insets(0, 1, 0, 0));
        tabbedPane.setFocusable(false);

        // first tab: configure tag paths and names
        instancesTabPanel = new InstancesTabPanel(context);
        tabbedPane.add(i18n("UDTInstanceWizard.Labels.CreateInstances"), instancesTabPanel);

        previewPanel = new PreviewPanel();

        // This runs before the listeners below are registered, so changes fired while the provider
        // and target are set are not handled by them.
        refreshTagProvider();

        instancesTabPanel.addPropertyChangeListener("parameterPath", e -> {
            TagPath parameterPath = (TagPath) e.getNewValue();
            // Each new path starts its own read, with a limit of 30 passed to runAsync. The
            // completion handler is dispatched through EventQueue.invokeLater, so the error dialog
            // or the model loading runs on the event thread.
            Task.create("Reading parameter model", null, (Callable<List>) () -> (List) context.getTagManager().readAsync(Collections.singletonList(parameterPath)).get()).runAsync(30).whenCompleteAsync((results, ex) -> {
                if (ex != null) {
                    ErrorUtil.showError(i18n("UDTInstanceWizard.Errors.UnableToLoadModel"), ex);
                } else {
                    loadParameterModel(results);
                }
            }, EventQueue::invokeLater);
        });

        instancesTabPanel.addPropertyChangeListener("instanceConfig", e -> {
            // Instance names in the parameters tab are updated before the preview is redrawn from
            // the same configuration.
            updateParameterTabInstanceNames((TagInstanceConfiguration) e.getNewValue());
            updatePreview();
        });

        // Create is enabled only while the instances tab reports valid data.
        instancesTabPanel.addPropertyChangeListener("dataValid", e -> createButton.setEnabled((Boolean) e.getNewValue()));

        splitPane.addPane(tabbedPane);
        splitPane.addPane(previewPanel);
        splitPane.setDividerSize(10);

        mainContentPanel.add(splitPane, "grow");

        return mainContentPanel;
    }

    /**
     * Runs on the event thread. Any tab after the first is treated as the old parameters tab and
     * removed. A new tab is added only if the model has root properties. The preview is refreshed
     * in both cases, so it drops parameters from an earlier model.
     */
    private void updateParametersTab() {
        SwingUtilities.invokeLater(() -> {
            if (tabbedPane.getTabCount() > 1) {
                tabbedPane.removeTabAt(PARAMETER_TAB_INDEX);
            }

            if (modelParamsExist()) {
                parametersTabPanel = new ParametersTabPanel(parameterModel);
                parametersTabPanel.setInstanceNames(getConfigData().generateInstanceNames());

                parametersTabPanel.addPropertyChangeListener(
                        "parameterConfig", e -> updatePreview());

                tabbedPane.addTab(i18n("UDTInstanceWizard.Labels.ConfigureParameters"), parametersTabPanel);
            }

            updatePreview();
        });
    }

    private void updateParameterTabInstanceNames(TagInstanceConfiguration config) {
        // Skipped until a parameters tab exists and the current model has parameters.
        if (parametersTabPanel != null && modelParamsExist()) {
            parametersTabPanel.setInstanceNames(config.generateInstanceNames());
        }
    }

    /**
     * Looks up the root property set with a null key. A missing model, a missing root set, or a
     * root set with no properties all count as no parameters.
     */
    private boolean modelParamsExist() {
        if (parameterModel != null) {
            BoundPropertySet rootPs = parameterModel.get(null);
            return rootPs != null && !rootPs.getProperties().isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Returns the tab's entries only when the current model has parameters, and an empty list
     * otherwise.
     */
    private List<ParameterEntry> getParams() {
        return modelParamsExist() ? parametersTabPanel.getParameters() : Collections.emptyList();
    }

    private void updatePreview() {
        previewPanel.setData(getConfigData());
    }

    /**
     * Keeps the instances tab's base path, type id, base name and references, and replaces its
     * parameter list with the current parameters tab entries.
     */
    public TagInstanceConfiguration getConfigData() {
        TagInstanceConfiguration instanceConfig = instancesTabPanel.getInstanceConfigs();
        List<ParameterEntry> paramList = getParams();
        return new TagInstanceConfiguration(instanceConfig.basePath(), instanceConfig.typeId(), instanceConfig.baseInstanceName(), instanceConfig.references(), paramList);
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel buttonPanel = new ButtonPanel();

        // A one-pixel top line separates the buttons from the content, with 7, 16, 8 and 16 pixels
        // of padding around them.
        Border buttonBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500),
            BorderFactory.createEmptyBorder(7, 16, 8, 16)
        );
        buttonPanel.setBorder(buttonBorder);
        LearnMoreLabel learnMoreLabel = new LearnMoreLabel("https://links.garvozo.com/83-docs-udt-multi-instance-wizard");

        createAction = new AbstractAction(i18n("words.create")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // A failed save is shown to the user and the dialog stays open, because
                    // dispose is reached only after the task succeeds.
                    commitEdits();
                } catch (Exception ex) {
                    ErrorUtil.showError(ex);
                }
            }
        };
        // Starts disabled and is switched on by the instances tab's dataValid property.
        createAction.setEnabled(false);
        createButton = new JButton(createAction);

        JButton cancelButton = new JButton(i18n("words.cancel"));
        cancelButton.addActionListener(e -> dispose());

        buttonPanel.add(learnMoreLabel, "HELP");
        buttonPanel.addButton(createButton, "AFFIRMATIVE");
        buttonPanel.addButton(cancelButton, "CANCEL");

        return buttonPanel;
    }

    /**
     * Rejects a missing base path, or one whose source differs from the target's source, before
     * creating the configurations. For example, a base path in another provider than the one the
     * wizard was opened for is rejected.
     */
    private List<TagConfiguration> generateTags() {
        TagInstanceConfiguration config = getConfigData();

        TagPath folderLocation = config.basePath();

        if (folderLocation == null || !targetLocation.getSource().equals(config.basePath().getSource())) {
            throw new IllegalArgumentException("Invalid folder location");
        }

        return config.create();
    }

    /**
     * Blocks with a limit of 60 passed to runBlocking, and an empty list skips the save.
     * Configurations are saved with CollisionPolicy.Rename and an empty security context. dispose
     * runs only if the task completes without throwing.
     */
    private void commitEdits() throws Exception {
        Task.create(i18n("UDTInstanceWizard.Tasks.Saving"), null, (FragileRunnable) () -> {
            List<TagConfiguration> tagEdits = generateTags();

            if (!tagEdits.isEmpty()) {
                context.getTagManager().saveTagConfigsAsync(
                    tagEdits,
                    CollisionPolicy.Rename,
                    SecurityContext.emptyContext()
                ).get();
            }
        }).runBlocking(60);

        dispose();
    }
}
