/*
 * Shows the known projects in a sortable, filterable table with columns for name, title,
 * inheritable flag, inheritance chain and an actions cell holding an Open button and a description
 * icon. Rows are written into a DefaultTableModel, which a SortableTableModel and then a
 * FilterableTableModel wrap; the outermost model is the one the table shows. A mouse listener
 * records the hovered row, the selected row and whether the pointer is over the Open button in
 * shared fields, and every cell renderer reads them to pick its colors. A double click or the Open
 * button maps the clicked view row back through both wrapping models to read the project name and
 * hands it to the launch consumer.
 */
package com.garvozo.ignition.designer.gui.opencreate;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.InteractiveVectorIcon;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.AntialiasButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.util.gui.MultiLineStringUtil;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.grid.SortEvent;
import com.jidesoft.grid.SortListener;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.synth.SynthTableUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class ProjectListTable extends JPanel {

    private CustomArrowSortableTable table;
    private DefaultTableModel innerTableModel;
    private SortableTableModel sortableTableModel;
    private FilterableTableModel filterableTableModel;
    private String[] tableHeaders;

    /**
     * Highlighted row as a view index, compared against the row argument each renderer receives;
     * -1 matches no row, so nothing is drawn as selected.
     */
    private int selectedRowIndex = -1;
    private int hoverRowIndex = -1;
    /**
     * Set by mouseMoved and read by the action renderer for rollover and by the action editor to
     * decide whether a click may start editing.
     */
    private boolean mouseInActionButton = false;
    private Consumer<String> projectLaunchConsumer;

    ProjectListTable(
        Map<String, ResourceCollectionManifest> existingProjects,
        Map<String, List<String>> inheritanceMap,
        Consumer<String> projectLaunchConsumer
    ) {
        super(new BorderLayout());

        this.projectLaunchConsumer = projectLaunchConsumer;

        table = new CustomArrowSortableTable();
        table.setUI(new SynthTableUI());
        innerTableModel = new DefaultTableModel();
        innerTableModel.setDataVector(null, tableHeaders);

        sortableTableModel = new SortableTableModel(innerTableModel) {
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                // Only the actions column is editable, so only that column's editor becomes a live
                // component and its Open button can receive clicks.
                return columnIndex == 4;
            }
        };
        sortableTableModel.setColumnSortable(4, false);
        // selectedRowIndex is a view index, so once the row order changes it would point at a
        // different project; it is cleared both before and after each sort.
        sortableTableModel.addSortListener(new SortListener() {
            @Override
            public void sortChanging(SortEvent event) {
                selectedRowIndex = -1;
            }

            @Override
            public void sortChanged(SortEvent event) {
                selectedRowIndex = -1;
            }
        });

        tableHeaders = new String[]{
            BundleUtil.i18n("ProjectDialog.ProjectTable.Header.Name"),
            BundleUtil.i18n("ProjectDialog.ProjectTable.Header.Title"),
            BundleUtil.i18n("ProjectDialog.ProjectTable.Header.Inheritable"),
            BundleUtil.i18n("ProjectDialog.ProjectTable.Header.Inheritance"),
            BundleUtil.i18n("ProjectDialog.ProjectTable.Header.Actions")
        };

        filterableTableModel = new FilterableTableModel(sortableTableModel) {
            @Override
            public boolean isColumnFilterable(int column) {
                // Reads tableHeaders when called, not when the model is built; with five headers
                // this excludes index 4, the actions column.
                return column != tableHeaders.length - 1; //no filter on actions column
            }
        };
        filterableTableModel.setFiltersApplied(true);

        table.getTableHeader().setReorderingAllowed(false);
        table.setName("ProjectDialog_ProjectTable");
        table.setFocusable(false);
        table.setOpaque(false);
        table.setShowGrid(false);
        // A zero margin adds no spacing between columns, so the colored backgrounds of a row meet
        // without gaps.
        table.setColumnModel(
            new DefaultTableColumnModel() {
                @Override
                public int getColumnMargin() {
                    return 0;
                }
            }
        );
        table.setBackground(IgnitionLookAndFeel.Colors.Base100);
        table.setForeground(IgnitionLookAndFeel.Colors.Base900);
        table.setSelectionBackground(IgnitionLookAndFeel.Colors.Base000);
        table.setSelectionForeground(IgnitionLookAndFeel.Colors.Base900);
        table.setFont(Font.getFont("Dialog"));
        table.setRowHeight(48);
        table.setMultiColumnSortable(false);
        table.setShowSortOrderNumber(false);
        table.setEnsureSelectedRowVisibleOnTogglingSort(true);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The same instance is registered for clicks and for motion so that hover tracking and
        // click handling share one view of the pointer.
        TableMouseListener tableMouseListener = new TableMouseListener();
        table.addMouseListener(tableMouseListener);
        table.addMouseMotionListener(tableMouseListener);
        IgnitionLookAndFeel.setOpaque(table.getTableHeader(), false);
        table.getTableHeader().setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500, 1));
        table.getTableHeader().setFont(Font.getFont("Dialog"));
        table.setModel(filterableTableModel);

        // Filling the rows here also installs the column renderers, so this must run after the
        // table model is set.
        setTableData(existingProjects, inheritanceMap);

        JideScrollPane tableScrollPane = new JideScrollPane(table);
        tableScrollPane.setVerticalScrollBarPolicy(JideScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        tableScrollPane.setBorder(BorderFactory.createEmptyBorder());
        tableScrollPane.setVerticalScrollBarCoversWholeHeight(true);
        tableScrollPane.setColumnHeaderView(table.getTableHeader());

        table.getColumnModel().getColumn(0).setPreferredWidth(150);
        table.getColumnModel().getColumn(0).setMinWidth(84);
        table.getColumnModel().getColumn(1).setPreferredWidth(200);
        table.getColumnModel().getColumn(1).setMinWidth(60);
        table.getColumnModel().getColumn(2).setPreferredWidth(85);
        table.getColumnModel().getColumn(2).setMinWidth(90);
        table.getColumnModel().getColumn(3).setPreferredWidth(306);
        table.getColumnModel().getColumn(3).setMinWidth(150);
        // Equal minimum and maximum widths fix the actions column at 124 pixels, so only the other
        // columns take part in resizing.
        table.getColumnModel().getColumn(4).setMaxWidth(124);
        table.getColumnModel().getColumn(4).setMinWidth(124);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);

        add(tableScrollPane, BorderLayout.CENTER);
    }

    /**
     * Each call builds a new filter field bound to this table's filterable model; callers place
     * the returned field themselves.
     */
    QuickFilterField getFilterField() {
        QuickFilterField filterField = new QuickFilterField() {
            @Override
            public void applyFilter(String filterString) {
                // Filters are replaced rather than added to, so each new search text starts from
                // the full row set; empty or null text leaves no filter and shows every row.
                filterableTableModel.clearFilters();

                if (!TypeUtilities.isNullOrEmpty(filterString)) {
                    filterableTableModel.addFilter(getFilter());
                }

                filterableTableModel.refresh();
            }

            @Override
            public Component add(Component component) {
                // Pad the overlay components so the search icon sits centered within the text field.
                if (component instanceof DefaultOverlayable) {
                    for (JComponent overlayComponent : ((DefaultOverlayable) component).getOverlayComponents()) {
                        overlayComponent.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
                    }
                }
                return super.add(component);
            }
        };
        filterField.setHintText(BundleUtil.i18n("ProjectDialog.ProjectTable.FilterPlaceholder"));
        filterField.setWildcardEnabled(true);
        filterField.setPreferredSize(new Dimension(200, 32));
        filterField.setName("ProjectDialog_ProjectTable_FilterField");
        return filterField;
    }

    @Override
    public synchronized void setDropTarget(DropTarget dropTarget) {
        table.setDropTarget(dropTarget);
    }

    /**
     * Rebuilds every row from the project map, one row per entry in the map's iteration order, and
     * resets sorting and renderers; an empty map yields an empty table.
     */
    void setTableData(
        Map<String, ResourceCollectionManifest> existingProjects,
        Map<String, List<String>> inheritanceMap
    ) {
        Object[][] tableData = new Object[existingProjects.size()][5];

        int index = 0;
        for (Map.Entry<String, ResourceCollectionManifest> entry : existingProjects.entrySet()) {
            tableData[index][0] = entry.getKey();
            tableData[index][1] = entry.getValue().title();
            tableData[index][2] = entry.getValue().inheritable();
            // The list is taken from inheritanceMap itself, so the removal and insertion below
            // change the caller's list in place; a project with no entry gets a fresh empty list.
            List<String> inheritance = inheritanceMap.get(entry.getKey()) == null
                ? new ArrayList<>()
                : inheritanceMap.get(entry.getKey());
            inheritance.removeIf(name -> "".equals(name));
            if (!inheritance.isEmpty()) {
                // The project's own name leads the chain only when it has parents. For example,
                // "site" with ["base", ""] becomes ["site", "base"] and shows as "site  >  base";
                // a project with no parents shows an empty cell.
                inheritance.add(0, entry.getKey());
            }
            tableData[index][3] = String.join("  >  ", inheritance);

            // The description becomes HTML lines joined by breaks for the actions cell tooltip;
            // null is stored when there are no lines, which hides the info icon in
            // ActionCell.updateValue.
            String[] descriptionParts = MultiLineStringUtil.toMultiLineStringFormat(entry.getValue().description(), true);
            if (descriptionParts.length != 0) {
                // The row counter advances in both branches, once per entry.
                tableData[index++][4] = "<html>" + String.join("<br>", descriptionParts) + "</html>";
            } else {
                tableData[index++][4] = null;
            }
        }

        innerTableModel.setDataVector(tableData, this.tableHeaders);
        // An empty list clears any active sort so the new rows first appear in model order.
        sortableTableModel.setSortingColumns(List.of());

        // Renderers, the action editor and the fixed action width are set again after every data
        // load, following the replacement of the data vector.
        setCorrectRenderers();
    }

    private void setCorrectRenderers() {
        TooltipCellRenderer tooltipCellRenderer = new TooltipCellRenderer(BorderFactory.createEmptyBorder());
        table.getTableHeader().setDefaultRenderer(new TableHeaderRenderer());
        table.getColumnModel().getColumn(0).setCellRenderer(
            new TooltipCellRenderer(BorderFactory.createEmptyBorder(0, 24, 0, 0))
        );
        table.getColumnModel().getColumn(1).setCellRenderer(tooltipCellRenderer);
        table.getColumnModel().getColumn(2).setCellRenderer(new CheckIconRenderer());
        table.getColumnModel().getColumn(3).setCellRenderer(tooltipCellRenderer);
        table.getColumnModel().getColumn(4).setCellRenderer(new ActionCellRenderer());
        table.getColumnModel().getColumn(4).setCellEditor(new ActionCellEditor());
        table.getColumnModel().getColumn(4).setMaxWidth(124);
        table.getColumnModel().getColumn(4).setMinWidth(124);
    }

    SortableTableModel getTableModel() {
        return sortableTableModel;
    }

    /**
     * One panel is reused for every header cell; each call relabels it and toggles the arrows for
     * that column's sort state.
     */
    class TableHeaderRenderer extends AbstractCellEditor implements TableCellRenderer {

        JPanel panel;
        JLabel label;
        /**
         * These icons come from the table's super implementation because the table's own
         * createSortIcon returns null.
         */
        JLabel arrowUp = new JLabel(table.createDefaultSortIcon(true));
        JLabel arrowDown = new JLabel(table.createDefaultSortIcon(false));
        /**
         * Hidemode 3 makes hidden arrows take no space, and the last column grows to push the
         * label and arrows to the left.
         */
        MigLayout defaultLayout = new MigLayout("ins 0, fill, hidemode 3", "[left]7[left][left][grow,push]", "[26]");
        MigLayout padLeftLayout = new MigLayout("ins 0, fill, hidemode 3", "24[left]7[left][left][grow,push]", "[26]");

        TableHeaderRenderer() {
            panel = new JPanel();
            label = new JLabel();

            panel.setBackground(IgnitionLookAndFeel.Colors.Base300);
            panel.add(label);
            panel.add(arrowUp);
            panel.add(arrowDown);
        }

        @Override
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {

            label.setText(value.toString());

            // At most one arrow is shown: up for ascending, down for descending, none when the
            // column is not sorted.
            if (sortableTableModel.isColumnSorted(column)) {
                if (sortableTableModel.isColumnAscending(column)) {
                    arrowUp.setVisible(true);
                    arrowDown.setVisible(false);
                } else {
                    arrowUp.setVisible(false);
                    arrowDown.setVisible(true);
                }
            } else {
                arrowUp.setVisible(false);
                arrowDown.setVisible(false);
            }

            panel.setLayout(column == 0 ? padLeftLayout : defaultLayout);

            return panel;
        }

        @Override
        public Object getCellEditorValue() {
            return null;
        }
    }

    /**
     * Returning null from createSortIcon keeps the table from drawing its own header arrow, while
     * createDefaultSortIcon still exposes the built-in icons for TableHeaderRenderer.
     */
    class CustomArrowSortableTable extends SortableTable {
        @Override
        public Icon createSortIcon(boolean ascending) {
            return null;
        }

        public Icon createDefaultSortIcon(boolean ascending) {
            return super.createSortIcon(ascending);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
        }
    }

    class TableMouseListener extends MouseInputAdapter {
        @Override
        public void mousePressed(MouseEvent e) {

            // Only the primary button (button 1) is handled; other buttons are consumed and cause
            // no selection or launch.
            if (e.getButton() != 1) {
                e.consume();
                return;
            }

            // If the user double clicks, then consume the mouse event before select the row.
            if (e.getClickCount() == 2 && !e.isConsumed()) {
                e.consume();

                // Perform action for double click on row basis.
                int filterIndex = filterableTableModel.getActualRowAt(table.getSelectedRow());
                int actualRow = sortableTableModel.getActualRowAt(filterIndex);
                String projectName = (String) innerTableModel.getValueAt(actualRow, 0);
                projectLaunchConsumer.accept(projectName);
            } else if (e.getClickCount() == 1) {

                int column = table.columnAtPoint(e.getPoint());
                // The cell rectangle is computed from hoverRowIndex, which mouseMoved keeps equal
                // to the row under the pointer.
                Rectangle currentCell = table.getCellRect(hoverRowIndex, column, false);

                // If the column is for actions, we need to do a further check to see if we handle this
                // or the description icon does.
                if (column == 4) {
                    Point p = e.getPoint();
                    ActionCellRenderer renderer = ((ActionCellRenderer) table.getCellRenderer(hoverRowIndex, column));

                    // Make the point relative to the cell, not the full table.
                    p.translate(-currentCell.x, -currentCell.y);

                    // Translate it a second time so that the description icon will be at the origin
                    p.translate(-renderer.getDescription().getX(), -renderer.getDescription().getY());

                    // If the mouse is not on the description icon, select the row
                    if (!renderer.getDescription().contains(p)) {
                        // rowAtPoint gives -1 below the last row, which clears the highlight.
                        selectedRowIndex = hoverRowIndex = table.rowAtPoint(e.getPoint());
                        e.consume();
                    }
                    // and we don't do anything if the mouse is on the description icon
                } else {
                    // Any other column just selects the row
                    selectedRowIndex = hoverRowIndex = table.rowAtPoint(e.getPoint());
                    e.consume();
                }
            }

            // Repainting on every press lets the renderers pick up the new selection and hover
            // values.
            table.repaint();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            hoverRowIndex = table.rowAtPoint(e.getPoint());
            table.repaint();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // -1 matches no row, so leaving the table removes the hover color from all cells.
            hoverRowIndex = -1;
            table.repaint();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // rowAtPoint returns -1 over empty space below the rows, which no renderer row
            // matches.
            hoverRowIndex = table.rowAtPoint(e.getPoint());
            int column = table.columnAtPoint(e.getPoint());
            Rectangle currentCell = table.getCellRect(hoverRowIndex, column, false);

            // If the column is for actions, we need to do a further check to see if the open button has hover.
            if (column == 4) {
                Point p = e.getPoint();
                ActionCellRenderer renderer = ((ActionCellRenderer) table.getCellRenderer(hoverRowIndex, column));

                // Make the point relative to the cell, not the full table.
                p.translate(-currentCell.x, -currentCell.y);

                // Translate it a second time so that the open button will be at the origin
                p.translate(-renderer.getOpenButton().getX(), -renderer.getOpenButton().getY());
                // The result decides both the Open button's rollover look and whether
                // ActionCellEditor lets a click start editing.
                mouseInActionButton = renderer.getOpenButton().contains(p);
            } else {
                // If the column isn't for the button then the button can't have hover
                mouseInActionButton = false;
            }

            table.repaint();
        }
    }


    /**
     * Draws text cells with a tooltip showing the same text and row colors chosen from the shared
     * selection and hover state.
     */
    class TooltipCellRenderer extends DefaultTableCellRenderer {
        private Border border;

        TooltipCellRenderer(Border border) {
            ToolTipManager.sharedInstance().registerComponent(this);
            this.border = border;
        }

        @Override
        public void setText(String text) {
            super.setText(text);

            // The tooltip is rebuilt whenever the text changes, so it always matches the cell;
            // text with no lines gets no tooltip.
            String[] descriptionParts = MultiLineStringUtil.toMultiLineStringFormat(text, true);
            if (descriptionParts.length != 0) {
                setToolTipText("<html>" + String.join("<br>", descriptionParts) + "</html>");
            } else {
                setToolTipText(null);
            }
        }

        @Override
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {
            JComponent component = (JComponent) super.getTableCellRendererComponent(
                table,
                value,
                isSelected,
                hasFocus,
                row,
                column
            );
            component.setBorder(border);

            // Precedence is selected, then hovered, then alternating stripes: even rows use
            // Base000 and odd rows Base100, so row 3 is drawn in Base100.
            if (row == selectedRowIndex) {
                component.setForeground(IgnitionLookAndFeel.Colors.Base000);
                component.setBackground(IgnitionLookAndFeel.Colors.Primary);
            } else if (row == hoverRowIndex) {
                component.setForeground(Color.BLACK);
                component.setBackground(IgnitionLookAndFeel.Colors.Active);
            } else {
                component.setForeground(Color.BLACK);
                component.setBackground(
                    row % 2 == 0
                        ? IgnitionLookAndFeel.Colors.Base000
                        : IgnitionLookAndFeel.Colors.Base100
                );
            }

            return component;
        }
    }

    /**
     * Shows the inherited icon only when the cell value is Boolean.TRUE; false, null or any other
     * value shows no icon.
     */
    class CheckIconRenderer extends DefaultTableCellRenderer {
        private final InteractiveVectorIcon inheritedIcon = VectorIcons.getInteractive("resource-inherited");

        CheckIconRenderer() {
        }

        @Override
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            boolean showIcon = Boolean.TRUE.equals(value);

            if (row == selectedRowIndex) {
                setForeground(IgnitionLookAndFeel.Colors.Base000);
                setBackground(IgnitionLookAndFeel.Colors.Primary);
                // On the selected row the icon takes the light foreground color so it stays
                // visible on the primary background.
                updateIcon(showIcon ? IgnitionLookAndFeel.Colors.Base000 : null);
            } else if (row == hoverRowIndex) {
                setForeground(IgnitionLookAndFeel.Colors.Base900);
                setBackground(IgnitionLookAndFeel.Colors.Active);
                updateIcon(showIcon ? IgnitionLookAndFeel.Colors.DisabledForeground : null);
            } else {
                setForeground(IgnitionLookAndFeel.Colors.Base900);
                setBackground(
                    row % 2 == 0
                        ? IgnitionLookAndFeel.Colors.Base000
                        : IgnitionLookAndFeel.Colors.Base100);
                updateIcon(showIcon ? IgnitionLookAndFeel.Colors.DisabledForeground : null);
            }

            return this;
        }

        /**
         * A null color removes the icon; any other color recolors the shared icon and installs it.
         */
        private void updateIcon(Color color) {
            if (color == null) {
                setIcon(null);
            } else {
                setIcon(inheritedIcon.setColor(color));
            }
        }
    }

    /**
     * Holds the Open button and description icon shared by the action renderer and editor;
     * updateValue sets colors, tooltip and icon visibility for a given row.
     */
    class ActionCell extends JPanel {
        private JLabel description;
        private AntialiasButton openButton;
        /**
         * Stores the row last passed to updateValue, so the Open button launches the row the
         * editor was built for.
         */
        private int selectedRow = 0;
        private Icon defaultIcon = SvgIconUtil.getIcon("info");
        private Icon selectedIcon = SvgIconUtil.getIcon("info-selected");

        ActionCell() {
            // The button column grows and right-aligns the button; a narrower column to its right
            // holds the info icon.
            setLayout(new MigLayout(
                "ins 0, fill, ay center, gap 10px",
                "[50:90%,grow,right]25[20:15%,left]20"
            ));
            openButton = new AntialiasButton(BundleUtil.i18n("ProjectDialog.ProjectTable.Actions.Open"));
            openButton.addActionListener(e -> {
                int filterIndex = filterableTableModel.getActualRowAt(selectedRow);
                // The editor's row is a view index. It is mapped through the filter model, then
                // the sort model, to reach the row in innerTableModel that holds
                // the project name.
                int actualRow = sortableTableModel.getActualRowAt(filterIndex);
                String projectName = (String) innerTableModel.getValueAt(actualRow, 0);
                projectLaunchConsumer.accept(projectName);
            });

            openButton.setBackground(IgnitionLookAndFeel.Colors.Base100);

            description = new JLabel(defaultIcon);

            setRequestFocusEnabled(false);

            ToolTipManager.sharedInstance().registerComponent(this);

            setBackground(IgnitionLookAndFeel.Colors.Background);
            add(openButton);
            add(description);
        }

        JLabel getDescription() {
            return description;
        }

        AntialiasButton getOpenButton() {
            return openButton;
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            // A tooltip appears only while the pointer is within 18 pixels of the description
            // label's top-left corner, so hovering the Open button shows none.
            if (event.getPoint().distance(getDescription().getLocation()) < 18.0) {
                return super.getToolTipText(event);
            }

            return null;
        }

        void updateValue(String text, int row) {
            selectedRow = row;
            // The description HTML doubles as the tooltip; null removes it.
            setToolTipText(text);

            if (row == selectedRowIndex) {
                // The selected row swaps in a separate info icon drawn for the primary background.
                description.setIcon(selectedIcon);
                setForeground(IgnitionLookAndFeel.Colors.Base000);
                setBackground(IgnitionLookAndFeel.Colors.Primary);
            } else if (row == hoverRowIndex) {
                description.setIcon(defaultIcon);
                setForeground(Color.BLACK);
                setBackground(IgnitionLookAndFeel.Colors.Active);
            } else {
                description.setIcon(defaultIcon);
                setForeground(Color.BLACK);
                setBackground(
                    row % 2 == 0
                        ? IgnitionLookAndFeel.Colors.Base000
                        : IgnitionLookAndFeel.Colors.Base100
                );
            }

            // A null description hides the info icon entirely.
            description.setVisible(text != null);
        }
    }

    /**
     * One instance paints every actions cell by reconfiguring itself for each row.
     */
    private class ActionCellRenderer extends ActionCell implements TableCellRenderer {

        ActionCellRenderer() {
            super();
            ToolTipManager.sharedInstance().registerComponent(this);
        }

        @Override
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column
        ) {
            updateValue((String) value, row);

            // Rollover is shown only on the hovered row and only while the pointer is over that
            // row's Open button.
            getOpenButton().getModel().setRollover(mouseInActionButton && row == hoverRowIndex);

            return this;
        }
    }

    /**
     * Becomes a live component over the actions cell so clicks reach the Open button; it stores no
     * value and reports no editing events.
     */
    private class ActionCellEditor extends ActionCell implements TableCellEditor {

        ActionCellEditor() {
            super();

            ToolTipManager.sharedInstance().registerComponent(this);
        }

        @Override
        public Component getTableCellEditorComponent(
            JTable table,
            Object value,
            boolean isSelected,
            int row,
            int column
        ) {
            updateValue((String) value, row);

            getOpenButton().getModel().setRollover(mouseInActionButton && row == hoverRowIndex);

            return this;
        }


        @Override
        public Object getCellEditorValue() {
            return null;
        }

        @Override
        public boolean isCellEditable(EventObject anEvent) {
            // Editing starts only when the last mouse move was over the Open button, so clicks
            // elsewhere in the cell fall through to row selection.
            return mouseInActionButton;
        }

        @Override
        public boolean shouldSelectCell(EventObject anEvent) {
            // Returning false keeps the start of editing from changing the table's row selection.
            return false;
        }

        @Override
        public boolean stopCellEditing() {
            return true;
        }

        @Override
        public void cancelCellEditing() {
        }

        @Override
        public void addCellEditorListener(CellEditorListener l) {
        }

        @Override
        public void removeCellEditorListener(CellEditorListener l) {
        }
    }
}
