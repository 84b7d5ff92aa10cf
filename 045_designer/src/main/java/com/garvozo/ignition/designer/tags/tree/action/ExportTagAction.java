/*
 * Exports selected tags to a file the user picks. actionPerformed requires every selected node to
 * share one parent folder. It then chooses client mode if any path's source is client (XML only,
 * default name client-tags.xml), otherwise gateway mode (JSON or XML, default tags.json). It
 * passes an ExportTaskFactory to FileUtil.saveToFile. The factory turns the chosen file into a
 * TagExporterTask whose export function either serializes client tags locally or fetches export
 * text from the gateway and writes it out.
 */
package com.garvozo.ignition.designer.tags.tree.action;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.client.sqltags.impl.SubManagerAdapter;
import com.garvozo.ignition.client.tags.model.ClientTagProvider;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.TagProviderNode;
import com.garvozo.ignition.client.tags.tree.node.TagTreeNode;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.functional.FragileConsumer;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.sqltags.importexport.ClientTagExporter;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.util.FileUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FilenameUtils;

public class ExportTagAction extends TagTreeAction {

    public static final String VALUE_COMMAND = "export-tags-command";

    /**
     * File-writing task that wraps one export function. The function receives the open writer and
     * does all the formatting, so the same task class serves both client and gateway exports.
     */
    private static class TagExporterTask extends ClientFileUtilities.CharFileWritingTask implements AsyncClientTask {

        private File file;
        private final FragileConsumer<Writer, Exception> exportFunction;

        TagExporterTask(File file, FragileConsumer<Writer, Exception> exportFunction) {
            this.file = file;
            this.exportFunction = exportFunction;
        }

        @Override
        public String getTaskTitle() {
            return BundleUtil.i18n("Designer.Tasks.Export.Tags.Title");
        }

        @Override
        public boolean canCancel() {
            return true;
        }

        @Override
        public void run(TaskProgressListener progressListener) throws Exception {
            progressListener.setIndeterminate(true);
            progressListener.setNote(BundleUtil.i18n("Designer.Tasks.Export.Tags.WritingTags"));

            // Failures are shown to the user here and not rethrown, so the progress task ends
            // normally even when the export fails.
            try {
                writeToFile(file);
            } catch (Exception e) {
                ErrorUtil.showError("Error exporting tags.", e);
            }
        }

