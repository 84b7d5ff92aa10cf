/*
 * Edits one user's properties, groups, password and contact entries in a Wicket config panel, then
 * passes the finished user to a subclass through onUserEdited. The constructor stores a working
 * copy of the user in userModel, and every field model reads and writes that copy rather than the
 * caller's object. Group and contact-list changes swap in a freshly built BasicUser, so models
 * must call userModel.getObject() each time instead of holding a reference. State for the inline
 * add-contact form lives in addContactInfo, newContactType and newContactValue, and onSubmit also
 * reads it. The user source profile's editFlags decide whether the username field is enabled and
 * whether the password controls appear.
 */
package com.garvozo.ignition.gateway.web.components.user;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.CategorizedProperty;
import com.garvozo.ignition.common.i18n.LocaleWrapper;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.util.UniqueStringValidator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.OnChangeAjaxBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.ajax.markup.html.AjaxEditableLabel;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBoxMultipleChoice;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.form.validation.EqualPasswordInputValidator;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.StringResourceModel;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.validation.validator.PatternValidator;

public abstract class UserEditForm extends ConfigPanel {

    /**
     * Used by UniqueUsernameValidator to log a failed uniqueness lookup.
     */
    static Logger log = Logger.getLogger(UserEditForm.class);

    protected IConfigPage configPage;
    protected ConfigPanel destinationPanel;
    protected RecordEditMode mode = RecordEditMode.EDIT;

    /**
     * Read before any editing, so the edit title keeps showing the name as it was even after the
     * username field changes.
     */
    protected String originalUsername;	// used for generating page title

    protected IModel<User> userModel;

    /**
     * Bound by name through PropertyModel(this, "alterPassword"), so renaming this field breaks
     * the checkbox binding at runtime rather than at compile time.
     */
    public boolean alterPassword = false;
    /**
     * Bound by name to password1; it is written into the user only when alterPassword is true at
     * submit.
     */
    public String password = "";
    protected PasswordTextField password1;
    protected PasswordTextField password2;

    /**
     * Supplies the choices for the groups checkbox list; the selected entries come from the user's
     * roles.
     */
    protected IModel<List<String>> groupModel;

    /**
     * True while the add-contact form is open; it drives which of the add form, the add link and
     * the no-rows placeholder are visible.
     */
    protected boolean addContactInfo = false;
    /**
     * Inputs of the add-contact form, reset each time the add link opens it.
     */
    Model<ContactType> newContactType = Model.of((ContactType)null);
    Model<String> newContactValue = Model.of("");
    
    /**
     * Capabilities of the user's source profile, read once in the constructor.
     */
    Set<UserSourceEditCapability> editFlags;

    public UserEditForm(IConfigPage configPage, ConfigPanel destinationPanel, User user, RecordEditMode mode,
            IModel<List<String>> groupModel) {

        this.configPage = configPage;
        this.destinationPanel = destinationPanel;
        this.mode = mode;

        originalUsername = (String) user.get(User.Username);

        GatewayContext context = (GatewayContext) getApplication();
        // Profile lookup by the user's profile name; its edit flags are captured here and not
        // re-read for the life of this panel.
        UserSourceProfile profile = context.getUserSourceManager().getProfile(user.getProfileName());
        
        editFlags = profile.getEditFlags();

        // Make a copy of the user object, then apply the user's values to it.
        User copy = new BasicUser(user.getProfileName(), user.getId(), new ArrayList(user.getRoles())).
                setContactInfo(new ArrayList<ContactInfo>(user.getContactInfo())).
                setScheduleAdjustments(user.getScheduleAdjustments());
        // Called after the constructor chain sets roles, contact info and schedule adjustments;
        // every rebuild of the user in this class repeats this build-then-merge order.
        copy.merge(user);

        // All field models go through this model, so edits land on the copy and the caller's user
        // stays as it was until onUserEdited.
        userModel = Model.of((Serializable) copy);
        setDefaultModel(userModel);

        this.groupModel = groupModel;

        // In ADD mode the checkbox is hidden, so password fields must start enabled for a new user
        // to get a password.
        if (mode == RecordEditMode.ADD) {
            alterPassword = true;
        }

        initComponents();
    }

    protected User getUser() {
        return (User) getDefaultModelObject();
    }

