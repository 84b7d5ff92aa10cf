/*
 * Shows the definitions of one alarm configuration as a sorted, multi-select Swing list, with
 * toolbar actions to add and delete definitions and copy/paste through a transfer handler.
 * init(controller) loads the configuration, and that configuration must be set before anything can
 * be added. AlarmModel reads the panel's alarmConfig on each refresh and sorts it by name. When
 * there are no definitions, a single placeholder row stands in; it is filtered out of selections,
 * drawn as an add prompt, and double-clicking it creates a definition. Add, delete and paste
 * change alarmConfig directly, rebuild the model, and add and delete then notify
 * SelectedAlarmListener registrations.
 */
package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.MouseAdapterEx;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmMode;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;
import com.jidesoft.comparator.AlphanumComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A panel for editing the list of alarm definitions for a particular inheritable alarm configuration.
 */
public class AlarmListPanel extends JPanel {
    /**
     * Placeholder row shown when the configuration has no definitions. It is always compared by
     * identity, so it never counts as a real selection and is never added to alarmConfig.
     */
    protected static final AlarmDefinition NO_DEFS_SENTINEL = new BasicAlarmDefinition();
    
    /**
     * Holds SelectedAlarmListener registrations as class/listener pairs, walked by
     * fireSelectedAlarmChanged.
     */
    protected EventListenerList listenerList;

    private JList list;
    /**
     * Null when no controller is set, or when the controller yields no configuration; then the
     * list is disabled and both actions are turned off.
     */
    private AlarmConfiguration alarmConfig;
    private TagEditController tagController;

    private Action newAlarm;
    private Action deleteAlarm;


    public AlarmListPanel() {
        listenerList = new EventListenerList();
        initComponents();

        // Installed after initComponents because the list is created there; it supplies the copy
        // and paste behaviour.
        list.setTransferHandler(new AlarmTransferHandler());
    }



