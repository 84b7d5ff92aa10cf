/*
 * Renders a label for the selected value and a list of choice labels. Client script reports the
 * index of the picked choice to an Ajax callback, which writes that choice into the model.
 * renderHead passes the label id, the list holder id and the callback URL to the client
 * initializer once the document is ready. Subclasses react to a pick through onChoiceCallback and
 * control the shown text through choiceToString.
 */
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
 * A custom alternative to the sometimes heavyweight DropdownChoice.
 *
 */
public abstract class LightweightDropdownChoice<T> extends Panel {
    private Label displayLabel;
    private WebMarkupContainer choiceHolder;
    private AbstractAjaxBehavior choiceBehavior;
    private IModel<T> model;

    public LightweightDropdownChoice(String id, IModel<T> iModel, IModel<? extends List<? extends T>> choices) {
        super(id, iModel);

        model = iModel;

        // getObject is overridden, so the display text follows the current selection on every
        // render rather than a value captured at construction.
        displayLabel = new Label("display", new Model<String>() {
            @Override
            public String getObject() {
                return choiceToString(model.getObject());
            }
        });
        // Markup ids are written out so the client script can find the label and the choice holder
        // by id.
        displayLabel.setOutputMarkupId(true);
        add(displayLabel);

        choiceHolder = new WebMarkupContainer("choice-holder");
        choiceHolder.setOutputMarkupId(true);
        add(choiceHolder);
        ListView<T> choiceList = new ListView<T>("choices", (IModel) choices) {
            @Override
            protected void populateItem(ListItem<T> item) {
                Label label = new Label("choice-display", choiceToString(item.getModelObject()));
                item.add(label);
            }
        };
        choiceHolder.add(choiceList);

        choiceBehavior = new AbstractDefaultAjaxBehavior() {
            @Override
            protected void respond(AjaxRequestTarget target) {
                String choiceIndex = LightweightDropdownChoice.this.getRequest().getRequestParameters().getParameterValue("newChoiceIndex").toString();
                T choice = null;
                // Selecting "blank" is represented by index -1, and it is allowed.
                int choiceInt = (StringUtils.isBlank(choiceIndex)) ? -1 : Integer.parseInt(choiceIndex);
                // An index is applied only when it falls inside the current choices list. With
                // three choices, "2" selects the third, while -1 from a blank parameter or any
                // index of 3 or more leaves the model unchanged.
                if( choiceInt >= 0 && choiceInt < choices.getObject().size()) {
                    choice = choices.getObject().get(Integer.parseInt(choiceIndex));
                    model.setObject(choice);
                }
                // The callback runs whether or not the model changed.
                onChoiceCallback(target);
            }
        };
        add(choiceBehavior);
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        // jQuery is rendered first because the init script relies on $(document).ready.
        response.render(JavaScriptHeaderItem.forReference(Application.get().getJavaScriptLibrarySettings().getJQueryReference()));
        response.render(JavaScriptHeaderItem.forScript(String.format("$(document).ready(function(){LightweightDropdownChoice_init('%s', '%s', '%s');});",
                displayLabel.getMarkupId(), choiceHolder.getMarkupId(), choiceBehavior.getCallbackUrl()),
                null));
    }

    /**
     * No-op hook; override it to add components to the target after a pick.
     */
    protected void onChoiceCallback(AjaxRequestTarget target) {

    }

    /**
     * A null choice, including the initial null model value, renders as an empty string.
     */
    protected String choiceToString(T choice) {
        return choice == null ? "" : choice.toString();
    }
}
