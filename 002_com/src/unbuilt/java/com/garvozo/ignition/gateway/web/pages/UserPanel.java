/*
 * Shows a logged-in message with the session user's name and a logout link, and hides itself
 * whenever the session has no logged-in user.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.gateway.web.SRSession;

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

        // Detachable, so the panel does not hold the session between requests; each request loads
        // the current session.
        IModel<SRSession> model = new SessionModel();

        add(new Label("user", new StringResourceModel(
                "SignIn.LoggedInMessage", this, model, new PropertyModel(model, "user.username")
        )));

        add(new Link("logout") {
            @Override
            public void onClick() {
                // Logging out clears the session user and sends the browser to the application's
                // home page.
                SRSession.get().setUser(null);
                setResponsePage(Application.get().getHomePage());
            }
        });
    }

    @Override
    public boolean isVisible() {
        return SRSession.get().isLoggedIn();
    }

    private static class SessionModel extends LoadableDetachableModel<SRSession> {

        protected SRSession load() {
            return SRSession.get();
        }
    }
}