    protected void initComponents() {
        setLayout(new BorderLayout());
        JToolBar toolbar = new JToolBar();


        newAlarm = new BaseAction("Actions.Add", VectorIcons.get("add")) {
            public void actionPerformed(ActionEvent e) {
                addNewDefinition();
            }
        };

        deleteAlarm = new BaseAction("Actions.Delete", VectorIcons.get("delete")) {
            public void actionPerformed(ActionEvent e) {
                deleteSelectedAlarms();
            }
        };
        // Starts disabled because nothing is selected yet; refreshButtonStates enables it later.
        deleteAlarm.setEnabled(false);

        toolbar.add(CommonUI.createAccessoryButton(newAlarm));
        toolbar.add(CommonUI.createAccessoryButton(deleteAlarm));
        toolbar.setFloatable(false);

        add(toolbar, BorderLayout.SOUTH);

        list = new JList(new AlarmModel());
        list.setCellRenderer(new AlarmRenderer());
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Selecting the placeholder neither refreshes the buttons nor notifies listeners,
                // so listeners never see the empty row as an alarm selection.
                if (list.getSelectedValue() == NO_DEFS_SENTINEL) {
                    return;
                }
                refreshButtonStates();
                fireSelectedAlarmChanged();
            }
        });
        list.addMouseListener(new MouseAdapterEx() {
            public void mouseClicked(MouseEvent e) {
                // A left double-click while the placeholder is selected acts like the add button.
                if (e.getClickCount() == 2 &&
                        (e.getButton() & MouseEvent.BUTTON1) > 0 &&
                        list.getSelectedValue() == NO_DEFS_SENTINEL) {
                    addNewDefinition();
                }
            }
        });

        add(new JScrollPane(list), BorderLayout.CENTER);
    }


    protected void initEvents() {
        ActionMap map = getActionMap();
        map.put(TransferHandler.getCutAction().getValue(Action.NAME), TransferHandler.getCutAction());
        map.put(TransferHandler.getCopyAction().getValue(Action.NAME), TransferHandler.getCopyAction());
        map.put(TransferHandler.getPasteAction().getValue(Action.NAME), TransferHandler.getPasteAction());

        InputMap imap  = getInputMap();
        imap.put(KeyStroke.getKeyStroke("ctrl X"), TransferHandler.getCutAction().getValue(Action.NAME));
        imap.put(KeyStroke.getKeyStroke("ctrl C"), TransferHandler.getCopyAction().getValue(Action.NAME));
        imap.put(KeyStroke.getKeyStroke("ctrl V"), TransferHandler.getPasteAction().getValue(Action.NAME));
    }

    /**
     * Add is enabled whenever a configuration exists. Delete needs at least one real selected row,
     * and it is turned off if the controller edits an inherited tag and any selected definition is
     * inherited. For example, with one local and one inherited definition selected, delete stays
     * disabled.
     */
    protected void refreshButtonStates() {
        if (alarmConfig == null) {
            newAlarm.setEnabled(false);
            deleteAlarm.setEnabled(false);
        }
        else {
            newAlarm.setEnabled(true);
            if (list.getSelectedValue() == NO_DEFS_SENTINEL || list.getSelectedIndex() < 0 ||
                getAlarmConfig() == null) {
                deleteAlarm.setEnabled(false);
            }
            else {
                boolean canDelete = true;

                for (AlarmDefinition def : getSelectedAlarms()) {
                    if (tagController.isInherited() && getAlarmConfig().isInherited(def)) {
                        canDelete = false;
                        break;
                    }
                }

                deleteAlarm.setEnabled(canDelete);
            }
        }
    }

    /**
     * Initialize the panel from the given tag edit controller.
     */
    public void init(TagEditController controller) {
        tagController = controller;
        // The configuration comes from the controller, or its default when the tag has none set.
        alarmConfig = (tagController == null) ? null :
                      controller.getOrDefault(TagAttribute.AlarmConfiguration);

        ((AlarmModel)list.getModel()).refresh();
        // The selection is cleared after the rebuild so that a stale index from the previous tag
        // doesn't stay selected.
        getSelectionModel().clearSelection();

        list.setEnabled(alarmConfig != null);
        refreshButtonStates();
    }

    /**
     * Get the alarm configuration represented by this editor. Returns <tt>null</tt> if no tag controller is set.
     */
    public AlarmConfiguration getAlarmConfig() {
        return alarmConfig;
    }


    public ListSelectionModel getSelectionModel() {
        return list.getSelectionModel();
    }

    public List<AlarmDefinition> getSelectedAlarms() {
        return getSelectedAlarms(list);
    }

    /**
     * Takes the list as a parameter so the transfer handler can read the component it was given.
     * The placeholder is skipped, and the result is an empty list, never null, when nothing real
     * is selected.
     */
    protected List<AlarmDefinition> getSelectedAlarms(JList list) {
        Object[] sel = list.getSelectedValues();
        List<AlarmDefinition> ret = new ArrayList<>();
        if (sel != null) {
            for (Object o : sel) {
                if (o != NO_DEFS_SENTINEL) {
                    ret.add((AlarmDefinition) o);
                }
            }
        }
        return ret;
    }

    /**
     * True reloads and re-sorts from alarmConfig, which is needed after definitions are added,
     * removed or renamed. False only repaints the existing rows, for property changes that leave
     * the set and its order as they are.
     */
    public void refresh(boolean rebuildModel) {
        if (rebuildModel) {
            ((AlarmModel)list.getModel()).refresh();
        }
        else {
            ((AlarmModel)list.getModel()).refreshDisplay();
        }
    }

    /**
     * The name "Alarm" may be changed by addDefinitions to stay unique. The object is then
     * selected by identity, after the model has been re-sorted.
     */
    protected void addNewDefinition() {
        AlarmDefinition newDef = new BasicAlarmDefinition();
        newDef.setName("Alarm");

        addDefinitions(Arrays.asList(newDef));
        list.setSelectedValue(newDef, true);
        refreshButtonStates();
        fireSelectedAlarmChanged();
    }

    protected void addDefinitions(List<AlarmDefinition> defs) {
        // The name check reads alarmConfig live. Each definition is added before the next name is
        // chosen, so two pasted definitions with the same name are also given different names.
        NameUtil.NameValidator v = new NameUtil.NameValidator() {
            public boolean nameExists(String value) {
                 return alarmConfig != null && alarmConfig.get(value) != null;
            }
        };

        for (AlarmDefinition a : defs) {
            String name = NameUtil.nextName(a.getName(), v);
            a.setName(name);
            // Requires a non-null alarmConfig; the add action is only enabled when one exists.
            alarmConfig.add(a);
        }

        ((AlarmModel)list.getModel()).refresh();
    }



    protected void deleteSelectedAlarms() {
        List<AlarmDefinition> sel = getSelectedAlarms();

        if (alarmConfig != null && sel != null && sel.size() > 0) {
            for (AlarmDefinition d : sel) {
                // Definitions are removed by name, so the configuration is expected to key them
                // uniquely by name, which addDefinitions keeps.
                alarmConfig.remove(d.getName());
            }
            ((AlarmModel)list.getModel()).refresh();

            if (list.getModel().getSize() == 0) {
                list.clearSelection();
            }
            else {
                // Selects the first row after deleting. If every definition was removed, this row
                // is the placeholder, which the selection listener ignores.
                list.setSelectedIndex(0);
            }
            // Fired explicitly because a selection landing on the placeholder triggers no
            // notification.
            fireSelectedAlarmChanged();
        }
        refreshButtonStates();
    }

    public void addSelectedAlarmListener(SelectedAlarmListener listener) {
        listenerList.add(SelectedAlarmListener.class, listener);
    }

    public void removeSelectedAlarmListener(SelectedAlarmListener listener) {
        listenerList.remove(SelectedAlarmListener.class, listener);
    }


    /**
     * The listener array alternates class and listener, so the loop steps by two and casts the
     * element after each matching class.
     */
    protected void fireSelectedAlarmChanged() {
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]== SelectedAlarmListener.class) {
                ((SelectedAlarmListener)listeners[i+1]).selectedAlarmsChanged();
            }
        }
    }


