/*
 * Row container whose error styling reacts to feedback messages from anywhere under its
 * grandparent, so sibling components also mark the row as erroneous.
 */
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.feedback.ContainerFeedbackMessageFilter;
import org.apache.wicket.feedback.IFeedbackMessageFilter;

public class DynamicEditorFeedbackRow extends FormComponentFeedbackRow {

    public DynamicEditorFeedbackRow(String id) {
        super(id);
    }

    @Override
    protected IFeedbackMessageFilter getMessagesFilter() {
        return new ContainerFeedbackMessageFilter(getParent().getParent());
    }
}
