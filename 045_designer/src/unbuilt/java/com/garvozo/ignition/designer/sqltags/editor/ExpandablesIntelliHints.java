/*
 * Provides popup hints for a text component, inserting the chosen option wrapped in braces.
 * Subclasses supply the options. updateHints uses the closeWithBracket flag to track whether the
 * caret sits inside an unclosed "{", and hides the popup right after the "}" that closes it.
 * acceptHint inserts the choice at the caret and skips the part already typed after the open
 * brace.
 */
package com.garvozo.ignition.designer.sqltags.editor;

import com.jidesoft.hints.AbstractListIntelliHints;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public abstract class ExpandablesIntelliHints extends AbstractListIntelliHints {

    boolean closeWithBracket = false;

    public ExpandablesIntelliHints(JTextComponent comp) {
        super(comp);
        addShowHintsKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK));
        addShowHintsKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, InputEvent.SHIFT_DOWN_MASK));
        setHintsEnabled(true);
        // With auto popup off, hints appear only on the two keystrokes registered above.
        setAutoPopup(false);
        setFollowCaret(true);
    }

    protected abstract String[] getCurrentOptions();

    public boolean updateHints(Object context) {
        String[] data = getCurrentOptions();
        // If the previous call saw an open brace and the character just before the caret is "}",
        // the brace has just been closed, so the flag is reset and no hints are shown.
        if (closeWithBracket && getCaretPositionForPopup() > 0 &&
            context.toString().charAt(getCaretPositionForPopup() - 1) == '}') {
            closeWithBracket = false;
            return false;
        }
        if (!closeWithBracket) {
            String value = context.toString();
            // Both searches look at or before the caret. For text "a{b" with the caret at 3,
            // lastOpen is 1 and lastClose is -1, so the flag becomes true.
            int lastOpen = value.lastIndexOf("{", getCaretPositionForPopup());
            int lastClose = value.lastIndexOf("}", getCaretPositionForPopup());
            closeWithBracket = lastClose < lastOpen;
        }
        // A null option array hides the popup, but the brace flag has already been updated.
        if (data != null) {
            setListData(data);
            return true;
        } else {
            return false;
        }
    }

    public void acceptHint(Object selected) {
        if (selected == null) return;
        String sel = "{" + selected.toString() + "}";
        int pos = getTextComponent().getCaretPosition();
        String cur = getTextComponent().getText();
        String newText = "";
        if (pos > 0) {
            // Skip the part of the hint already typed after an unclosed '{'
            int start = cur.lastIndexOf("{", pos);
            if (start >= 0 && cur.lastIndexOf("}", pos) < start) {
                // For text "x{te", caret 4 and choice "temp": sel is "{temp}", start is 1, and
                // "{te" matches ignoring case, so sel becomes "mp}" and the result is "x{temp}".
                if (sel.toLowerCase().startsWith(cur.substring(start, pos).toLowerCase())) {
                    sel = sel.substring(pos - start);
                }
            }
            newText = cur.substring(0, pos);
        }
        newText += sel;
        // Text after the caret is kept after the inserted hint.
        if (pos < cur.length()) {
            newText += cur.substring(pos);
        }
        getTextComponent().setText(newText);
    }
}
