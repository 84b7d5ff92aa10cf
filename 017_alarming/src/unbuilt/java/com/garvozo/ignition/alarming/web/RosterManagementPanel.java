/*
 * Builds a Wicket configuration panel for editing the ordered member list of one roster. A
 * dropdown picks a user source, and that source's users are listed with contact icons. Each user's
 * move-right link, or the add-all link, appends entries to the in-memory selectedUsersList. Ajax
 * links then move entries up or down or remove them, and each change re-renders the roster
 * container and the empty-list hint. The list is seeded from the roster manager's stored roster at
 * construction. Save works only on the redundancy master: it hands the users, in list order, to
 * the roster manager and switches back to returnPanel.
 */
package com.garvozo.ignition.alarming.web;

import com.garvozo.ignition.alarming.AlarmNotificationGatewayHook;
import com.garvozo.ignition.alarming.roster.RosterRecord;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.cluster.ClusterNotMasterException;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.user.UserSourceEditPage;
import com.garvozo.ignition.gateway.web.components.user.WicketUICallback;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.models.RecordChoiceModel;
import com.garvozo.ignition.gateway.web.models.RecordChoiceRenderer;
import com.garvozo.ignition.gateway.web.models.RecordModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.OnChangeAjaxBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AbstractAjaxBehavior;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.StringResourceModel;
import org.apache.wicket.request.resource.PackageResourceReference;

public class RosterManagementPanel extends ConfigPanel {

    /**
     * Used both to build the manage link and to switch back to returnPanel after a save.
     */
    IConfigPage configPage;
    ConfigPanel returnPanel;

    //The model for the dropdown and which identifies the user source used for the roster.
    RecordModel<UserSourceProfileRecord> userSourceModel = new RecordModel<>(null);
    /**
     * Re-rendered whenever the dropdown changes, so the available-users list reloads for the new
     * source.
     */
    WebMarkupContainer availableContainer;
    ListView<User> availableUsersView;
    WebMarkupContainer selectedContainer;
    ListView<RosterEntry> selectedUsersView;
    /**
     * The working roster, where list position is the member order. It is only persisted by
     * saveChanges. A user may appear more than once, each time as its own entry with its own id.
     */
    List<RosterEntry> selectedUsersList = new ArrayList<>();
    AbstractAjaxBehavior sortUpdateBehavior;

    /**
     * Placeholder shown only while the roster list is empty, re-rendered with every roster change.
     */
    WebMarkupContainer moveHint;

    public RosterManagementPanel(IConfigPage configPage, ConfigPanel returnPanel, RosterRecord record) {
        this.configPage = configPage;
        this.returnPanel = returnPanel;
        // The record stays as the default model so getRecord can read the roster name at save time
        // and getTitleModel can substitute its properties.
        setDefaultModel(new RecordModel<>(record));

        setupUserSourceAndManageLink();
        setupAvailableUsersAndAddAllLink();
        // Runs before setupRosterView, but order is not critical here because the ListView wraps
        // the same list object.
        loadExistingRoster(record);
        setupMoveHint();
        setupRosterView();
        setupSaveLink();
    }

    private void setupUserSourceAndManageLink() {
        Link manageLink = createManageLink();
        add(manageLink);

        DropDownChoice<UserSourceProfileRecord> userSource = createUserSourceDropDown(manageLink);
        add(userSource);
    }

    private Link createManageLink() {
        // The intersection cast makes the lambda Serializable so Wicket can keep it with the page.
        // The handler reads userSourceModel at click time, not at build time.
        Link manageLink = configPage.createLink("manage", (IConfigPage.IConfigLinkHandler & Serializable) () -> {
            UserSourceProfileRecord userSource = userSourceModel.getObject();
            if (userSource != null) {
                return new UserSourceEditPage(userSource);
            }

            return null;
        });

        manageLink.setOutputMarkupId(true);
        // Starts disabled because userSourceModel starts with no record; the dropdown's Ajax
        // handler enables it once a source is picked.
        manageLink.setEnabled(false);
        manageLink.add(new AttributeModifier("title", new LenientResourceModel("alarm.Roster.Manage.ManageHint")));

        return manageLink;
    }

