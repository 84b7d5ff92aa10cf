/*
 * Gateway page for managing the users and roles of one user source profile, shown as two tabs that
 * each hold an action table. The page model keeps only the profile id and reloads the profile from
 * the user source manager on each request, and every action reads the profile's edit capability
 * flags to decide which buttons to show. Add, edit and delete forms send their results to the
 * page's on* methods. Those call the profile with a WicketUICallback aimed at this page, and the
 * caller then tells the manager that this profile's users changed. Exceptions from the profile are
 * sent to the session's error feedback and are not rethrown.
 */
package com.garvozo.ignition.gateway.web.components.user;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.TabbedConfigPanel;
import com.garvozo.ignition.gateway.web.components.actions.ActionTable;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.StringResourceModel;

public class UserSourceEditPage extends TabbedConfigPanel {
    /**
     * The pair holds the security category name and "auth"; the page and both tables return this
     * same pair.
     */
    private static final Pair<String, String> MENU_LOCATION = Pair.of(ConfigCategory.SECURITY.getName(), "auth");

    /**
     * Kept apart from the model so the notifyUserAltered calls can name the profile without
     * loading it.
     */
    protected long profileId;

    public UserSourceEditPage(UserSourceProfileRecord record) {
        profileId = record.getId();
        // The model stores only the id, so the page state keeps no reference to the profile
        // between requests.
        setDefaultModel(new UserSourceProfileModel(record.getId()));

        // The tabs build their panels only when getPanel is called; the first argument is the tab
        // id and the second is the resource key for its title.
        addTab(new AbstractNamedTab("Users", "Config.Authentication.Manage.UserTab.Title") {
            @Override
            public Panel getPanel(String panelId) {
                return new UserActionTable(panelId);
            }
        });

        addTab(new AbstractNamedTab("Roles", "Config.Authentication.Manage.RolesTab.Title") {
            @Override
            public Panel getPanel(String panelId) {
                return new GroupActionTable(panelId);
            }
        });
    }

    // These defer to the user source and are used by the action tables below.
    protected void onUserEdited(User user) {
        // Messages the profile reports through the callback show up as feedback on this page. A
        // thrown exception goes to the session error instead, and control returns normally, so
        // callers still go on to notify the manager.
        try {
            getUserSource().alterUser(user, new WicketUICallback(this));
        } catch (Exception e) {
            IgnitionSession.get().error(e);
        }
    }

    protected void onUserAdded(User user) {
        try {
            getUserSource().addUser(user, new WicketUICallback(this));
        } catch (Exception e) {
            IgnitionSession.get().error(e);
        }
    }

    protected void onUserDeleted(User user) {
        try {
            getUserSource().removeUser(user, new WicketUICallback(this));
        } catch (Exception e) {
            IgnitionSession.get().error(e);
        }
    }

    protected void onGroupEdited(String oldName, String newName) {
        try {
            getUserSource().renameRole(oldName, newName, new WicketUICallback(this));
        } catch (Exception e) {
            IgnitionSession.get().error(e);
        }
    }

    protected void onGroupAdded(String newName) {
        try {
            getUserSource().addRole(newName, new WicketUICallback(this));
        } catch (Exception e) {
            IgnitionSession.get().error(e);
        }
    }

    protected void onGroupDeleted(String group) {
        try {
            getUserSource().removeRole(group, new WicketUICallback(this));
        } catch (Exception e) {
            IgnitionSession.get().error(e);
        }
    }

    @Override
    public IModel<String> getTitleModel() {
        // The page's model (the profile) is passed in so the localized title can substitute values
        // from the profile.
        return new StringResourceModel("Config.Authentication.Manage.PanelTitle", this, getDefaultModel(),
                new Object[0]);
    }

    public UserSourceProfile getUserSource() {
        // LoadableDetachableModel caches the loaded profile until detach, so repeated calls within
        // one request return the same instance.
        return (UserSourceProfile) getDefaultModelObject();
    }

    /**
     * The flags are read from the profile on every call; the action builders call this once for
     * each capability they check.
     */
    public Set<UserSourceEditCapability> flags() {
        return getUserSource().getEditFlags();
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_LOCATION;
    }

    /**
     * Only the long id is serialized; load runs again after each detach to fetch the current
     * profile from the manager.
     */
    public static class UserSourceProfileModel extends LoadableDetachableModel<UserSourceProfile> {
        long profileId;

