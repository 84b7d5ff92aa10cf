/*
 * Shows a modal dialog where the user decides, for each resource changed both locally and in an
 * incoming remote change, whether to keep the local or the remote version, and records those
 * choices into the given ProjectChange. The constructor pairs each remote ResourceChangeOperation
 * with the local change at the same resource path, wraps each pair in a Conflict, and groups them
 * into category rows of a tree table. Selecting a conflict row builds a ConflictPanel with
 * per-file diffs in the right-hand holder and moves the shared paginator. Each Conflict is the
 * shared state: its change events refresh its tree row, the current panel's toggle buttons and the
 * Apply action's enabled state. Window bounds survive between dialogs in a static field.
 */
package com.garvozo.ignition.designer.project;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.ClientIconUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.DeleteResourceOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.ManifestChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.ResourceChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.ignition.common.util.Comparators;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.DesignerContextImpl;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.HeightAdjuster;
import com.garvozo.ignition.designer.project.ProjectChange.ConflictChoice;
import com.garvozo.ignition.designer.project.ProjectChange.ConflictChoice.Strategy;
import com.jidesoft.diff.CodeEditorDiffPane;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.DefaultSettings;
import com.jidesoft.grid.AbstractRow;
import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.JideSplitPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

import static com.garvozo.ignition.common.BundleUtil.i18n;

/**
 * Instances are only built through resolve, because the constructor is private; the result is
 * reported through the cancel flag after the modal dialog closes.
 */
public class ConflictResolutionDialog extends JDialog {

    private static final LoggerEx log = new LoggerEx.Builder().build("designer.conflict-resolution");

    /**
     * Lower-cased names of every format ImageIO can read on this runtime; FileDiffView lower-cases
     * the file extension before the lookup, so "PNG" and "png" both match.
     */
    private static final Set<String> imageTypes = Stream.of(ImageIO.getReaderFormatNames())
        .map(f -> f.toLowerCase())
        .collect(Collectors.toSet());
    /**
     * Extensions shown as text; FileDiffView checks imageTypes first, so an extension listed in
     * both sets would get the image view.
     */
    private static final Set<String> textTypes = ImmutableSet.of("py", "txt", "xml", "json");

    /**
     * Each icon has a "Selected" variant that the renderers and the tree table's expand and
     * collapse overrides pick when the row is selected.
     */
    private static Icon collapsed = ClientIconUtil.getRootIcon("tags/tree-node-collapsed.png");
    private static Icon collapsedSelected = ClientIconUtil.getRootIcon("tags/selected/tree-node-collapsed.png");
    private static Icon expanded = ClientIconUtil.getRootIcon("tags/tree-node-expanded.png");
    private static Icon expandedSelected = ClientIconUtil.getRootIcon("tags/selected/tree-node-expanded.png");
    private static Icon folderOpen = VectorIcons.get("tree-folder-open");
    private static Icon folderOpenSelected = VectorIcons.get("tree-folder-open", IgnitionLookAndFeel.Colors.Base000);
    private static Icon folder = VectorIcons.get("tree-folder");
    private static Icon folderSelected = VectorIcons.get("tree-folder", IgnitionLookAndFeel.Colors.Base000);
    private static Icon check = VectorIcons.get("check");
    private static Icon checkSelected = VectorIcons.get("check", IgnitionLookAndFeel.Colors.Base000);

    /**
     * The key is kept next to its resolved text because HeaderLabel.forKey takes keys, while
     * ResolutionRenderer uses the pre-resolved LOCAL_VALUE and REMOTE_VALUE.
     */
    private static final String LOCAL_KEY = "Designer.Panels.ResourceConflict.DiffPanel.Local.Title";
    private static final String LOCAL_VALUE = BundleUtil.i18n(LOCAL_KEY);
    private static final String REMOTE_KEY = "Designer.Panels.ResourceConflict.DiffPanel.Remote.Title";
    private static final String REMOTE_VALUE = BundleUtil.i18n(REMOTE_KEY);
    /**
     * Text shown in the resolution column for a conflict whose resolution is still null.
     */
    private static final String UNDECIDED = BundleUtil.i18n("Designer.Panels.ResourceConflict.DiffPanel.Undecided.Title");

    /**
     * Static, so it is shared by every dialog in this JVM: null until the first dialog closes,
     * after which each new dialog reuses the last closed dialog's bounds instead of the default
     * size and centering.
     */
    private static Rectangle stickyBounds = null;

    private final DesignerContextImpl context;
    private final ProjectChange change;
    /**
     * Every paired conflict, including any that are not shown in the tree; Apply writes choices
     * for all of them.
     */
    private final List<Conflict> conflicts;
    /**
     * Flat list of tree conflict rows in category order, matching the order they appear in the
     * tree; the paginator indexes into it and the header shows its size.
     */
    private final List<ConflictNode> conflictNodes;

    private final TreeTableModel<Row> treeTableModel;
    private final HolderPanel<ConflictPanel> conflictHolder;
    private final ResourcePaginator resourcePaginator;
    private final TreeTable treeTable;

    /**
     * Starts true so that closing through the title bar or Cancel makes resolve return false; only
     * applyAction clears it.
     */
    private boolean cancel = true;

