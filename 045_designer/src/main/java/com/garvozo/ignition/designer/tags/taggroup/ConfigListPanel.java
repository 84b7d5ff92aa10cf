/*
 * Shows a list of editable configuration items next to a vertical toolbar with add and delete
 * actions. Subclasses create new items and react to selection changes. The abstract Model holds
 * the entries, and it may contain the shared SENTINEL placeholder, which selection handling,
 * deletion and getItems all skip. The constructor wires the list, its listeners and both actions,
 * but init must be called afterwards: it builds the toolbar and lays out the list and toolbar, and
 * toolbar stays null until then.
 */
package com.garvozo.ignition.designer.tags.taggroup;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.MouseAdapterEx;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.plaf.ListCellRenderer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public abstract class ConfigListPanel<E extends ConfigListPanel.EditItem> extends JPanel {

    /**
     * Placeholder entry with an empty name that is never new or modified. It is recognised only by
     * reference identity through isSentinel, so an equal-looking item is not treated as the
     * sentinel.
     */
    public static final EditItem SENTINEL = new EditItem() {
        public String getName() {
            return "";
        }

        public boolean isNew() {
            return false;
        }

        public boolean isModified() {
            return false;
        }
    };

    protected Action newConfigAction;
    protected Action removeConfigAction;

    protected VerticalToolbar toolbar;
    protected JList<E> list;
    protected Model model;

    public ConfigListPanel(Model model) {
        super(new MigLayout("ins 8 12 16 8"));

        this.model = model;

        list = new JList<>(model);

        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setCellRenderer(new ListCellRenderer());

        // getSelectedValue returns the lowest selected index. When that is the sentinel, the
        // button states and the subclass handler are left as they were. Clearing the selection
        // passes null to updateListSelection.
        list.getSelectionModel().addListSelectionListener(e -> {
            if (isSentinel(list.getSelectedValue())) {
                return;
            }

            updateButtonStates();
            updateListSelection(list.getSelectedValue());
        });

        list.addMouseListener(new MouseAdapterEx() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && (e.getButton() & MouseEvent.BUTTON1) > 0) {
                    // A double click while the sentinel is selected adds a new item, just like the
                    // add action.
                    if (isSentinel(list.getSelectedValue())) {
                        addNewConfig();
                    }
                }
            }
        });

        setMinimumSize(new Dimension(200, 10));

        newConfigAction = new BaseAction("Actions.Add", JideToolbarButton.ADD_ICON) {
            public void actionPerformed(ActionEvent e) {
                addNewConfig();
            }
        };

        removeConfigAction = new BaseAction("Actions.Delete", JideToolbarButton.DELETE_ICON) {
            public void actionPerformed(ActionEvent e) {
                deleteSelectedConfigs();
            }
        };

        // Delete starts disabled until updateButtonStates sees a real item selected.
        removeConfigAction.setEnabled(false);
    }

    /**
     * Call once after construction. Subclasses can override initToolBar to supply a different set
     * of actions before the layout is built.
     */
    public void init() {
        initToolBar();
        add(new JScrollPane(list), "push, grow");
        add(toolbar, "ay 0%");
    }

    protected void initToolBar() {
        toolbar = VerticalToolbar.fromActions(new Action[] {
            newConfigAction, removeConfigAction
        });
    }

    protected abstract void updateListSelection(E item);

    public void refresh() {
        // Clearing first means the selection listener fires with null instead of holding an item
        // the reloaded model may no longer contain.
        list.clearSelection();
        model.refresh();
    }

    protected void updateButtonStates() {
        newConfigAction.setEnabled(true);

        // Only the first selected value is checked. If the sentinel is first in a multiple
        // selection, delete stays disabled even though real items are also selected.
        if (!isSentinel(list.getSelectedValue()) && list.getSelectedIndex() >= 0) {
            removeConfigAction.setEnabled(true);
        } else {
            removeConfigAction.setEnabled(false);
        }
    }

    protected void addNewConfig() {
        E item = createNewConfig();
        model.add(item);

        // Selecting the new item scrolls to it and fires the selection listener, so the subclass
        // sees it through updateListSelection.
        list.setSelectedValue(item, true);
        updateButtonStates();
    }

    protected void deleteSelectedConfigs() {
        // strip sentinels
        List<E> sel = list.getSelectedValuesList().stream()
            .filter(g -> g != SENTINEL).collect(Collectors.toList());

        list.clearSelection();
        model.remove(sel);

        // The list was built from the model field, so this cast reads the same model.
        if (((Model) list.getModel()).isEmpty()) {
            list.clearSelection();
        } else {
            list.setSelectedIndex(0);
        }

        updateButtonStates();
    }

    protected abstract E createNewConfig();

    public Model getModel() {
        return model;
    }

    public JList<E> getList() {
        return list;
    }

    /**
     * Builds a new list of the model's real items in display order, leaving out the sentinel. The
     * unchecked cast relies on the model holding only E values besides the sentinel.
     */
    public List<E> getItems() {
        List<E> items = Lists.newArrayList();
        for (int i = 0; i < model.getSize(); i++) {
            Object item = model.getElementAt(i);
            if (!isSentinel(item)) {
                items.add((E) item);
            }
        }
        return items;
    }

    public static boolean isSentinel(Object o) {
        return o == SENTINEL;
    }

    public static abstract class EditItem {

        public abstract String getName();

        /** @return whether the item was added and not yet saved */
        public abstract boolean isNew();

        /** @return whether the item has changes not yet saved */
        public abstract boolean isModified();

    }

    /**
     * Backing list model for the panel. Besides the list-model contract, it must support adding,
     * bulk removal, reloading and clearing, and it exposes the configuration property model.
     */
    public static abstract class Model<T extends EditItem> extends AbstractListModel {

        public abstract void add(T item);

        public abstract void refresh();

        public abstract void remove(List<T> items);
        public abstract void clear();

        public abstract boolean isEmpty();

        public abstract ConfigurationPropertyModel getConfigModel();

    }


}
