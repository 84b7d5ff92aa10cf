/*
 * Flashes an orange highlight across the whole line that holds a document offset, then fades it
 * out over about one second. run may be called off the event thread: there it only reads the line
 * bounds, and it posts the highlight work to the event queue. A repeating Swing Timer then swaps
 * the highlight for a fainter copy on each tick, with currentHighlighter and currentStep carried
 * between ticks. The timer stops itself after numSteps fades.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.highlight.DefaultHighlighter;
import com.jidesoft.editor.highlight.Highlighter;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;
import javax.swing.text.BadLocationException;

public class FadingHighlight implements Runnable {
    CodeEditor editor;
    int offset;
    Timer timer;
    Color color = new Color(247, 144, 30);
    Object currentHighlighter;
    /**
     * Number of fade steps. It also sets the tick delay: 1000 / 20 = 50 ms, so the whole fade
     * lasts about one second.
     */
    int numSteps = 20;
    int currentStep;

    public FadingHighlight(CodeEditor editor, int offset) {
        this.editor = editor;
        this.offset = offset;
    }

    @Override
    public void run() {
        int line = editor.getLineNumber(offset);
        final int startOffset = editor.getLineStartOffset(line);
        final int endOffset = editor.getLineEndOffset(line);
        final Highlighter highlighter = editor.getHighlighter();

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    // If the line bounds are rejected here, no timer is made and nothing is shown.
                    currentHighlighter = highlighter.addHighlight(startOffset, endOffset, new DefaultHighlighter.DefaultHighlightPainter(color));

                    // The timer's initial delay stays at 0 from this constructor, because setDelay
                    // only changes the gap between later ticks, so the first fade step runs at
                    // once.
                    timer = new Timer(0, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Each tick first removes the previous highlight, so only one is ever
                            // present; the final tick removes the last one and stops the timer.
                            highlighter.removeHighlight(currentHighlighter);
                            if (currentStep < numSteps) {
                                // Alpha falls linearly: with the default alpha of 255, step 0
                                // gives 255, step 10 gives 127 and step 19 gives 12.
                                float fraction = (float)currentStep / (float)numSteps;
                                try {
                                    currentHighlighter = highlighter.addHighlight(startOffset, endOffset, new DefaultHighlighter.DefaultHighlightPainter(new Color(color.getRed(), color.getGreen(), color.getBlue(), (int)(color.getAlpha() * (1.0f - fraction)))));
                                }
                                catch (BadLocationException ignored) {
                                }
                                currentStep++;
                            }
                            else {
                                timer.stop();
                            }

                            editor.repaint();
                        }
                    });

                    timer.setRepeats(true);
                    timer.setDelay(1000 / numSteps);
                    timer.start();
                } catch (BadLocationException ignored) {

                }
            }
        });
    }
}
