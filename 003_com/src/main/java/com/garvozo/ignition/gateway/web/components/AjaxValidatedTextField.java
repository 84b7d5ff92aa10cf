/*
 * Panel wrapping a text field with two status images, one shown while the field is valid and one
 * while it is not. An Ajax behavior on the chosen client event submits the field's value, which
 * runs the subclass isValid check through an internal validator, calls the onUpdate or onError
 * hook, and re-renders both images. The invalid image's title shows the field's first feedback
 * message.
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

public abstract class AjaxValidatedTextField<T> extends Panel {
    TextField<T> field;
    Image imgGood;
    Image imgBad;

    public AjaxValidatedTextField(String id, IModel<T> model) {
        // The default "oninput" event revalidates on each change of the input's value.
        this(id, model, "oninput");
    }


    public AjaxValidatedTextField(String id, IModel<T> model, String event) {
        super(id);

        // newTextField is called from this constructor, so an override runs before any subclass
        // fields are assigned.
        this.field = newTextField("field", model);

        field.setOutputMarkupId(true);
        field.add(new AjaxFormComponentUpdatingBehavior(event){
            protected void onUpdate(AjaxRequestTarget ajaxRequestTarget) {
                AjaxValidatedTextField.this.onUpdate(ajaxRequestTarget);
                update(ajaxRequestTarget);
            }

            // Called when conversion or validation fails; the images are still refreshed so the
            // invalid image appears.
            protected void onError(final AjaxRequestTarget target, RuntimeException e) {
                AjaxValidatedTextField.this.onError(target);
                update(target);
            }

            private void update(final AjaxRequestTarget target) {
                target.add(imgGood);
                target.add(imgBad);
            }
        });

        field.add(new InternalValidator());

        imgGood = new Image("good", new PackageResourceReference(AjaxValidatedTextField.class, "res/overlay_correct.png")){
            public boolean isVisible() {
                // Visibility follows the field's last validation, so each Ajax update switches
                // between the two images.
                return field.isValid();
            }
        };
        imgGood.setOutputMarkupId(true);
        // The placeholder tag lets a hidden image still be replaced and later shown by an Ajax
        // update.
        imgGood.setOutputMarkupPlaceholderTag(true);

        imgBad = new Image("bad", new PackageResourceReference(AjaxValidatedTextField.class, "res/overlay_attention.png")){
            public boolean isVisible() {
                return !field.isValid();
            }
        };
        imgBad.setOutputMarkupId(true);
        imgBad.setOutputMarkupPlaceholderTag(true);
        imgBad.add(new AttributeAppender("title", new AbstractReadOnlyModel<String>() {
            @Override
            public String getObject() {
                // Marks the message rendered so Wicket treats it as displayed; without a message
                // the title gets an empty string.
                FeedbackMessage message = field.getFeedbackMessages().first();
                if (message != null) {
                    message.markRendered();
                    return message.getMessage().toString();
                }
                return "";
            }
        }, ""));

        add(field);
        add(imgGood);
        add(imgBad);
        // Only the field and the images are written out, not the panel's own tag.
        setRenderBodyOnly(true);
    }

    public TextField<T> getField() {
        return field;
    }

    protected abstract boolean isValid(T object);


    /**
     * Allows subclasses to hook into onUpdate.
     * @param target the Ajax request target.
     */
    protected void onUpdate(final AjaxRequestTarget target) {

    }

    protected void onError(final AjaxRequestTarget target) {

    }

    protected String getErrorResourceKey() {
        return "ErrorMessage.GenericValidatorError";
    }

    protected TextField<T> newTextField(String id, IModel<T> model) {
        return new TextField<>(id, model);
    }

    /**
     * Reports an error for the converted value whenever isValid returns false, using the key from
     * getErrorResourceKey so subclasses can change the message.
     */
    private class InternalValidator extends AbstractValidator<T> {
        protected void onValidate(IValidatable<T> validatable) {
            if (!AjaxValidatedTextField.this.isValid(validatable.getValue())) {
                error(validatable);
            }
        }

        protected String resourceKey() {
            return AjaxValidatedTextField.this.getErrorResourceKey();
        }
    }

}
