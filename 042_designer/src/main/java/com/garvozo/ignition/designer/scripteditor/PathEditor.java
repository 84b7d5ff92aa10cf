/*
 * Provides a Swing panel for editing the triggers of a TagChangeScript. It has three checkboxes
 * for value, quality and timestamp changes and a text area that holds one tag path per line.
 * setScript copies a script's paths and change types into the controls, and saveChanges writes the
 * controls back into the script, so edits stay only in the widgets until saveChanges runs. A
 * vertical toolbar offers an insert-tag action and a diagnostics action; the diagnostics parse
 * each line, read the paths through the TagManager and report each one as good, warning or error
 * through a callback. Path lists dragged from a tag tree can also be dropped onto the text area.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.InlineTipLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.TagChangeScript;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.FilteredTagChangeListener.TagChangeType;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.designer.gui.AbstractDiagnosticAction;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.dialog.InsertTagAction;
import com.garvozo.ignition.designer.tags.tree.TagBrowserTree;
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.swing.JideButton;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class PathEditor extends JPanel {

    /**
     * Supplies the TagManager for diagnostics and the context for the tag-tree builders.
     */
    DesignerContext context;
    /**
     * These start selected and are reset to selected whenever no script is shown; otherwise they
     * mirror the script's change-type set.
     */
    JCheckBox valueChange, qualityChange, timestampChange;
    JTextArea pathsTextArea;

    InsertTagAction insertTag;
    Diagnostics checkTags;
    /**
     * The script currently shown; null means nothing is being edited and every input is disabled.
     */
    TagChangeScript script;

    /**
     * Set to true only while setScript fills the controls, and cleared in a finally block so an
     * exception while filling cannot leave it set.
     */
    boolean lockout = false;

    public PathEditor(DesignerContext context, boolean showFullTagTree) {
        super(new MigLayout("fill, ins 0"));
        this.context = context;

        valueChange = new JCheckBox(BundleUtil.i18n("TagChangeEditor.Fields.Triggers.Value"), true);
        qualityChange = new JCheckBox(BundleUtil.i18n("TagChangeEditor.Fields.Triggers.Quality"), true);
        timestampChange = new JCheckBox(BundleUtil.i18n("TagChangeEditor.Fields.Triggers.Timestamp"), true);

        pathsTextArea = new JTextArea();
        pathsTextArea.setLineWrap(false);

        // With showFullTagTree the insert action is built from the context alone; otherwise it is
        // given gatewayTagsTree as a supplier, so it browses a tree without the client and system
        // providers.
        if (showFullTagTree) {
            insertTag = new InsertTagAction(context, TextlikeComponent.of(pathsTextArea));
        } else {
            insertTag = new InsertTagAction(
                TextlikeComponent.of(pathsTextArea),
                null,
                this::gatewayTagsTree
            );
        }
        JideButton insertTagButton = new JideButton(insertTag);
        // Clears the text the action supplied so the button is not labelled with the action's
        // name.
        insertTagButton.setText(null);

        checkTags = new Diagnostics(this);
        JideButton checkTagsButton = new JideButton(checkTags);
        checkTagsButton.setText(null);
        checkTagsButton.setToolTipText(BundleUtil.i18n("TagChangeEditor.Actions.CheckTags.Desc"));

        // The panel starts disabled; only setScript with a non-null script turns the inputs on.
        enableEditor(false);

        add(HeaderLabel.forKey("TagChangeEditor.Fields.Triggers.Title"), "align left, wrap r");
        add(valueChange, "gapleft 1mm, split 3");
        add(qualityChange, "");
        add(timestampChange, "wrap");

        add(new InlineTipLabel(BundleUtil.i18n("TagChangeEditor.Fields.TagPaths.Tooltip")), "hidemode 3, span, grow, wrap");
        add(HeaderLabel.forKey("TagChangeEditor.Fields.TagPaths.Title"), "wrap r");
        // "split" lets the vertical toolbar added below share this cell, to the right of the
        // scroll pane.
        add(new JScrollPane(pathsTextArea), "gapleft 1mm, spanx 2, grow,push,split");
        JToolBar tbar = new JToolBar(JToolBar.VERTICAL);
        tbar.setFloatable(false);
        tbar.add(insertTagButton);
        tbar.add(checkTagsButton);
        // "ay 0%" keeps the toolbar at the top of its cell instead of centering it beside a tall
        // text area.
        add(tbar, "ay 0%");

        pathsTextArea.setDragEnabled(true);
        // Uses its own drop listener for tag path lists, set up after dragging is enabled on the
        // area.
        new DropTarget(pathsTextArea, DnDConstants.ACTION_COPY_OR_MOVE, new TagDropHandler());
    }

    /**
     * Builds a fresh simple tag browser each time it is called, with the client and system
     * providers filtered out.
     */
    public TagSelectionTreePanel gatewayTagsTree() {
        return new TagSelectionTreePanel(
            context,
            TagBrowserTree.getBuilder()
                .displaySimple()
                .withoutProviders("client", "system") // disallow the client and system providers
                .build(context)
        );
    }

    /**
     * Toggles all six inputs together; setScript applies the same toggle, using whether the script
     * is non-null.
     */
    public void enableEditor(boolean isEnabled) {
        pathsTextArea.setEnabled(isEnabled);
        insertTag.setEnabled(isEnabled);
        checkTags.setEnabled(isEnabled);
        valueChange.setEnabled(isEnabled);
        qualityChange.setEnabled(isEnabled);
        timestampChange.setEnabled(isEnabled);
    }

    /**
     * Passing the same non-null script again returns early, so unsaved text and checkbox edits
     * survive; a null script, or a different one, always reloads every control.
     */
    public void setScript(TagChangeScript script) {
        if (script != null && script == this.script) {
            // no-op BUT ONLY if the script is not null AND the same as what the UI is already showing.
            return;
        }
        lockout = true;
        try {
            this.script = script;

            pathsTextArea.setEnabled(script != null);
            insertTag.setEnabled(script != null);
            checkTags.setEnabled(script != null);
            valueChange.setEnabled(script != null);
            qualityChange.setEnabled(script != null);
            timestampChange.setEnabled(script != null);

            // With no script the controls go back to the constructor's defaults: empty text and
            // all three triggers checked.
            if (script == null) {
                pathsTextArea.setText("");
                valueChange.setSelected(true);
                qualityChange.setSelected(true);
                timestampChange.setSelected(true);
            } else {
                pathsTextArea.setText(script.getPathsFlattened());
                // Each checkbox shows whether its change type is in the script's set, so a script
                // with only ValueChange leaves quality and timestamp unchecked.
                valueChange.setSelected(script.getChangeTypes().contains(TagChangeType.ValueChange));
                qualityChange.setSelected(script.getChangeTypes().contains(TagChangeType.QualityChange));
                timestampChange.setSelected(script.getChangeTypes().contains(TagChangeType.TimestampChange));
            }

        } finally {
            lockout = false;
        }
    }

    public TagChangeScript getScript() {
        return script;
    }

    /**
     * Does nothing while no script is shown. The path list and a freshly built EnumSet replace the
     * script's values; unchecking all three boxes stores an empty set.
     */
    public void saveChanges() {
        if (script != null) {
            List<String> paths = readPathsFromTextArea();
            script.setPaths(paths);
            EnumSet<TagChangeType> changeTypes = EnumSet.noneOf(TagChangeType.class);
            if (valueChange.isSelected()) {
                changeTypes.add(TagChangeType.ValueChange);
            }
            if (qualityChange.isSelected()) {
                changeTypes.add(TagChangeType.QualityChange);
            }
            if (timestampChange.isSelected()) {
                changeTypes.add(TagChangeType.TimestampChange);
            }
            script.setChangeTypes(changeTypes);
        }
    }

    /**
     * Splits the text on line breaks and drops lines that are empty or whitespace only, keeping
     * other lines untrimmed. For example "a\n\n  b" gives ["a", "  b"]. If reading fails, the
     * error is shown and whatever lines were collected so far are returned.
     */
    private List<String> readPathsFromTextArea() {
        List<String> paths = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new StringReader(pathsTextArea.getText()))) {
            String line;

            while ((line = reader.readLine()) != null) {
                if (StringUtils.isNotBlank(line)) {
                    paths.add(line);
                }
            }
        } catch (IOException e) {
            ErrorUtil.showError(e);
        }
        return paths;
    }

    /**
     * Connects the toolbar's diagnostic action to DiagnosticsLogic, passing the text as it stands
     * when the check runs; the tag manager is fetched from the context only once, when the action
     * is built.
     */
    class Diagnostics extends AbstractDiagnosticAction {

        private final DiagnosticsLogic diagnosticsLogic;

        public Diagnostics(Component parent) {
            super(parent);
            diagnosticsLogic =
                new DiagnosticsLogic(context.getTagManager());
        }

        @Override
        protected void runDiagnostics(Callback callback) {
            diagnosticsLogic.runDiagnostics(pathsTextArea.getText(), callback);
        }
    }

    /**
     * Holds only a TagManager and receives the text as a parameter, so the checks can run without
     * a panel.
     */
    public static class DiagnosticsLogic {

        /**
         * Resource-bundle keys for the two warnings that more than one branch reuses.
         */
        public static final String PATH_DOESNT_SUPPORT_NESTED_TAGS = "TagChangeEditor.Diagnostics.PathDoesntSupportNestedTags";
        public static final String INVALID_SUBSCRIPTION_PATH = "TagChangeEditor.Diagnostics.InvalidSubscriptionPath";
        private final TagManager manager;

        public DiagnosticsLogic(@NonNull TagManager tagManager) {
            this.manager = tagManager;
        }

        /**
         * rawPaths and paths are appended together, so index i of both refers to the same input
         * line. A line that fails to parse is reported as an error and added to neither list,
         * which keeps the indices aligned. count counts every non-blank line, including
         * unparseable ones.
         */
        public void runDiagnostics(String inputString,
                                         AbstractDiagnosticAction.Callback callback) {
            BufferedReader reader = new BufferedReader(new StringReader(inputString));
            String line;
            List<String> rawPaths = new ArrayList<>();
            List<TagPath> paths = new ArrayList<>();
            try {
                int count = 0;
                while ((line = reader.readLine()) != null) {
                    if (StringUtils.isBlank(line)) {
                        continue;
                    }
                    count++;

                    try {
                        TagPath parsedTagPath = TagPathParser.parse(line);
                        rawPaths.add(line);
                        if (parsedTagPath.getLastPathComponent().endsWith("*")) {
                            paths.add(new PropertyAlteredTagPath(parsedTagPath.getParentPath(), WellKnownTagProps.TagType));
                        } else {
                            paths.add(parsedTagPath);
                        }

                    } catch (IOException ex) {
                        callback.error(BundleUtil.i18n("TagChangeEditor.Diagnostics.InvalidPath", line, ex.getMessage()));
                    }
                }

                // Every parsed path is read in one request, and each result is paired with its
                // path by position.
                List<QualifiedValue> results = Futures.getSafe(manager.readAsync(paths));

                // Pairing by index needs exactly one result per path; a null or short result list
                // is reported once as a single error and no per-path messages are sent.
                if (results == null || paths.size() != results.size()) {
                    callback.error("Tag Paths request size did not match gateway results.");
                } else {

                    IntStream.range(0, paths.size())
                        .forEach(i -> {
                            QualifiedValue qualifiedValue = results.get(i);
                            String rawPath = rawPaths.get(i);
                            TagPath tagPath = paths.get(i);

                            if (WellKnownTagProps.TagType.equals(tagPath.getProperty())) {
                                if (qualifiedValue.getValue() == TagObjectType.Provider) {
                                    callback.warning(BundleUtil.i18n(INVALID_SUBSCRIPTION_PATH, rawPath));
                                } else if (!QualityCode.Bad_Unsupported.is(qualifiedValue.getQuality()) &&
                                    (qualifiedValue.getValue() == TagObjectType.Folder || qualifiedValue.getValue() == TagObjectType.UdtInstance)) {

                                    if (qualifiedValue.getValue() == TagObjectType.Folder && !rawPath.endsWith("/*") && !rawPath.endsWith("/")) {
                                        callback.warning(BundleUtil.i18n(PATH_DOESNT_SUPPORT_NESTED_TAGS, rawPath));
                                    } else {
                                        callback.good(BundleUtil.i18n("TagChangeEditor.Diagnostics.TagValid", rawPath));
                                    }

                                } else {
                                    callback.warning(BundleUtil.i18n(PATH_DOESNT_SUPPORT_NESTED_TAGS, rawPath));
                                }
                            } else {
                                // Plain paths are judged by quality alone: Bad_Unsupported gives a
                                // warning chosen by the path's ending, Bad_NotFound means the tag
                                // does not exist, and any other quality counts as valid.
                                if (QualityCode.Bad_Unsupported.is(qualifiedValue.getQuality())) {
                                    if (rawPath.endsWith("/")) {
                                        callback.warning(BundleUtil.i18n(INVALID_SUBSCRIPTION_PATH, tagPath));
                                    } else if (rawPath.endsWith("*")) {
                                        // location exists, but doesn't support nested tags
                                        callback.warning(BundleUtil.i18n(PATH_DOESNT_SUPPORT_NESTED_TAGS, tagPath));
                                    } else {
                                        callback.warning(BundleUtil.i18n(INVALID_SUBSCRIPTION_PATH, tagPath));
                                    }
                                } else if (QualityCode.Bad_NotFound.is(qualifiedValue.getQuality())) {
                                    callback.warning(BundleUtil.i18n("TagChangeEditor.Diagnostics.TagDoesntExist", tagPath));
                                } else {
                                    callback.good(BundleUtil.i18n("TagChangeEditor.Diagnostics.TagValid", tagPath));
                                }
                            }
                        });
                }
                // Because count includes unparseable lines, input made only of invalid paths gets
                // error messages but not this warning.
                if (count == 0) {
                    callback.warning(BundleUtil.i18n("TagChangeEditor.Diagnostics.NoPathsConfigured"));
                }
                // finished is sent on the normal path and again on the IOException path, so a
                // caller waiting for the end of the report is told in both cases.
                callback.finished();

            } catch (IOException e) {
                callback.error(e.toString());
                callback.finished();
            }
        }
    }

    /**
     * Lets tag path lists dragged from a tag tree be dropped onto the paths text area.
     */
    class TagDropHandler implements DropTargetListener {

        /**
         * Refuses the drop while the text area is disabled. Each path goes on its own line, with a
         * newline only when the area already holds non-blank text; dropping [A, B] on an empty
         * area gives "A\nB".
         */
        public boolean importDrop(Transferable t) {
            if (pathsTextArea.isEnabled() && t.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST)) {
                try {
                    @SuppressWarnings("unchecked")
                    List<BasicTagPath> list = (List<BasicTagPath>) t.getTransferData(NodeListTransferable.FLAVOR_PATH_LIST);
                    for (TagPath path : list) {
                        if (StringUtils.isBlank(pathsTextArea.getText())) {
                            pathsTextArea.append(path.toString());
                        } else {
                            pathsTextArea.append("\n" + path);
                        }
                    }
                    return true;

                } catch (Exception e) {
                    ErrorUtil.showError(e);
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Compares flavors by identity with ==, not equals, so only the exact FLAVOR_PATH_LIST
         * instance is accepted.
         */
        public boolean acceptable(DataFlavor[] flavors) {
            for (DataFlavor flavor : flavors) {
                if (flavor == NodeListTransferable.FLAVOR_PATH_LIST) {
                    return true;
                }
            }

            return false;
        }

        /**
         * dragEnter, dragOver and dropActionChanged use the same check and always offer a copy,
         * never a move.
         */
        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
            if (acceptable(dtde.getCurrentDataFlavors())) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                dtde.rejectDrag();
            }
        }

        @Override
        public void dragOver(DropTargetDragEvent dtde) {
            if (acceptable(dtde.getCurrentDataFlavors())) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                dtde.rejectDrag();
            }
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent dtde) {
            if (acceptable(dtde.getCurrentDataFlavors())) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                dtde.rejectDrag();
            }
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
        }

        /**
         * The drop is accepted before the data is read, and dropComplete then reports whether
         * importDrop actually appended the paths.
         */
        @Override
        public void drop(DropTargetDropEvent dtde) {
            if (acceptable(dtde.getCurrentDataFlavors())) {

                dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                boolean dropIsComplete = importDrop(dtde.getTransferable());
                dtde.dropComplete(dropIsComplete);

            } else {
                dtde.rejectDrop();
            }
        }
    }
}
