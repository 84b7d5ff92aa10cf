/*
 * Builds a gateway configuration panel with two tabs that list the users and the roles of one user
 * source profile. Per-row edit and delete actions and a table-level add action appear only when
 * the profile's edit flags include the matching capability. The profile is reached through a
 * detachable model keyed by id, so each getUserSource call reads it from the gateway's user source
 * manager. Forms and confirmation tasks call back into the page's on* methods, which forward the
 * change to the profile with a WicketUICallback bound to this page, and then notify the manager
 * that this profile's users were altered. Exceptions from the profile are caught and shown as
 * error messages, not rethrown.
 */
package com.garvozo.ignition.gateway.web.components.user;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.TabbedConfigPanel;
import com.garvozo.ignition.gateway.web.components.actions.ActionTable;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.StringResourceModel;

public class UserSourceEditPage extends TabbedConfigPanel {

    /**
     * The page and both tables return this same array from getMenuPath, so all three report one
     * menu path.
     */
    public static String[] PATH = new String[]{"security", "auth"};
    /**
     * Kept as a plain long so the delete tasks and form callbacks can pass it to notifyUserAltered
     * without loading the profile again.
     */
    protected long profileId;


    public UserSourceEditPage(UserSourceProfileRecord record) {
        profileId = record.getId();
        // The model holds only the id, and getUserSource, flags and the title all read the profile
        // through it.
        setDefaultModel(new UserSourceProfileModel(record.getId()));

        // Each tab builds its table only when getPanel is called with the component id it should
        // use.
        addTab(new AbstractNamedTab("Users", "Config.Authentication.Manage.UserTab.Title") {

            public Panel getPanel(String id) {
                return new UserActionTable(id);
            }
        });
        addTab(new AbstractNamedTab("Roles", "Config.Authentication.Manage.RolesTab.Title") {

            public Panel getPanel(String id) {
                return new GroupActionTable(id);
            }
        });
    }

    protected class UserActionTable extends ActionTable<User> {

        /**
         * Sorted role names, shared by the add and edit user forms. As a LoadableDetachableModel
         * it loads once and drops the list on detach. If loading fails, the error goes to the
         * session and an empty list is returned, so the forms still render with no roles to offer.
         */
        protected IModel<List<String>> roleModel = new LoadableDetachableModel<List<String>>() {

            protected List<String> load() {
                try {
                    // Copying into a new list means the sort never reorders the collection the
                    // profile returned.
                    List<String> roles = new ArrayList<String>(getUserSource().getRoles());
                    Collections.sort(roles, TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER);
                    return roles;
                } catch (Exception ex) {
                    SRSession.get().error(ex);
                    return Collections.emptyList();
                }
            }


        };

        public UserActionTable(String id) {
            super(UserSourceEditPage.this, id, null);

            IField<User> username = new IField<User>() {

                public Object getFieldValue(User user) {
                    return user.get(User.Username);
                }


                public String getHeaderKey() {
                    return "Config.Users.Username";
                }
            };

            IField<User> name = new IField<User>() {

                public Object getFieldValue(User user) {
                    // Null name parts become empty strings, so first name "Ann" with no last name
                    // shows as "Ann " with a trailing space, and a user with neither shows a
                    // single space.
                    return StringUtils.defaultString((String) user.get(User.FirstName), "") + " " +
                           StringUtils.defaultString((String) user.get(User.LastName), "");
                }


                public String getHeaderKey() {
                    return "Config.Users.Name";
                }
            };

            IField<User> roles = new IField<User>() {

                public Object getFieldValue(User user) {
                    Collection<String> roles = user.getRoles();
                    String rolesString = StringUtils.join(roles, ", ");
                    // Joining a null collection gives null, and abbreviate passes null through. A
                    // longer join is cut to 200 characters including the ellipsis, so a
                    // 250-character string becomes its first 197 characters plus "...".
                    rolesString = StringUtils.abbreviate(rolesString, 200);
                    return rolesString;
                }


                public String getHeaderKey() {
                    return "Config.Users.Roles";
                }
            };

            IField<User> contactInfo = new IField<User>() {

                public Object getFieldValue(User user) {
                    List<ContactInfo> info = user.getContactInfo();
                    // Each ContactInfo is rendered by its toString before joining, and the result
                    // is capped at 200 characters in the same way as the roles column.
                    String contactInfo = StringUtils.join(info, ", ");
                    contactInfo = StringUtils.abbreviate(contactInfo, 200);
                    return contactInfo;
                }


                public String getHeaderKey() {
                    return "Config.Users.Edit.ContactInfo";
                }
            };

            IField<User> schedule = new IField<User>() {

                public Object getFieldValue(User user) {
                    return user.get(User.Schedule);
                }


                public String getHeaderKey() {
                    return "Config.Users.Schedule";
                }
            };

            initComponents(username, name, roles, contactInfo, schedule);

        }

