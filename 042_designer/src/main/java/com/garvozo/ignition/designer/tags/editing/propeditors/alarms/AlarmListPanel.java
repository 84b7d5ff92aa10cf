/*
 * Shows the alarm definitions of an AlarmConfiguration as a sorted, editable Swing list, with add
 * and delete toolbar actions, clipboard copy and paste, and a per-row toggle that overrides an
 * inherited alarm. `init` supplies the controller and configuration. `AlarmModel.refresh` then
 * reads the definitions and sorts them by name. Edits go through `addDefinitions`, `deleteAlarms`
 * or `toggleOverride`, and then `modified`, which calls the `onModify` hook and updates the
 * buttons and the header override control. Registered `SelectedAlarmListener`s hear about
 * selection and content changes. An empty or absent configuration shows a single placeholder row
 * instead of alarms.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.alarms;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.MouseAdapterEx;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmMode;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.designer.tags.editing.OverrideControl;
import com.garvozo.ignition.designer.tags.editing.dialog.TagDialogHeader;
import com.jidesoft.comparator.AlphanumComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

public class AlarmListPanel extends JPanel {
    private JList list;
    /**
     * Stays null until `init` is called, and mouse presses on the list read it without a null
     * check, so `init` must run before the list can be clicked.
     */
    private AlarmListController controller;
    /**
     * May be null, meaning there is nothing to edit; the list is then disabled and both toolbar
     * actions are turned off.
     */
    private AlarmConfiguration alarmConfig;

    private Action newAlarm;
    private Action deleteAlarm;

    /**
     * Header toggle that is shown only when the controller reports an inherited, extended
     * configuration; clicking it off asks the controller to reset.
     */
    private final RemoveOverridesButton overrideControl = new RemoveOverridesButton();

    public JPanel listPanel;

    public AlarmListPanel() {
        // `initComponents` must run first because `initEvents` and the transfer handler both use
        // the list it creates.
        initComponents();
        initEvents();
        list.setTransferHandler(new AlarmTransferHandler());
    }

    protected void initComponents() {
        setLayout(new BorderLayout());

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
        // Starts disabled because nothing is selected yet; `refreshButtonStates` enables it later.
        deleteAlarm.setEnabled(false);
        JPanel toolbar = VerticalToolbar.fromActions(newAlarm, deleteAlarm);
        toolbar.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        add(toolbar, BorderLayout.EAST);

        list = new JList(new AlarmModel());
        list.setCellRenderer(new AlarmRenderer());
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.getSelectionModel().addListSelectionListener(e -> {
            // The placeholder row stands for "no alarms", so selecting it must not enable delete
            // or tell listeners that an alarm was chosen.
            if (list.getSelectedValue() == NO_DEFS_SENTINEL) {
                return; // ignore selection of the placeholder entry
            }
            refreshButtonStates();
            fireSelectedAlarmChanged();
        });
        list.addMouseListener(new MouseAdapterEx() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Toggles the row under the pointer, not necessarily the selected one, and only
                // for inherited configurations, where the override arrows are drawn.
                if (controller.isConfigInherited() &&
                    list.getSelectedValue() != NO_DEFS_SENTINEL &&
                    isOverrideClicked(e.getPoint())) {
                    toggleOverride((AlarmDefinition) list.getModel().getElementAt(
                        list.locationToIndex(e.getPoint())));
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Double-clicking the "New Alarm..." placeholder is a shortcut for the Add action.
                if ((e.getButton() & MouseEvent.BUTTON1) > 0 &&
                    e.getClickCount() == 2 &&
                    list.getSelectedValue() == NO_DEFS_SENTINEL) {
                    addNewDefinition();
                }
            }
        });
        list.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

        JPanel headerPanel = new JPanel(new MigLayout("ins 0, fill, nogrid, hidemode 3"));

        headerPanel.add(TagDialogHeader.Factory.plain(BundleUtil.i18n("tags.editing.prop.alarms")));

        headerPanel.add(overrideControl, "gapleft 8");

        listPanel = new JPanel(new MigLayout("ins 0, fill"));
        listPanel.add(new JScrollPane(list), "push, grow");

        add(headerPanel, BorderLayout.NORTH);
        add(listPanel, BorderLayout.CENTER);
    }

    // Returns if the point passed in is within the override arrows
    private boolean isOverrideClicked(Point point) {
        // `locationToIndex` maps a point below the last row to the last row, so the Y test below
        // is what rejects clicks in empty space.
        int index = list.locationToIndex(point);
        if (index == -1) {
            return false;
        }

        AlarmRenderer renderer = (AlarmRenderer) list.getCellRenderer();
        // These insets come from the border that the renderer sets on each call, which is 4,8,4,4,
        // so they are only meaningful after a row has been painted.
        Insets insets = renderer.getInsets();
        Rectangle cellBounds = list.getCellBounds(index, index);

        // Worked example: with the cell at x=0 and a left inset of 8, `iconX` is 8, so x from 0 to
        // 24 is accepted. For a cell at y=20 with height 24, y from 24 to 40 is accepted.
        int iconX = cellBounds.x + insets.left;
        // The clickable width is hard coded instead of being read from the icon
        int iconWidth = 8;

        boolean insideY =
            (cellBounds.y + insets.top <= point.y) &&
                (point.y <= cellBounds.y + cellBounds.height - insets.bottom);
        boolean insideX =
            (iconX - iconWidth <= point.x) &&
                (point.x <= cellBounds.x + insets.left + (iconWidth * 2));

        return insideY && insideX;
    }

    protected void toggleOverride(AlarmDefinition def) {
        // An inherited alarm that is overridden has its entry removed by name. One that is not
        // overridden gets a `BasicAlarmDefinition` copy added, which marks it as overridden.
        if (alarmConfig.isInherited(def)) {
            if (alarmConfig.isOverridden(def)) {
                alarmConfig.remove(def.getName());
            }
            else {
                alarmConfig.add(new BasicAlarmDefinition(def));
            }
            // The model is rebuilt so the list re-reads the definitions and redraws the override
            // icons.
            refresh(true);
            modified();
        }
    }

    /**
     * Common follow-up to every edit: first the subclass hook, then the button enablement and the
     * header override control, which both depend on the changed configuration.
     */
    private void modified() {
        onModify();
        refreshButtonStates();
        overrideControl.update();
    }

    /**
     * Empty hook that subclasses override to react to edits, for example by marking the owning
     * editor dirty.
     */
    protected void onModify() {}

    /**
     * Binds cut, copy and paste to the list under their action names, so the keystrokes reach the
     * `AlarmTransferHandler` installed on the list.
     */
    protected void initEvents() {
        ActionMap map = list.getActionMap();
        map.put(TransferHandler.getCutAction().getValue(Action.NAME),
            TransferHandler.getCutAction());
        map.put(TransferHandler.getCopyAction().getValue(Action.NAME),
            TransferHandler.getCopyAction());
        map.put(TransferHandler.getPasteAction().getValue(Action.NAME),
            TransferHandler.getPasteAction());

        // The platform menu shortcut mask, which is Ctrl on Windows and Linux and Cmd on macOS.
        int meta = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        InputMap imap = list.getInputMap();
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, meta),
            TransferHandler.getCutAction().getValue(Action.NAME));
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, meta),
            TransferHandler.getCopyAction().getValue(Action.NAME));
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, meta),
            TransferHandler.getPasteAction().getValue(Action.NAME));
    }

    /**
     * Add is enabled whenever a configuration exists. Delete also needs a real selection. When the
     * configuration is inherited, one inherited alarm in the selection is enough to disable
     * delete. For example, selecting one local and one inherited alarm leaves delete off.
     */
    protected void refreshButtonStates() {
        if (alarmConfig == null) {
            newAlarm.setEnabled(false);
            deleteAlarm.setEnabled(false);
        }
        else {
            newAlarm.setEnabled(true);

            if (list.getSelectedValue() == NO_DEFS_SENTINEL ||
                list.getSelectedIndex() < 0 ||
                getAlarmConfig() == null) {

                deleteAlarm.setEnabled(false);
            }
            else { // confirm we're not deleting inherited alarms
                boolean canDelete = true;

                for (AlarmDefinition def : getSelectedAlarms()) {
                    if (controller.isConfigInherited() &&
                        getAlarmConfig().isInherited(def)) {

                        canDelete = false;
                        break;
                    }
                }
                deleteAlarm.setEnabled(canDelete);
            }
        }
    }

    /**
     * The model is refreshed before the selection is cleared so that no stale selection from the
     * previous configuration remains, and the override control is updated only after the new
     * controller is stored.
     */
    public void init(AlarmListController controller, AlarmConfiguration alarmConfig) {
        this.controller = controller;
        this.alarmConfig = alarmConfig;

        ((AlarmModel) list.getModel()).refresh();
        getSelectionModel().clearSelection();
        list.setEnabled(alarmConfig != null);
        overrideControl.update();
        refreshButtonStates();
    }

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
     * Drops the placeholder, so the result holds only real definitions and is empty rather than
     * null when nothing is selected.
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

    public void refresh(boolean rebuildModel) {
        // The selected value is remembered so it can be reselected after re-sorting; the match is
        // by equality, so its index may change.
        Object sel = list.getSelectedValue();
        if (rebuildModel) {
            ((AlarmModel) list.getModel()).refresh();
        }
        else {
            ((AlarmModel) list.getModel()).refreshDisplay();
        }
        if (sel != null) {
            list.setSelectedValue(sel, true);
            fireSelectedAlarmChanged();
        }
    }

    protected void addNewDefinition() {
        AlarmDefinition newDef = new BasicAlarmDefinition();
        newDef.setName("Alarm");

        // The definitions are captured before the add so they can be compared with the list
        // afterwards. The added alarm may be renamed by `NameUtil.nextName`, so it cannot be found
        // by the name "Alarm".
        List<?> previous = alarmConfig != null
            ? alarmConfig.getDefinitions()
            : Collections.emptyList();

        addDefinitions(List.of(newDef));

        List<?> current = alarmConfig != null
            ? alarmConfig.getDefinitions()
            : Collections.emptyList();

        // Any definition that was not present before is the new one; it is selected and scrolled
        // into view.
        current.stream()
            .filter(def -> !previous.contains(def))
            .findAny()
            .ifPresent(d -> list.setSelectedValue(d, true));

        fireSelectedAlarmChanged();
    }

    protected void addDefinitions(List<AlarmDefinition> defs) {
        // Reports a name as taken when the configuration already holds a definition with that
        // name.
        NameUtil.NameValidator validator =
            value -> alarmConfig != null && alarmConfig.get(value) != null;

        defs.stream()
            .map(BasicAlarmDefinition::new)
            .forEach(def -> {
                // Names are resolved one at a time after each add, so two pasted alarms with the
                // same name still end up with distinct names.
                String name = NameUtil.nextName(def.getName(), validator);
                def.setName(name);
                alarmConfig.add(def);
            });

        ((AlarmModel) list.getModel()).refresh();
        modified();
    }

    protected void deleteSelectedAlarms() {
        List<AlarmDefinition> sel = getSelectedAlarms();
        deleteAlarms(sel);
        modified();
    }

    private void clearConfig() {
        if (alarmConfig == null) {
            return;
        }

        deleteAlarms(alarmConfig.getDefinitions());
    }

    /**
     * Definitions are removed by name, so a definition whose name matches an existing entry
     * removes that entry.
     */
    private void deleteAlarms(List<AlarmDefinition> defs) {
        if (alarmConfig != null && defs != null && !defs.isEmpty()) {
            for (AlarmDefinition d : defs) {
                alarmConfig.remove(d.getName());
            }
            ((AlarmModel) list.getModel()).refresh();
            // `getSize` counts the placeholder, so once every alarm is gone, index 0 selects the
            // placeholder row.
            if (list.getModel().getSize() == 0) {
                list.clearSelection();
            }
            else {
                list.setSelectedIndex(0);
            }
            // Called directly because the selection listener ignores the placeholder and would
            // otherwise not notify anyone.
            fireSelectedAlarmChanged();
        }
    }

    public void addSelectedAlarmListener(SelectedAlarmListener listener) {
        listenerList.add(SelectedAlarmListener.class, listener);
    }

    public void removeSelectedAlarmListener(SelectedAlarmListener listener) {
        listenerList.remove(SelectedAlarmListener.class, listener);
    }

    protected void fireSelectedAlarmChanged() {
        Object[] listeners = listenerList.getListenerList();

        // `EventListenerList` stores pairs of class and listener, so the loop steps by two from
        // the end and notifies the most recently added listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == SelectedAlarmListener.class) {
                ((SelectedAlarmListener) listeners[i + 1]).selectedAlarmsChanged();
            }
        }
    }

    /**
     * A unique instance compared by identity that marks the placeholder row; the renderer shows it
     * as "New Alarm...".
     */
    protected static final AlarmDefinition NO_DEFS_SENTINEL = new BasicAlarmDefinition();

    protected EventListenerList listenerList = new EventListenerList();

    protected class AlarmModel extends AbstractListModel {
        /**
         * Holds the list returned by `getDefinitions`, sorted in place; it is null when there is
         * no configuration.
         */
        List<AlarmDefinition> model;

        AlphanumComparator comp = new AlphanumComparator(false);

        public int getSize() {
            // A null or empty model still reports one row for the placeholder. For example, 0
            // definitions give 1 row and 3 definitions give 3 rows.
            return model == null || model.isEmpty() ? 1 : model.size();
        }

        public Object getElementAt(int index) {
            // With a null model, every index yields the placeholder; with an empty model, only
            // index 0 does.
            return model == null || (model.isEmpty() && index == 0) ? NO_DEFS_SENTINEL : model.get(index);
        }

        public void refresh() {
            model = alarmConfig == null ? null : alarmConfig.getDefinitions();
            if (model != null) {
                // The alphanumeric comparison orders number runs by value, so "Alarm2" sorts
                // before "Alarm10".
                Collections.sort(model, (o1, o2) -> comp.compare(o1.getName(), o2.getName()));
            }
            fireContentsChanged(this, 0, getSize());

            // A rebuild can drop or reorder the selected alarms, so selection listeners are told
            // to re-read them.
            fireSelectedAlarmChanged();
        }

        public void refreshDisplay() {
            fireContentsChanged(this, 0, getSize());
        }
    }

    protected class AlarmRenderer extends DefaultListCellRenderer {

        private String tooltipText = BundleUtil.i18n("TagEditor.OverrideControl.Tooltip");

        public AlarmRenderer() {
            // The text gap matches the 8-pixel width used for hit testing in `isOverrideClicked`.
            setFont(getFont().deriveFont(12f));
            // see isOverrideClicked to see why 8 is hard coded
            setIconTextGap(8);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            // The placeholder is also an `AlarmDefinition`, so this cast holds for every row; its
            // text is replaced below.
            JLabel c = (JLabel) super.getListCellRendererComponent(list, ((AlarmDefinition) value).getName(), index, isSelected, cellHasFocus);
            // The renderer is reused across rows, so a tooltip left over from an inherited row
            // must be cleared.
            setToolTipText(null);

            if (value == NO_DEFS_SENTINEL) {
                c.setText("New Alarm...");
                c.setIcon(VectorIcons.get("add").scaleToSize(12));
            }
            else {
                AlarmDefinition def = (AlarmDefinition) value;
                // The name is bold: white when selected, black when enabled, gray when disabled.
                // Mode and priority follow in gray, defaulting to Equality and Low when unset.
                String txt = "<html><b><font color='";
                if (isSelected) {
                    txt += "white'>";
                }
                else if (def.getNonNull(CommonAlarmProperties.Enabled, true)) {
                    txt += "black'>";
                }
                else {
                    txt += "gray'>";
                }

                String subTextColor = isSelected ? "white'>" : "gray'>";

                txt += def.getName() + "</font></b> - <font color='" + subTextColor +
                    def.getNonNull(AlarmModeProperties.Mode, AlarmMode.Equality) + ", " +
                    def.getNonNull(CommonAlarmProperties.Priority, AlarmPriority.Low) + "</font>";

                c.setText(txt);

                // Inherited alarms show an override icon when overridden and a non-override icon
                // otherwise, with a separate variant for selected rows. Local alarms show no icon
                // and no tooltip.
                if (getAlarmConfig().isInherited(def)) {
                    if (getAlarmConfig().isOverridden(def)) {
                        c.setIcon(OverrideControl.OVERRIDE_ICON);
                    }
                    else {
                        Icon icon = isSelected ? OverrideControl.NON_OVERRIDE_ICON_SELECTED : OverrideControl.NON_OVERRIDE_ICON;
                        c.setIcon(icon);
                    }
                    setToolTipText(tooltipText);
                }
                else {
                    c.setIcon(null);
                }
            }

            // `isOverrideClicked` reads these insets back to locate the override arrows.
            c.setBorder(new EmptyBorder(4, 8, 4, 4));

            return c;
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            Point p = event.getPoint();
            // The tooltip covers only the first 24 pixels, the same X range that
            // `isOverrideClicked` accepts.
            if (p.x >= 0 && p.x <= 24) {
                return getToolTipText();
            }
            return null;
        }
    }

    /**
     * All defaults describe a plain, non-inherited configuration, and `reset` does nothing.
     */
    public interface AlarmListController {
        default void reset() {
        }

        default boolean isInherited() {
            return false;
        }

        default boolean isConfigInherited() {
            return false;
        }

        default boolean isConfigExtended() {
            return false;
        }
    }

    public interface SelectedAlarmListener extends EventListener {
        void selectedAlarmsChanged();
    }

    protected class AlarmTransferHandler extends TransferHandler {
        @Override
        protected Transferable createTransferable(JComponent c) {
            // Exports a new `BasicAlarmDefinition` built from each selected alarm. Returning null
            // when the selection is empty, or holds only the placeholder, means no transfer takes
            // place.
            if (c instanceof JList) {
                List<AlarmDefinition> alarms = getSelectedAlarms((JList) c);
                if (alarms != null && !alarms.isEmpty()) {
                    ArrayList<AlarmDefinition> transfer = new ArrayList<>();
                    for (AlarmDefinition d : alarms) {
                        transfer.add(new BasicAlarmDefinition(d));
                    }
                    return new LocalObjectTransferable(transfer);
                }
            }
            return null;
        }

        @Override
        public boolean importData(JComponent comp, Transferable t) {
            // Accepts only the ArrayList flavor that `createTransferable` produces; the cast of
            // its contents is unchecked.
            final DataFlavor flavor = LocalObjectTransferable.flavorForClass(ArrayList.class);
            if (t.isDataFlavorSupported(flavor)) {
                if (comp instanceof JList) {
                    try {
                        List<AlarmDefinition> data = (List<AlarmDefinition>) t.getTransferData(flavor);
                        // An empty paste counts as success without changing anything; any failure
                        // while reading the data shows an error dialog and reports failure.
                        if (data != null && !data.isEmpty()) {
                            addDefinitions(data);
                        }
                        return true;
                    }
                    catch (Exception e) {
                        ErrorUtil.showError("Error pasting alarms.", e);
                        return false;
                    }
                }
            }
            return false;
        }

        @Override
        public int getSourceActions(JComponent c) {
            // Only copying is offered as a source action.
            return COPY;
        }
    }

    private class RemoveOverridesButton extends OverrideControl {
        /**
         * Set while `update` changes the button programmatically, so the action listener does not
         * treat that change as a user click.
         */
        private boolean paused;

        private RemoveOverridesButton() {
            setToolTipText(BundleUtil.i18n("TagEditor.RemoveOverrides.Tooltip"));
            setFocusPainted(false);
            addActionListener(e -> {
                // Acts only when a user click leaves the button unselected, which means the user
                // turned overrides off.
                if (!paused && !isSelected()) {
                    controller.reset();
                    modified();
                }
            });
        }

        private void update() {
            paused = true;
            // Shown and selected only when the controller has an inherited configuration that has
            // been extended; with no controller yet, it stays hidden.
            boolean present = controller != null && controller.isInherited() && controller.isConfigExtended();
            setVisible(present);
            setSelected(present);
            paused = false;
        }
    }
}
