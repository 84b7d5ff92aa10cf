/*
 * A Wicket panel that adds or edits one user of a user source profile and hands the finished user
 * to a subclass through onUserEdited. The constructor copies the given user into userModel, reads
 * the profile's edit capabilities, and only then builds the form, because initComponents relies on
 * both. Group and contact-info edits never change the user in place; they rebuild a copy and put
 * it back into userModel. On submit, a pending contact row and an optional new password are folded
 * into the user before it is handed on and the page returns to destinationPanel.
 */
package com.garvozo.ignition.gateway.web.components.user;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.i18n.LocaleWrapper;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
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

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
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
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.apache.wicket.validation.validator.PatternValidator;

public abstract class UserEditForm extends ConfigPanel {

    /**
     * Used only by UniqueUsernameValidator, to log a failed uniqueness lookup.
     */
    static Logger log = Logger.getLogger(UserEditForm.class);

    /**
     * Bound to the checkbox by its field name through a PropertyModel, so renaming it breaks that
     * binding. The constructor sets it to true in ADD mode, and onSubmit reads it to decide
     * whether to write the password.
     */
    public boolean alterPassword = false;
    /**
     * Bound by field name to password1, and written into the user only when alterPassword is true
     * at submit.
     */
    public String password = ""; // Always starts blank, regardless of state of user

    protected IConfigPage configPage;
    protected ConfigPanel destinationPanel; // the page to go back or advance to.
    protected RecordEditMode mode = RecordEditMode.EDIT;
    /**
     * Read from the user as it was passed in, so the edit title keeps showing the loaded name even
     * after the username field is changed.
     */
    protected String originalUsername;

    /**
     * Holds a copy of the user rather than the one passed in. Group and contact edits replace its
     * object with newer copies, so code must read it through this model instead of keeping a User
     * reference.
     */
    protected IModel<User> userModel;

    protected PasswordTextField password1;
    protected PasswordTextField password2;

    /**
     * Supplies the selectable group names for the groups checkboxes.
     */
    protected IModel<List<String>> groupModel;

    /**
     * True while the add-contact row is open. It switches between that row and the add link, and
     * onSubmit checks it so a row that was filled in but never saved is still kept.
     */
    protected boolean addContactInfo = false;
    /**
     * Scratch values for the add-contact row, kept apart from the user until saved; the add link
     * resets both to null and empty.
     */
    Model<ContactType> newContactType = Model.of((ContactType) null);
    Model<String> newContactValue = Model.of("");

    /**
     * Capabilities of the user's profile; they decide whether the username can be edited and
     * whether the password fields show.
     */
    Set<UserSourceEditCapability> editFlags;

    /**
     * Every field initComponents reads is assigned before it runs, so this order of steps must be
     * kept.
     */
    public UserEditForm(IConfigPage configPage, ConfigPanel destinationPanel, User user, RecordEditMode mode,
                        IModel<List<String>> groupModel) {
        this.configPage = configPage;
        this.destinationPanel = destinationPanel;
        this.mode = mode;
        this.originalUsername = user.get(User.Username);

        // The profile is looked up by the user's profile name through the application's gateway
        // context.
        UserSourceProfile profile = ((IgnitionWebApp) Application.get()).getContext().getUserSourceManager()
                .getProfile(user.getProfileName());
        editFlags = profile.getEditFlags();


        // Make a copy of the user so we can set the temporary password
        // without affecting anything else
        User copy = new BasicUser(user.getProfileName(), user.getId(), new ArrayList<>(user.getRoles()))
                .setContactInfo(new ArrayList<>(user.getContactInfo()))
                .setScheduleAdjustments(user.getScheduleAdjustments());
        copy.merge(user);

        // Model.of needs a Serializable, hence the casts; the raw IModel cast makes it fit
        // IModel<User>.
        this.userModel = (IModel) Model.of((Serializable) copy);
        // Making it the default model lets getUser read the same object that the field models
        // write to.
        this.setDefaultModel(userModel);

        this.groupModel = groupModel;

        // A new user needs a password, so the fields start enabled in ADD mode; in EDIT mode the
        // checkbox must be ticked first.
        this.alterPassword = mode == RecordEditMode.ADD;

        initComponents();
    }

    /**
     * Returns the current object of userModel, which may be a newer copy than the one the
     * constructor built.
     */
    protected User getUser() {
        return (User) getDefaultModelObject();
    }

