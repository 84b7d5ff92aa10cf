/*
 * Runs a non-modal Designer dialog for listing, adding, removing, importing and exporting the tag
 * groups of one tag provider, and for editing their properties. The list model keeps edit items in
 * memory, and a property panel edits the selected item's property set. Edits reach the gateway
 * only through OK or Apply: doSave first sends the queued deletions, then sends every item marked
 * modified. Imports and exports run as background client tasks that read or write JSON, or read a
 * CSV through the legacy scan-class importer. A property with a custom editor slides the view to a
 * second pane and disables OK until the user returns to the property editor.
 */
package com.garvozo.ignition.designer.tags.taggroup;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyConfigurationController;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetConfig;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.CommonTagGroupProperties;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.gateway.PriviledgedDesignerTask;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.config.ConfigPropertyEditPanel;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.util.FileUtil;
import com.jidesoft.comparator.AlphanumComparator;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Panel for managing and editing {@link TagGroupConfiguration}s
 */
public class TagGroupEditorPanel extends StandardDialog {
    /**
     * Number of seconds GroupModel.refresh waits for both gateway lookups (the tag groups and
     * their property model) before it reports an error.
     */
    private static final int CF_TIMEOUT_SEC = 30;

    /**
     * The one dialog kept by showEditor; it is replaced only when showEditor is called with a
     * different DesignerContext.
     */
    private static TagGroupEditorPanel instance;
    private final DesignerContext context;
    /**
     * Provider whose groups are loaded and saved; init sets it on each showEditor call, and an
     * empty value selects the default-provider subtitle.
     */
    private String providerName;

    private JLabel subtitle;
    private SlidingPane slider;
    private JButton okButton;
    private JButton applyButton;
    private CustomEditorPanel customEditorPanel;
    private ConfigListPanel<GroupConfigEditItem> listPanel;
    private TagGroupPropertyPanel propertyPanel;
    /**
     * Item whose property set the property panel is editing; edits made through either editor mark
     * this item modified so that doSave will send it.
     */
    private GroupConfigEditItem currentItem;
    /**
     * Set by saveGroups when the save call throws, and read by doOk and doSave to keep the dialog
     * open and to leave items unsaved.
     */
    private boolean saveFailed;

    /**
     * Private so that dialogs are only created through showEditor; the dialog is parented to the
     * Designer frame and is non-modal.
     */
    private TagGroupEditorPanel(DesignerContext context) {
        super(IgnitionDesigner.getFrame(), BundleUtil.get().getStringLenient("TagGroupEditor.DialogTitle"), false);
        this.context = context;
        setPreferredSize(new Dimension(650, 500));
        pack();

        CommonUI.centerComponent(this);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Needs the subtitle, list and buttons built by the create...Panel methods; showEditor calls
     * it after construction and again on each reuse, so the list is reloaded each time the dialog
     * opens.
     */
    public void init(String providerName) {
        this.providerName = providerName;

        String title;
        if (StringUtils.isEmpty(providerName)) {
            title = BundleUtil.get()
                    .getStringLenient("TagGroupEditor.ProviderSubTitle.DefaultProvider");
        } else {
            title = BundleUtil.get()
                    .getStringLenient("TagGroupEditor.ProviderSubTitle.ForProvider", providerName);
        }
        subtitle.setText(title);
        // Reloads from the gateway for the new provider; items that are not new are dropped and
        // replaced with the gateway's copies.
        listPanel.refresh();
        // Returns to the property pane and re-enables OK, in case the dialog was last hidden while
        // a custom editor was showing.
        showPropertyEditor();
    }

    @Override
    public JComponent createContentPanel() {
        // The list panel must exist before the property panel callbacks and refresh are used,
        // because both read listPanel.
        listPanel = new GroupListPanel();
        listPanel.init();

        propertyPanel = new TagGroupPropertyPanel(context);

        JPanel view = new JPanel(new MigLayout("fill, ins 0"));

        JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        pane.setDividerLocation(0.5);
        pane.setOneTouchExpandable(false);

        pane.setLeftComponent(listPanel);

        JPanel propContainer = new JPanel(new MigLayout("fill, ins 8 8 16 12"));
        propContainer.add(HeaderLabel.forKey("ConfigPropertyPanel.title"), "wrap");
        propContainer.add(propertyPanel, "push, grow");
        pane.setRightComponent(propContainer);

        pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

        // Index 1 of the slider; the split pane added before it is index 0, which
        // showPropertyEditor selects and showCustomEditor leaves.
        customEditorPanel = new CustomEditorPanel();

        slider = new SlidingPane();
        slider.add(pane);
        slider.add(customEditorPanel);

        view.add(slider, "grow, push");
        return view;
    }

    @Override
    public JComponent createBannerPanel() {
        JPanel panel = new JPanel(new MigLayout("ins 4 16 16 16"));

        JLabel title = new AntialiasLabel(BundleUtil.i18n("TagGroupEditor.DialogTitle"));
        title.setFont(UIManager.getFont("Label.font").deriveFont(Font.PLAIN, 16));
        title.setForeground(IgnitionLookAndFeel.Colors.Base800);
        JLabel subtitle = new AntialiasLabel("");
        subtitle.setFont(UIManager.getFont("Label.font").deriveFont(Font.PLAIN, 12));


        panel.add(title, "push, grow");
        VectorIcon icon = VectorIcons.get("scanclasses").scaleToSize(28);

        panel.add(new JLabel(icon), "ax 100%, wrap 0px, pad 8 0 2 0");
        panel.add(subtitle);

        panel.setBorder(new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base400));
        this.subtitle = subtitle;
        return panel;
    }

