/*
 * Panel that renders the throwable in its model, then one block for each exception in its cause
 * chain, each with its class name, message and stack frames. The loop's size comes from
 * ExceptionCountModel walking the chain. Each loop item calls getException to walk the same chain
 * to its own index, so both walks must stop by the same rule. When the model holds null the loop
 * has zero items and only the no-exception label shows.
 */
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.Loop;
import org.apache.wicket.markup.html.list.LoopItem;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.ResourceModel;

/**
 * Displays an exception and each of its causes, with their stack traces.
 */
public class ExceptionDisplay extends Panel {

    public ExceptionDisplay(String id, final IModel<? extends Throwable> exceptionModel) {
        super(id, exceptionModel);

        Label noException = new Label("no-exception", new ResourceModel("ExceptionDisplay.NoException")) {
            @Override
            public boolean isVisible() {
                // Visible only while the panel's model holds no throwable, which is also the case
                // where the loop gets a count of zero.
                boolean vis = ExceptionDisplay.this.getDefaultModelObject() == null;
                return vis;
            }
        };
        
        noException.setOutputMarkupId(true);
        // The placeholder tag keeps a target in the page for Ajax updates while the label is
        // hidden.
        noException.setOutputMarkupPlaceholderTag(true);
        add(noException);


        Loop loop = new Loop("ex", new ExceptionCountModel()) {
            protected void populateItem(LoopItem item) {
                Throwable exception = getException(item.getIndex());
                
                item.add(new Label("message", String.format("%s: %s",
                        exception.getClass().getName(),
                        wrapNull(exception.getMessage()))));

                RepeatingView stack = new RepeatingView("stacktrace-element");
                StackTraceElement[] arr = exception.getStackTrace();
                for (StackTraceElement elm : arr) {
                    stack.add(new Label(stack.newChildId(), elm.toString()));
                }
                item.add(stack);
            }

        };
        add(loop);
    }
    
    private Throwable getException(int idx) {
        Throwable exception = (Throwable) getDefaultModelObject();
        int count = 0;
        // Follows getCause idx times: for A caused by B, index 0 gives A and index 1 gives B.
        while (idx > count) {
            count++;
            exception = exception.getCause() == exception ? null : exception.getCause();
        }
        return exception;
    }

    /**
     * A model that returns the number of causes for an exception.
     */
    private class ExceptionCountModel extends AbstractReadOnlyModel<Integer> {

        @Override
        public Integer getObject() {
            Throwable exception = (Throwable) getDefaultModelObject();
            int count = 0;
            while (exception != null) {
                count++;
                // A throwable that reports itself as its own cause ends the walk instead of being
                // counted again.
                exception = exception.getCause() == exception ? null : exception.getCause();

            }
            return count;
        }
    }

    private String wrapNull(String s) {
        return s == null ? "null" : s;
    }

}
