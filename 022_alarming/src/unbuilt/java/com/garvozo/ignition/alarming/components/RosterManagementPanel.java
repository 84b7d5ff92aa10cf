/*
 * Lists on-call rosters in a table and lets the user edit one roster's ordered user list in an
 * editor panel reached through a sliding pane. RosterTable.items fetches roster names over RPC,
 * keeps those passed by the "filterRoster" hook and loads each roster. onEdit hands the chosen
 * roster to RosterEditor, which loads candidate users from a user source on a SwingWorker,
 * filtered by "filterAvailableUser". The user then orders the roster with the toolbar actions, and
 * save sends it through SaveTask. Create, delete and save each run a script hook first that can
 * reject the operation through PySaveContext. The editor's rosterName links editRoster, the user
 * filter and the save.
 */
package com.garvozo.ignition.alarming.components;

import static com.garvozo.factorypmi.application.i18n.TranslationUtils._t;
import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.garvozo.factorypmi.application.components.managementpanel.AbstractManagerPanel;
import com.garvozo.factorypmi.application.components.managementpanel.SavablePanel;
import com.garvozo.ignition.alarming.common.AlarmNotificationRPC;
import com.garvozo.ignition.alarming.common.rosters.RosterModel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.AbstractCRUDTable;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.BadgedListCellRenderer;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.ReloadIconButton;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.client.util.gui.StatusLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.IMessageOnlyException;
import com.garvozo.ignition.common.NonLocalizedErrorMessage;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.PyUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.jidesoft.list.DualList;
import com.jidesoft.swing.JideButton;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Marks the inherited "antialias" property as removed for this component, with no renamed
 * properties.
 */
@PropertyAmendments(
        renames = {},
        removals = {@PropRemoved("antialias")})
