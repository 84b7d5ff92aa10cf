/*
 * Abstract config panel for adding or renaming one group (role), built by the constructor around a
 * single string model holding the name. On submit it returns early on a non-master node. Otherwise
 * it passes the original and new names to the subclass's onGroupEdited and then shows the
 * destination panel again. The name field must be filled in and must not match, ignoring case, any
 * role of the profile found for the constructor's user string.
 */
package com.garvozo.ignition.gateway.web.components.user;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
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

public abstract class GroupEditForm extends ConfigPanel {
    
    static Logger log = Logger.getLogger(GroupEditForm.class);
    
    protected IConfigPage configPage;
    protected ConfigPanel destinationPanel;
    protected RecordEditMode mode = RecordEditMode.EDIT;
    protected String originalGroupname;
    protected IModel<String> groupModel;
    protected String user;
    
    /**
     * The group model becomes the default model before initComponents runs, so the text field and
     * getRole read and write the same value.
     */
    public GroupEditForm(IConfigPage configPage, ConfigPanel destinationPanel, String group, String user, RecordEditMode mode) {
        this.configPage = configPage;
        this.destinationPanel = destinationPanel;
        this.mode = mode;
        this.originalGroupname = group;
        this.user = user;
        
        groupModel = Model.of(group);
        setDefaultModel(groupModel);
        
        initComponents();
    }
    
    @Override
    public IModel<String> getTitleModel() {
        if (mode == RecordEditMode.ADD) {
            return new LenientResourceModel("Config.Users.EditGroup.AddTitle");
        }
        else {
            // The original name is the format argument, so the title keeps the name the panel
            // opened with even after the field is edited.
            return (IModel) new StringResourceModel("Config.Users.EditGroup.EditTitle", null, new Object[]{originalGroupname});
        }
    }
    
    @Override
    public String[] getMenuPath() {
        // Borrows the destination panel's menu path, so the menu keeps pointing at the place this
        // panel returns to.
        return destinationPanel.getMenuPath();
    }
    
    protected void initComponents() {
        // Forwards form submit and error to this panel's own overridable methods.
        Form form = new Form("form") {
            @Override
            protected void onSubmit() {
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
        
        // Back button.
        form.add(new Link("back-button") {
            @Override
            public void onClick() {
                // A plain Link does not submit the form, so going back discards whatever was
                // typed.
                configPage.setConfigPanel(destinationPanel);
            }
        });
        
        IModel<String> submitText;
        // Only EDIT gets the edit label; every other mode gets the add label. The title test
        // checks ADD instead.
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
    
    protected String getRole() {
        return (String) getDefaultModelObject();
    }
    
    protected void onError() {
        
    }
    
    protected void onSubmit() {

        GatewayContext context = (GatewayContext) Application.get();

        // On a non-master node the error goes to the session and the method returns, so
        // onGroupEdited is not called and this panel stays shown.
        if (!context.getRedundancyManager().isMaster()) {
            SRSession.get().error("Cannot make configuration changes to a non-master node.");
            return;
        }
        
        // In ADD mode the original name is whatever was passed to the constructor.
        onGroupEdited(originalGroupname, groupModel.getObject());
        configPage.setConfigPanel(destinationPanel);
    }
    
    protected abstract void onGroupEdited(String originalName, String newName);
    
    
    private class UniqueRoleValidator implements IValidator<String> {
        @Override
        public void validate(IValidatable<String> validatable) {
            String attempt = validatable.getValue();
            
            // Wicket validates before updating the model, so getRole still holds the stored name.
            // Example: editing "Admins" and entering "admins" skips the check.
            boolean notChanged = (mode == RecordEditMode.EDIT && StringUtils.equalsIgnoreCase(attempt, getRole()));
            if (StringUtils.isBlank(attempt) || notChanged)
                return;
            
            try {
                GatewayContext context = (GatewayContext)Application.get();
                // Any exception from this lookup or the role list is logged, and the value then
                // passes validation.
                UserSourceProfile sourceProfile = context.getUserSourceManager().getProfile(user);
                Collection<String> roles = sourceProfile.getRoles();
    
                for (String role : roles) {
                    // The comparison ignores case, so "operators" clashes with an existing
                    // "Operators". The break adds at most one error.
                    if (StringUtils.equalsIgnoreCase(role, attempt)) {
                        validatable.error(new ValidationError().addKey("TextFieldEditor.Unique"));
                        break;
                    }
                }
            }
            catch (Exception ex) {
                log.warn("Unable to check for uniqueness of role.", ex);
            }
        }
    }
}
