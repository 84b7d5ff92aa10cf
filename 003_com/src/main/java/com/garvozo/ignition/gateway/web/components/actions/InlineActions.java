package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.web.components.InvisibleContainer;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.OnLoadHeaderItem;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;

/**
 *  An inline actions panel to contain all the inlined actions. Shows up to two actions inline;
 *  with more than two, every action after the first goes into a "more actions" dropdown.
 */
public class InlineActions extends Panel {

    private MoreActionsView view;
    private List<Component> components = new ArrayList<>();

    /**
     * The constructor only creates the view; actions are collected through it and attached to the
     * panel when done() runs.
     */
    public InlineActions(String id) {
        super(id);
        view = new MoreActionsView();
        setOutputMarkupId(true);
    }

    /**
     * Actions added through this view are only recorded, not attached, until done() places them.
     */
    public RepeatingView getView() {
        return view;
    }

    /**
     * Call once, after all actions are added. Every markup id is filled either by an action or by
     * an InvisibleContainer, so the template always resolves whatever the count (zero, one, two,
     * or more).
     */
    public void done() {

        // The first component is always the primary action. With exactly two components the second is shown
        // inline as the secondary action; with more than two, the 2nd and later components go into the more
        // actions section instead.
        int count = components.size();
        if(count > 0) {

            Component primary = components.get(0);  // Can access this since count is at least one
            // Each action component must have a child with id "link"; that child receives the
            // button styling.
            primary.get("link").add(new CSSAttributeAppender("primary small button") {

                @Override
                public String getCssClass() {
                    // Computed at render time, so the disabled class follows the primary's enabled
                    // state as it is then.
                    String css = super.getCssClass();
                    if(!primary.isEnabled()) {
                        css += " disabled";
                    }
                    return css;
                }
            });
            add(primary);
        }
        else {
            add(new InvisibleContainer("primary-action-link"));
        }

        if (count == 2) {
            Component secondary = components.get(1);
            secondary.get("link").add(new CSSAttributeAppender("secondary small button"));
            add(secondary);
        }
        else {
            add(new InvisibleContainer("secondary-action-link"));
        }

        if (count > 2) {

            // addComponent goes through super.add, so these components become real children of the
            // view and are not recorded again.
            for (int i = 1; i < count; i++)     // Add the components 2nd and on to the more actions section.
                view.addComponent(components.get(i));

            WebMarkupContainer moreActionsDiv = new WebMarkupContainer("more-actions-div");
            moreActionsDiv.add(view);
            moreActionsDiv.setOutputMarkupId(true);
            add(moreActionsDiv);

            WebMarkupContainer moreLink = new WebMarkupContainer("more-actions-link");
            moreLink.setOutputMarkupId(true);
            moreLink.add(new AttributeAppender("data-toggle", moreActionsDiv.getMarkupId()));
            moreLink.setVisible(count > 2);
            add(moreLink);
        }
        else {
            add(new InvisibleContainer("more-actions-div"));
            add(new InvisibleContainer("more-actions-link"));
        }
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        super.renderHead(response);

        // Relies on setOutputMarkupId(true) from the constructor so that this id exists in the
        // page.
        response.render(OnLoadHeaderItem.forScript(String.format("$('#%s').foundation()", getMarkupId())));
    }

    /** A RepeatingView that provides IDs based on the number of items that have been added. */
    private class MoreActionsView extends RepeatingView {

        MoreActionsView() {
            super("more-actions");
        }

        @Override
        public String newChildId() {
            // The id depends on how many actions have been recorded so far. The first gets
            // "primary-action-link" and the second "secondary-action-link", matching the panel's
            // markup; any later one gets a generated id. A component must be added right after its
            // id is taken.
            int idCounter = components.size();
            if(idCounter == 0)
                return "primary-action-link";
            if(idCounter == 1)
                return "secondary-action-link";
            return super.newChildId();
        }

        private void addComponent(Component component) {
            super.add(component);
        }

        // Overridden to allow us to keep track of the components that have been added to the more actions list.
        @Override
        public MarkupContainer add(Component... childs) {
            components.addAll(Arrays.asList(childs));
            return this;
        }
    }
}
