package com.garvozo.ignition.designer.db.namedquery.workspace;

import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.designer.gui.tools.CodeEditor;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.querybrowser.TableBrowseTree;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeNode;

import org.apache.commons.lang3.StringUtils;

/**
 * The table browser beside a named query's SQL: the tables and columns of the query's datasource.
 * A table or column is put into the query by dragging it into the editor (as plain text), or by
 * double-clicking it, which inserts its name at the editor's caret.
 */
public class NamedQueryBrowseTree extends TableBrowseTree {
    private final CodeEditor queryEditor;

    public NamedQueryBrowseTree(NamedQuery query, CodeEditor queryEditor, DesignerContext context) {
        // The tree browses the query's own datasource.
        super(null, query.getDatabase());
        this.queryEditor = queryEditor;

        tree.setDragEnabled(true);
        tree.setTransferHandler(new NameTransferHandler());

        // "{}" stands for a datasource given by parameter, which has no tables to browse.
        if (!isParameterDatasource(datasource)) {
            refreshTreeModel();
        }
    }

    @Override
    public void setDatasource(String datasource) {
        // A parameter datasource is stored without a lookup and the tree is emptied, so the
        // previous datasource's tables do not stay on show.
        if (isParameterDatasource(datasource)) {
            this.datasource = datasource;
            treeModel.setRoot(null);
        } else {
            super.setDatasource(datasource);
        }
    }

    private static boolean isParameterDatasource(String datasource) {
        return "{}".equals(datasource);
    }

    /**
     * The name a node stands for in SQL: a column's name or a table's name; null for the loading
     * and error entries.
     */
    private static String nameOf(Object node) {
        // Columns are checked first and give their column name rather than the node's text.
        if (node instanceof ColumnNode) {
            return ((ColumnNode) node).getColumnName();
        }
        // A node that allows children is a table, named by its text; other leaves are the loading
        // and error entries.
        if (node instanceof TreeNode && ((TreeNode) node).getAllowsChildren()) {
            return node.toString();
        }
        return null;
    }

    private String selectedName() {
        TreePath selPath = tree.getSelectionPath();
        return selPath == null ? null : nameOf(selPath.getLastPathComponent());
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // A double-click inserts only into an editable editor, replaces any selected text there
        // and moves focus to it for typing.
        if (e.getClickCount() == 2) {
            String name = selectedName();
            if (!StringUtils.isEmpty(name) && queryEditor.getTextArea().isEditable()) {
                queryEditor.getTextArea().replaceSelection(name);
                queryEditor.getTextArea().requestFocusInWindow();
            }
        }
    }

    private class NameTransferHandler extends TransferHandler {
        @Override
        public int getSourceActions(JComponent c) {
            // Copy only, so a drag never removes anything from the tree.
            return COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            String name = selectedName();
            // Returning null starts no drag for an empty selection or for the loading and error
            // entries.
            return StringUtils.isEmpty(name) ? null : new StringSelection(name);
        }
    }
}
