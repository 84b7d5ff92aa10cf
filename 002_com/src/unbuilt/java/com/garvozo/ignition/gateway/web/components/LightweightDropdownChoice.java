package com.garvozo.ignition.gateway.web.components;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Application;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AbstractAjaxBehavior;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Dropdown rendered by client script from a plain list; a selection is sent back by index through
 * an Ajax callback rather than a form post.
 */
public abstract class LightweightDropdownChoice<T> extends Panel {

    private Label displayLabel;
    private WebMarkupContainer choiceHolder;
    private AbstractAjaxBehavior choiceBehavior;
    private IModel<T> model;

    public LightweightDropdownChoice(String id, IModel<T> _model, final IModel<? extends List<? extends T>> choices) {
        super(id, _model);
        model = _model;

        // Currently selected value
        displayLabel = new Label("display", new Model<String>() {
            public String getObject() {
                // choiceToString is called on the current model value; the default version renders
                // a null selection as an empty string.
                return choiceToString(model.getObject());
            }
        });
        // Markup ids are needed so the init script can find the label and the choice container.
        displayLabel.setOutputMarkupId(true);
        add(displayLabel);

        // All values
        choiceHolder = new WebMarkupContainer("choice-holder");
        choiceHolder.setOutputMarkupId(true);
        add(choiceHolder);

        // Repeater handles all values
        ListView<T> choiceList = new ListView<T>("choices", (IModel) choices) {
            @Override
            protected void populateItem(ListItem<T> item) {
                Label label = new Label("choice-display", choiceToString(item.getModelObject()));
                item.add(label);
            }
        };
        choiceHolder.add(choiceList);

        // Clicking an item updates the model
        choiceBehavior = new AbstractDefaultAjaxBehavior() {
            @Override
            protected void respond(AjaxRequestTarget target) {
                String choiceIndex = getRequest().getRequestParameters().getParameterValue("newChoiceIndex").toString();
                // Update model
                T choice = null;
                // A missing or blank index becomes -1 and leaves the model unchanged. A
                // non-numeric value makes parseInt throw.
                int choiceInt = StringUtils.isBlank(choiceIndex) ? -1 : Integer.parseInt(choiceIndex);
                // The bounds check throws out indexes past either end, so an out-of-range click is
                // ignored; the callback still runs.
                if (choiceInt >= 0 && choiceInt < choices.getObject().size()) {
                    // The index is checked against the current choices list, so a list that
                    // changed since rendering can pick a different item.
                    choice = choices.getObject().get(Integer.parseInt(choiceIndex));
                    model.setObject(choice);
                }
                // Trigger update callback
                onChoiceCallback(target);
            }
        };
        add(choiceBehavior);
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        // jQuery must be rendered before the init script, which uses $(document).ready.
        response.render(JavaScriptHeaderItem.forReference(Application.get().getJavaScriptLibrarySettings().getJQueryReference()));
        // The ids and callback URL are passed in single-quoted strings to
        // LightweightDropdownChoice_init, which the page's script must provide.
        response.render(JavaScriptHeaderItem.forScript(String.format("$(document).ready(function(){LightweightDropdownChoice_init('%s', '%s', '%s');});",
                displayLabel.getMarkupId(),
                choiceHolder.getMarkupId(),
                choiceBehavior.getCallbackUrl()), null));
    }

    /**
     * This can be overridden to perform updates when the choice changes.
     */
    protected void onChoiceCallback(AjaxRequestTarget target) {

    }

    /**
     * Allows the user to customize how the options are rendered.
     *
     * @param choice the choice to convert to a string.
     * @return the string representation to render
     */
    protected String choiceToString(T choice) {
        // Default rendering; a null choice renders as an empty string.
        return choice == null ? "" : choice.toString();
    }

}