//---------------------- inner classes

    protected class AlarmModel extends AbstractListModel {
        /**
         * The configuration's definition list, sorted in place on refresh; null when there is no
         * configuration.
         */
        List<AlarmDefinition> model;
        AlphanumComparator comp = new AlphanumComparator();

        public int getSize() {
            // Never less than 1, because an empty or missing list still shows the placeholder row.
            return (model == null || model.size() == 0) ? 1 : model.size();
        }

        public Object getElementAt(int index) {
            // Index 0 maps to the placeholder only when there are no definitions; otherwise the
            // index goes straight into the sorted list.
            return (model == null || (model.size() == 0 && index == 0)) ? NO_DEFS_SENTINEL : model.get(index);
        }

        public void refresh() {
            model = alarmConfig == null ? null : alarmConfig.getDefinitions();

            if (model != null) {
                // Alphanumeric ordering makes names with embedded numbers sort by numeric value,
                // so "Alarm 2" comes before "Alarm 10".
                Collections.sort(model, new Comparator<AlarmDefinition>() {
                    public int compare(AlarmDefinition o1, AlarmDefinition o2) {
                        return comp.compare(o1.getName(), o2.getName());
                    }
                });
            }
            fireContentsChanged(this, 0, getSize());
        }

        public void refreshDisplay() {
            fireContentsChanged(this, 0, getSize());
        }
    }




    protected class AlarmRenderer extends DefaultListCellRenderer {

        public AlarmRenderer() {
            setFont(getFont().deriveFont(12f));
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The placeholder is also a BasicAlarmDefinition, so the cast succeeds for every row;
            // its text is replaced right after.
            JLabel c = (JLabel)super.getListCellRendererComponent(list, ((AlarmDefinition)value).getName(), index, isSelected, cellHasFocus);
            if (value == NO_DEFS_SENTINEL) {
                c.setText("New Alarm...");
                c.setIcon(VectorIcons.get("add").scaleToSize(12));
            }
            else {
                AlarmDefinition def = (AlarmDefinition)value;

                String txt = "<html><b><font color='";
                // Disabled definitions draw their name in gray; a definition with no Enabled value
                // counts as enabled.
                if (def.getNonNull(CommonAlarmProperties.Enabled, true)) {
                    txt += "black'>";
                }
                else {
                    txt += "gray'>";
                }

                // Name in bold, then mode and priority in gray, defaulting to Equality and Low
                // when unset.
                txt += def.getName() + "</font></b> - <font color='gray'>" +
                        def.getNonNull(AlarmModeProperties.Mode, AlarmMode.Equality).toString() +
                        ", " + def.getNonNull(CommonAlarmProperties.Priority, AlarmPriority.Low).toString() + "</font>";

                c.setText(txt);

                // Inherited definitions show the green icon when overridden and the grey one when
                // not; local definitions show no icon.
                if (getAlarmConfig().isInherited(def)) {
                    c.setIcon(getAlarmConfig().isOverridden(def) ? OverrideControl.OVERRIDE_ICON : OverrideControl.NON_OVERRIDE_ICON);
                }
                else {
                    c.setIcon(null);
                }
            }
            c.setBorder(new EmptyBorder(0, 2, 0, 0));

            return c;
        }
    }


    protected class AlarmTransferHandler extends TransferHandler {

        /**
         * Wraps new BasicAlarmDefinition objects built from the selection, not the selected
         * objects themselves. With nothing selected it returns null, so no transfer starts.
         */
        protected Transferable createTransferable(JComponent c) {
            if (c instanceof JList) {
                List<AlarmDefinition> alarms = getSelectedAlarms((JList) c);
                if (alarms != null && alarms.size() > 0) {
                    ArrayList<AlarmDefinition> transfer = new ArrayList<AlarmDefinition>();
                    for (AlarmDefinition d : alarms) {
                        transfer.add(new BasicAlarmDefinition(d));
                    }

                    return new LocalObjectTransferable(transfer);
                }
            }
            return null;
        }

        @SuppressWarnings({"unchecked"})
        public boolean importData(JComponent comp, Transferable t) {
            // Matches the ArrayList that createTransferable wraps, so only data copied from an
            // alarm list is accepted.
            DataFlavor flav = LocalObjectTransferable.flavorForClass(ArrayList.class);
            if (t.isDataFlavorSupported(flav) && comp instanceof JList) {
                try {
                    List<AlarmDefinition> data = (List<AlarmDefinition>)t.getTransferData(flav);
                    if (data != null && data.size() > 0) {
                        addDefinitions(data);
                    }
                    // An empty list still counts as a successful import.
                    return true;
                }
                catch (Exception e) {
                    // Any failure while reading or adding is reported in a dialog, and the paste
                    // is then reported as not done.
                    ErrorUtil.showError("Error pasting alarms.", e);
                }
            }
            return false;
        }

        public int getSourceActions(JComponent c) {
            // Only copy is offered, so a drag or cut never removes definitions from the source
            // list.
            return COPY;
        }
    }




    /**
     * The callback carries no data; receivers read the current selection through
     * getSelectedAlarms.
     */
    public interface SelectedAlarmListener extends EventListener {
        void selectedAlarmsChanged();
    }


}