    @Override
    public IModel<String> getTitleModel() {
        // ADD mode uses a fixed title; EDIT mode fills originalUsername into the title resource as
        // its single parameter.
        if (mode == RecordEditMode.ADD)
            return new LenientResourceModel("Config.Users.AddUser");
        else {
            StringResourceModel srm = new StringResourceModel("Config.Users.Edit.EditTitle", null,
                    new Object[] {originalUsername});
            return (IModel) srm;
        }
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // The panel reports the same menu location as the panel it returns to.
        return destinationPanel.getMenuLocation();
    }

    public boolean allowAlterPassword() {
        return editFlags.contains(UserSourceEditCapability.EDIT_PASSWORD);
    }

    protected void initComponents() {
        // The form only forwards submit and error to this panel's onSubmit and onError, so
        // subclasses override those.
        Form form = new CsrfPreventingForm("form") {

            @Override
            protected void onSubmitInternal() {
                UserEditForm.this.onSubmit();
            }

            @Override
            protected void onError() {
                UserEditForm.this.onError();
            }
        };

        TextField<String> username = new TextField<>("username", new UserPropertyModel(userModel, User.Username));
        username.setRequired(true);
        username.add(new PatternValidator(User.USERNAME_PATTERN) {

            @Override
            protected ValidationError decorate(ValidationError error, IValidatable<String> validatable) {
                return new ValidationError(BundleUtil.i18n("Config.Users.UsernamePatternError",
                        StringEscapeUtils.escapeHtml4(validatable.getValue())));
            }
        });
        username.add(new UniqueUsernameValidator());
        // Without the EDIT_USERNAME capability the field is shown but disabled;
        // UniqueUsernameValidator checks the same flag.
        username.setEnabled(editFlags.contains(UserSourceEditCapability.EDIT_USERNAME));
        form.add(username);

        TextField<String> first = new TextField<>("firstname", new UserPropertyModel(userModel, User.FirstName));
        form.add(first);
        TextField<String> last = new TextField<>("lastname", new UserPropertyModel(userModel, User.LastName));
        form.add(last);

        TextArea<String> notes = new TextArea<>("notes", new UserPropertyModel(userModel, User.Notes));
        form.add(notes);
        TextArea<String> badge = new TextArea<>("badge", new UserPropertyModel(userModel, User.Badge));
        form.add(badge);

        // Choices come from the schedule manager and the chosen value is written to the user's
        // Schedule property.
        DropDownChoice<String> schedule = new DropDownChoice<>("schedule",
                new UserPropertyModel(userModel, User.Schedule),
                new ScheduleModel());
        form.add(schedule);

        // UserLocaleModel converts between the user's stored language code and the LocaleWrapper
        // items LanguageModel offers.
        DropDownChoice<LocaleWrapper> language = new DropDownChoice<>("language",
                new UserLocaleModel(userModel), new LanguageModel());
        form.add(language);

        // The PropertyModel has already written the new alterPassword before onUpdate runs, so
        // both fields get its new state. They are re-rendered over Ajax, which needs the markup
        // ids set below. The box is hidden in ADD mode, where the password is always set.
        AjaxCheckBox check = new AjaxCheckBox("password-chk", new PropertyModel(UserEditForm.this, "alterPassword")) {

            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                password1.setEnabled(alterPassword);
                password2.setEnabled(alterPassword);
                target.add(password1);
                target.add(password2);
            }

            @Override
            public boolean isVisible() {
                return mode == RecordEditMode.EDIT;
            }
        };
        form.add(check);

        // Hidden when the profile cannot edit passwords. Input is not trimmed, so leading and
        // trailing spaces stay part of the password.
        password1 = new PasswordTextField("password1", new PropertyModel(UserEditForm.this, "password")) {

            @Override
            public boolean isVisible() {
                return allowAlterPassword();
            }

            @Override
            protected boolean shouldTrimInput() {
                return false;
            }
        };

        // Has its own throwaway model; its text is only compared with password1 and is never
        // saved.
        password2 = new PasswordTextField("password2", new Model("")) {

            @Override
            protected boolean shouldTrimInput() {
                return false;
            }
        };

        password1.setOutputMarkupId(true);
        password2.setOutputMarkupId(true);
        password1.setEnabled(alterPassword);
        password2.setEnabled(alterPassword);

