/*
 * Collects the settings for creating several UDT instances at once: a data type, a target folder,
 * and a base name whose {token} references fill a reference table. updateTagProvider must run
 * first; it loads the provider's type names in the background and fills the combo box. Picking a
 * type fires PARAMETER_PATH_PROPERTY with that type's parameter model path. Any table model change
 * fires CONFIG_PROPERTY with a TagInstanceConfiguration rebuilt from all fields. The two nested
 * browse buttons read the shared currentTagProvider to build their trees and write their picks
 * back into the combo box or the folder field.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.references;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.InlineTipLabel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.client.util.gui.progress.Task;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.Reference;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.ReferenceEntry;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.TagInstanceConfiguration;
import com.garvozo.ignition.designer.tags.frame.actions.NewFolderAction;
import com.garvozo.ignition.designer.tags.tree.TagFrameTree;
import com.garvozo.ignition.designer.tags.tree.TagFrameTreeKt;
import com.garvozo.ignition.designer.tags.tree.TagFrameTreeModel;
import com.garvozo.ignition.designer.tags.tree.node.NoUdtTagSource;
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode;
import com.garvozo.ignition.designer.tags.tree.node.TagProviderSource;
import com.garvozo.ignition.designer.tags.tree.node.TagSource;
import com.garvozo.ignition.designer.tags.tree.node.TagTreeNode;
import com.jidesoft.grid.JideTable;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.tree.QuickTreeFilterField;
import com.jidesoft.tree.TreeUtils;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class InstancesTabPanel extends JPanel {
    /**
     * Rows come from referenceTableModel. Rows are not selectable, so cells are edited one at a
     * time through the editors set in the constructor.
     */
    final JideTable referenceTable;
    private final DesignerContext context;
    private final JComboBox<String> dataTypeCombo;
    private final ValidatedTextField nameField;
    private final JTextField folder;
    private final ReferenceTableModel referenceTableModel;
    /**
     * Provider shared by the whole panel: getInstanceConfigs resolves paths against it, and both
     * browse buttons build their trees from it. It stays empty until updateTagProvider or
     * updateSelectedType sets it.
     */
    private String currentTagProvider = "";

    /**
     * Matches one or more ASCII letters, digits or underscores inside braces, with the inner name
     * in group 1. For example "Pump_{area}{id}" yields area and id, while "{}" and "{a-b}" do not
     * match.
     */
    private static final Pattern REF_PATTERN = Pattern.compile("\\{([a-zA-Z0-9_]+)}");

    public static final String CONFIG_PROPERTY = "instanceConfig";
    public static final String PARAMETER_PATH_PROPERTY = "parameterPath";

    public InstancesTabPanel(DesignerContext context) {
        this.context = context;

        setLayout(new MigLayout("fill, insets 5, wrap"));

        JPanel typePanel = new JPanel(new MigLayout("fill, ins 0, wrap"));
        JPanel locPanel = new JPanel(new MigLayout("fill, ins 0, wrap"));
        typePanel.add(new JLabel(BundleUtil.i18n("UDTInstanceWizard.Labels.DataType")));
        locPanel.add(new JLabel(BundleUtil.i18n("UDTInstanceWizard.Labels.Location")));
        dataTypeCombo = new JComboBox<>();
        dataTypeCombo.setEditable(false);
        // Nothing is selected until a model arrives from updateDataTypeCombo or a browse pick.
        dataTypeCombo.setSelectedItem(null);
        // JComboBox sends a deselect and a select item event for one change, so updateSelectedType
        // can run twice per pick. Each run reads the current selection, so both runs produce the
        // same result.
        dataTypeCombo.addItemListener(e -> updateSelectedType(currentTagProvider, (String) dataTypeCombo.getSelectedItem()));
        typePanel.add(dataTypeCombo, "growx, wmin 150, split 2");
        BrowseUdtButton udtBrowserButton = new BrowseUdtButton(context);
        typePanel.add(udtBrowserButton);
        folder = new JTextField();
        locPanel.add(folder, "growx, split 2");
        BrowseLocationButton browseLocationButton = new BrowseLocationButton(context);
        locPanel.add(browseLocationButton);

        // sgx puts the type and location panels in one size group, so the two columns stay the
        // same width.
        add(typePanel, "grow 50, push 50, split 2, sgx");
        add(locPanel, "grow 50, push 50, sgx, wrap");

        add(new JLabel(BundleUtil.i18n("UDTInstanceWizard.Labels.BaseInstanceName")), "align left");
        nameField = new ValidatedTextField(new JTextField()) {
            @Override
            protected @Nullable String validate(String textValue) {
                return validateNameField(textValue);
            }
        };

        // Passes the text field's validity on as this panel's own dataValid event. The old value
        // is null, so the event is fired even when validity is unchanged.
        Listen.toProperty(nameField, "dataValid", e -> firePropertyChange("dataValid", null, nameField.isDataValid()));
        // On input events from the raw text field, the name is parsed again so the reference table
        // follows the {token} names typed so far.
        CatchAllListener.install(nameField.getField(), this::parseUserInput);

        add(nameField, "growx");

        referenceTableModel = new ReferenceTableModel();

        referenceTable = new JideTable();
        referenceTable.getTableHeader().setReorderingAllowed(false);
        // Columns of type PatternType get their own renderer and editor below. Every other column
        // uses the generic renderer and a ReferenceEditor that is given this panel.
        referenceTable.setDefaultRenderer(Object.class, new ReferencesTableCellRenderer());
        referenceTable.setDefaultRenderer(ReferenceEntry.PatternType.class, new ReferencePatternTypeCellRenderer());
        referenceTable.setRowHeight(24);
        referenceTable.setRowSelectionAllowed(false);
        referenceTable.setModel(referenceTableModel);
        referenceTable.setTableHeader(new ReferenceTableModel.ReferenceTableHeader(referenceTable));
        referenceTable.setDefaultEditor(ReferenceEntry.PatternType.class, new ReferencePatternTypeCellEditor());
        referenceTable.setDefaultEditor(Object.class, new ReferenceEditor(this));
        // Every model change, edits and row updates from parseUserInput alike, rebuilds the whole
        // configuration from the current field values rather than sending a diff.
        referenceTable.getModel()
            .addTableModelListener(e -> firePropertyChange(CONFIG_PROPERTY, null, getInstanceConfigs()));

        JScrollPane refTableScrollPane = new JScrollPane(referenceTable);
        refTableScrollPane.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));

        add(refTableScrollPane, "grow");

        add(new InlineTipLabel(BundleUtil.i18n("UDTInstanceWizard.Labels.BaseInstanceName.TipLabel")), "hidemode 3, grow, pushx");
    }

    /**
     * Disables the combo box while the type manifest loads. The task reads one value: the
     * TypeManifest property of the provider's _types_ folder. The completion handler runs through
     * EventQueue::invokeLater, so Swing is only touched on the event thread.
     */
    public void updateTagProvider(String tagProvider) {
        currentTagProvider = tagProvider;
        dataTypeCombo.setEnabled(false);
        Task.create(
            BundleUtil.i18n("UDTInstanceWizard.Labels.LoadingDataTypes"),
            null,
            () -> context.getTagManager()
                .readAsync(
                    List.of(
                        new BasicTagPath(
                            tagProvider,
                            List.of("_types_"),
                            RuntimeTagProps.TypeManifest
                        ))
                ).get()
        )
            .runAsync(60)
            .whenCompleteAsync((values, e) -> {
                // On failure the error is shown and the method returns, so the combo box stays
                // disabled and keeps its earlier model.
                if (e != null) {
                    ErrorUtil.showError(BundleUtil.i18n("UDTInstanceWizard.Errors.UnableToLoadModel"), e);
                    return;
                }
                // A single path was read, so the result list has one value, which is cast to the
                // list of type names.
                updateDataTypeCombo(tagProvider, (List<String>) values.get(0).getValue());
            }, EventQueue::invokeLater);
    }

    private void updateDataTypeCombo(String tagProvider, List<String> dataTypes) {
        // A null list becomes an empty model. A DefaultComboBoxModel built from a non-empty array
        // selects its first entry, so the call below receives that first type. With an empty model
        // it receives null.
        dataTypeCombo.setModel(new DefaultComboBoxModel<>(dataTypes == null ? new String[] {} : dataTypes.toArray(String[]::new)));
        // updateSelectedType below disables the combo box again when the new model is empty.
        dataTypeCombo.setEnabled(true);
        updateSelectedType(tagProvider, (String) dataTypeCombo.getSelectedItem());
    }

    private void updateSelectedType(String tagProvider, String dataType) {
        // A null or blank selection gives no type path. Otherwise the name is parsed and turned
        // into its path under the types folder.
        TagPath newDataType = StringUtils.isBlank(dataType) ? null
            : TagConstants.makeTypePath(TagPathParser.parseSafe(dataType));
        // if no selected type, disable fields
        if (newDataType == null) {
            // The combo box is disabled here, but the else branch does not enable it again; only
            // updateDataTypeCombo does that.
            dataTypeCombo.setEnabled(false);
            nameField.setEnabled(false);
            folder.setEnabled(false);
        } else {
            nameField.setEnabled(true);
            folder.setEnabled(true);
        }
        currentTagProvider = tagProvider;
        // Provider-rooted path to the selected type, pointing at its FullParameterModel property,
        // so listeners can load that type's parameters.
        TagPath parameterPath = new PropertyAlteredTagPath(
            BasicTagPath.append(
                new BasicTagPath(tagProvider),
                newDataType
            ),
            RuntimeTagProps.FullParameterModel
        );
        // The old value is null, so the event fires on every call, even when the path is
        // unchanged.
        firePropertyChange(PARAMETER_PATH_PROPERTY, null, parameterPath);
    }

    public void setTargetLocation(TagPath path) {
        // Stores only the partial string form of the path. getInstanceConfigs parses it again
        // against currentTagProvider.
        folder.setText(path.toStringPartial());
    }

    /**
     * One Reference per table row, in the order of the model's value list.
     */
    public List<Reference> getReferences() {
        return referenceTableModel.data.valueList().stream()
            .map(ReferenceEntry::getReference)
            .toList();
    }

    /**
     * Built anew from the widgets on each call. A blank folder means the provider root, a missing
     * type selection becomes an empty type id, and the last argument is always an empty list.
     */
    public TagInstanceConfiguration getInstanceConfigs() {
        TagPath targetLocation;
        if (folder.getText().isBlank()) {
            targetLocation = new BasicTagPath(currentTagProvider);
        } else {
            targetLocation = TagPathParser.parseSafe(currentTagProvider, folder.getText());
        }
        String typeId = Objects.toString(dataTypeCombo.getSelectedItem(), "");
        String baseName = nameField.getField().getText();
        List<Reference> referenceList = getReferences();
        return new TagInstanceConfiguration(targetLocation, typeId, baseName, referenceList, Collections.emptyList());
    }

    private void parseUserInput() {
        // Runs on each input event from the name field. It leaves the table alone while the text
        // is half typed and otherwise replaces the table's reference names.
        String userInput = nameField.getField().getText();
        // if any of the references are empty, don't parse for now
        if (userInput.contains("{}")) {
            return;
        }
        // The LinkedHashSet drops repeated names and keeps first-seen order, e.g. "{a}_{b}_{a}"
        // gives [a, b].
        Set<String> parsedReferences = REF_PATTERN.matcher(userInput)
            .results()
            .map(it -> it.group(1))
            .collect(Collectors.toCollection(LinkedHashSet::new));
        referenceTableModel.update(parsedReferences);
    }

    /**
     * Substitutes out any strings matching the {token} reference pattern and then validates the name
     * without the references as a name.
     *
     * @param input The name + references to be validated
     * @return An error message for the ValidatedTextField, or null if the name is valid
     */
    public static String validateNameField(String input) {
        // Only a zero-length string counts as missing here. Whitespace-only input goes on to the
        // character check.
        if (input.isEmpty()) {
            return BundleUtil.i18n("UDTInstanceWizard.Errors.NameRequired");
        }
        Matcher refMatcher = REF_PATTERN.matcher(input);
        StringBuilder sanitizedInput = new StringBuilder(input);
        // Matcher indexes refer to the original string, but the builder shrinks after each
        // removal, so offset holds the number of characters removed so far. For "A{x}B{yy}" the
        // first match 1..4 leaves "AB{yy}" with offset 3, and the second match 5..9 maps to 2..6,
        // leaving "AB".
        int offset = 0;
        while (refMatcher.find()) {
            int startIndex = refMatcher.start() - offset;
            int endIndex = refMatcher.end() - offset;
            sanitizedInput.replace(startIndex, endIndex, "");
            offset += endIndex - startIndex;
        }
        // Only the text outside references is checked, so names inside braces are not checked
        // here.
        if (!TagUtilities.isValidName(sanitizedInput.toString())) {
            return BundleUtil.i18n("UDTInstanceWizard.Errors.InvalidCharacters");
        }
        return null;
    }

    /**
     * Button that opens a popup with a filterable tree of UDT definitions. A double-click or OK
     * puts the chosen type into the outer panel's combo box.
     */
    private class BrowseUdtButton extends IconButton {

        private final TagFrameTree tree;
        private final JidePopup popup;
        private final Action okAction;

        public BrowseUdtButton(DesignerContext context) {
            super(VectorIcons.get("tree-udt-instance"), "UDTInstanceWizard.Labels.Button.BrowseTags");
            tree = TagFrameTreeKt.createUdtTree(context, null);
            Listen.toDoubleClick(tree, this::handleTreePathDoubleClick);
            // With a non-blank filter, the whole filtered tree is expanded so matches are visible.
            // The expansion is queued on the event queue so it runs after the current filter call
            // returns.
            QuickTreeFilterField filter = new QuickTreeFilterField(tree.getModel()) {
                @Override
                public void applyFilter(String s) {
                    super.applyFilter(s);
                    if (!StringUtils.isBlank(s)) {
                        EventQueue.invokeLater(() -> TreeUtils.expandAll(tree, true));
                    }
                }
            };
            // Matching nodes keep all their children, and folders can match on their own name, not
            // only leaves.
            filter.setKeepAllChildren(true);
            filter.setMatchesLeafNodeOnly(false);
            // The tree shows the filter's display model, so typing in the filter changes the
            // visible nodes.
            tree.setModel(filter.getDisplayTreeModel());
            // Hides the popup whatever the outcome, but the selection listener enables OK only
            // while a UDT node is selected.
            okAction = new BaseAction("Actions.OK") {
                @Override
                public void actionPerformed(ActionEvent ignored) {
                    handleUdtPathSelection(tree.getSelectionPath());
                    popup.hidePopup();
                }
            };
            okAction.setEnabled(false);
            JPanel main = new JPanel(new MigLayout());
            main.add(filter, "pushx, growx, wrap");
            main.add(new JScrollPane(tree), "push, grow, wrap");
            main.add(new JButton(okAction), "ax 50%");
            main.setPreferredSize(new Dimension(250, 400));
            popup = new JidePopup();
            popup.setContentPane(main);
            popup.setDefaultFocusComponent(tree);
            // The tree is rebuilt each time the popup is about to show, so it follows the provider
            // current at that moment.
            Listen.toPopupMenu(popup).onWillBecomeVisible(this::initializeBrowseTree);
        }

        /**
         * Points the tree at the current provider and replaces its root with one whose source
         * builds UDT nodes that cannot be expanded.
         */
        private void updateTreeModel() {
            TagProviderProps props = context.getTagManager().getProviderProperties(currentTagProvider);
            tree.setProvider(props);
            TagFrameTreeModel tagModel = tree.getTagModel();
            RootFrameNode newRoot = updateUdtRootNode((RootFrameNode) tagModel.getRoot());
            tagModel.setRootNode(newRoot);
        }

        /**
         * Copies every root setting except the tag source. The new source returns a SimpleUdtNode
         * for each UdtType entry and delegates every other entry to the default behaviour.
         */
        private RootFrameNode updateUdtRootNode(RootFrameNode currentRoot) {
            return new RootFrameNode(
                currentRoot.getContext(),
                currentRoot.getProviderProps(),
                currentRoot.getInfo(),
                currentRoot.getAllowedNewObjectTypes(),
                new TagProviderSource(context, new BrowseFilter()) {
                    @Override
                    public @NonNull BrowseTreeNode createNode(NodeBrowseInfo childInfo, @NonNull BrowseTreeNode parent) {
                        if (childInfo != null && childInfo.getObjectType() == TagObjectType.UdtType) {
                            return new SimpleUdtNode(childInfo, this, parent);
                        }
                        return super.createNode(childInfo, parent);
                    }
                }
            );
        }

        @Override
        protected void onPress(MouseEvent e) {
            // Clearing first means a stale selection cannot be confirmed when the popup reopens.
            tree.clearSelection();
            showPopup();
        }

        private void initializeBrowseTree() {
            removeAll();
            updateTreeModel();
            // OK is enabled only when the new lead path ends at a UDT type node. A cleared
            // selection gives a null path and disables it.
            tree.addTreeSelectionListener(e -> {
                TreePath path = e.getNewLeadSelectionPath();
                okAction.setEnabled(getUdtFromPath(path).isPresent());
            });
        }

        /**
         * A double-click closes the popup only when it lands on a UDT. Double-clicking a folder
         * keeps the popup open.
         */
        private void handleTreePathDoubleClick() {
            if (handleUdtPathSelection(tree.getSelectionPath())) {
                popup.hidePopup();
            }
        }

        /**
         * Returns true when a UDT was applied. The leading "_types_/" is removed so the string has
         * the same form as the combo box entries, e.g. a partial path "_types_/Motors/Pump"
         * becomes "Motors/Pump".
         */
        private boolean handleUdtPathSelection(@Nullable TreePath selectedTreePath) {
            Optional<TagPath> udtPath = getUdtFromPath(selectedTreePath);
            if (udtPath.isPresent()) {
                String dataType = StringUtils.removeStart(udtPath.get().toStringPartial(), "_types_/");
                dataTypeCombo.setSelectedItem(dataType);
                return true;
            }
            return false;
        }

        /**
         * Gives an empty result for a null path, for a last node that is not a TagTreeNode, or for
         * any node type other than UdtType. Otherwise it gives that node's full path.
         */
        private Optional<TagPath> getUdtFromPath(@Nullable TreePath path) {
            return Optional.ofNullable(path)
                .map(TreePath::getLastPathComponent)
                .filter(TagTreeNode.class::isInstance)
                .map(TagTreeNode.class::cast)
                .filter(node -> node.getTagType() == TagObjectType.UdtType)
                .map(node -> node.getInfo().getFullPath());
        }

        /**
         * The owner is set again before each toggle so the popup is placed against this button. A
         * second press while it is open closes it.
         */
        private void showPopup() {
            popup.setOwner(this);
            if (popup.isPopupVisible()) {
                popup.hidePopup();
            } else {
                popup.showPopup();
            }
        }

        /**
         * Tree node for a UDT definition that is always a leaf, has no edit rights and never
         * browses children. Types therefore appear in the picker without their members.
         */
        private static class SimpleUdtNode extends TagTreeNode {
            public SimpleUdtNode(NodeBrowseInfo info, TagSource tagSource, BrowseTreeNode parent) {
                super(info, tagSource, parent);
            }

            @Override
            public EditRights getEditRights() {
                return EditRights.noRights();
            }

            @Override
            public boolean isLeaf() {
                return true;
            }

            @Override
            protected @NonNull List<BrowseTreeNode> executeChildrenBrowse() {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Button that opens a popup listing only folders of the current provider, with a New Folder
     * action. A double-click or OK writes the chosen folder into the location field.
     */
    private class BrowseLocationButton extends IconButton {

        private final TagFrameTree tree;
        private final JidePopup popup;
        private final Action okAction;

        public BrowseLocationButton(DesignerContext context) {
            super(VectorIcons.get("folder-search"), "UDTInstanceWizard.Labels.Button.BrowseLocation");
            tree = TagFrameTreeKt.createTagTree(context, null);
            Listen.toDoubleClick(tree, this::handleTreePathDoubleClick);
            NewFolderAction newFolderAction = new NewFolderAction(tree);
            JButton newFolderButton = new JButton(newFolderAction);
            JPanel main = new JPanel(new MigLayout("fill, wrap 2"));
            okAction = new BaseAction("Actions.OK") {
                @Override
                public void actionPerformed(ActionEvent ignored) {
                    // OK is enabled only while a Folder node is selected, so this path normally
                    // resolves to a folder.
                    handleFolderPathSelection(tree.getSelectionPath());
                    popup.hidePopup();
                }
            };
            okAction.setEnabled(false);
            main.add(new JScrollPane(tree), "push, span 2, grow");
            main.add(newFolderButton);
            main.add(new JButton(okAction));
            main.setPreferredSize(new Dimension(250, 400));
            popup = new JidePopup();
            popup.setContentPane(main);
            popup.setDefaultFocusComponent(tree);
            Listen.toPopupMenu(popup).onWillBecomeVisible(this::initializeBrowseTree);
        }

        /**
         * Rebuilds the root for the current provider. Its source asks only for Folder-type entries
         * and is wrapped in NoUdtTagSource, so UDT contents are left out.
         */
        private void updateTreeModel() {
            TagProviderProps props = context.getTagManager().getProviderProperties(currentTagProvider);
            tree.setProvider(props);
            TagFrameTreeModel tagModel = tree.getTagModel();
            RootFrameNode currentRoot = (RootFrameNode) tagModel.getRoot();
            BrowseFilter filter = new BrowseFilter();
            filter.addProperty(WellKnownTagProps.TagType, TagObjectType.Folder);
            TagProviderSource tagSource = new TagProviderSource(context, filter);
            TagSource ignoreUdt = new NoUdtTagSource(tagSource);

            RootFrameNode newRoot = new RootFrameNode(
                currentRoot.getContext(),
                currentRoot.getProviderProps(),
                currentRoot.getInfo(),
                currentRoot.getAllowedNewObjectTypes(),
                ignoreUdt
            );
            tagModel.setRootNode(newRoot);
        }

        private void initializeBrowseTree() {
            removeAll();
            updateTreeModel();
            // OK is enabled only when the new lead selection is a Folder node. A cleared selection
            // disables it.
            tree.addTreeSelectionListener(e -> {
                TreePath path = e.getNewLeadSelectionPath();
                okAction.setEnabled(getTargetLocationFromPath(path).isPresent());
            });
        }

        /**
         * The popup closes only when the double-clicked node is a folder.
         */
        private void handleTreePathDoubleClick() {
            if (handleFolderPathSelection(tree.getSelectionPath())) {
                popup.hidePopup();
            }
        }

        /**
         * Returns true and fills the location field when the path ends at a folder. Otherwise it
         * changes nothing.
         */
        private boolean handleFolderPathSelection(@Nullable TreePath selectedTreePath) {
            Optional<TagPath> folderPath = getTargetLocationFromPath(selectedTreePath);
            if (folderPath.isPresent()) {
                setTargetLocation(folderPath.get());
                return true;
            }
            return false;
        }

        /**
         * Same filtering as the UDT picker, but accepts only Folder nodes and gives their full tag
         * path.
         */
        private Optional<TagPath> getTargetLocationFromPath(@Nullable TreePath path) {
            return Optional.ofNullable(path)
                .map(TreePath::getLastPathComponent)
                .filter(TagTreeNode.class::isInstance)
                .map(TagTreeNode.class::cast)
                .filter(node -> node.getTagType() == TagObjectType.Folder)
                .map(node -> node.getInfo().getFullPath());
        }

        /**
         * Toggles the popup: it opens when hidden and closes when already visible, anchored to
         * this button.
         */
        private void showPopup() {
            popup.setOwner(this);
            if (popup.isPopupVisible()) {
                popup.hidePopup();
            } else {
                popup.showPopup();
            }
        }

        @Override
        protected void onPress(MouseEvent e) {
            // The selection is cleared before the popup opens, so OK starts disabled until a
            // folder is picked.
            tree.clearSelection();
            showPopup();
        }
    }
}
