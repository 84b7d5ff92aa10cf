/*
 * Wraps a text field and two status images in a panel. Each input event submits the field over
 * Ajax, and the field's validator calls the subclass's isValid. Both images are then re-rendered,
 * and each one's visibility follows the field's validity, so exactly one shows. The "bad" image's
 * tooltip shows the field's first feedback message. Subclasses may swap the field through
 * newTextField or change the error key through getErrorResourceKey.
 */
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.validator.AbstractValidator;

/**
 * This class provides a text field that will be validated as the user types.
 * A "good" or "bad" image next to the field shows the current validation state.
 */
public abstract class AjaxValidatedTextField<T> extends Panel {

	TextField<T> field;
	Image imgGood;
	Image imgBad;

	public AjaxValidatedTextField(String id, IModel<T> textModel) {
		super(id);
		field = newTextField("field", textModel);
		field.setOutputMarkupId(true);

		field.add(new AjaxFormComponentUpdatingBehavior("oninput") {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				update(target);
			}

			@Override
			protected void onError(AjaxRequestTarget target, RuntimeException e) {
				// Invalid input lands in onError, which still refreshes both images so the "bad"
				// one appears with the new message.
				update(target);
			}

			private void update(AjaxRequestTarget target) {
				target.add(imgGood);
				target.add(imgBad);
			}
		});

		field.add(new InternalValidator());

		imgGood = new Image("good", new PackageResourceReference(AjaxValidatedTextField.class,
				"res/overlay_correct.png")) {
			@Override
			public boolean isVisible() {
				return field.isValid();
			}
		};
		imgGood.setOutputMarkupId(true);
		// A placeholder tag is kept while the image is hidden, so a later Ajax update has a place
		// to put it back.
		imgGood.setOutputMarkupPlaceholderTag(true);

		imgBad = new Image("bad", new PackageResourceReference(AjaxValidatedTextField.class,
				"res/overlay_attention.png")) {
			@Override
			public boolean isVisible() {
				return !field.isValid();
			}
		};
		imgBad.setOutputMarkupId(true);
		imgBad.setOutputMarkupPlaceholderTag(true);

		// Show the first validation message of the field as the tooltip of the "bad" image
		imgBad.add(new AttributeAppender("title", new AbstractReadOnlyModel<String>() {
			@Override
			public String getObject() {
				// Returns an empty title when the field has no message; otherwise the first
				// message is marked rendered, since this tooltip is where it is shown.
				FeedbackMessage fm = field.getFeedbackMessages().first();
				if (fm != null) {
					fm.markRendered();
					return fm.getMessage().toString();
				}
				return "";
			}
		}, ""));

		add(field);
		add(imgGood);
		add(imgBad);

		// Only the panel's children are written out, not the panel's own tag.
		setRenderBodyOnly(true);
	}

	protected TextField<T> newTextField(String id, IModel<T> textModel) {
		return new TextField<T>(id, textModel);
	}

	public TextField<T> getField() {
		return field;
	}

	protected String getErrorResourceKey() {
		return "ErrorMessage.GenericValidatorError";
	}

	protected abstract boolean isValid(T value);

	private class InternalValidator extends AbstractValidator<T> {

		protected void onValidate(IValidatable<T> validatable) {
			// A false result from isValid records an error whose text comes from resourceKey,
			// which is ErrorMessage.GenericValidatorError unless a subclass overrides
			// getErrorResourceKey.
			if (!isValid(validatable.getValue()))
				error(validatable);
		}

		@Override
		protected String resourceKey() {
			return getErrorResourceKey();
		}
	}

}
