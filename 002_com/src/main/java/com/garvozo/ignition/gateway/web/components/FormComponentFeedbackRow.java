/*
 * Container that switches its class attribute between a normal and an error style, depending on
 * whether the session holds feedback messages accepted by getMessagesFilter. The behavior works
 * out the class each time the tag renders. Subclasses widen or narrow the scope by overriding the
 * filter.
 */
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.Component;
import org.apache.wicket.Session;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.feedback.ContainerFeedbackMessageFilter;
import org.apache.wicket.feedback.IFeedbackMessageFilter;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;

/**
 * A markup container for the editor rows - shows error styling when an error is added inside.
 */
public class FormComponentFeedbackRow extends WebMarkupContainer {

    String normalClass  = "trow-body";
    String errorClass   = "trow-bodyERROR";

    public FormComponentFeedbackRow(String id) {
        super (id);

        add(new FeedbackClassModifier());

    }

    protected String getCssClass() {
        // Any accepted message, whatever its level, selects the error class.
        return Session.get().getFeedbackMessages().messages(getMessagesFilter()).size() != 0 ? errorClass : normalClass;
    }

    protected IFeedbackMessageFilter getMessagesFilter() {
        return new ContainerFeedbackMessageFilter(this);
    }

    class FeedbackClassModifier extends Behavior {

        @Override
        public void onComponentTag(Component component, ComponentTag tag) {
            if (isEnabled(component)) {
                // The whole class attribute is replaced, not appended to, so other classes in the
                // markup are lost.
                tag.getAttributes().put("class", getCssClass());
            }
        }
    }
}
