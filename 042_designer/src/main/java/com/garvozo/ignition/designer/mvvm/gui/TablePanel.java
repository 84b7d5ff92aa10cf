/*
 * Wraps a BindableTable in a scroll pane beside an OperationPanel of buttons, and wires those
 * buttons to add/remove and reorder binding sources. The constructor builds the buttons and, for
 * an editable model, adds a double-click listener that turns editing on or off. bindUI then
 * connects each button that exists to its source's action and enabled property. Enabling or
 * disabling the panel does the same to the table.
 */
package com.garvozo.ignition.designer.mvvm.gui;

import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.designer.gui.OperationPanel;
import com.garvozo.ignition.designer.mvvm.binders.swing.BindableTable;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.DisposeUtilities;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;
import com.garvozo.ignition.designer.mvvm.binders.swing.util.AddRemoveItemSupport;
import com.garvozo.ignition.designer.mvvm.binders.swing.util.ReorderItemSupport;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Represents a Swing MigLayout UI panel with a {@link BindableTable}, a right
 * aligned 'operation' panel, and support for binding to a few common typical table ops like
 * add, remove, edit, etc.
 *
 * @param <T> row item type
 */
public class TablePanel<T> extends JPanel implements Disposable {
    private final BindableTable<T> table;
    private final OperationPanel operationPanel;

    /**
     * State for double-clicks: count tracks consecutive double-clicks on lastRow, the row of the
     * previous double-click; -1 means there has been none yet.
     */
    private int count = 0;
    private int lastRow = -1;

    public TablePanel(BindableTable<T> table) {
        // Defaults to add and remove only, so bindUI never reads the reorder source.
        this(table, List.of(OperationPanel.ButtonType.ADD, OperationPanel.ButtonType.REMOVE));
    }

    public TablePanel(BindableTable<T> table, List<OperationPanel.ButtonType> buttons) {
        this.table = table;
        operationPanel = new OperationPanel(buttons);

        var model = table.getModel();
        // Only an editable model gets this listener; for other models editing is never toggled
        // here.
        if (model instanceof BindableTable.Editable editable) {
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        int row = table.rowAtPoint(e.getPoint());
                        // A double-click counts toward editing only when it hits the selected row
                        // and the same row as the previous double-click; otherwise counting
                        // restarts at 1 on the new row. For example, the first double-click on row
                        // 3 sets count to 1 and lastRow to 3, so edit stays off; a second
                        // double-click on row 3 while it is selected makes count 2 and turns edit
                        // on.
                        if (row == table.getSelectedRow() && row == lastRow) {
                            count++;
                        } else {
                            count = 1;
                            lastRow = row;
                        }
                        editable.setEditEnabled(count > 1);
                    }
                }
            });
        }

        initializeUI();
    }

    private void initializeUI() {
        // Two columns with no insets or horizontal gap: the first grows to take spare width and
        // holds the scrolled table, the second fits the operation panel; the single row grows
        // vertically.
        setLayout(new MigLayout("ins 0, gapx 0, fill, wrap 2", "[fill, grow][fill]", "[fill, grow]"));
        add(new JScrollPane(table));
        add(operationPanel);
    }

    /**
     * Each button is wired only if the operation panel holds it, so a source is read only when one
     * of its buttons exists; add gets no enabled binding and stays clickable.
     */
    public void bindUI(AddRemoveItemSupport.BindingSource addRemoveSource, ReorderItemSupport.BindingSource reorderSource) {
        var context = BinderContext.getIfAbsentCreateThenAddComponent(this);

        operationPanel.getButton(OperationPanel.ButtonType.ADD).ifPresent(button -> {
            Listen.toAction(button, addRemoveSource.onAdd());
        });
        operationPanel.getButton(OperationPanel.ButtonType.REMOVE).ifPresent(button -> {
            Listen.toAction(button, addRemoveSource.onRemoveSelected());
            SwingBinders.bindEnabled(button, addRemoveSource.removeEnabled(), context);
        });
        operationPanel.getButton(OperationPanel.ButtonType.MOVE_UP).ifPresent(button -> {
            Listen.toAction(button, reorderSource.moveSelectionUp());
            SwingBinders.bindEnabled(button, reorderSource.upEnabled(), context);
        });
        operationPanel.getButton(OperationPanel.ButtonType.MOVE_DOWN).ifPresent(button -> {
            Listen.toAction(button, reorderSource.moveSelectionDown());
            SwingBinders.bindEnabled(button, reorderSource.downEnabled(), context);
        });
    }

    public BindableTable<T> getTable() {
        return table;
    }

    public TableModel getTableModel() {
        return table.getModel();
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        table.setEnabled(b);
    }

    @Override
    public void dispose() {
        DisposeUtilities.disposeAll(this);
    }
}