        @Override
        public void writeToFile(Writer fw) throws IOException {
            // The try-with-resources closes the passed writer once the export function returns or
            // fails. Any exception from the function is rewrapped as an IOException to fit this
            // method's signature.
            try {
                try (Writer writer = fw) {
                    exportFunction.accept(fw);
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Holds the selected paths and the export mode for one export; createWritingTask receives the
     * file the user chose.
     */
    protected static class ExportTaskFactory implements ClientFileUtilities.FileWritingTaskFactory {
        private List<TagPath> tagPaths;
        private DesignerContext context;
        private final boolean clientTagExport;

        public ExportTaskFactory(DesignerContext context, List<TagPath> tagPaths, boolean clientTagExport) {
            this.tagPaths = tagPaths;
            this.context = context;
            this.clientTagExport = clientTagExport;
        }

        @Override
        public ClientFileUtilities.FileWritingTask createWritingTask(File file) {

            // In client mode, each path is resolved to its Tag here, when the task is created, so
            // the written file reflects the tags captured at that moment rather than when the
            // writer runs.
            if (clientTagExport) {
                ClientTagProvider clientProvider = context.getTagManager().getClientTagProvider("client");
                // Only a SubManagerAdapter exposes the ClientSubManager that holds client tags.
                // Any other provider type shows an error and returns null instead of a task.
                if (clientProvider instanceof SubManagerAdapter) {
                    ClientSubManager client = ((SubManagerAdapter) clientProvider).getTarget();

                    List<Tag> clientTags = tagPaths.stream().map(client::getTag).collect(Collectors.toList());
                    // The exporter gets no progress listener here, only the writer.
                    return new TagExporterTask(file, writer -> new ClientTagExporter().exportTags(clientTags, writer, null, null));
                } else {
                    ErrorUtil.showError("No 'Client' provider found");
                    return null;
                }
            } else {
                // Gateway mode picks the format from the chosen file's extension, ignoring case:
                // tags.XML gives xml, while tags.json, tags.txt or a name with no extension all
                // give json.
                String extension = FilenameUtils.getExtension(file.getAbsolutePath());
                String exportType;
                String exe = extension.toLowerCase();
                if ("xml".equals(exe)) {
                    exportType = "xml";
                } else {
                    exportType = "json";
                }

                return new TagExporterTask(file, writer -> {
                    // The RPC is made inside the export function, so it runs when the task writes,
                    // not when the factory builds the task. The returned String is the whole
                    // export and is written as is.
                    String exportedTags = (String) GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.getTagExport",
                        (Serializable) tagPaths,
                        true,
                        exportType);
                    writer.write(exportedTags);
                });
            }
        }

        protected void showError(String message) {
            ErrorUtil.showError(message);
        }
    }


    public ExportTagAction(DesignerContext context, JTree tree) {
        super(
                context,
                BundleUtil.i18n("words.export"),
                VectorIcons.get("export")
        );

        putValue(Action.ACTION_COMMAND_KEY, VALUE_COMMAND);

        String desc = "Exports the selected tags";
        putValue(Action.SHORT_DESCRIPTION, desc);
        putValue(Action.LONG_DESCRIPTION, desc);

        setEnabled(false);
        setTree(tree);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // With nothing selected there is no dialog and no export.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }

        List<BrowseTreeNode> copy = Lists.newArrayList(nodes);
        // Every selected node must sit directly in the same folder as the first one. For
        // Motors/Speed and Motors/Temp, both parents are Motors and the export goes ahead; adding
        // Pumps/Flow stops it with an error.
        TagPath parentPath = copy.get(0).getTagPath().getParentPath();

        boolean foundDifferentParent = false;
        for (BrowseTreeNode node : copy) {
            if (!node.getTagPath().getParentPath().equals(parentPath)) {
                foundDifferentParent = true;
                break;
            }
        }

        if (foundDifferentParent) {
            ErrorUtil.showError(BundleUtil.i18n("Designer.Tasks.Export.Tags.MultiSelectionError"));
            return;
        }

        // The paths come from the base class's selection helper, not from the copy checked above.
        List<TagPath> tagPaths = getSelectedTagPaths();

        try {
            // A single client path is enough to switch the whole export to client mode.
            boolean clientExport = tagPaths.stream().anyMatch(path -> path.getSource().equals("client"));

            final String filename;
            final String forcedDefaultExtension;
            final String extensionList;
            final String description;
            // Client exports are limited to XML, while gateway exports offer JSON and XML with
            // JSON as the forced default.
            if (clientExport) {
                filename = "client-tags.xml";
                forcedDefaultExtension = "xml";
                extensionList = "xml";
                description = "Tag XML";
            } else {
                filename = "tags.json";
                forcedDefaultExtension = "json";
                extensionList = "json,xml";
                description = "Tag JSON or XML";
            }

            // The dialog is parented to the window holding the tree. The info message appears only
            // when saveToFile reports true.
            boolean writeSuccess = FileUtil.saveToFile(
                SwingUtilities.getAncestorOfClass(Window.class, tree),
                filename,
                extensionList,
                forcedDefaultExtension,
                description,
                new ExportTaskFactory(context, tagPaths, clientExport)
            );

            if (writeSuccess) {
                ErrorUtil.showInfo("Tag export finished.", "Export Finished");
            }
        } catch (Exception ex) {
            ErrorUtil.showError(ex);
        }
    }

    @Override
    protected boolean shouldBeEnabled(BrowseTreeNode node) {
        // Enabled only on tag nodes whose provider grants create rights and already has at least
        // one child, so an empty provider offers no export.
        if (node instanceof TagTreeNode) {
            TagProviderNode providerNode = findProvider(node);
            return providerNode != null && providerNode.getEditRights().canCreate() && providerNode.getChildCount() > 0;
        } else {
            return false;
        }

    }

    @Override
    protected int maxSelectionCount() {
        // Any number of nodes may be selected; the same-parent rule in actionPerformed decides
        // what actually exports.
        return Integer.MAX_VALUE;
    }
}