        public UserSourceProfileModel(long profileId) {
            this.profileId = profileId;
        }

        @Override
        public UserSourceProfile load() {
            // Reaches the gateway context through the running application, which must be an
            // IgnitionWebApp or the cast throws ClassCastException.
            GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
            return context.getUserSourceManager().getProfile(profileId);
        }
    }

    //
    // UserComparator
    //

    public static class UserComparator implements Comparator<User>, Serializable {
        /**
         * Orders users by username, ignoring case, so "alice" sorts before "Bob". Being
         * Serializable lets the comparator sit in serialized component state.
         */
        public int compare(User o1, User o2) {
            String u1 = o1.get(User.Username);
            String u2 = o2.get(User.Username);
            return TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(u1, u2);
        }
    }

    //
    // UserActionTable
    //

    protected class UserActionTable extends ActionTable<User> {
        // Sorted role names offered by the 'Add' and 'Edit' panels.
        protected IModel<List<String>> roleModel = new LoadableDetachableModel<List<String>>() {
            @Override
            protected List<String> load() {
                // Copies the roles before sorting so the collection returned by the profile is
                // never reordered. On failure the error is reported and an empty list is returned,
                // so the forms still render with no role choices.
                try {
                    List<String> list = new ArrayList<>(getUserSource().getRoles(false));
                    list.sort(TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER);
                    return list;
                } catch (Exception ex) {
                    IgnitionSession.get().error(ex);
                    return Collections.emptyList();
                }
            }
        };

        /**
         * Being transient keeps the logger out of the table's serialized state; its name is
         * "gateway." plus the runtime class's simple name.
         */
        private final transient LoggerEx logger = LoggerEx.newBuilder().build("gateway." + getClass().getSimpleName());

        public UserActionTable(String panelId) {
            super(UserSourceEditPage.this, panelId, null);

            // Each IField supplies one column: the value shown for a user and the resource key for
            // the header.
            IField<User> usernameField = new IField<User>() {
                public Object getFieldValue(User user) {
                    return user.get(User.Username);
                }

                public String getHeaderKey() {
                    return "Config.Users.Username";
                }
            };

            IField<User> nameField = new IField<User>() {
                public Object getFieldValue(User user) {
                    // Missing names become empty strings, so first name "Ann" with no last name
                    // gives "Ann " and a user with neither name gives " ".
                    return StringUtils.defaultString((String) user.get(User.FirstName), "") + " " +
                            StringUtils.defaultString((String) user.get(User.LastName), "");
                }

                public String getHeaderKey() {
                    return "Config.Users.Name";
                }
            };

            IField<User> rolesField = new IField<User>() {
                public Object getFieldValue(User user) {
                    Collection<String> groupsList = user.getRoles();

                    String groups = StringUtils.join(groupsList, ", ");
                    // Longer lists are cut to 200 characters: 197 of text followed by "...".
                    groups = StringUtils.abbreviate(groups, 200);
                    return groups;
                }

                public String getHeaderKey() {
                    return "Config.Users.Roles";
                }
            };

            IField<User> contactInfoField = new IField<User>() {
                public Object getFieldValue(User user) {
                    List<ContactInfo> contactInfo = user.getContactInfo();
                    // Each ContactInfo is joined using its toString form.
                    String ci = StringUtils.join(contactInfo, ", ");
                    ci = StringUtils.abbreviate(ci, 200);
                    return ci;
                }

                public String getHeaderKey() {
                    return "Config.Users.Edit.ContactInfo";
                }
            };

            IField<User> scheduleField = new IField<User>() {
                public Object getFieldValue(User user) {
                    return user.get(User.Schedule);
                }

                public String getHeaderKey() {
                    return "Config.Users.Schedule";
                }
            };

            // The order of the arguments is the order of the columns.
            initComponents(usernameField, nameField, rolesField, contactInfoField, scheduleField);
        }

