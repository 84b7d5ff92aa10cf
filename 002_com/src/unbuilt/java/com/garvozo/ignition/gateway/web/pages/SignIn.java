/*
 * Sign-in page with a stateless username and password form whose submit authenticates against the
 * auth profile set in system properties. A successful login stores the user on the session. It
 * then checks the user's roles against the role setting for the section the visitor came from,
 * which getNavLocation reads from the session. On a match the browser continues to the intercepted
 * page, or to the home page if none is stored. Otherwise errors go to the session and show in the
 * feedback panel.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthChallenge;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.util.DefaultFocusBehavior;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.StatelessForm;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.protocol.https.RequireHttps;

@RequireHttps
public class SignIn extends BasePage {

    private LoggerEx log() {
        return LogUtil.getSystemLogger("wicket.SignIn");
    }

    public SignIn() {
        add(new FeedbackPanel("feedback"));
        add(new SignInForm("signInForm"));
    }

    private class SignInForm extends StatelessForm<SignInForm> {
        /**
         * Filled from the request by the compound model set below, which matches the "username"
         * and "password" component ids.
         */
        private String username;
        private String password;

        public SignInForm(String id) {
            super(id);

            setModel(new CompoundPropertyModel<SignInForm>(this));

            TextField<String> username = new TextField<String>("username");
            username.add(new DefaultFocusBehavior());
            add(username);

            add(new PasswordTextField("password") {
                @Override
                protected boolean shouldTrimInput() {
                    // Passwords are passed on exactly as typed; leading or trailing spaces count
                    // as part of them.
                    return false;
                }
            });

            add(new Button("login", new LenientResourceModel("SignIn.SubmitText")));
        }

        @Override
        protected void onSubmit() {
            SRSession session = SRSession.get();
            // A locked-out session is refused before any profile is contacted.
            if (session.isLockedOut()) {
                log().debug("Tried to submit login, but session is locked out.");
                session.error("Too many failed login attempts, please wait a few minutes.");
                return;
            }

            UserSourceManager authManager =
                    ((GatewayContext) Application.get()).getUserSourceManager();

            SystemPropertiesRecord systemProperties =
                    ((GatewayContext) Application.get()).getSystemProperties();
            if (systemProperties == null) {
                log().debug("Tried to submit login, but system properties record missing.");
                throw new IllegalStateException("Unable to find system properties");
            }

            // Read from system properties on every submit, so a changed profile setting applies to
            // the next attempt.
            Long authProfileId = systemProperties.getLongObj(SystemPropertiesRecord.SystemAuthProfileId);
            if (authProfileId == null) {
                log().debug("Tried to submit login, but system auth profile not specified");
                error(BundleUtil.get().getStringLenient(getLocale(), "SignIn.AuthProfileNotSpecified"));
                return;
            }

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
                        SRSession.get().error(BundleUtil.get().getStringLenient(getLocale(),
                                "SignIn.LoginFailed"));
                        // Only rejected credentials are reported here; a missing profile or a role
                        // mismatch is not.
                        SRSession.get().notifyFailedLogin();
                    } else {
                        // If the user was able to authenticate, check to see if they're in the configured
                        // config role set for this panel
                        log().debug("Login attempt succeeded, checking roles...");
                        // The user is stored before the role check, so it stays on the session
                        // even when the roles below do not match; AuthenticatedPage still
                        // re-checks roles on each render.
                        SRSession.get().setUser(user);

                        // Get the current page role, split it on , and compare it to what's in the user's roles.
                        // If we find a match, then they're authorized and we continue with going to the original
                        // destination (falling back to the home page).
                        String requiredRoles = null;
                        // Picks the role setting for the section that led here; getNavLocation
                        // falls back to Config when none is stored.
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

                        // A blank role setting leaves authenticated false, so sign-in is refused
                        // for that section.
                        if (StringUtils.isNotBlank(requiredRoles)) {
                            Set<String> reqRolesSet = new HashSet<String>();
                            // Required roles are lowercased and trimmed, and user roles are
                            // lowercased, so "Admin, Operator" yields {admin, operator} and a user
                            // role OPERATOR matches; StringUtils.split also drops empty pieces, as
                            // in "a,,b".
                            for (String r : StringUtils.split(requiredRoles, ",")) {
                                reqRolesSet.add(r.toLowerCase().trim());
                            }

                            for (String role : user.getRoles()) {
                                if (role != null && reqRolesSet.contains(role.toLowerCase())) {
                                    authenticated = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log().error("Error occurred while signing in.", e);
                // Any exception clears the session user, so a half-finished login leaves nobody
                // signed in, and the exception text is reported through the non-lenient bundle
                // lookup.
                SRSession.get().setUser(null);
                SRSession.get().error(BundleUtil.get().getString(getLocale(), "SignIn.UnexpectedError", e.toString()));
                return ;
            }

            if (authenticated) {
                log().debug("Login succeeded and roles matched. Continuing to original destination...");
                // When an intercepted destination is stored, this call leaves by throwing a
                // restart exception, so the next two lines run only when there is none.
                continueToOriginalDestination();
                log().debug("Continuing to original destination failed. Going to home page.");
                setResponsePage(Application.get().getHomePage());
            } else {
                log().debug("Login succeeded but roles did not match! Not authorized.");
                SRSession.get().error(BundleUtil.get().getStringLenient(getLocale(), "SignIn.NotAuthorized"));
            }
        }
    }

    @Override
    protected NavLocation getNavLocation() {
        // Set by AuthenticatedPage before it redirects here; a direct visit with nothing stored is
        // treated as the Config section.
        NavLocation location = SRSession.get().getCurrentLocation();
        return location != null ? location : NavLocation.Config;
    }
}
