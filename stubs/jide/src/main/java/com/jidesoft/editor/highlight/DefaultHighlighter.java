// Stand-in for com.jidesoft.editor.highlight.DefaultHighlighter (JIDE Code Editor, commercial, no registry serves it): the highlighter of a code editor.
package com.jidesoft.editor.highlight;

import javax.swing.text.BadLocationException;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Highlighter} that puts its highlights into the Swing highlighter of the editor's text
 * component; it removes only highlights it added.
 */
public class DefaultHighlighter implements Highlighter {

    /**
     * Fills the highlighted range with one color.
     */
    public static class DefaultHighlightPainter extends javax.swing.text.DefaultHighlighter.DefaultHighlightPainter {
        public DefaultHighlightPainter(Color color) {
            super(color);
        }
    }

    private final javax.swing.text.Highlighter target;
    private final List<Object> tags = new ArrayList<>();

    public DefaultHighlighter(javax.swing.text.Highlighter target) {
        this.target = target;
    }

    @Override
    public Object addHighlight(int startOffset, int endOffset, javax.swing.text.Highlighter.HighlightPainter painter) throws BadLocationException {
        Object tag = target.addHighlight(startOffset, endOffset, painter);
        tags.add(tag);
        return tag;
    }

    @Override
    public void removeHighlight(Object tag) {
        if (tags.remove(tag)) {
            target.removeHighlight(tag);
        }
    }

    @Override
    public void removeAllHighlights() {
        tags.forEach(target::removeHighlight);
        tags.clear();
    }
}
