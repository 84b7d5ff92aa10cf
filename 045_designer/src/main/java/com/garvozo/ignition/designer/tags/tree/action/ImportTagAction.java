/*
 * Imports tags from a JSON, XML or CSV file into the folder at or above the selected node.
 * handleImport works out the target folder and shows a file chooser with a collision-policy box as
 * its accessory. For a readable file, it runs a TagImportTask through the progress manager. The
 * task reads the whole file as text and picks the format from the extension. It then either parses
 * and adds the tags locally when the target's source is client, or sends the raw text to the
 * gateway and reports any bad quality codes it returns.
 */
package com.garvozo.ignition.designer.tags.tree.action;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.client.sqltags.impl.SubManagerAdapter;
import com.garvozo.ignition.client.tags.model.ClientTagProvider;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.InfoNode;
import com.garvozo.ignition.client.tags.tree.node.TagProviderNode;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.importexport.AbstractTagImporter;
import com.garvozo.ignition.common.sqltags.importexport.TagXMLImporter;
import com.garvozo.ignition.common.sqltags.importexport.csv.TagCSVImporter;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.util.TagUtilities;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class ImportTagAction extends TagTreeAction {
    /**
     * Logger shared by every import; each task's constructor logs its target path at debug level.
     */
    private static final LoggerEx log = LoggerEx.newBuilder().build("Tags.Importer");

    public ImportTagAction(DesignerContext context, JTree tree) {
        super(
            context,
            BundleUtil.i18n("Actions.ImportTag.Name"),
            VectorIcons.get("import")
        );

        putValue(Action.SHORT_DESCRIPTION,BundleUtil.i18n("Actions.ImportTag.Name"));
        setEnabled(false);
        setTree(tree);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only one node is expected here, matching maxSelectionCount.
        BrowseTreeNode node = getNode();
        handleImport(node);
    }

    protected void handleImport(BrowseTreeNode node) {
        // A missing node, or a node without a tag path, ends the import silently.
        TagPath path = node == null ? null : node.getTagPath();
        if (path == null) {
            return;
        }

        // Only InfoNode selections open the chooser; other node types do nothing.
        if (node instanceof InfoNode) {
            final NodeBrowseInfo info = node.getInfo();
            // Importing onto a tag targets its folder: selecting Motors/Speed, a non-folder, makes
            // Motors the target. Folders, and nodes without browse info, keep their own path.
            if (info != null && info.getObjectType() != TagObjectType.Folder) {
               path = path.getParentPath();
           }
            JFileChooser chooser = ClientFileUtilities.getChooser(
                JFileChooser.FILES_ONLY,
                "Tag Export File",
                new String[]{"JSON", "XML","CSV"});

            JComboBox<CollisionPolicy> policyBox = new JComboBox<>(CollisionPolicy.values());
            policyBox.setToolTipText(BundleUtil.i18n("Designer.Tasks.ImportTag.CollisionPolicy.Descr"));
            // Abort is preselected. The chosen value is read only after the dialog closes and is
            // fixed into the task.
            policyBox.setSelectedItem(CollisionPolicy.Abort);

            addPolicyBox(policyBox, chooser);

            // The dialog blocks until it is closed. On cancel, filePath stays null and nothing
            // happens.
            int ret = chooser.showOpenDialog(tree);
            String filePath = null;

            if (ret == JFileChooser.APPROVE_OPTION) {
                filePath = chooser.getSelectedFile().getPath();
            }

            if (filePath != null) {
                File file = new File(filePath);

                // Existence and readability are checked before the background task starts, so a
                // bad choice fails at once with a message.
                if (file.exists() && file.canRead()) {
                    ClientProgressManager.getInstance().runTask(new TagImportTask(file, path,
                                                                                  (CollisionPolicy)policyBox.getSelectedItem()));
                } else {
                    ErrorUtil.showError(BundleUtil.i18n("exceptions.CannotReadFile"));
                }
            }
        }
    }

    /**
     * Places a label and the policy box as the chooser's accessory, each on its own row through
     * the wrap constraint.
     */
    private static void addPolicyBox(JComboBox<CollisionPolicy> policyBox, JFileChooser chooser) {
        JPanel panel = new JPanel(new MigLayout());
        panel.add(new JLabel(BundleUtil.i18n("Designer.Tasks.ImportTag.CollisionPolicy")), "wrap");
        panel.add(policyBox, "wrap");
        chooser.setAccessory(panel);
    }

    @Override
    protected boolean shouldBeEnabled(BrowseTreeNode node) {
        TagProviderNode provider = findProvider(node);
        // Create rights on the provider decide enablement, so tag nodes qualify too; handleImport
        // redirects them to their folder.
        return provider != null && provider.getTagProviderMeta().getEditRights().canCreate();
    }

    @Override
    protected int maxSelectionCount() {
        // A single node, because the import needs exactly one target folder.
        return 1;
    }

    private class TagImportTask implements AsyncClientTask {
        private final File file;
        private final CollisionPolicy policy;
        /**
         * Target folder for every imported tag; it is never null after construction.
         */
        TagPath selectedPath;
        TaskProgressUpdater progressUpdater;

        TagImportTask(File file, TagPath selectedPath, CollisionPolicy policy) {
            this.file = file;
            // A null target becomes the empty path. The log line below prints the argument as
            // passed, so it can read null.
            this.selectedPath = selectedPath == null ? new BasicTagPath("") : selectedPath;
            this.policy = policy;
            log.debugf("Starting import of tags under selected path '%s'", selectedPath);
        }

        @Override
        public String getTaskTitle() {
            return BundleUtil.i18n("Designer.Tasks.TagImport.Title");
        }

        @Override
        public void run(TaskProgressListener progressListener) throws Exception {

            progressUpdater = new TaskProgressUpdater(progressListener);
            progressUpdater.setIndeterminate(true);
            progressUpdater.setNote(BundleUtil.i18n("Designer.Tasks.ImportTag.ReadingTags"));

            // readFile returns null after showing its own error, and isNotBlank rejects null,
            // empty and whitespace-only text alike. So a failed read or an empty file ends the
            // task quietly.
            String text = readFile(file);
            if (StringUtils.isNotBlank(text) && !progressListener.isCanceled()) {
                ImportType importType = ImportType.fromString(file);
                // Routing depends only on the target's source: client targets are handled in this
                // process, and all others go to the gateway.
                if (selectedPath.getSource().equals("client")) {
                    importClientTags(progressUpdater, text, importType);
                } else {
                    sendToGateway(progressUpdater, text, importType);
                }
            }
        }

        private void importClientTags(TaskProgressUpdater progressListener, String text, ImportType importType) throws Exception {

            AbstractTagImporter importer;
            // Every non-CSV type, JSON included, is parsed by TagXMLImporter switched into client
            // mode.
            if (importType.equals(ImportType.CSV)) {
                // The CSV importer is switched to client tag mode through an anonymous subclass
                importer = new TagCSVImporter(selectedPath) {
                    @Override
                    protected boolean isClientTagImporter() {
                        return true;
                    }
                };
            } else {
                importer = new TagXMLImporter(selectedPath);
                ((TagXMLImporter) importer).setIsClientTagImporter(true);
            }

            // The whole text is parsed into configurations before any tag is added.
            List<TagConfiguration> tagConfigurations = importer.importFromString(text, progressListener);

            ClientTagProvider clientProvider = context.getTagManager().getClientTagProvider("client");

            // If the client provider is not a SubManagerAdapter, the parsed configurations are
            // discarded and nothing is added.
            if (clientProvider instanceof SubManagerAdapter) {
                ClientSubManager client = ((SubManagerAdapter) clientProvider).getTarget();
                // Tags are added in path order, not in file order.
                tagConfigurations.sort(Comparator.comparing(TagConfiguration::getPath));

                for (TagConfiguration c : tagConfigurations) {
                    TagDefinition def = TagUtilities.buildClientTag(c);
                    TagPath finalPath = TagUtilities.buildClientTagPath(client, c, selectedPath);
                    // Tags are added one call at a time with the chosen collision policy, and
                    // progress advances once per tag. If a call fails partway, the tags added
                    // before it stay in place.
                    client.addTags(finalPath, List.of(def), policy);
                    progressListener.increment();
                }
            }
        }

        private void sendToGateway(TaskProgressListener progress, String importText, ImportType importType) {
            try {
                // The format is sent by enum name (XML, CSV or JSON). The wait is capped at 45000
                // ms, that is 45 seconds; a timeout, like any other failure here, ends in the
                // error dialog below.
                List<QualityCode> qcList = getTagManager().importTagsAsync(selectedPath, importText,
                                                                           importType.name(), policy)
                                                          .get(45000L, TimeUnit.MILLISECONDS);
                // If the user cancelled during the wait, the returned codes are ignored.
                if (!progress.isCanceled()) {
                    StringBuilder badCodes = new StringBuilder();
                    // Each non-good code is listed on its own line; good codes are not reported,
                    // and an all-good result shows nothing.
                    for (QualityCode qc : qcList) {
                        if (qc.isNotGood()) {
                            badCodes.append(qc);
                            badCodes.append("\n");
                        }
                    }
                    if (badCodes.length() > 0) {
                        ErrorUtil.showError("Tag errors occurred during tag import\n" + badCodes);
                    }
                }
            } catch (Exception e) {
                ErrorUtil.showError(e);
            }
        }

        String readFile(File file) {
            try {
                // Files.readString decodes as UTF-8. A file it cannot decode throws, which lands
                // in the catch below and yields null.
                return Files.readString(file.toPath());
            } catch (Exception e) {
                ErrorUtil.showError(BundleUtil.i18n("Designer.Tasks.ImportTag.FileError"), e);
            }

            return null;
        }

        @Override
        public boolean canCancel() {
            return true;
        }
    }

    private enum ImportType {
        XML, CSV, JSON;

        /**
         * The extension is lowercased, so Tags.CSV maps to CSV. Anything other than xml or csv,
         * including no extension, maps to JSON.
         */
        private static ImportType fromString(File file) {
            String extension = FilenameUtils.getExtension(file.getPath()).toLowerCase();
            if (extension.equals("xml")) {
                return XML;
            } else if (extension.equals("csv")) {
                return CSV;
            } else {
                return JSON;
            }
        }
    }
}
