package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.IDescriptiveChoiceRenderer;

import java.util.List;

import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.RadioChoice;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.string.Strings;

/**
 * A radio choice that shows a description under each choice's label, taken from the choice
 * renderer's {@link IDescriptiveChoiceRenderer#getDescriptionValue(Object)}, so that users can see
 * at a glance what each choice means.
 */
public class DescriptiveRadioChoice<T> extends RadioChoice<T> {

    public DescriptiveRadioChoice(String id, IModel<T> model, IModel<? extends List<? extends T>> choices,
                                  IChoiceRenderer<? super T> renderer) {
        super(id, model, choices, renderer);
    }

    /**
     * Adds the description after the choice's label. A renderer that gives no description, or is
     * not an {@link IDescriptiveChoiceRenderer}, adds nothing.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected String getSuffix(int index, T choice) {
        String suffix = super.getSuffix(index, choice);
        // The type is checked on every call, since the constructor takes any IChoiceRenderer and a
        // plain renderer has no descriptions.
        if (getChoiceRenderer() instanceof IDescriptiveChoiceRenderer<?> renderer) {
            Object description = ((IDescriptiveChoiceRenderer<? super T>) renderer).getDescriptionValue(choice);
            if (description != null) {
                // Only the surrounding div is markup. The description is escaped, so its text can
                // never add tags to the page.
                CharSequence text = Strings.escapeMarkup(description.toString());
                // The description comes before the inherited suffix, so it sits right under its
                // own label and ahead of any separator.
                return "<div class=\"description\">" + text + "</div>" + suffix;
            }
        }
        return suffix;
    }
}
