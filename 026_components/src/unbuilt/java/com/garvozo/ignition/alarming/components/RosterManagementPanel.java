/*
 * Shows the on-call rosters in a table, lets the user edit one roster's ordered user list in a
 * sliding editor, and creates, deletes or saves rosters through the alarm notification RPC in
 * background workers. The table loads on startup; its edit action loads a roster into the editor
 * and slides to it. Saving sends the editor's list to the gateway, reloads the table and clears
 * the editor. Extension functions can filter which rosters and available users appear, and can
 * veto a save, delete or create through a PySaveContext before any RPC is made. The editor exists
 * from construction, but the table is built only in initPanels, so anything touching rosterTable
 * must run after that.
 */
package com.garvozo.ignition.alarming.components;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.garvozo.factorypmi.application.components.managementpanel.AbstractManagerPanel;
import com.garvozo.factorypmi.application.components.managementpanel.SavablePanel;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Declares the antialias property removed from this component's property set; no renames are
 * declared.
 */
@PropertyAmendments(
        renames = {
        },
        removals = {
                @PropRemoved({"antialias"})
        }
)
public class RosterManagementPanel extends AbstractManagerPanel implements EnabledEx, ExtensibleComponent, LocaleListener {
    // The same logger is handed to every extension function call, and is used for save errors and
    // for warnings about malformed translation format strings.
    private LoggerEx log = LogUtil.getLogger("alarm-notification.Components.RosterManagementPanel");
    // Built as a field initializer, so it exists before initPanels; rosterTable is assigned only
    // inside initPanels.
    private RosterEditor rosterEditor = new RosterEditor();
    private RosterTable rosterTable;
    // Blank means the user picks the source from the editor's dropdown. Any non-blank value fixes
    // the source and hides the dropdown, through the property listener registered in the
    // RosterEditor constructor.
    private String addFromUserSource = "";

    // Only the table is added to the slider; the editor is reached later through slideToEditor in
    // RosterTable.onEdit.
    @Override
    protected void initPanels(SlidingPane slider) {
        rosterTable = new RosterTable();
        slider.add(rosterTable);
    }

    public String getAddFromUserSource() {
        return addFromUserSource;
    }

    // The fired event drives the editor's listener. Component.firePropertyChange sends nothing
    // when the old and new values are equal, so setting the same source again does not reload the
    // available list.
    public void setAddFromUserSource(String addFromUserSource) {
        String old = this.addFromUserSource;
        this.addFromUserSource = addFromUserSource;
        firePropertyChange("addFromUserSource", old, addFromUserSource);
    }

    // Null until the host sets it; read back through getExtensionFunctions.
    Map<String, ExtensionFunction> extensionFunctions = null;

    @Override
    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    // The filterRoster and filterAvailableUser functions decide what both lists contain, so a
    // running component reloads both lists. Before startup nothing is reloaded here, because
    // onStartup loads the table.
    @Override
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