        // When passwords can be edited, the form checks that both entries match and the profile's
        // password rules run on password1; otherwise neither field is required.
        if (allowAlterPassword()) {
            form.add(new EqualPasswordInputValidator(password1, password2));
            password1.add(new PasswordValidator());
        } else {
            password1.setRequired(false);
            password2.setRequired(false);
        }

        form.add(password1);
        form.add(password2);

        // Use a read/write model wrapped around the user's roles
        IModel<Collection<String>> selectedGroupModel = new IModel<Collection<String>>() {

            @Override
            public void detach() {
            }

            @Override
            public Collection<String> getObject() {
                return userModel.getObject().getRoles();
            }

            @Override
            public void setObject(Collection<String> newGroups) {
                User user = userModel.getObject();
                // Unlike the constructor, the new roles and the contact list are passed straight
                // through rather than copied into new lists.
                User copy = new BasicUser(user.getProfileName(), user.getId(), newGroups)
                        .setContactInfo(user.getContactInfo())
                        .setScheduleAdjustments(user.getScheduleAdjustments());
                copy.merge(user);

                userModel.setObject(copy);
            }

        };

        CheckBoxMultipleChoice<String> groups = new CheckBoxMultipleChoice<>("groups", selectedGroupModel, groupModel);
        form.add(groups);

        setupContactInfo(form);

        // Visibility is checked on each render, so the table is hidden whenever no extended user
        // properties are registered.
        WebMarkupContainer extendedPropsContainer = new WebMarkupContainer("extended-table") {
            @Override
            public boolean isVisible() {
                GatewayContext context = ((IgnitionWebApp) getApplication()).getContext();
                return !context.getUserSourceManager().getRegisteredUserProperties().isEmpty();
            }
        };

        // One row per registered property, in the order ExtendedPropertyListModel sorts them; each
        // row edits that property on the user through UserPropertyModel.
        ListView<ConfigurationProperty<?>> extendedProps =
                new ListView<ConfigurationProperty<?>>("properties", new ExtendedPropertyListModel()) {

                    @Override
                    protected void populateItem(ListItem<ConfigurationProperty<?>> item) {
                        ConfigurationProperty<?> prop = item.getModelObject();
                        item.add(new Label("propertyName", new LocalizedStringModel(prop.getDisplayName())));
                        item.add(new TextField("propertyEditor", new UserPropertyModel(userModel, prop)));
                    }
                };

        extendedPropsContainer.add(extendedProps);
        form.add(extendedPropsContainer);

        // A plain link, not a submit, so leaving this way saves nothing.
        form.add(new Link("back-button") {

            @Override
            public void onClick() {
                configPage.setConfigPanel(destinationPanel);
            }
        });

        IModel<String> submitText;
        if (mode == RecordEditMode.EDIT) {
            submitText = new LenientResourceModel("Config.Users.Edit.EditUserSubmit");
        } else {
            submitText = new LenientResourceModel("Config.Users.Edit.AddUserSubmit");
        }

        // The button label depends on mode, but submitting goes through the form's
        // onSubmitInternal either way.
        Button submit = new Button("submit-button", submitText);
        form.add(submit);