    public IModel<String> getTitleModel() {
        if (mode == RecordEditMode.ADD) {
            return new LenientResourceModel("Config.Users.AddUser");
        }

        // The original username fills the title's parameter.
        return new StringResourceModel("Config.Users.Edit.EditTitle", null, new Object[] { originalUsername });
    }

    @Override
    public String[] getMenuPath() {
        return destinationPanel.getMenuPath();
    }

    /**
     * Decides whether the password checkbox and password1 are visible and whether the equality
     * validator is added.
     */
    public boolean allowAlterPassword() {
    	return editFlags.contains(UserSourceEditCapability.EDIT_PASSWORD);
    }

    private class UniqueUsernameValidator extends UniqueStringValidator {
        public UniqueUsernameValidator() {
            // Passes the mode and the username held by the copy at construction to the base
            // validator.
            super(mode, (String) getUser().get(User.Username));
        }

        @Override
        protected boolean isUnique(GatewayContext context, String valueToTest) {

            // Scans every user of the profile with a case-insensitive match, so "Admin" clashes
            // with "admin".
            UserSourceProfile profile =
                    context.getUserSourceManager().getProfile(getUser().getProfileName());

            try {
                for(User u : profile.getUsers()) {
                    if (StringUtils.equalsIgnoreCase((String) u.get(User.Username), valueToTest)) {
                    	return false;
                    }
                }
                
                return true;
            }
            catch(Exception e) {
                // A failed lookup counts as unique: the save is not blocked, only a warning is
                // logged.
                log.warn("Unable to check for uniqueness of username.", e);
                return true;
            }
        }
        
        @Override
        protected boolean isEnabled() {
        	// Matches the username field's enabled state, so the check does not apply when
        	// usernames can't be edited.
        	return editFlags.contains(UserSourceEditCapability.EDIT_USERNAME);
        }
    }

    protected void initComponents() {

        Form form = new Form("form") {
            // Submit and error are forwarded to this panel's own methods so subclasses can
            // override them.
            protected void onSubmit() {
                UserEditForm.this.onSubmit();
            }

            @Override
            protected void onError() {
                UserEditForm.this.onError();
            }
        };
        
        // Username
        TextField<String> username = new TextField<String>("username", new UserPropertyModel<String>(userModel, User.Username));
        // Required, must match User.USERNAME_PATTERN and must not clash with another user in the
        // same profile.
        username.setRequired(true);
        username.add(new PatternValidator(User.USERNAME_PATTERN));
        username.add(new UniqueUsernameValidator());
        username.setEnabled(editFlags.contains(UserSourceEditCapability.EDIT_USERNAME));
        form.add(username);
        
        // First name
        TextField<String> first = new TextField<String>("firstname", new UserPropertyModel<String>(userModel, User.FirstName));
        form.add(first);
        
        // Last name
        TextField<String> last = new TextField<String>("lastname", new UserPropertyModel<String>(userModel, User.LastName));
        form.add(last);
        
        // Notes
        TextArea<String> notes = new TextArea<String>("notes", new UserPropertyModel<String>(userModel, User.Notes));
        form.add(notes);
        
        // Schedule
        DropDownChoice<String> schedule = new DropDownChoice<String>("schedule",
                new UserPropertyModel<String>(userModel, User.Schedule), new ScheduleModel());
        // Schedule names are reloaded by ScheduleModel on each request.
        form.add(schedule);

        // Language preference
        DropDownChoice<LocaleWrapper> language = new DropDownChoice<LocaleWrapper>("language",
                new UserLocaleModel(userModel), new LanguageModel());
        // UserLocaleModel converts between the stored language code and the LocaleWrapper the
        // drop-down expects.
        form.add(language);
        
        // Change password checkbox - for editing
        AjaxCheckBox check = new AjaxCheckBox("password-chk", new PropertyModel(this, "alterPassword")) {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // Ajax toggle: both fields follow the checkbox and are repainted, which needs the
                // markup ids set below.
                password1.setEnabled(alterPassword);
                password2.setEnabled(alterPassword);

                target.add(password1);
                target.add(password2);
            }

            @Override
            public boolean isVisible() {
                // Only editing needs the toggle; ADD mode already has the password enabled.
                return (mode == RecordEditMode.EDIT) && allowAlterPassword();
            }
        };
        form.add(check);
        