    static {
        // Runs once, when the class loads, so the alarm bundle is registered before any instance
        // looks up an alarm.RosterManagementPanel key.
        BundleUtil.get().addBundle("alarm", RosterManagementPanel.class.getClassLoader(), "alarming-client");
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    private boolean componentEnabled = true;

    // Boolean.TRUE.equals treats a missing or non-Boolean client property as permission granted.
    // For example, componentEnabled true with the property set to TRUE disables the panel, the
    // table and the editor together.
    @Override
    public void evaluateEnabled() {
        boolean en = isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions"));
        setEnabled(en);
        rosterTable.setEnabled(en);
        rosterEditor.setEnabled(en);
    }

    // The title is refreshed here along with both child panels, so every translated label follows
    // a locale switch.
    @Override
    public void localeChanged(Locale newLocale) {
        rosterTable.localeChanged(newLocale);
        rosterEditor.localeChanged(newLocale);
        title.localeChanged(newLocale);
    }

    /**
     * This is the panel that exposes the available users and the users of
     * a specific roster for adding/removing/reordering.
     */
    private class RosterEditor extends JPanel implements SavablePanel, LocaleListener {
        /**
         * Set by editRoster and read both by the filterAvailableUser call and by save.
         * SaveTask.done sets it back to null after every save, whether it succeeded or failed.
         */
        String rosterName = null;
        JLabel userSourceLabel;
        UserSourceDropdown userSources = new UserSourceDropdown();
        /**
         * Shown only while addFromUserSource is non-blank, because in that mode the dropdown, and
         * with it its own reload control, is hidden.
         */
        ReloadIconButton reload = new ReloadIconButton() {
            @Override
            protected void onRefreshPressed() {
                refreshAvailableList();
            }
        };
        /**
         * Declared after userSources on purpose: the AvailableUserListModel constructor attaches
         * listeners to userSources, which would still be null if the field order were swapped.
         */
        AvailableUserListModel availableModel = new AvailableUserListModel();
        SelectedUserListModel selectedModel = new SelectedUserListModel();
        JList availableList;
        JList selectedList;

        /**
         * Keyed by contact type. A contact whose type is not one of the three keys gets no badge.
         */
        Map<String, Icon> contactInfoIcons;

        HeaderLabel availableUsersLabel;
        HeaderLabel onCallRosterLabel;

        RosterEditor() {
            super(new MigLayout("fill"));

            contactInfoIcons = new HashMap<>();
            contactInfoIcons.put("sms", new ImageIcon(RosterManagementPanel.class.getResource("/images/sms_icon.png")));
            contactInfoIcons.put("email", new ImageIcon(RosterManagementPanel.class.getResource("/images/email_icon.png")));
            contactInfoIcons.put("phone", new ImageIcon(RosterManagementPanel.class.getResource("/images/phone_icon.png")));

            // One renderer is shared by both lists, so available users and roster users look
            // alike.
            ListCellRenderer userCellRenderer = new BadgedListCellRenderer() {
                @Override
                protected void addBadges(Object value) {
                    // Adds one badge for each contact entry of a known type, passing the contact's
                    // value along with its icon. A user with no matching contacts is drawn without
                    // badges.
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
                        // Both names blank gives " ", which isBlank treats as blank, so the
                        // username is shown. A first name "Ana" with a blank last name returns
                        // "Ana " with a trailing space.
                        String name = String.format("%s %s",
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

            // Starts hidden because addFromUserSource starts empty, which is the dropdown mode.
            reload.setVisible(false);

            availableList = new JList(availableModel);
            availableList.setCellRenderer(userCellRenderer);

            selectedList = new JList(selectedModel);
            selectedList.setCellRenderer(userCellRenderer);

            // Tooltips are registered for the available list only.
            ToolTipManager.sharedInstance().registerComponent(availableList);

            userSourceLabel = new JLabel(TranslationUtils._t(
                    RosterManagementPanel.this, "alarm.RosterManagementPanel.AddFrom"));
            // hidemode 3 lets the hidden label and dropdown take no space, so the row collapses
            // when a fixed user source is set.
            add(userSourceLabel, "spanx 4, split, hidemode 3");
            add(userSources, "hidemode 3, wrap");

            availableUsersLabel = new HeaderLabel(TranslationUtils._t(
                    RosterManagementPanel.this, "alarm.RosterManagementPanel.AvailableUsers"));

            onCallRosterLabel = new HeaderLabel(TranslationUtils._t(
                    RosterManagementPanel.this, "alarm.RosterManagementPanel.Roster"));

            add(availableUsersLabel, "spanx 2, split 2");
            add(reload);
            add(onCallRosterLabel, "spanx 2");

            // The shared size group "lists" keeps both scroll panes the same size; ay 0% pins each
            // toolbar to the top of its cell.
            add(new JScrollPane(availableList), "newline, push, grow, sg lists");
            add(tbar(moveRight, moveAllRight), "ay 0%");

            add(new JScrollPane(selectedList), "push, grow, sg lists");
            add(tbar(moveTop, moveUp, moveDown, moveBottom, remove), "ay 0%");

            // Move-right is enabled only while at least one available user is selected.
            availableList.addListSelectionListener(e -> moveRight.setEnabled(
                    availableList.getSelectedIndex() != -1));

            // Move-up is disabled whenever the selection includes row 0, and move-down whenever it
            // includes the last row. This keeps shift from ever inserting outside the list. With 5
            // rows and {2,4} selected, up is enabled and down is disabled.
            selectedList.addListSelectionListener(e -> {
                int[] selected = selectedList.getSelectedIndices();
                int size = selectedList.getModel().getSize();
                moveUp.setEnabled(selected.length > 0
                        && !ArrayUtils.contains(selected, 0));
                moveDown.setEnabled(selected.length > 0
                        && !ArrayUtils.contains(selected, size - 1));
                remove.setEnabled(selected.length > 0);
            });

            // A blank value only restores the dropdown mode and leaves the current available list
            // in place. A non-blank value hides the dropdown and loads that source at once.
            RosterManagementPanel.this.addPropertyChangeListener("addFromUserSource", evt -> {
                String userSource = (String) evt.getNewValue();

                if(StringUtils.isBlank(userSource)) {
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
         * A fixed source always wins over the dropdown selection. A null or blank value in either
         * case clears the available list instead of loading one.
         */
        public void refreshAvailableList() {
            if(StringUtils.isNotBlank(addFromUserSource)) {
                availableModel.setSelectedUserSource(addFromUserSource);
            } else {
                availableModel.setSelectedUserSource(userSources.getSelectedItem());
            }
        }

        /**
         * Stacks the action buttons vertically, wrapping after every button except the last. The
         * buttons are not focusable, so a click leaves keyboard focus on the list.
         */
        private JPanel tbar(Action... actions) {
            JPanel panel = new JPanel(new MigLayout("ins 0"));

            for (int i = 0; i < actions.length; i++) {
                Action action = actions[i];
                JideButton button = new JideButton(action);
                button.setFocusable(false);
                panel.add(button, i == actions.length - 1 ? "" : "wrap");
            }
            return panel;
        }


        /**
         * We're going to be showing info for a specific roster, so load that up into the UI.
         *
         * @param model the roster to edit
         */
        public void editRoster(RosterModel model) {
            rosterName = model.getName();
            // Reloads the user source options so the dropdown matches the gateway each time a
            // roster is opened.
            userSources.refresh(true);
            // addAll copies the roster's users into the model's own list, so reordering in the
            // editor does not change the RosterModel until save sends the list.
            selectedModel.setUsers(model.getUsers());
            // The lenient lookup is used for the editor's name, which the sliding pane can show
            // while the editor is open.
            setName(BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.EditRoster"));
        }

        /**
         * Loads an icon from the JIDE DualList class resources at icons/<name>.png, relative to
         * that class.
         */
        private Icon loadIcon(String name) {
            return new ImageIcon(DualList.class.getResource("icons/" + name + ".png"));
        }

        private List<User> getSelectedAvailableUsers() {
            return availableList.getSelectedValuesList();
        }

        /**
         * Copies every row in model order, so move-all keeps the available list's order.
         */
        private List<User> getAllAvailableUsers() {
            List<User> list = new ArrayList<>(availableList.getModel().getSize());
            for (int i = 0; i < availableList.getModel().getSize(); i++) {
                list.add((User) availableList.getModel().getElementAt(i));
            }
            return list;
        }

        /**
         * Appends the selected available users to the end of the roster without checking
         * membership, so a user already in the roster can appear twice.
         */
        private Action moveRight = new AbstractAction() {
            {
                setEnabled(false);
                putValue(Action.SMALL_ICON, loadIcon("moveRight"));
                putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(
                        RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Right"));
            }

            public void actionPerformed(ActionEvent e) {
                selectedModel.addUsers(getSelectedAvailableUsers());
            }
        };

        /**
         * Always enabled, unlike move-right; it adds every user currently shown, in order.
         */
        private Action moveAllRight = new AbstractAction() {
            {
                putValue(Action.SMALL_ICON, loadIcon("moveAllRight"));
                putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(
                        RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.AllRight"));
            }

            public void actionPerformed(ActionEvent e) {
                selectedModel.addUsers(getAllAvailableUsers());
            }
        };

        /**
         * Starts disabled until the selected-list listener sees a selection that does not include
         * the last row.
         */
        private Action moveDown = new AbstractAction() {
            {
                setEnabled(false);
                putValue(Action.SMALL_ICON, loadIcon("moveDown"));
                putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(
                        RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Down"));
            }

            public void actionPerformed(ActionEvent e) {
                int[] indexes = selectedList.getSelectedIndices();
                // The selection is cleared before the model changes so the list's selection model
                // does not carry stale indices through the remove and insert events.
                selectedList.clearSelection();
                selectedModel.shift(indexes, 1);
                int[] shifted = new int[indexes.length];
                for (int i = 0; i < indexes.length; i++) {
                    shifted[i] = indexes[i] + 1;
                }
                // The selection follows the moved users. With {1,3} selected, the users now sit at
                // {2,4}, which is what gets reselected.
                selectedList.setSelectedIndices(shifted);
            }
        };

        private Action moveUp = new AbstractAction() {
            {
                setEnabled(false);
                putValue(Action.SMALL_ICON, loadIcon("moveUp"));
                putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(
                        RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Up"));
            }

            // Mirrors move-down with a delta of -1. The listener guarantees row 0 is not selected,
            // so no index goes below zero.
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

        private Action moveTop = new AbstractAction() {
            {
                putValue(Action.SMALL_ICON, loadIcon("moveToTop"));
                putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(
                        RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Top"));
            }

            // The n selected users end up in rows 0 to n-1 in their former relative order, so rows
            // 0..n-1 are reselected and the list scrolls to the top.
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

        private Action moveBottom = new AbstractAction() {
            {
                putValue(Action.SMALL_ICON, loadIcon("moveToBottom"));
                putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(
                        RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Bottom"));
            }

            // The moved users fill the last rows. With 6 rows and 2 selected, the new selection is
            // {5,4} and the list scrolls to row 5.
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

        private Action remove = new AbstractAction() {
            {
                setEnabled(false);
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/images/delete.png")));
                putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(
                        RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Remove"));
            }

            // A single removal reselects the same index, so the next user becomes selected. If the
            // removed row was the last one, JList.setSelectedIndex ignores an index at or past the
            // end and nothing is selected. A multi-row removal simply clears the selection.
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
         * Every translated label and tooltip in the editor is fetched again here. A new translated
         * element must be added to this method too, or it keeps the old language.
         */
        @Override
        public void localeChanged(Locale newLocale) {
            userSourceLabel.setText(TranslationUtils._t(
                    RosterManagementPanel.this, "alarm.RosterManagementPanel.AddFrom"));
            availableUsersLabel.setText(TranslationUtils._t(RosterManagementPanel.this,
                    "alarm.RosterManagementPanel.AvailableUsers"));
            onCallRosterLabel.setText(TranslationUtils._t(RosterManagementPanel.this,
                    "alarm.RosterManagementPanel.Roster"));

            moveUp.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(
                    RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Up"));
            moveDown.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(
                    RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Down"));
            moveRight.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(
                    RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Right"));
            moveAllRight.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(
                    RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.AllRight"));
            moveTop.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(
                    RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Top"));
            moveBottom.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(
                    RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Bottom"));
            remove.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(
                    RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Remove"));

            reload.setToolTipText(TranslationUtils._t(RosterManagementPanel.this, "words.refresh"));
            userSources.setReloadToolTipText(TranslationUtils._t(RosterManagementPanel.this, "words.refresh"));
        }


        /**
         * A profile dropdown whose options are the gateway's user source names, loaded in the
         * background.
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
            @SuppressWarnings("unchecked")
            protected List<String> getOptions() throws Exception {
                // The gateway call returns an untyped value, which is cast unchecked to a list of
                // user source names.
                GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
                List<String> names = (List<String>) gi.invoke("Users.getUserSources");
                return names;
            }
        }

        /**
         * Holds the roster being edited, in order. Every mutation fires matching list events, so
         * the JList repaints and its selection model shifts along with the rows.
         */
        private class SelectedUserListModel extends AbstractListModel {
            List<User> users = new ArrayList<User>();

            @Override
            public int getSize() {
                return users.size();
            }

            @Override
            public Object getElementAt(int index) {
                return users.get(index);
            }

            /**
             * Returns a copy, so SaveTask gets a snapshot that is not affected when done() empties
             * this model.
             */
            public List<User> getUsers() {
                return new ArrayList<User>(users);
            }

            /**
             * The removal event for the old rows is fired before the new rows are added. Both
             * empty checks keep an event from being fired with an end index of -1.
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
             * The event covers only the appended range, oldSize to newSize - 1.
             */
            public void addUsers(List<User> toAdd) {
                int oldSize = users.size();
                users.addAll(toAdd);
                int newSize = users.size();
                fireIntervalAdded(this, oldSize, newSize - 1);
            }

            /**
             * Sorts the caller's array in place. In ascending order, each earlier removal shifts
             * later rows left by one, hence the subtraction. For {1,3}, row 1 is removed, then row
             * 3 - 1 = 2.
             */
            public void removeUsers(int[] indexes) {
                Arrays.sort(indexes);
                int removedCount = 0;
                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    users.remove(index - removedCount);
                    fireIntervalRemoved(this, index - removedCount, index - removedCount);
                    removedCount++;
                }
            }

            /**
             * Uses the same adjusted removal, collecting users in ascending order, then appends
             * them. [A,B,C,D] with {0,2} becomes [B,D] and then [B,D,A,C].
             */
            public void moveToBottom(int[] indexes) {
                Arrays.sort(indexes);
                int removedCount = 0;
                List<User> toMove = new ArrayList<User>(indexes.length);
                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    // Assume indexes is sorted
                    toMove.add(users.remove(index - removedCount));
                    fireIntervalRemoved(this, index - removedCount, index - removedCount);
                    removedCount++;
                }
                addUsers(toMove);
            }

            /**
             * The same collection step as moveToBottom, but the users are inserted at the front:
             * [A,B,C,D] with {0,2} becomes [A,C,B,D].
             */
            public void moveToTop(int[] indexes) {
                Arrays.sort(indexes);
                int removedCount = 0;
                List<User> toMove = new ArrayList<User>(indexes.length);
                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    // Assume indexes is sorted
                    toMove.add(users.remove(index - removedCount));
                    fireIntervalRemoved(this, index - removedCount, index - removedCount);
                    removedCount++;
                }
                users.addAll(0, toMove);
                fireIntervalAdded(this, 0, toMove.size() - 1);
            }

            /**
             * First removes every selected user, then reinserts each one at its old index plus
             * delta, in ascending order. [A,B,C,D,E] with {1,3} and delta 1 becomes [A,C,E], then
             * B is inserted at 2 and D at 4, giving [A,C,B,E,D].
             */
            public void shift(int[] indexes, int delta) {
                Arrays.sort(indexes);
                int removedCount = 0;
                List<User> toMove = new ArrayList<User>(indexes.length);
                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    // Assume indexes is sorted
                    toMove.add(users.remove(index - removedCount));
                    fireIntervalRemoved(this, index - removedCount, index - removedCount);
                    removedCount++;
                }
                for (int i = 0; i < indexes.length; i++) {
                    User user = toMove.get(i);
                    // Ascending insertion is what keeps the targets valid. Each earlier insert
                    // restores one row before the next target, so adjacent selections such as
                    // {1,2} also move as a block.
                    users.add(indexes[i] + delta, user);
                    fireIntervalAdded(this, indexes[i] + delta, indexes[i] + delta);
                }
            }
        }

        /**
         * Holds the users of the current source for the left-hand list; it is replaced as a whole
         * by setList or clearList.
         */
        private class AvailableUserListModel extends AbstractListModel {
            List<User> users = new ArrayList<>();

            AvailableUserListModel() {
                // Only SELECTED events trigger a reload, so one change of selection, which also
                // fires a DESELECTED event, reloads once.
                userSources.addItemListener(e -> {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        refreshAvailableList();
                    }
                });
                // Also reloads when the inner dropdown's model is replaced. Both listeners go
                // through refreshAvailableList, so a fixed addFromUserSource still takes
                // precedence.
                userSources.getDropdown().addPropertyChangeListener("model",
                        evt -> refreshAvailableList());
            }

            /**
             * Loads the users of the given user source, or clears the list if it is blank.
             *
             * @param userProfile the user source name
             */
            public void setSelectedUserSource(String userProfile) {
                // Each non-blank call starts a new LoadUsersTask, and earlier tasks are not
                // cancelled, so the list shows whichever task finishes last.
                if (StringUtils.isNotBlank(userProfile)) {
                    new LoadUsersTask(userProfile).execute();
                } else {
                    clearList();
                }
            }

            /**
             * Fetches users off the event thread. done() runs on the event thread and swaps the
             * result into the model.
             */
            private class LoadUsersTask extends SwingWorker<Collection<User>, Void> {
                String profileName;

                public LoadUsersTask(String profileName) {
                    this.profileName = profileName;
                }

                @Override
                protected Collection<User> doInBackground() throws Exception {
                    GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
                    // The result of the named gateway call is cast unchecked to a collection of
                    // users.
                    Collection<User> users = (Collection<User>) gi.invoke("Users.getUsers", profileName);

                    // Guava's Collections2.filter returns a lazy view. The predicate runs each
                    // time the view is traversed, which here happens in setList on the event
                    // thread, so filterAvailableUser can run more than once for the same user.
                    return Collections2.filter(users, new Predicate<User>() {
                        @Override
                        public boolean apply(User input) {
                            PyUser wrapped = new PyUser(input);
                            // The user is wrapped as a PyUser for the script. rosterName is null
                            // if no roster has been opened yet, and Boolean.TRUE is passed as the
                            // default result.
                            return ExtensionFunction.invoke(RosterManagementPanel.this, log, "filterAvailableUser",
                                    Boolean.class, Boolean.TRUE, rosterName, profileName, wrapped);
                        }
                    });
                }

                @Override
                protected void done() {
                    try {
                        // get() rethrows a background failure as an ExecutionException. It is
                        // shown through ErrorUtil, and the current list is left unchanged.
                        setList(get());
                    } catch (Exception ex) {
                        ErrorUtil.showError(ex);
                    }
                }
            }

            /**
             * Fires a removal event only when rows existed, since an empty list would give an end
             * index of -1.
             */
            private void clearList() {
                int size = users.size();
                users.clear();
                if (size > 0) {
                    fireIntervalRemoved(this, 0, size - 1);
                }
            }

            /**
             * The parameter shadows the field: users is the incoming view and this.users is the
             * model's list. An empty input just leaves the list cleared.
             */
            private void setList(Collection<User> users) {
                clearList();
                if (!users.isEmpty()) {
                    this.users.addAll(users);
                    fireIntervalAdded(this, 0, users.size() - 1);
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
         * The user list is copied now, and the name is passed in as an argument, so the task is
         * unaffected by later edits to the editor.
         */
        @Override
        public void save(SaveContext context) {
            List<User> users = selectedModel.getUsers();
            new SaveTask(context, rosterName, users).execute();
        }

        /**
         * Saves the selected users to the specified roster.
         */
        private class SaveTask extends GatewayInvokeWorker {

            /**
             * These values are fixed at construction, so SaveTask.done can clear the editor's own
             * rosterName and list without changing what this task sends.
             */
            SavablePanel.SaveContext context;
            String rosterName;
            List<User> users;

            public SaveTask(SavablePanel.SaveContext context, String rosterName, List<User> users) {
                super(RosterManagementPanel.this);
                this.context = context;
                this.rosterName = rosterName;
                this.users = users;
            }

            @Override
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                // Let the extension function reject the save
                PySaveContext ctx = new PySaveContext();
                // The script gets a fresh PySaveContext and the roster name. It can veto the save
                // by calling one of the reject methods.
                ExtensionFunction.invoke(RosterManagementPanel.this, log, "onSaveRoster", Void.class, null, ctx, rosterName);
                // A veto throws before any RPC is made, so done() receives the failure with the
                // script's reason.
                if (ctx.isReject()) throw new NonLocalizedErrorMessage(ctx.getReason());

                // The RPC proxy is created per task for the alarm notification module.
                AlarmNotificationRPC rpc = ModuleRPCFactory.create("com.garvozo.alarm-notification", AlarmNotificationRPC.class);
                return rpc.editRoster(Locale.getDefault(), rosterName, users);
            }

            /**
             * On success the response is shown and the context is told the save finished. On
             * failure the context gets the exception and it is logged. In both cases the table
             * reloads and the editor is emptied.
             */
            @Override
            protected void done() {
                try {
                    UIResponse response = get();
                    showUIResponse(response);
                    context.saveFinishedSuccessfully();
                } catch (Exception ex) {
                    context.saveFinishedWithError(ex);
                    log.error("Error saving roster.", ex);
                }

                // The roster counts change on save, so the table is reloaded before the editor is
                // reset.
                rosterTable.update();
                rosterName = null;

                List<User> none = Collections.emptyList();
                selectedModel.setUsers(none);
            }
        }

    }

    // Reloads the table through AbstractCRUDTable.update, which lists rosters through items().
    public void refreshRosterList() {
        rosterTable.update();
    }

    @Override
    protected void onStartup() {
        refreshRosterList();
    }

    // A CRUD table of rosters with name and user count columns. Its add, delete and edit actions
    // start CreateTask, DeleteTask or open the editor.
    private class RosterTable extends AbstractCRUDTable<RosterModel> implements LocaleListener {


        public RosterTable() {
            setName(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Rosters"));
        }

        @Override
        protected String getNoun() {
            return TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Roster");
        }

        @Override
        protected void initColumns(List<Column> columns) {
            // Must stay at index 0, because updateColumnNames sets headers by position.
            columns.add(new Column(RosterTable.this, String.class, TranslationUtils._t(RosterManagementPanel.this, "words.name"), false) {
                @Override
                public String getValue(RosterModel item) {
                    return item.getName();
                }
            });

            // Must stay at index 1. The count is the roster's current user list size.
            columns.add(new Column(RosterTable.this, Integer.class, TranslationUtils._t(RosterManagementPanel.this, "words.count"), false) {
                @Override
                public Integer getValue(RosterModel item) {
                    return item.getUsers().size();
                }
            });
        }

        protected void updateColumnNames() {
            tableColumns.get(0).setHeader(TranslationUtils._t(
                    RosterManagementPanel.this, "words.name"));
            tableColumns.get(1).setHeader(TranslationUtils._t(
                    RosterManagementPanel.this, "words.count"));
            // A structure change is fired so the table header picks up the new column names.
            model.fireTableStructureChanged();
        }

        /**
         * Only the add, edit and delete actions get toolbar buttons; any other action returns null
         * here.
         */
        @Override
        protected JButton createToolbarButton(Action action) {
            if (action == editAction || action == deleteAction || action == addAction)
                return super.createToolbarButton(action);
            else
                return null;
        }

        @Override
        protected void onEdit(List<RosterModel> toEdit) {
            // Only the first item is edited. canEdit allows this action only when exactly one row
            // is selected.
            rosterEditor.editRoster(toEdit.get(0));
            slideToEditor(rosterEditor);
        }

        @Override
        protected void onAdd() {
            // The dialog returns null on cancel, and isNotBlank rejects both null and
            // whitespace-only names, so no task starts in those cases.
            String rosterName = JOptionPane.showInputDialog(this, TranslationUtils._t(
                    RosterManagementPanel.this, "alarm.RosterManagementPanel.AddDialog.Message"),
                    TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AddDialog.Title"),
                    JOptionPane.PLAIN_MESSAGE
            );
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

        @Override
        protected Collection<RosterModel> items() throws Exception {
            // The proxy is created each time the table reloads.
            AlarmNotificationRPC rpc = ModuleRPCFactory.create("com.garvozo.alarm-notification", AlarmNotificationRPC.class);
            List<String> rosterNames = rpc.getOnCallRosters();
            List<RosterModel> list = new ArrayList<>();
            for (String rosterName : rosterNames) {
                // Each roster name is passed to filterRoster, with TRUE as the default result.
                // Only names that pass are fetched.
                Boolean pass = ExtensionFunction.invoke(RosterManagementPanel.this, log, "filterRoster",
                        Boolean.class, Boolean.TRUE, rosterName);

                // One getRoster round trip is made per roster that passes the filter.
                if (pass) list.add(rpc.getRoster(rosterName));
            }

            return list;

        }

        @Override
        protected boolean canAdd() {
            return true;
        }

        /**
         * table can be null before the base class builds it; then the count stays 0 and delete is
         * disabled.
         */
        @Override
        protected boolean canDelete() {
            int count = 0;
            if (table != null) {
                count = table.getSelectedRowCount();
            }
            return count > 0;
        }

        @Override
        protected boolean canEdit() {
            int count = 0;
            if (table != null) {
                count = table.getSelectedRowCount();
            }
            return count == 1;
        }

        /**
         * Rebuilds the table's name, column headers, action texts and delete confirmation for the
         * new locale.
         */
        @Override
        public void localeChanged(Locale newLocale) {
            setName(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Rosters"));

            updateColumnNames();

            if (log == null) {
                this.initLogger();
            }

            // The noun is inserted into each CRUD text, which is a format string.
            String rosterTableText = this.getNoun();

            // Each CRUDTable text is a format string that takes the noun.
            String editFormatText = TranslationUtils._t(
                    RosterManagementPanel.this, "CRUDTable.Edit");
            String addFormatText = TranslationUtils._t(
                    RosterManagementPanel.this, "CRUDTable.Add");
            String deleteFormatText = TranslationUtils._t(
                    RosterManagementPanel.this, "CRUDTable.Delete");

            // A translation whose specifier cannot take the noun, such as %d, throws an
            // IllegalFormatException. The warning is logged and the previous text stays.
            try {
                this.updateEditText(String.format(editFormatText, rosterTableText));
            } catch (IllegalFormatException ex) {
                log.warn(editFormatText + " is not formatted correctly.");
            }

            try {
                this.updateAddText(String.format(addFormatText, rosterTableText));
            } catch (IllegalFormatException ex) {
                log.warn(addFormatText + " is not formatted correctly.");
            }

            try {
                this.updateDeleteText(String.format(deleteFormatText, rosterTableText));
            } catch (IllegalFormatException ex) {
                log.warn(deleteFormatText + " is not formatted correctly.");
            }

            // Yes, no and the formatted confirmation are passed to updateDeleteConfirm together.
            String yesText = TranslationUtils._t(RosterManagementPanel.this, "words.yes");
            String noText = TranslationUtils._t(RosterManagementPanel.this, "words.no");
            String areYouSureText = TranslationUtils._t(RosterManagementPanel.this,
                    "CRUDTable.ConfirmDeleteOne");

            try {
                updateDeleteConfirm(String.format(areYouSureText, rosterTableText),
                        yesText, noText, log);
            } catch (IllegalFormatException ex) {
                log.warn(areYouSureText + " is not formatted correctly.");
            }
        }

        /**
         * Deletes one or more rosters by name, after giving onDeleteRoster a chance to veto.
         */
        private class DeleteTask extends GatewayInvokeWorker {

            List<String> toDelete;

            /**
             * Keeps only the roster names. A null or empty input becomes an empty list.
             */
            public DeleteTask(List<RosterModel> rosterModels) {
                super(RosterManagementPanel.this);
                if (CollectionUtils.isNotEmpty(rosterModels)) {
                    this.toDelete = new ArrayList<>(rosterModels.size());
                    for (RosterModel rosterModel : rosterModels) {
                        this.toDelete.add(rosterModel.getName());
                    }
                } else {
                    this.toDelete = Collections.emptyList();
                }
            }

            @Override
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                PySaveContext ctx = new PySaveContext();
                // The script receives the whole list of names being deleted and can reject them
                // all at once.
                ExtensionFunction.invoke(RosterManagementPanel.this, log, "onDeleteRoster", Void.class, null, ctx, toDelete);
                // A veto throws before the RPC is made, so no roster is deleted and done() reports
                // the reason.
                if (ctx.isReject()) throw new NonLocalizedErrorMessage(ctx.getReason());

                AlarmNotificationRPC rpc = ModuleRPCFactory.create("com.garvozo.alarm-notification", AlarmNotificationRPC.class);
                return rpc.deleteRosters(Locale.getDefault(), toDelete);

            }

            /**
             * Whether the delete succeeds or fails, finally reloads the table so it matches the
             * gateway.
             */
            @Override
            protected void done() {
                try {
                    UIResponse response = get();
                    response = translateUIResponse(response);
                    showUIResponse(response);
                    RosterManagementPanel.this.status.clearStatus();
                } catch (Throwable ex) {
                    // get() wraps background failures, so the cause is unwrapped before its
                    // message is used.
                    if (ex instanceof ExecutionException) {
                        ex = ex.getCause();
                    }
                    final String str;
                    // IMessageOnlyException messages are shown as they are. Any other failure is
                    // wrapped in the Delete.Fail text, using toString when the message is blank.
                    if (ex instanceof IMessageOnlyException) {
                        str = ex.getLocalizedMessage();
                    } else {
                        str = TranslationUtils._t(RosterManagementPanel.this,
                                "alarm.RosterManagementPanel.Delete.Fail",
                                StringUtils.isBlank(ex.getMessage()) ? ex.toString() : ex.getMessage());
                    }
                    RosterManagementPanel.this.status.setStatus(StatusLabel.ERROR_ICON, str, 10000);
                    RosterManagementPanel.this.status.clearStatus();
                } finally {
                    refreshRosterList();
                }
            }

            /**
             * Rebuilds the server's response for the panel's current locale. An error or info that
             * equals the text BundleUtil.i18n builds for the Delete key and names is replaced with
             * the component's translation. Warnings are treated as keys and translated. Other
             * messages pass through unchanged.
             */
            UIResponse translateUIResponse(UIResponse response) {
                UIResponse translatedResponse = new UIResponse(RosterManagementPanel.this.context.getLocalizationManager().getCurrentLocale());

                // One name is used as is. Several names use the list's toString, so A and B give
                // "[A, B]".
                String rosterString = toDelete.size() > 1 ? toDelete.toString() : toDelete.get(0);
                String expectedFailMsg = String.format(BundleUtil.i18n(
                        "alarm.RosterManagementPanel.Delete.Fail", rosterString));
                String expectedSuccessMsg = String.format(BundleUtil.i18n(
                        (toDelete.size() == 1 ? "alarm.RosterManagementPanel.Delete.SuccessOne"
                                : "alarm.RosterManagementPanel.Delete.SuccessMany"), rosterString));

                // Only an exact match with the expected failure text is translated; any other
                // error is kept verbatim.
                for (String error : response.getErrors()) {
                    if (expectedFailMsg.equals(error)) {
                        error = TranslationUtils._t(RosterManagementPanel.this,
                                "alarm.RosterManagementPanel.Delete.Fail", rosterString);
                    }
                    translatedResponse.error(error);
                }

                for (String warn : response.getWarns()) {
                    translatedResponse.warn(TranslationUtils._t(RosterManagementPanel.this, warn));
                }

                // SuccessOne or SuccessMany is chosen by the same count that built
                // expectedSuccessMsg, so the comparison and the replacement use the same key.
                for (String info : response.getInfos()) {
                    if (expectedSuccessMsg.equals(info)) {
                        info = TranslationUtils._t(RosterManagementPanel.this,
                                toDelete.size() == 1 ? "alarm.RosterManagementPanel.Delete.SuccessOne"
                                        : "alarm.RosterManagementPanel.Delete.SuccessMany", rosterString);
                    }
                    translatedResponse.info(info);
                }

                return translatedResponse;
            }
        }

        /**
         * Creates one empty roster by name, after giving onCreateRoster a chance to veto; done()
         * and translation follow DeleteTask.
         */
        private class CreateTask extends GatewayInvokeWorker {

            String rosterName;

            public CreateTask(String rosterName) {
                super(RosterManagementPanel.this);
                this.rosterName = rosterName;
            }

            @Override
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                // Each creation gets a fresh context, so an earlier veto never carries over to a
                // later create.
                PySaveContext ctx = new PySaveContext();
                ExtensionFunction.invoke(RosterManagementPanel.this, log, "onCreateRoster", Void.class, null, ctx, rosterName);
                if (ctx.isReject()) throw new NonLocalizedErrorMessage(ctx.getReason());

                AlarmNotificationRPC rpc = ModuleRPCFactory.create("com.garvozo.alarm-notification", AlarmNotificationRPC.class);
                return rpc.createRoster(Locale.getDefault(), rosterName);
            }

            /**
             * Same flow as DeleteTask.done, but a generic failure uses the Create.Fail text. The
             * table always reloads so a new roster appears.
             */
            @Override
            protected void done() {
                try {
                    UIResponse response = get();
                    response = translateUIResponse(response);
                    showUIResponse(response);
                    RosterManagementPanel.this.status.clearStatus();
                } catch (Throwable ex) {
                    if (ex instanceof ExecutionException) {
                        ex = ex.getCause();
                    }
                    final String str;
                    if (ex instanceof IMessageOnlyException) {
                        str = ex.getLocalizedMessage();
                    } else {
                        str = TranslationUtils._t(RosterManagementPanel.this,
                                "alarm.RosterManagementPanel.Create.Fail",
                                StringUtils.isBlank(ex.getMessage()) ? ex.toString() : ex.getMessage());
                    }
                    RosterManagementPanel.this.status.setStatus(StatusLabel.ERROR_ICON, str, 10000);
                    RosterManagementPanel.this.status.clearStatus();
                } finally {
                    refreshRosterList();
                }
            }

            /**
             * Works like DeleteTask's translation, but matches the Create.Exists error and the
             * Create.Success info for the single roster name.
             */
            UIResponse translateUIResponse(UIResponse response) {
                UIResponse translatedResponse = new UIResponse(RosterManagementPanel.this.context.getLocalizationManager().getCurrentLocale());

                String expectedFailMsg = String.format(BundleUtil.i18n("alarm.RosterManagementPanel.Create.Exists", rosterName));
                String expectedSuccessMsg = String.format(BundleUtil.i18n("alarm.RosterManagementPanel.Create.Success", rosterName));

                for (String error : response.getErrors()) {
                    if (expectedFailMsg.equals(error)) {
                        error = TranslationUtils._t(RosterManagementPanel.this,
                                "alarm.RosterManagementPanel.Create.Exists", rosterName);
                    }
                    translatedResponse.error(error);
                }

                for (String warn : response.getWarns()) {
                    translatedResponse.warn(TranslationUtils._t(RosterManagementPanel.this, warn));
                }

                for (String info : response.getInfos()) {
                    if (expectedSuccessMsg.equals(info)) {
                        info = TranslationUtils._t(RosterManagementPanel.this,
                                "alarm.RosterManagementPanel.Create.Success", rosterName);
                    }
                    translatedResponse.info(info);
                }

                return translatedResponse;
            }
        }
    }

    // Given to the onSaveRoster, onDeleteRoster and onCreateRoster scripts. Once any reject method
    // is called the context stays rejected, and a later call only replaces the reason.
    public static class PySaveContext {
        private boolean reject = false;
        private String reason;

        public PySaveContext() {
        }

        /**
         * Both other reject methods delegate here, so the three differ only in name.
         */
        public void rejectSave(String reason) {
            reject = true;
            this.reason = reason;
        }

        public void rejectDelete(String reason) {
            rejectSave(reason);
        }

        public void rejectCreate(String reason) {
            rejectSave(reason);
        }

        /**
         * Checked by each task immediately after the script returns, and before the RPC is made.
         */
        public boolean isReject() {
            return reject;
        }

        public String getReason() {
            return reason;
        }
    }

}