        add(form);
    }

    /**
     * Builds the contact-info table. ciRows holds the rows, the empty message and the add row, and
     * ciFooter holds the add link. Every Ajax action re-renders one or both, which is why both
     * output markup ids.
     */
    private void setupContactInfo(Form form) {

        WebMarkupContainer ciRows = new WebMarkupContainer("contact-info-rows");
        ciRows.setOutputMarkupId(true);

        WebMarkupContainer ciFooter = new WebMarkupContainer("contact-info-footer");
        ciFooter.setOutputMarkupId(true);

        // The empty message shows only when the user has no contacts and the add row is closed.
        WebMarkupContainer ciNoRows = new WebMarkupContainer("no-rows") {
            @Override
            public boolean isVisible() {
                List<ContactInfo> ci = getUser().getContactInfo();
                return (ci == null || ci.isEmpty()) && !addContactInfo;
            }
        };
        ciRows.add(ciNoRows);

        ListView<ContactInfo> rows = new ListView<ContactInfo>(
                "rows",
                new ContactInfoModel()) {

            @Override
            protected void populateItem(final ListItem<ContactInfo> item) {
                // The index is captured when the item is built. With item reuse off, items are
                // rebuilt on each render, so the index matches the current list.
                final int index = item.getIndex();
                // Binds a model for the contactType property of this item's compound model, passed
                // to the display model so it can turn the code into a name.
                final IModel<String> ctModel = ((CompoundPropertyModel<ContactInfo>) item.getModel())
                        .<String>bind("contactType");

                item.add(new Label("contactType", new ContactTypeDisplayModel(ctModel)));
                // The label gives no model, so it binds to the value property of the item's
                // ContactInfo through the compound model set in getListItemModel.
                item.add(new AjaxEditableLabel("value"));

                // Moves a row one place up. For [A, B, C] at index 1, removing B gives [A, C] and
                // inserting it at 0 gives [B, A, C]. Disabled at index 0, so index - 1 is never
                // negative.
                item.add(new AjaxLink<Void>("up") {

                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        List<ContactInfo> list = new ArrayList<>(getUser().getContactInfo());
                        ContactInfo ci = list.remove(index);
                        list.add(index - 1, ci);
                        updateContactInfo(list);
                        target.add(ciRows);
                    }

                    @Override
                    public boolean isEnabled() {
                        return index > 0;
                    }
                });

                // Moves a row one place down. For [A, B, C] at index 1, removing B gives [A, C]
                // and inserting it at 2 gives [A, C, B]. Disabled on the last row, so index + 1
                // never passes the list end.
                item.add(new AjaxLink<Void>("down") {

                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        List<ContactInfo> list = new ArrayList<>(getUser().getContactInfo());
                        ContactInfo ci = list.remove(index);
                        list.add(index + 1, ci);
                        updateContactInfo(list);
                        target.add(ciRows);
                    }

                    @Override
                    public boolean isEnabled() {
                        return index < getUser().getContactInfo().size() - 1;
                    }
                });

                // Removes this row. It has no enable check, so it can be used on any row.
                item.add(new AjaxLink("delete") {

                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        List<ContactInfo> list = new ArrayList<>(getUser().getContactInfo());
                        list.remove(index);
                        updateContactInfo(list);
                        target.add(ciRows);
                    }
                });
            }

            // Wrap each item's model so child components can bind to its properties by id
            @Override
            protected IModel<ContactInfo> getListItemModel(IModel<? extends List<ContactInfo>> listViewModel,
                                                           int index) {
                return new CompoundPropertyModel<>(super.getListItemModel(listViewModel, index));
            }
        };
        // Items are rebuilt on each render rather than reused, so the indexes captured in
        // populateItem stay in step after moves and deletes.
        rows.setReuseItems(false);
        ciRows.add(rows);

        WebMarkupContainer addForm = new WebMarkupContainer("add-contact-form") {

            @Override
            public boolean isVisible() {
                return addContactInfo;
            }
        };

        // Closes the add row without saving; the typed values stay until the add link resets them.
        addForm.add(new AjaxLink("cancel") {

            @Override
            public void onClick(AjaxRequestTarget target) {
                addContactInfo = false;

                target.add(ciFooter);
                target.add(ciRows);
            }
        });

        // Appends a new contact at the end of the list from the chosen type's code and the typed
        // value. It is enabled only once a type is chosen, so getObject is not null here.
        final AjaxLink saveLink = new AjaxLink("save") {

            @Override
            public void onClick(AjaxRequestTarget target) {
                ContactInfo newCI = new ContactInfo(newContactType.getObject().getContactType(),
                        newContactValue.getObject());

                List<ContactInfo> list = new ArrayList<>(getUser().getContactInfo());
                list.add(newCI);
                updateContactInfo(list);

                addContactInfo = false;

                target.add(ciFooter);
                target.add(ciRows);
            }

            @Override
            public boolean isEnabled() {
                return saveContactInfoEnabled();
            }
        };
        // The markup id and placeholder tag let the dropdown's Ajax update repaint this link when
        // its enabled state changes.
        saveLink.setOutputMarkupId(true);
        saveLink.setOutputMarkupPlaceholderTag(true);

        addForm.add(saveLink);
        ciRows.add(addForm);

        final DropDownChoice<ContactType> choice = new DropDownChoice<>("contactType", newContactType,
                new ContactTypeModel());
        // Each change of selection is stored in newContactType, and the save link is re-rendered
        // so its isEnabled is checked again.
        choice.add(new OnChangeAjaxBehavior() {

            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                target.add(saveLink);
            }
        });

        addForm.add(choice);

        TextField<String> value = new TextField<>("contactValue", newContactValue);
        // The empty handler still matters: the behavior writes each change into newContactValue.
        // The save link is an AjaxLink that does not submit the form, so without this the value
        // would stay empty.
        value.add(new OnChangeAjaxBehavior() {

            @Override
            protected void onUpdate(AjaxRequestTarget target) {
            }
        });
        addForm.add(value);

        WebMarkupContainer addLink = new WebMarkupContainer("add-contact-link") {
            @Override
            public boolean isVisible() {
                return !addContactInfo;
            }
        };

        addLink.add(new AjaxLink("link") {

            @Override
            public void onClick(AjaxRequestTarget target) {
                // Clears what was left from an earlier add before opening the row.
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

        // A small image whose tooltip comes from a localized resource.
        Image valueTip = new Image("value-tip",
                new PackageResourceReference(getClass(), "lightbulb_on_small.png"));
        valueTip.add(new AttributeAppender("title", new LenientResourceModel("Config.Users.Edit.InPlaceEditTip"),
                ""));
        form.add(valueTip);
    }

    /**
     * Only a contact type is required; an empty value can be saved.
     */
    public boolean saveContactInfoEnabled() {
        return newContactType.getObject() != null;
    }

    /**
     * Rebuilds the user with the given list and puts the copy into userModel. Callers pass a fresh
     * list copied from the current one.
     */
    private void updateContactInfo(List<ContactInfo> contactInfo) {
        User user = userModel.getObject();
        User copy = new BasicUser(user.getProfileName(), user.getId(), user.getRoles())
                .setContactInfo(contactInfo)
                .setScheduleAdjustments(user.getScheduleAdjustments());
        copy.merge(user);

        userModel.setObject(copy);
    }

    /**
     * Order matters. Check master status, fold in a pending contact, set the password, hand the
     * user to the subclass, then switch panels. On a non-master gateway the error is shown on the
     * session and nothing is saved or left.
     */
    protected void onSubmit() {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();

        if (!context.getRedundancyManager().isMaster()) {
            IgnitionSession.get().error(BundleUtil.i18n(getLocale(), "NonMasterEdit"));
            return;
        }

        User user = userModel.getObject();

        // A row still open with a type chosen is kept. For example, choosing a type, typing a
        // value and submitting without pressing save still adds that contact at the end.
        if (addContactInfo && saveContactInfoEnabled()) {
            ContactInfo newCI = new ContactInfo(newContactType.getObject().getContactType(),
                    newContactValue.getObject());

            List<ContactInfo> list = new ArrayList<>(getUser().getContactInfo());
            list.add(newCI);
            User copy = new BasicUser(user.getProfileName(), user.getId(), user.getRoles())
                    .setContactInfo(list)
                    .setScheduleAdjustments(user.getScheduleAdjustments());
            copy.merge(user);

            user = copy;
        }

        if (alterPassword) {
            // The password field only holds what was typed in this panel, so a blank entry is
            // written as blank when alterPassword is true.
            user.set(User.Password, password);
        }

        onUserEdited(user);
        configPage.setConfigPanel(destinationPanel);
    }

    /**
     * Called with the edited user when the form is submitted.
     *
     * @param user the completed user.
     */
    protected abstract void onUserEdited(User user);

    /**
     * No-op hook called when the form fails validation; subclasses may override it.
     */
    protected void onError() {
    }

    /**
     * Caches the wrapper for one request in a transient field that detach clears. A null cache is
     * filled from the user's Language property, or its default. Setting a locale writes its code
     * straight into the current user object.
     */
    private static class UserLocaleModel implements IModel<LocaleWrapper> {

        private final IModel<User> subModel;
        private transient LocaleWrapper object;

        public UserLocaleModel(IModel<User> subModel) {
            this.subModel = subModel;
        }

        @Override
        public void detach() {
            object = null;
        }

        @Override
        public LocaleWrapper getObject() {
            if (object == null) {
                String langCode = subModel.getObject().getOrDefault(User.Language);
                object = new LocaleWrapper(langCode);
            }
            return object;
        }

        @Override
        public void setObject(LocaleWrapper locale) {
            object = locale;
            subModel.getObject().set(User.Language, locale.getLangCode());
        }

    }

    /**
     * Loaded again on each request from the registered user properties, sorted by display name so
     * the table order is stable.
     */
    public static class ExtendedPropertyListModel extends LoadableDetachableModel<List<ConfigurationProperty<?>>> {

        @Override
        protected List<ConfigurationProperty<?>> load() {
            GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
            Set<ConfigurationProperty<?>> set = context.getUserSourceManager().getRegisteredUserProperties();

            List<ConfigurationProperty<?>> list = new ArrayList<>(set);
            list.sort(Comparator.comparing(DescriptiveProperty::getDisplayName));

            return list;
        }
    }

    /**
     * Given the mode and the username as loaded, since it is built in initComponents before any
     * edit. The check ignores case, so "Admin" clashes with "admin". If the profile's user list
     * cannot be read, it logs a warning and treats the name as unique so saving is not blocked.
     */
    private class UniqueUsernameValidator extends UniqueStringValidator {

        public UniqueUsernameValidator() {
            super(mode, getUser().get(User.Username));
        }

        @Override
        protected boolean isUnique(GatewayContext context, String value) {
            UserSourceProfile profile = context.getUserSourceManager().getProfile(getUser().getProfileName());

            try {
                for (User u : profile.getUsers(false)) {
                    if (StringUtils.equalsIgnoreCase(u.get(User.Username), value)) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                log.warn("Unable to check for uniqueness of username.", e);
                return true;
            }
        }

        @Override
        protected boolean isEnabled() {
            return editFlags.contains(UserSourceEditCapability.EDIT_USERNAME);
        }
    }

    /**
     * Asks the profile to check the entered password for this user. A non-null result is used as
     * the resource key of the error message.
     */
    private class PasswordValidator implements IValidator<String> {

        @Override
        public void validate(IValidatable<String> validatable) {
            GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
            UserSourceProfile profile = context.getUserSourceManager().getProfile(getUser().getProfileName());
            String errorKey = profile.validatePassword(getUser(), validatable.getValue());
            if (errorKey != null) {
                ValidationError ve = new ValidationError().addKey(errorKey);
                validatable.error(ve);
            }
        }
    }


    /**
     * Reads the current user's list on each request, so the rows follow the newest copy that
     * updateContactInfo put into userModel.
     */
    private class ContactInfoModel extends LoadableDetachableModel<List<ContactInfo>> {

        @Override
        protected List<ContactInfo> load() {
            return getUser().getContactInfo();
        }

    }

    /**
     * Turns a contact type code into the display name of the registered type with that code,
     * localized to this panel's locale; types are scanned one by one on each call.
     */
    private class ContactTypeDisplayModel extends AbstractReadOnlyModel<String> {

        IModel<String> model;

        public ContactTypeDisplayModel(IModel<String> model) {
            this.model = model;
        }

        @Override
        public String getObject() {
            String typeCode = model.getObject();

            GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
            List<ContactType> types = new ArrayList<>(context.getUserSourceManager().getRegisteredContactTypes());
            for (ContactType type : types) {
                if (type.getContactType().equals(typeCode)) {
                    return type.getDisplayName().toString(UserEditForm.this.getLocale());
                }
            }

            return typeCode; // No registered type matches; show the raw code
        }

    }

    /**
     * Registered contact types copied into a new list and sorted by their natural order for the
     * add-row dropdown.
     */
    private static class ContactTypeModel extends LoadableDetachableModel<List<ContactType>> {

        @Override
        protected List<ContactType> load() {
            GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
            List<ContactType> types = new ArrayList<>(context.getUserSourceManager().getRegisteredContactTypes());
            Collections.sort(types);
            return types;
        }
    }

    /**
     * Schedule names from the gateway's schedule manager, loaded again on each request.
     */
    private static class ScheduleModel extends LoadableDetachableModel<List<String>> {

        @Override
        protected List<String> load() {
            GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
            return context.getScheduleManager().getSchedules();
        }
    }

    /**
     * Wraps every locale the JVM reports as available and sorts the wrappers by their natural
     * order.
     */
    private static class LanguageModel extends LoadableDetachableModel<List<LocaleWrapper>> {

        @Override
        protected List<LocaleWrapper> load() {
            Locale[] array = Locale.getAvailableLocales();
            List<LocaleWrapper> list = new ArrayList<>(array.length);
            for (Locale l : array) {
                list.add(new LocaleWrapper(l));
            }
            Collections.sort(list);
            return list;
        }
    }

}
