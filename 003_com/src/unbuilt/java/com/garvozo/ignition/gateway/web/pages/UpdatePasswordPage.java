/*
 * Lets a user change their password in a user source chosen from request parameters. Without a
 * "project" parameter it uses the gateway's system auth profile; otherwise it uses that project's
 * auth profile. The constructor resolves the source and the user, and aborts with an HTTP error
 * code when they cannot be loaded. A form bound to this page's fields verifies the current
 * password by authenticating with it, checks the new one against the source's policy and checks
 * that both copies match. It then calls alterPassword and moves to UpdatePasswordDone, passing the
 * scope as "next". Each field shows only its first feedback message in its own label.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthChallenge;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.io.Serializable;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.http.flow.AbortWithHttpErrorCodeException;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.request.resource.ResourceReference;
import org.apache.wicket.util.string.StringValue;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

/**
 * A Wicket-based page for allowing users to change their passwords
 */
public class UpdatePasswordPage extends WebPage {

	final String username;
	/**
	 * Set once the user is found; onSubmit and the new-password validator pass it back to the user
	 * source.
	 */
	User user;
	/**
	 * Name of the resolved user source; getUserSource looks the profile up by this name on each
	 * call.
	 */
	String usersource;
	/**
	 * Forwarded to UpdatePasswordDone as "next"; it is "gateway" when the parameter is absent.
	 */
	final String scope;
    /**
     * Bound by the page's CompoundPropertyModel: the field ids currentPassword, newPassword1 and
     * newPassword2 match these names, so submitted values land here before onSubmit.
     */
    String currentPassword;
    String newPassword1;
    String newPassword2;
    /**
     * Held as fields so validators and onSubmit can reach them; field2's validator reads field1's
     * raw input.
     */
    PasswordTextField currentField;
    PasswordTextField field1;
    PasswordTextField field2;

