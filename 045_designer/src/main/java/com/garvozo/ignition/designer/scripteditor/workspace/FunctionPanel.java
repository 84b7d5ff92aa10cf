/*
 * Shows an outline tree of the def and class headers found in a Python script and reports which
 * one the user picks. loadFunctions scans the editor text line by line with regular expressions,
 * nests the nodes by indentation depth, and rebuilds the tree while keeping previously expanded
 * paths open. Picking a node sends its document offset to every registered
 * FunctionSelectionListener. The right-click menu can send a name-and-parameters string through
 * the same listeners, or expand and collapse all rows. selectedNode carries the right-clicked node
 * from the mouse handler to the copy action.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.designer.gui.tools.PythonTextArea;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

class FunctionPanel extends JScrollPane {
	/**
	 * Matches a def or class line with no colon after the keyword, meaning a header whose
	 * parameter list continues on later lines.
	 */
	private static final Pattern openDefPattern = Pattern.compile("((?: {4}|\t)*)(?:def|class) +[^:]*$");
	/**
	 * Group 1 is the indentation, group 2 the name and group 3 the parenthesised parameters;
	 * DOTALL lets the parameters span the joined lines of a multi-line header.
	 */
	private static final Pattern functionPattern = Pattern.compile("((?: {4}|\t)*)def +([_a-zA-Z]\\w*) *(\\(.*?\\)):", Pattern.DOTALL);
	/**
	 * Uses the same groups as functionPattern, but the parent list in group 3 is optional, so a
	 * class without parents yields null there.
	 */
	private static final Pattern classPattern = Pattern.compile("((?: {4}|\t)*)class +([_a-zA-Z]\\w*) *(\\(.*\\))?:", Pattern.DOTALL);
	
	private final JTree tree;
	private final DefaultTreeModel treeModel;
	private final EventListenerList listenerList;
	
	private BaseNode selectedNode = null;
	
	FunctionPanel() {
		listenerList = new EventListenerList();
		
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("functions");
		treeModel = new DefaultTreeModel(rootNode);
		
		tree = new JTree(treeModel);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		
		TreeSelectionListener functionSelector = e -> {
			if (e.getNewLeadSelectionPath() != null) {
				// Clearing the selection also fires this listener with a null new lead path, which
				// the check above skips, so no offset is sent.
				BaseNode node = (BaseNode)tree.getSelectionPath().getLastPathComponent();
				fireSelectionChange(node.getOffset());
				
				// reset the selection so we can select the same node multiple times
				Timer timer = new Timer(1000, e1 -> tree.clearSelection());
				timer.setRepeats(false);
				timer.start();
			}
		};
		tree.getSelectionModel().addTreeSelectionListener(functionSelector);
        
		tree.addMouseListener(new PopupListener());
		tree.setCellRenderer(new Renderer());
        tree.expandRow(0);
        setViewportView(tree);
	}
	
	/**
	 * Remembers which rows are expanded, replaces the root's children with freshly parsed nodes,
	 * reloads the model and re-expands rows whose path equals a remembered one. TreePath equality
	 * compares nodes with equals, which BaseNode defines by kind, name and parameters, so a
	 * rebuilt node matches its earlier self. If parsing throws, the root is left with no children.
	 */
	void loadFunctions(PythonTextArea editor) {
		List<TreePath> expandedPaths = new ArrayList<>();
		for(int r = 0; r < tree.getRowCount(); r++) {
			if(tree.isExpanded(r))
				expandedPaths.add(tree.getPathForRow(r));
		}
		
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
		root.removeAllChildren();
		try {
			List<BaseNode> parsed = parseDefinitions(editor.getTextArea());
			for (BaseNode node : parsed) {
				root.add(node);
			}
		} catch (javax.swing.text.BadLocationException e) {
		}
		treeModel.reload(root);
		
		if (!expandedPaths.isEmpty()) {
			// Rows are walked forward while expanding, so children revealed by an expansion get
			// their own turn in the same loop.
			for(int r = 0; r < tree.getRowCount(); r++) {
				if(expandedPaths.contains(tree.getPathForRow(r)))
					tree.expandRow(r);
			}
		}
	}
	
	/**
	 * Gets the text of a line, starting at the line's start offset.
	 * @param textArea the text area {@link RSyntaxTextArea} contain text.
	 * @param line index of the line to get.
	 * @return the text read from the editor for the line.
	 * @throws BadLocationException if the line cannot be found in the editor.
	 */
	private String getLineText(RSyntaxTextArea textArea, int line) throws BadLocationException
	{
		int lineStartOffset = textArea.getLineStartOffset(line);
		int lineEndOffset = textArea.getLineEndOffset(line);
		return textArea.getText(lineStartOffset, lineEndOffset - lineStartOffset + 1);
	}
	
	/**
	 * Builds the outline with two stacks: levels holds indentation depths on top of a base 0, and
	 * nodes holds the open definition at each depth. Only top-level definitions are returned;
	 * deeper ones hang off their parent nodes. Example: "class A:", then "    def f(self):", then
	 * "def g():" gives A at depth 0 with child f; popping back to depth 0 then makes g a second
	 * top-level entry.
	 */
	private List<BaseNode> parseDefinitions(RSyntaxTextArea editor) throws BadLocationException {
		List<BaseNode> defs = new ArrayList<>();
		
		ArrayDeque<Integer> levels = new ArrayDeque<>();
		levels.push(0);
		
		ArrayDeque<BaseNode> nodes = new ArrayDeque<>();
		
		int lineCount = editor.getLineCount();
		for (int line = 0; line < lineCount; line++) {
			String text = getLineText(editor, line);
			BaseNode node = null;
			
			Matcher m = openDefPattern.matcher(text);
			if (m.find()) {
				// found the start of a def/class and will read until we hit the end of the def
				// then continue as if it's just one line
				StringBuilder multilineDef = new StringBuilder(text);
				// The outer loop index advances past the consumed lines, so they are not scanned
				// again, and the node's offset becomes the start of the line holding the colon.
				line++;
				for (; line < lineCount; line++) {
					String nextLine = getLineText(editor,line);
					multilineDef.append(nextLine);
					if (nextLine.contains(":")) {
						break; // end
					}
				}
				text = multilineDef.toString();
			}
			
			m = functionPattern.matcher(text);
			if (m.find()) {
				node = new FunctionNode(m.group(2), m.group(3), editor.getLineStartOffset(line));
			} else {
				m = classPattern.matcher(text);
				if (m.find()) {
					node = new ClassNode(m.group(2), m.group(3), editor.getLineStartOffset(line));
				}
			}
			
			if (node != null) {
				// Depth counts four-space units or tabs, whichever is larger; eight spaces give
				// depth 2.
				int level = Math.max(StringUtils.countMatches(m.group(1),"    "), 
						StringUtils.countMatches(m.group(1), "\t"));
				
				// Leaves every deeper block, so the top depth on the stack is no greater than this
				// node's depth.
				while (levels.peek() > level && !nodes.isEmpty()) {
					nodes.pop();
					levels.pop();
				}
				
				// A sibling at the same depth replaces the previous node on the stack, and its
				// parent is the node beneath it, if there is one.
				if (level == levels.peek()) {
					BaseNode parent = null;
					if (!nodes.isEmpty()) {
						nodes.pop();
						if (!nodes.isEmpty()) {
							parent = nodes.peek();
						}
					}
						
					if (parent != null) {
						parent.add(node);
					}
					
					nodes.push(node);
				} else if (level > levels.peek()) {
					if (!nodes.isEmpty()) {
						nodes.peek().add(node);
					}
					levels.push(level);
					nodes.push(node);
				}
				
				if (level == 0) {
					defs.add(node);
				}
			}
		}
		return defs;
	}

	public void clearList() {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
		root.removeAllChildren();
		treeModel.reload(root);
	}
	
	/**
	 * Adds a listener to be notified when a user make a selection event.
	 * @param l the listener to add.
	 */
	void addFunctionSelectionListener(FunctionSelectionListener l) {
		listenerList.add(FunctionSelectionListener.class, l);
	}
	
	/**
	 * Removes a listener previously added with <code>addFunctionSelectionListener()</code>
	 * @param l the listener to remove.
	 */
	public void removeFunctionSelectionListener(FunctionSelectionListener l) {
		listenerList.remove(FunctionSelectionListener.class, l);
	}
	
	private void fireSelectionChange(int offset) {
	     Object[] listeners = listenerList.getListenerList();
	     // EventListenerList stores class and listener in alternating slots, so stepping back by
	     // two from the end visits each listener, newest first.
	     for (int i = listeners.length - 2; i >= 0; i -= 2) {
	         if (listeners[i] == FunctionSelectionListener.class) {
	             ((FunctionSelectionListener)listeners[i + 1]).functionSelected(offset);
	         }
	     }
	}
	
	static interface FunctionSelectionListener extends EventListener {
		public void functionSelected(int offset);
		public void copyFunctionPath(String path);
	}
	
	/**
	 * Tree node for one definition, holding its name, its parameter or parent text, and the
	 * document offset of its header line.
	 */
	static class BaseNode extends DefaultMutableTreeNode implements Comparable {
		int offset;
		String name;
		String params;
		
		BaseNode(String name, String params, int offset) {
			super();
			this.name = name;
			this.params = params;
			this.offset = offset;
		}

		public int getOffset() {
			return offset;
		}

		public String getName() {
			return name;
		}
		
		public String getParams() {
			return params;
		}
		
		public String toString() { 
			// Renders as HTML with the name in monospace followed by the parameters in grey; null
			// parameters show as nothing.
			return String.format("<html><span style=\"font-family: monospace;\">%s<font color=#C0C0C0>%s</font></span>",name,StringUtils.defaultString(params));
		}
		
		public int compareTo(Object o) {
			// Orders nodes by name, ignoring case.
			return name.toLowerCase().compareTo(((BaseNode) o).name.toLowerCase());
		}
		
		public boolean equals(Object obj) {
			// Null and empty parameters count as equal here.
			return obj instanceof BaseNode &&
					name.equals(((BaseNode)obj).getName()) &&
					StringUtils.defaultString(params).equals(StringUtils.defaultString(((BaseNode)obj).getParams()));
		}
				
		public void addAll(List<BaseNode> children)
		{
			for(BaseNode child : children)
				add(child);
		}
		
	}
	
	private static class FunctionNode extends BaseNode {
		
		FunctionNode(String name, String params, int offset) {
			super(name, params, offset);
		}
		
		public boolean equals(Object obj) {
			// Requiring the exact class keeps a function and a class with the same name and
			// parameters from being equal.
			return obj != null
					&& obj.getClass().equals(FunctionNode.class)
					&& super.equals(obj);
		}
		
	}
	
	private static class ClassNode extends BaseNode {
		
		ClassNode(String name, String parents, int offset) {
			super(name,parents,offset);
		}
		
		public boolean equals(Object obj) {
			return obj != null
					&& obj.getClass().equals(ClassNode.class)
					&& super.equals(obj);
		}
	}
	
	/**
	 * Extension of DefaultTreeCellRenderer to handle the colors of the leaf icons.
	 * Class nodes will have a different icon than function nodes
	 * and the color of the icon is determined by the selection state of the leaf in the tree.
	 */
	private static class Renderer extends DefaultTreeCellRenderer {
		/**
		 * Picks the class icon for class nodes and the expressions icon otherwise, colours it by
		 * selection state and scales it to 12.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			VectorIcon icon = VectorIcons.get(value instanceof ClassNode ? "class" : "expressions");
			icon.setColor(sel ? IgnitionLookAndFeel.Colors.Base100 : IgnitionLookAndFeel.Colors.IconDefault);
			setIcon(icon.scaleToSize(12));
			
			return this;
		}
	}
	
	private class PopupListener extends MouseAdapter {
    	JPopupMenu popup = new JPopupMenu();
    	
    	PopupListener() {
    		popup.add(copyPathAction);
    		popup.addSeparator();
    		popup.add(expandAllAction);
    		popup.add(collapseAllAction);
    	}
    	
    	public void mouseClicked(MouseEvent e) {
    		if (SwingUtilities.isRightMouseButton(e)) {
	            // Selecting the row nearest the click also fires the selection listener, so
	            // listeners receive that node's offset before the menu appears.
	            int row = tree.getClosestRowForLocation(e.getX(), e.getY());
	            if (row >= 0) {
	               tree.setSelectionRow(row);
	               // Kept for copyPathAction, because the timed clear may empty the tree selection
	               // before a menu item is chosen.
	               selectedNode = (BaseNode)tree.getLastSelectedPathComponent();
	               popup.show(e.getComponent(), e.getX(), e.getY());
	            } else {
	            	selectedNode = null;
	            }
    		}
    	}
    }
	
	private final Action copyPathAction = new BaseAction("Actions.CopyPath") {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (selectedNode != null) {
			    Object[] listeners = listenerList.getListenerList();
			    // The copied text holds only the node's own name and parameters, for example
			    // "foo(a, b)", not those of enclosing classes.
			    String name = selectedNode.getName() + StringUtils.defaultString(selectedNode.getParams());
			    for (int i = listeners.length - 2; i >= 0; i -= 2) {
			    	if (listeners[i] == FunctionSelectionListener.class) {
			    		((FunctionSelectionListener)listeners[i + 1]).copyFunctionPath(name);
			    	}
			    }
			    // Cleared so that a later copy without a new right-click does nothing.
			    selectedNode = null;
			}
		}
	};
	
	private final Action expandAllAction = new BaseAction("Actions.ExpandAll") {
		@Override 
		public void actionPerformed(ActionEvent e) {
			// getRowCount grows as rows expand, so nested rows are reached in the same pass.
			for(int i = 0; i < tree.getRowCount(); i++) {
				tree.expandRow(i);
			}
		}
	};
	
	private final Action collapseAllAction = new BaseAction("Actions.CollapseAll") {
		@Override 
		public void actionPerformed(ActionEvent e) {
			// Collapsing from the last row up keeps the indices of rows not yet visited unchanged.
			for(int i = tree.getRowCount()-1; i >= 0; i--) {
				tree.collapseRow(i);
			}
		}
	};
}
