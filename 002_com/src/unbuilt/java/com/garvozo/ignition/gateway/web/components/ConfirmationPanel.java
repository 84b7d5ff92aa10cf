/*
 * Shows a message with confirm and cancel links, as a config panel standing in for its owner
 * panel. Confirm runs the task with this panel, and a returned page class becomes the response.
 * Otherwise the owner panel is shown again, also when the task throws and the error is reported to
 * the session. Cancel returns to the owner panel without running anything.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Page;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.ResourceModel;

/**
 * This class is designed to let an inline text confirmation
 * box pop up when deleting a resource or similar task.
 */
public class ConfirmationPanel extends ConfigPanel {
	
	String[] path;
	IModel<String> title;
	
	public ConfirmationPanel(final IConfigPage configPage, final ConfigPanel owner, final IConfirmedTask action, String title, String message) {
		this(configPage, owner, action, Model.of(title), Model.of(message));
	}
	
	public ConfirmationPanel(final IConfigPage configPage, final ConfigPanel owner, final IConfirmedTask action, IModel<String> title, IModel<String> messageText) {
		this.title = title;
		// Takes the owner's menu path, so getMenuPath reports the same location as the panel the
		// confirmation came from.
		path = owner.getMenuPath();
		
		MultiLineLabel message = new MultiLineLabel("message", messageText);
		// Escaping is off, so any HTML in the message text is rendered as markup.
		message.setEscapeModelStrings(false);
		
		Link confirm = new Link("confirm") {
			public void onClick() {
				try {
					Class<? extends Page> nextPage = action.execute(ConfirmationPanel.this);
					if (nextPage != null) {
						setResponsePage(nextPage);
						return;
					}
					
				} catch (Exception ex) {
					SRSession.get().error(ex);
				}
				
				configPage.setConfigPanel(owner);
			}
		};
		confirm.add(new AttributeModifier("value", new ResourceModel("words.confirm")));

		Link cancel = new Link("cancel") {
			public void onClick() {
				configPage.setConfigPanel(owner);		
			}		
		};
		
		add(message);
		add(confirm);
		add(cancel);
	}
	
	@Override
	public String[] getMenuPath() {
		return path;
	}
	
	@Override
	public IModel<String> getTitleModel() {
		return title;
	}
}