	public UpdatePasswordPage(PageParameters params) {
        
        GatewayContext context = ((IgnitionWebApp) getApplication()).getContext();
        
        Class<? extends WebPage> logoLinkPage = context.getWebResourceManager().getHomePage();
        BookmarkablePageLink headerLogoLink = new BookmarkablePageLink("logo-home", logoLinkPage);
        add(headerLogoLink);
        
		username = params.get("user").toString();
		scope = params.get("scope").toString("gateway");
		StringValue project = params.get("project");

        String userSourceName;
        
        // isNull is true only when the request has no project parameter at all.
        if (project.isNull()) {
            Long userSourceId = context.getSystemProperties().getSystemAuthProfileId();
            userSourceName = context.getUserSourceManager().getProfile(userSourceId).getName();
        } else {
            try {
                GlobalProps props = context.getProjectManager().getProjectProps(project.toString());
                userSourceName = props.getAuthProfileName();
            } catch (Exception e) {
                log().debugf("Aborting with 404 because project \"%s\" not found.", project.toString());
                throw new AbortWithHttpErrorCodeException(404);
            }
        }
        
        UserSourceProfile profile;
        try {
            
            profile = context.getUserSourceManager().getProfile(userSourceName);
            
            // Scans all users for an exact, case-sensitive username match and takes the first one
            // if several match.
            Optional<User> user = profile.getUsers().stream()
                    .filter(u -> username.equals(u.get(User.Username)))
                    .findFirst();
            
            if (!user.isPresent()) {
                log().debugf("Aborting with 404 because user \"%s\" not found.", username);
                throw new AbortWithHttpErrorCodeException(404);
            }
            
            this.user = user.get();
            this.usersource = userSourceName;
            
        } catch (IllegalArgumentException ex) {
            log().debugf("Aborting with 404 because user source \"%s\" not found.", userSourceName, ex);
            throw new AbortWithHttpErrorCodeException(404);
        } catch (Exception ex) {
            log().debugf("Aborting with 500 because user source throw exception fetching users.", ex);
            throw new AbortWithHttpErrorCodeException(500);
        }
            
		// Because the compound model wraps the page itself, each form component binds by its id to
		// the page field of the same name.
		Form<UpdatePasswordPage> form = new Form<UpdatePasswordPage>("form", new CompoundPropertyModel<>(this)) {
			@Override
			protected void onSubmit() {
				String newPassword = newPassword1;
				boolean success = false;
                try {
					getUserSource().alterPassword(user, currentPassword, newPassword);
					success = true;
				} catch (Exception e) {
					String message = e.getMessage();
					// A failed change becomes an error on the current-password field, using the
					// exception message or its toString when the message is blank, so it shows in
					// feedback0.
					currentField.error(StringUtils.isNotBlank(message) ? message : e.toString()
					);
					log().warn("Error attempting to alter password.", e);
				}
				// The page is left only after a completed change; on failure the form re-renders
				// with the error.
				if (success) {
					setResponsePage(new UpdatePasswordDone(new PageParameters().add("next", scope)));
				}
			}
		};

        currentField = new PasswordTextField("currentPassword");
        currentField.setLabel(Model.of("current password"));
        // The intersection cast makes the lambda Serializable, which Wicket needs in order to
        // store the page with its validators.
        currentField.add((IValidator<String> & Serializable)
            (validatable) -> {
                String text = validatable.getValue();
                boolean valid = false;
                if (StringUtils.isNotBlank(text)) {
                    try {
                        // Skip the expiration check so an already expired password can still be verified
                        BasicAuthChallenge challenge = new BasicAuthChallenge(username, text);
                        challenge.set(UserSourceProfile.PWD_EXPIRATION_BYPASS, "true");
                        AuthenticatedUser authenticated = getUserSource().authenticate(challenge);
                        // A null result means the password did not match; thrown exceptions are
                        // logged and also count as invalid.
                        valid = authenticated != null;
                    } catch (Exception e) {
                        log().warn("Existing password verification failed due to exception.", e);
                    }
                }
                if (!valid) {
                    validatable.error(new ValidationError().addKey("PasswordReset.EnterOriginal"));
                }
            }
        );
        form.add(currentField);

		field1 = new PasswordTextField("newPassword1");
		field1.setLabel(Model.of("new password"));
		field1.add((IValidator<String> & Serializable) (validatable) -> {
            String text = validatable.getValue();
            if (StringUtils.isBlank(text)) {
                validatable.error(new ValidationError().addKey("PasswordReset.EnterNew"));
            } else {
                // A non-null policy result is used directly as the validation message key.
                String policyError = getUserSource().validatePassword(user, text);

                if (policyError != null) {
                    validatable.error(new ValidationError().addKey(policyError));
                }
            }
        });
		form.add(field1);

		field2 = new PasswordTextField("newPassword2");
		field2.setLabel(Model.of("repeat new password"));
		field2.add((IValidator<String> & Serializable) (validatable) ->
        {
            // Uses getInput to read the raw submitted text, since model values are only updated
            // after all fields validate. Example: "abc" against "abd" adds PasswordReset.Mismatch;
            // when either input is blank this check adds nothing.
            String pwd1 = field1.getInput();
            String pwd2 = field2.getInput();
            if (StringUtils.isNotBlank(pwd1) && StringUtils.isNotBlank(pwd2) && !pwd1.equals(pwd2)) {
                validatable.error(new ValidationError().addKey("PasswordReset.Mismatch"));
            }
        });
		form.add(field2);

		form.add(new SubmitLink("submit", form));

		// Each label shows its field's first feedback message and is hidden when the field has
		// none.
		form.add(new CustomFeedbackLabel("feedback0", currentField));
		form.add(new CustomFeedbackLabel("feedback1", field1));
		form.add(new CustomFeedbackLabel("feedback2", field2));

		add(form);
	}

	private UserSourceProfile getUserSource() {
		GatewayContext context = ((IgnitionWebApp) getApplication()).getContext();
        return context.getUserSourceManager().getProfile(usersource);
	}


	/**
	 * Builds a logger on every call under the fixed name gateway.web.PasswordResetPage.
	 */
	private LoggerEx log() {
		return LoggerEx.newBuilder().build("gateway.web.PasswordResetPage");
	}

	@Override
	public void renderHead(IHeaderResponse response) {
		// jQuery is rendered before the Foundation script, which is loaded after it and uses it.
		ResourceReference jQuery = getApplication().getJavaScriptLibrarySettings().getJQueryReference();
		response.render(JavaScriptHeaderItem.forReference(jQuery));
		response.render(JavaScriptHeaderItem.forUrl("/res/sys/js/foundation.min.js"));
	}

    private class CustomFeedbackLabel extends Label {
		final PasswordTextField field;
		private CustomFeedbackLabel(String id, PasswordTextField field) {
			super(id, new SimplerFeedbackModel(field));
			this.field = field;
		}

		@Override
		public boolean isVisible() {
			return field.hasFeedbackMessage();
		}
	}

	private class SimplerFeedbackModel extends AbstractReadOnlyModel<String> {
		final TextField field;
		SimplerFeedbackModel(TextField field) {
			this.field = field;
		}

		@Override
        public String getObject() {
			// Returns only the first message, or null when there is none; in that case the owning
			// label's isVisible also hides it.
			if (field.hasFeedbackMessage()) {
				return field.getFeedbackMessages().iterator()
						.next().getMessage().toString();
			} else {
				return null;
			}
		}
	}
}
