/*
 * Applies a fixed attribute set to whole lines of an AttributeTextPane as the user edits them. A
 * document listener finds the line touched by each insert or removal. The first time a line is
 * seen, the listener sets the attributes across it and records its index, so later edits inside it
 * keep their own attributes. Recorded indexes move as lines are added or removed, and are cleared
 * when the pane's text has been set programmatically since the last check.
 */
package com.garvozo.ignition.designer.gui.attributetextpane;

import java.time.LocalDateTime;
import java.util.HashSet;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

public class LineAttributeApplier {

    public static void install(AttributeTextPane textPane, AttributeSet attributes) {
        // records which lines have already been drawn so we dont reset any attributes within the text
        final HashSet<Integer> markedLines = new HashSet<>();

        final StyledDocument document = textPane.getStyledDocument();

        final DocumentListener listener = new DocumentListener() {

            LocalDateTime lastProgrammaticModifiedTime = LocalDateTime.now();

            private void paintLine(int offset) {
                // Edits made by setAttributedText are skipped, so programmatic content keeps its
                // own attributes.
                if (textPane.isProgrammaticSetText()) {
                    return;
                }

                checkTimestamp();

                // Deferred because a Swing document cannot be modified from inside its own
                // listener notification.
                SwingUtilities.invokeLater(() -> {
                    Element root = document.getDefaultRootElement();
                    int lineIndex = root.getElementIndex(offset);

                    // for an unmarked line, apply the attributes to the current selection or input attributes
                    if (!markedLines.contains(lineIndex))  {
                        // Sets the input attributes, or those of the selection, so text typed next
                        // on this line carries them too.
                        textPane.setCharacterAttributes(attributes, false);
                    }
                    if (markedLines.contains(lineIndex)) {
                        return;
                    }
                    markedLines.add(lineIndex);

                    Element lineElement = root.getElement(lineIndex);


                    int start = lineElement.getStartOffset();
                    int end = lineElement.getEndOffset();

                    // Replacing a whole line's attributes fires only changedUpdate, which this
                    // listener ignores, so painting does not trigger itself again.
                    document.setCharacterAttributes(start, end - start, attributes, true);
                });
            }

            private void shiftMarkedLines(DocumentEvent e) {
                // Keeps recorded line indexes in step with lines added or removed by this edit.
                DocumentEvent.ElementChange change = e.getChange(document.getDefaultRootElement());
                // No change at the root means the edit stayed within existing lines, so the
                // recorded indexes are still valid.
                if (change == null) {
                    return;
                }
                int index = change.getIndex();
                int removed = change.getChildrenRemoved().length;
                int delta = change.getChildrenAdded().length - removed;
                HashSet<Integer> shifted = new HashSet<>();
                for (int line : markedLines) {
                    if (line >= index + removed) {
                        shifted.add(line + delta);
                    } else if (line <= index) {
                        shifted.add(line);
                    }
                }
                markedLines.clear();
                markedLines.addAll(shifted);
            }

            private void checkTimestamp() {
                // A null pane time means no programmatic set has happened yet, so the marks are
                // kept.
                if (!lastProgrammaticModifiedTime.equals(textPane.getLastProgrammaticModifiedTime()) && textPane.getLastProgrammaticModifiedTime() != null) {
                    lastProgrammaticModifiedTime = textPane.getLastProgrammaticModifiedTime();
                    // the text was set programmatically since the last check, so the marked lines no longer apply
                    markedLines.clear();
                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                shiftMarkedLines(e);
                paintLine(e.getOffset());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                shiftMarkedLines(e);
                paintLine(e.getOffset());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // attributes changed not the document
            }
        };

        textPane.getStyledDocument().addDocumentListener(listener);
    }
}