    /**
     * OK saves and closes only on success, Apply saves and keeps the dialog open, and Cancel hides
     * the dialog without sending anything.
     */
    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel bp = new ButtonPanel();

        okButton = new JButton(BundleUtil.i18n("words.ok"));
        bp.add(okButton, "AFFIRMATIVE");
        okButton.addActionListener(e -> doOk());
        Later.makeDefaultButton(okButton);

        applyButton = new JButton(BundleUtil.i18n("words.apply"));
        bp.add(applyButton);
        applyButton.addActionListener(e -> doApply());

        JButton cancelButton = new JButton(BundleUtil.i18n("words.cancel"));
        bp.add(cancelButton, "CANCEL");
        cancelButton.addActionListener(e -> doCancel());

        Border paddedBorder = BorderFactory.createCompoundBorder(
                new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500),
                BorderFactory.createEmptyBorder(8, 8, 8, 8));
        bp.setBorder(paddedBorder);

        return bp;
    }


    /**
     * saveFailed is reset and set during doSave, so OK closes the dialog unless the save call
     * threw; a failed removal alone does not keep it open.
     */
    private void doOk() {
        doSave();
        if (!saveFailed) {
            doCancel();
        }
    }

    private void doApply() {
        doSave();
    }

    /**
     * Hides instead of disposing, so showEditor can reuse the instance; clearing the model and
     * property target drops unsaved edits, and the next init reloads from the gateway.
     */
    protected void doCancel() {
        // just clean up the GUI
        listPanel.getModel().clear();
        listPanel.repaint();
        propertyPanel.setTarget(null);
        propertyPanel.repaint();
        repaint();
        setVisible(false);
    }

    /**
    *  Commit any custom & property changes... do the pending removals,
     * and do any modified/new property set save ops.
    */
    private void doSave() {
        // Pushes any pending property panel edits into the current item first, so a value still
        // being typed counts as a modification.
        saveFailed = false;
        commitEdit();
        // do the deletion first
        List<GroupConfigEditItem> toRemove = ((GroupModel) listPanel.getModel()).getRemoved();
        if (!toRemove.isEmpty()) {
            removeGroups(toRemove.stream()
                    .map(GroupConfigEditItem::getConfig)
                    .map(TagGroupConfiguration::getName)
                    .collect(Collectors.toList()));
            ((GroupModel) listPanel.getModel()).clearRemoved();
        }

        // Only items flagged modified are sent; new items count only once an edit, or an import,
        // marks them modified.
        List<GroupConfigEditItem> toSave = listPanel.getItems().stream()
                .filter(ConfigListPanel.EditItem::isModified)
                .collect(Collectors.toList());
        if (!toSave.isEmpty()) {
            saveGroups(toSave);
            // markSaved runs only after a save that did not throw, so failed items stay modified
            // and a later Apply sends them again.
            if (!saveFailed) {
                toSave.forEach(GroupConfigEditItem::markSaved);
            }
        }
    }

    /**
     * Sends the names of the removed groups to the gateway's removeTagGroups call for the current
     * provider, through a privileged Designer task; errors are shown rather than rethrown.
     */
    private void removeGroups(List<String> toRemove) {
        try {
            PriviledgedDesignerTask.runTask(this,
                    () -> GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                            "TagProviderRpc.removeTagGroups", getTagProviderName(), Lists.newArrayList(toRemove)),
                    BundleUtil.i18n("TagGroupEditor.Task.Remove"),
                    "",
                    5);
        } catch (Exception e) {
            ErrorUtil.showError("Error removing Tag Groups: ", e);
        }
    }

    /**
     * Sends the TagGroupConfiguration of each given item in one saveTagGroups call; a thrown
     * exception sets saveFailed so callers skip markSaved and doOk keeps the dialog open.
     */
    private void saveGroups(List<GroupConfigEditItem> groups) {
        try {
            PriviledgedDesignerTask.runTask(this,
                    () -> GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                            "TagProviderRpc.saveTagGroups", getTagProviderName(), Lists.newArrayList(groups.stream()
                                    .map(GroupConfigEditItem::getConfig)
                                    .collect(Collectors.toList()))),
                    BundleUtil.i18n("TagGroupEditor.Task.Save"),
                    "",
                    5);
        } catch (Exception e) {
            saveFailed = true;
            ErrorUtil.showError("Error modifying Tag Groups: ", e);
        }
    }

    /**
     * Selecting pane 0 only when it is not already selected avoids resetting the slider
     * needlessly; OK is re-enabled because showCustomEditor turns it off.
     */
    protected void showPropertyEditor() {
        if (slider.getSelectedPane() != 0) {
            slider.setSelectedPane(0);
        }
        okButton.setEnabled(true);
    }

    private String getTagProviderName() {
        return providerName;
    }

    /**
     * Reuses the dialog for the same context and only sets the provider and reloads; a different
     * context disposes the old dialog first, so at most one instance stays open.
     */
    public static void showEditor(DesignerContext context, String providerName) {
        if (instance == null || instance.context != context) {
            if (instance != null) {
                instance.setVisible(false);
                instance.dispose();
            }
            instance = new TagGroupEditorPanel(context);
        }
        instance.init(providerName);
        instance.setVisible(true);
    }

    /**
     * Commits the property panel's current controller, which writes its edited values back into
     * the selected item's property set.
     */
    protected void commitEdit() {
        if (propertyPanel.getTarget() != null) {
            propertyPanel.getTarget().commitChanges();
        }
    }

    /*
    * Factory for tasks that save tag groups to a file
    * */
    private class ExportTaskFactory implements ClientFileUtilities.FileWritingTaskFactory {
        private String providerName;
        private List<String> tagGroups;
        public ExportTaskFactory(String providerName, List<String> tagGroups) {
            this.providerName = providerName;
            this.tagGroups = tagGroups;
        }

        /**
         * Called once for the chosen file; the task carries the provider name and the selected
         * group names captured when Export was pressed.
         */
        @Override
        public ClientFileUtilities.FileWritingTask createWritingTask(File file) {
            return new ExporterTask(file, this.tagGroups, this.providerName);
        }

        protected void showError(String message) {
            ErrorUtil.showError(message);
        }
    }

    /**
     * Background export task; the group data comes from the list model in memory, so unsaved edits
     * are written as they are shown.
     */
    private class ExporterTask extends ClientFileUtilities.CharFileWritingTask implements AsyncClientTask {
        DesignerContext context;

        File file;
        List<String> tagGroups;
        String providerName;

        TaskProgressUpdater progressListener;

        public ExporterTask(File file, List<String> tagGroups, String providerName) {
            this.file = file;
            this.tagGroups = tagGroups;
            this.providerName = providerName;
        }

        public String getTaskTitle() {
            return BundleUtil.get().getStringLenient("Designer.Tasks.Export.TagsGroups.Title");
        }

        public boolean canCancel() {
            return true;
        }

        /**
         * Shows an indeterminate progress note and delegates to the superclass's file-writing
         * method; errors are reported in a dialog rather than passed to the progress manager.
         */
        public void run(TaskProgressListener progressListener) throws Exception {
            this.progressListener = new TaskProgressUpdater(progressListener);
            progressListener.setIndeterminate(true);
            progressListener.setNote(BundleUtil.i18n("Designer.Tasks.Export.TagGroups.Writing"));

            try {
                super.writeToFile(file);
            } catch (Exception e) {
                ErrorUtil.showError("Error exporting tags groups.", e);
            }
        }

        /**
         * Walks the list model in display order and keeps each item whose name is in tagGroups,
         * then writes all of them as one JSON array.
         */
        public void writeToFile(Writer fw) throws IOException {
            try {
                ListModel<GroupConfigEditItem> model = listPanel.list.getModel();
                JsonArray json = new JsonArray();
                for (int i = 0; i < model.getSize(); i++) {
                    GroupConfigEditItem group = model.getElementAt(i);
                    // Names are matched exactly here, with case, against the names captured at
                    // export time, so a group renamed after Export was pressed is skipped.
                    if (tagGroups.contains(group.getName())) {
                        JsonObject element =
                                (JsonObject) TagUtilities.TAG_GSON.toJsonTree(group.getConfig().getConfig());
                        json.add(element);
                    }
                }

                String toWrite = TagUtilities.TAG_GSON.toJson(json);
                fw.write(toWrite);
            } catch (Exception e) {
                // Any failure, including a cast or serialization error, is turned into an
                // IOException so callers only need to handle one exception type.
                throw new IOException(e);
            } finally {
                // The writer is closed here on both success and failure.
                fw.close();
            }
        }
    }

    /**
     * Background import task; the collision policy chosen in the file dialog decides what happens
     * to groups whose names already exist in the list.
     */
    private class ImporterTask implements AsyncClientTask {
        private final File file;
        private final CollisionPolicy policy;

        TaskProgressUpdater progressListener;

        public ImporterTask(File file, CollisionPolicy policy) {
            this.file = file;
            this.policy = policy;
        }

        public String getTaskTitle() {
            return BundleUtil.i18n("Designer.Tasks.Import.TagGroups.Title");
        }

        public void run(TaskProgressListener progressListener) throws Exception {
            this.progressListener = new TaskProgressUpdater(progressListener);
            progressListener.setIndeterminate(true);
            progressListener.setNote(BundleUtil.i18n("Designer.Tasks.Import.TagGroups.ImportingGroups"));

            // Checked once before reading; after this point the import runs to completion.
            if (progressListener.isCanceled()) {
                return;
            }

            // The suffix test is case-sensitive: a file ending in ".csv" goes to the legacy
            // scan-class importer, and any other file, ".CSV" included, is parsed as JSON.
            if (file.getPath().endsWith(".csv")) {
                List<GroupConfigEditItem> groups = LegacyScanClassImporter.getInstance().importScanclasses(file, progressListener);
                updatePanel(groups);
            } else {
                processJsonImports();
            }
        }

        /**
         * Expects the file to hold a JSON array of serialized property sets, as written by
         * ExporterTask, and wraps each one in a new edit item.
         */
        private void processJsonImports() {
            String text = readJsonFile(file);
            // readJsonFile returns null after reporting a read error, and null also counts as
            // blank, so a failed read ends here as well.
            if (StringUtils.isBlank(text)) {
                ErrorUtil.showError(BundleUtil.i18n("Designer.Tasks.Import.TagGroups.FileError.Empty"));
                return;
            }

            JsonArray json = TagUtilities.TAG_GSON.fromJson(text, JsonArray.class);
            List<GroupConfigEditItem> importedItems = new ArrayList<>(json.size());
            for (Iterator<JsonElement> it = json.iterator(); it.hasNext();){
                JsonElement groupJson = it.next();
                // Each array element is deserialized into a PropertySet and wrapped in a
                // TagGroupConfiguration; an element that is not a valid property set throws out of
                // run.
                PropertySet groupConfig = TagUtilities.TAG_GSON.fromJson(groupJson, PropertySet.class);
                importedItems.add(new GroupConfigEditItem(new TagGroupConfiguration(groupConfig)));
            }

            updatePanel(importedItems);
        }

        /**
         * Merges imported items into the list, matching names case-insensitively against the
         * groups already shown, and changes nothing in the gateway until the user saves.
         */
        private void updatePanel(List<GroupConfigEditItem> importedItems) {
            GroupModel model = (GroupModel) listPanel.list.getModel();
            Map<String, GroupConfigEditItem> existingGroups = new HashMap<>(model.getSize());
            List<GroupConfigEditItem> toAdd = new ArrayList<>();
            List<GroupConfigEditItem> toRemove = new ArrayList<>();

            // When the model is empty, getSize reports 1 for the sentinel row, so this guard keeps
            // the sentinel from being cast to an edit item.
            if (!model.isEmpty()) {
                for (int i = 0; i < model.getSize(); i++) {
                    GroupConfigEditItem existing = (GroupConfigEditItem) model.getElementAt(i);
                    existingGroups.put(existing.getName().toLowerCase(), existing);
                }
            }
            // Example: the list holds "Default" and the import holds "default" and "Fast".
            // "default" collides, so Abort stops everything, Ignore skips only it, and Overwrite
            // replaces it; "Fast" is added as new under Ignore and Overwrite.
            for (GroupConfigEditItem editItem : importedItems) {
                String groupName = editItem.getName().toLowerCase();
                boolean isNew = !existingGroups.containsKey(groupName);
                if (!isNew) {
                    // Returns before updateConfigs runs, so with Abort a single collision discards
                    // the whole import, including any non-colliding groups.
                    if (CollisionPolicy.Abort == policy) {
                        ErrorUtil.showError(String.format(
                                "Tag group '%s' already exists, and 'abort' collision policy was specified.",
                                groupName));
                        return;
                    } else if (CollisionPolicy.Overwrite == policy) {
                        editItem.markModified();
                        // keep the existing group's exact name so the import replaces it
                        editItem.getConfig().getConfig().set(CommonTagGroupProperties.Name, existingGroups.get(groupName).getName());
                        toAdd.add(editItem);
                        toRemove.add(existingGroups.get(groupName));
                    }
                } else {
                    // Flagging the item as new lets refresh keep it and stops model.remove from
                    // queuing a gateway deletion for a group the gateway never had.
                    editItem.isNew = true;
                    toAdd.add(editItem);
                }
            }
            ((GroupListPanel) listPanel).updateConfigs(toRemove, toAdd);
        }

        /**
         * Reads the whole file as UTF-8 text; on failure it shows an error and returns null
         * instead of throwing.
         */
        private String readJsonFile(File file) {
            try {
                return new String(Files.readAllBytes(Paths.get(file.getPath())), StandardCharsets.UTF_8);
            } catch (Exception e) {
                ErrorUtil.showError(BundleUtil.i18n("Designer.Tasks.Import.TagGroups.FileError", e));
            }
            return null;
        }

        public boolean canCancel() {
            return true;
        }
    }

    /**
     * List panel that adds a header, refresh, import and export actions, and wires list selection
     * to the property panel.
     */
    private class GroupListPanel extends ConfigListPanel<GroupConfigEditItem> {
        GroupListPanel() {
            super(new GroupModel());
        }

        @Override
        public void init() {
            add(HeaderLabel.forKey("TagGroupEditor.ListTitle"), "wrap 4px");
            super.init();
            // The renderer is set after super.init, which is where the list is set up in this
            // class's use of it.
            list.setCellRenderer(new GroupRenderer());
        }

        @Override
        protected void initToolBar() {
            super.initToolBar();

            // Reloading replaces every unsaved change to existing groups and forgets queued
            // deletions; only new items survive.
            Action refresh = new BaseAction("Actions.Refresh", JideToolbarButton.REFRESH_ICON) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    model.refresh();
                }
            };

            Action importGroups = new BaseAction("Actions.Import", JideToolbarButton.IMPORT_ICON) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // can select json and csv
                    JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.FILES_ONLY,
                            "Tag Group Export File", new String[] {"JSON", "CSV"});
                    // Offers Abort, Ignore and Overwrite, with Abort preselected, so an import
                    // does not change existing groups unless the user chooses to.
                    CollisionPolicy[] policies = new CollisionPolicy[] {
                            CollisionPolicy.Abort,
                            CollisionPolicy.Ignore,
                            CollisionPolicy.Overwrite
                    };
                    JComboBox<CollisionPolicy> policyBox = new JComboBox<>(policies);
                    policyBox.setToolTipText(BundleUtil.i18n("Designer.Tasks.ImportTag.CollisionPolicy.Descr"));
                    policyBox.setSelectedItem(CollisionPolicy.Abort);

                    addPolicyBox(policyBox, chooser);

                    // The policy box sits in the chooser's accessory area, and its selection is
                    // read only after the dialog closes.
                    int ret = chooser.showOpenDialog(TagGroupEditorPanel.this);

                    String filePath = null;
                    if (ret == JFileChooser.APPROVE_OPTION) {
                        filePath = chooser.getSelectedFile().getPath();
                    }

                    if (filePath != null) {
                        File file = new File(filePath);
                        // A missing or unreadable file is reported here, before a background task
                        // is started.
                        if (file.exists() && file.canRead()) {
                            ClientProgressManager.getInstance().runTask(new ImporterTask(file,
                                    (CollisionPolicy) policyBox.getSelectedItem()));
                        } else {
                            ErrorUtil.showError(BundleUtil.i18n("exceptions.CannotReadFile"));
                        }
                    }
                }
            };

            // Exports the selected groups to a JSON file named tag-groups.json by default; an
            // empty selection is reported and nothing is written.
            Action exportGroups = new BaseAction("Actions.Export", JideToolbarButton.EXPORT_ICON) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    List<GroupConfigEditItem> selected = listPanel.getList().getSelectedValuesList();
                    if (selected.isEmpty()) {
                        ErrorUtil.showError("No selected tag groups");
                        return;
                    }
                    List<String> groups = selected.stream()
                            .map(ConfigListPanel.EditItem::getName)
                            .collect(Collectors.toList());
                    FileUtil.saveToFile(TagGroupEditorPanel.this,
                            "tag-groups.json",
                            "json",
                            "JSON",
                            new ExportTaskFactory(getTagProviderName(), groups));
                }
            };

            toolbar.addSeparator();
            toolbar.addAction(refresh);
            toolbar.addSeparator();
            toolbar.addAction(importGroups);
            toolbar.addAction(exportGroups);
        }

        @Override
        protected void updateListSelection(GroupConfigEditItem item) {
            // Stops cell editing and commits the current controller before switching, so pending
            // edits land in the previously selected item rather than being lost or applied to the
            // new one.
            propertyPanel.stopCellEditing();
            commitEdit();
            if (item == null) {
                propertyPanel.clear();
            } else {
                // Each selection builds a new controller over the item's own PropertySet together
                // with the provider's property model, so edits write straight into that item's
                // config.
                PropertyConfigurationController newConfigController =
                        new PropertyConfigurationController(new PropertySetConfig(item.getConfig().getConfig()),
                                model.getConfigModel());
                // need to always set this because configController is always changing if item is selected
                propertyPanel.setTarget(newConfigController);
            }

            // Updated after the commit so that edits made during the commit still mark the
            // previous item.
            currentItem = item;
        }

        /**
         * Asks NameUtil for the next free name, based on the localized new-group name; the
         * predicate reports a candidate as taken when any listed group has it, ignoring case.
         */
        @Override
        protected GroupConfigEditItem createNewConfig() {
            String newName =
                    NameUtil.nextName(BundleUtil.i18n("TagGroupEditor.NewTagGroup.Name"), value -> getItems().stream()
                            .anyMatch(g -> StringUtils.equalsIgnoreCase(value, g.getName())));
            GroupConfigEditItem item = new GroupConfigEditItem(newName);
            return item;
        }

        /**
         * Clears selection first so no stale item stays selected, then removes before adding; each
         * add sorts the list again through refreshDisplay.
         */
        protected void updateConfigs(List<GroupConfigEditItem> toDelete, List<GroupConfigEditItem> newConfigs) {
            list.clearSelection();
            model.remove(toDelete);
            for (GroupConfigEditItem item : newConfigs) {
                model.add(item);
            }
            updateButtonStates();
        }

        /**
         * Puts the collision policy combo box beside the file list as the chooser's accessory.
         */
        private void addPolicyBox(JComboBox<CollisionPolicy> policyBox, JFileChooser chooser) {
            JPanel panel = new JPanel(new MigLayout());
            panel.add(new JLabel(BundleUtil.i18n("Designer.Tasks.Import.TagGroups.CollisionPolicy")), "wrap");
            panel.add(policyBox, "wrap");
            chooser.setAccessory(panel);
        }

        /**
         * Stops the property panel's cell editing before the base class adds the new item.
         */
        @Override
        protected void addNewConfig() {
            propertyPanel.stopCellEditing();
            super.addNewConfig();
        }
    }

    /**
     * Holds the shown items in display, the removed items that existed in the gateway in toRemove,
     * and the provider's property model for building controllers.
     */
    private class GroupModel extends ConfigListPanel.Model<GroupConfigEditItem> {
        List<GroupConfigEditItem> display = Lists.newArrayList();
        /**
         * Only items that are not new land here, and doSave sends these names to the gateway and
         * then clears the list.
         */
        List<GroupConfigEditItem> toRemove = Lists.newArrayList();
        /**
         * Null until a refresh succeeds; controllers built before then receive null as their
         * property model.
         */
        ConfigurationPropertyModel configModel = null;
        AlphanumComparator comp = new AlphanumComparator();

        @Override
        public ConfigurationPropertyModel getConfigModel() {
            return configModel;
        }

        @Override
        public void add(GroupConfigEditItem item) {
            display.add(item);
            refreshDisplay();
        }

        /**
         * Starts both gateway requests and waits for both together for up to CF_TIMEOUT_SEC
         * seconds; on failure or timeout the list and pending removals stay as they were.
         */
        @Override
        public void refresh() {
            String prov = getTagProviderName();
            CompletableFuture<List<TagGroupConfiguration>> tgc = context.getTagManager().getTagGroupsAsync(prov);
            CompletableFuture<ConfigurationPropertyModel> tgm = context.getTagManager().
                    getTagGroupConfigModelAsync(prov);
            try {
                CompletableFuture.allOf(tgc, tgm)
                        .get(CF_TIMEOUT_SEC, TimeUnit.SECONDS);
                // Pending removals are dropped because the gateway list is about to replace every
                // item that is not new.
                toRemove.clear();
                // only keep new ones if we are refreshing, otherwise display only what is in the gateway.
                display = display.stream()
                        .filter(ConfigListPanel.EditItem::isNew)
                        .collect(Collectors.toList());
                display.addAll(tgc.get().stream()
                        .map(GroupConfigEditItem::new)
                        .collect(Collectors.toList()));
                configModel = tgm.get();
                refreshDisplay();
            } catch (Exception e) {
                ErrorUtil.showError("Error retrieving tag groups.", e);
            }
        }

        /**
         * Sorts the items and tells the list they were all replaced, then restores the earlier
         * selection when that item is still present.
         */
        void refreshDisplay() {

            // TODO this method is clunky. rework how the deletion of edititems works if needed.
            ConfigListPanel.EditItem selected = listPanel.getList().getSelectedValue();

            // Size is taken before sorting, so the removal event covers the rows that were shown
            // before this call.
            int size = display.size();
            listPanel.getList().clearSelection();
            this.fireIntervalRemoved(this, 0, size);
            // Case-insensitive alphanumeric order: "Group2" sorts before "Group10", and "alpha"
            // before "Beta".
            display.sort((g1, g2) -> comp.compare(g1.getName().toLowerCase(), g2.getName().toLowerCase()));
            this.fireIntervalAdded(this, 0, display.size());

            listPanel.getList().setSelectedValue(selected, true);
        }

        /**
         * Items not in display are ignored; removed new items are only dropped, while existing
         * ones are queued so doSave deletes them in the gateway.
         */
        @Override
        public void remove(List<GroupConfigEditItem> sel) {
            for (GroupConfigEditItem n : sel) {
                if (display.contains(n)) {
                    display.remove(n);
                    if (!n.isNew()) {
                        toRemove.add(n);
                    }
                }
            }
            refreshDisplay();
        }

        /**
         * Does not touch toRemove; doCancel uses this to empty the view before hiding.
         */
        @Override
        public void clear() {
            listPanel.getList().clearSelection();
            listPanel.repaint();
            display.clear();
            refreshDisplay();
        }

        /**
         * Reports one row when empty so the list can show the sentinel entry that the renderer
         * draws as the new-group row.
         */
        @Override
        public int getSize() {
            return display.isEmpty() ? 1 : display.size();
        }

        @Override
        public boolean isEmpty() {
            return display.isEmpty();
        }

        /**
         * Index 0 of an empty model returns the sentinel, and any other index reads display
         * directly.
         */
        @Override
        public Object getElementAt(int index) {
            return display.isEmpty() && index == 0 ? ConfigListPanel.SENTINEL : display.get(index);
        }

        /**
         * Returns the live list rather than a copy, so doSave must call clearRemoved after using
         * it.
         */
        public List<GroupConfigEditItem> getRemoved() {
            return toRemove;
        }

        public void clearRemoved() {
            toRemove.clear();
        }
    }

    private class GroupRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            // The sentinel row shows the localized new-group name with "..." and an add icon; real
            // rows show the item's name.
            String val = ConfigListPanel.isSentinel(value) ?
                    BundleUtil.i18n("TagGroupEditor.NewTagGroup.Name") + "..." :
                    ((GroupConfigEditItem) value).getName();
            JLabel c = (JLabel) super.getListCellRendererComponent(list, val, index, isSelected, cellHasFocus);

            if (!ConfigListPanel.isSentinel(value)) {
                c.setText(val);
                c.setFont(UIManager.getFont("Label.font").deriveFont(Font.PLAIN, 11));
            } else {
                c.setText(val);
                c.setIcon(IconUtil.scaleIcon(VectorIcons.get("add"), 12, 1.0F));
            }
            Border paddedBorder = BorderFactory.createCompoundBorder(
                    new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500),
                    BorderFactory.createEmptyBorder(4, 4, 4, 4));
            c.setBorder(paddedBorder);
            return c;
        }
    }

    /**
     * Property editor for the selected group; it routes custom editors to the slider's second pane
     * and marks the current item modified on each change.
     */
    protected class TagGroupPropertyPanel extends ConfigPropertyEditPanel<PropertyConfigurationController> {
        TagGroupPropertyPanel(DesignerContext context) {
            super(context, false);
        }

        @Override
        protected void showCustomEditor(
                Property<?> property,
                CustomPropertyEditor editor
        ) {
            // Cancels the inline edit before switching, then disables OK so the dialog cannot be
            // saved while a custom editor holds uncommitted input.
            cancelEdit();
            customEditorPanel.setEditor(editor, property);
            slider.setSelectedPane(1);
            okButton.setEnabled(false);
        }

        @Override
        public void onPropertyChanged(Property<?> prop) {
            // The base handling runs first, then the current item is marked so doSave will send
            // it.
            super.onPropertyChanged(prop);
            if (currentItem != null) {
                currentItem.markModified();
            }

            // A name change can change the item's place in the sorted list, so the list is sorted
            // again; refreshDisplay keeps the selection.
            if (CommonTagGroupProperties.Name.equals(prop)) {
                GroupModel listModel = (GroupModel) listPanel.getModel();
                listModel.refreshDisplay();
            }
        }
    }

    /**
     * Second slider pane that hosts one custom property editor at a time, with a button that
     * commits it and returns to the property list.
     */
    private class CustomEditorPanel extends JPanel {
        JPanel editorHolder;
        CustomPropertyEditor currentEditor = null;
        Property<?> currentProperty = null;

        CustomEditorPanel() {
            super(new MigLayout("ins 0, fill"));

            add(new JButton(new AbstractAction((BundleUtil.i18n("TagEditor.CustomEditor.applyChanges"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    commitAndClose();
                }
            }), "gaptop 10, gapright 10, alignx right, wrap");

            editorHolder = new JPanel(new BorderLayout());
            editorHolder.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            add(editorHolder, "push, grow");
        }

        /**
         * Replaces any previous editor and initializes the new one with the property panel's
         * current controller, so the editor works on the selected item's config.
         */
        void setEditor(CustomPropertyEditor editor, Property<?> property) {
            currentEditor = editor;
            currentProperty = property;
            editorHolder.removeAll();
            editorHolder.add(editor, BorderLayout.CENTER);
            editor.initialize(propertyPanel.getTarget(), property);
            editorHolder.revalidate();
        }

        /**
         * Calls this panel's own commitEdit, not the dialog's, and then shows the property pane
         * again, which re-enables OK.
         */
        void commitAndClose() {
            commitEdit();
            showPropertyEditor();
        }

        public void commitEdit() {
            if (currentEditor != null) {
                try {
                    // The editor's commit reports whether it changed anything; only a true result
                    // marks the current item modified, so unchanged values are not saved.
                    if (currentEditor.commit(propertyPanel.getTarget(), currentProperty)) {
                        if (currentItem != null) {
                            currentItem.markModified();
                        }
                    }
                } catch (Exception e) {
                    ErrorUtil.showError("Error committing edit value.", e);
                }
                // The editor is released even when commit throws, so a second commit does not
                // reuse a failed editor.
                currentEditor = null;
            }
        }
    }
}