        @Override
        protected List<User> getItems() {
            try {
                // The user list is copied and then sorted by username, ignoring case and handling
                // nulls. On failure the error is attached to this table, not to the session as in
                // roleModel, and the table shows no rows.
                List<User> users = new ArrayList<User>(getUserSource().getUsers());
                Collections.sort(users, new UserComparator());
                return users;
            } catch (Exception e) {
                error(e.toString());
                return Collections.emptyList();
            }
        }

        @Override
        protected void addInstanceActions(RepeatingView view, final User user) {
            // Any one of the three edit capabilities is enough to offer the edit action. Each
            // flags() call reloads the flag set through the profile model.
            if (flags().contains(UserSourceEditCapability.EDIT_USERNAME) ||
                flags().contains(UserSourceEditCapability.EDIT_PASSWORD) ||
                flags().contains(UserSourceEditCapability.EDIT_USER_META)) {
                view.add(new EditAction(view.newChildId()) {

                    @Override
                    public ConfigPanel getPanel() {
                        return createEditPanel(user, flags());
                    }
                });
            }
            if (flags().contains(UserSourceEditCapability.DELETE_USER)) {
                view.add(new DeleteAction(view.newChildId()) {

                    @Override
                    public ConfigPanel getPanel() {
                        IConfirmedTask deleteTask = new IConfirmedTask() {

                            public Class<? extends Page> execute(Component owner) throws Exception {
                                // onUserDeleted catches its own exceptions, so the manager is
                                // notified even when removeUser failed.
                                onUserDeleted(user);
                                ((GatewayContext) Application.get()).getUserSourceManager().notifyUserAltered(profileId);
                                return null;
                            }
                        };
                        // The confirmation text resource receives the username as its only
                        // argument.
                        return new ConfirmationPanel(UserSourceEditPage.this, UserActionTable.this, deleteTask, new LenientResourceModel("words.confirm"),
                                new StringResourceModel("Config.Users.ConfirmDeleteUser", null, new Object[]{
                                        user.get(User.Username)
                                })
                        );
                    }
                });
            }
        }

        protected ConfigPanel createEditPanel(User user, Set<UserSourceEditCapability> flags) {
            // The edit form's callback sends the edited user through the page's alterUser wrapper
            // and then tells the manager that this profile's users changed.
            return new UserEditForm(UserSourceEditPage.this, this, user, RecordEditMode.EDIT, roleModel) {

                protected void onUserEdited(User user) {
                    UserSourceEditPage.this.onUserEdited(user);
                    ((GatewayContext) Application.get()).getUserSourceManager().notifyUserAltered(profileId);
                }
            };
        }

        protected void addActions(RepeatingView view) {
            if (flags().contains(UserSourceEditCapability.ADD_USER)) {
                view.add(new AddAction(view.newChildId(), "Config.Users.AddUser") {

                    @Override
                    public ConfigPanel getPanel() {
                        return createAddPanel();
                    }
                });
            }
        }

        protected ConfigPanel createAddPanel() {
            // The new user starts bound to this profile's name, with null as the second argument
            // and two empty lists. On submit, the ADD-mode form's callback passes it to addUser.
            User freshUser = new BasicUser(getUserSource().getName(), null, new ArrayList(), new ArrayList());
            return new UserEditForm(UserSourceEditPage.this, this, freshUser, RecordEditMode.ADD, roleModel) {

                protected void onUserEdited(User user) {
                    UserSourceEditPage.this.onUserAdded(user);
                    ((GatewayContext) Application.get()).getUserSourceManager().notifyUserAltered(profileId);
                }
            };
        }

        public String[] getMenuPath() {
            return PATH;
        }
    }

    /**
     * The callback is bound to this page, so warnings, errors and info from alterUser appear as
     * feedback here. Any exception goes to the session's error feedback instead.
     */
    protected void onUserEdited(User user) {
        try {
            getUserSource().alterUser(user, new WicketUICallback(this));
        } catch (Exception e) {
            SRSession.get().error(e);
        }
    }

    protected void onUserAdded(User user) {
        try {
            getUserSource().addUser(user, new WicketUICallback(this));
        } catch (Exception e) {
            SRSession.get().error(e);
        }
    }

    protected void onUserDeleted(User user) {
        try {
            getUserSource().removeUser(user, new WicketUICallback(this));
        } catch (Exception e) {
            SRSession.get().error(e);
        }
    }

    /**
     * Renames the role from oldName to newName. Failures are reported to the session like the
     * other profile calls.
     */
    protected void onGroupEdited(String oldName, String newName) {
        try {
            getUserSource().renameRole(oldName, newName, new WicketUICallback(this));
        } catch (Exception e) {
            SRSession.get().error(e);
        }
    }

    protected void onGroupAdded(String newName) {
        try {
            getUserSource().addRole(newName, new WicketUICallback(this));
        } catch (Exception e) {
            SRSession.get().error(e);
        }
    }

    protected void onGroupDeleted(String group) {
        try {
            getUserSource().removeRole(group, new WicketUICallback(this));
        } catch (Exception e) {
            SRSession.get().error(e);
        }
    }