public class RosterManagementPanel extends AbstractManagerPanel
        implements EnabledEx, ExtensibleComponent, LocaleListener {

    // Passed to every ExtensionFunction.invoke call so hook failures can be logged, and used for
    // save errors and malformed edit-text warnings.
    private LoggerEx log = LogUtil.getLogger("alarm-notification.Components.RosterManagementPanel");

    // The editor is built when the field is initialised, but rosterTable is assigned only in
    // initPanels, so evaluateEnabled, localeChanged and refreshRosterList all depend on initPanels
    // having run first.
    private RosterEditor rosterEditor = new RosterEditor();
    private RosterTable rosterTable;

    // Only the table goes into the slider here; the editor is shown later through slideToEditor in
    // RosterTable.onEdit.
    protected void initPanels(SlidingPane slider) {
        rosterTable = new RosterTable();
        slider.add(rosterTable);
    }

    // Empty means the user picks a user source from the editor's dropdown. A non-blank value fixes
    // the source, hides the dropdown and shows a reload button instead (see the listener in the
    // RosterEditor constructor).
    private String addFromUserSource = "";

    public String getAddFromUserSource() {
        return addFromUserSource;
    }

    // The fired change event drives the editor's listener, which toggles the dropdown and reload
    // button and loads users from the new source at once.
    public void setAddFromUserSource(String addFromUserSource) {
        String old = this.addFromUserSource;
        this.addFromUserSource = addFromUserSource;
        firePropertyChange("addFromUserSource", old, addFromUserSource);
    }

    // Script hooks that this file invokes by name: filterRoster, filterAvailableUser,
    // onSaveRoster, onCreateRoster and onDeleteRoster.
    Map<String, ExtensionFunction> extensionFunctions = null;

    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    // Once the component is running, both lists are reloaded so that new filter hooks take effect
    // immediately. Before startup, onStartup performs the first roster load.
    public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
        extensionFunctions = map;
        if (isComponentRunning()) {
            refreshRosterList();
            refreshAvailableList();
        }
    }

    public void refreshAvailableList() {
        rosterEditor.refreshAvailableList();
    }

    // Designer-controlled flag; evaluateEnabled combines it with the permission client property.
    private boolean componentEnabled = true;

    static {
        // Runs once when the class loads, registering the "alarm" bundle so the "alarm.*" keys
        // used by _t and i18n in this class can be looked up.
        BundleUtil.get().addBundle("alarm", RosterManagementPanel.class.getClassLoader(), "alarming-client");
    }

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    @Override
    public void evaluateEnabled() {
        // The panel is enabled only when the flag is true and "vision-disabled-permissions" is
        // exactly Boolean.TRUE-free; a missing (null) or false property counts as not disabled.
        boolean en = isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions"));
        setEnabled(en);
        rosterTable.setEnabled(en);
        rosterEditor.setEnabled(en);
    }

    @Override
    public void localeChanged(Locale newLocale) {
        // Forwards the new locale to the table, the editor and the inherited title, since each
        // holds its own translated text.
        rosterTable.localeChanged(newLocale);
        rosterEditor.localeChanged(newLocale);
        title.localeChanged(newLocale);
    }

    // Two-list editor for a single roster: candidate users on the left, the ordered roster on the
    // right, and an action toolbar beside each list.
    private class RosterEditor extends JPanel implements SavablePanel, LocaleListener {

        /**
         * Name of the roster being edited. Set by editRoster, passed to the filterAvailableUser
         * hook and to SaveTask, and reset to null after a successful save.
         */
        String rosterName = null;

        JLabel userSourceLabel;
        UserSourceDropdown userSources = new UserSourceDropdown();
        ReloadIconButton reload = new ReloadIconButton() {
            @Override
            protected void onRefreshPressed() {
                RosterEditor.this.refreshAvailableList();
            }
        };

        AvailableUserListModel availableModel = new AvailableUserListModel();
        SelectedUserListModel selectedModel = new SelectedUserListModel();
        JList availableList;
        JList selectedList;

        /**
         * Badge icons keyed by contact type; a contact of any other type gets no badge.
         */
        Map<String, Icon> contactInfoIcons;

        HeaderLabel availableUsersLabel;
        HeaderLabel onCallRosterLabel;

        RosterEditor() {
            super(new MigLayout("fill"));

            contactInfoIcons = new HashMap<>();
            contactInfoIcons.put("sms", new ImageIcon(RosterManagementPanel.class.getResource("/images/sms_icon.png")));
            contactInfoIcons.put(
                    "email", new ImageIcon(RosterManagementPanel.class.getResource("/images/email_icon.png")));
            contactInfoIcons.put(
                    "phone", new ImageIcon(RosterManagementPanel.class.getResource("/images/phone_icon.png")));

            // customize the renderer for roster list items
            ListCellRenderer userCellRenderer = new BadgedListCellRenderer() {

                @Override
                protected void addBadges(Object value) {
                    // Adds one badge per contact entry whose type has an icon, labelled with that
                    // contact's value; a user with two email contacts gets two email badges.
                    if (value instanceof User) {
                        User user = (User) value;
                        List<ContactInfo> contactInfoList = user.getContactInfo();
                        for (ContactInfo ci : contactInfoList) {
                            if (contactInfoIcons.containsKey(ci.getContactType())) {
                                addBadge(contactInfoIcons.get(ci.getContactType()), ci.getValue());
                            }
                        }
                    }
                }

                @Override
                protected String valueToText(Object value) {
                    if (value instanceof User) {
                        User user = (User) value;
                        // Missing names become empty strings before joining. For example, first
                        // name "Ann" with no last name gives "Ann ", which is not blank and is
                        // shown as is. With both names missing the result is " ", which is blank,
                        // so the username is shown instead.
                        String name = String.format(
                                "%s %s",
                                StringUtils.defaultIfBlank((String) user.get(User.FirstName), ""),
                                StringUtils.defaultIfBlank((String) user.get(User.LastName), ""));
                        if (StringUtils.isNotBlank(name)) {
                            return name;
                        } else {
                            return (String) user.get(User.Username);
                        }
                    } else {
                        return super.valueToText(value);
                    }
                }
            };

            // Hidden until addFromUserSource is set; the property listener below controls its
            // visibility from then on.
            reload.setVisible(false);

            availableList = new JList(availableModel);
            availableList.setCellRenderer(userCellRenderer);
            selectedList = new JList(selectedModel);
            selectedList.setCellRenderer(userCellRenderer);

            ToolTipManager.sharedInstance().registerComponent(availableList);

            userSourceLabel = new JLabel(
                    _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AddFrom"));
            // The label and dropdown share the first row. hidemode 3 makes hidden components take
            // no space, so this row collapses when a fixed user source hides them.
            add(userSourceLabel, "spanx 4, split, hidemode 3");
            add(userSources, "hidemode 3, wrap");

            availableUsersLabel = new HeaderLabel(
                    _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AvailableUsers"));
            onCallRosterLabel =
                    new HeaderLabel(_t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Roster"));
            // The grid has four columns: available list, add toolbar, roster list and ordering
            // toolbar. "sg lists" puts both scroll panes in one size group so they stay equal, and
            // "ay 0%" pins each toolbar to the top.
            add(availableUsersLabel, "spanx 2, split 2");
            add(reload);
            add(onCallRosterLabel, "spanx 2");
            add(new JScrollPane(availableList), "newline, push, grow, sg lists");
            add(tbar(moveRight, moveAllRight), "ay 0%");
            add(new JScrollPane(selectedList), "push, grow, sg lists");
            add(tbar(moveTop, moveUp, moveDown, moveBottom, remove), "ay 0%");

            // The add-selected action is enabled only while at least one available user is
            // selected.
            availableList.addListSelectionListener(e -> moveRight.setEnabled(availableList.getSelectedIndex() != -1));

            // Up is disabled when row 0 is selected and down when the last row is selected,
            // because shift would otherwise move a user outside the list. For example, with 5 rows
            // and {2,4} selected, up is enabled and down is disabled. Top and bottom are not
            // toggled here.
            selectedList.addListSelectionListener(e -> {
                int[] selected = selectedList.getSelectedIndices();
                int size = selectedList.getModel().getSize();

                moveUp.setEnabled(selected.length > 0 && !ArrayUtils.contains(selected, 0));
                moveDown.setEnabled(selected.length > 0 && !ArrayUtils.contains(selected, size - 1));
                remove.setEnabled(selected.length > 0);
            });

            // A blank new value brings back the dropdown but leaves the current available list in
            // place. A non-blank value starts loading users from that source right away.
            RosterManagementPanel.this.addPropertyChangeListener("addFromUserSource", evt -> {
                String userSource = (String) evt.getNewValue();
                if (StringUtils.isBlank(userSource)) {
                    reload.setVisible(false);
                    userSources.setVisible(true);
                    userSourceLabel.setVisible(true);
                } else {
                    reload.setVisible(true);
                    userSources.setVisible(false);
                    userSourceLabel.setVisible(false);
                    availableModel.setSelectedUserSource(userSource);
                }
            });
        }

        /**
         * A fixed addFromUserSource takes priority over the dropdown. If the chosen value is
         * blank, setSelectedUserSource clears the list instead of loading.
         */
        public void refreshAvailableList() {
            if (StringUtils.isNotBlank(addFromUserSource)) {
                availableModel.setSelectedUserSource(addFromUserSource);
            } else {
                availableModel.setSelectedUserSource(userSources.getSelectedItem());
            }
        }

        /**
         * Stacks the buttons vertically: every button except the last gets "wrap", so each one
         * starts a new row.
         */
        private JPanel tbar(Action... actions) {
            JPanel panel = new JPanel(new MigLayout("ins 0"));
            for (int i = 0; i < actions.length; i++) {
                Action action = actions[i];
                JideButton button = new JideButton(action);
                button.setFocusable(false);
                panel.add(button, (i == actions.length - 1 ? "" : "wrap"));
            }
            return panel;
        }

        /**
         * Replaces the roster list with the model's users and reloads the source dropdown. The
         * dropdown's item and model listeners in AvailableUserListModel then reload the available
         * list. rosterName must be set before that reload because the filter hook receives it.
         */
        public void editRoster(RosterModel model) {
            rosterName = model.getName();
            userSources.refresh(true);
            selectedModel.setUsers(model.getUsers());
            setName(BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.EditRoster"));
        }

        /**
         * Reuses the arrow icons bundled with JIDE's DualList, looked up by file name.
         */
        private Icon loadIcon(String name) {
            return new ImageIcon(DualList.class.getResource("icons/" + name + ".png"));
        }

        /**
         * Casts each selected value to User, which holds because the available model contains only
         * User objects.
         */
        private List<User> getSelectedAvailableUsers() {
            Object[] raw = availableList.getSelectedValues();
            List<User> list = new ArrayList<>(raw.length);
            for (Object o : raw) {
                list.add((User) o);
            }
            return list;
        }

        /**
         * Copies the whole available model in display order; this is used by add-all.
         */
        private List<User> getAllAvailableUsers() {
            List<User> list = new ArrayList<>(availableList.getModel().getSize());
            for (int i = 0; i < availableList.getModel().getSize(); i++) {
                list.add((User) availableList.getModel().getElementAt(i));
            }
            return list;
        }

        /**
         * Appends the selected available users to the end of the roster. The available list is
         * left unchanged.
         */
        private Action moveRight = new AbstractAction() {
            {
                setEnabled(false);
                putValue(SMALL_ICON, loadIcon("moveRight"));
                putValue(
                        SHORT_DESCRIPTION,
                        _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Right"));
            }

            public void actionPerformed(ActionEvent e) {
                selectedModel.addUsers(getSelectedAvailableUsers());
            }
        };

        private Action moveAllRight = new AbstractAction() {
            {
                putValue(SMALL_ICON, loadIcon("moveAllRight"));
                putValue(
                        SHORT_DESCRIPTION,
                        _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.AllRight"));
            }

            public void actionPerformed(ActionEvent e) {
                selectedModel.addUsers(getAllAvailableUsers());
            }
        };

        /**
         * The selection is cleared before the model changes so the selection listener does not act
         * on indices that are about to move. Afterwards each moved row is reselected one lower.
         * For example, {1,3} becomes {2,4}.
         */
        private Action moveDown = new AbstractAction() {
            {
                setEnabled(false);

                putValue(SMALL_ICON, loadIcon("moveDown"));
                putValue(
                        SHORT_DESCRIPTION,
                        _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Down"));
            }

            public void actionPerformed(ActionEvent e) {
                int[] indexes = selectedList.getSelectedIndices();

                selectedList.clearSelection();
                selectedModel.shift(indexes, 1);

                int[] shifted = new int[indexes.length];
                for (int i = 0; i < indexes.length; i++) {
                    shifted[i] = indexes[i] + 1;
                }

                selectedList.setSelectedIndices(shifted);
            }
        };

        /**
         * Mirrors moveDown with delta -1. For example, {1,3} becomes {0,2}. The selection listener
         * keeps this disabled while row 0 is selected, so no index drops below 0.
         */
        private Action moveUp = new AbstractAction() {
            {
                setEnabled(false);
                putValue(SMALL_ICON, loadIcon("moveUp"));
                putValue(
                        SHORT_DESCRIPTION,
                        _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Up"));
            }

            public void actionPerformed(ActionEvent e) {
                int[] indexes = selectedList.getSelectedIndices();

                selectedList.clearSelection();
                selectedModel.shift(indexes, -1);

                int[] shifted = new int[indexes.length];
                for (int i = 0; i < indexes.length; i++) {
                    shifted[i] = indexes[i] - 1;
                }

                selectedList.setSelectedIndices(shifted);
            }
        };

        /**
         * After the move, the moved users occupy rows 0 to n-1 in their original relative order,
         * so those rows are selected and the list scrolls to the top. With an empty selection
         * nothing changes.
         */
        private Action moveTop = new AbstractAction() {
            {
                putValue(SMALL_ICON, loadIcon("moveToTop"));
                putValue(
                        SHORT_DESCRIPTION,
                        _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Top"));
            }

            public void actionPerformed(ActionEvent e) {
                int[] indexes = selectedList.getSelectedIndices();
                selectedList.clearSelection();
                selectedModel.moveToTop(indexes);

                int[] newSelection = new int[indexes.length];
                for (int i = 0; i < indexes.length; i++) {
                    newSelection[i] = i;
                }

                selectedList.setSelectedIndices(newSelection);
                selectedList.ensureIndexIsVisible(0);
            }
        };

        /**
         * moveToBottom appends the moved users, so they occupy the last n rows. For example, with
         * 6 rows and 2 selected, rows 5 and 4 end up selected and the view scrolls to row 5.
         */
        private Action moveBottom = new AbstractAction() {
            {
                putValue(SMALL_ICON, loadIcon("moveToBottom"));
                putValue(
                        SHORT_DESCRIPTION,
                        _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Bottom"));
            }

            public void actionPerformed(ActionEvent e) {
                int[] indexes = selectedList.getSelectedIndices();
                selectedList.clearSelection();
                selectedModel.moveToBottom(indexes);

                int[] newSelection = new int[indexes.length];
                int size = selectedModel.getSize();
                for (int i = 0; i < indexes.length; i++) {
                    newSelection[i] = size - i - 1;
                }

                selectedList.setSelectedIndices(newSelection);
                selectedList.ensureIndexIsVisible(size - 1);
            }
        };

        /**
         * After removing a single row, the same index is selected again, which selects the row
         * that moved up into its place. If the removed row was the last one, that index is past
         * the end, and JList ignores it. Removing several rows clears the selection.
         */
        private Action remove = new AbstractAction() {
            {
                setEnabled(false);
                putValue(SMALL_ICON, new ImageIcon(getClass().getResource("/images/delete.png")));
                putValue(
                        SHORT_DESCRIPTION,
                        _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Remove"));
            }

            public void actionPerformed(ActionEvent e) {
                int[] indexes = selectedList.getSelectedIndices();
                if (indexes.length > 0) {
                    selectedModel.removeUsers(indexes);
                    if (indexes.length > 1) {
                        selectedList.clearSelection();
                    } else {
                        selectedList.setSelectedIndex(indexes[0]);
                    }
                }
            }
        };

        /**
         * Every translated string set during construction is fetched again here, because labels
         * and action tooltips keep the text they were given.
         */
        @Override
        public void localeChanged(Locale newLocale) {
            userSourceLabel.setText(
                    _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AddFrom"));

            // Panel Labels
            availableUsersLabel.setText(
                    _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AvailableUsers"));
            onCallRosterLabel.setText(
                    _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Roster"));

            // Set up button tooltips
            moveUp.putValue(
                    Action.SHORT_DESCRIPTION,
                    _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Up"));
            moveDown.putValue(
                    Action.SHORT_DESCRIPTION,
                    _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Down"));
            moveRight.putValue(
                    Action.SHORT_DESCRIPTION,
                    _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Right"));
            moveAllRight.putValue(
                    Action.SHORT_DESCRIPTION,
                    _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.AllRight"));
            moveTop.putValue(
                    Action.SHORT_DESCRIPTION,
                    _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Top"));
            moveBottom.putValue(
                    Action.SHORT_DESCRIPTION,
                    _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Bottom"));

            // Toolbar buttons
            remove.putValue(
                    Action.SHORT_DESCRIPTION,
                    _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Remove"));

            // Reload buttons
            reload.setToolTipText(_t(RosterManagementPanel.this, "words.refresh"));

            userSources.setReloadToolTipText(_t(RosterManagementPanel.this, "words.refresh"));
        }

        /**
         * Drop-down of user source names, loaded in the background from the gateway call
         * "Users.getUserSources".
         */
        private class UserSourceDropdown extends AbstractProfileOptionDropdown {

            public UserSourceDropdown() {
                super(false);
            }

            @Override
            public boolean isLoadInBackground() {
                return true;
            }

            @Override
            protected List<String> getOptions() throws Exception {
                GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
                List<String> names = (List<String>) gi.invoke("Users.getUserSources");
                return names;
            }
        }

        /**
         * Ordered roster being edited. Each mutation fires matching list events so the JList
         * repaints the affected rows.
         */
        private class SelectedUserListModel extends AbstractListModel {

            List<User> users = new ArrayList<>();

            @Override
            public int getSize() {
                return users.size();
            }

            @Override
            public Object getElementAt(int index) {
                return users.get(index);
            }

            /**
             * Returns a copy, so the list handed to SaveTask is not affected by later edits.
             */
            public List<User> getUsers() {
                return new ArrayList<>(users);
            }

            /**
             * Fires a removal event for the old range and an add event for the new range; an empty
             * side fires nothing. The given list's elements are copied in, and the list itself is
             * not kept.
             */
            public void setUsers(List<User> list) {
                if (!users.isEmpty()) {
                    int oldSize = users.size();
                    users.clear();
                    fireIntervalRemoved(this, 0, oldSize - 1);
                }
                users.addAll(list);
                if (!list.isEmpty()) {
                    fireIntervalAdded(this, 0, list.size() - 1);
                }
            }

            /**
             * New users are appended after the existing ones. For example, adding 2 users to 3
             * fires an add event for interval 3..4.
             */
            public void addUsers(List<User> toAdd) {
                int oldSize = users.size();
                users.addAll(toAdd);
                int newSize = users.size();
                fireIntervalAdded(this, oldSize, newSize - 1);
            }

            /**
             * Sorts the caller's array in place into ascending order, then offsets each index by
             * the number already removed, because each removal shifts later rows up. For example,
             * {3,1} becomes {1,3}: remove index 1, then index 3-1=2.
             */
            public void removeUsers(int[] indexes) {
                Arrays.sort(indexes);
                int removedCount = 0;
                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    users.remove(index - removedCount);
                    fireIntervalRemoved(this, index, index);
                    removedCount += 1;
                }
            }

            /**
             * Uses the same offset removal as removeUsers, then appends the removed users in their
             * original ascending order through addUsers.
             */
            public void moveToBottom(int[] indexes) {
                Arrays.sort(indexes);

                int removedCount = 0;
                List<User> toMove = new ArrayList<>(indexes.length);

                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    toMove.add(users.remove(index - removedCount));
                    fireIntervalRemoved(this, index, index);
                    removedCount += 1;
                }

                addUsers(toMove);
            }

            /**
             * Removes the selected users in ascending order, then inserts them together at the
             * front, keeping their relative order. If the selection is empty, toMove is empty and
             * no add event is fired.
             */
            public void moveToTop(int[] indexes) {
                Arrays.sort(indexes);

                int removedCount = 0;
                List<User> toMove = new ArrayList<>(indexes.length);

                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    toMove.add(users.remove(index - removedCount));
                    fireIntervalRemoved(this, index, index);
                    removedCount += 1;
                }

                users.addAll(0, toMove);
                if (!toMove.isEmpty()) {
                    fireIntervalAdded(this, 0, toMove.size() - 1);
                }
            }

            /**
             * Removes every selected user, then reinserts each one at its original index plus
             * delta, in ascending order. Each insert assumes the earlier ones are already in
             * place. For example, with [A,B,C,D], {1,3} and delta -1: removal leaves [A,C], B goes
             * in at 0 giving [B,A,C], and D goes in at 2 giving [B,A,D,C]. The caller must keep
             * every index plus delta inside the list.
             */
            public void shift(int[] indexes, int delta) {
                Arrays.sort(indexes);

                int removedCount = 0;
                List<User> toMove = new ArrayList<>(indexes.length);

                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    toMove.add(users.remove(index - removedCount));
                    fireIntervalRemoved(this, index, index);
                    removedCount += 1;
                }

                for (int i = 0; i < indexes.length; i++) {
                    User user = toMove.get(i);
                    users.add(indexes[i] + delta, user);
                    fireIntervalAdded(this, indexes[i] + delta, indexes[i] + delta);
                }
            }
        }

        /**
         * Users from the chosen source. The constructor uses userSources, which is declared
         * earlier in RosterEditor and so is already initialised when this field is created.
         */
        private class AvailableUserListModel extends AbstractListModel {

            List<User> users = new ArrayList<>();

            AvailableUserListModel() {
                // Reacts only to SELECTED, so the DESELECTED event that comes with each change
                // does not start a second load.
                userSources.addItemListener(e -> {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        refreshAvailableList();
                    }
                });

                // Reloads when the dropdown's model is replaced, for example after its options are
                // fetched again.
                userSources
                        .getDropdown()
                        .addPropertyChangeListener("model", evt -> refreshAvailableList());
            }

            /**
             * A non-blank profile starts a new background load; a blank one clears the list
             * synchronously on the calling thread.
             */
            public void setSelectedUserSource(String userProfile) {
                if (StringUtils.isNotBlank(userProfile)) {
                    new LoadUsersTask(userProfile).execute();
                } else {
                    clearList();
                }
            }

            /**
             * Fetches the users on a worker thread and applies them in done(), which SwingWorker
             * runs on the event dispatch thread.
             */
            private class LoadUsersTask extends SwingWorker<Collection<User>, Void> {

                String profileName;

                public LoadUsersTask(String profileName) {
                    this.profileName = profileName;
                }

                @Override
                protected Collection<User> doInBackground() throws Exception {
                    GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
                    Collection<User> users = (Collection<User>)
                            gi.invoke("Users.getUsers", new Serializable[] {profileName});
                    // Guava's Collections2.filter returns a lazy view. This predicate therefore
                    // runs each time the view is traversed, which happens in setList on the event
                    // thread, not here. The hook receives rosterName, the profile name and a
                    // PyUser wrapper, and its default of TRUE keeps the user.
                    return Collections2.filter(users, new Predicate<User>() {
                        @Override
                        public boolean apply(User input) {
                            PyUser wrapped = new PyUser(input);

                            return ExtensionFunction.invoke(
                                    RosterManagementPanel.this,
                                    log,
                                    "filterAvailableUser",
                                    Boolean.class,
                                    Boolean.TRUE,
                                    rosterName,
                                    profileName,
                                    wrapped);
                        }
                    });
                }

                @Override
                protected void done() {
                    try {
                        // get() rethrows a failure from doInBackground as an exception. It is
                        // shown with ErrorUtil, and the available list is left as it was.
                        setList(get());
                    } catch (Exception ex) {
                        ErrorUtil.showError(ex);
                    }
                }
            }

            /**
             * Fires a removal event only when there was something to remove.
             */
            private void clearList() {
                int size = users.size();
                users.clear();
                if (size > 0) {
                    fireIntervalRemoved(this, 0, size - 1);
                }
            }

            /**
             * The parameter shadows the field: this.users is the model's list and users is the
             * loaded view. Both isEmpty and size traverse the filtered view again.
             */
            private void setList(Collection<User> users) {
                clearList();
                if (!users.isEmpty()) {
                    this.users.addAll(users);
                    fireIntervalAdded(AvailableUserListModel.this, 0, users.size() - 1);
                }
            }

            @Override
            public int getSize() {
                return users.size();
            }

            @Override
            public Object getElementAt(int index) {
                return users.get(index);
            }
        }

        /**
         * Takes a snapshot of the roster list and the current rosterName, so edits made while the
         * save is running do not change what is sent.
         */
        public void save(SaveContext context) {
            List<User> users = selectedModel.getUsers();
            new SaveTask(context, rosterName, users).execute();
        }

        /**
         * The onSaveRoster hook runs first. If it rejects, a NonLocalizedErrorMessage carrying the
         * hook's reason is thrown before any RPC, and done() passes the failure to the
         * SaveContext.
         */
        private class SaveTask extends GatewayInvokeWorker {

            SaveContext context;
            String rosterName;
            List<User> users;

            public SaveTask(SaveContext context, String rosterName, List<User> users) {
                super(RosterManagementPanel.this);
                this.context = context;
                this.rosterName = rosterName;
                this.users = users;
            }

            @Override
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                PySaveContext ctx = new PySaveContext();

                ExtensionFunction.invoke(
                        RosterManagementPanel.this, log, "onSaveRoster", Void.class, null, ctx, rosterName);
                if (ctx.isReject()) {
                    throw new NonLocalizedErrorMessage(ctx.getReason());
                }

                // Sends the whole ordered user list for this roster name with the client's default
                // locale; the returned UIResponse is displayed in done().
                AlarmNotificationRPC rpc = ModuleRPCFactory.create(
                        "com.garvozo.alarm-notification", AlarmNotificationRPC.class);
                return rpc.editRoster(Locale.getDefault(), rosterName, users);
            }

            /**
             * Whether the save succeeds or fails, the roster table is reloaded. Only a successful
             * save resets the editor: its rosterName is cleared and the roster list emptied.
             */
            @Override
            protected void done() {
                try {
                    UIResponse response = get();
                    showUIResponse(response);
                    context.saveFinishedSuccessfully();
                    RosterEditor.this.rosterName = null;
                    // clear selected model
                    List<User> none = Collections.emptyList();
                    selectedModel.setUsers(none);
                } catch (Exception ex) {
                    // A rejection or RPC error reaches here wrapped by get(); the editor's state
                    // is left untouched, so the user can retry the save.
                    context.saveFinishedWithError(ex);
                    log.error("Error saving roster.", ex);
                }
                rosterTable.update();
            }
        }
    }

    public void refreshRosterList() {
        rosterTable.update();
    }

    // Loads the roster table once the component starts running.
    @Override
    protected void onStartup() {
        refreshRosterList();
    }

    // CRUD table of rosters with Name and user Count columns. Add, edit and delete run through the
    // tasks below, and each task reloads the table when it finishes.
    private class RosterTable extends AbstractCRUDTable<RosterModel> implements LocaleListener {

        public RosterTable() {
            setName(_t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Rosters"));
        }

        @Override
        protected String getNoun() {
            return _t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Roster");
        }

        /**
         * Column order matters: updateColumnNames sets headers by position, using 0 for name and 1
         * for count.
         */
        @Override
        protected void initColumns(List<Column> columns) {
            columns.add(new Column(this, String.class, _t(RosterManagementPanel.this, "words.name"), false) {
                @Override
                public String getValue(RosterModel item) {
                    return item.getName();
                }
            });
            columns.add(new Column(this, Integer.class, _t(RosterManagementPanel.this, "words.count"), false) {
                @Override
                public Integer getValue(RosterModel item) {
                    return item.getUsers().size();
                }
            });
        }

        @Override
        protected void updateColumnNames() {
            tableColumns.get(0).setHeader(_t(RosterManagementPanel.this, "words.name"));
            tableColumns.get(1).setHeader(_t(RosterManagementPanel.this, "words.count"));
            model.fireTableStructureChanged();
        }

        /**
         * Only add, edit and delete get toolbar buttons; any other base-table action gets null
         * here.
         */
        @Override
        protected JButton createToolbarButton(Action action) {
            if (action == editAction || action == deleteAction || action == addAction) {
                return super.createToolbarButton(action);
            } else {
                return null;
            }
        }

        /**
         * Only the first element is used; canEdit allows editing only when exactly one row is
         * selected.
         */
        @Override
        protected void onEdit(List<RosterModel> toEdit) {
            rosterEditor.editRoster(toEdit.get(0));
            slideToEditor(rosterEditor);
        }

        /**
         * Cancelling the dialog returns null, and blank input is also ignored; isNotBlank handles
         * both cases, so no task starts.
         */
        @Override
        protected void onAdd() {
            String rosterName = JOptionPane.showInputDialog(
                    this,
                    i18n("alarm.RosterManagementPanel.AddDialog.Message"),
                    i18n("alarm.RosterManagementPanel.AddDialog.Title"),
                    JOptionPane.PLAIN_MESSAGE);
            if (StringUtils.isNotBlank(rosterName)) {
                new CreateTask(rosterName).execute();
            }
        }

        @Override
        protected void onDelete(List<RosterModel> toDelete) {
            if (toDelete != null && !toDelete.isEmpty()) {
                new DeleteTask(toDelete).execute();
            }
        }

        /**
         * The "filterRoster" hook is checked per name, with a default of TRUE. Each passing name
         * costs one more RPC, so 4 rosters that all pass take 5 calls. Gateway order is preserved.
         */
        @Override
        protected Collection<RosterModel> items() throws Exception {
            AlarmNotificationRPC rpc = ModuleRPCFactory.create(
                    "com.garvozo.alarm-notification", AlarmNotificationRPC.class);
            List<RosterModel> list = new ArrayList<>();
            for (String rosterName : rpc.getOnCallRosters()) {
                Boolean pass = ExtensionFunction.invoke(
                        RosterManagementPanel.this, log, "filterRoster", Boolean.class, Boolean.TRUE, rosterName);
                if (pass) {
                    list.add(rpc.getRoster(rosterName));
                }
            }
            return list;
        }

        @Override
        protected boolean canAdd() {
            return true;
        }

        /**
         * Delete needs at least one selected row; before the inner table exists the count stays 0.
         */
        @Override
        protected boolean canDelete() {
            int count = 0;
            if (table != null) {
                count = table.getSelectedRowCount();
            }
            return count > 0;
        }

        /**
         * Edit needs exactly one selected row.
         */
        @Override
        protected boolean canEdit() {
            int count = 0;
            if (table != null) {
                count = table.getSelectedRowCount();
            }
            return count == 1;
        }

        /**
         * The edit text comes from the "CRUDTable.Edit" format applied to the noun. For example,
         * "Edit %s" with "Roster" gives "Edit Roster". A format that does not fit a single string
         * argument throws IllegalFormatException; this only logs a warning, and the previous edit
         * text stays.
         */
        @Override
        public void localeChanged(Locale newLocale) {
            setName(_t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Rosters"));
            updateColumnNames();
            String rosterTableText = getNoun();
            String editFormatText = _t(RosterManagementPanel.this, "CRUDTable.Edit");
            try {
                updateEditText(String.format(editFormatText, rosterTableText));
            } catch (IllegalFormatException ex) {
                if (log != null) log.warn(editFormatText + " is not formatted correctly.");
            }
        }

        /**
         * Holds only the names to delete, since the onDeleteRoster hook and the RPC both take
         * names; capacity is at least 1.
         */
        private class DeleteTask extends GatewayInvokeWorker {

            List<String> toDelete;

            public DeleteTask(List<RosterModel> rosterModels) {
                super(RosterManagementPanel.this);
                toDelete = new ArrayList<>(Math.max(1, rosterModels.size()));
                if (rosterModels != null) {
                    for (RosterModel rosterModel : rosterModels) {
                        toDelete.add(rosterModel.getName());
                    }
                }
            }

            @Override
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                PySaveContext ctx = new PySaveContext();

                // The hook sees the whole list of names and can reject the entire batch; a
                // rejection stops the task before the RPC is made.
                ExtensionFunction.invoke(
                        RosterManagementPanel.this, log, "onDeleteRoster", Void.class, null, ctx, toDelete);
                if (ctx.isReject()) {
                    throw new NonLocalizedErrorMessage(ctx.getReason());
                }

                AlarmNotificationRPC rpc = ModuleRPCFactory.create(
                        "com.garvozo.alarm-notification", AlarmNotificationRPC.class);
                return rpc.deleteRosters(Locale.getDefault(), toDelete);
            }

            /**
             * get() wraps failures in ExecutionException, so the cause is unwrapped before
             * choosing a message. An IMessageOnlyException shows its own localized message. Any
             * other cause is inserted into the Delete.Fail text, using toString when the message
             * is blank, as with a bare NullPointerException. The finally block reloads the roster
             * list whether the delete succeeded or failed.
             */
            @Override
            protected void done() {
                try {
                    UIResponse response = get();
                    showUIResponse(response);
                    status.setStatus(
                            StatusLabel.SUCCESS_ICON,
                            i18n("alarm.RosterManagementPanel.Delete.Success", toDelete),
                            3000);
                    status.clearStatus();
                } catch (Throwable ex) {
                    if (ex instanceof ExecutionException) {
                        ex = ex.getCause();
                    }
                    String str;
                    if (ex instanceof IMessageOnlyException) {
                        str = ex.getLocalizedMessage();
                    } else {
                        str = _t(
                                "alarm.RosterManagementPanel.Delete.Fail",
                                StringUtils.isBlank(ex.getMessage()) ? ex.toString() : ex.getMessage());
                    }
                    status.setStatus(StatusLabel.ERROR_ICON, str, 10000);
                    status.clearStatus();
                } finally {
                    refreshRosterList();
                }
            }
        }

        /**
         * Same flow as DeleteTask for a single new name: the onCreateRoster hook can reject it
         * before createRoster is called.
         */
        private class CreateTask extends GatewayInvokeWorker {

            String rosterName;

            public CreateTask(String rosterName) {
                super(RosterManagementPanel.this);
                this.rosterName = rosterName;
            }

            @Override
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                PySaveContext ctx = new PySaveContext();

                ExtensionFunction.invoke(
                        RosterManagementPanel.this, log, "onCreateRoster", Void.class, null, ctx, rosterName);
                if (ctx.isReject()) {
                    throw new NonLocalizedErrorMessage(ctx.getReason());
                }

                AlarmNotificationRPC rpc = ModuleRPCFactory.create(
                        "com.garvozo.alarm-notification", AlarmNotificationRPC.class);
                return rpc.createRoster(Locale.getDefault(), rosterName);
            }

            @Override
            protected void done() {
                try {
                    UIResponse response = get();
                    showUIResponse(response);
                    status.setStatus(
                            StatusLabel.SUCCESS_ICON,
                            i18n("alarm.RosterManagementPanel.Create.Success", rosterName),
                            3000);
                    status.clearStatus();
                } catch (Throwable ex) {
                    // Unwraps the ExecutionException from get() so the message describes the
                    // actual cause, including a hook rejection's reason.
                    if (ex instanceof ExecutionException) {
                        ex = ex.getCause();
                    }
                    String str;
                    if (ex instanceof IMessageOnlyException) {
                        str = ex.getLocalizedMessage();
                    } else {
                        str = _t(
                                "alarm.RosterManagementPanel.Create.Fail",
                                StringUtils.isBlank(ex.getMessage()) ? ex.toString() : ex.getMessage());
                    }
                    status.setStatus(StatusLabel.ERROR_ICON, str, 10000);
                    status.clearStatus();
                } finally {
                    // Reloads in every case, so a roster created before an error surfaced still
                    // appears in the table.
                    refreshRosterList();
                }
            }
        }
    }

    // Passed to the save, create and delete hooks. Calling any reject method sets the flag and
    // reason, and the task checks isReject after the hook returns. Later calls overwrite the
    // reason.
    public static class PySaveContext {
        private boolean reject = false;
        private String reason;

        public void rejectSave(String reason) {
            this.reject = true;
            this.reason = reason;
        }

        /**
         * rejectDelete and rejectCreate are aliases of rejectSave and set the same two fields.
         */
        public void rejectDelete(String reason) {
            rejectSave(reason);
        }

        public void rejectCreate(String reason) {
            rejectSave(reason);
        }

        public boolean isReject() {
            return reject;
        }

        public String getReason() {
            return reason;
        }
    }
}
