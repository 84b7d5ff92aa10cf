/*
 * Shows one tag, usually a UDT type, as an editable tree of StructureNode objects built from the
 * tag manager's TypeStructure runtime property. A vertical toolbar and a popup menu create tags,
 * folders, UDT instances and OPC items, and delete, undelete, cut, copy or paste nodes. Selecting
 * nodes lazily loads their TagConfigurationModel and reports the models, with a set of parameter
 * names, to the EditSelectionListener. Each node keeps new, modified and deleted flags plus a
 * cached model or local config, and getModifiedConfigurations walks the tree to turn them into
 * edits. Invalid nodes are recorded in each ancestor's invalidNodes set, which drives the
 * renderer's underlines and the header warning icon.
 */
package com.garvozo.ignition.designer.tags.editing.dialog;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.IgnitionLookAndFeel.Colors;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.tree.node.InfoNode;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.SearchableChoicePicker;
import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton;
import com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper;
import com.garvozo.ignition.client.util.gui.tree.AutoscrollingJTree;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundExtendedPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.opc.BrowseElementTree;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownParameters;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.TagStructureTree;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.Comparators;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCItemType;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode;
import com.garvozo.ignition.designer.tags.TagIcons;
import com.garvozo.ignition.designer.tags.editing.ConfigModificationListener;
import com.garvozo.ignition.designer.tags.opc.OpcSelectionPanel;
import com.garvozo.ignition.designer.tags.opc.OpcUtilsKt;
import com.garvozo.ignition.designer.tags.tree.TagRenderer;
import com.garvozo.ignition.designer.tags.tree.TagTransferHandler;
import com.garvozo.ignition.designer.tags.util.TagUtilities;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideButton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.synth.SynthTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import kotlin.Unit;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * The panel is its own TreeSelectionListener, so every selection change in the tree goes through
 * valueChanged and then setSelectedNodes.
 */
@SuppressWarnings("Duplicates")
public class TagStructurePanel extends JPanel implements TreeSelectionListener {

	/**
	 * Identifies InternalTransferable payloads; isAcceptableDropFlavor compares flavors against
	 * this exact instance, and the other checks use equals.
	 */
	public static final DataFlavor FLAVOR_STRUCTURE_NODE_LIST = new DataFlavor(StructureNodeList.class, null);
	private LoggerEx logger = LoggerEx.newBuilder().build("tags.editing.structure");
	private AutoscrollingJTree tree;
	private DesignerContext context;
	private EditSelectionListener listener;

	/**
	 * Path of the tag being edited, or null after clear(); find uses its length as the number of
	 * leading path components to skip.
	 */
	private TagPath rootPath = null;
	/**
	 * Node list from the last setSelectedNodes call, or null before any selection;
	 * getParentForNewItem and markNodesChanged read it instead of the live tree selection.
	 */
	private List<StructureNode> selected = null;

	private JToolBar toolBar;
	private JButton newTagButton;
	private JPopupMenu tagMenu;
	private JideButton newFolderButton;
	private JButton newUdtButton;
	private JButton opcButton;
	private JideButton deleteButton;
	private TagAction deleteAction;
	private JideButton undeleteButton;
	private TagAction undeleteAction;
	private TagAction cutAction;
	private TagAction copyAction;
	private TagAction pasteAction;
	private JLabel warningIcon;
	private SearchableChoicePicker<NewUdtTagChoice> picker;

	/**
	 * Optional; fireModified does nothing while this is null.
	 */
	private ConfigModificationListener modificationListener;

	public TagStructurePanel(DesignerContext context, EditSelectionListener listener) {
		this.context = context;
		this.listener = listener;
		initComponents();
	}

	/**
	 * createActions runs last because it binds keys on the tree and appends the delete and
	 * undelete buttons to the toolbar after the creation buttons.
	 */
	protected void initComponents() {
		setLayout(new MigLayout("ins 0 0 0 4"));
		tree = createTree();

		// Starts hidden; maybeSetWarningVisible and loadTreeStructureFinish show it when the root
		// has invalid descendants.
		warningIcon = new JLabel(VectorIcons.get("warning").setColor(Colors.IconWarning), SwingConstants.TRAILING);
		warningIcon.setToolTipText("Structure contains invalid parent data types.");
		warningIcon.setVisible(false);

		JPanel header = new JPanel(new MigLayout("ins 0"));

		header.add(new TagDialogHeader(i18n("TagUdtStructurePanel.Title")));
		header.add(warningIcon, "pushx");

		toolBar = new JToolBar(SwingConstants.VERTICAL);
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		IgnitionLookAndFeel.setOpaque(toolBar, false);

		newFolderButton = new JideButton(new NewFolderAction());
		newTagButton = new JideButton(IconUtil.getRootIcon("tags/tag-new.png"));
		newTagButton.setToolTipText(i18n("Actions.NewTag.Desc"));
		tagMenu = new JPopupMenu();
		// The menu starts empty; configureToolbar fills it with one NewTagAction per allowed
		// atomic tag type whenever a root is set.
		JPopupMenuHelper.bind(newTagButton, tagMenu);

		picker = createPicker();
		// Each time the popup opens, the filter is cleared so that text typed on a previous
		// opening does not hide choices, and the picker is then attached to the new popup.
		newUdtButton = new AbstractJidePopupButton(TagUtilities.getIconForType(TagObjectType.UdtInstance)) {

			@Override
			protected void initPopup(JidePopup popup) {
				picker.clearFilter();
				picker.init(this, popup);
			}

		};
		newUdtButton.setToolTipText(i18n("Actions.NewInstance.Desc"));

		// A single chooser instance is reused for every opening of the OPC popup.
		OpcChooser opcChooser = new OpcChooser();
		opcButton = new AbstractJidePopupButton(VectorIcons.get("plc")) {
			@Override
			protected void initPopup(JidePopup popup) {
				opcChooser.init(this, popup);
			}
		};
		opcButton.setToolTipText(i18n("Actions.BrowseDevices.Name"));

		toolBar.add(newFolderButton);
		toolBar.add(newTagButton);
		toolBar.add(newUdtButton);
		toolBar.add(opcButton);

		JPanel treePanel = new JPanel(new MigLayout("ins 0, gap 0, fill"));
		treePanel.add(new JScrollPane(tree), "push, grow");
		// With hidemode 3, the toolbar takes no space when configureToolbar hides it for roots
		// that are not type paths.
		treePanel.add(toolBar, "hidemode 3, pushy, growy, dock east");

		add(header, "pushx, growx, wrap");
		add(treePanel, "push, grow");

		createActions();
	}

