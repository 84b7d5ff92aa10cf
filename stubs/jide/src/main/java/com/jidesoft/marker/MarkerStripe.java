// Stand-in for com.jidesoft.marker.MarkerStripe (JIDE, commercial, no registry serves it): a narrow overview of the marks in a text.
package com.jidesoft.marker;

import org.fife.ui.rsyntaxtextarea.ErrorStrip;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

import javax.swing.JPanel;
import java.awt.BorderLayout;

/**
 * A narrow strip beside a text that marks, at their relative places, the lines with notices and
 * marked occurrences; clicking a mark moves the caret there (RSyntaxTextArea's error strip).
 */
public class MarkerStripe extends JPanel {

    public MarkerStripe(RSyntaxTextArea text) {
        super(new BorderLayout());
        add(new ErrorStrip(text), BorderLayout.CENTER);
    }
}