    private DropDownChoice<UserSourceProfileRecord> createUserSourceDropDown(Link manageLink) {
        // The dropdown writes the chosen record straight into userSourceModel, which
        // AlphaUserListModel and the manage link both read.
        DropDownChoice<UserSourceProfileRecord> userSource = new DropDownChoice<>("user-source", userSourceModel,
            new RecordChoiceModel<>(UserSourceProfileRecord.META, false), new RecordChoiceRenderer<>(UserSourceProfileRecord.META, ""));

        userSource.add(new OnChangeAjaxBehavior() {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // refresh the available users for the new source and enable the manage link
                target.add(availableContainer);
                UserSourceProfileRecord profileRec = userSourceModel.getObject();
                // Disabled again if the selection becomes null, so the manage link always tracks
                // whether a source is selected.
                manageLink.setEnabled(profileRec != null);
                target.add(manageLink);
            }
        });
        return userSource;
    }

    private void setupAvailableUsersAndAddAllLink() {
        // Setup the list of available users based on the selected user source.
        availableContainer = new WebMarkupContainer("available");
        availableContainer.setOutputMarkupId(true);

        // A single model instance is shared by the list view and the add-all link, so add-all
        // appends exactly the users currently shown.
        AlphaUserListModel userList = new AlphaUserListModel();
        availableUsersView = createAvailableUsersView(userList);

        availableContainer.add(availableUsersView);
        add(availableContainer);

        AjaxLink addAllLink = createAddAllLink(userList);
        add(addAllLink);
    }

    private ListView<User> createAvailableUsersView(AlphaUserListModel userList) {
        ListView<User> userView = new ListView<User>("available-users", userList) {
            {
                // Items are rebuilt on every render instead of reused, so switching sources shows
                // the new source's users.
                setReuseItems(false);
            }

            @Override
            protected void populateItem(final ListItem<User> item) {
                Label label = new Label("item", Model.of(getName(item.getModelObject())));
                item.add(label);

                AjaxLink moveRight = new AjaxLink("move-right") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        // Appends a new entry without removing the user from the available list,
                        // so clicking twice adds the user twice.
                        addUserToRoster(item.getModelObject());
                        refreshRosterView(target);
                    }
                };

                item.add(moveRight);
                addContactImages(item, item.getModelObject());
                item.setOutputMarkupId(true);
            }
        };
        userView.setOutputMarkupId(true);

        return userView;
    }

    /**
     * Each call wraps the user in a fresh RosterEntry with a new random UUID. Entries for the same
     * user therefore never compare equal.
     */
    private void addUserToRoster(User user) {
        RosterEntry newEntry = new RosterEntry(user);
        selectedUsersList.add(newEntry);
    }

    private AjaxLink createAddAllLink(AlphaUserListModel userList) {
        return new AjaxLink("add-all-link") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                // getObject loads the selected source's users, or returns an empty list when no
                // source is chosen, in which case nothing is added.
                for (User u : userList.getObject()) {
                    addUserToRoster(u);
                }

                refreshRosterView(target);
            }
        };
    }

    /**
     * If the roster already has members, show that list here.
     */
    private void loadExistingRoster(RosterRecord record) {
        // The stored roster, looked up by the record's name, becomes the initial entries in the
        // same order.
        Collection<User> rosterUsers = AlarmNotificationGatewayHook.get().getRosterManager().getRoster(record.getName());
        for (User user: rosterUsers) {
            addUserToRoster(user);
        }
    }

    /**
     * A helpful placeholder that describes the purpose of the widget when
     * the roster member list is empty.
     */
    private void setupMoveHint() {
        moveHint = new WebMarkupContainer("move-hint") {
            @Override
            public boolean isVisible() {
                // Evaluated at each render, so the hint appears or disappears as entries are added
                // or removed.
                return selectedUsersList.isEmpty();
            }
        };
        moveHint.setOutputMarkupId(true);
        // Emits a placeholder tag while the hint is hidden, so a later Ajax update has a DOM
        // element to replace when the hint becomes visible again.
        moveHint.setOutputMarkupPlaceholderTag(true);

        add(moveHint);
    }

    private void setupRosterView() {
        // Setup handling of moving users around the roster.
        selectedContainer = new WebMarkupContainer("selected");
        selectedContainer.setOutputMarkupId(true);

        selectedUsersView = createSelectedUsersView();

        selectedContainer.add(selectedUsersView);
        add(selectedContainer);
    }

    private ListView<RosterEntry> createSelectedUsersView() {
        // The ListView wraps selectedUsersList directly, so swaps and removals show up on the next
        // render of selectedContainer.
        ListView<RosterEntry> selectedUsers = new ListView<RosterEntry>("roster-list", selectedUsersList) {
            @Override
            protected void populateItem(final ListItem<RosterEntry> item) {
                RosterEntry entry = item.getModelObject();

                item.add(new Label("username", Model.of(getName(entry.getUser()))));

                AjaxLink moveUp = new AjaxLink("move-up") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        // The entry is read from the item at click time, and swapWithPreviousUser
                        // finds its current position by id.
                        swapWithPreviousUser(item.getModelObject());
                        refreshRosterView(target);
                    }
                };
                AjaxLink moveDown = new AjaxLink("move-down") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        swapWithNextUser(item.getModelObject());
                        refreshRosterView(target);
                    }
                };
                AjaxLink remove = new AjaxLink("remove") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        deleteUser(item.getModelObject());
                        refreshRosterView(target);
                    }

                };
                item.add(moveUp);
                item.add(moveDown);
                item.add(remove);
                // Icons are built from the entry's user, using the same lookup as the available
                // list.
                addContactImages(item, item.getModelObject().getUser());

                // The markup id is the entry's unique id.
                item.setMarkupId(entry.getId().toString());
                item.setOutputMarkupId(true);
            }
        };
        selectedUsers.setOutputMarkupId(true);

        return selectedUsers;
    }

    private void swapWithPreviousUser(RosterEntry entryToMove) {
        // indexOf matches by RosterEntry.equals, meaning by id. For example, an entry at index 2
        // trades places with index 1, while an entry already at index 0 is left as is.
        int currentIndex = selectedUsersList.indexOf(entryToMove);
        boolean notFirstElement = (currentIndex != 0);

        if (notFirstElement) {
            RosterEntry previousEntry = selectedUsersList.get(currentIndex - 1);
            selectedUsersList.set(currentIndex - 1, entryToMove);
            selectedUsersList.set(currentIndex, previousEntry);
        }
    }

    // Same as above but moves the entry down one element
    private void swapWithNextUser(RosterEntry entryToMove) {
        int currentIndex = selectedUsersList.indexOf(entryToMove);
        // For example, with three entries the one at index 1 swaps with index 2, while the entry
        // at index 2 is already last and stays put.
        boolean notLastElement = (currentIndex != selectedUsersList.size() - 1);

        if (notLastElement) {
            RosterEntry nextEntry = selectedUsersList.get(currentIndex + 1);
            selectedUsersList.set(currentIndex + 1, entryToMove);
            selectedUsersList.set(currentIndex, nextEntry);
        }
    }

    private void deleteUser(RosterEntry entryToDelete) {
        // remove also uses id equality, so only this entry goes, not other entries for the same
        // user.
        selectedUsersList.remove(entryToDelete);
    }

    private void setupSaveLink() {
        // Setup save link. The roster is saved through the roster manager.
        add(new Link("save") {
            {
                setOutputMarkupId(true);
            }

            @Override
            public void onClick() {
                try {
                    // When this gateway is not the redundancy master, the exception skips
                    // saveChanges. The message is shown and the panel stays open with its unsaved
                    // list.
                    checkClusterStatus(((IgnitionWebApp) Application.get()).getContext());
                    saveChanges();
                } catch (ClusterNotMasterException e) {
                    error(e.getMessage());
                }
            }
        });
    }

    private void saveChanges() {
        RosterRecord record = getRecord();

        // Users are unwrapped in list order, so the roster manager receives the order built on
        // screen.
        List<User> users = new ArrayList<>(selectedUsersList.size());
        for (RosterEntry entry : selectedUsersList) {
            users.add(entry.getUser());
        }

        UICallback ui = new WicketUICallback(this);
        // The roster is identified only by the record's name.
        AlarmNotificationGatewayHook.get().getRosterManager().editRoster(record.getName(), users, ui);

        // Runs after editRoster returns, switching the page back to the panel this one was opened
        // from.
        configPage.setConfigPanel(returnPanel);
    }

    private RosterRecord getRecord() {
        return (RosterRecord) getDefaultModelObject();
    }

    private void refreshRosterView(AjaxRequestTarget target) {
        target.add(selectedContainer);
        target.add(moveHint);
    }

    /**
     * A null user shows as the text "null". The full name is used only when both first and last
     * names are non-blank. For example, first "Ann" with a blank last name falls back to the
     * username.
     */
    private static String getName(User u) {
        if (u == null) {
            return "null";
        } else {
            String first = u.get(User.FirstName);
            String last = u.get(User.LastName);
            if (StringUtils.isNotBlank(first) && StringUtils.isNotBlank(last)) {
                return String.format("%s %s", u.get(User.FirstName), u.get(User.LastName));
            } else {
                return u.get(User.Username);
            }
        }
    }

    private void addContactImages(WebMarkupContainer item, User user) {
        RepeatingView repeater = new RepeatingView("contact-icon");

        // One icon is added per registered contact type for which the user has at least one value.
        // The image file is named after the contact type plus "_icon.png", resolved relative to
        // this class's package.
        Collection<ContactType> contactTypes = AlarmNotificationGatewayHook.get().getGatewayContext().getUserSourceManager().getRegisteredContactTypes();
        for (ContactType type : contactTypes) {
            String info = findContactInfo(user, type);
            if (info != null) {
                PackageResourceReference ref = new PackageResourceReference(RosterManagementPanel.class, type.getContactType() + "_icon.png");
                Image img = new Image(repeater.newChildId(), ref);
                // The tooltip pairs the type's localized display name with all of the user's
                // values for that type.
                img.add(AttributeModifier.replace("title", type.getDisplayName().toString(getLocale()) + ": " + info));
                repeater.add(img);
            }
        }
        item.add(repeater);
    }

    /**
     * Collects every contact value whose type matches. For example, two values "a" and "b" give
     * "a, b". It returns null when there are none or when the user has no contact info, and the
     * caller then skips the icon.
     */
    private String findContactInfo(User user, ContactType contactType) {
        List<String> values = new ArrayList<>();
        if (user.getContactInfo() != null) {
            for (ContactInfo ci : user.getContactInfo()) {
                if (ci.getContactType().equals(contactType.getContactType())) {
                    values.add(ci.getValue());
                }
            }
        }
        return (values.isEmpty() ? null : StringUtils.join(values, ", "));
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // Uses the same menu location as the roster table.
        return RosterTable.MENU_LOCATION;
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
        // Adds the jQuery UI stylesheet obtained from the gateway's web resource manager to the
        // page head.
        response.render(CssHeaderItem.forReference(context.getWebResourceManager().getJQueryUiCssReference()));
    }

    public IModel<String> getTitleModel() {
        // Passing the default model lets the resource string substitute properties of the roster
        // record.
        return new StringResourceModel("alarm.Roster.Manage.Title", this, getDefaultModel());
    }

    @Override
    protected String getTipLabelKey() {
        return "alarm.Roster.Manage.Tip";
    }

    /**
     * Loads the users of the source selected in userSourceModel, in the order the profile returns
     * them. The result is cached for one request and discarded on detach.
     */
    private class AlphaUserListModel extends LoadableDetachableModel<List<User>> {

        @Override
        protected List<User> load() {

            GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
            UserSourceProfileRecord record = userSourceModel.getObject();

            if (record == null)     // happens at init time
                return Collections.emptyList();

            UserSourceProfile profile = context.getUserSourceManager().getProfile(record.getId());

            try {
                // Copied into a new list. Any failure while fetching users is reported through the
                // panel's error feedback and yields an empty list.
                List<User> list = new ArrayList<>(profile.getUsers());
                return list;

            }
            catch (Exception ex) {
                error(ex.getMessage());
                return Collections.emptyList();
            }
        }
    }

    // A roster member with its own unique id
    private static class RosterEntry implements Serializable {
        /**
         * Identity of the entry, used by equals and as the row's markup id.
         */
        private final UUID id;
        private final User user;

        public RosterEntry(User user) {
            this.user = user;
            this.id = UUID.randomUUID();
        }

        public User getUser() {
            return user;
        }

        public UUID getId() {
            return id;
        }

        @Override
        public boolean equals(Object obj) {
            // Two entries are equal only when their ids match, regardless of which user they hold.
            return (obj instanceof RosterEntry && ((RosterEntry) obj).id.equals(id));
        }

        @Override
        public String toString() {
            return String.format("RosterEntry[user=\"%s\", id=%s]", getName(user), id);
        }
    }

    /**
     * Throws with the localized NonMasterEdit message when this gateway is not the redundancy
     * master.
     */
    private void checkClusterStatus(GatewayContext context)
        throws ClusterNotMasterException {
        if (!context.getRedundancyManager().isMaster()) {
            throw new ClusterNotMasterException(
                BundleUtil.i18n("NonMasterEdit"));
        }
    }

}
