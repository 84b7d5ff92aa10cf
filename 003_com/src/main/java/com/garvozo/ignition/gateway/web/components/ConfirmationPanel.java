/*
 * Shows a confirmation step for a task: a title, a message and confirm and cancel links inside the
 * config page. Confirm runs the IConfirmedTask, then either redirects to the page class it returns
 * or goes back to the owner panel through onConfirm. An exception is reported to the session and
 * also leads back to the owner. Cancel returns to the owner without running the task.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Page;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebComponent;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.ResourceModel;

public class ConfirmationPanel extends ConfigPanel {

    private Pair<String, String> menuLocation;
    private IConfigPage configPage;

    public ConfirmationPanel(IConfigPage configPage, final ConfigPanel owner, final IConfirmedTask action,
                             String title, String message) {
        this(configPage, owner, action, Model.of(title), Model.of(message));
    }

    /**
     * The implicit super call uses ConfigPanel's no-arg constructor, so the inherited header has
     * no return panel or config page; this class keeps its own configPage and title label and
     * hides the inherited title.
     */
    public ConfirmationPanel(IConfigPage configPage, final ConfigPanel owner, final IConfirmedTask action,
                             IModel<String> title, IModel<String> messageText) {
        // Copied from the owner so the menu keeps the owner's entry selected while this panel is
        // shown.
        menuLocation = owner.getMenuLocation();
        this.configPage = configPage;

        MultiLineLabel message = new MultiLineLabel("message", messageText);
        // The message text is rendered as markup, so callers can pass HTML.
        message.setEscapeModelStrings(false);

        WebComponent loader = new WebComponent("loader");

        Link confirm = new Link("confirm") {
            public void onClick() {
                try {
                    Class<? extends Page> cls = action.execute(ConfirmationPanel.this);
                    if (cls != null) {
                        setResponsePage(cls);
                        return;
                    }
                } catch (Exception ex) {
                    IgnitionSession.get().error(ex);
                }
                onConfirm(owner);
            }
        };
        // The script hides the link, shows the element with class loading-feedback and rewrites
        // parts of dialog-body; it depends on that markup having those classes and at least four
        // children.
        confirm.add(new AttributeAppender("onclick",
                new Model("document.getElementsByClassName('loading-feedback')[0].setAttribute('style','display:block;');" +
                        "document.getElementsByClassName('dialog-body')[0].children[0].innerHTML='Please wait...';" +
                        "document.getElementsByClassName('dialog-body')[0].children[3].setAttribute('style','display:none;');" +
                        "this.setAttribute('style','display:none;');"), " "));
        confirm.add(new AttributeModifier("value", new ResourceModel("words.confirm")));

        Link cancel = new Link("cancel") {
            public void onClick() {
                configPage.setConfigPanel(owner);
            }
        };
        add(new Label("title", title));
        add(message);
        add(loader);
        add(confirm);
        add(cancel);
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return menuLocation;
    }

    @Override
    protected boolean isTitleVisible() {
        return false;
    }

    public void onConfirm(ConfigPanel ownerPanel) {
        configPage.setConfigPanel(ownerPanel);
    }

}
