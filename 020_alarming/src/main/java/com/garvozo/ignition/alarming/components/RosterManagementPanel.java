/*
 * Provides a Swing panel for managing on-call rosters: a table lists the rosters fetched over RPC,
 * and an editor slides in to change the members and order of one roster. The RosterTable loads
 * roster names and then each roster, and its add, edit and delete actions go to background
 * workers. Edit hands the chosen RosterModel to the RosterEditor. The editor fills its available
 * list from a user source, either the one in addFromUserSource or the one picked in its dropdown,
 * and keeps the chosen users in an ordered list that save sends to the gateway. Extension
 * functions looked up on this panel can filter which rosters and users appear. They can also veto
 * create, save and delete by calling reject methods on a PySaveContext before the gateway call
 * runs.
 */
package com.garvozo.ignition.alarming.components;

import com.garvozo.factorypmi.application.components.managementpanel.AbstractManagerPanel;
import com.garvozo.factorypmi.application.components.managementpanel.SavablePanel;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.alarming.common.AlarmNotificationRPC;
import com.garvozo.ignition.alarming.common.rosters.RosterModel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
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
import com.garvozo.vision.api.client.components.model.security.ComponentPermissions;
import com.garvozo.vision.api.client.components.model.security.ComponentRestriction;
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

@PropertyAmendments(
        removals = {@PropRemoved("antialias")},
        renames = {}
)
public class RosterManagementPanel extends AbstractManagerPanel implements EnabledEx, ExtensibleComponent, LocaleListener {

    // Passed to the editor's extension function calls and used to log a failed roster save.
    private LoggerEx log = LogUtil.getLogger("alarm-notification.Components.RosterManagementPanel");


    // Built at field initialization but never added to the slider; RosterTable.onEdit loads a
    // roster into it and then slides to it with slideToEditor.
    private RosterEditor rosterEditor = new RosterEditor();
    private RosterTable rosterTable;
    // One gateway RPC proxy shared by all instances, assigned once in the static block below.
    private static final AlarmNotificationRPC RPC;
    // An empty or blank value means the user picks a source from the editor's dropdown. A
    // non-blank value fixes the source, hides the dropdown and shows the reload button instead
    // (see the property listener in the RosterEditor constructor).
    private String addFromUserSource = "";


    @Override
    protected void initPanels(final SlidingPane slider) {
        // Only the table goes into the sliding pane here; the editor reaches the screen through
        // slideToEditor when a roster is edited.
        rosterTable = new RosterTable();
        slider.add(rosterTable);
    }


    public String getAddFromUserSource() {
        return addFromUserSource;
    }


    public void setAddFromUserSource(String addFromUserSource) {
        String old = this.addFromUserSource;
        this.addFromUserSource = addFromUserSource;
        // The RosterEditor listens for this property name and switches between dropdown and
        // fixed-source mode. firePropertyChange sends nothing when old and new are equal and
        // non-null, so setting the same source again does not reload the list.
        this.firePropertyChange("addFromUserSource", old, addFromUserSource);
    }


    // Null until the host sets it. The extension calls below pass this panel and a function name
    // (filterRoster, filterAvailableUser, onCreateRoster, onSaveRoster, onDeleteRoster), with a
    // default result of true for the filters and null for the handlers.
    Map<String, ExtensionFunction> extensionFunctions = null;