        @Override
        protected List<User> getItems() {
            try {
                // Copied so the null removal below does not alter the profile's own collection.
                List<User> list = new ArrayList<>(getUserSource().getUsers(false));

                int originalSize = list.size();
                // Removes every null entry, not only the first one.
                list.removeAll(Collections.singleton(null));

                // If nulls were dropped (for example 5 entries with one null gives 4 != 5), a log
                // entry goes through logOncePerMinute at ERROR and DEBUG levels, and the remaining
                // users are still sorted and shown. A list that was empty from the start returns
                // early.
                if (list.size() != originalSize) {
                    LogUtil.logOncePerMinute(logger, Level.ERROR, Level.DEBUG,
                            BundleUtil.i18n("Config.Users.NullError"));
                } else if (list.size() == 0) {
                    return Collections.emptyList();
                }

                list.sort(new UserComparator());
                return list;
            } catch (Exception e) {
                // The error is posted on this table, and an empty list lets the table render with
                // no rows instead of failing.
                error(e.toString());
                return Collections.emptyList();
            }
        }

        @Override
        protected void addInstanceActions(final RepeatingView view, final User user) {
            // One edit button covers any of the three edit capabilities, and it appears only when
            // at least one is present.
            if (flags().contains(UserSourceEditCapability.EDIT_USERNAME) ||
                    flags().contains(UserSourceEditCapability.EDIT_PASSWORD) ||
                    flags().contains(UserSourceEditCapability.EDIT_USER_META)) {
                view.add(new EditAction(view.newChildId()) {
                    public ConfigPanel getPanel() {
                        return createEditPanel(user, flags());
                    }
                });
            }

            if (flags().contains(UserSourceEditCapability.DELETE_USER)) {
                view.add(new DeleteAction(view.newChildId()) {
                    @Override
                    public ConfigPanel getPanel() {
                        // The intersection cast makes the lambda serializable so the confirmation
                        // panel can keep it in page state. It deletes the user and then notifies
                        // the manager; the notification runs even when onUserDeleted reported an
                        // exception.
                        IConfirmedTask deleteTask = (IConfirmedTask & Serializable) owner -> {
                            onUserDeleted(user);
                            // Notify the manager that this profile's users changed
                            IgnitionWebApp webApp = (IgnitionWebApp) Application.get();
                            webApp.getContext().getUserSourceManager().notifyUserAltered(profileId);
                            return null;
                        };
                        // The username is HTML-escaped before it goes into the message, so markup
                        // characters in it are shown as text.
                        return new ConfirmationPanel(UserSourceEditPage.this, UserActionTable.this, deleteTask,
                                new LenientResourceModel("words.confirm"),
                                new StringResourceModel("Config.Users.ConfirmDeleteUser", null,
                                        new Object[]{StringEscapeUtils.escapeHtml4(user.get(User.Username))}));
                    }
                });
            }
        }

        protected ConfigPanel createEditPanel(User user, Set<UserSourceEditCapability> flags) {
            // The shared roleModel supplies the role choices. The override sends the saved user to
            // alterUser through the page, then notifies the manager.
            return new UserEditForm(UserSourceEditPage.this, this, user, RecordEditMode.EDIT, roleModel) {
                @Override
                protected void onUserEdited(User user) {
                    UserSourceEditPage.this.onUserEdited(user);

                    // Notify the manager that this profile's users changed
                    IgnitionWebApp webApp = (IgnitionWebApp) Application.get();
                    webApp.getContext().getUserSourceManager().notifyUserAltered(profileId);
                }
            };
        }

        protected void addActions(final RepeatingView view) {
            // The add button appears only when the profile reports ADD_USER.
            if (flags().contains(UserSourceEditCapability.ADD_USER)) {
                view.add(new AddAction(view.newChildId(), "Config.Users.AddUser") {
                    public ConfigPanel getPanel() {
                        return createAddPanel();
                    }
                });
            }
        }

        protected ConfigPanel createAddPanel() {
            // The blank user is tagged with the profile's name and starts with null for the second
            // argument and two empty raw ArrayLists.
            User freshUser = new BasicUser(getUserSource().getName(), null, new ArrayList(), new ArrayList());
            // This uses the same form class as editing, but in ADD mode, and its save override
            // calls onUserAdded instead of onUserEdited.
            return new UserEditForm(UserSourceEditPage.this, this, freshUser, RecordEditMode.ADD, roleModel) {
                @Override
                protected void onUserEdited(User user) {
                    UserSourceEditPage.this.onUserAdded(user);

                    // Notify the manager that this profile's users changed
                    IgnitionWebApp webApp = (IgnitionWebApp) Application.get();
                    webApp.getContext().getUserSourceManager().notifyUserAltered(profileId);
                }
            };
        }

