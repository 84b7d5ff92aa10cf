// Stand-in for com.jidesoft.combobox.TreeComboBox (JIDE Grids, commercial, no registry serves it): a combo box that picks a node of a tree.
package com.jidesoft.combobox;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.AbstractAction;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A combo box whose popup is a tree: the selected item is the {@link TreePath} of the node picked
 * in it (by a click or Enter), if {@link #isValidSelection(TreePath)} accepts it. The box shows the
 * path's last node.
 */
public class TreeComboBox extends JComboBox<Object> {

    /**
     * This stub is a plain Swing JComboBox whose popup is swapped for a tree through its own UI
     * delegate, unlike the JIDE TreeComboBox, which extends the library's AbstractComboBox; code
     * relying on AbstractComboBox methods or popup behaviour gets none of it here.
     */
    private final DefaultComboBoxModel<Object> selection = new DefaultComboBoxModel<>();
    private final JTree tree = new JTree(new DefaultTreeModel(null));

    public TreeComboBox() {
        setModel(selection);
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                Object shown = value instanceof TreePath p ? p.getLastPathComponent() : value;
                return super.getListCellRendererComponent(list, shown, index, selected, focus);
            }
        });
        tree.setRootVisible(true);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path != null && isValidSelection(path)) {
                    setSelectedItem(path);
                    setPopupVisible(false);
                }
            }
        });
        tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "treeComboBox.pick");
        tree.getActionMap().put("treeComboBox.pick", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TreePath path = tree.getSelectionPath();
                if (path != null && isValidSelection(path)) {
                    setSelectedItem(path);
                    setPopupVisible(false);
                }
            }
        });
        setUI(new TreeComboBoxUI());
    }

    @Override
    public void updateUI() {
        setUI(new TreeComboBoxUI());
    }

    public TreeModel getTreeModel() {
        return tree.getModel();
    }

    public void setTreeModel(TreeModel model) {
        tree.setModel(model);
    }

    /**
     * @return the tree shown in the popup
     */
    public JTree getTree() {
        return tree;
    }

    /**
     * @return whether the path may be picked; every path may here
     */
    protected boolean isValidSelection(TreePath path) {
        return path != null;
    }

    /**
     * Selects the path (or nothing, for null); a path that is not a valid selection is ignored.
     */
    @Override
    public void setSelectedItem(Object item) {
        if (item != null && !(item instanceof TreePath path && isValidSelection(path))) {
            return;
        }
        if (item != null && selection.getIndexOf(item) < 0) {
            selection.removeAllElements();
            selection.addElement(item);
        }
        if (item instanceof TreePath path) {
            tree.setSelectionPath(path);
        }
        super.setSelectedItem(item);
        if (item == null) {
            selection.setSelectedItem(null);
        }
    }

    private final class TreeComboBoxUI extends BasicComboBoxUI {
        @Override
        protected ComboPopup createPopup() {
            return new TreePopup();
        }
    }

    private final class TreePopup extends JPopupMenu implements ComboPopup {
        private final JList<Object> list = new JList<>();
        private final MouseListener mouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (isEnabled()) {
                    if (isVisible()) {
                        hide();
                    } else {
                        show();
                    }
                }
            }
        };

        TreePopup() {
            JScrollPane scroll = new JScrollPane(tree);
            add(scroll);
            setFocusable(false);
        }

        @Override
        public void show() {
            Dimension size = new Dimension(Math.max(TreeComboBox.this.getWidth(), 200), 250);
            getComponent(0).setPreferredSize(size);
            show(TreeComboBox.this, 0, TreeComboBox.this.getHeight());
            tree.requestFocusInWindow();
        }

        @Override
        public void hide() {
            setVisible(false);
        }

        @Override
        public JList<Object> getList() {
            return list;
        }

        @Override
        public MouseListener getMouseListener() {
            return mouseListener;
        }

        @Override
        public MouseMotionListener getMouseMotionListener() {
            return null;
        }

        @Override
        public KeyListener getKeyListener() {
            return null;
        }

        @Override
        public void uninstallingUI() {
            setVisible(false);
        }
    }
}
