/*
 * Checks a login against a chosen user source profile. The form fills a TestCommand from the
 * dropdown, username and password fields, and on submit the profile is looked up by the selected
 * record's id and asked to authenticate a basic username/password challenge. A null user reports
 * failure in the session, while a returned user switches the config page to
 * AuthenticationTestSuccess with this panel as the way back. Exceptions become session warnings or
 * errors.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthChallenge;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.user.PasswordExpiredException;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.FormComponentFeedbackRow;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.models.RecordChoiceModel;
import com.garvozo.ignition.gateway.web.models.RecordChoiceRenderer;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.Serializable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.CompoundPropertyModel;

public class AuthenticationTestPage extends ConfigPanel {
    
    @Override
    public Pair<String, String> getMenuLocation() {
        // Reports the same menu location as UserManagementPage, so this panel sits under that menu
        // entry.
        return UserManagementPage.MENU_ENTRY.getMenuLocation();
    }

    @Override
    protected String getTipLabelKey() {
        return "Config.Authentication.Test.Tip";
    }

    public AuthenticationTestPage(final IConfigPage configPage) {
        super("Config.Authentication.Test.PanelTitle");
        
        Form<TestCommand> form = new Form<TestCommand>("loginform", new CompoundPropertyModel<TestCommand>(new TestCommand()))  {
            @Override
            protected void onSubmit() {
                // By the time onSubmit runs, the compound model has copied the dropdown, username
                // and password values into this command.
                TestCommand command = getModelObject();
                try {
                    UserSourceProfile profile = IgnitionGateway.get().getUserSourceManager().getProfile(command.profile.getId());
                    AuthenticatedUser user = profile.authenticate(
                            new BasicAuthChallenge(command.getUsername(), StringUtils.defaultString(command.getPassword())));
                    
                    if (user == null) {
                        // The message is resolved with the form model available for substitution,
                        // so it can include what the user typed, and it is HTML-escaped before
                        // going into the session feedback.
                        IgnitionSession.get().error(StringEscapeUtils.escapeHtml4(getString("Config.Authentication.Test.LoginFailed", getModel())));
                    }
                    else {
                        IgnitionSession.get().info(getString("Config.Authentication.Test.LoginSucceeded", getModel()));
                        // Passing this panel instance lets the success panel's return link bring
                        // back this same panel.
                        configPage.setConfigPanel(new AuthenticationTestSuccess(user, configPage, AuthenticationTestPage.this));
                    }
                }
                catch(PasswordExpiredException e) {
                    IgnitionSession.get().warn("Password is expired.");
                }
                catch(Exception e) {
                    IgnitionSession.get().error(e);
                }
            }
        };

        DropDownChoice<UserSourceProfileRecord> dropdown = new DropDownChoice<UserSourceProfileRecord>("profile",
                new RecordChoiceModel<UserSourceProfileRecord>(UserSourceProfileRecord.META, false),
                new RecordChoiceRenderer<UserSourceProfileRecord>(UserSourceProfileRecord.META, "??"));
        dropdown.setRequired(true);
        TextField<String> username = new TextField<String>("username");
        username.setRequired(true);
        // Trimming is turned off so leading or trailing spaces stay part of the password as typed.
        PasswordTextField password = new PasswordTextField("password") {
            @Override
            protected boolean shouldTrimInput() {
                return false;
            }
        };
        // Because the password is not required, the form also submits with it left empty, and
        // onSubmit then sends an empty string.
        password.setRequired(false);
        
        form.add(wrap(dropdown));
        form.add(wrap(username));
        form.add(wrap(password));
        add(form);
        
        Button submit = new Button("submit-button", new LenientResourceModel("Config.Authentication.Test.SubmitText"));
        form.add(submit);
    }
    
    /**
     * Puts a field inside a feedback row whose id is the field id plus "c", so "username" becomes
     * "usernamec", and the markup must have that container around the field.
     */
    private WebMarkupContainer wrap(FormComponent c) {
        FormComponentFeedbackRow row = new FormComponentFeedbackRow(c.getId() + "c");
        row.add(c);
        return row;
    }
    
    /**
     * This is the form's backing object. profile and password are transient, so when the page is
     * serialized they are not written and come back as null.
     */
    public class TestCommand implements Serializable {
        transient UserSourceProfileRecord profile = null;
        String username = "";
        transient  String password = "";
        
        public UserSourceProfileRecord getProfile() {
            return profile;
        }

        public void setProfile(UserSourceProfileRecord profile) {
            this.profile = profile;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
    

}