        // Change password fields
        password1 = new PasswordTextField("password1", new PropertyModel(this, "password")) {
            public boolean isVisible() {
                // Hides only password1; password2 has no visibility override.
                return allowAlterPassword();
            }
            
            @Override
            protected boolean shouldTrimInput() {
            	// Leading and trailing spaces stay part of the password.
            	return false;
            }
        };
        
        // Its throwaway model is never stored; it exists only for the equality check against
        // password1.
        password2 = new PasswordTextField("password2", new Model("")) {
            @Override
            protected boolean shouldTrimInput() {
            	return false;
            }
        };

        // Required so the checkbox's target.add calls can repaint these fields.
        password1.setOutputMarkupId(true);
        password2.setOutputMarkupId(true);

        // In EDIT mode both start disabled until the checkbox is ticked.
        password1.setEnabled(alterPassword);
        password2.setEnabled(alterPassword);

        if(allowAlterPassword()) {
            // On submit, the form fails unless both password inputs are equal.
            form.add(new EqualPasswordInputValidator(password1, password2));
        }
        else {
            password1.setRequired(false);
            password2.setRequired(false);
        }

        form.add(password1);
        form.add(password2);
        
        // Groups
        IModel<Collection<String>> selectedGroupModel = new IModel<Collection<String>>() {
            
            public void detach() {
            }

            public Collection<String> getObject() {
                // Always reads the current copy, since other code replaces it.
                return userModel.getObject().getRoles();
            }

            public void setObject(Collection<String> newGroups) {
                
                User user = userModel.getObject();
                // Roles are set only through the BasicUser constructor here, so a new user is
                // built with the chosen groups, keeping the contact info and schedule adjustments,
                // then merged and swapped into userModel.
                User copy = new BasicUser(user.getProfileName(), user.getId(), newGroups).
                        setContactInfo(user.getContactInfo()).
                        setScheduleAdjustments(user.getScheduleAdjustments());
                copy.merge(user);
                userModel.setObject(copy);
            }
        };
        
        CheckBoxMultipleChoice groups =
                new CheckBoxMultipleChoice("groups", selectedGroupModel, groupModel);
        form.add(groups);
        
        // Contact info collection
        setupContactInfo(form);
        
        // Custom / pluggable properties
        WebMarkupContainer extendedPropsContainer = new WebMarkupContainer("extended-table") {
            @Override
            public boolean isVisible() {
                GatewayContext context = (GatewayContext) getApplication();
                // The extended-property table is hidden when no user properties are registered.
                if(context.getUserSourceManager().getRegisteredUserProperties().isEmpty()) {
                    return false;
                }
                return true;
            }
        };
        
        ListView extendedProps = new ListView<CategorizedProperty<?>>("properties",
                new ExtendedPropertyListModel()) {
            @Override
            protected void populateItem(ListItem<CategorizedProperty<?>> item) {
                CategorizedProperty<?> prop = item.getModelObject();
                
                // The label text is the property's localized display name.
                item.add(new Label("propertyName", new LocalizedStringModel(prop.getDisplayName())));

                // Each registered property gets a plain text field writing straight into the copy
                // via UserPropertyModel.
                item.add(new TextField("propertyEditor", new UserPropertyModel(userModel, prop)));
            }
        };
        extendedPropsContainer.add(extendedProps);
        form.add(extendedPropsContainer);

        // Back button
        form.add(new Link("back-button") {
            public void onClick() {
                // Leaves without calling onUserEdited, so the edited copy is dropped.
                configPage.setConfigPanel(destinationPanel);
            }
        });

        // Submit button
        IModel<String> submitText;

        if (mode == RecordEditMode.EDIT) {
            // The submit label depends on the mode.
            submitText = new LenientResourceModel("Config.Users.Edit.EditUserSubmit");
        }
        else {
            submitText = new LenientResourceModel("Config.Users.Edit.AddUserSubmit");
        }

        Button submit = new Button("submit-button", submitText);

