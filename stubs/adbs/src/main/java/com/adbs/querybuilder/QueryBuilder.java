// Stand-in for com.adbs.querybuilder.QueryBuilder (commercial SQL query builder, no registry serves it): a panel for putting an SQL query together from the database's tables.
package com.adbs.querybuilder;

import com.adbs.ast.MetadataContainer;
import com.adbs.ast.MetadataField;
import com.adbs.ast.MetadataTable;
import com.adbs.syntax.BaseSyntaxProvider;
import com.adbs.syntax.UniversalSyntaxProvider;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds an SQL query: the tables (and their fields) of the database's metadata are listed on the
 * left; double-clicking a table starts a query on it ("SELECT * FROM table") or puts its name at
 * the caret, double-clicking a field puts "table.field" there, quoted as the dialect needs. The
 * query's text is edited in the middle. Above it, a bar of the query's union parts selects a part;
 * on the right, the query structure tree lists the parts and the tables each reads. Each change of
 * the text is checked in the dialect ({@link SqlText}) and told to the SQL listeners.
 */
public class QueryBuilder extends JPanel {

    private final MetadataContainer metadataContainer = new MetadataContainer();
    private final QueryStructureTreeOptions structureTreeOptions = new QueryStructureTreeOptions(this::layoutParts);
    private final List<Runnable> sqlListeners = new ArrayList<>();
    private final DefaultMutableTreeNode metadataRoot = new DefaultMutableTreeNode("Tables");
    private final JTree metadataTree = new JTree(new DefaultTreeModel(metadataRoot));
    private final DefaultMutableTreeNode structureRoot = new DefaultMutableTreeNode("Query");
    private final JTree structureTree = new JTree(new DefaultTreeModel(structureRoot));
    private final JTextArea editor = new JTextArea();
    private final JPanel unionBar = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 2));
    private final JPanel center = new JPanel(new BorderLayout());
    private final JScrollPane structureScroll = new JScrollPane(structureTree);
    private BaseSyntaxProvider syntaxProvider = new UniversalSyntaxProvider();
    private String sql = "";
    private boolean tabsVisible = true;
    private boolean unionNavBarVisible = true;
    private boolean settingText;

    public QueryBuilder() {
        super(new BorderLayout());
        editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        editor.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                edited();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                edited();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        metadataTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath path = metadataTree.getPathForLocation(e.getX(), e.getY());
                if (e.getClickCount() == 2 && path != null
                    && path.getLastPathComponent() instanceof DefaultMutableTreeNode node) {
                    use(node.getUserObject());
                }
            }
        });
        metadataContainer.addChangeListener(this::metadataChanged);
        structureScroll.setPreferredSize(new Dimension(160, 100));
        JScrollPane metadataScroll = new JScrollPane(metadataTree);
        metadataScroll.setPreferredSize(new Dimension(180, 100));
        add(metadataScroll, BorderLayout.WEST);
        add(center, BorderLayout.CENTER);
        layoutParts();
    }

    public MetadataContainer getMetadataContainer() {
        return metadataContainer;
    }

    public QueryStructureTreeOptions getQueryStructureTreeOptions() {
        return structureTreeOptions;
    }

    public BaseSyntaxProvider getSyntaxProvider() {
        return syntaxProvider;
    }

    /**
     * Changes the dialect; the current query is checked in it.
     *
     * @throws QueryBuilderException if the current query does not parse in the dialect (the
     *                               dialect is changed all the same)
     */
    public void setSyntaxProvider(BaseSyntaxProvider syntaxProvider) {
        this.syntaxProvider = syntaxProvider == null ? new UniversalSyntaxProvider() : syntaxProvider;
        SqlText.tokens(sql, this.syntaxProvider);
        updateStructure();
    }

    public boolean isTabsVisible() {
        return tabsVisible;
    }

    /**
     * @param visible whether the query's text sits in a tab (with its title) or bare
     */
    public void setTabsVisible(boolean visible) {
        this.tabsVisible = visible;
        layoutParts();
    }

    public boolean isUnionNavBarVisible() {
        return unionNavBarVisible;
    }

    public void setUnionNavBarVisible(boolean visible) {
        this.unionNavBarVisible = visible;
        layoutParts();
    }

    /**
     * @return the query's SQL text
     */
    public String getSQL() {
        return sql;
    }

    /**
     * Takes a query.
     *
     * @throws QueryBuilderException if it does not parse in the dialect
     */
    public void setSQL(String text) {
        String value = text == null ? "" : text;
        SqlText.tokens(value, syntaxProvider);
        settingText = true;
        try {
            editor.setText(value);
        } finally {
            settingText = false;
        }
        sqlChanged(value);
    }

    void addSQLListener(Runnable listener) {
        sqlListeners.add(listener);
    }

    void removeSQLListener(Runnable listener) {
        sqlListeners.remove(listener);
    }

    private void edited() {
        if (!settingText) {
            sqlChanged(editor.getText());
        }
    }

    private void sqlChanged(String value) {
        sql = value;
        updateStructure();
        for (Runnable l : new ArrayList<>(sqlListeners)) {
            l.run();
        }
    }

    private void use(Object item) {
        String text;
        if (item instanceof MetadataTable table) {
            text = tableName(table);
            if (editor.getText().isBlank()) {
                editor.setText("SELECT * FROM " + text);
                return;
            }
        } else if (item instanceof MetadataField field) {
            text = tableName(field.getTable()) + "." + syntaxProvider.quoteIdentifier(field.getName());
        } else {
            return;
        }
        editor.replaceSelection(text);
        editor.requestFocusInWindow();
    }

    private String tableName(MetadataTable table) {
        String name = syntaxProvider.quoteIdentifier(table.getName());
        return table.getSchema() == null || table.getSchema().isEmpty() ? name
            : syntaxProvider.quoteIdentifier(table.getSchema()) + "." + name;
    }

    private void metadataChanged() {
        metadataRoot.removeAllChildren();
        for (MetadataTable table : metadataContainer.getTables()) {
            DefaultMutableTreeNode t = new DefaultMutableTreeNode(table);
            for (MetadataField field : table.getFields().asList()) {
                t.add(new DefaultMutableTreeNode(field, false));
            }
            metadataRoot.add(t);
        }
        ((DefaultTreeModel) metadataTree.getModel()).reload();
        metadataTree.expandRow(0);
    }

    private void updateStructure() {
        structureRoot.removeAllChildren();
        unionBar.removeAll();
        try {
            List<int[]> parts = SqlText.unionParts(sql, syntaxProvider);
            for (int i = 0; i < parts.size(); i++) {
                int[] part = parts.get(i);
                DefaultMutableTreeNode node = new DefaultMutableTreeNode("Part " + (i + 1));
                for (String table : SqlText.tables(sql.substring(part[0], part[1]), syntaxProvider)) {
                    node.add(new DefaultMutableTreeNode(table, false));
                }
                structureRoot.add(node);
                JButton select = new JButton(Integer.toString(i + 1));
                select.addActionListener(e -> {
                    editor.select(part[0], part[1]);
                    editor.requestFocusInWindow();
                });
                unionBar.add(select);
            }
        } catch (QueryBuilderException e) {
            // a query being typed need not parse yet; the structure shows what did
        }
        ((DefaultTreeModel) structureTree.getModel()).reload();
        for (int row = 0; row < structureTree.getRowCount(); row++) {
            structureTree.expandRow(row);
        }
        unionBar.revalidate();
        unionBar.repaint();
    }

    private void layoutParts() {
        center.removeAll();
        JScrollPane text = new JScrollPane(editor);
        if (tabsVisible) {
            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab("Query", text);
            center.add(tabs, BorderLayout.CENTER);
        } else {
            center.add(text, BorderLayout.CENTER);
        }
        if (unionNavBarVisible) {
            center.add(unionBar, BorderLayout.NORTH);
        }
        if (structureTreeOptions.isTreeVisible()) {
            center.add(structureScroll, BorderLayout.EAST);
        }
        center.revalidate();
        center.repaint();
    }
}
