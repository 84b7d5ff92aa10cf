/*
 * Provides a Swing component for managing on-call rosters. A table lists rosters fetched over RPC
 * and lets the user add, delete or open one; opening one slides to an editor with two user lists.
 * The editor loads available users from a user source in a background worker, using either a
 * dropdown choice or the fixed addFromUserSource property, and the user moves them into an ordered
 * roster list whose model handles add, remove, shift and move-to-end. Create, delete and save each
 * run as background workers that first call an optional extension function with a PySaveContext
 * that can reject the operation, then call the alarm notification RPC, and afterwards reload the
 * roster table. Extension functions can also filter which rosters and which available users
 * appear, while color, enabled and locale changes are forwarded to the table and editor.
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
import com.garvozo.ignition.common.user.UserSourceMeta;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.jidesoft.list.DualList;
import com.jidesoft.swing.JideButton;

import java.awt.Color;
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
import java.util.stream.Collectors;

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
 * Declares the "antialias" property as removed and renames nothing. The outer panel owns one
 * reusable roster editor and one roster table, and the inner classes reach shared state such as
 * log, addFromUserSource and the extension function map through the enclosing instance.
 */
@PropertyAmendments(
    renames = {},
    removals = @PropRemoved("antialias")
)
public class RosterManagementPanel extends AbstractManagerPanel implements EnabledEx, ExtensibleComponent, LocaleListener {
    // Shared by the inner classes; it is passed into every extension function call as well as used
    // for the class's own warnings and errors.
    private LoggerEx log = LogUtil.getLogger("alarm-notification.Components.RosterManagementPanel");

    // One editor instance is reused for every roster that gets edited, and editRoster reloads its
    // state each time. It is built during field initialization, so its constructor's listener on
    // this panel's addFromUserSource property is registered before that setter can be called.
    private RosterEditor rosterEditor = new RosterEditor();
    // Assigned in initPanels rather than here, so it stays null until the sliding pane is set up;
    // evaluateEnabled, the color properties and refreshRosterList all dereference it.
    private RosterTable rosterTable;

    // Empty by default, which keeps the editor's user source dropdown visible; any non-blank value
    // hides the dropdown and fixes the source (see the editor's property listener).
    private String addFromUserSource = "";

    // Only the roster table is added to the slider here; the editor is passed to slideToEditor
    // when a roster is opened.
    protected void initPanels(SlidingPane slider) {
        rosterTable = new RosterTable();
        slider.add(rosterTable);
    }


    /**
     * When set to a non-blank user source, the "add from" dropdown of the {@link RosterEditor}'s Available Users
     * panel is hidden and the available users are loaded from that user source.
     */
    public String getAddFromUserSource() {
        return addFromUserSource;
    }

    public void setAddFromUserSource(String addFromUserSource) {
        // The previous value is kept only so the change event carries both values; the editor's
        // listener reads just the new one.
        String old = this.addFromUserSource;
        this.addFromUserSource = addFromUserSource;
        // This event is what switches the editor between dropdown mode and fixed-source mode and,
        // for a non-blank value, starts loading that source's users at once.
        firePropertyChange("addFromUserSource", old, addFromUserSource);
    }

    // The names this class passes to ExtensionFunction.invoke are filterRoster,
    // filterAvailableUser, onCreateRoster, onDeleteRoster and onSaveRoster.
    Map<String, ExtensionFunction> extensionFunctions = null;
    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
        extensionFunctions = map;