    @Override
    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    @Override
    public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
        extensionFunctions = map;
        // A running component reloads both the roster table and the available users, so changed
        // filter functions take effect on the next lists shown. A component that is not running
        // makes no gateway calls here.
        if (isComponentRunning()) {
            refreshRosterList();
            refreshAvailableList();
        }
    }


    public void refreshAvailableList() {
        rosterEditor.refreshAvailableList();
    }


    // Kept separately from the Swing enabled state, which evaluateEnabled derives from this flag
    // and the permission client property.
    private boolean componentEnabled = true;

    static {
        // Registers the alarm resource bundle before any instance resolves its "alarm." keys. The
        // RPC proxy is then created once when the class loads, before any constructor can reach
        // RPC.
        BundleUtil.get().addBundle("alarm", RosterManagementPanel.class.getClassLoader(), "alarming-client");

        RPC = GatewayConnection.getRpcInterface(
                AlarmNotificationRPC.SERIALIZER,
                "com.garvozo.alarm-notification",
                AlarmNotificationRPC.class
        );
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

    @Override
    public void evaluateEnabled() {
        // Both conditions must hold: the component flag is on and the permission client property
        // is not Boolean.TRUE. A missing property counts as not disabled.
        boolean en = isComponentEnabled() &&
                !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions"));
        super.setEnabled(en);
        rosterTable.setEnabled(en);
        // The table header is a separate Swing component from the table, so it is disabled
        // explicitly to match.
        rosterTable.getTable().getTableHeader().setEnabled(en);
        rosterEditor.setEnabled(en);
    }

    @Override
    public void localeChanged(Locale newLocale) {
        // Each child translates its own labels. title is the header owned by the base panel.
        this.rosterTable.localeChanged(newLocale);
        this.rosterEditor.localeChanged(newLocale);
        this.title.localeChanged(newLocale);
    }

    public Color getWindowBackground() {
        return super.getBackground();
    }

    public void setWindowBackground(Color c) {
        // The window background is pushed to both sliding children as well, so the table and the
        // editor match the panel.
        this.rosterTable.setBackground(c);
        this.rosterEditor.setBackground(c);
        super.setBackground(c);
    }

    public Color getWindowForeground() {
        return super.getForeground();
    }

    public void setWindowForeground(Color c) {
        // Only the editor gets the window foreground, where its override recolors its three
        // labels.
        this.rosterEditor.setForeground(c);
        super.setForeground(c);
    }

    public Color getWindowHeaderForeground() {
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
        // The editor's two user lists take the table colors too, so every list in the panel shares
        // one look.
        rosterTable.setTableBackground(c);
        rosterEditor.availableList.setBackground(c);
        rosterEditor.selectedList.setBackground(c);
    }

    public Color getTableForeground() {
        return rosterTable.getTableForeground();
    }

    public void setTableForeground(Color c) {
        // Same propagation as the table background, applied to the text color.
        rosterTable.setTableForeground(c);
        rosterEditor.availableList.setForeground(c);
        rosterEditor.selectedList.setForeground(c);
    }

    @Override
    public Color getWindowHeaderSaveButtonBackground() {
        return super.getTitleSaveButtonBackground();
    }

    public void setWindowHeaderSaveButtonBackground(Color c) {
        super.setTitleSaveButtonBackground(c);
    }

    @Override
    public Color getWindowHeaderSaveButtonForeground() {
        return super.getSaveButtonForeground();
    }
    public void setWindowHeaderSaveButtonForeground(Color color) {
        super.setSaveButtonForeground(color);
    }

    // Editor for one roster. It has a source picker and the available user list on the left, the
    // ordered roster on the right, and a toolbar next to each list. save is called through
    // SavablePanel.
    private class RosterEditor extends JPanel implements SavablePanel, LocaleListener {
        /**
         * Name of the roster being edited. editRoster sets it, filterAvailableUser and SaveTask
         * receive it, and it returns to null after a successful save.
         */
        String rosterName = null;
        JLabel userSourceLabel;

        /**
         * Declared before availableModel on purpose: field initializers run in textual order, and
         * the AvailableUserListModel constructor registers listeners on userSources, which must
         * already exist.
         */
        UserSourceDropdown userSources = new UserSourceDropdown();

        /**
         * The reload button is shown only in fixed-source mode, where there is no dropdown to
         * trigger a reload.
         */
        ReloadIconButton reload = new ReloadIconButton() {
            protected void onRefreshPressed() {
                refreshAvailableList();
            }
        };

        AvailableUserListModel availableModel = new AvailableUserListModel();
        SelectedUserListModel selectedModel = new SelectedUserListModel();
        HeaderLabel availableUsersLabel;
        JList availableList;
        JPanel availableToolbar;
        HeaderLabel onCallRosterLabel;
        JList selectedList;
        JPanel selectedToolbar;

        /**
         * Keys are contact types. Only contact info whose type is one of these three keys gets a
         * badge in the list cells.
         */
        Map<String, Icon> contactInfoIcons;


        RosterEditor() {
            super(new MigLayout("fill"));

            // Icons are loaded from the classpath once per editor and shared by both lists through
            // the common renderer.
            contactInfoIcons = new HashMap<String, Icon>();
            contactInfoIcons.put("sms", new ImageIcon(RosterManagementPanel.class.getResource("/images/sms_icon.png")));
            contactInfoIcons.put("email", new ImageIcon(RosterManagementPanel.class.getResource("/images/email_icon.png")));
            contactInfoIcons.put("phone", new ImageIcon(RosterManagementPanel.class.getResource("/images/phone_icon.png")));

            ListCellRenderer userCellRenderer = new BadgedListCellRenderer() {

                // Walks every contact entry of a User and adds the matching icon together with the
                // contact value. Entries of any other type are skipped, and values that are not
                // Users get no badges.
                protected void addBadges(Object value) {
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
                        // Blank parts become "", so a user with neither name formats as " ", which
                        // is blank and falls through to the username. A first name "Ann" with no
                        // last name gives "Ann ", which is not blank and is shown.
                        String name = String.format("%s %s", StringUtils.defaultIfBlank(user.get(User.FirstName), ""), StringUtils.defaultIfBlank(user.get(User.LastName), ""));
                        if (StringUtils.isNotBlank(name)) {
                            return name;
                        } else {
                            return user.get(User.Username);
                        }
                    }
                    return super.valueToText(value);
                }
            };

            // Hidden at start because addFromUserSource starts empty, which is dropdown mode; the
            // property listener below toggles it.
            reload.setVisible(false);


            availableList = new JList(availableModel);
            availableList.setCellRenderer(userCellRenderer);
            selectedList = new JList(selectedModel);
            selectedList.setCellRenderer(userCellRenderer);
            // A JList shows per-cell tooltips only once it is registered with the shared
            // ToolTipManager. Only the available list is registered here.
            ToolTipManager.sharedInstance().registerComponent(availableList);

            userSourceLabel = new JLabel(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AddFrom"));
            // The label and dropdown share one row cell spanning four columns. With hidemode 3,
            // hidden components take no space, so fixed-source mode collapses the row.
            add(userSourceLabel, "spanx 4, split, hidemode 3");
            add(userSources, "hidemode 3, wrap");

            availableUsersLabel = new HeaderLabel(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AvailableUsers"));
            onCallRosterLabel = new HeaderLabel(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Roster"));

            // Each toolbar is a vertical column of buttons built by tbar; these action fields are
            // already initialized because field initializers run before the constructor body.
            availableToolbar = tbar(moveRight, moveAllRight);

            selectedToolbar = tbar(moveTop, moveUp, moveDown, moveBottom, remove);


            add(availableUsersLabel, "spanx 2, split 2");
            add(reload);
            add(onCallRosterLabel, "spanx 2");

            // The size group "sg lists" keeps both scroll panes the same size. "ay 0%" pins each
            // toolbar to the top of its cell.
            add(new JScrollPane(availableList), "newline, push, grow, sg lists");
            add(availableToolbar, "ay 0%");
            add(new JScrollPane(selectedList), "push, grow, sg lists");
            add(selectedToolbar, "ay 0%");

            // Move-right needs at least one selected available user. Move-all-right is never
            // disabled, even when the list is empty.
            availableList.addListSelectionListener(e -> {
                moveRight.setEnabled(availableList.getSelectedIndex() != -1);
            });

            // Up is disabled when row 0 is selected and down when the last row is selected, so no
            // selected row can leave the list. With 5 rows and selection [2,4], down is disabled
            // and up stays enabled.
            selectedList.addListSelectionListener(e -> {
                int[] selected = selectedList.getSelectedIndices();
                int size = selectedList.getModel().getSize();
                moveUp.setEnabled(selected.length > 0 && !ArrayUtils.contains(selected, 0));
                moveDown.setEnabled(selected.length > 0 && !ArrayUtils.contains(selected, size - 1));
                remove.setEnabled(selected.length > 0);
            });

            // A blank value only toggles visibility back to dropdown mode and leaves the current
            // available list in place. A non-blank value loads that source's users right away.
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

        @Override
        public void setBackground(Color bg) {
            // Swing can call this override from the JPanel constructor, before these fields are
            // assigned, so each one is null-checked.
            super.setBackground(bg);

            if (availableToolbar != null) {
                availableToolbar.setBackground(bg);
            }

            if (selectedToolbar != null) {
                selectedToolbar.setBackground(bg);
            }

            if (userSources != null) {
                userSources.setBackground(bg);
            }
        }

        @Override
        public void setForeground(Color c) {
            super.setForeground(c);
            // Same reasoning as setBackground: the labels may still be null while the superclass
            // constructor runs.
            if (userSourceLabel != null) {
                userSourceLabel.setForeground(c);
            }
            if (availableUsersLabel != null) {
                availableUsersLabel.setForeground(c);
            }
            if (onCallRosterLabel != null) {
                onCallRosterLabel.setForeground(c);
            }
        }

        public void refreshAvailableList() {
            // A fixed addFromUserSource takes priority over the dropdown's current selection. A
            // blank or missing source ends in clearList rather than an RPC.
            if (StringUtils.isNotBlank(addFromUserSource)) {
                availableModel.setSelectedUserSource(addFromUserSource);
            } else {
                availableModel.setSelectedUserSource(userSources.getSelectedItem());
            }
        }

        /**
         * Adds one button per action in argument order and wraps after every button but the last,
         * which stacks them vertically.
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
         * The dropdown options are refreshed each time a roster is opened. The selected list is
         * then replaced with the model's users in their stored order.
         */
        public void editRoster(RosterModel model) {
            this.rosterName = model.getName();
            userSources.refresh(true);
            selectedModel.setUsers(model.getUsers());
            setName(BundleUtil.get().getStringLenient("alarm.RosterManagementPanel.EditRoster"));
        }

        private Icon loadIcon(String name) {
            // Every toolbar icon is scaled to 16 pixels.
            return VectorIcons.get(name).scaleToSize(16);
        }

        private List<User> getSelectedAvailableUsers() {
            // Returns the selected rows in list order.
            return availableList.getSelectedValuesList();
        }

        private List<User> getAllAvailableUsers() {
            // Copies every row in model order. This is a snapshot, so later reloads of the
            // available list do not change it.
            List<User> list = new ArrayList<User>(availableList.getModel().getSize());
            for (int i = 0; i < availableList.getModel().getSize(); i++) {
                list.add((User) availableList.getModel().getElementAt(i));
            }
            return list;
        }

        private final Action moveRight = new AbstractAction() {
            {
                setEnabled(false);
                putValue(SMALL_ICON, loadIcon("arrow-right"));
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Right"));
            }

            public void actionPerformed(ActionEvent e) {
                // Appends to the end of the roster. addUsers does not check for duplicates, so a
                // user already on the roster is appended again.
                selectedModel.addUsers(getSelectedAvailableUsers());
            }
        };

        private final Action moveAllRight = new AbstractAction() {
            {
                putValue(SMALL_ICON, loadIcon("arrow-right-double"));
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.AllRight"));
            }

            public void actionPerformed(ActionEvent e) {
                // Appends every user currently in the available list, in list order, with the same
                // lack of duplicate checking.
                selectedModel.addUsers(getAllAvailableUsers());
            }
        };

        private final Action moveDown = new AbstractAction() {
            {
                setEnabled(false);
                putValue(SMALL_ICON, loadIcon("arrow-down"));
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Down"));
            }

            public void actionPerformed(ActionEvent e) {
                // The selection is cleared before the model changes and set again afterwards, so
                // the moved rows stay selected at their new places. For example, [1,3] becomes
                // [2,4]. The button is enabled only when no selected row is the last one.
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

        private final Action moveUp = new AbstractAction() {
            {
                setEnabled(false);
                putValue(SMALL_ICON, loadIcon("arrow-up"));
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Up"));
            }

            public void actionPerformed(ActionEvent e) {
                // Mirror of move-down: [1,3] is reselected as [0,2]. The listener keeps this
                // disabled while row 0 is selected.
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

        private final Action moveTop = new AbstractAction() {
            {
                putValue(SMALL_ICON, loadIcon("upload"));
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Top"));
            }

            public void actionPerformed(ActionEvent e) {
                // Not guarded by the selection listener, so it can run with nothing selected.
                // moveToTop then moves nothing and the new selection is empty.
                int[] indexes = selectedList.getSelectedIndices();
                selectedList.clearSelection();

                // With rows [A,B,C,D] and selection [1,3], the roster becomes [B,D,A,C] and rows 0
                // and 1 are reselected.
                selectedModel.moveToTop(indexes);

                // now select the top indexes. they'll all be at the top
                int[] newSelection = new int[indexes.length];
                for (int i = 0; i < indexes.length; i++) {
                    newSelection[i] = i;
                }
                selectedList.setSelectedIndices(newSelection);
                selectedList.ensureIndexIsVisible(0);
            }
        };

        private final Action moveBottom = new AbstractAction() {
            {
                putValue(SMALL_ICON, loadIcon("download"));
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Bottom"));
            }

            public void actionPerformed(ActionEvent e) {
                int[] indexes = selectedList.getSelectedIndices();
                selectedList.clearSelection();

                // With rows [A,B,C,D] and selection [0,2], the roster becomes [B,D,A,C]. The size
                // stays 4, so rows 3 and 2 are reselected.
                selectedModel.moveToBottom(indexes);

                // now select the bottom indexes. they'll all be at the bottom
                int[] newSelection = new int[indexes.length];
                // Read after the move; moving rows never changes the count.
                int size = selectedModel.getSize();
                for (int i = 0; i < indexes.length; i++) {
                    newSelection[i] = (size - i - 1);
                }
                selectedList.setSelectedIndices(newSelection);
                selectedList.ensureIndexIsVisible(size - 1);
            }
        };

        private final Action remove = new AbstractAction() {
            {
                setEnabled(false);
                putValue(SMALL_ICON, loadIcon("clear"));
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Remove"));
            }

            public void actionPerformed(ActionEvent e) {
                // Removing one row reselects the same index, which now holds the row that followed
                // it, so repeated clicks remove consecutive users. Removing several rows clears
                // the selection.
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

        @Override
        public void localeChanged(Locale newLocale) {
            // Re-reads every visible string for the new locale. Buttons built from an Action
            // follow changes to its SHORT_DESCRIPTION, so updating the actions is enough to change
            // their tooltips.
            userSourceLabel.setText(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AddFrom"));
            availableUsersLabel.setText(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AvailableUsers"));
            onCallRosterLabel.setText(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Roster"));

            //Actions
            moveUp.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Up"));
            moveDown.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Down"));
            moveRight.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Right"));
            moveAllRight.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.AllRight"));
            moveTop.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Top"));
            moveBottom.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Bottom"));
            remove.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Actions.Remove"));

            //UsersSources Combobox Reload Button
            reload.setToolTipText(TranslationUtils._t(RosterManagementPanel.this, "words.refresh"));
            // The dropdown's built-in reload button and the editor's own reload button get the
            // same tooltip text.
            userSources.setReloadToolTipText(TranslationUtils._t(RosterManagementPanel.this, "words.refresh"));
        }

        /**
         * Dropdown of user source names. Its item and model events drive the available list (see
         * the AvailableUserListModel constructor).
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
                // Exceptions from the RPC propagate to the base dropdown. Names come back in the
                // order the RPC returns the sources.
                Collection<UserSourceMeta> retrievedUserSources = PlatformRpcInstances.USERS_RPC.getUserSources();
                return retrievedUserSources.stream().map(UserSourceMeta::getName).collect(Collectors.toList());
            }
        }


        /**
         * Ordered list of roster members. Its order is what the move actions change and what save
         * sends to the gateway.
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

            public List<User> getUsers() {
                // Returns a copy, so the list handed to SaveTask is not affected by edits made
                // while the save runs.
                return new ArrayList<User>(users);
            }

            public void setUsers(List<User> list) {
                // The old contents are cleared and announced as one removed interval before the
                // new ones are added as one interval. An empty input list ends with an empty model
                // and no add event.
                if (!users.isEmpty()) {
                    int oldSize = users.size();
                    users.clear();
                    fireIntervalRemoved(this, 0, oldSize - 1);
                }

                users.addAll(list);
                if (!(list.isEmpty())) {
                    fireIntervalAdded(this, 0, list.size() - 1);
                }
            }

            public void addUsers(List<User> toAdd) {
                // Fires one interval covering the appended rows: 3 existing users plus 2 new ones
                // gives interval 3..4.
                int oldSize = users.size();
                users.addAll(toAdd);
                int newSize = users.size();

                fireIntervalAdded(this, oldSize, newSize - 1);
            }

            public void removeUsers(int[] indexes) {
                // Sorts the caller's array in place. Ascending order lets removedCount adjust each
                // later index for the rows already removed: [3,1] sorts to [1,3], which removes
                // index 1 and then index 3-1=2.
                Arrays.sort(indexes);
                int removedCount = 0;
                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    users.remove(index - removedCount);
                    fireIntervalRemoved(this, index, index);
                    removedCount++;
                }
            }

            /**
             * Same removal scheme as removeUsers. The removed users keep their relative order and
             * are then appended through addUsers, which fires the add event.
             */
            public void moveToBottom(int[] indexes) {
                Arrays.sort(indexes); // must be sorted in order for logic below to work
                int removedCount = 0;
                List<User> toMove = new ArrayList<User>(indexes.length);
                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    toMove.add(users.remove(index - removedCount));
                    fireIntervalRemoved(this, index, index);
                    removedCount++;
                }

                addUsers(toMove);
            }

            /**
             * Removes the selected users in ascending order and inserts them as one block at index
             * 0, keeping their relative order.
             */
            public void moveToTop(int[] indexes) {
                Arrays.sort(indexes); // must be sorted in order for logic below to work
                int removedCount = 0;
                List<User> toMove = new ArrayList<User>(indexes.length);
                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    toMove.add(users.remove(index - removedCount));
                    fireIntervalRemoved(this, index, index);
                    removedCount++;
                }

                users.addAll(0, toMove);
                // With an empty selection toMove is empty and no add event is fired.
                if (!toMove.isEmpty()) {
                    fireIntervalAdded(this, 0, toMove.size() - 1);
                }
            }

            /**
             * Each selected user moves by delta while the others close up around it. [A,B,C,D,E]
             * with [1,3] and delta -1: the removals leave [A,C,E], then B goes in at 0 and D at 2,
             * giving [B,A,D,C,E]. With delta +1 the same indexes give [A,C,B,E,D].
             */
            public void shift(int[] indexes, int delta) {
                Arrays.sort(indexes); // must be sorted in order for logic below to work
                int removedCount = 0;
                List<User> toMove = new ArrayList<User>(indexes.length);
                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    toMove.add(users.remove(index - removedCount));
                    fireIntervalRemoved(this, index, index);
                    removedCount++;
                }

                // Reinserts in ascending order, so each target index is counted against a list
                // that already holds the earlier moved users. That is why the indexes must be
                // sorted.
                for (int i = 0; i < indexes.length; i++) {
                    User user = toMove.get(i);
                    users.add(indexes[i] + delta, user);

                    fireIntervalAdded(this, indexes[i] + delta, indexes[i] + delta);
                }
            }
        }

        /**
         * Users that can be moved into the roster. It is refilled as a whole from one user source
         * at a time, after the filterAvailableUser extension has been applied.
         */
        private class AvailableUserListModel extends AbstractListModel {
            List<User> users = new ArrayList<User>();

            AvailableUserListModel() {
                // Deselect events are ignored, so changing the selection loads the list only once,
                // for the newly selected source.
                userSources.addItemListener(e -> {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        refreshAvailableList();
                    }
                });


                // Replacing the dropdown's model also reloads, using whatever selection the new
                // model has.
                userSources.getDropdown().addPropertyChangeListener("model", evt -> {
                    refreshAvailableList();
                });
            }

            public void setSelectedUserSource(String userProfile) {
                // A non-blank source starts a background load. A blank one empties the list at
                // once without any RPC.
                if (StringUtils.isNotBlank(userProfile)) {
                    new LoadUsersTask(userProfile).execute();
                } else {
                    clearList();
                }
            }

            /**
             * Fetches and filters users off the event thread in doInBackground. done runs back on
             * the event thread and is the only place this worker updates the model.
             */
            private class LoadUsersTask extends SwingWorker<Collection<User>, Void> {

                String profileName;
                public LoadUsersTask(String profileName) {
                    this.profileName = profileName;
                }

                @Override
                protected Collection<User> doInBackground() throws Exception {
                    Collection<User> retrievedUsers = PlatformRpcInstances.USERS_RPC.getUsers(profileName);
                    return retrievedUsers.stream()
                            .filter(user -> {
                                        PyUser wrapped = new PyUser(user);
                                        Boolean result = ExtensionFunction.invoke(
                                                RosterManagementPanel.this,
                                                log,
                                                "filterAvailableUser",
                                                Boolean.class,
                                                true,
                                                // args
                                                rosterName,
                                                profileName,
                                                wrapped
                                        );

                                        return result;
                                    }
                            ).collect(Collectors.toCollection(ArrayList::new));
                }

                @Override
                protected void done() {
                    try {
                        // get rethrows any failure from doInBackground wrapped in an
                        // ExecutionException. On failure an error dialog is shown and the current
                        // list is left unchanged.
                        setList(get());
                    } catch (Exception ex) {
                        ErrorUtil.showError(ex);
                    }
                }
            }


            private void clearList() {
                int size = users.size();
                users.clear();
                // An empty list fires nothing, since an interval of 0 to -1 would not describe a
                // real range.
                if (size > 0) {
                    fireIntervalRemoved(this, 0, size - 1);
                }
            }

            private void setList(Collection<User> users) {
                // Clears first so listeners see one removal and one addition. An empty result
                // leaves the list empty with only the removal event.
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

        @Override
        public void save(final SaveContext context) {
            // Takes a snapshot of the roster as it stands now. rosterName is captured at the same
            // moment, so opening another roster later does not change what this save sends.
            List<User> users = selectedModel.getUsers();
            new SaveTask(context, rosterName, users).execute();
        }

        /**
         * Background save of one roster. It runs the onSaveRoster extension, which may veto the
         * save, then sends the ordered users to the gateway, and it reports the outcome to the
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

            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                // A fresh context for each save, so a rejection never carries over to the next
                // attempt.
                PySaveContext ctx = new PySaveContext();
                ExtensionFunction.invoke(
                        RosterManagementPanel.this,
                        log,
                        "onSaveRoster",
                        Void.class,
                        null,
                        // args
                        ctx,
                        rosterName
                );

                // A rejection becomes an exception, so the gateway is never called. done then
                // reports it through saveFinishedWithError, with the handler's reason as the
                // message.
                if (ctx.isReject()) {
                    throw new NonLocalizedErrorMessage(ctx.getReason());
                }
                // Uses the client JVM's default locale for the gateway's messages, not the
                // component's locale.
                return RPC.editRoster(Locale.getDefault(), rosterName, users);
            }

            /**
             * Whether or not the save succeeded, the table is reloaded. Only a successful save
             * resets the editor to no roster and no users.
             */
            protected void done() {
                try {
                    // If get throws, the editor keeps its rosterName and users, so the user can
                    // retry without re-entering the changes.
                    UIResponse response = (UIResponse) get();
                    RosterManagementPanel.this.showUIResponse(response);
                    context.saveFinishedSuccessfully();
                    // This clears the editor's rosterName and its users.
                    RosterEditor.this.rosterName = null;
                    List<User> none = Collections.emptyList();
                    selectedModel.setUsers(none);
                } catch (Exception ex) {
                    context.saveFinishedWithError(ex);
                    log.error("Error saving roster.", ex);
                }

                // Placed after the try and catch, so the roster counts in the table are reloaded
                // whether or not the save worked.
                rosterTable.update();
            }
        }
    }

    // Reloads the rosters into the table. It is called at startup, after create and delete, after
    // a save, and when extension functions change on a running component.
    public void refreshRosterList() {
        rosterTable.update();
    }


    @Override
    protected void onStartup() {
        refreshRosterList();
    }


    // CRUD table of rosters showing name and member count. Add, edit and delete map to a name
    // dialog, the sliding editor, and background create and delete workers.
    private class RosterTable extends AbstractCRUDTable<RosterModel> implements LocaleListener {

        public RosterTable() {
            super();
            this.setName(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Rosters"));
        }

        @Override
        protected String getNoun() {
            return TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Roster");
        }

        @Override
        protected void onAfterLoad() {
            // No permissions object means nothing is checked. The panel repaints only when the
            // current roles lack access and ACCESS_DENIED_OVERLAY is among the restrictions.
            ComponentPermissions permissions = ComponentPermissions.get(RosterManagementPanel.this);
            if (permissions != null && !permissions.hasAccess(GatewayConnectionManager.getInstance().getRoles())) {
                for (ComponentRestriction restriction : permissions.getRestrictions()) {
                    if (restriction.equals(ComponentPermissions.ACCESS_DENIED_OVERLAY)) {
                        RosterManagementPanel.this.repaint();
                        return;
                    }
                }
            }
        }

        protected void initColumns(List<Column<?>> columns) {
            // Column 0 is the name and column 1 the member count. updateColumnNames relies on this
            // order.
            columns.add(new Column<String>(String.class, TranslationUtils._t(RosterManagementPanel.this, "words.name"), false) {
                public String getValue(RosterModel item) {
                    return item.getName();
                }
            });
            columns.add(new Column<Integer>(Integer.class, TranslationUtils._t(RosterManagementPanel.this, "words.count"), false) {
                public Integer getValue(RosterModel item) {
                    return item.getUsers().size();
                }
            });
        }

        /**
         * Index 0 and index 1 match the order set in initColumns. The structure-changed event
         * makes the table rebuild its columns with the new headers.
         */
        protected void updateColumnNames() {
            ((Column) this.tableColumns.get(0)).setHeader(TranslationUtils._t(RosterManagementPanel.this, "words.name"));
            ((Column) this.tableColumns.get(1)).setHeader(TranslationUtils._t(RosterManagementPanel.this, "words.count"));
            model.fireTableStructureChanged();
        }

        @Override
        protected JButton createToolbarButton(Action action) {
            // Only add, edit and delete get toolbar buttons. Returning null for any other action
            // leaves it off the toolbar.
            if (action == editAction || action == deleteAction || action == addAction) {
                return super.createToolbarButton(action);
            }
            return null;
        }

        protected void onEdit(List<RosterModel> toEdit) {
            // Only the first roster is used; canEdit enables edit only when exactly one row is
            // selected.
            rosterEditor.editRoster(toEdit.get(0));
            slideToEditor(rosterEditor);
        }

        protected void onAdd() {
            // showInputDialog returns null on cancel. isNotBlank rejects both null and blank
            // input, and the name is not trimmed, so " Night " is created exactly as typed.
            String rosterName = JOptionPane.showInputDialog(
                    this,
                    TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AddDialog.Message"),
                    TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.AddDialog.Title"),
                    JOptionPane.DEFAULT_OPTION);

            if (StringUtils.isNotBlank(rosterName)) {
                new CreateTask(rosterName).execute();
            }
        }

        protected void onDelete(List<RosterModel> toDelete) {
            // Null and empty lists do nothing, and no worker starts.
            if (toDelete != null && !toDelete.isEmpty()) {
                new DeleteTask(toDelete).execute();
            }
        }


        /**
         * Makes one getOnCallRosters call and then one getRoster call for each name that passes
         * the filter, in the order the names come back.
         */
        protected Collection<RosterModel> items() throws Exception {
            List<RosterModel> list = new ArrayList<RosterModel>();
            for (String rosterName : RPC.getOnCallRosters()) {
                // filterRoster defaults to true, so with no extension function every roster is
                // kept.
                Boolean pass = ExtensionFunction.invoke(
                        RosterManagementPanel.this,
                        log,
                        "filterRoster",
                        Boolean.class,
                        true,
                        // args
                        rosterName
                );
                if (pass) {
                    list.add(RPC.getRoster(rosterName));
                }
            }
            return list;
        }

        protected boolean canAdd() {
            return true;
        }

        protected boolean canDelete() {
            // A null table counts as no selection. Delete then needs at least one selected row,
            // whereas edit needs exactly one.
            int count = 0;
            if (table != null) {
                count = table.getSelectedRowCount();
            }
            return count > 0;
        }

        protected boolean canEdit() {
            int count = 0;
            if (table != null) {
                count = table.getSelectedRowCount();
            }
            return count == 1;
        }

        @Override
        public void localeChanged(Locale newLocale) {
            this.setName(TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Rosters"));
            this.updateColumnNames();

            // Refers to the table's own inherited logger, not the panel's. initLogger is called if
            // it is missing, before the warn calls below can use it.
            if (log == null) {
                this.initLogger();
            }

            // Each CRUD text is a format pattern that takes the noun. If the text were "Edit %s"
            // and the noun "Roster", the result would be "Edit Roster".
            String rosterTableText = this.getNoun();
            String editFormatText = TranslationUtils._t(RosterManagementPanel.this, "CRUDTable.Edit");
            try {
                this.updateEditText(String.format(editFormatText, rosterTableText));
            } catch (IllegalFormatException ex) {
                this.log.warn(editFormatText + " is not formatted correctly.");
            }
            String addFormatText = TranslationUtils._t(RosterManagementPanel.this, "CRUDTable.Add");
            try {
                this.updateAddText(String.format(addFormatText, rosterTableText));
            } catch (IllegalFormatException ex) {
                this.log.warn(addFormatText + " is not formatted correctly.");
            }
            String deleteFormatText = TranslationUtils._t(RosterManagementPanel.this, "CRUDTable.Delete");
            try {
                this.updateDeleteText(String.format(deleteFormatText, rosterTableText));
            } catch (IllegalFormatException ex) {
                this.log.warn(deleteFormatText + " is not formatted correctly.");
            }
            // The delete confirmation gets its buttons translated together with its message.
            String yesText = TranslationUtils._t(RosterManagementPanel.this, "words.yes");
            String noText = TranslationUtils._t(RosterManagementPanel.this, "words.no");
            String areYouSureText = TranslationUtils._t(RosterManagementPanel.this, "CRUDTable.ConfirmDeleteOne");
            try {
                this.updateDeleteConfirm(String.format(areYouSureText, rosterTableText), yesText, noText, this.log);
            } catch (IllegalFormatException ex) {
                this.log.warn(areYouSureText + " is not formatted correctly.");
            }
        }

        /**
         * Background creation of one named roster. The onCreateRoster extension may veto it, and
         * afterwards the gateway's messages are shown in the component's language.
         */
        private class CreateTask extends GatewayInvokeWorker {

            String rosterName;

            public CreateTask(String rosterName) {
                super(RosterManagementPanel.this);
                this.rosterName = rosterName;
            }

            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                PySaveContext ctx = new PySaveContext();
                ExtensionFunction.invoke(
                        RosterManagementPanel.this,
                        log,
                        "onCreateRoster",
                        Void.class,
                        null,
                        // args
                        ctx,
                        rosterName
                );

                // A rejection is thrown so done shows the handler's reason and the gateway is
                // never called.
                if (ctx.isReject()) {
                    throw new NonLocalizedErrorMessage(ctx.getReason());
                }

                return RPC.createRosterImpl(Locale.getDefault(), rosterName);
            }

            @Override
            protected void done() {
                try {
                    UIResponse response = (UIResponse) get();
                    // Swaps the gateway's messages for ones translated for this component before
                    // they are shown.
                    response = translateUIResponse(response);
                    RosterManagementPanel.this.showUIResponse(response);
                    RosterManagementPanel.this.status.clearStatus();
                } catch (Throwable e) {
                    Throwable ex = e;
                    // get wraps exceptions from doInBackground in ExecutionException, so the cause
                    // is unwrapped to reach the rejection or RPC error.
                    if (ex instanceof ExecutionException) {
                        ex = ex.getCause();
                    }
                    String message;
                    if (ex instanceof IMessageOnlyException) {
                        message = ex.getLocalizedMessage();
                    } else {
                        // The detail is the exception message, or the exception's toString when
                        // the message is blank, so the status line always names the failure.
                        message = TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Create.Fail", new Object[]{StringUtils.isBlank(ex.getMessage()) ? ex.toString() : ex.getMessage()});
                    }
                    RosterManagementPanel.this.status.setStatus(StatusLabel.ERROR_ICON, message, 10000);
                    RosterManagementPanel.this.status.clearStatus();
                } finally {
                    // Runs on success and on failure, so the table always shows the gateway's
                    // current rosters.
                    refreshRosterList();
                }
            }

            UIResponse translateUIResponse(UIResponse response) {
                // A new response in the component's current locale. Errors and infos that do not
                // match a known text are copied unchanged.
                UIResponse translatedResponse = new UIResponse(RosterManagementPanel.this.context.getLocalizationManager().getCurrentLocale());
                //Known notifications in the gateway's response are matched against the bundle text
                //and replaced with their localized version.
                String expectedFailMsg = String.format(BundleUtil.i18n("alarm.RosterManagementPanel.Create.Exists", rosterName));
                String expectedSuccessMsg = String.format(BundleUtil.i18n("alarm.RosterManagementPanel.Create.Success", rosterName));
                for (String error : response.getErrors()) {
                    // The error is compared with the bundle text for "already exists" formatted
                    // with this roster name. Only an exact match is replaced with the component's
                    // translation.
                    if (expectedFailMsg.equals(error)) {
                        error = TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Create.Exists", rosterName);
                    }
                    translatedResponse.error(error);
                }
                for (String warn : response.getWarns()) {
                    // Every warning is treated as a bundle key and passed through the translator,
                    // unlike errors and infos.
                    translatedResponse.warn(TranslationUtils._t(RosterManagementPanel.this, warn));
                }
                for (String info : response.getInfos()) {
                    if (expectedSuccessMsg.equals(info)) {
                        info = TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Create.Success", rosterName);
                    }
                    translatedResponse.info(info);
                }
                return translatedResponse;
            }
        }


        /**
         * Background deletion of the selected rosters by name. The onDeleteRoster extension
         * receives the full name list and may veto the whole batch.
         */
        private class DeleteTask extends GatewayInvokeWorker {
            List<String> toDelete;

            public DeleteTask(List<RosterModel> rosterModels) {
                super(RosterManagementPanel.this);
                // Only names are kept, and that same list is sent to the extension function and to
                // deleteRosters.
                if (CollectionUtils.isNotEmpty(rosterModels)) {
                    toDelete = new ArrayList<String>(rosterModels.size());
                    for (RosterModel rosterModel : rosterModels) {
                        toDelete.add(rosterModel.getName());
                    }
                } else {
                    // An empty input becomes an empty immutable list. onDelete never starts a
                    // worker with one.
                    toDelete = Collections.emptyList();
                }
            }

            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                PySaveContext ctx = new PySaveContext();
                ExtensionFunction.invoke(
                        RosterManagementPanel.this,
                        log,
                        "onDeleteRoster",
                        Void.class,
                        null,
                        // args
                        ctx,
                        toDelete
                );

                if (ctx.isReject()) {
                    throw new NonLocalizedErrorMessage(ctx.getReason());
                }
                // All names go in a single gateway call, so a veto or a failure applies to the
                // whole batch.
                return RPC.deleteRosters(Locale.getDefault(), toDelete);
            }


            protected void done() {
                try {
                    UIResponse response = (UIResponse) get();
                    response = translateUIResponse(response);
                    RosterManagementPanel.this.showUIResponse(response);
                    RosterManagementPanel.this.status.clearStatus();
                } catch (Throwable e) {

                    Throwable ex = e;
                    if (ex instanceof ExecutionException) {
                        ex = ex.getCause();
                    }

                    String message;
                    if (ex instanceof IMessageOnlyException) {
                        message = ex.getLocalizedMessage();
                    } else {
                        message = TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Delete.Fail", StringUtils.isBlank(ex.getMessage()) ? ex.toString() : ex.getMessage());
                    }

                    RosterManagementPanel.this.status.setStatus(StatusLabel.ERROR_ICON, message, 10000);
                    RosterManagementPanel.this.status.clearStatus();
                    // The early return still runs the finally block, so the table reloads after a
                    // failed delete too.
                    return;
                } finally {
                    refreshRosterList();
                }
            }

            UIResponse translateUIResponse(UIResponse response) {
                UIResponse translatedResponse = new UIResponse(RosterManagementPanel.this.context.getLocalizationManager().getCurrentLocale());
                //Known notifications in the gateway's response are matched against the bundle text
                //and replaced with their localized version.
                String rosterString = toDelete.size() > 1 ? toDelete.toString() : toDelete.get(0);
                String expectedFailMsg = String.format(BundleUtil.i18n("alarm.RosterManagementPanel.Delete.Fail", rosterString));
                // The success key depends on the count: exactly one name uses SuccessOne, and any
                // other count uses SuccessMany. The gateway's text is matched against the same
                // choice.
                String expectedSuccessMsg = String.format(BundleUtil.i18n(toDelete.size() == 1 ? "alarm.RosterManagementPanel.Delete.SuccessOne" : "alarm.RosterManagementPanel.Delete.SuccessMany", rosterString));
                for (String error : response.getErrors()) {
                    if (expectedFailMsg.equals(error)) {
                        error = TranslationUtils._t(RosterManagementPanel.this, "alarm.RosterManagementPanel.Delete.Fail", rosterString);

                    }
                    translatedResponse.error(error);
                }
                for (String warn : response.getWarns()) {
                    translatedResponse.warn(TranslationUtils._t(RosterManagementPanel.this, warn));
                }
                for (String info : response.getInfos()) {
                    if (expectedSuccessMsg.equals(info)) {
                        // Re-translates with the same key and roster string that built the
                        // expected text, so the localized message names the same rosters.
                        info = TranslationUtils._t(RosterManagementPanel.this, toDelete.size() == 1 ? "alarm.RosterManagementPanel.Delete.SuccessOne" :
                                "alarm.RosterManagementPanel.Delete.SuccessMany", rosterString);
                    }
                    translatedResponse.info(info);
                }
                return translatedResponse;
            }
        }
    }


    // Handed to the onCreateRoster, onSaveRoster and onDeleteRoster extension functions. A handler
    // vetoes the operation by calling a reject method. Each worker creates its own context, so
    // once rejected it stays rejected only for that operation.
    public static class PySaveContext {

        private boolean reject = false;
        private String reason;

        /**
         * Sets the flag together with the reason. The worker then throws NonLocalizedErrorMessage
         * with this reason, and a reason that is never set stays null.
         */
        public void rejectSave(String reason) {
            this.reject = true;
            this.reason = reason;
        }

        /**
         * Another name for rejectSave, so delete handlers can use a matching verb. The create
         * variant below works the same way.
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
