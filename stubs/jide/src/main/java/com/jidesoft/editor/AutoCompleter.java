// Stand-in for JIDE Code Editor's auto completer (commercial, no registry serves it): completes the word at the caret from the words of the text.
package com.jidesoft.editor;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * On Ctrl+Space, completes the word before the caret: with the only word of the text that starts
 * with it, or with the one chosen from a popup of all such words.
 */
public class AutoCompleter {

    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}_]+");

    private final CodeEditor editor;
    private boolean autoCompleteEnabled = true;

    AutoCompleter(CodeEditor editor) {
        this.editor = editor;
        CodeEditorPainter painter = editor.getPainter();
        painter.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK), "jide.autoComplete");
        painter.getActionMap().put("jide.autoComplete", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                complete();
            }

            @Override
            public boolean isEnabled() {
                return autoCompleteEnabled && editor.isEditable();
            }
        });
    }

    public boolean isAutoCompleteEnabled() {
        return autoCompleteEnabled;
    }

    public void setAutoCompleteEnabled(boolean autoCompleteEnabled) {
        this.autoCompleteEnabled = autoCompleteEnabled;
    }

    /**
     * Completes the word before the caret.
     */
    public void complete() {
        String text = editor.getText();
        int caret = editor.getCaretPosition();
        int start = caret;
        while (start > 0 && (Character.isLetterOrDigit(text.charAt(start - 1)) || text.charAt(start - 1) == '_')) {
            start--;
        }
        String prefix = text.substring(start, caret);
        if (prefix.isEmpty()) {
            return;
        }
        TreeSet<String> words = new TreeSet<>();
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            if (m.group().startsWith(prefix) && m.group().length() > prefix.length() && m.start() != start) {
                words.add(m.group());
            }
        }
        if (words.size() == 1) {
            editor.getPainter().replaceRange(words.first(), start, caret);
        } else if (!words.isEmpty()) {
            JPopupMenu popup = new JPopupMenu();
            int from = start;
            for (String word : words) {
                JMenuItem item = new JMenuItem(word);
                item.addActionListener(e -> editor.getPainter().replaceRange(word, from, caret));
                popup.add(item);
            }
            try {
                Rectangle2D r = editor.getPainter().modelToView2D(caret);
                Rectangle at = r.getBounds();
                popup.show(editor.getPainter(), at.x, at.y + at.height);
            } catch (BadLocationException ignored) {
                // the caret is always in the text
            }
        }
    }
}