    /**
     * Blocks until the dialog closes, because it is modal and setVisible only returns after
     * dispose; returns true only when Apply was pressed.
     */
    public static boolean resolve(
        DesignerContextImpl context,
        ProjectChange change,
        Collection<ChangeOperation> conflicts
    ) {
        var dialog = new ConflictResolutionDialog(context, change, conflicts);
        dialog.setVisible(true);
        return !dialog.cancel;
    }

    @SuppressWarnings("OverridableMethodCallInConstructor, OverriddenMethodCallDuringObjectConstruction")
    private ConflictResolutionDialog(
        DesignerContextImpl context,
        ProjectChange change,
        Collection<ChangeOperation> conflictingRemoteChanges
    ) {
        super(context.getFrame(), i18n("Designer.Panels.ResourceConflict.Title"), true);
        // Disposing on close fires windowClosed, which saves the bounds, and leaves cancel at
        // true.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        this.context = context;
        this.change = change;

        if (stickyBounds != null) {
            setBounds(stickyBounds);
        } else {
            setSize(1250, 750);
        }

        // Local resource changes keyed by resource path; non-resource changes are dropped.
        // Collectors.toMap throws IllegalStateException if two local changes share a path.
        Map<ResourcePath, ResourceChangeOperation> localChanges = context.getProject()
            .getChanges()
            .stream()
            .filter(op -> op instanceof ResourceChangeOperation)
            .map(op -> (ResourceChangeOperation) op)
            .collect(Collectors.toMap(op -> op.getResourceId().getResourcePath(), Function.identity()));

        List<Conflict> conflicts = new ArrayList<>(conflictingRemoteChanges.size());
        // Remote changes that are not ResourceChangeOperations are ignored, and a remote change
        // with no local change at the same path is only logged, so there can be fewer conflicts
        // than incoming operations.
        conflictingRemoteChanges.stream()
            .filter(op -> op instanceof ResourceChangeOperation)
            .map(op -> (ResourceChangeOperation) op)
            .forEach(remoteChange -> {
                ResourcePath path = remoteChange.getResourceId().getResourcePath();
                ResourceChangeOperation localChange = localChanges.get(path);
                if (localChange == null) {
                    log.warnf("Did not find local conflict for %s", path);
                } else {
                    conflicts.add(new Conflict(remoteChange, localChange));
                }
            });
        this.conflicts = conflicts;

        // Runs on every resolution change and enables Apply only once every conflict has a
        // non-null resolution. applyAction is an instance field initializer, so it already exists
        // when this lambda is created.
        ChangeListener allFinishedListener = e -> applyAction.setEnabled(conflicts.stream().allMatch(Conflict::isResolved));
        conflicts.forEach(conflict -> conflict.addChangeListener(allFinishedListener));

        // Category rows for the tree table; each holds the ConflictNodes of its category.
        List<ResourceTypeNode> types = getConflictsByCategory(context);

        conflictNodes = new ArrayList<>();
        // Flattened in category order, so index i in conflictNodes is the i-th conflict row as
        // seen in the tree.
        types.forEach(c -> conflictNodes.addAll(c.nodes));

        // Only checked when assertions are enabled; the paginator and initial selection below also
        // guard against an empty list.
        assert!conflictNodes.isEmpty();

        // Two columns: column 0 yields the row object itself for NodeRenderer, and column 1 yields
        // the conflict's Strategy or null for ResolutionRenderer.
        treeTableModel = new TreeTableModel<>() {
            final String[] columns = {"Resource", "Resolution"};

            @Override
            public String getColumnName(int column) {
                return columns[column];
            }

            @Override
            public int getColumnCount() {
                return columns.length;
            }
        };

        treeTableModel.setOriginalRows(types);

        var renderer = new ResolutionRenderer();

        // Column 1 of a conflict row uses the single shared ResolutionRenderer, and category rows
        // fall back to the default. The expand and collapse arrows switch to their selected
        // variants on the selected row.
        treeTable = new TreeTable(treeTableModel) {
            @Override
            protected TableCellRenderer createCellRenderer() {
                return new NodeRenderer();
            }

            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                if (column == 1 && treeTable.getRowAt(row) instanceof ConflictNode) {
                    return renderer;
                }
                return super.getCellRenderer(row, column);
            }

            @Override
            public Icon getExpandedIcon(int row) {
                if (row == treeTable.getSelectedRow()) {
                    return expandedSelected;
                }
                return expanded;
            }

            @Override
            public Icon getCollapsedIcon(int row) {
                if (row == treeTable.getSelectedRow()) {
                    return collapsedSelected;
                }
                return collapsed;
            }
        };

        treeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        treeTable.setShowTreeLines(false);
        treeTable.setShowLeafNodeTreeLines(true);
        treeTable.setIntercellSpacing(new Dimension(0, 0));
        treeTable.setShowGrid(false);
        treeTable.getTableHeader().setReorderingAllowed(false);
        // L and R set the selected conflict's resolution to local or remote; any other key, or a
        // selected category row, does nothing. setResolution fires change events that refresh the
        // row, the toggles and Apply.
        treeTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                Row row = treeTableModel.getRowAt(treeTable.getSelectedRow());
                if (row instanceof ConflictNode) {
                    ConflictNode node = (ConflictNode) row;
                    if (e.getKeyCode() == KeyEvent.VK_L) {
                        node.conflict.setResolution(ConflictChoice.useLocal());
                    }
                    if (e.getKeyCode() == KeyEvent.VK_R) {
                        node.conflict.setResolution(ConflictChoice.useRemote());
                    }
                }
            }
        });

        // One paginator is shared by all ConflictPanels; each new panel adds it to its own header,
        // and Swing moves a component that already has a parent.
        resourcePaginator = new ResourcePaginator(treeTable, conflictNodes);

        // When a panel is replaced, uninstall removes its listener from its Conflict, so replaced
        // panels stop receiving events and are no longer referenced by the Conflict.
        conflictHolder = new HolderPanel<>() {
            @Override
            protected void onComponentRemoved(ConflictPanel oldComponent) {
                oldComponent.uninstall();
            }
        };

        var treePanel = createTreeTable();

        var split = new JideSplitPane();
        split.setBorder(new EmptyBorder(8, 16, 8, 16));
        split.add(treePanel);
        split.add(conflictHolder);
        split.setProportionalLayout(true);
        // The tree gets the left third of the width and the conflict detail panel the rest.
        split.setProportions(new double[]{0.33});
        split.setDividerSize(15);

        var main = new JPanel(new MigLayout("ins 0"));
        main.add(createHeaderPanel(), "pushx, growx, wrap");
        main.add(split, "push, grow, wrap");
        main.add(createButtonPanel(), "pushx, growx");

        setContentPane(main);

        // Deferred to a later event, so it runs after the selection listener below is registered.
        // Selecting the first conflict therefore builds its ConflictPanel and sets the paginator's
        // page.
        EventQueue.invokeLater(() -> {
            treeTable.expandAll();
            if (!conflictNodes.isEmpty()) {
                treeTable.setSelectedRow(conflictNodes.get(0));
            }
        });

        // Adjusting events are skipped. Each selected conflict row gets a freshly built
        // ConflictPanel, and the paginator is synced to it. Selecting a category row leaves the
        // current panel in place.
        treeTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                Row row = treeTableModel.getRowAt(treeTable.getSelectedRow());
                if (row instanceof ConflictNode) {
                    ConflictNode node = (ConflictNode) row;
                    conflictHolder.setComponent(new ConflictPanel(node.conflict));
                    resourcePaginator.setPage(node);
                }
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Centering over the designer frame only happens when no earlier dialog saved its
                // bounds.
                if (stickyBounds == null) {
                    CommonUI.centerComponent(ConflictResolutionDialog.this, context.getFrame());
                }
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // Runs after dispose from Apply, Cancel or the close button, so the next dialog
                // opens where this one was.
                stickyBounds = getBounds();
            }
        });
    }

    /**
     * Groups every non-manifest conflict under the category key the context returns for its
     * resource id. Within a category, conflicts keep their order from conflicts; the order of the
     * categories comes from the multimap's key set.
     */
    private List<ResourceTypeNode> getConflictsByCategory(DesignerContextImpl context) {
        Multimap<String, Conflict> conflictsByCategory = ArrayListMultimap.create();
        conflicts.stream()
            .filter(conflict -> !conflict.isManifestConflict())
            .forEach(conflict -> {
                String category = context.getResourceCategoryKey(conflict.getResourceId());
                conflictsByCategory.put(category, conflict);
            });

        return conflictsByCategory.keySet().stream()
            .map(resourceType -> new ResourceTypeNode(resourceType, conflictsByCategory.get(resourceType)))
            .collect(Collectors.toList());
    }

    /**
     * Builds the left side of the split: the tree table in a scroll pane, with the "use all" local
     * and remote buttons below it. Size group "sg a" keeps both buttons the same width.
     */
    private JPanel createTreeTable() {
        var allLocalLink = new JButton(chooseAllLocal);
        var allRemoteLink = new JButton(chooseAllRemote);

        var treePanel = new JPanel(new MigLayout("ins 0", "[fill]"));
        treePanel.add(new JScrollPane(treeTable), "push, grow, wrap");

        var buttonPanel = new JPanel(new MigLayout("ins 0", "[]16[]"));
        var label = new JLabel(i18n("Designer.Panels.ResourceConflict.UseAll"));
        label.setFont(label.getFont().deriveFont(Font.BOLD, 12F));
        buttonPanel.add(label, "wrap");
        buttonPanel.add(allLocalLink, "pushx, growx, sg a");
        buttonPanel.add(allRemoteLink, "pushx, growx, sg a");
        treePanel.add(buttonPanel);
        return treePanel;
    }

    /**
     * Starts disabled until allFinishedListener sees every conflict resolved. On use, it records
     * each conflict's remote operation with its chosen resolution into the change. It then clears
     * cancel so resolve returns true, and disposes the dialog.
     */
    private final Action applyAction = new BaseAction("Actions.Apply") {
        {
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            conflicts.forEach(conflict -> change.putChoice(conflict.remote, conflict.resolution));

            cancel = false;
            dispose();
        }
    };

    /**
     * Sets every conflict to local. Each call fires its own change event, so Apply turns on after
     * the last conflict is set.
     */
    private final Action chooseAllLocal = new BaseAction("Designer.Panels.ResourceConflict.ChooseAllLocal") {
        @Override
        public void actionPerformed(ActionEvent e) {
            conflicts.forEach(c -> c.setResolution(ConflictChoice.useLocal()));
        }
    };

    /**
     * Same as chooseAllLocal but chooses the remote version for every conflict.
     */
    private final Action chooseAllRemote = new BaseAction("Designer.Panels.ResourceConflict.ChooseAllRemote") {
        @Override
        public void actionPerformed(ActionEvent e) {
            conflicts.forEach(c -> c.setResolution(ConflictChoice.useRemote()));
        }
    };

    private JPanel createHeaderPanel() {
        var panel = new JPanel(new MigLayout("ins 8px 16px 8px 16px"));
        panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base700));

        // The count is conflictNodes.size(), so it includes only conflicts shown in the tree.
        var header = new JLabel(i18n("Designer.Panels.ResourceConflict.Header.Title", conflictNodes.size()));
        header.setFont(header.getFont().deriveFont(Font.BOLD, 14f));
        header.setForeground(IgnitionLookAndFeel.Colors.Base800);
        panel.add(header, "wrap");
        var desc = new JLabel(i18n("Designer.Panels.ResourceConflict.Header.Description"));
        panel.add(desc);

        return panel;
    }

    /**
     * Cancel only disposes, which leaves cancel true. Apply is made the default button, so Enter
     * triggers it once it is enabled.
     */
    private JPanel createButtonPanel() {
        var buttons = new JPanel(new MigLayout("ins 8px 8px 8px 16px, ax trailing"));
        buttons.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base700));
        var applyButton = new JButton(applyAction);
        var cancelButton = new JButton(BaseAction.create("Actions.Cancel", null, this::dispose));
        buttons.add(cancelButton);
        buttons.add(applyButton);
        Later.makeDefaultButton(applyButton);
        return buttons;
    }

    /**
     * One local and one remote operation for the same resource plus the user's choice. A null
     * resolution means undecided. Listeners are the Apply check, the matching ConflictNode and,
     * while shown, its ConflictPanel.
     */
    private class Conflict extends AbstractChangeable {
        final ChangeOperation remote;
        final ChangeOperation local;

        ConflictChoice resolution;

        Conflict(ChangeOperation remote, ChangeOperation local) {
            this.remote = remote;
            this.local = local;

            // Both operations must be resource operations, or neither; a mismatch throws
            // IllegalArgumentException.
            if ((remote instanceof ResourceChangeOperation) != (local instanceof ResourceChangeOperation)) {
                throw new IllegalArgumentException("Conflict type mismatch");
            }
        }

        boolean isManifestConflict() {
            return local instanceof ManifestChangeOperation;
        }

        /**
         * Returns null when the local operation is not a resource operation; NodeRenderer then
         * sets no resource icon.
         */
        ResourceId getResourceId() {
            return local instanceof ResourceChangeOperation
                ? ((ResourceChangeOperation) local).getResourceId()
                : null;
        }

        /**
         * Manifest conflicts get a fixed name; otherwise the context supplies the display name for
         * the local operation's resource id.
         */
        String getDisplayName() {
            var op = local;
            if (op instanceof ManifestChangeOperation) {
                return "Project Manifest";
            }

            ResourceId resourceId = ChangeOperation.getResourceIdFromChange(op);
            assert resourceId != null;
            return context.getResourceDisplayName(resourceId);
        }

        boolean isLocal() {
            return resolution != null && resolution.isUseLocal();
        }

        boolean isRemote() {
            return resolution != null && resolution.isUseRemote();
        }

        boolean isResolved() {
            return resolution != null;
        }

        ConflictChoice getResolution() {
            return resolution;
        }

        /**
         * Accepts null to return a conflict to undecided, which the toggle buttons do when
         * deselected. Fires listeners even when the value is unchanged.
         */
        void setResolution(ConflictChoice resolution) {
            this.resolution = resolution;
            fireStateChanged();
        }
    }

    /**
     * Detail view for one conflict. Its header holds the abbreviated name, a file count, the local
     * and remote toggles and, when there is more than one conflict, the paginator. The scrollable
     * body stacks one FileDiffView per data file.
     */
    private class ConflictPanel extends JPanel {
        final Conflict conflict;
        final JToggleButton useLocal;
        final JToggleButton useRemote;

        ConflictPanel(Conflict conflict) {
            super(new MigLayout("ins 0"));

            this.conflict = conflict;

            // conflictListener is a field initializer and so is already set here; uninstall
            // removes it when the HolderPanel swaps in another panel.
            conflict.addChangeListener(conflictListener);

            // The toggles are not in a ButtonGroup. Both start unselected when the conflict is
            // undecided, and conflictListener resyncs both after every change, which keeps at most
            // one selected.
            useLocal = new JToggleButton(i18n("Designer.Panels.ResourceConflict.DiffPanel.UseLocal"), conflict.isLocal());
            useLocal.setToolTipText(i18n("Designer.Panels.ResourceConflict.DiffPanel.UseLocal.Tooltip"));
            useLocal.setMnemonic('L');

            useRemote = new JToggleButton(i18n("Designer.Panels.ResourceConflict.DiffPanel.UseRemote"), conflict.isRemote());
            useRemote.setToolTipText(i18n("Designer.Panels.ResourceConflict.DiffPanel.UseRemote.Tooltip"));
            useRemote.setMnemonic('R');

            var namePanel = new JPanel(new MigLayout("ins 0"));
            var displayName = conflict.getDisplayName();
            var nameLabel = new JLabel(abbreviate(displayName));
            nameLabel.setToolTipText(displayName);
            namePanel.add(nameLabel, "gapright 5");

            var filesPanel = new ScrollablePanel(new MigLayout());
            filesPanel.setScrollableTracksViewportWidth(true);

            if (!conflict.isManifestConflict()) {
                ResourceChangeOperation remote = (ResourceChangeOperation) conflict.remote;
                ResourceChangeOperation local = (ResourceChangeOperation) conflict.local;

                // Union of the data keys on both sides, so a file present on only one side still
                // gets a view. A side whose resource is null contributes no keys.
                Set<String> fileNames = new HashSet<>();
                Optional.ofNullable(ChangeOperation.getResourceFromChange(remote))
                    .ifPresent(resource -> fileNames.addAll(resource.getDataKeys()));
                Optional.ofNullable(ChangeOperation.getResourceFromChange(local))
                    .ifPresent(resource -> fileNames.addAll(resource.getDataKeys()));

                List<String> files = new ArrayList<>(fileNames);
                files.sort(Comparators.alphaNumeric(false));

                files.forEach(file -> {
                    var view = new FileDiffView(local, remote, file);
                    // Image and text views get a HeightAdjuster below them; binary views do not.
                    if (view.isNeedsHeightAdjusting()) {
                        filesPanel.add(view, "push, grow, wrap");
                        filesPanel.add(new HeightAdjuster(view, filesPanel), "ax 50%, wrap 10");
                    } else {
                        filesPanel.add(view, "push, grow, wrap 10");
                    }
                });

                // Gives "1 file" for one file and "0 files" or "3 files" otherwise.
                var fileLabel = new JLabel(String.format("%d file", files.size()) + (files.size() == 1 ? "" : "s"));
                fileLabel.setForeground(IgnitionLookAndFeel.Colors.Base700);
                namePanel.add(fileLabel);
            }

            var header = new JPanel(new MigLayout("gap 0, ins 8 0 8 0"));
            header.add(namePanel, "pushx");
            header.add(useLocal, "pad 0 0 0 1");
            header.add(useRemote);
            // With a single conflict there is nothing to page through, so the paginator is left
            // out.
            if (resourcePaginator.getTotal() > 1) {
                header.add(resourcePaginator, "gapleft 16px");
            }

            add(header, "pushx, growx, wrap");
            add(new JScrollPane(filesPanel), "push, grow");

            // Selecting a toggle sets that choice, and deselecting it clears the resolution to
            // null; either way the tree table's selection is then cleared.
            useLocal.addActionListener(e -> {
                conflict.setResolution(useLocal.isSelected() ? ConflictChoice.useLocal() : null);
                ConflictResolutionDialog.this.treeTable.clearSelection();
            });
            useRemote.addActionListener(e -> {
                conflict.setResolution(useRemote.isSelected() ? ConflictChoice.useRemote() : null);
                ConflictResolutionDialog.this.treeTable.clearSelection();
            });
        }

        /**
         * Keeps the end of long names. The name is reversed, cut to 75 characters with a trailing
         * "...", and reversed back. A 100-character name becomes "..." followed by its last 72
         * characters; names of 75 characters or fewer are returned unchanged.
         */
        private String abbreviate(String name) {
            if (name.length() > 75) {
                return StringUtils.reverse(StringUtils.abbreviate(StringUtils.reverse(name), 75));
            } else {
                return name;
            }
        }

        /**
         * Mirrors the resolution into both toggles, so choosing one deselects the other. Changes
         * made by keyboard or the "use all" buttons also show up here.
         */
        private final ChangeListener conflictListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                useLocal.setSelected(conflict.isLocal());
                useRemote.setSelected(conflict.isRemote());
            }
        };

        void uninstall() {
            conflict.removeChangeListener(conflictListener);
        }

        /**
         * Collapsible pane titled with one file name. The lower-cased extension picks an image,
         * text or binary comparison. needsHeightAdjusting is set only for image and text views.
         */
        private class FileDiffView extends CollapsiblePane {
            final ResourceChangeOperation local;
            final ResourceChangeOperation remote;
            final String filename;
            boolean needsHeightAdjusting = false;

            FileDiffView(ResourceChangeOperation local, ResourceChangeOperation remote, String filename) {
                super(filename);

                var view = new JPanel(new MigLayout("ins 0, flowy, fill, gap 5px, hidemode 3"));
                this.local = local;
                this.remote = remote;
                this.filename = filename;

                // Each side is empty when its operation is a delete or its resource has no data
                // under this file name.
                Optional<byte[]> localBytes = getData(local, filename);
                Optional<byte[]> remoteBytes = getData(remote, filename);

                // A name without a dot yields an empty extension, which matches neither set and
                // falls through to the binary view.
                String ext = StringUtils.substringAfterLast(filename, ".").toLowerCase();
                if (imageTypes.contains(ext)) {
                    view.add(setupImage(localBytes, remoteBytes), "push, grow");
                    setIcon(VectorIcons.get("image"));
                    needsHeightAdjusting = true;
                } else if (textTypes.contains(ext)) {
                    JComponent editor = setupText(localBytes, remoteBytes, ext);
                    view.add(editor, "hmin 200, push, grow");
                    setIcon(VectorIcons.get("file-text"));
                    needsHeightAdjusting = true;
                } else {
                    view.add(setupBinary(
                        filename,
                        Optional.ofNullable(ChangeOperation.getResourceFromChange(local)),
                        Optional.ofNullable(ChangeOperation.getResourceFromChange(remote))
                    ), "push, grow");
                    setIcon(VectorIcons.get("binary"));
                }

                setContentPane(view);
            }

            /**
             * For a non-delete operation the resource is asserted present; the file's bytes are
             * then looked up and may be absent.
             */
            private Optional<byte[]> getData(ResourceChangeOperation op, String filename) {
                if (op instanceof DeleteResourceOperation) {
                    return Optional.empty();
                } else {
                    Resource resource = ChangeOperation.getResourceFromChange(op);
                    assert resource != null;
                    byte[] bytes = resource.getData(filename).map(ImmutableBytes::getBytes).orElse(null);
                    return Optional.ofNullable(bytes);
                }
            }

            boolean isNeedsHeightAdjusting() {
                return needsHeightAdjusting;
            }

            /**
             * Each missing side is shown as a DeletedView, and the two sides are laid out in equal
             * halves.
             */
            JComponent setupImage(Optional<byte[]> local, Optional<byte[]> remote) {
                var localComponent = local
                    .<JComponent>map(bytes -> new ImageView(LOCAL_KEY, bytes))
                    .orElse(new DeletedView(LOCAL_KEY));
                var remoteComponent = remote
                    .<JComponent>map(bytes -> new ImageView(REMOTE_KEY, bytes))
                    .orElse(new DeletedView(REMOTE_KEY));
                return create5050Split(localComponent, remoteComponent);
            }

            /**
             * When both sides have bytes, they are decoded as UTF-8 into a read-only side-by-side
             * diff editor with its legend bar and toolbar emptied. Otherwise each side is shown
             * alone, as a plain read-only viewer or a DeletedView.
             */
            JComponent setupText(Optional<byte[]> local, Optional<byte[]> remote, String ext) {
                if (local.isPresent() && remote.isPresent()) {
                    CodeEditorDiffPane editor = new CodeEditorDiffPane(
                        StringUtils.toEncodedString(local.get(), StandardCharsets.UTF_8),
                        StringUtils.toEncodedString(remote.get(), StandardCharsets.UTF_8)
                    ) {
                        @Override
                        protected JComponent createLegendBar() {
                            return new JPanel();
                        }

                        @Override
                        protected void customizeToolBar(JComponent toolbar) {
                        }

                        // Both diff titles are created as empty centered header labels; their text
                        // is supplied by setFromTitle and setToTitle below.
                        @Override
                        protected JComponent createFromTitle() {
                            return createCenteredHeader();
                        }

                        @Override
                        protected JComponent createToTitle() {
                            return createCenteredHeader();
                        }

                        private JLabel createCenteredHeader() {
                            var label = new HeaderLabel(null);
                            label.setHorizontalAlignment(SwingConstants.CENTER);
                            return label;
                        }
                    };

                    editor.setFromTitle(BundleUtil.i18n(LOCAL_KEY));
                    editor.setToTitle(BundleUtil.i18n(REMOTE_KEY));
                    editor.setReadOnly(true);
                    editor.setChangedColor(new Color(0xcad7f9));
                    editor.setInsertedColor(new Color(0xbce5bb));
                    editor.setDeletedColor(new Color(0xfeddd6));
                    // Computes the diff highlighting after the titles, read-only flag and changed,
                    // inserted and deleted colors have been set.
                    editor.diff();
                    return editor;
                } else {
                    return create5050Split(
                        local
                            .map(bytes -> new String(bytes, StandardCharsets.UTF_8))
                            .map(string -> createPlainTextViewer(LOCAL_KEY, string, ext))
                            .orElse(new DeletedView(LOCAL_KEY)),
                        remote
                            .map(bytes -> new String(bytes, StandardCharsets.UTF_8))
                            .map(string -> createPlainTextViewer(REMOTE_KEY, string, ext))
                            .orElse(new DeletedView(REMOTE_KEY))
                    );
                }
            }

            /**
             * Wraps a non-editable CodeEditor holding the text under a centered header for the
             * given title key.
             */
            private JComponent createPlainTextViewer(String titleKey, String text, String ext) {
                var editor = new CodeEditor(DefaultSettings.getDefaults());
                editor.setText(text);
                editor.setEditable(false);

                var panel = new JPanel(new MigLayout("ins 0"));
                panel.add(HeaderLabel.forKey(titleKey), "pushx, ax 50%, wrap");
                panel.add(editor, "push, grow");
                return panel;
            }

            /**
             * Takes Resources rather than bytes because BinaryView also shows modification
             * details. A side gets a BinaryView only when its resource exists and has data under
             * this file name; otherwise it gets a DeletedView.
             */
            JComponent setupBinary(String filename, Optional<Resource> local, Optional<Resource> remote) {
                return create5050Split(
                    local
                        .filter(resource -> resource.getData(filename).isPresent())
                        .<JComponent>map(resource -> new BinaryView(LOCAL_KEY, filename, resource))
                        .orElse(new DeletedView(LOCAL_KEY)),
                    remote
                        .filter(resource -> resource.getData(filename).isPresent())
                        .<JComponent>map(resource -> new BinaryView(REMOTE_KEY, filename, resource))
                        .orElse(new DeletedView(REMOTE_KEY))
                );
            }

            /**
             * Size group "sg a" gives both components the same width, so each side gets half the
             * row.
             */
            JComponent create5050Split(JComponent left, JComponent right) {
                var split = new JPanel(new MigLayout("gap 8px"));
                split.add(left, "push, grow, sg a");
                split.add(right, "push, grow, sg a");
                return split;
            }

            /**
             * Summary of one side of a binary file. It shows the byte size, the last modification
             * time as "dd MMM yyyy HH:mm:ss", the modifying actor, and the MD5 digest in hex.
             */
            private class BinaryView extends JPanel {
                BinaryView(String titleKey, String filename, Resource resource) {
                    super(new MigLayout("ins 0"));

                    var detailPanel = new JPanel(new MigLayout("ins 5"));
                    detailPanel.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border, 1));
                    byte[] bytes = resource.getData(filename).map(ImmutableBytes::getBytes).orElse(null);
                    // Reports 0 bytes when the resource has no data for the file.
                    detailPanel.add(createLabel(String.format("<html><b>%s</b> bytes", bytes == null ? 0 : bytes.length), "file"), "wrap");
                    Optional<LastModification> modification = LastModification.of(resource);
                    // The date and actor lines are empty when LastModification.of finds no
                    // modification for the resource.
                    String date = modification
                        .map(m -> new SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(m.timestamp()))
                        .orElse("");
                    detailPanel.add(createLabel(String.format("<html><b>%s", date), "calendar"), "wrap");
                    detailPanel.add(createLabel(String.format("%s", modification.map(LastModification::actor).orElse("")), "user"), "wrap");
                    detailPanel.add(createLabel(String.format("<html><b>%s", displayHash(DigestUtils.md5(bytes))), "console"), "wrap");

                    add(HeaderLabel.forKey(titleKey), "ax 50%, wrap");
                    add(detailPanel, "push, grow");
                }

                private JLabel createLabel(String text, String icon) {
                    var label = new JLabel(text);
                    label.setIcon(VectorIcons.get(icon));
                    label.setIconTextGap(11);
                    return label;
                }

                /**
                 * Each digest byte becomes two lower-case hex digits, with negative bytes printed
                 * as unsigned: for example -1 becomes "ff". A 16-byte MD5 digest gives 32
                 * characters.
                 */
                private String displayHash(byte[] digest) {
                    var hex = new StringBuilder();
                    for (byte b : digest) {
                        hex.append(String.format("%02x", b));
                    }
                    return hex.toString();
                }
            }

            /**
             * Placeholder for a side where the file is absent: the title header over a large grey
             * delete icon with the "deleted" text.
             */
            private class DeletedView extends JPanel {
                DeletedView(String titleKey) {
                    super(new MigLayout("ins 0"));
                    add(HeaderLabel.forKey(titleKey), "pushx, ax 50%, wrap");

                    var icon = VectorIcons.get("delete").scaleToSize(48).setColor(new Color(0xaab4bd));
                    var label = new JLabel(BundleUtil.i18n("Designer.Panels.ResourceConflict.Deleted"), icon, SwingConstants.CENTER);
                    label.setFont(HeaderLabel.FONT);
                    label.setBackground(IgnitionLookAndFeel.Colors.Base300);
                    label.setBorder(new LineBorder(IgnitionLookAndFeel.Colors.Base500));
                    label.setOpaque(true);
                    label.setVerticalAlignment(SwingConstants.CENTER);
                    label.setVerticalTextPosition(SwingConstants.BOTTOM);
                    label.setHorizontalTextPosition(SwingConstants.CENTER);
                    add(label, "push, grow");
                }
            }

            /**
             * Decodes the bytes with ImageIO into a scrollable label. A null array shows the "not
             * present" text, and any exception while decoding or wrapping the image shows the "no
             * preview" text.
             */
            private class ImageView extends JPanel {
                BufferedImage image;
                JLabel imageLabel;

                ImageView(String titleKey, byte[] imageData) {
                    super(new MigLayout("ins 0"));
                    try {
                        if (imageData != null) {
                            image = ImageIO.read(new ByteArrayInputStream(imageData));
                            imageLabel = new JLabel(new ImageIcon(image));
                        } else {
                            imageLabel = new JLabel(BundleUtil.i18n("Designer.Panels.ResourceConflict.View.NotPresent"), JLabel.CENTER);
                        }
                    } catch (Exception e) {
                        imageLabel = new JLabel(BundleUtil.i18n("Designer.Panels.ResourceConflict.View.NoPreview"), JLabel.CENTER);
                    }

                    add(HeaderLabel.forKey(titleKey), "pushx, ax 50%, wrap");
                    add(new JScrollPane(imageLabel), "push, grow");
                }
            }
        }
    }

    /**
     * Category row in the tree. The category key is localized once here, and each ConflictNode
     * child gets this row as its parent. Column 0 returns the row itself so NodeRenderer can read
     * the category and expanded state; every other column is empty.
     */
    private class ResourceTypeNode extends DefaultExpandableRow {
        final List<ConflictNode> nodes;
        final String category;

        ResourceTypeNode(String category, Collection<Conflict> conflicts) {
            this.category = BundleUtil.i18n(category);
            nodes = conflicts.stream()
                .map(ConflictNode::new)
                .collect(Collectors.toList());

            nodes.forEach(row -> row.setParent(this));
        }

        @Override
        public List<?> getChildren() {
            return nodes;
        }

        @Override
        public Object getValueAt(int i) {
            return i == 0 ? this : null;
        }
    }

    /**
     * Tree row for one conflict. The display name is cached at construction, and a listener on the
     * conflict repaints this row whenever its resolution changes.
     */
    private class ConflictNode extends AbstractRow {
        private final Conflict conflict;
        private final String displayName;

        ConflictNode(Conflict conflict) {
            this.conflict = conflict;
            this.displayName = conflict.getDisplayName();

            conflict.addChangeListener(e ->
                treeTableModel.fireTableRowsUpdated(treeTableModel.getRowIndex(this), 1)
            );
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Column 1 yields the Strategy of the chosen resolution or null, which ResolutionRenderer
         * shows as undecided.
         */
        @Override
        public Object getValueAt(int i) {
            if (i == 0) {
                return this;
            } else if (i == 1 && conflict.getResolution() != null) {
                return conflict.getResolution().getStrategy();
            } else {
                return null;
            }
        }
    }

    /**
     * Shared renderer for the resolution column. A Strategy value gets the check icon and the
     * localized local or remote text, while null shows the undecided text without an icon. Text
     * and icon colors follow the selection state.
     */
    private static class ResolutionRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column
        ) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (value instanceof Strategy) {
                setIcon(isSelected ? checkSelected : check);
                setForeground(isSelected ? IgnitionLookAndFeel.Colors.Base000 : IgnitionLookAndFeel.Colors.Base900);

                if (value == Strategy.LOCAL) {
                    setText(LOCAL_VALUE);
                } else if (value == Strategy.REMOTE) {
                    setText(REMOTE_VALUE);
                }
            } else {
                setIcon(null);
                setForeground(isSelected ? IgnitionLookAndFeel.Colors.Base000 : IgnitionLookAndFeel.Colors.Base700);
                setText(UNDECIDED);
            }
            return this;
        }
    }

    /**
     * Category rows get a folder icon that reflects expansion and is indented once. Conflict rows
     * get the context's icon for their resource path and are indented twice.
     */
    private class NodeRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column
        ) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            int indent = treeTable.getIndent();

            if (value instanceof ResourceTypeNode) {
                setText(((ResourceTypeNode) value).category);
                boolean isExpanded = ((ResourceTypeNode) value).isExpanded();
                Icon icon;
                if (isExpanded) {
                    icon = isSelected ? folderOpenSelected : folderOpen;
                } else {
                    icon = isSelected ? folderSelected : folder;
                }
                setIcon(icon);
                setBorder(BorderFactory.createEmptyBorder(0, indent, 0, 0));
            } else if (value instanceof ConflictNode) {
                setText(((ConflictNode) value).getDisplayName());
                ResourceId resourceId = ((ConflictNode) value).conflict.getResourceId();

                if (resourceId != null) {
                    Icon icon = context.getResourceIcon(resourceId.getResourcePath());
                    setIcon(icon);
                }

                setBorder(BorderFactory.createEmptyBorder(0, indent*2, 0, 0));
            }
            return this;
        }
    }

    /**
     * Previous and next navigation over the same node list as conflictNodes. current is -1 until
     * the first setPage. Moving selects the row in the tree, and the selection listener then
     * builds the new panel and calls setPage.
     */
    private class ResourcePaginator extends JPanel {
        private final List<ConflictNode> nodes;
        private final TreeTable treeTable;

        int current = -1;

        JButton prevButton;
        JButton nextButton;
        JLabel pageLabel;

        ResourcePaginator(TreeTable treeTable, List<ConflictNode> conflictNodes) {
            super(new MigLayout("ins 0", "[]8[]8[]"));

            this.treeTable = treeTable;
            this.nodes = conflictNodes;

            prevButton = new JButton(new AbstractAction(null, VectorIcons.get("arrow-left")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    prev();
                }
            });

            nextButton = new JButton(new AbstractAction(null, VectorIcons.get("arrow-right")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    next();
                }
            });

            pageLabel = new JLabel();

            add(prevButton);
            add(pageLabel);
            add(nextButton);
        }

        int getTotal() {
            return nodes.size();
        }

        /**
         * indexOf returns -1 for a node not in the list.
         */
        void setPage(ConflictNode node) {
            current = nodes.indexOf(node);
            updateLabel();
            updateButtons();
        }

        /**
         * Moves to the preceding conflict by selecting it in the tree; does nothing on the first.
         */
        void prev() {
            if (current > 0) {
                treeTable.setSelectedRow(nodes.get(--current));
                updateLabel();
                updateButtons();
            }
        }

        /**
         * Moves to the following conflict by selecting it in the tree.
         */
        void next() {
            if (current < nodes.size()) {
                treeTable.setSelectedRow(nodes.get(++current));
                updateLabel();
                updateButtons();
            }
        }

        /**
         * The label is one-based: index 1 of 5 nodes reads "2 OF 5".
         */
        void updateLabel() {
            pageLabel.setText(String.format("<html><b>%d</b>&nbsp;OF&nbsp;<b>%d</b></html>", current + 1, nodes.size()));
        }

        /**
         * Previous is disabled on the first conflict and next on the last; with 5 nodes, current 4
         * disables next.
         */
        void updateButtons() {
            prevButton.setEnabled(current > 0);
            nextButton.setEnabled(current < nodes.size() - 1);
        }
    }
}
