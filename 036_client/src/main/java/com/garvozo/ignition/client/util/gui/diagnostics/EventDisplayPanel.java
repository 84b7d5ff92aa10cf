package com.garvozo.ignition.client.util.gui.diagnostics;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 * A titled panel that shows the details of one event: an optional heading, the event's message
 * and a list of further details, each as a name and a value. The texts are HTML fragments, so
 * they must be escaped by the caller; a value may hold line breaks as {@code <br>}.
 */
public class EventDisplayPanel extends JPanel {
    private final JEditorPane display;

    public EventDisplayPanel(String title) {
        super(new BorderLayout());
        TitledBorder border = BorderFactory.createTitledBorder(title);
        border.setTitleFont(new Font("Dialog", Font.BOLD, 11));
        setBorder(border);

        display = new JEditorPane("text/html", "");
        display.setEditable(false);
        add(new JScrollPane(display), BorderLayout.CENTER);
    }

    /**
     * Shows an event. Passing nulls and an empty map clears the panel.
     *
     * @param message      the event's message, or null for none
     * @param heading      a heading above the message, or null for none
     * @param otherDetails further details, shown in their iteration order under the message
     */
    public void setEventDetails(@Nullable String message, @Nullable String heading,
                                @Nullable Map<String, String> otherDetails) {
        // The whole document is rebuilt on every call, so nothing of the previous event remains.
        // With all nulls and an empty map the body is left empty.
        StringBuilder html = new StringBuilder("<html><body>");
        if (heading != null) {
            html.append("<h3>").append(heading).append("</h3>");
        }
        if (message != null) {
            html.append("<p>").append(message).append("</p>");
        }
        if (otherDetails != null && !otherDetails.isEmpty()) {
            html.append("<table>");
            for (Map.Entry<String, String> detail : otherDetails.entrySet()) {
                // Top alignment keeps each name level with the first line of a value that spans
                // several lines.
                html.append("<tr><td valign=\"top\"><b>").append(detail.getKey()).append("</b></td><td>")
                    .append(detail.getValue()).append("</td></tr>");
            }
            html.append("</table>");
        }
        html.append("</body></html>");

        // Replacing the text can leave the view scrolled down. Moving the caret to the start
        // brings the new event's top back into view.
        display.setText(html.toString());
        display.setCaretPosition(0);
    }
}