    /**
     * Rows are plain role names, sorted in the same null-safe, case-insensitive order as
     * roleModel. Load errors are attached to this table.
     */
    protected class GroupActionTable extends ActionTable<String> {

        public GroupActionTable(String id) {
            super(UserSourceEditPage.this, id, null);

            IField<String> roleName = new IField<String>() {

                public Object getFieldValue(String item) {
                    // The role name is used as the whole row value.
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
                List<String> roles = new ArrayList<String>(getUserSource().getRoles());
                Collections.sort(roles, TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER);
                return roles;
            } catch (Exception ex) {
                error(ex.toString());
                return Collections.emptyList();
            }
        }

        protected void addInstanceActions(RepeatingView view, final String group) {
            // Renaming is the only edit on a role, so the edit action depends on RENAME_ROLE
            // alone.
            if (UserSourceEditPage.this.flags().contains(UserSourceEditCapability.RENAME_ROLE)) {
                view.add(new EditAction(view.newChildId()) {

                    public ConfigPanel getPanel() {
                        return createEditPanel(group);
                    }
                });

            }
            if (UserSourceEditPage.this.flags().contains(UserSourceEditCapability.DELETE_ROLE)) {
                view.add(new DeleteAction(view.newChildId()) {

                    public ConfigPanel getPanel() {
                        IConfirmedTask deleteTask = new IConfirmedTask() {

                            public Class<? extends Page> execute(Component owner) throws Exception {
                                // onGroupDeleted catches its own exceptions, so the manager is
                                // notified whether or not removeRole succeeded.
                                onGroupDeleted(group);
                                ((GatewayContext) Application.get()).getUserSourceManager().notifyUserAltered(profileId);
                                return null;
                            }
                        };
                        return new ConfirmationPanel(UserSourceEditPage.this, GroupActionTable.this, deleteTask,
                                new LenientResourceModel("words.confirm"),
                                new StringResourceModel("Config.Users.ConfirmDeleteGroup", null, new Object[]{
                                        group
                                }));
                    }
                });
            }
        }

        protected ConfigPanel createEditPanel(String group) {
            // The form receives both the current role name and the profile name. Its callback
            // hands the old and new names to renameRole through the page.
            return new GroupEditForm(UserSourceEditPage.this, this, group, getUserSource().getName(), RecordEditMode.EDIT) {

                protected void onGroupEdited(String oldName, String newName) {
                    UserSourceEditPage.this.onGroupEdited(oldName, newName);
                    ((GatewayContext) Application.get()).getUserSourceManager().notifyUserAltered(profileId);
                }
            };
        }

        protected void addActions(RepeatingView view) {
            if (UserSourceEditPage.this.flags().contains(UserSourceEditCapability.ADD_ROLE)) {
                view.add(new AddAction(view.newChildId(), "Config.Users.EditGroup.AddTitle") {

                    public ConfigPanel getPanel() {
                        return createAddPanel();
                    }
                });
            }
        }

        protected ConfigPanel createAddPanel() {
            // "New_Group" is the starting name in add mode. The callback passes only newName to
            // addRole and ignores oldName.
            return new GroupEditForm(UserSourceEditPage.this, this, "New_Group", getUserSource().getName(), RecordEditMode.ADD) {

                protected void onGroupEdited(String oldName, String newName) {
                    UserSourceEditPage.this.onGroupAdded(newName);
                    ((GatewayContext) Application.get()).getUserSourceManager().notifyUserAltered(profileId);
                }
            };
        }

        public String[] getMenuPath() {
            return PATH;
        }
    }

    @Override
    public IModel<String> getTitleModel() {
        // The profile model is given to the resource model, so the title text can substitute
        // properties of the current profile.
        return new StringResourceModel("Config.Authentication.Manage.PanelTitle", this, getDefaultModel());
    }

    public UserSourceProfile getUserSource() {
        return (UserSourceProfile) getDefaultModelObject();
    }

    public Set<UserSourceEditCapability> flags() {
        // The flags are read from the profile on every call, not cached, so the actions follow
        // whatever the current profile reports.
        return getUserSource().getEditFlags();
    }

    public String[] getMenuPath() {
        return PATH;
    }

    /**
     * Holds only the profile id. load casts the running Wicket application to GatewayContext and
     * asks its user source manager for the profile with that id.
     */
    public static class UserSourceProfileModel extends LoadableDetachableModel<UserSourceProfile> {

        long profileId;

        public UserSourceProfileModel(long profileId) {
            this.profileId = profileId;
        }

        public UserSourceProfile load() {
            GatewayContext context = (GatewayContext) Application.get();
            return context.getUserSourceManager().getProfile(profileId);
        }
    }

    /**
     * Orders users by username using the shared null-safe, case-insensitive order, so "bob" sorts
     * before "Carl".
     */
    public static class UserComparator implements Comparator<User>, Serializable {

        public int compare(User o1, User o2) {
            String u1 = (String) o1.get(User.Username);
            String u2 = (String) o2.get(User.Username);
            return TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(u1, u2);
        }
    }


}
