/*
 * Serves the gateway's HTTPS sign-in page, which shows a breadcrumb, a trial bar, a feedback panel
 * and a stateless username/password form. On submit, the form reads the system auth profile id
 * from the system properties and authenticates the typed credentials against that profile. It then
 * checks that at least one of the user's roles is in the comma-separated role list for the
 * session's current navigation location. Only on a role match is the user stored in the session
 * and sent onward. An expired password redirects to the password update page, and other failures
 * leave an error message for the feedback panel.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthChallenge;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.user.PasswordExpiredException;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.TrialBar;
import com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumb;
import com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumbModel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.util.DefaultFocusBehavior;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Application;
import org.apache.wicket.RestartResponseAtInterceptPageException;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.StatelessForm;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.protocol.https.RequireHttps;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@RequireHttps
public class SignIn extends BasePage {

    public SignIn() {

        GatewayBreadCrumbModel breadCrumbModel = new GatewayBreadCrumbModel();
        GatewayBreadCrumb breadCrumbBar = new GatewayBreadCrumb(getNavLocation(), breadCrumbModel);
        add(breadCrumbBar);

        add(new TrialBar("demo", null));
        // The panel renders only when there are feedback messages, so an error stored on the
        // session by onSubmit shows here after the form posts back.
        add(new FeedbackPanel("feedback") {
            public boolean isVisible() {
                return anyMessage();
            }
        });
        add(new SignInForm("sign-in-form"));
    }

    /**
     * The form is its own model object, so the submitted values land in the two private fields
     * below before onSubmit runs.
     */
    private class SignInForm extends StatelessForm<SignInForm> {

        private String username;
        private String password;

        public SignInForm(String id) {
            super(id);

            // CompoundPropertyModel binds each child component to the field whose name matches its
            // id, so the ids "username" and "password" fill the username and password fields.
            this.setModel(new CompoundPropertyModel(this));

            TextField<?> username = new TextField("username");
            username.add(new DefaultFocusBehavior());

            add(username);
            // Trimming is turned off so that leading or trailing spaces in a password reach the
            // auth challenge unchanged.
            add(new PasswordTextField("password") {
                protected boolean shouldTrimInput() {
                    return false;
                }
            });
            add(new Button("button", new LenientResourceModel("SignIn.SubmitText")));
        }

        protected void onSubmit() {
            UserSourceManager authManager = ((IgnitionWebApp) Application.get()).getContext().getUserSourceManager();
            SystemPropertiesRecord systemProperties = ((IgnitionWebApp) Application.get()).getContext().getSystemProperties();

            // A missing properties record is thrown as an exception rather than shown as a form
            // message, unlike the missing profile id below.
            if (systemProperties == null) {
                log().debug("Tried to submit login, but system properties record missing.");
                throw new IllegalStateException("Unable to find system properties");
            }

            Long authProfileId = systemProperties.getLongObj(SystemPropertiesRecord.SystemAuthProfileId);

            if (authProfileId == null) {
                log().debug("Tried to submit login, but system auth profile not specified");
                error(BundleUtil.get().getStringLenient(getLocale(), "SignIn.AuthProfileNotSpecified"));
                return;
            }

            // This flag stays false unless a role matches, and it alone decides between continuing
            // and the not-authorized message after the try block. A failed login or a missing
            // profile also leaves it false, so those paths end in that branch as well.
            boolean authenticated = false;

            try {
                UserSourceProfile profile = authManager.getProfile(authProfileId);

                if (profile == null) {
                    log().debug("Tried to submit login, but auth profile missing");
                    error(BundleUtil.get().getStringLenient(getLocale(), "SignIn.NoAuthProfile"));
                } else {
                    log().debugf("Attempting to sign into web UI using auth profile \"%s\" and user \"%s\"",
                            profile.getName(), username);

                    AuthenticatedUser user = profile.authenticate(new BasicAuthChallenge(username, password));

                    if (user == null) {
                        log().debug("Login attempt failed");
                        IgnitionSession.get().error(
                                BundleUtil.get().getStringLenient(getLocale(), "SignIn.LoginFailed"));
                    } else {
                        log().debug("Login attempt succeeded, checking roles...");

                        String requiredRoles = null;
                        // A location without a case here leaves requiredRoles null, and a blank or
                        // null list means no role can match, so the sign-in is refused.
                        switch (getNavLocation()) {
                            case Config:
                                requiredRoles = systemProperties.getString(SystemPropertiesRecord.ConfigRoleName);
                                break;
                            case Status:
                                requiredRoles = systemProperties.getString(SystemPropertiesRecord.StatusPageRoleName);
                                break;
                            case Home:
                                requiredRoles = systemProperties.getString(SystemPropertiesRecord.HomePageRoleName);
                                break;
                        }

                        log().debugf("Required roles for page[%s]: \"%s\", user's roles: %s",
                                getNavLocation(), requiredRoles, user.getRoles());

                        // Required roles are lowercased and trimmed, and user roles only
                        // lowercased. For example, "Administrator, Operator" becomes
                        // {"administrator", "operator"}, so a user role "OPERATOR" matches but "
                        // operator" with a leading space does not.
                        if (StringUtils.isNotBlank(requiredRoles)) {
                            Set<String> reqRolesSet = new HashSet<>();
                            for (String r : StringUtils.split(requiredRoles, ",")) {
                                reqRolesSet.add(r.toLowerCase().trim());
                            }

                            for (String role : user.getRoles()) {
                                if (role != null) {
                                    if (reqRolesSet.contains(role.toLowerCase())) {
                                        authenticated = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (authenticated) {
                            IgnitionSession.get().setUser(user);
                        }
                    }
                }
            } catch (PasswordExpiredException pee) {
                // This catch precedes the generic one so an expired password is not reported as an
                // error. The restart exception records the current request as the intercepted one
                // and sends the username to the update page as the "user" parameter.
                throw new RestartResponseAtInterceptPageException(
                        UpdatePasswordPage.class,
                        new PageParameters().add("user", username)
                );
            } catch (Exception e) {
                // Any other failure clears the session user and shows the exception's toString
                // text in the localized message.
                log().error("Error occurred while signing in.", e);
                IgnitionSession.get().setUser(null, false);
                IgnitionSession.get().error(BundleUtil.get().getString(getLocale(), "SignIn.UnexpectedError", e.toString()));
                return;
            }

            if (authenticated) {
                log().debug("Login succeeded and roles matched. Continuing to original destination...");
                // When an intercepted URL is stored, this call redirects by throwing, so the lines
                // after it run only when there is no original destination.
                continueToOriginalDestination();
                log().debug("Continuing to original destination failed. Going to home page.");
                setResponsePage(Application.get().getHomePage());
            } else {
                log().debug("Login succeeded but roles did not match! Not authorized.");
                IgnitionSession.get().error(
                        BundleUtil.get().getStringLenient(getLocale(), "SignIn.NotAuthorized"));
            }

        }
    }

    /**
     * The named system logger is looked up on each call, so no logger field is held by the page.
     */
    private LoggerEx log() {
        return LogUtil.getSystemLogger("wicket.SignIn");
    }

    @Override
    protected NavLocation getNavLocation() {
        // The session's current location picks both the breadcrumb and the role property checked
        // at sign-in, and falls back to Status when none is set.
        NavLocation location = IgnitionSession.get().getCurrentLocation();
        if (location != null)
            return location;
        else
            return NavLocation.Status;
    }


}
