// Stand-in for com.jidesoft.editor.highlight.Highlighter (JIDE Code Editor, commercial, no registry serves it): colored ranges painted behind a code editor's text.
package com.jidesoft.editor.highlight;

import javax.swing.text.BadLocationException;

/**
 * Paints highlights behind ranges of a code editor's text.
 */
public interface Highlighter {

    /**
     * @return a tag naming the new highlight, for {@link #removeHighlight(Object)}
     * @throws BadLocationException if the range is not in the text
     */
    Object addHighlight(int startOffset, int endOffset, javax.swing.text.Highlighter.HighlightPainter painter) throws BadLocationException;

    void removeHighlight(Object tag);

    void removeAllHighlights();
}
