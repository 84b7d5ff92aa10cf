/*
 * Shows a logged-in message for the session user along with a logout link, and hides itself unless
 * the session has a logged-in user. Clicking logout clears the session user and sends the browser
 * to the application home page.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.gateway.web.IgnitionSession;

import org.apache.wicket.Application;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.StringResourceModel;

public class UserPanel extends Panel {

	public UserPanel(String id) {
		super(id);

		IModel<IgnitionSession> model = new SessionModel();

		// The SignIn.LoggedInMessage resource is filled with user.username, read from the current
		// session on each render.
		add(new Label("user", new StringResourceModel("SignIn.LoggedInMessage", this, (IModel)model,
				new Object[] {new PropertyModel(model, "user.username")})));

		add(new Link("logout") {

			@Override
			public void onClick() {
				IgnitionSession.get().setUser(null);
				setResponsePage(Application.get().getHomePage());
			}
		});
	}

	@Override
	public boolean isVisible() {
		return IgnitionSession.get().isLoggedIn();
	}

	/**
	 * Loads the current session for each request and drops it on detach, so the session object is
	 * not held in the panel's serialized state.
	 */
	private static class SessionModel extends LoadableDetachableModel<IgnitionSession> {

		@Override
		protected IgnitionSession load() {
			return IgnitionSession.get();
		}
	}
}