        // Both the roster filter and the available-user filter may have changed, so both lists are
        // reloaded; while the component is not running nothing is reloaded here and onStartup does
        // the first table load.
        if (isComponentRunning()) {
            // Force them to reload their filtered list if they've changed the function.
            refreshRosterList();
            // Reloading the available users applies filterAvailableUser again to the current
            // source.
            refreshAvailableList();
        }
    }


    // Delegates to the editor, which uses the fixed user source when one is set and otherwise the
    // dropdown's current choice.
    public void refreshAvailableList() {
        rosterEditor.refreshAvailableList();
    }

    // The designer-set enabled flag; evaluateEnabled combines it with the permission client
    // property to get the effective state.
    private boolean componentEnabled = true;
    static {
        // Registers the client resource bundle under the "alarm" prefix once when the class loads,
        // so the alarm.RosterManagementPanel keys used throughout can be translated.
        BundleUtil.get().addBundle("alarm",
                RosterManagementPanel.class.getClassLoader(),
                "alarming-client");
    }

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    // The panel is enabled only when componentEnabled is true and the
    // "vision-disabled-permissions" client property is not Boolean.TRUE; a missing or non-Boolean
    // property counts as not disabled. The same result is pushed to the panel, the table and the
    // editor.
    public void evaluateEnabled()  {
        boolean en = isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions"));
        this.setEnabled(en);
        rosterTable.setEnabled(en);
        rosterEditor.setEnabled(en);
    }

    // Each child re-reads its own translated strings; the title is updated here because it belongs
    // to the base panel.
    public void localeChanged(Locale newLocale) {
        rosterTable.localeChanged(newLocale);
        rosterEditor.localeChanged(newLocale);
        title.localeChanged(newLocale);
    }

    /*
       BEGIN PROPERTIES
     */
    public Color getWindowBackground() {
        // The window colors map onto the base panel's own background and foreground.
        return super.getBackground();
    }

    public void setWindowBackground(Color c) {
        // Applied to the table and the editor too, so both sliding panes match the window
        // background.
        rosterTable.setBackground(c);
        rosterEditor.setBackground(c);
        super.setBackground(c);
    }

    public Color getWindowForeground() {
        return super.getForeground();
    }

    // Goes to the editor's labels but not to the roster table, whose text colors come from the
    // table properties instead.
    public void setWindowForeground(Color c) {
        rosterEditor.setForeground(c);
        super.setForeground(c);
    }

    public Color getWindowHeaderForeground() {
        // Header colors are forwarded to the base panel's title bar.
        return super.getTitleForeground();
    }

    public void setWindowHeaderForeground(Color c) {
        super.setTitleForeground(c);
    }

    public Color getWindowHeaderBackground() {
        return super.getTitleBackground();
    }

    public void setWindowHeaderBackground(Color c) {
        super.setTitleBackground(c);
    }

    // Table header colors apply only to the roster table; the editor uses its own HeaderLabel
    // instances.
    public Color getTableHeaderBackground() {
        return rosterTable.getHeaderBackground();
    }

    public void setTableHeaderBackground(Color c) {
        rosterTable.setHeaderBackground(c);
    }

    public Color getTableHeaderForeground() {
        return rosterTable.getHeaderTextColor();
    }

    public void setTableHeaderForeground(Color c) {
        rosterTable.setHeaderTextColor(c);
    }

    public Color getTableBackground() {
        return rosterTable.getTableBackground();
    }

    public void setTableBackground(Color c) {
        rosterTable.setTableBackground(c);
        // Table body colors are also applied to both editor lists so the user lists look like the
        // table rows.
        rosterEditor.availableList.setBackground(c);
        rosterEditor.selectedList.setBackground(c);
    }

    public Color getTableForeground() {
        return rosterTable.getTableForeground();
    }

    public void setTableForeground(Color c) {
        rosterTable.setTableForeground(c);
        rosterEditor.availableList.setForeground(c);
        rosterEditor.selectedList.setForeground(c);
    }

    public Color getWindowHeaderSaveButtonBackground() {
        // The save button colors belong to the base panel's title bar.
        return super.getTitleSaveButtonBackground();
    }

    public void setWindowHeaderSaveButtonBackground(Color c) {
        super.setTitleSaveButtonBackground(c);
    }

    public Color getWindowHeaderSaveButtonForeground() {
        return super.getSaveButtonForeground();
    }

    public void setWindowHeaderSaveButtonForeground(Color color) {
        super.setSaveButtonForeground(color);
    }
    /*
       END PROPERTIES
     */

    private class RosterEditor extends JPanel implements SavablePanel, LocaleListener {
        /**
         * Name of the roster being edited: set by editRoster, passed to filterAvailableUser and
         * onSaveRoster, and reset to null once a save finishes.
         */
        String rosterName = null;

        JLabel userSourceLabel;
        /**
         * Must stay declared before availableModel, because field initializers run in textual
         * order and that model's constructor adds listeners to this dropdown.
         */
        UserSourceDropdown userSources = new UserSourceDropdown();
        /**
         * Visible only when a fixed user source is set; it then stands in for the hidden dropdown
         * as the way to fetch the user list again.
         */
        ReloadIconButton reload = new ReloadIconButton() {
            protected void onRefreshPressed() {
                refreshAvailableList();
            }
        };

        /**
         * The left list of users that can be added, refilled from a user source by a background
         * task.
         */
        AvailableUserListModel availableModel = new AvailableUserListModel();
        /**
         * The right list in roster order; save sends exactly this order to the gateway.
         */
        SelectedUserListModel selectedModel = new SelectedUserListModel();

        HeaderLabel availableUsersLabel;
        JList availableList;
        JPanel availableToolbar;

        HeaderLabel onCallRosterLabel;
        JList selectedList;
        JPanel selectedToolbar;

        /**
         * Maps a contact type to its badge icon; contact types other than sms, email and phone get
         * no badge.
         */
        Map<String, Icon> contactInfoIcons;

        {
            contactInfoIcons = new HashMap<>();
            contactInfoIcons.put("sms", new ImageIcon(RosterManagementPanel.class.getResource("/images/sms_icon.png")));
            contactInfoIcons.put("email", new ImageIcon(RosterManagementPanel.class.getResource("/images/email_icon.png")));
            contactInfoIcons.put("phone", new ImageIcon(RosterManagementPanel.class.getResource("/images/phone_icon.png")));
        }

        RosterEditor() {
            // MigLayout "fill" lets the two list scroll panes added below take up the spare space.
            super(new MigLayout("fill"));

            ListCellRenderer userCellRenderer = new BadgedListCellRenderer() {
                @Override
                protected void addBadges(Object value) {
                    // One badge is added per contact entry of a known type, passing the contact
                    // value with the icon, so a user with two email entries shows two email
                    // badges.
                    if (value instanceof User) {
                        User user = (User)value;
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
                        // Joins first and last name with a space, each missing part becoming
                        // empty. With both blank the result is a single space, which isNotBlank
                        // rejects, so the username is shown; with only a first name the text keeps
                        // a trailing space.
                        String name = String.format("%s %s",
                                StringUtils.defaultIfBlank((String) user.get(User.FirstName), ""),
                                StringUtils.defaultIfBlank((String) user.get(User.LastName), "")
                        );
                        if (StringUtils.isNotBlank(name))
                            return name;
                        else
                            return (String) user.get(User.Username);
                    } else {
                        return super.valueToText(value);
                    }
                }
            };

            // Hidden at first because addFromUserSource starts empty; the property listener below
            // shows it once a fixed source is set.
            reload.setVisible(false);

            availableList = new JList<>(availableModel);
            availableList.setCellRenderer(userCellRenderer);

            selectedList = new JList<>(selectedModel);
            selectedList.setCellRenderer(userCellRenderer);

            // Registering with the shared ToolTipManager enables tooltips for the available list;
            // the roster list is not registered.
            ToolTipManager.sharedInstance().registerComponent(availableList);
            userSourceLabel = new JLabel(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AddFrom"));
            // "hidemode 3" makes hidden components take no space, so when the dropdown and its
            // label are hidden the lists move up.
            add(userSourceLabel, "spanx 4, split, hidemode 3");
            add(userSources, "hidemode 3, wrap");

            availableUsersLabel = new HeaderLabel(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AvailableUsers"));
            onCallRosterLabel = new HeaderLabel(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Roster"));

            // The available side gets add-selected and add-all buttons, the roster side gets
            // reorder and remove buttons. The actions are field initializers, so they already
            // exist when this constructor body runs.
            availableToolbar = tbar(moveRight, moveAllRight);
            selectedToolbar = tbar(moveTop, moveUp, moveDown, moveBottom, remove);

            add(availableUsersLabel, "spanx 2, split 2");
            add(reload);
            add(onCallRosterLabel, "spanx 2");

            // "sg lists" puts both scroll panes in one size group so the two lists stay the same
            // size, and "ay 0%" aligns each toolbar to the top.
            add(new JScrollPane(availableList), "newline, push,grow,sg lists");
            add(availableToolbar, "ay 0%");
            add(new JScrollPane(selectedList), "push,grow,sg lists");
            add(selectedToolbar, "ay 0%");

            // Add-selected is enabled only while at least one available user is selected.
            availableList.addListSelectionListener((e) ->
                    moveRight.setEnabled(availableList.getSelectedIndex() != -1)
            );
            selectedList.addListSelectionListener((e) -> {
                // Up is disabled when row 0 is in the selection and down when the last row is,
                // which keeps shift from moving an entry to index -1 or past the end; top and
                // bottom stay enabled whatever the selection.
                int[] selected = selectedList.getSelectedIndices();
                int size = selectedList.getModel().getSize();
                moveUp.setEnabled(selected.length > 0 && !ArrayUtils.contains(selected, 0));
                moveDown.setEnabled(selected.length > 0 && !ArrayUtils.contains(selected, size - 1));
                remove.setEnabled(selected.length > 0);
            });

            // Listens on the outer panel's property: a blank value restores dropdown mode, a
            // non-blank one hides the dropdown, shows the reload button and immediately loads that
            // source's users. Switching back to blank shows the dropdown but does not reload the
            // list.
            RosterManagementPanel.this.addPropertyChangeListener("addFromUserSource", evt -> {
                String userSource = (String)evt.getNewValue();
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
         * The null checks cover calls made before these fields are assigned, such as the
         * look-and-feel setup done inside the JPanel superclass constructor.
         */
        public void setBackground(Color bg) {
            super.setBackground(bg);
            if (availableToolbar != null)
                availableToolbar.setBackground(bg);
            if (selectedToolbar != null)
                selectedToolbar.setBackground(bg);
            if (userSources != null)
                userSources.setBackground(bg);
        }

        public void setForeground(Color c) {
            super.setForeground(c);
            if (userSourceLabel != null)
                userSourceLabel.setForeground(c);
            if (availableUsersLabel != null)
                availableUsersLabel.setForeground(c);
            if (onCallRosterLabel != null)
                onCallRosterLabel.setForeground(c);
        }

        /**
         * A non-blank addFromUserSource wins over the dropdown; otherwise the dropdown's selection
         * is used, and a blank selection empties the list.
         */
        public void refreshAvailableList() {
            if (StringUtils.isNotBlank(addFromUserSource))
                availableModel.setSelectedUserSource(addFromUserSource);
            else {
                availableModel.setSelectedUserSource(userSources.getSelectedItem());
            }
        }

        /**
         * Wraps each action in a non-focusable button and stacks them vertically: every button but
         * the last gets "wrap", so two actions give two rows.
         */
        private JPanel tbar(Action... actions) {
            JPanel panel = new JPanel(new MigLayout("ins 0"));
            for (int i = 0; i < actions.length; i++) {
                Action action = actions[i];
                JideButton button = new JideButton(action);
                button.setFocusable(false);
                panel.add(button, (i == actions.length - 1) ? "" : "wrap");
            }
            return panel;
        }

        /**
         * Remembers the roster's name, refreshes the user source dropdown (the listeners in
         * AvailableUserListModel reload the available list when its selection or model changes)
         * and replaces the roster list with the roster's users. The panel's name becomes the
         * localized edit title.
         */
        public void editRoster(RosterModel model) {
            rosterName = model.getName();
            userSources.refresh(true);
            selectedModel.setUsers(model.getUsers());
            setName(BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.EditRoster"));
        }

        private Icon loadIcon(String name) {
            // These icons come from the list library's own resources next to its DualList class,
            // under icons/<name>.png.
            return new ImageIcon(DualList.class.getResource("icons/" + name + ".png"));
        }

        /**
         * Returns the selection in list order; the cast holds because the available model only
         * ever holds User objects.
         */
        private List<User> getSelectedAvailableUsers() {
            return (List<User>)availableList.getSelectedValuesList();
        }

        /**
         * Copies every entry of the available list in order, regardless of what is selected.
         */
        private List<User> getAllAvailableUsers() {
            List<User> list = new ArrayList<>(availableList.getModel().getSize());
            for (int i = 0; i < availableList.getModel().getSize(); i++) {
                list.add((User)availableList.getModel().getElementAt(i));
            }
            return list;
        }

        /**
         * Starts disabled; the available list's selection listener enables it.
         */
        private Action moveRight = new AbstractAction() {
            {
                setEnabled(false);
                putValue(SMALL_ICON, loadIcon("moveRight"));
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Right"));
            }
            public void actionPerformed(ActionEvent e) {
                // Appends the selected users to the end of the roster without checking whether
                // they are already on it, so adding a user twice lists them twice.
                selectedModel.addUsers(getSelectedAvailableUsers());
            }
        };

        private Action moveAllRight = new AbstractAction() {
            {
                putValue(SMALL_ICON, loadIcon("moveAllRight"));
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.AllRight"));
            }
            public void actionPerformed(ActionEvent e) {
                // Appends all available users in list order, again without skipping ones already
                // on the roster.
                selectedModel.addUsers(getAllAvailableUsers());
            }
        };

        private Action moveDown = new AbstractAction() {
            {
                setEnabled(false);
                putValue(SMALL_ICON, loadIcon("moveDown"));
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Down"));
            }
            public void actionPerformed(ActionEvent e) {
                // The selection is cleared before the model changes and then rebuilt one row lower
                // for each moved entry; rows 1 and 3 become 2 and 4.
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

        private Action moveUp = new AbstractAction() {
            {
                setEnabled(false);
                putValue(SMALL_ICON, loadIcon("moveUp"));
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Up"));
            }
            public void actionPerformed(ActionEvent e) {
                // Mirror of move down: rows 2 and 4 become 1 and 3. The selection listener keeps
                // this disabled while row 0 is selected.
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
                putValue(SMALL_ICON, loadIcon("moveToTop"));
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Top"));
            }
            public void actionPerformed(ActionEvent e) {
                // After moveToTop the moved users occupy rows 0 to n-1 in their previous relative
                // order, so the new selection is simply 0..n-1 and the view scrolls to the top.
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
                putValue(SMALL_ICON, loadIcon("moveToBottom"));
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Bottom"));
            }
            public void actionPerformed(ActionEvent e) {
                // moveToBottom appends the moved users, so with 5 rows and 2 moved they end at
                // rows 3 and 4; the loop selects 4 and 3 (size - i - 1), the same set of rows.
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
         * Unlike the other roster actions, its icon comes from this module's own images.
         */
        private Action remove = new AbstractAction() {
            {
                setEnabled(false);
                putValue(SMALL_ICON, new ImageIcon(getClass().getResource("/images/delete.png")));
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Remove"));
            }
            public void actionPerformed(ActionEvent e) {
                int[] indexes = selectedList.getSelectedIndices();
                // removeUsers sorts this array in place. With several users removed, the selection
                // is simply cleared.
                if (indexes.length > 0) {
                    selectedModel.removeUsers(indexes);
                    if (indexes.length > 1) {
                        selectedList.clearSelection();
                    } else {
                        // A single user was removed; keep the selection at the same position.
                        selectedList.setSelectedIndex(indexes[0]);
                    }
                }
            }
        };

        /**
         * Re-reads every translated label and action description; each action's SHORT_DESCRIPTION
         * becomes its button's tooltip.
         */
        public void localeChanged(Locale newLocale) {
            userSourceLabel.setText(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AddFrom"));
            availableUsersLabel.setText(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AvailableUsers"));
            onCallRosterLabel.setText(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Roster"));
            moveUp.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Up"));
            moveDown.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Down"));
            moveRight.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Right"));
            moveAllRight.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.AllRight"));
            moveTop.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Top"));
            moveBottom.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Bottom"));
            remove.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Remove"));
            reload.setToolTipText(TranslationUtils._t(RosterManagementPanel.this, "words.refresh"));
            userSources.setReloadToolTipText(TranslationUtils._t(RosterManagementPanel.this, "words.refresh"));
        }

        /**
         * Dropdown of user source names for the "add from" choice.
         */
        private class UserSourceDropdown extends AbstractProfileOptionDropdown {
            public UserSourceDropdown() {
                super(false);
            }

            /**
             * Options are loaded off the event thread because getOptions calls the gateway.
             */
            public boolean isLoadInBackground() {
                return true;
            }

            /**
             * Asks the gateway for "Users.getUserSources" and keeps only the names, in the order
             * returned.
             */
            protected List<String> getOptions() throws Exception {
                GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
                Collection<UserSourceMeta> userSources = (Collection<UserSourceMeta>)gi.invoke( "Users.getUserSources" );

                return userSources.stream().map(UserSourceMeta::getName).collect(Collectors.toList());
            }
        }

        /**
         * Available users model: setList replaces its contents wholesale and clearList empties it,
         * each firing an interval event that matches the change.
         */
        private class AvailableUserListModel extends AbstractListModel {
            List<User> users = new ArrayList<>();

            AvailableUserListModel() {
                // Registered in this constructor, which is why userSources must already be
                // initialized. Only SELECTED events reload, so the DESELECTED event that comes
                // with a change does not start a second load.
                userSources.addItemListener((e) -> {
                    // Reload the available users whenever a user source gets selected.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        refreshAvailableList();
                    }
                });

                // Replacing the dropdown's combo model also reloads the available list.
                userSources.getDropdown().addPropertyChangeListener("model", (e) ->
                        refreshAvailableList()
                );
            }

            /**
             * A non-blank source starts a new background load; a blank or null one empties the
             * list at once. Loads are not cancelled, so if two overlap, whichever finishes last
             * fills the list.
             */
            public void setSelectedUserSource(String userProfile) {
                if (StringUtils.isNotBlank(userProfile)) {
                    new LoadUsersTask(userProfile).execute();
                } else {
                    clearList();
                }
            }

            /**
             * Fetches one source's users off the event thread and hands them to setList on the
             * event thread in done.
             */
            private class LoadUsersTask extends SwingWorker<Collection<User>, Void> {
                String profileName;

                public LoadUsersTask(String profileName) {
                    this.profileName = profileName;
                }

                /**
                 * Collections2.filter returns a lazy view, so filterAvailableUser is not called
                 * here: it runs whenever the view is iterated, which happens in setList on the
                 * event thread. Each user is wrapped in a PyUser and passed along with the edited
                 * roster's name and the source name.
                 */
                protected Collection<User> doInBackground() throws Exception {
                    GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
                    Collection<User> users = (Collection<User>) gi.invoke(
                        "Users.getUsers", profileName  );
                    return Collections2.filter(users, new Predicate<User>() {
                        @Override
                        public boolean apply(User input) {
                            PyUser wrapped = new PyUser(input);
                            return ExtensionFunction.invoke(
                                    RosterManagementPanel.this, log, "filterAvailableUser", Boolean.class, Boolean.TRUE,
                                    rosterName, profileName, wrapped);
                        }
                    });
                }

                /**
                 * get() rethrows a failure from doInBackground wrapped in ExecutionException; it
                 * is shown in an error dialog and the list keeps its old contents.
                 */
                protected void done() {
                    try {
                        setList(get());
                    } catch (Exception ex) {
                        ErrorUtil.showError(ex);
                    }
                }
            }

            /**
             * Fires a removal only when there was something to remove, since an interval from 0 to
             * -1 would be invalid.
             */
            private void clearList() {
                int size = users.size();
                users.clear();
                if (size > 0)
                    fireIntervalRemoved(this, 0, size - 1);
            }

            /**
             * The parameter shadows the field: users.isEmpty() and users.size() refer to the
             * incoming collection, this.users to the model's list. On a filtered view each of
             * those calls applies the filter again.
             */
            private void setList(Collection<User> users) {
                clearList();
                if (!users.isEmpty()) {
                    this.users.addAll(users);
                    fireIntervalAdded(this, 0, users.size() - 1);
                }
            }

            public int getSize() {
                return users.size();
            }

            public Object getElementAt(int index) {
                return users.get(index);
            }
        }

        /**
         * Roster order model; the move operations below remove entries one at a time and then
         * reinsert them, firing an event for each single change.
         */
        private class SelectedUserListModel extends AbstractListModel {
            List<User> users = new ArrayList<>();

            public int getSize() {
                return users.size();
            }

            public Object getElementAt(int index) {
                return users.get(index);
            }

            /**
             * Returns a copy, so a save works on a snapshot that later edits in the list cannot
             * change.
             */
            public List<User> getUsers() {
                return new ArrayList<>(users);
            }

            /**
             * Clears with a removal event only if the list was non-empty, then adds the new users;
             * an empty argument just leaves the model empty.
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
             * Appends after the current last row, so the added interval runs from oldSize to
             * newSize - 1; with 3 existing rows and 2 added it is 3 to 4.
             */
            public void addUsers(List<User> toAdd) {
                int oldSize = users.size();

                users.addAll(toAdd);

                int newSize = users.size();
                fireIntervalAdded(this, oldSize, newSize - 1);
            }

            public void removeUsers(int[] indexes) {
                // Guarantee indexes are sorted
                Arrays.sort(indexes);

                // Each removal shifts later rows up, so each sorted index is reduced by the count
                // already removed: for rows 1 and 3, row 1 is removed and the old row 3 is then
                // found at 2. The sort also reorders the caller's array.
                int removedCount = 0;
                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];

                    // We have to correct our index for the number of items that
                    // have been removed previously.
                    users.remove(index - removedCount);
                    fireIntervalRemoved(this, index, index);

                    removedCount++;
                }
            }

            /**
             * Removes the chosen users in ascending order and appends them through addUsers, so
             * they keep their relative order at the end of the list.
             */
            public void moveToBottom(int[] indexes) {
                // Guarantee indexes are sorted
                Arrays.sort(indexes);

                int removedCount = 0;
                List<User> toMove = new ArrayList<>(indexes.length);
                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];

                    // We have to correct our index for the number of items that
                    // have been removed previously.
                    toMove.add(users.remove(index - removedCount));
                    fireIntervalRemoved(this, index, index);

                    removedCount++;
                }

                addUsers(toMove);
            }

            /**
             * Same removal loop as moveToBottom, but the collected users are inserted at index 0
             * in their original relative order with one added event.
             */
            public void moveToTop(int[] indexes) {
                // Guarantee indexes are sorted
                Arrays.sort(indexes);

                int removedCount = 0;
                List<User> toMove = new ArrayList<>(indexes.length);
                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];

                    // We have to correct our index for the number of items that
                    // have been removed previously.
                    toMove.add(users.remove(index - removedCount));
                    fireIntervalRemoved(this, index, index);

                    removedCount++;
                }

                users.addAll(0, toMove);
                fireIntervalAdded(this, 0, toMove.size() - 1);
            }

            /**
             * Moves each chosen row by delta, which the callers pass as 1 or -1; all chosen rows
             * are removed first and reinserted afterwards.
             */
            public void shift(int[] indexes, int delta) {
                // Guarantee indexes are sorted
                Arrays.sort(indexes);

                int removedCount = 0;
                List<User> toMove = new ArrayList<>(indexes.length);
                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];

                    // We have to correct our index for the number of items that
                    // have been removed previously.
                    toMove.add(users.remove(index - removedCount));
                    fireIntervalRemoved(this, index, index);

                    removedCount++;
                }

                // Reinsertion runs in ascending order at each original index plus delta. With rows
                // A B C D E, rows 2 and 4 and delta -1, removal leaves A B D, C goes in at 1 (A C
                // B D) and E at 3 (A C B E D), so C and E end at 1 and 3.
                for (int i = 0; i < indexes.length; i++) {
                    User user = toMove.get(i);
                    users.add(indexes[i] + delta, user);
                    fireIntervalAdded(this, indexes[i] + delta, indexes[i] + delta);
                }
            }
        }

        /**
         * Snapshots the roster and starts the save; the context is told the outcome when the
         * worker finishes.
         */
        public void save(SavablePanel.SaveContext context) {
            List<User> users = selectedModel.getUsers();
            new SaveTask(context, rosterName, users).execute();
        }

        /**
         * Saves one roster through the gateway; the roster name and a copy of the user list are
         * held by the task, so edits made after the save starts do not reach it.
         */
        private class SaveTask extends GatewayInvokeWorker {
            SavablePanel.SaveContext context;
            String rosterName;
            List<User> users;

            public SaveTask(SavablePanel.SaveContext context, String rosterName, List<User> users) {
                super(RosterManagementPanel.this);
                this.context = context;
                this.rosterName = rosterName;
                this.users = users;
            }

            /**
             * onSaveRoster may call rejectSave; the flag is checked only after the function
             * returns, and a rejection is thrown as a NonLocalizedErrorMessage carrying the
             * script's reason, so no RPC is made. Otherwise editRoster is called with the client's
             * default locale.
             */
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                PySaveContext ctx = new PySaveContext();
                ExtensionFunction.invoke(
                    RosterManagementPanel.this, log, "onSaveRoster", Void.class, null,
                    ctx, rosterName);
                if (ctx.isReject()) {
                    throw new NonLocalizedErrorMessage(ctx.getReason());
                }
                AlarmNotificationRPC rpc = ModuleRPCFactory.create("com.garvozo.alarm-notification", AlarmNotificationRPC.class);
                return rpc.editRoster(Locale.getDefault(), rosterName, users);
            }

            /**
             * Success or failure is reported to the save context; in both cases the roster table
             * is reloaded and the editor forgets the roster and empties its list, so a failed save
             * also drops the unsaved edits.
             */
            protected void done() {
                try {
                    UIResponse response = get();
                    showUIResponse(response);
                    context.saveFinishedSuccessfully();
                } catch (Exception ex) {
                    context.saveFinishedWithError(ex);
                    log.error("Error saving roster.", ex);
                }

                rosterTable.update();
                rosterName = null;
                List<User> none = Collections.emptyList();
                selectedModel.setUsers(none);
            }
        }
    }

    // Also called after every create and delete finishes.
    public void refreshRosterList() {
        rosterTable.update();
    }

    // The first roster load happens here, when the component starts.
    protected void onStartup() {
        refreshRosterList();
    }

    // Roster list pane: supplies rows through items() and handles add, edit and delete for the
    // base CRUD table.
    private class RosterTable extends AbstractCRUDTable<RosterModel> implements LocaleListener {
        public RosterTable() {
            setName(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Rosters"));
        }

        protected String getNoun() {
            return TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Roster");
        }

        /**
         * Two columns, name and user count; updateColumnNames relies on this order, with index 0
         * the name and index 1 the count.
         */
        protected void initColumns(List<Column> columns) {
            columns.add( new Column(this, String.class, TranslationUtils._t(RosterManagementPanel.this, "words.name"), false) {
                public String getValue(RosterModel item) {
                    return item.getName();
                }
            });

            columns.add( new Column(this, Integer.class, TranslationUtils._t(RosterManagementPanel.this, "words.count"), false) {
                public Integer getValue(RosterModel item) {
                    return item.getUsers().size();
                }
            });
        }

        protected void updateColumnNames() {
            tableColumns.get(0).setHeader(TranslationUtils._t(RosterManagementPanel.this, "words.name"));
            tableColumns.get(1).setHeader(TranslationUtils._t(RosterManagementPanel.this, "words.count"));
            // A structure change is fired so the table picks up the new header text.
            model.fireTableStructureChanged();
        }

        /**
         * Only add, edit and delete get buttons from the base class; every other action gets null.
         */
        protected JButton createToolbarButton(Action action) {
            if (action == editAction || action == deleteAction || action == addAction) {
                return super.createToolbarButton(action);
            }
            return null;
        }

        /**
         * canEdit allows editing only with exactly one row selected, so only the first element is
         * used.
         */
        protected void onEdit(List<RosterModel> toEdit) {
            rosterEditor.editRoster(toEdit.get(0));
            slideToEditor(rosterEditor);
        }

        protected void onAdd() {
            // Cancelling the dialog returns null, which isNotBlank rejects just like an empty or
            // whitespace name, so no task starts.
            String rosterName = JOptionPane.showInputDialog(this,
                TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AddDialog.Message"),
                TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AddDialog.Title"),
                JOptionPane.PLAIN_MESSAGE);

            if (StringUtils.isNotBlank(rosterName)) {
               new CreateTask(rosterName).execute();
            }
        }

        /**
         * A null or empty selection starts no task.
         */
        protected void onDelete(List<RosterModel> toDelete) {
            if (toDelete != null && !toDelete.isEmpty()) {
                new DeleteTask(toDelete).execute();
            }
        }

        /**
         * filterRoster is called once per roster name and each name that passes costs a further
         * getRoster call, so n rosters mean up to n + 1 RPC calls.
         */
        protected Collection<RosterModel> items() throws Exception {
            AlarmNotificationRPC rpc = ModuleRPCFactory.create("com.garvozo.alarm-notification", AlarmNotificationRPC.class);
            List<RosterModel> list = new ArrayList<>();
            for (String rosterName : rpc.getOnCallRosters()) {
                Boolean pass = ExtensionFunction.invoke(RosterManagementPanel.this, log, "filterRoster", Boolean.class, Boolean.TRUE,
                        rosterName);
                if (pass) {
                	list.add(rpc.getRoster(rosterName));
                }
            }
            return list;
        }

        protected boolean canAdd() {
            return true;
        }

        /**
         * Delete needs at least one selected row; a null table counts as none.
         */
        protected boolean canDelete() {
            int count = 0;
            if (table != null)
                count = table.getSelectedRowCount();
            return count > 0;
        }

        /**
         * Edit needs exactly one selected row, matching onEdit's use of the first item only.
         */
        protected boolean canEdit() {
            int count = 0;
            if (table != null)
                count = table.getSelectedRowCount();
            return count == 1;
        }

        /**
         * Re-translates the title, the column headers and the add, edit, delete and delete-confirm
         * texts.
         */
        public void localeChanged(Locale newLocale) {
            setName(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Rosters"));
            updateColumnNames();

            if (log == null)
                initLogger();

            String rosterTableText = getNoun();

            // Translate the edit FMT text and reformat it.
            String editFormatText = TranslationUtils._t(RosterManagementPanel.this, "CRUDTable.Edit");
            // Each translated pattern is formatted with the roster noun: if the pattern were "Edit
            // %s" and the noun "Roster", the button would read "Edit Roster". A pattern that does
            // not fit the argument throws IllegalFormatException, which is only logged, so the
            // previous text stays.
            try {
                updateEditText(String.format(editFormatText, rosterTableText));
            } catch (IllegalFormatException ex) {
                log.warn(editFormatText + " is not formatted correctly.");
            }

            // Translate the add FMT text and reformat it.
            String addFormatText = TranslationUtils._t(RosterManagementPanel.this, "CRUDTable.Add");
            try {
                updateAddText(String.format(addFormatText, rosterTableText));
            } catch (IllegalFormatException ex) {
                log.warn(addFormatText + " is not formatted correctly.");
            }

            // Translate the delete FMT text and reformat it.
            String deleteFormatText = TranslationUtils._t(RosterManagementPanel.this, "CRUDTable.Delete");
            try {
                updateDeleteText(String.format(deleteFormatText, rosterTableText));
            } catch (IllegalFormatException ex) {
                log.warn(deleteFormatText + " is not formatted correctly.");
            }

            String yesText = TranslationUtils._t(RosterManagementPanel.this, "words.yes");
            String noText = TranslationUtils._t(RosterManagementPanel.this, "words.no");
            String areYouSureText = TranslationUtils._t(RosterManagementPanel.this, "CRUDTable.ConfirmDeleteOne");
            try {
                updateDeleteConfirm(String.format(areYouSureText, rosterTableText), yesText, noText, log);
            } catch (IllegalFormatException ex) {
                log.warn(areYouSureText + " is not formatted correctly.");
            }
        }

        /**
         * Deletes the given rosters by name in one RPC call once onDeleteRoster has had its chance
         * to reject.
         */
        private class DeleteTask extends GatewayInvokeWorker {
            List<String> toDelete;

            /**
             * Only the names are kept; a null or empty argument gives an empty list.
             */
            public DeleteTask(List<RosterModel> rosterModels) {
                super(RosterManagementPanel.this);
                if (CollectionUtils.isNotEmpty(rosterModels)) {
                    toDelete = new ArrayList<>(rosterModels.size());
                    for (RosterModel rosterModel : rosterModels) {
                        toDelete.add(rosterModel.getName());
                    }
                }
                else {
                    toDelete = Collections.emptyList();
                }
            }

            @Override
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                // The whole list of names goes to onDeleteRoster, which can veto the entire
                // deletion with rejectDelete.
                PySaveContext ctx = new PySaveContext();
                ExtensionFunction.invoke(
                    RosterManagementPanel.this, log, "onDeleteRoster", Void.class, null,
                    ctx, toDelete);
                if (ctx.isReject()) {
                    throw new NonLocalizedErrorMessage(ctx.getReason());
                }

                AlarmNotificationRPC rpc = ModuleRPCFactory.create("com.garvozo.alarm-notification", AlarmNotificationRPC.class);
                return rpc.deleteRosters(Locale.getDefault(), toDelete);
            }

            /**
             * Failures from doInBackground arrive wrapped in ExecutionException and are unwrapped
             * first. IMessageOnlyException instances show their own localized message; any other
             * exception is put into the Delete.Fail text, using toString when the message is
             * blank. The table is reloaded in every case.
             */
            protected void done() {
                try {
                    UIResponse response = get();
                    response = translateUIResponse(response);
                    showUIResponse(response);
                    status.clearStatus();
                } catch (Throwable ex) {
                    if (ex instanceof ExecutionException)
                        ex = ex.getCause();

                    String str;
                    if (ex instanceof IMessageOnlyException)
                        str = ex.getLocalizedMessage();
                    else
                        str = TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Delete.Fail", StringUtils.isBlank(ex.getMessage()) ? ex.toString() : ex.getMessage());

                    status.setStatus(StatusLabel.ERROR_ICON, str, 10000);
                    status.clearStatus();
                } finally {
                    refreshRosterList();
                }
            }

            /**
             * Rebuilds the response for the client's current locale: an error or info equal to the
             * Delete.Fail or delete-success text as built by BundleUtil.i18n is re-translated
             * through TranslationUtils, warnings are treated as keys and translated, and other
             * messages are kept as received.
             */
            UIResponse translateUIResponse(UIResponse response) {
                UIResponse translatedResponse = new UIResponse(context.getLocalizationManager().getCurrentLocale());
                // A single roster is named bare, while several use the list's toString, so names a
                // and b become "[a, b]".
                String rosterString = toDelete.size() > 1 ? toDelete.toString() : toDelete.get(0);

                String expectedFailMsg = String.format(BundleUtil.i18n("alarm.RosterManagementPanel.Delete.Fail",
                        new Object[]{rosterString}));
                // SuccessOne or SuccessMany is chosen by the roster count, the same choice the
                // re-translation below makes.
                String expectedSuccessMsg = String.format(BundleUtil.i18n(toDelete.size() == 1 ?
                        "alarm.RosterManagementPanel.Delete.SuccessOne" : "alarm.RosterManagementPanel.Delete.SuccessMany", new Object[]{rosterString}));


                for (String error : response.getErrors()) {
                    if (expectedFailMsg.equals(error)) {
                        error = TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Delete.Fail", new Object[]{rosterString});
                    }

                    translatedResponse.error(error);
                }
                for (String warn : response.getWarns()) {
                    translatedResponse.warn( TranslationUtils._t( RosterManagementPanel.this , warn ) );
                }
                for (String info : response.getInfos()) {
                    if (expectedSuccessMsg.equals(info)) {
                        info = TranslationUtils._t(RosterManagementPanel.this, toDelete.size() == 1 ? "alarm.RosterManagementPanel.Delete.SuccessOne" : "alarm.RosterManagementPanel.Delete.SuccessMany", new Object[]{rosterString});
                    }
                    translatedResponse.info(info);
                }

                return translatedResponse;
            }
        }

        /**
         * Creates one roster by name once onCreateRoster has had its chance to reject it with
         * rejectCreate.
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
                    RosterManagementPanel.this, log, "onCreateRoster", Void.class, null,
                    ctx, rosterName);
                if (ctx.isReject()) {
                    throw new NonLocalizedErrorMessage(ctx.getReason());
                }

                AlarmNotificationRPC rpc = ModuleRPCFactory.create("com.garvozo.alarm-notification", AlarmNotificationRPC.class);
                return rpc.createRoster(Locale.getDefault(), rosterName);
            }

            /**
             * Error handling matches DeleteTask.done but uses the Create.Fail text.
             */
            protected void done() {
                try {
                    UIResponse response = get();
                    response = translateUIResponse(response);
                    showUIResponse(response);
                    status.clearStatus();
                } catch (Throwable ex) {
                    if (ex instanceof ExecutionException)
                        ex = ex.getCause();

                    String str;
                    if (ex instanceof IMessageOnlyException)
                        str = ex.getLocalizedMessage();
                    else
                        str = TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Create.Fail", StringUtils.isBlank(ex.getMessage()) ? ex.toString() : ex.getMessage());

                    status.setStatus(StatusLabel.ERROR_ICON, str, 10000);
                    status.clearStatus();
                } finally {
                    refreshRosterList();
                }
            }

            /**
             * Same scheme as the delete task: only the Create.Exists error and the Create.Success
             * info are re-translated, warnings are translated as keys and other messages pass
             * through unchanged.
             */
            UIResponse translateUIResponse(UIResponse response) {
                UIResponse translatedResponse = new UIResponse(context.getLocalizationManager().getCurrentLocale());

                String expectedFailMsg = String.format(BundleUtil.i18n("alarm.RosterManagementPanel.Create.Exists",
                        new Object[]{rosterName}));
                String expectedSuccessMsg = String.format(BundleUtil.i18n("alarm.RosterManagementPanel.Create.Success",
                        new Object[]{rosterName}));

                for (String error : response.getErrors()) {
                    if (expectedFailMsg.equals(error)) {
                        error = TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Create.Exists", new Object[]{rosterName});
                    }

                    translatedResponse.error(error);
                }
                for (String warn : response.getWarns()) {
                    translatedResponse.warn( TranslationUtils._t( RosterManagementPanel.this , warn ) );
                }
                for (String info : response.getInfos()) {
                    if (expectedSuccessMsg.equals(info)) {
                        info = TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Create.Success", new Object[]{rosterName});
                    }
                    translatedResponse.info(info);
                }

                return translatedResponse;
            }
        }

    }

    // Passed to onCreateRoster, onDeleteRoster and onSaveRoster; a reject call marks the pending
    // operation as rejected, and the worker throws the reason once the function returns.
    public static class PySaveContext {
        private boolean reject = false;
        private String reason;

        /**
         * All three reject methods share one flag and reason, so if a script calls more than one,
         * the last reason is the one reported; the reason stays null when nothing was rejected.
         */
        public void rejectSave(String reason) {
            this.reject = true;
            this.reason = reason;
        }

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
