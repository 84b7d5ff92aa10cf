/*
 * Config panel with a form that adds a group or renames one, where the group is stored as a role
 * in a user source profile. The required name field is checked case-insensitively against that
 * profile's existing roles. On a valid submit, onSubmit refuses changes on a non-master redundancy
 * node. Otherwise it hands the original and new names to the subclass's onGroupEdited and returns
 * to the destination panel. The back link returns there without saving.
 */
package com.garvozo.ignition.gateway.web.components.user;

import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.StringResourceModel;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

/**
 * Form for editing/creating a group.
 */
public abstract class GroupEditForm extends ConfigPanel
{
    static Logger log = Logger.getLogger(GroupEditForm.class);

    /**
     * Page whose panel is swapped on submit or back; destinationPanel is the panel it switches to
     * and also supplies the menu location.
     */
    protected IConfigPage configPage;
    protected ConfigPanel destinationPanel;
    protected RecordEditMode mode = RecordEditMode.EDIT;

    /**
     * Name the form opened with, kept for the edit title and for onGroupEdited, while groupModel
     * holds the edited value.
     */
    protected String originalGroupname;
    protected IModel<String> groupModel;
    /**
     * Passed to getProfile to find the profile whose roles are checked for uniqueness.
     */
    protected String user;

    public GroupEditForm(IConfigPage configPage, ConfigPanel destinationPanel, String group, String user, RecordEditMode mode)
    {

        this.configPage = configPage;
        this.destinationPanel = destinationPanel;
        this.mode = mode;
        this.originalGroupname = group;
        this.user = user;
        groupModel = Model.of(group);
        // One model backs both the default model and the text field, so getRole and onSubmit see
        // the typed name once Wicket updates it.
        setDefaultModel(groupModel);
        // Runs after the fields above are set, because the components read groupModel, mode and
        // the panels.
        initComponents();
    }

    @Override
    public IModel<String> getTitleModel()
    {
        if (mode == RecordEditMode.ADD) {
            return new LenientResourceModel("Config.Users.EditGroup.AddTitle");
        }
        else {
            // The original name fills the title's parameter, so the title keeps showing the group
            // being edited while the field changes.
            return new StringResourceModel("Config.Users.EditGroup.EditTitle", null, new Object[]{originalGroupname});
        }
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return destinationPanel.getMenuLocation();
    }


    protected void initComponents()
    {
        // Submit and error are forwarded to this panel's onSubmit and onError, which subclasses
        // can override.
        Form form = new CsrfPreventingForm("form") {

            @Override
            protected void onSubmitInternal() {
                GroupEditForm.this.onSubmit();
            }

            @Override
            protected void onError() {
                GroupEditForm.this.onError();
            }
        };

        TextField<String> name = new TextField<String>("role_name", groupModel);
        name.setRequired(true);
        name.add(new UniqueRoleValidator());
        form.add(name);

        // Returns to the destination panel without submitting, so nothing typed is saved.
        form.add(new Link("back-button"){

            public void onClick() {
                configPage.setConfigPanel(destinationPanel);
            }
        });

        IModel<String> submitText;
        if (mode == RecordEditMode.EDIT) {
            submitText = new LenientResourceModel("Config.Users.EditGroup.EditSubmit");
        }
        else {
            submitText = new LenientResourceModel("Config.Users.EditGroup.AddSubmit");
        }

        Button submit = new Button("submit-button", submitText);
        form.add(submit);
        add(form);
    }


    protected String getRole()
    {
        return (String)getDefaultModelObject();
    }


    protected void onSubmit()
    {
        GatewayContext context = ((IgnitionWebApp)Application.get()).getContext();
        // Only the master node may change configuration; on any other node an error goes to the
        // session and the panel stays open.
        if (!context.getRedundancyManager().isMaster()) {
            IgnitionSession.get().error("Cannot make configuration changes to a non-master node.");
            return;
        }

        // Subclasses decide how to store the change; in ADD mode originalGroupname is simply the
        // group value given to the constructor.
        onGroupEdited(originalGroupname, groupModel.getObject());

        configPage.setConfigPanel(destinationPanel);
    }

    protected abstract void onGroupEdited( String originalName, String newGroup);


    /**
     * Empty hook for subclasses.
     */
    protected void onError() {}



    private class UniqueRoleValidator implements IValidator<String>
    {
        @Override
        public void validate(final IValidatable<String> validatable) {

            String attempt = validatable.getValue();
            // Wicket validates before updating models, so getRole still returns the stored name
            // here. In EDIT mode, changing "Operators" to "operators" counts as unchanged and
            // skips the lookup, and a blank value skips it too.
            boolean notChanged = (mode == RecordEditMode.EDIT && StringUtils.equalsIgnoreCase(attempt, getRole()));

            if(!StringUtils.isBlank(attempt) && notChanged == false)
            {
                try {
                    UserSourceProfile profile = ((IgnitionWebApp)Application.get()).getContext().getUserSourceManager().getProfile(user);
                    Collection<Role> roles = profile.getRoles(false);
                    // Any existing role whose name matches case-insensitively fails validation;
                    // one error is enough, hence the break.
                    for(Role role : roles)
                    {
                        if(StringUtils.equalsIgnoreCase(role.getName(), attempt))
                        {
                            validatable.error( new ValidationError().addKey("TextFieldEditor.Unique"));
                            break;
                        }
                    }
                }
                catch(Exception ex)
                {
                    log.warn("Unable to check for uniqueness of role.", ex);
                }
            }
        }
    }
}
