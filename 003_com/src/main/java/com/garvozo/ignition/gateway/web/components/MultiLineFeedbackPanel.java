/*
 * Feedback panel whose messages are escaped, have line breaks turned into markup, and then have
 * literal 'strong' and '/strong' markers turned into bold tags.
 */
package com.garvozo.ignition.gateway.web.components;

import java.io.Serializable;

import org.apache.wicket.Component;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.util.string.Strings;

public class MultiLineFeedbackPanel extends FeedbackPanel {

    public MultiLineFeedbackPanel(final String id) {
        super(id);
    }

    @Override
    protected Component newMessageDisplayComponent(final String id, final FeedbackMessage message) {
        Serializable serializable = message.getMessage();
        MultiLineLabel label = new MultiLineLabel(id, serializable == null ? "" : serializable.toString()) {
            @Override
            public void onComponentTagBody(final MarkupStream markupStream, final ComponentTag openTag) {
                // Example: Saved 'strong'tag1'/strong' has its quotes escaped to &#039;, which the
                // next line turns back into quotes so the markers match, giving Saved
                // <strong>tag1</strong>.
                CharSequence body = Strings.toMultilineMarkup(Strings.escapeMarkup(getDefaultModelObjectAsString()));

                // turn the 'strong' / '/strong' markers into real strong tags
                String bodyStr = body.toString().replace("&#039;", "'");
                // Only the exact quoted markers are replaced; the rest of the message text stays
                // escaped.
                bodyStr = bodyStr.replace("'strong'", "<strong>");
                bodyStr = bodyStr.replace("'/strong'", "</strong>");
                replaceComponentTagBody(markupStream, openTag, bodyStr);
            }
        };
        // Escaping is done by hand above, so model-string escaping is off; left on,
        // getDefaultModelObjectAsString would escape once more and the strong tags would show up
        // as text.
        label.setEscapeModelStrings(false);
        return label;
    }
}