        @Override
        public Pair<String, String> getMenuLocation() {
            return MENU_LOCATION;
        }

    }


    //
    // GroupActionTable
    //

    protected class GroupActionTable extends ActionTable<String> {
        /**
         * Roles are plain strings, so the single column shows the role name itself.
         */
        public GroupActionTable(String panelId) {
            super(UserSourceEditPage.this, panelId, null);

            IField<String> roleName = new IField<String>() {
                public Object getFieldValue(String item) {
                    return item;
                }

                public String getHeaderKey() {
                    return "Config.Users.Group";
                }
            };

            initComponents(roleName);
        }

        @Override
        protected List<String> getItems() {
            try {
                // A sorted copy, ordered by name ignoring case, the same way as the role choices
                // in the user forms; a failure posts the error on this table and leaves it empty.
                List<String> roles = new ArrayList<>(getUserSource().getRoles(false));
                roles.sort(TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER);
                return roles;
            } catch (Exception ex) {
                error(ex.toString());
                return Collections.emptyList();
            }
        }

        @Override
        protected void addInstanceActions(RepeatingView view, final String group) {
            // Editing a role only renames it, so the edit button depends on RENAME_ROLE alone.
            if (flags().contains(UserSourceEditCapability.RENAME_ROLE)) {
                view.add(new ActionTable.EditAction(view.newChildId()) {
                    public ConfigPanel getPanel() {
                        return createEditPanel(group);
                    }
                });
            }

            if (flags().contains(UserSourceEditCapability.DELETE_ROLE)) {
                view.add(new DeleteAction(view.newChildId()) {
                    public ConfigPanel getPanel() {
                        // Serializable for the same reason as the user delete task: it removes the
                        // role and then notifies the manager, even if the removal reported an
                        // exception.
                        IConfirmedTask deleteTask = (IConfirmedTask & Serializable) owner -> {
                            onGroupDeleted(group);

                            // Notify the manager that this profile's users changed
                            IgnitionWebApp webApp = (IgnitionWebApp) Application.get();
                            webApp.getContext().getUserSourceManager().notifyUserAltered(profileId);

                            return null;
                        };

                        return new ConfirmationPanel(UserSourceEditPage.this, GroupActionTable.this, deleteTask,
                                new LenientResourceModel("words.confirm"),
                                new StringResourceModel("Config.Users.ConfirmDeleteGroup", null,
                                        new Object[]{StringEscapeUtils.escapeHtml4(group)}));
                    }
                });
            }
        }

        protected ConfigPanel createEditPanel(String group) {
            // The form gets the current role name and the profile name; on save, the old and new
            // names are passed to renameRole.
            return new GroupEditForm(UserSourceEditPage.this, this,
                    group, getUserSource().getName(), RecordEditMode.EDIT) {
                @Override
                protected void onGroupEdited(String oldName, String newName) {
                    UserSourceEditPage.this.onGroupEdited(oldName, newName);

                    // Notify the manager that this profile's users changed
                    IgnitionWebApp webApp = (IgnitionWebApp) Application.get();
                    webApp.getContext().getUserSourceManager().notifyUserAltered(profileId);
                }
            };
        }

        protected void addActions(final RepeatingView view) {
            if (flags().contains(UserSourceEditCapability.ADD_ROLE)) {
                view.add(new AddAction(view.newChildId(), "Config.Users.EditGroup.AddTitle") {
                    public ConfigPanel getPanel() {
                        return createAddPanel();
                    }
                });
            }
        }

        protected ConfigPanel createAddPanel() {
            // The add form opens with "New_Group" as the name to replace. Only newName reaches
            // addRole; the oldName argument is ignored.
            return new GroupEditForm(UserSourceEditPage.this, this,
                    "New_Group", getUserSource().getName(), RecordEditMode.ADD) {
                @Override
                protected void onGroupEdited(String oldName, String newName) {
                    UserSourceEditPage.this.onGroupAdded(newName);

                    // Notify the manager that this profile's users changed
                    IgnitionWebApp webApp = (IgnitionWebApp) Application.get();
                    webApp.getContext().getUserSourceManager().notifyUserAltered(profileId);
                }
            };
        }

        @Override
        public Pair<String, String> getMenuLocation() {
            return MENU_LOCATION;
        }
    }

}