	/**
	 * Picking a choice fires the "selectedChoice" property change, which creates a UdtInstance tag
	 * under getParentForNewItem. The name check passed to createNewTag uses getChild, so a name is
	 * taken whenever a child matches it case-insensitively, even a deleted one. The new node is
	 * appended after the existing children, without the foldersFirst re-sort that NewTagAction
	 * applies. Selection is queued with invokeLater, so it runs after the current handler returns
	 * and the structure change has been applied.
	 */
	private SearchableChoicePicker<NewUdtTagChoice> createPicker() {
		SearchableChoicePicker<NewUdtTagChoice> picker = new SearchableChoicePicker<>();
		picker.addPropertyChangeListener("selectedChoice", evt -> {
			NewUdtTagChoice udt = (NewUdtTagChoice) evt.getNewValue();
			StructureNode parent = getParentForNewItem();
			// A null parent means several nodes are selected, or that no StructureNode root is
			// loaded; in both cases nothing is created.
			if (parent != null) {
				TagConfiguration tc = TagUtilities.createNewTag(this, parent.getCurrentPath(), udt.getTagType(),
						proposed -> parent.getChild(proposed) != null);
				if (tc != null) {
					StructureNode newNode = configureNewNode(parent, tc, isDataTypePathValid(tc));
					parent.addChild(newNode);
					getTreeModel().nodeStructureChanged(parent);
					SwingUtilities.invokeLater(() -> tree.setSelectionPath(getTreePathFor(newNode)));
					fireModified();
				}
			}
		});
		picker.setListCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			                                              boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The label is the display name, the non-type path form of the UDT type built in
				// getUdtChoices, rather than the choice object's default text.
				setText(((NewUdtTagChoice) value).getDisplayName());
				return this;
			}
		});

		return picker;
	}

	private AutoscrollingJTree createTree() {

		AutoscrollingJTree tagTree = new AutoscrollingJTree();
		// Overriding both line painters with empty bodies removes the connecting lines while
		// keeping Synth's other tree painting.
		tagTree.setUI(new SynthTreeUI() {
			@Override
			protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
				// no lines
			}

			@Override
			protected void paintVerticalLine(Graphics g, JComponent c, int x, int top, int bottom) {
				// no lines
			}

		});

		tagTree.setCellRenderer(new StructureNodeRenderer(context));
		tagTree.setDragEnabled(true);
		tagTree.setShowsRootHandles(true);
		tagTree.setExpandsSelectedPaths(true);

		tagTree.getSelectionModel().addTreeSelectionListener(this);
		tagTree.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

		// Tooltips from the cell renderer only appear for components registered with the shared
		// ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(tagTree);

		return tagTree;
	}

	/**
	 * Shows the icon only when asked to and the root has invalid descendants, and hides it only
	 * when asked to and the root has none. In every other case the icon is left as it is. Nothing
	 * happens while the root is a LoadingNode or ErrorNode.
	 */
	private void maybeSetWarningVisible(boolean isVisible) {
		StructureNode root = getRootIfStructureNode();
		if (root != null) {
			if (isVisible) {
				if (!warningIcon.isVisible()) {
					if (!root.invalidNodes.isEmpty()) {
						warningIcon.setVisible(true);
					}
				}
			} else {
				if (warningIcon.isVisible()) {
					if (root.invalidNodes.isEmpty()) {
						warningIcon.setVisible(false);
					}
				}
			}
		}
	}

	/**
	 * Walks upward and records in each ancestor the child through which the invalid node is
	 * reached, repainting that ancestor. The walk stops at the first ancestor that already lists
	 * its child, because everything above it is already marked. Example: invalid C under B under
	 * root A adds C to B's set and B to A's set.
	 */
	private void setInvalidNode(StructureNode invalid) {
		StructureNode currNode = invalid;
		StructureNode parentNode = currNode.parent;
		while (parentNode != null) {
			if (!parentNode.invalidNodes.contains(currNode)) {
				parentNode.invalidNodes.add(currNode);
				getTreeModel().nodeChanged(parentNode);
				currNode = parentNode;
				parentNode = (StructureNode) parentNode.getParent();
			} else {
				break;
			}
		}
		maybeSetWarningVisible(true);
	}

	/**
	 * Same upward propagation as setInvalidNode but without nodeChanged calls. addChild uses it,
	 * including while loadTreeStructure builds nodes before setRoot hands them to a model.
	 */
	private void addInvalidNode(StructureNode invalid) {
		StructureNode currNode = invalid;
		StructureNode parentNode = currNode.parent;
		while (parentNode != null) {
			if (!parentNode.invalidNodes.contains(currNode)) {
				parentNode.invalidNodes.add(currNode);
				currNode = parentNode;
				parentNode = (StructureNode) parentNode.getParent();
			} else {
				break;
			}
		}
		maybeSetWarningVisible(true);
	}

	/**
	 * Removes the link in each ancestor, but keeps climbing only while an ancestor's set becomes
	 * empty, so ancestors that still reach other invalid nodes stay marked. Example: B lists C and
	 * D; removing C leaves {D}, so A keeps B.
	 */
	private void removeInvalidNode(StructureNode invalid) {
		StructureNode currNode = invalid;
		StructureNode parentNode = currNode.parent;
		while (parentNode != null) {
			parentNode.invalidNodes.remove(currNode);
			getTreeModel().nodeChanged(parentNode);
			if (parentNode.invalidNodes.isEmpty()) {
				currNode = parentNode;
				parentNode = (StructureNode) parentNode.getParent();
			} else {
				break;
			}
		}
		maybeSetWarningVisible(false);
	}

	/**
	 * Wires the popup menu, the transfer handler and the five edit actions. Each action's
	 * accelerator is bound on the tree's input map under a custom key, so it also works while the
	 * tree is an ancestor of the focused component.
	 */
	private void createActions() {

		EditPopupMenu popupMenu = new EditPopupMenu();
		tree.addMouseListener(popupMenu);

		new UdtTransferHandler(tree, context);

		// Delete requires the base rule (root is a UdtType) and also the delete button's state,
		// which refreshEnabledItems computes from the selection. The enabled refresh is queued so
		// that it runs after the node flags and model events from StructureNode::delete are
		// processed.
		deleteAction = new TagAction("Actions.Delete", VectorIcons.get("delete")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				getSelectedNodes().forEach(StructureNode::delete);
				EventQueue.invokeLater(TagStructurePanel.this::refreshEnabledItems);
				fireModified();
			}

			@Override
			protected boolean evaluateEnabled() {
				return super.evaluateEnabled() && deleteButton.isEnabled();
			}
		};
		deleteButton = createButton(deleteAction);
		toolBar.add(deleteButton);

		KeyStroke deleteAccel = (KeyStroke) deleteAction.getValue(Action.ACCELERATOR_KEY);
		tree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(deleteAccel, "customDeleteAction");
		tree.getActionMap().put("customDeleteAction", deleteAction);

		// Clears only the node's own flag; descendants show as deleted through isDeleted() while
		// an ancestor is flagged. delete() took the node out of the invalid tracking, so a node
		// that is invalid itself or has invalid descendants is propagated upward again.
		undeleteAction = new TagAction("tags.udt.editing.undoDelete", VectorIcons.get("undo")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				getSelectedNodes().forEach(node -> {
					node.isDeleted = false;
					if (!node.isValid || !node.invalidNodes.isEmpty()) {
						setInvalidNode(node);
					}
					getTreeModel().nodeStructureChanged(node);
				});
				EventQueue.invokeLater(TagStructurePanel.this::refreshEnabledItems);
				fireModified();
			}

			@Override
			protected boolean evaluateEnabled() {
				return super.evaluateEnabled() && undeleteButton.isEnabled();
			}
		};
		undeleteButton = createButton(undeleteAction);
		undeleteButton.setEnabled(false);
		toolBar.add(undeleteButton);

		// Delegates to the tree's standard "cut" action with a new event whose source is the tree,
		// so the Swing transfer action works on the tree and its UdtTransferHandler rather than on
		// the menu item or button that fired.
		cutAction = new TagAction("Actions.Cut", VectorIcons.get("cut")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				Action treeCutAction = tree.getActionMap().get("cut");
				ActionEvent evt = new ActionEvent(tree, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers());
				treeCutAction.actionPerformed(evt);
				EventQueue.invokeLater(TagStructurePanel.this::refreshEnabledItems);
				fireModified();
			}

			@Override
			protected boolean evaluateEnabled() {

				// Cut is refused if any selected node is inherited, deleted (itself or through an
				// ancestor), or the root; an empty selection passes the check.
				if (!super.evaluateEnabled()) {
					return false;
				}

				List<StructureNode> selectedNodes = getSelectedNodes();

				return selectedNodes.stream()
						.noneMatch(sn -> sn.isInherited() || sn.isDeleted() || getRootIfStructureNode().equals(sn));

			}

		};
		KeyStroke cutAccel = (KeyStroke) cutAction.getValue(Action.ACCELERATOR_KEY);
		tree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(cutAccel, "customCutAction");
		tree.getActionMap().put("customCutAction", cutAction);

		copyAction = new TagAction("Actions.Copy", VectorIcons.get("copy")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				Action treeCopyAction = tree.getActionMap().get("copy");
				ActionEvent evt = new ActionEvent(tree, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers());
				treeCopyAction.actionPerformed(evt);
			}

			@Override
			protected boolean evaluateEnabled() {

				if (!super.evaluateEnabled()) {
					return false;
				}

				List<StructureNode> selectedNodes = getSelectedNodes();

				// Unlike cut, copy allows inherited nodes, because copying leaves the originals in
				// place.
				return selectedNodes.stream()
						.noneMatch(sn -> sn.isDeleted() || getRootIfStructureNode().equals(sn));

			}
		};
		KeyStroke copyAccel = (KeyStroke) copyAction.getValue(Action.ACCELERATOR_KEY);
		tree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(copyAccel, "customCopyAction");
		tree.getActionMap().put("customCopyAction", copyAction);

		// Paste has no extra rule; it is enabled whenever the root is a UdtType.
		pasteAction = new TagAction("Actions.Paste", VectorIcons.get("paste")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				Action thePasteAction = tree.getActionMap().get("paste");
				ActionEvent evt = new ActionEvent(tree, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers());
				thePasteAction.actionPerformed(evt);
				fireModified();
			}

		};
		KeyStroke pasteAccel = (KeyStroke) pasteAction.getValue(Action.ACCELERATOR_KEY);
		tree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(pasteAccel, "customPasteAction");
		tree.getActionMap().put("customPasteAction", pasteAction);

		// The popup holds the same Action instances as the key bindings, so both share one enabled
		// state.
		popupMenu.add(cutAction);
		popupMenu.add(copyAction);
		popupMenu.add(pasteAction);
		popupMenu.add(deleteAction);
		popupMenu.add(undeleteAction);
	}

	/**
	 * Shows a non-expandable "Loading..." placeholder; getRootIfStructureNode returns null until a
	 * StructureNode root is set.
	 */
	public void clear() {
		rootPath = null;
		setRoot(new LoadingNode());
	}

	/**
	 * Prefers the root node's current path, which follows a rename through the cached model's
	 * name; rootPath is used only when no StructureNode root is shown.
	 */
	public TagPath getRootPath() {
		StructureNode n = getRootIfStructureNode();
		return n == null ? rootPath : n.getCurrentPath();
	}

	/**
	 * Edits come back in depth-first pre-order, so the root's edit, when present, is first. For a
	 * new root with more than one edit, every later entry is attached to the first as a child and
	 * only that one is returned. Example: [root, a, b] becomes [root] with a and b as its
	 * children.
	 */
	public List<TagConfiguration> getModifiedConfigurations() {
		List<TagConfiguration> ret = new ArrayList<>();
		StructureNode n = getRootIfStructureNode();
		if (n == null) {
			return Collections.emptyList();
		}
		collectEdits(ret, n);

		if (n.isNew() && ret.size() > 1) {
			// all top level nodes are children of root node
			TagConfiguration rootCfg = ret.get(0);
			for (int i = 1; i < ret.size(); i++) {
				rootCfg.addChild(ret.get(i));
			}
			ret = Arrays.asList(rootCfg);
		}
		return ret;
	}

	/**
	 * A node contributes only when isModified() holds and getEdit returns a config; a new node
	 * also needs getCount() above zero. Children are visited whether or not the parent
	 * contributed, and isModified reads each node's own flags, so descendants of a deleted node
	 * add nothing unless they were flagged themselves.
	 */
	protected void collectEdits(List<TagConfiguration> config, StructureNode node) {
		if (node.isModified()) {
			TagConfiguration tc = node.getEdit();
			if (tc != null && (!node.isNew() || tc.getCount() > 0)) {
				config.add(tc);
			}
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			TreeNode tn = node.getChildAt(i);
			if (tn instanceof StructureNode) {
				collectEdits(config, (StructureNode) tn);
			}
		}
	}

	/**
	 * Nodes are rebuilt by the reload, so the selection is remembered as current tag paths and
	 * restored by lookup. Paths that no longer resolve are dropped by setSelectedTags, and the
	 * root is selected when nothing was selected.
	 */
	public void reloadRootTag() {
		List<TagPath> previousSelection = getSelectedNodesRaw().stream().map(StructureNode::getCurrentPath).collect(
				Collectors.toList());
		loadRootTag(rootPath);
		if (!previousSelection.isEmpty()) {
			setSelectedTags(previousSelection);
		} else {
			setSelectedTags(List.of(rootPath));
		}
	}

	public void loadRootTag(TagPath rootObject) {
		clear();
		rootPath = rootObject;
		if (rootPath != null) {
			// The root starts with null info, not new and valid; loadTreeStructureFinish fills its
			// info from the browse results, and it is only installed with setRoot after its
			// children are built.
			StructureNode node = new StructureNode(null, null, false, true);
			loadTreeStructure(rootObject, node);
			setRoot(node);
		}
	}

	protected DefaultTreeModel getTreeModel() {
		return (DefaultTreeModel) tree.getModel();
	}

	StructureNode getLastSelectedStructureNode() {
		return (StructureNode) tree.getLastSelectedPathComponent();
	}

	protected StructureNode getRootIfStructureNode() {
		TreeNode n = (TreeNode) getTreeModel().getRoot();
		return n instanceof StructureNode ? (StructureNode) n : null;
	}

	protected void setRoot(TreeNode node) {
		// asksAllowsChildren is true, so the tree decides leaves from getAllowsChildren (atomic
		// tags) rather than from child counts; empty folders still show as expandable.
		tree.setModel(new DefaultTreeModel(node, true));
		configureToolbar();
	}

	/**
	 * The toolbar is shown only when rootPath is a type path. For those roots, the new-tag menu is
	 * rebuilt from the provider's allowed atomic types and the UDT picker's choices are reloaded.
	 */
	protected void configureToolbar() {
		tagMenu.removeAll();
		boolean vis = TagConstants.isTypePath(rootPath);
		if (vis) {
			TagProviderProps props = context.getTagManager().getProviderProperties(rootPath.getSource());
			props.getAllowedTypes().stream()
					.filter(ttd -> TagObjectType.AtomicTag.equals(ttd.getObjectType()))
					.forEach(d -> tagMenu.add(new NewTagAction(BundleUtil.get().getString("Actions.NewTag.Type",
							d.toString()), d)));

			picker.setChoices(getUdtChoices());
		}
		toolBar.setVisible(vis);
	}

	/**
	 * Reads the TypeManifest runtime property of "_types_" on the root's provider and blocks until
	 * it returns. The edited type itself is excluded (case-insensitively). Types inside subfolders
	 * (containing "/") are listed first, then top-level types, each group sorted alphanumerically.
	 * Example: ["Motor", "Pumps/Pump", "Valve"] with root Motor gives "Pumps/Pump" then "Valve".
	 * Any failure is logged and the choices collected so far are returned.
	 */
	private List<NewUdtTagChoice> getUdtChoices() {
		List<NewUdtTagChoice> udtTagActions = new ArrayList<>();
		try {
			@SuppressWarnings("unchecked") List<String> types = (List<String>) context.getTagManager()
					.readAsync(Arrays.asList(
							new BasicTagPath(rootPath.getSource(),
									Arrays.asList("_types_"),
									RuntimeTagProps.TypeManifest))).get().get(
					0).getValue();
			if (types != null) {
				String rp = TagConstants.makeNonTypePath(getRootIfStructureNode().getInfo().getFullPath()).toStringPartial();
				// paths first
				types.stream()
						.filter(t -> !StringUtils.equalsIgnoreCase(rp, t))
						.filter(t -> t.contains("/"))
						.sorted(Comparators.alphaNumeric(Object::toString, false))
						.forEach(t -> udtTagActions.add(new NewUdtTagChoice(
								TagConstants.makeNonTypePath(t),
								new TagTypeDescriptor(TagObjectType.UdtInstance, t, null))));

				// then direct children
				types.stream()
						.filter(t -> !StringUtils.equalsIgnoreCase(rp, t))
						.filter(t -> !t.contains("/"))
						.sorted(Comparators.alphaNumeric(Object::toString, false))
						.forEach(t -> udtTagActions.add(new NewUdtTagChoice(
								TagConstants.makeNonTypePath(t),
								new TagTypeDescriptor(TagObjectType.UdtInstance, t, null))));

			}
		} catch (Exception e) {
			logger.error("Error retrieving type information.", e);
		}
		return udtTagActions;
	}

	/**
	 * Creation buttons are enabled only when getParentForNewItem finds a parent, so a
	 * multi-selection disables them. Delete is enabled when no selected node is the root path,
	 * inherited or deleted; an empty selection enables it. The delete and undelete buttons are set
	 * before updateEnabled because those actions' evaluateEnabled reads the button state.
	 */
	protected void refreshEnabledItems() {

		boolean newTagEnabled = getParentForNewItem() != null;
		newTagButton.setEnabled(newTagEnabled);
		opcButton.setEnabled(newTagEnabled);
		newFolderButton.setEnabled(newTagEnabled);
		newUdtButton.setEnabled(newTagEnabled);

		List<StructureNode> selectedNodes = getSelectedNodes();
		TagPath root = getRootPath();
		boolean delEnabled = selectedNodes.stream()
				.noneMatch(sn -> sn.getCurrentPath().equals(root) || sn.isInherited() || sn.isDeleted());
		deleteButton.setEnabled(delEnabled);
		deleteAction.updateEnabled();
		boolean undeleteEnabled = selectedNodes.stream().anyMatch(StructureNode::isDeleted);
		undeleteButton.setEnabled(undeleteEnabled);
		undeleteAction.updateEnabled();

		cutAction.updateEnabled();
		copyAction.updateEnabled();
		pasteAction.updateEnabled();
	}

	/**
	 * Reads the live tree selection and skips placeholder nodes, whereas getSelectedNodesRaw
	 * returns the list stored by the last setSelectedNodes call.
	 */
	List<StructureNode> getSelectedNodes() {
		List<StructureNode> ret = new ArrayList<>();
		TreePath[] paths = tree.getSelectionPaths();
		if (paths != null) {
			for (TreePath p : paths) {
				if (p.getLastPathComponent() instanceof StructureNode) {
					ret.add((StructureNode) p.getLastPathComponent());
				}
			}
		}
		return ret;
	}

	List<StructureNode> getSelectedNodesRaw() {
		return selected != null ? selected : Collections.emptyList();
	}

	/**
	 * No selection gives the root, and more than one selected node gives null. For one node, the
	 * path is scanned from that node upward for the nearest UdtType or Folder, falling back to the
	 * root. Example: selecting atomic tag Speed inside folder Drive gives Drive; selecting Drive
	 * itself also gives Drive.
	 */
	protected StructureNode getParentForNewItem() {
		if (selected == null || selected.isEmpty()) {
			return getRootIfStructureNode();
		} else if (selected.size() > 1) {
			return null;
		}
		TreePath tp = getTreePathFor(selected.get(0));
		for (int i = tp.getPathCount() - 1; i >= 0; i--) {
			StructureNode sn =
					tp.getPathComponent(i) instanceof StructureNode ? (StructureNode) tp.getPathComponent(i) : null;
			TagObjectType type = sn == null ? null : sn.getInfo().getObjectType();
			if (type == TagObjectType.UdtType || type == TagObjectType.Folder) {
				return sn;
			}
		}
		return getRootIfStructureNode();
	}

	public void setSelectedTags(List<TagPath> tags) {
		TreePath[] selectedPaths =
				tags.stream().map(this::getTreePathFor).filter(Objects::nonNull).toArray(TreePath[]::new);
		tree.setSelectionPaths(selectedPaths);
	}

	/**
	 * find throws IllegalArgumentException for a path segment it cannot resolve; that case becomes
	 * null here so that callers can filter it out.
	 */
	protected TreePath getTreePathFor(TagPath tag) {
		try {
			return getTreePathFor(find(tag));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	protected TreePath getTreePathFor(StructureNode node) {
		TreeNode[] nodes = node == null ? null : getTreeModel().getPathToRoot(node);
		return nodes == null ? null : new TreePath(nodes);
	}

	/**
	 * Starts at the root and descends one getChild lookup per component past rootPath's length, so
	 * matching is case-insensitive and prefers non-deleted children. Example: with a two-component
	 * rootPath, a four-component path resolves its third and then its fourth component. It returns
	 * the root for paths no longer than rootPath, and null when rootPath is null or no
	 * StructureNode root is loaded.
	 */
	protected StructureNode find(TagPath path) throws IllegalArgumentException {
		StructureNode node = null;
		if (rootPath != null && tree.getModel().getRoot() instanceof StructureNode) {
			node = (StructureNode) tree.getModel().getRoot();
			for (int i = rootPath.getPathLength(); i < path.getPathLength(); i++) {
				node = node.getChild(path.getPathComponent(i));
				if (node == null) {
					throw new IllegalArgumentException(String.format("Node '%s' not found.", path.getPathComponent(i)));
				}
			}
		}
		return node;
	}

	/**
	 * Builds a new node but does not attach it; callers call addChild. When the config has a
	 * TypeId, the type path is parsed against the config's provider, the type's configuration is
	 * fetched (blocking), and the type's structure is loaded as the node's children. If the fetch
	 * fails, the error is logged and the model is built with a null parent configuration.
	 */
	protected StructureNode configureNewNode(StructureNode parent, TagConfiguration config, boolean isValid) {

		StructureNode sn = new StructureNode(parent, config, isValid);

		// get the configuration for the inherited parent (if it exists)
		String typeId = config.get(WellKnownTagProps.TypeId);
		TagPath typePath = StringUtils.isBlank(typeId) ? null : TagConstants.makeTypePath(
				TagPathParser.parseSafe(config.getPath().getSource(), typeId));
		TagConfigurationModel parentConfig = null;
		if (typePath != null) {
			try {
				parentConfig = context.getTagManager()
						.getTagConfigsAsync(Arrays.asList(typePath), false, false).get().get(0);
			} catch (Exception e) {
				logger.error("Error loading parent configuration.", e);
			}
			loadTreeStructure(typePath, sn);
		}
		sn.forceSetCachedConfigModel(
				new BasicTagConfigurationModel(config.getPath(), config, parentConfig, false, true, config.getType()));
		return sn;
	}

	/**
	 * Folders sort before any other type; all other pairs, including two non-folders of different
	 * types, compare by full path. Example: folder "B" comes before atomic tag "A".
	 */
	private final Comparator<NodeBrowseInfo> foldersFirst = (a, b) -> {
		TagObjectType aType = a.getObjectType();
		TagObjectType bType = b.getObjectType();

		// put folders first, otherwise sort by full path
		if (aType != bType) {
			if (aType == TagObjectType.Folder) {
				return -1;
			} else if (bType == TagObjectType.Folder) {
				return 1;
			}
		}

		return a.getFullPath().compareTo(b.getFullPath());
	};

	/**
	 * Entry point for a tag created outside the panel. When find returns null, either because no
	 * rootPath is set or no StructureNode root is loaded, the new node becomes the root and
	 * rootPath follows it. A parent path missing from the tree makes find throw
	 * IllegalArgumentException, which is not caught here.
	 */
	public void newTag(TagConfiguration config) {
		warningIcon.setVisible(false);
		TagPath thisPath = config.getPath();
		StructureNode parent = find(thisPath.getParentPath());

		StructureNode root = configureNewNode(parent, config, isDataTypePathValid(config));
		if (parent == null) {
			rootPath = thisPath;
			setRoot(root);
		} else {
			parent.addChild(root);
			getTreeModel().nodeStructureChanged(parent);
		}

		SwingUtilities.invokeLater(() -> tree.setSelectionPath(getTreePathFor(root)));
	}

	/**
	 * Reads the TypeStructure runtime property and blocks until it returns. A result with bad
	 * quality leaves treeNode without children and reports nothing, while exceptions are shown in
	 * an error dialog.
	 */
	protected void loadTreeStructure(TagPath pathToLoad, StructureNode treeNode) {

		try {
			if (pathToLoad == null || treeNode == null)
				return;

			List<QualifiedValue> qv = context.getTagManager()
					.readAsync(
							Collections.singletonList(
									new PropertyAlteredTagPath(pathToLoad, RuntimeTagProps.TypeStructure)))
					.get();

			QualifiedValue val = qv != null && !qv.isEmpty() ? qv.get(0) : null;

			TagStructureTree tagTree = val == null ? null : (TagStructureTree) val.getValue();

			if (val != null && val.getQuality().isNotGood()) {
				return;
			}

			if (tagTree != null) {
				loadTreeStructureFinish(tagTree, treeNode, pathToLoad.getSource());
			}
		} catch (Exception e) {
			ErrorUtil.showError("Error retrieving details.", e);
		}

	}

	/**
	 * The root's info is filled in only when it has none, which is the case for the node made by
	 * loadRootTag. Browsed paths are rewritten to carry the given source so later lookups use the
	 * right provider. The warning follows the invalidNodes of the node passed as root, which for
	 * configureNewNode is the new instance node.
	 */
	protected void loadTreeStructureFinish(TagStructureTree tagTree, StructureNode root, String source) {

		logger.debugf("Received browse results: %s", tagTree);

		if (root != null && root.getInfo() == null) {
			// The root node has no info yet, so initialize it from the browse results.
			if (tagTree != null) {
				NodeBrowseInfo info = tagTree.getRootTagNode().getInfo();
				NodeBrowseInfo sourceUpdatedInfo = new NodeBrowseInfo(new SourceAlteredTagPath(info.getFullPath(),
						source), info.getDescription());
				root.updateInfo(sourceUpdatedInfo);
			}
		}
		if (tagTree != null) {
			processTreeNodes(tagTree.getRootTagNode(), root, source);
		}

		if (root != null) {
			warningIcon.setVisible(!root.invalidNodes.isEmpty());
		}
	}

	/**
	 * Sorts each child list in place with foldersFirst, creates one node per child with
	 * provider-rewritten paths, and recurses. addChild records invalid children in the ancestors'
	 * invalidNodes. Reassigning children inside the loop only affects the recursion check; the
	 * for-each keeps iterating the sorted list it started with.
	 */
	protected void processTreeNodes(TagStructureTree.TagNode tn, StructureNode sn, String source) {
		List<TagStructureTree.TagNode> children = tn.getChildren();
		children.sort((a, b) -> foldersFirst.compare(a.getInfo(), b.getInfo()));
		for (TagStructureTree.TagNode n : children) {
			NodeBrowseInfo info = n.getInfo();
			NodeBrowseInfo sourceUpdatedInfo = new NodeBrowseInfo(new SourceAlteredTagPath(info.getFullPath(), source),
					info.getDescription());
			StructureNode newChild = new StructureNode(sn, sourceUpdatedInfo, false,
					isHierarchyValid(sourceUpdatedInfo));
			sn.addChild(newChild);
			children = n.getChildren();
			if (children != null && !children.isEmpty()) {
				processTreeNodes(n, newChild, source);
			}
		}
	}

	/**
	 * A TypeId counts as valid unless the check returns an error quality or Bad_NotFound.
	 */
	private boolean isDataTypePathValid(TagConfiguration config) {
		QualityCode qc = TagUtilities.checkDataTypePath(config.getPath().getSource(),
				config.get(WellKnownTagProps.TypeId), context);
		return !qc.isError() && qc.isNot(QualityCode.Bad_NotFound);
	}

	/**
	 * A node is invalid only when its current value's quality code equals Error_Configuration;
	 * missing info or a missing value counts as valid.
	 */
	private static boolean isHierarchyValid(NodeBrowseInfo tagInfo) {
		if (tagInfo != null && tagInfo.getCurrentValue() != null) {
			QualityCode qc = tagInfo.getCurrentValue().getQuality();
			return QualityCode.Error_Configuration.getCode() != qc.getCode();
		} else {
			return true;
		}
	}

	/**
	 * The button shows only the icon, with the action name moved into the tooltip, and it is
	 * non-focusable so clicking it leaves keyboard focus where it was.
	 */
	private JideButton createButton(Action action) {
		JideButton btn = new JideButton(action);
		btn.setToolTipText((String) action.getValue(Action.NAME));
		btn.setFocusable(false);
		btn.setText("");
		return btn;
	}

	protected class LoadingNode extends DefaultMutableTreeNode {
		public LoadingNode() {
			super("Loading...", false);
		}
	}

	protected class ErrorNode extends DefaultMutableTreeNode {
		public ErrorNode() {
			this("Error");
		}

		public ErrorNode(String msg) {
			super(msg, false);
		}
	}

	/**
	 * Tree node holding the browse info, edit flags, a cached config model or local config, its
	 * children and invalidNodes. It is not a MutableTreeNode, so the panel sends model events
	 * itself after changing children or flags.
	 */
	public class StructureNode implements TreeNode, InfoNode {

		private NodeBrowseInfo tagInfo;
		private boolean isNew;
		private boolean isDeleted = false;
		private boolean isModified = false;
		/**
		 * The children in display order; processTreeNodes and NewTagAction sort it with
		 * foldersFirst, while other additions append.
		 */
		private List<StructureNode> children = new ArrayList<>();
		private StructureNode parent;
		/**
		 * Set at creation for new nodes, or lazily by setSelectedNodes, loadModelDeep and
		 * initChildrenModels; setCachedConfigModel only fills it while it is null.
		 */
		private TagConfigurationModel cachedModel = null;
		/**
		 * When set, replaces the local part of every model passed to forceSetCachedConfigModel.
		 */
		private TagConfiguration cachedLocalConfig = null;
		/**
		 * Package-visible; the renderer and createNodeCopy read it directly, while changes that
		 * must propagate go through setValid.
		 */
		boolean isValid;
		/**
		 * Direct children through which an invalid descendant is reached; it is non-empty exactly
		 * when some descendant is marked.
		 */
		private Set<StructureNode> invalidNodes = new HashSet<>();

		public StructureNode(StructureNode parent, NodeBrowseInfo info, boolean isNew, boolean isValid) {
			this.parent = parent;
			this.tagInfo = info;
			this.isNew = isNew;
			this.isValid = isValid;
		}

		/**
		 * Creates a node for a brand-new tag, building its browse info from the config's name,
		 * type and ValueSource, and marking it new.
		 */
		public StructureNode(StructureNode parent, TagConfiguration newTag, boolean isValid) {
			this.parent = parent;
			this.isNew = true;
			this.tagInfo =
					new NodeBrowseInfo(newTag.getPath(),
							NodeDescription.newBuilder().name(newTag.getName()).objectType(newTag.getType())
									.subTypeId(newTag.get(WellKnownTagProps.ValueSource)).build());
			this.cachedModel = new BasicTagConfigurationModel(newTag, false);
			this.isValid = isValid;
		}

		/**
		 * Propagates only on an actual change, so repeated calls with the same value send no model
		 * events.
		 */
		public void setValid(boolean valid) {
			if (this.isValid != valid) {
				this.isValid = valid;
				if (!this.isValid) {
					setInvalidNode(this);
				} else {
					removeInvalidNode(this);
				}
			}
		}

		// collects the complex nodes (this one included) from the root down to this node
		public List<StructureNode> getComplexNodesInHierarchy() {
			List<StructureNode> ret;
			// Recursion reaches the top first, so the list runs root-first and its last entry is
			// the nearest complex ancestor, which setSelectedNodes compares across nodes.
			if (parent == null) {
				ret = new ArrayList<>();
			} else {
				ret = parent.getComplexNodesInHierarchy();
			}
			if (tagInfo.getObjectType().isComplexTag()) {
				ret.add(this);
			}
			return ret;
		}

		public void clearChildren() {
			children.clear();
		}

		public TagConfigurationModel getCachedConfigModel() {
			return cachedModel;
		}

		/**
		 * Does nothing when a model is already cached, so a later load does not replace a model
		 * set earlier, including one built for a new node.
		 */
		public void setCachedConfigModel(TagConfigurationModel model) {
			if (cachedModel == null) {
				forceSetCachedConfigModel(model);
			}
		}

		/**
		 * An existing model is reapplied at once so that the new local config takes effect without
		 * waiting for another load.
		 */
		public void setCachedLocalConfig(TagConfiguration localConfig) {
			this.cachedLocalConfig = localConfig;
			if (cachedModel != null) {
				forceSetCachedConfigModel(cachedModel);
			}
		}

		/**
		 * With a local config set, the model is rebuilt around that config while keeping the
		 * inherited configuration, inherited flag and type of the given model.
		 */
		public void forceSetCachedConfigModel(TagConfigurationModel model) {
			if (this.cachedLocalConfig != null) {
				model = new BasicTagConfigurationModel(cachedLocalConfig.getPath(), cachedLocalConfig,
						model.getInheritedConfiguration(),
						model.isInherited(), false, model.getType());
			}
			this.cachedModel = model;
		}

		/**
		 * Fetches the model for the current path, blocks on the result, and hands it to
		 * setModelDeep; an empty result or any failure leaves cached models unchanged, with
		 * failures logged.
		 */
		public void loadModelDeep() {
			try {
				List<TagConfigurationModel> models =
						context.getTagManager().getTagConfigsAsync(Arrays.asList(getCurrentPath()), true, false)
								.get();
				if (models == null || models.isEmpty()) {
					return;
				}
				setModelDeep(models.get(0));
			} catch (Exception e) {
				logger.error("Error loading tag model.", e);
			}
		}

		/**
		 * Matches model children to tree children by name; tree children without a match, and
		 * nodes that already have a model, are left as they are.
		 */
		protected void setModelDeep(TagConfigurationModel model) {
			if (model == null) {
				return;
			}
			setCachedConfigModel(model);
			for (TagConfigurationModel child : model.getChildren()) {
				StructureNode c = getChild(child.getName());
				if (c != null) {
					c.setModelDeep(child);
				}
			}
		}

		public void markModified() {
			isModified = true;
		}

		public boolean isModified() {
			// A node needs something to save (a model or local config) and one of its own new,
			// modified or deleted flags; ancestors' flags are not consulted here.
			return (cachedModel != null || cachedLocalConfig != null) && (isNew || isModified || isDeleted);
		}

		public boolean isNew() {
			// Newness is inherited, so members loaded under a new UDT instance also count as new.
			return isNew || (parent != null && parent.isNew());
		}

		public void markNew() {
			this.isNew = true;
		}

		public boolean isInherited() {
			return cachedModel != null && cachedModel.isInherited();
		}

		public boolean isDeleted() {
			// Deletion is inherited, so the renderer strikes through a whole subtree when its top
			// node is deleted.
			return isDeleted || (parent != null && parent.isDeleted());
		}

		/**
		 * The node leaves the invalid tracking before it is flagged, so ancestors stop being
		 * marked because of it.
		 */
		public void delete() {
			removeInvalidNode(this);
			delete(false);
		}

		/**
		 * New nodes are removed from the parent outright, after a confirmation dialog unless
		 * isMove is true; declining resets the flag. Existing nodes are only flagged, so getEdit
		 * later produces a delete config for them.
		 */
		public void delete(boolean isMove) {
			isDeleted = true;
			if (isNew) {
				if (isMove
						||
						ErrorUtil.showConfirm(TagStructurePanel.this,
								String.format(
										"Are you sure you want to delete the newly created '%s' tag?",
										getName()),
								"Confirm Delete")) {
					parent.removeChild(this);
					getTreeModel().nodeStructureChanged(parent);
				} else {
					isDeleted = false;
				}
			} else {
				getTreeModel().nodeStructureChanged(this);
			}
		}

		/**
		 * The root's parent comes from rootPath, or from an empty BasicTagPath when no rootPath is
		 * set; every other node uses its parent's current path.
		 */
		protected TagPath getCurrentParentPath() {
			TagPath parentPath;
			if (this.parent == null) {
				if (rootPath != null) {
					parentPath = rootPath.getParentPath();
				} else {
					parentPath = new BasicTagPath("");
				}
			} else {
				parentPath = this.parent.getCurrentPath();
			}
			return parentPath;
		}

		/**
		 * getCurrentPath uses getName, which follows the cached model, while getEditPath keeps the
		 * browsed item name. Example: a node browsed as Speed and renamed to Rate has current path
		 * .../Rate and edit path .../Speed.
		 */
		protected TagPath getCurrentPath() {
			return getCurrentParentPath().getChildPath(getName());
		}

		protected TagPath getEditPath() {
			return getCurrentParentPath().getChildPath(tagInfo.getFullPath().getItemName());
		}

		/**
		 * A deleted node yields a delete config at its edit path. Otherwise the local config from
		 * the model, or cachedLocalConfig when there is no model, has its path set to the edit
		 * path, and that same object is returned. It returns null when neither exists.
		 */
		public TagConfiguration getEdit() {
			if (isDeleted) {
				return BasicTagConfiguration.createDelete(getEditPath());
			} else {
				TagConfiguration ret = this.cachedModel != null
						? this.cachedModel.getLocalConfiguration()
						: this.cachedLocalConfig;
				if (ret != null) {
					ret.setPath(getEditPath());
				}
				return ret;
			}
		}

		@Override public NodeBrowseInfo getInfo() {
			return tagInfo;
		}

		/**
		 * The cached model's name wins over the browsed name; "_invalid_" is returned only when
		 * there is neither a model nor browse info.
		 */
		public String getName() {
			if (cachedModel != null) {
				return cachedModel.getName();
			} else {
				return tagInfo == null ? "_invalid_" : tagInfo.getName();
			}
		}

		public void updateInfo(NodeBrowseInfo info) {
			this.tagInfo = info;
			setValid(isHierarchyValid(info));
		}

		@Override public TreeNode getChildAt(int childIndex) {
			return children.get(childIndex);
		}

		@Override public int getChildCount() {
			return children.size();
		}

		@Override public TreeNode getParent() {
			return parent;
		}

		@Override public int getIndex(TreeNode node) {
			return children.indexOf(node);
		}

		/**
		 * Names match case-insensitively, and a non-deleted match is returned at once. A deleted
		 * match is returned only when no live one exists, so name-collision checks treat deleted
		 * names as taken. Example: with a deleted "Speed" and a live "speed", the live one is
		 * returned.
		 */
		public StructureNode getChild(String name) {
			StructureNode node = null;
			for (StructureNode n : children) {
				if (n.getName().equalsIgnoreCase(name)) {
					if (!n.isDeleted()) {
						return n;
					}
					node = n;
				}
			}
			return node;
		}

		/**
		 * Sends no model event; callers call nodeStructureChanged. An invalid child is recorded in
		 * the ancestors' invalidNodes right away.
		 */
		public void addChild(StructureNode node) {
			children.add(node);
			if (!node.isValid) {
				addInvalidNode(node);
			}
		}

		public void removeChild(StructureNode node) {
			children.remove(node);
		}

		@Override public boolean getAllowsChildren() {
			// Only atomic tags refuse children; a node with no info yet, such as the root before
			// loading, allows them.
			return tagInfo == null || tagInfo.getObjectType() != TagObjectType.AtomicTag;
		}

		@Override public boolean isLeaf() {
			return tagInfo != null && tagInfo.getObjectType() == TagObjectType.AtomicTag;
		}

		@Override public Enumeration children() {
			return Collections.enumeration(children);
		}

		@Override public String toString() {
			return getName();
		}
	}

	protected class StructureNodeRenderer extends TagRenderer {

		/**
		 * Two shared borders reused for every cell; their colour is reset on each call according
		 * to selection so that selected rows stay readable.
		 */
		private final UnderlineBorder wavy = new UnderlineBorder(1, Colors.IconWarning);
		private final UnderlineBorder dashed = new UnderlineBorder(0, Colors.Base900);
		private final Border defaultBorder =
				BorderFactory.createEmptyBorder(4, 0, 4, 0);

		StructureNodeRenderer(DesignerContext context) {
			super(context, false);
		}

		@SuppressWarnings("unchecked")
		@Override public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
																boolean expanded, boolean leaf,
																int row, boolean hasFocus) {
			Component c = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			if (!(value instanceof StructureNode)) {
				return c;
			}

			StructureNode n = (StructureNode) value;
			Map attributes = getFont().getAttributes();

			// Deleted nodes get strikethrough text and plain padding and keep the icon set by
			// TagRenderer; validity underlines are not drawn for them.
			if (n.isDeleted()) {
				attributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
				label.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
			} else {
				attributes.remove(TextAttribute.STRIKETHROUGH);
				TagObjectType type = n.getInfo().getObjectType();

				// A valid node gets its type icon plus a dashed underline when some descendant is
				// invalid, while an invalid node gets the warning-coloured underline.
				if (n.isValid) {
					setIcon(TagIcons.getIconForType(type, n.getInfo(), selected, expanded));

					if (!n.invalidNodes.isEmpty()) {
						dashed.setColor(selected ? Colors.Base000 : Colors.Base900);
						label.setBorder(dashed);
					} else {
						label.setBorder(defaultBorder);
					}

				} else {
					wavy.setColor(selected ? Colors.Base000 : Colors.IconWarning);
					label.setBorder(wavy);
				}
			}

			Font font = new Font(attributes);
			// Italic marks nodes that are new, including those new through an ancestor, or that
			// have unsaved modifications.
			if (n.isNew() || n.isModified()) {
				font = font.deriveFont(Font.ITALIC);
			} else {
				font = font.deriveFont(Font.PLAIN);
			}
			setFont(font);

			return this;
		}

	}

	public interface EditSelectionListener {
		/**
		 * bindingModel is null when the selected nodes do not share the same nearest complex
		 * ancestor.
		 */
		public void editSelectionChanged(List<TagConfigurationModel> edits, Set<String> bindingModel);
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// Uses the whole current selection rather than the event's added or removed paths, so the
		// listener always receives the full set.
		TreePath[] paths = tree.getSelectionPaths();
		setSelectedNodes(
				paths == null ? Collections.emptyList() :
						Arrays.stream(paths).map(TreePath::getLastPathComponent).filter(x -> x instanceof StructureNode)
								.map(x -> (StructureNode) x).collect(Collectors.toList())
		);
	}

	/**
	 * The first node's complex-ancestor chain is kept only while each later node's nearest complex
	 * ancestor is the same object. Example: two members of one UDT instance keep the chain;
	 * members of two different instances set it to null. Nodes and chain members without models
	 * are fetched in one blocking batch by their browsed paths, and results are matched to nodes
	 * by index. The binding model holds the well-known parameter names plus each chain member's
	 * Parameters names, before the listener is told and the enabled state refreshed.
	 */
	protected void setSelectedNodes(List<StructureNode> nodes) {

		Set<String> bindingModel = new HashSet<>();
		bindingModel.addAll(Arrays.asList(WellKnownParameters.NAMES));
		List<StructureNode> parentChain = null;
		List<StructureNode> toLoadSn = new ArrayList<>();

		for (int i = 0; i < nodes.size(); i++) {
			StructureNode sn = nodes.get(i);
			if (i == 0) {
				parentChain = sn.getComplexNodesInHierarchy(); // keep this around for later; only converge on intersect
			} else if (parentChain != null && !parentChain.isEmpty()) {
				List<StructureNode> pcSn = sn.getComplexNodesInHierarchy();
				// A later node with an empty chain causes no mismatch, so it does not clear
				// parentChain.
				if (pcSn != null && !pcSn.isEmpty() &&
						pcSn.get(pcSn.size() - 1) != parentChain.get(parentChain.size() - 1)) {
					// match not found; we can stop checking
					parentChain = null;
				}
			}

			if (sn.getCachedConfigModel() == null) {
				toLoadSn.add(sn);
			}
		}

		// make sure parent chain is loaded
		if (parentChain != null) {
			parentChain.stream().filter(sn -> sn.getCachedConfigModel() == null).forEach(toLoadSn::add);
		}

		if (!toLoadSn.isEmpty()) {
			try {
				logger.debugf("Loading config models for %d paths", toLoadSn.size());
				List<TagConfigurationModel> newModels =
						context.getTagManager().getTagConfigsAsync(toLoadSn.stream().map(sn -> sn.getInfo().getFullPath())
										.collect(Collectors.toList()), false, false)
								.get();
				for (int i = 0; i < newModels.size(); i++) {
					TagConfigurationModel m = newModels.get(i);
					StructureNode target = toLoadSn.get(i);
					// New nodes reaching this point, such as members loaded under a new instance,
					// get an empty local config with the fetched model as their inherited
					// configuration.
					if (target.isNew()) {
						m = new BasicTagConfigurationModel(target.getCurrentPath(),
								new BasicBoundPropertySet(), m, true, false, m.getType());
					}
					target.setCachedConfigModel(m);
				}

			} catch (Exception ex) {
				ErrorUtil.showError("Error retrieving tag information.", ex);
			}
		}

		List<TagConfigurationModel> models = new ArrayList<>();
		nodes.stream().map(StructureNode::getCachedConfigModel).filter(c -> c != null).forEach(models::add);

		if (parentChain != null) {
			parentChain.stream().map(StructureNode::getCachedConfigModel).filter(cm -> cm != null).forEach(cm -> {
				BoundPropertySet params = cm.get(WellKnownTagProps.Parameters);
				if (params != null) {
					params.getProperties().forEach(p -> bindingModel.add(p.getName()));
				}
			});
		}

		listener.editSelectionChanged(models, parentChain == null ? null : bindingModel);
		// Stored after the listener runs, so getSelectedNodesRaw still returns the previous
		// selection while the listener is being notified.
		this.selected = nodes;
		refreshEnabledItems();
	}

	/**
	 * Flags each selected node as modified and repaints it, so the renderer switches it to italics
	 * and collectEdits includes it.
	 */
	public void markNodesChanged() {
		if (selected != null) {
			selected.forEach(sn -> {
				sn.markModified();
				getTreeModel().nodeChanged(sn);
			});
		}
	}

	/**
	 * Serves as the representation class of FLAVOR_STRUCTURE_NODE_LIST.
	 */
	public interface StructureNodeList extends List<StructureNode> {

	}

	protected class UdtTransferHandler extends TagTransferHandler {

		public UdtTransferHandler(AutoscrollingJTree tree, DesignerContext context) {
			super(tree, context);
		}

		@Override public int getSourceActions(TreePath[] paths) {
			if (paths == null) {
				return NONE;
			}
			// Move and copy are offered for any non-null selection; per-node rules are applied
			// when the transferable is created.
			return MOVE | COPY;
		}

		@Override public Transferable createTransferable(JComponent c, int action) {
			TreePath[] paths = tree.getSelectionPaths();
			if (paths == null || paths.length < 1) {
				return null;
			} else {
				return createTransferableForCutCopy(paths, action);
			}
		}

		/**
		 * Any inherited node cancels the drag by returning null. The payload carries ACTION_MOVE
		 * with isDragDrop set, and the originals stay in place until createNodeCopy deletes them
		 * on drop.
		 */
		@Override protected Transferable createTransferableForDrag(TreePath[] paths) {

			List<StructureNode> nodes = new ArrayList<StructureNode>(paths.length);
			boolean foundInheritedNode = false;
			for (TreePath path : paths) {
				StructureNode node = ((StructureNode) path.getLastPathComponent());
				if (node.isInherited()) {
					foundInheritedNode = true;
					break;
				}
				nodes.add(node);
			}
			if (foundInheritedNode) {
				return null;
			} else {
				return new InternalTransferable(nodes, DnDConstants.ACTION_MOVE, true);
			}
		}

		/**
		 * For a move (cut), the originals are marked deleted as soon as the transferable is made.
		 * This uses the no-argument delete, so cutting a new node asks for the same confirmation
		 * as deleting it.
		 */
		@Override protected Transferable createTransferableForCutCopy(TreePath[] paths, int action) {
			List<StructureNode> nodes = new ArrayList<StructureNode>(paths.length);
			for (TreePath path : paths) {
				nodes.add((StructureNode) path.getLastPathComponent());
			}
			try {
				if (DnDConstants.ACTION_MOVE == action) {
					// delete originals
					for (StructureNode node : nodes) {
						node.delete();
					}
				}
				return new InternalTransferable(nodes, action, false);
			} catch (Exception e) {
				ErrorUtil.showError(e);
				return null;
			}

		}

		@Override public boolean isAcceptableDropFlavor(List<DataFlavor> flavors) {
			for (DataFlavor flavor : flavors) {
				// Matches only this exact flavor instance.
				if (flavor == FLAVOR_STRUCTURE_NODE_LIST) {
					return true;
				}
			}
			return false;
		}

		@Override protected boolean canPerformAction(AutoscrollingJTree target, List<DataFlavor> flavors, int action,
													 Point location,
													 TreePath dropPath) {

			// A drop outside any row clears the highlight and is refused.
			if (dropPath == null) {
				clearHighlight();
				return false;
			}

			boolean ret = false;

			drawHighlight(dropPath);

			// Drops are accepted only while the root is a UdtType and the target is not an atomic
			// tag.
			if (isAcceptableDropFlavor(flavors) &&
					TagObjectType.UdtType == getRootIfStructureNode().tagInfo.getObjectType()) {
				StructureNode node = (StructureNode) dropPath.getLastPathComponent();
				if (TagObjectType.AtomicTag != node.getTagType()) {
					ret = true;
				}
			}

			return ret;
		}

		@Override protected boolean executeDrop(AutoscrollingJTree tree, Transferable transferable,
												TreePath parentTreePath, int action) {
			return executeDropInternal(transferable, parentTreePath);
		}

		/**
		 * Paste goes through here and uses the selected row as the drop target.
		 */
		@Override public boolean importData(JComponent comp, Transferable t) {
			TreePath selectedPath = tree.getSelectionPath();
			if (t.isDataFlavorSupported(FLAVOR_STRUCTURE_NODE_LIST) && selectedPath != null) {
				return executeDropInternal(t, selectedPath);
			}
			return false;
		}

		/**
		 * For a move back onto the node's own parent, or onto the node itself, the node is just
		 * undeleted; this restores a cut that is pasted where it came from. Otherwise each node is
		 * copied into the target, and the target's structure event is sent once at the end.
		 */
		protected boolean executeDropInternal(Transferable transferable, TreePath parentTreePath) {
			clearHighlight();
			if (parentTreePath == null) {
				return false;
			}
			StructureNode dropNode = (StructureNode) parentTreePath.getLastPathComponent();
			if (dropNode == null) {
				return false;
			}
			try {
				InternalTransferable t =
						((InternalTransferable) transferable.getTransferData(FLAVOR_STRUCTURE_NODE_LIST));
				List<StructureNode> nodes = t.nodes;
				int action = t.action;
				for (StructureNode node : nodes) {
					// if original parent and drop parent same, undelete (support removing and undoing)
					if (action == DnDConstants.ACTION_MOVE && (node.getCurrentParentPath()
							.equals(dropNode.getCurrentPath()) || node.getCurrentPath()
							.equals(dropNode.getCurrentPath()))) {
						node.isDeleted = false;
						getTreeModel().nodeStructureChanged(dropNode);
						continue;
					}
					// a node cannot be moved into its own descendant
					if (node.getCurrentPath().isAncestorOf(dropNode.getCurrentPath())) {
						ErrorUtil.showError("Selected folder cannot be moved to a child of itself");
						return false;
					}

					createNodeCopy(node, dropNode, t.isDragDrop);

				}
				getTreeModel().nodeStructureChanged(dropNode);
				return true;
			} catch (Exception e) {
				ErrorUtil.showError(e);
				return false;
			}

		}
	}

	/**
	 * Builds a copy of source under target, or under target's parent when target cannot hold
	 * children. Existing containers, and nodes with no cached model, are loaded deeply first so
	 * that every property and child is available. The name is made unique among the destination's
	 * children. Nested property sets, event scripts and alarm configurations are copied rather
	 * than shared. A drag-drop deletes the source after the copy is added.
	 */
	private void createNodeCopy(StructureNode source, StructureNode target, boolean isDragDrop) {
		BasicBoundPropertySet newProps = new BasicBoundPropertySet();

		boolean hasChildren = source.getTagType() == TagObjectType.Folder
				|| source.getTagType() == TagObjectType.UdtInstance;

		// Existing folders and instances are reloaded even when cached, so that the models of
		// their children are present too.
		if (source.getCachedConfigModel() == null || (!source.isNew() && hasChildren)) {
			source.loadModelDeep();
		}

		Iterator<PropertyValue> it = source.getCachedConfigModel().iterator();

		TagObjectType targetType = target.getTagType();
		StructureNode destination = targetType == TagObjectType.Folder
				|| targetType == TagObjectType.UdtInstance
				|| targetType == TagObjectType.UdtType
				? target
				: target.parent;

		String newName = NameUtil.nextName(source.getName(), proposed ->
				destination.getChild(proposed) != null);
		while (it.hasNext()) {
			PropertyValue pv = it.next();
			if (WellKnownTagProps.Name.equals(pv.getProperty())) {
				newProps.set(WellKnownTagProps.Name, newName);
			} else if (pv.getValue() instanceof BoundPropertySet) {
				newProps.set(new PropertyValue(pv.getProperty(), deepCopy((BoundPropertySet) pv.getValue())));
			} else if (pv.getValue() instanceof BasicTagEventScripts) {
				BasicTagEventScripts eventsCopy = new BasicTagEventScripts((BasicTagEventScripts) pv.getValue());
				newProps.set(new PropertyValue(pv.getProperty(), eventsCopy));
			} else if (pv.getValue() instanceof BasicAlarmConfiguration) {
				BasicAlarmConfiguration alarmCopy = new BasicAlarmConfiguration((BasicAlarmConfiguration) pv.getValue());
				newProps.set(new PropertyValue(pv.getProperty(), alarmCopy));
			} else {
				newProps.set(pv);
			}
		}

		TagConfiguration newConfig = BasicTagConfiguration.createNew(
				destination.getCurrentPath().getChildPath(newName), newProps);

		StructureNode newNode = configureNewNode(destination, newConfig, source.isValid);
		destination.addChild(newNode);
		if (isDragDrop) {
			source.delete();
		}
		if (TagObjectType.Folder == source.getTagType()) {
			// The child list is copied because deleting new children during a drag-drop removes
			// them from source.children mid-loop. When the destination is the source folder
			// itself, the copy is in this snapshot, so it is skipped by path to avoid copying the
			// copy.
			@SuppressWarnings("unchecked") ArrayList<StructureNode> children = new ArrayList(source.children);
			for (StructureNode child : children) {
				if (!child.getCurrentPath().equals(newNode.getCurrentPath())) {
					createNodeCopy(child, newNode, isDragDrop);
				}
			}
		} else if (TagObjectType.UdtInstance == source.getTagType()) {
			// An instance copy already received its members from the type structure in
			// configureNewNode, so only the source members' overrides are carried over.
			initChildrenModels(source, newNode);
		}

		getTreeModel().nodeStructureChanged(destination);
	}

	/*
	recursively clone the specified nested property set
	 @param ps  the property set to clone
	 @return  the clone
	 */
	private BoundPropertySet deepCopy(BoundPropertySet ps) {

		// A null set, such as a missing layer of an extended set, stays null.
		if (ps == null) {
			return null;
		}
		// special handling for extended property sets
		if (ps instanceof BoundExtendedPropertySet) {
			BoundExtendedPropertySet boundExtended = (BoundExtendedPropertySet) ps;
			BoundPropertySet local = deepCopy(boundExtended.getLocal());
			BoundPropertySet parent = deepCopy(boundExtended.getParent());
			return new BoundExtendedPropertySet(local, parent);
		} else {
			return new BasicBoundPropertySet(ps);
		}
	}

	/**
	 * For each source child that has a same-named destination child, builds a model with the
	 * source's inherited configuration, copies the source's local properties into it, and marks
	 * the destination child new so collectEdits picks it up. The recursion continues into folders
	 * and instances.
	 */
	protected void initChildrenModels(StructureNode src, StructureNode dest) {
		for (StructureNode sc : src.children) {
			StructureNode dc = dest.getChild(sc.getName());
			if (dc != null) {
				if (sc.getCachedConfigModel() != null) {
					TagConfigurationModel m = new BasicTagConfigurationModel(
							dc.getCurrentPath(),
							new BasicBoundPropertySet(),
							sc.getCachedConfigModel().getInheritedConfiguration(),
							true, true, sc.getTagType()
					);
					sc.getCachedConfigModel().getLocalConfiguration().forEach(m::set);
					dc.setCachedConfigModel(m);
					dc.markNew();
				}
				if (sc.getTagType() == TagObjectType.Folder ||
						sc.getTagType() == TagObjectType.UdtInstance
				) {
					initChildrenModels(sc, dc);
				}
			}
		}
	}

	/**
	 * Returns itself as the transfer data, carrying the live node references, the action and
	 * whether it came from a drag.
	 */
	protected class InternalTransferable implements Transferable {

		final DataFlavor[] flavors = new DataFlavor[]{FLAVOR_STRUCTURE_NODE_LIST};
		int action;
		boolean isDragDrop = false;
		protected List<StructureNode> nodes;

		public InternalTransferable(List<StructureNode> nodes, int action, boolean isDragDrop) {
			this.nodes = nodes;
			this.action = action;
			this.isDragDrop = isDragDrop;
		}

		@Override public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		@Override public boolean isDataFlavorSupported(DataFlavor flavor) {
			return FLAVOR_STRUCTURE_NODE_LIST.equals(flavor);
		}

		@Override public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (!FLAVOR_STRUCTURE_NODE_LIST.equals(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return this;
		}
	}

	protected abstract class TagAction extends BaseAction {
		public TagAction(String bundleKey, Icon icon) {
			super(bundleKey, icon);
		}

		/**
		 * All edit actions require a loaded StructureNode root whose type is UdtType; subclasses
		 * add their own checks on top.
		 */
		protected boolean evaluateEnabled() {
			StructureNode sn = getRootIfStructureNode();
			if (sn != null && sn.getInfo() != null) {
				return TagObjectType.UdtType == sn.getInfo().getObjectType();
			}
			return false;
		}

	}

	class EditPopupMenu extends JPopupMenu implements MouseListener {

		/**
		 * A right click on an unselected row first selects that row, so the menu actions apply to
		 * the clicked node.
		 */
		@Override public void mousePressed(MouseEvent e) {
			int selRow = tree.getRowForLocation(e.getX(), e.getY());
			TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
			if (e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1 && selRow != -1 &&
					!tree.isPathSelected(selPath)) {
				tree.setSelectionPath(selPath);
			}
			maybeShowPopup(e);
		}

		@Override public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		/**
		 * Checked on both press and release because platforms differ in which mouse event is the
		 * popup trigger.
		 */
		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				show(e.getComponent(), e.getX(), e.getY());
			}
		}

		@Override public void mouseClicked(MouseEvent e) {

		}

		@Override public void mouseEntered(MouseEvent e) {

		}

		@Override public void mouseExited(MouseEvent e) {

		}
	}

	protected class NewTagAction extends AbstractAction {

		TagTypeDescriptor tagType;

		NewTagAction(String text, TagTypeDescriptor tagType) {
			super(text, TagIcons.getIconForType(tagType));
			this.tagType = tagType;
		}

		/**
		 * Same creation flow as the UDT picker, but the parent's children are re-sorted with
		 * foldersFirst, so the new node appears in folder-first order.
		 */
		@Override public void actionPerformed(ActionEvent e) {

			StructureNode parent = getParentForNewItem();
			if (parent != null) {
				TagConfiguration tc = TagUtilities
						.createNewTag(TagStructurePanel.this, parent.getCurrentPath(), tagType,
								proposed -> parent.getChild(proposed) != null);
				if (tc != null) {
					StructureNode newNode = configureNewNode(parent, tc, isDataTypePathValid(tc));
					parent.addChild(newNode);
					parent.children.sort((a, b) -> foldersFirst.compare(a.getInfo(), b.getInfo()));
					getTreeModel().nodeStructureChanged(parent);
					SwingUtilities.invokeLater(() -> tree.setSelectionPath(getTreePathFor(newNode)));
					fireModified();
				}
			}
		}
	}

	/**
	 * Reuses NewTagAction's creation flow with a Folder descriptor; the button shows only the
	 * icon, and its tooltip comes from the bundle description.
	 */
	protected class NewFolderAction extends NewTagAction {

		NewFolderAction() {
			super("",
					new TagTypeDescriptor(TagObjectType.Folder, null,
							new LocalizedString("Actions.NewFolder.Name"))
			);

			String desc = BundleUtil.get().getStringLenient("Actions.NewFolder.Desc");
			putValue(SHORT_DESCRIPTION, desc);
			putValue(LONG_DESCRIPTION, desc);

		}

	}

	/**
	 * One picker entry: the non-type display path and the UdtInstance descriptor used to create
	 * the tag.
	 */
	private class NewUdtTagChoice {
		TagTypeDescriptor tagType;
		String displayName;

		NewUdtTagChoice(String displayName, TagTypeDescriptor tagType) {
			this.displayName = displayName;
			this.tagType = tagType;
		}

		public String getDisplayName() {
			return displayName;
		}

		public TagTypeDescriptor getTagType() {
			return tagType;
		}

		@Override public String toString() {
			return displayName;
		}
	}

	public void setModificationListener(ConfigModificationListener listener) {
		modificationListener = listener;
	}

	private void fireModified() {
		if (modificationListener != null) {
			modificationListener.onConfigModified();
		}
	}

	/**
	 * The root counts as renamed when its browsed name differs from its current name, which comes
	 * from the cached model.
	 */
	public boolean isRootRenamed() {
		StructureNode root = getRootIfStructureNode();
		return root != null && root.getInfo() != null && !root.getInfo().getName().equals(root.getName());
	}

	private class OpcChooser extends OpcSelectionPanel {

		AbstractJidePopupButton popupButton;

		/**
		 * Non-branch items are created directly under the parent. Branch elements must pass the
		 * import-threshold confirmation; if it passes, their element tree is fetched and recreated
		 * recursively, otherwise the transfer is cancelled. The lambda returns Unit.INSTANCE
		 * because the callback is a Kotlin function type.
		 */
		OpcChooser() {
			super(treeNodes -> {
					@SuppressWarnings("unchecked") List<OPCTreeNode> opcTreeNodes = (List<OPCTreeNode>) treeNodes;
					StructureNode parent = TagStructurePanel.this.getParentForNewItem();
					if (parent != null) {
						opcTreeNodes.stream()
								.filter(n -> n.getItemType() != OPCItemType.BRANCH)
								.forEach(n -> TagStructurePanel.this.createAndAddOpcNode(parent,
										TagStructurePanel.this.createOpcTagConfig(parent, n.getBrowseElement())));

						// Only work on folder nodes
						ArrayList<BrowseElement> folderElements =
								opcTreeNodes
										.stream()
										.filter(n -> n.getItemType() == OPCItemType.BRANCH)
										.map(OPCTreeNode::getBrowseElement)
										.collect(Collectors.toCollection(ArrayList::new));

						String provider = TagStructurePanel.this.rootPath.getSource();

						// Confirm transfer
						if (!OpcUtilsKt.confirmOpcElementImportThreshold(provider, folderElements)) {
							OpcUtilsKt.cancelOpcElementTransfer(provider, folderElements);
						} else {
							// Create tree of elements
							BrowseElementTree tree = OpcUtilsKt.getOpcElementTree(provider, folderElements);

							if (tree != null) {
								TagStructurePanel.this.visitBrowseChildren(parent, tree.getChildren());
							}
						}
						TagStructurePanel.this.getTreeModel().nodeStructureChanged(parent);
					}
					return Unit.INSTANCE;
			});
		}

		/**
		 * The provider is re-read from rootPath on every opening, and the add button becomes the
		 * popup's default button, so Enter triggers it.
		 */
		public void init(AbstractJidePopupButton popupButton, JidePopup popup) {
			this.popupButton = popupButton;

			popup.setPreferredSize(new Dimension(275, 350));

			setProvider(TagStructurePanel.this.context, TagStructurePanel.this.rootPath.getSource());

			popup.setContentPane(this);
			popup.getRootPane().setDefaultButton(getAddButton());
		}

		@Override public void onCancel() {
			popupButton.hidePopup();
		}

		/**
		 * The nodes themselves are added by the constructor's callback; this only closes the popup
		 * and reports the modification.
		 */
		@Override protected void onAdd() {
			popupButton.hidePopup();
			fireModified();
		}
	}

	private StructureNode createAndAddOpcNode(StructureNode parent, TagConfiguration tc) {
		StructureNode newNode = configureNewNode(parent, tc, isDataTypePathValid(tc));
		parent.addChild(newNode);
		return newNode;
	}

	/**
	 * The element name is sanitized and then made unique among the parent's children. Folder-type
	 * elements become plain Folder configs, and all others are converted by toTagConfig.
	 */
	private TagConfiguration createOpcTagConfig(StructureNode parent, BrowseElement element) {
		String configName = element.getItemName();
		configName = com.garvozo.ignition.common.tags.TagUtilities.sanitizeName(configName);
		configName = NameUtil.nextName(configName, proposed -> parent.getChild(proposed) != null);

		if (OpcUtilsKt.isFolder(OpcUtilsKt.getOpcItemType(element))) {
			TagConfiguration tc = BasicTagConfiguration.createNew(parent.getCurrentPath().getChildPath(configName));
			tc.setType(TagObjectType.Folder);
			return tc;
		}

		return OpcUtilsKt.toTagConfig(element, parent.getCurrentPath(), configName);
	}

	/**
	 * Depth-first; each node is added before its siblings are named, so getChild sees earlier
	 * siblings and duplicate names receive unique alternatives.
	 */
	private void visitBrowseChildren(StructureNode parent, List<BrowseElementTree.Node> children) {
		if (children == null || children.isEmpty()) {
			return;
		}

		children.forEach(n -> {
			StructureNode newNode = createAndAddOpcNode(parent, createOpcTagConfig(parent, n.getElement()));
			if (OpcUtilsKt.isFolder(OpcUtilsKt.getOpcItemType(n.getElement()))) {
				if (n.getChildren() != null) {
					visitBrowseChildren(newNode, n.getChildren());
				}
			}
		});
	}
}