        form.add(submit);
        add(form);
    }

    // The user model holds the language code as a string, but the interface expects
    // LocaleWrapper. So, we just use a transient object which
    // gets initialized from the user model's object.
    private static class UserLocaleModel implements IModel<LocaleWrapper> {

        private IModel<User> subModel;
        /**
         * Transient cache: detach clears it, and it is rebuilt from the user's language code on
         * the next read.
         */
        private transient LocaleWrapper object;

        public UserLocaleModel(IModel<User> subModel) {
            this.subModel = subModel;
        }

        public void detach() {
            object = null;
        }

        public LocaleWrapper getObject() {
            if (object == null) {
                // getOrDefault supplies a value when the user has no language set.
                String langCode = subModel.getObject().getOrDefault(User.Language);
                object = new LocaleWrapper(langCode);
            }
            return object;
        }

        public void setObject(LocaleWrapper locale) {
            object = locale;
            // Stores only the code in the user; the wrapper is kept to avoid re-converting.
            subModel.getObject().set(User.Language, locale.getLangCode());
        }
    }

    /**
     * Registered properties are reloaded each request and sorted by display name, giving the rows
     * a fixed order whatever the set's iteration order.
     */
    public static class ExtendedPropertyListModel extends LoadableDetachableModel<List<CategorizedProperty<?>>> {
        @SuppressWarnings({"unchecked"})
        @Override
        protected List<CategorizedProperty<?>> load() {
            GatewayContext context = (GatewayContext) Application.get();

            Set<CategorizedProperty<?>> set = context.getUserSourceManager().getRegisteredUserProperties();
            List<CategorizedProperty<?>> list = new ArrayList(set);

            Collections.sort(list, new Comparator<CategorizedProperty<?>>() {
                public int compare(CategorizedProperty<?> o1, CategorizedProperty<?> o2) {
                    return o1.getDisplayName().compareTo(o2.getDisplayName());
                }
            });

            return list;
        }
    }

    private void setupContactInfo(Form form) {
        final WebMarkupContainer ciRows = new WebMarkupContainer("contact-info-rows");
        // Both containers need markup ids because the contact Ajax links repaint them.
        ciRows.setOutputMarkupId(true);
        
        final WebMarkupContainer ciFooter = new WebMarkupContainer("contact-info-footer");
        ciFooter.setOutputMarkupId(true);

        WebMarkupContainer ciNoRows = new WebMarkupContainer("no-rows") {
            public boolean isVisible() {
                List<ContactInfo> ci = getUser().getContactInfo();
                // Placeholder shows only when there are no contact entries and the add form is
                // closed.
                return (ci == null || ci.isEmpty()) && !addContactInfo;
            }
        };
        ciRows.add(ciNoRows);
        
        final ListView<ContactInfo> rows = new ListView<ContactInfo>("rows", new ContactInfoModel()) {

            @Override
            protected void populateItem(ListItem<ContactInfo> item) {

                // Each item captures its position; the up, down and delete links act on that
                // position.
                final int index = item.getIndex();
                // This cast holds because getListItemModel below wraps every item model in a
                // CompoundPropertyModel.
                CompoundPropertyModel<ContactInfo> inner = (CompoundPropertyModel<ContactInfo>) item.getModel();
                
                IModel<String> ctModel = inner.bind("contactType");
                
                item.add(new Label("contactType", new ContactTypeDisplayModel(ctModel)));
                // The id "value" binds through the compound model to the ContactInfo's value, so
                // in-place edits change that entry object directly.
                item.add(new AjaxEditableLabel("value"));

                item.add(new AjaxLink("up") {
                    public void onClick(AjaxRequestTarget target) {
                        // Example: at index 2, remove(2) then add(1, ci) swaps it with the entry
                        // above; the list is copied because updateContactInfo replaces the user.
                        List<ContactInfo> list = new ArrayList<ContactInfo>(getUser().getContactInfo());
                        ContactInfo ci = list.remove(index);
                        list.add(index-1, ci);
                        
                        updateContactInfo(list);
                        target.add(ciRows);
                    }

                    public boolean isEnabled() {
                        // The first row can't move up.
                        return index > 0;
                    }
                });
                item.add(new AjaxLink("down") {
                    public void onClick(AjaxRequestTarget target) {
                       List<ContactInfo> list = new ArrayList<ContactInfo>(getUser().getContactInfo());
                        ContactInfo ci = list.remove(index);
                        // Example with three entries, index 0: after remove(0) two remain and
                        // add(1, ci) places it second.
                        list.add(index+1, ci);

                        updateContactInfo(list);
                        target.add(ciRows);
                    }

                    public boolean isEnabled() {
                        // The last row can't move down.
                        return index < getUser().getContactInfo().size() -1;
                    }
                });
                
                item.add(new AjaxLink("delete") {
                    public void onClick(AjaxRequestTarget target) {
                        List<ContactInfo> list = new ArrayList<ContactInfo>(getUser().getContactInfo());
                        // Removes the entry at once, with no confirmation.
                        list.remove(index);
                        
                        updateContactInfo(list);

                        target.add(ciRows);
                    }
                });
            }

            @Override
            protected IModel<ContactInfo> getListItemModel(IModel<? extends List<ContactInfo>> listViewModel, int index) {
                // Lets child components bind to ContactInfo properties by their own ids.
                return new CompoundPropertyModel<ContactInfo>(super.getListItemModel(listViewModel, index));
            }
        };
        
        // With items rebuilt, each captured index matches the list as it is now after a move or
        // delete.
        rows.setReuseItems(false);  // rebuild the row items on every render
        
        ciRows.add(rows);
        
        //
        // Add ContactInfo form
        //

        WebMarkupContainer addForm = new WebMarkupContainer("add-contact-form") {
            public boolean isVisible() {
                return addContactInfo;
            }
        };
        addForm.add(new AjaxLink("cancel") {
            public void onClick(AjaxRequestTarget target) {
                // Closing leaves the typed inputs in place; the add link resets them when
                // reopening.
                addContactInfo = false;
                target.add(ciFooter);
                target.add(ciRows);
            }
        });
        final AjaxLink saveLink = new AjaxLink("save") {
            public void onClick(AjaxRequestTarget target) {
                // Builds the entry from the chosen type's code and the typed value, which may be
                // empty; the link is disabled until a type is chosen.
                ContactInfo newCI = new ContactInfo(newContactType.getObject().getContactType(), newContactValue.getObject());
                List<ContactInfo> list = new ArrayList<ContactInfo>(getUser().getContactInfo());
                list.add(newCI);
                
                updateContactInfo(list);
                
                // Closing the form and repainting both containers shows the new row and the add
                // link again.
                addContactInfo = false;
                target.add(ciFooter);
                target.add(ciRows);
            }
            
            @Override
            public boolean isEnabled() {
                return saveContactInfoEnabled();
            }
        };
        saveLink.setOutputMarkupId(true);
        // A placeholder tag lets the link be repainted even while hidden.
        saveLink.setOutputMarkupPlaceholderTag(true);
        addForm.add(saveLink);
        
        ciRows.add(addForm);
        
        final DropDownChoice<ContactType> choice = new DropDownChoice<ContactType>("contactType", newContactType, new ContactTypeModel());
        choice.add(new OnChangeAjaxBehavior() {

            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // Repaints the save link so its enabled state follows the type selection.
                target.add(saveLink);
            }
        });
        addForm.add(choice);
        
        final TextField<String> value = new TextField<String>("contactValue", newContactValue);
        // The behavior still pushes each typed change into newContactValue, which the save link
        // needs because it is an AjaxLink and does not submit the form.
        value.add(new OnChangeAjaxBehavior() {

            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // intentionally empty
            }
            
        });
        addForm.add(value);

        WebMarkupContainer addLink = new WebMarkupContainer("add-contact-link") {
            public boolean isVisible() {
                return !addContactInfo;
            }
        };
        addLink.add(new AjaxLink("link") {
            public void onClick(AjaxRequestTarget target) {
                // Opening the form starts from no type and an empty value.
                newContactType.setObject(null);
                newContactValue.setObject("");
                addContactInfo = true;
                target.add(ciFooter);
                target.add(ciRows);
            }
        });
        
        ciFooter.add(addLink);
        
        form.add(ciRows);
        form.add(ciFooter);
        
        
        Image valueTip = new Image("value-tip", new PackageResourceReference(getClass(), "lightbulb_on_small.png"));
        // The bulb image shows the in-place edit tip as its title tooltip.
        valueTip.add(new AttributeAppender("title", new LenientResourceModel("Config.Users.Edit.InPlaceEditTip"), ""));
        form.add(valueTip);
    }

    public boolean saveContactInfoEnabled() {
        // Only the type is required; an empty value is accepted.
        return newContactType.getObject() != null;
    }
    
    private void updateContactInfo(List<ContactInfo> contactInfo) {
        User user = userModel.getObject();
        // Rebuilds the user with the given list, keeping roles and schedule adjustments, then
        // merges and swaps it in so ContactInfoModel sees it.
        User copy = new BasicUser(user.getProfileName(), user.getId(), user.getRoles()).
                setContactInfo(contactInfo).
                setScheduleAdjustments(user.getScheduleAdjustments());
        copy.merge(user);
        userModel.setObject(copy);
    }

    private class ContactInfoModel extends LoadableDetachableModel<List<ContactInfo>> {

        @Override
        protected List<ContactInfo> load() {
            // Reads whichever copy userModel holds when it loads.
            return getUser().getContactInfo();
        }
    }
    
    private class ContactTypeDisplayModel extends AbstractReadOnlyModel<String> {
        IModel<String> model;
        
        public ContactTypeDisplayModel(IModel<String> model) {
            this.model = model;
        }
        
        @Override
        public String getObject() {
            String typeCode = model.getObject();
            
            GatewayContext context = (GatewayContext) getApplication();
            List<ContactType> types = new ArrayList<ContactType>(context.getUserSourceManager().getRegisteredContactTypes());

            for(ContactType type : types) {
                // Looks up the code among registered types and shows the display name in the
                // session locale.
                if(type.getContactType().equals(typeCode))
                    return type.getDisplayName().toString(getLocale());
            }
            // Unregistered codes are shown as the raw code.
            return typeCode;
        }
    }

    private class ContactTypeModel extends LoadableDetachableModel<List<ContactType>> {
        @Override
        protected List<ContactType> load() {
            GatewayContext context = (GatewayContext) getApplication();
            List<ContactType> types = new ArrayList<ContactType>(context.getUserSourceManager().getRegisteredContactTypes());
            // Sorted by ContactType's natural ordering.
            Collections.sort(types);
            return types;
        }
    }

    /**
     * Loads the names of all schedules from the schedule manager.
     */
    private class ScheduleModel extends LoadableDetachableModel<List<String>> {
        @Override
        protected List<String> load() {
            GatewayContext context = (GatewayContext) getApplication();
            return context.getScheduleManager().getSchedules();
        }
    }

    private class LanguageModel extends LoadableDetachableModel<List<LocaleWrapper>> {
        @Override
        protected List<LocaleWrapper> load() {

            // Offers every locale the JVM reports, wrapped and sorted.
            Locale[] array = Locale.getAvailableLocales();
            List<LocaleWrapper> list = new ArrayList<LocaleWrapper>(array.length);
            for (Locale l : array) {
                list.add(new LocaleWrapper(l));
            }
            Collections.sort(list);
            return list;
        }
    }


    protected void onSubmit() {

        GatewayContext context = (GatewayContext) getApplication();
        // On a non-master node the edit is refused with an error and the panel stays open without
        // calling onUserEdited.
        if (!context.getRedundancyManager().isMaster()) {
            SRSession.get().error(BundleUtil.__(getLocale(), "NonMasterEdit"));
            return;
        }

        User user = userModel.getObject();
        
        if(addContactInfo && saveContactInfoEnabled()) {    // include a pending, unsaved contact entry
            // An open add form with a chosen type counts as a save, even if its save link was
            // never clicked.
            ContactInfo newCI = new ContactInfo(newContactType.getObject().getContactType(), newContactValue.getObject());
            List<ContactInfo> list = new ArrayList<ContactInfo>(getUser().getContactInfo());
            list.add(newCI);
            
            // Here a new user is built with the pending contact entry, keeping schedule
            // adjustments like the other copies in this class.
            User copy = new BasicUser(user.getProfileName(), user.getId(), user.getRoles(), list).
                    setScheduleAdjustments(user.getScheduleAdjustments());
            copy.merge(user);
            user = copy;
        }


        if (alterPassword) {
            // Written only when the checkbox was ticked or in ADD mode; otherwise the user's
            // existing password is untouched.
            user.set(User.Password, password);
        }

        // The subclass receives the final user, then the page returns to the destination panel.
        onUserEdited(user);
        configPage.setConfigPanel(destinationPanel);
    }

    /**
     * Subclasses persist or otherwise apply the edited user here.
     */
    protected abstract void onUserEdited(User user);

    /**
     * Does nothing by default; validation messages are left to the form.
     */
    protected void onError() {
    }

}
