/*
 * Panel showing a throwable's message with an Ajax link that swaps it for an ExceptionDisplay of
 * the same model and back again. Each click flips both visibilities and repaints the message, the
 * details and the link text.
 */
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

public class ProblemPanel extends Panel {

	Label message;
	ExceptionDisplay details;
	Label linkText;

	public ProblemPanel(String id, IModel<? extends Throwable> model) {
		super(id, model);
		// PropertyModel reads the throwable's message property through getMessage().
		message = new Label("message", new PropertyModel(model, "message"));
		message.setOutputMarkupId(true);
		// Placeholder tags let Ajax find and re-show components that were rendered while
		// invisible.
		message.setOutputMarkupPlaceholderTag(true);
		add(message);
		
		details = new ExceptionDisplay("trace", model);
		details.setVisible(false);
		details.setOutputMarkupId(true);
		details.setOutputMarkupPlaceholderTag(true);
		add(details);
		
		AjaxLink showHideDetails = new AjaxLink("showdetails") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				message.setVisible(!message.isVisible());
				details.setVisible(!details.isVisible());
				target.add(message);
				target.add(details);
				target.add(linkText);
			}
		};
		linkText = new Label("showdetails-text", new AbstractReadOnlyModel() {

			@Override
			public Object getObject() {
				// Read on every render, so after a click the text matches the new details
				// visibility.
				return getString(details.isVisible() ? "ErrorMessage.HideDetailsLink" : "ErrorMessage.ShowDetailsLink");
			}
		});
		linkText.setOutputMarkupId(true);
		showHideDetails.add(linkText);
		add(showHideDetails);
		
	}
}
