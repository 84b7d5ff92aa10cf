package com.garvozo.ignition.designer.sqltags.editor;

import com.jidesoft.hints.AbstractListIntelliHints;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * Base IntelliHints for completing brace-delimited references ({...}) in a text component.
 */
public abstract class ExpandablesIntelliHints extends AbstractListIntelliHints {
    boolean closeWithBracket = false;

    public ExpandablesIntelliHints(JTextComponent comp) {
        super(comp);
        // Ctrl+Space or Shift+[ (which types "{") show the hints on demand; the popup is not shown
        // automatically.
        addShowHintsKeyStroke(KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK ));
        addShowHintsKeyStroke(KeyStroke.getKeyStroke( KeyEvent.VK_OPEN_BRACKET, InputEvent.SHIFT_DOWN_MASK));

        this.setHintsEnabled(true);
        this.setAutoPopup(false);
        this.setFollowCaret(true);
    }

    /**
     * This function will get the list of options given the current data context.
     *
     * @return An array of the available options.
     */
    protected abstract String[] getCurrentOptions();

    @Override
    public boolean updateHints(Object context) {
        // This method takes the string list that is retrieved by getCurrentOptions() and updates
        // the popup list.
        String[] data = getCurrentOptions();

        // When we have found a hint and the last typed char is a '}' the hint should disappear.
        if (closeWithBracket && getCaretPositionForPopup() > 0 && context.toString().charAt(getCaretPositionForPopup() - 1) == '}') {
            closeWithBracket = false;
            return false;
        }

        if (!closeWithBracket) {
            String value = context.toString();

            int lastOpen = value.lastIndexOf("{", getCaretPositionForPopup());
            int lastClose = value.lastIndexOf("}", getCaretPositionForPopup());

            // A brace is open when the last "{" at or before the caret comes after the last "}";
            // for example, "a{b" gives 1 > -1, which is true. Neither brace present gives -1 < -1,
            // which is false.
            closeWithBracket = lastClose < lastOpen;
        }

        if (data != null) {
            setListData(data);
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void acceptHint(Object selected) {
        if (selected == null)
            return;

        // Inserts the hint at the caret and keeps the text after it. If an open brace prefix
        // already matches, only the rest is added; for example, "{ta" then "tag1" adds "g1}".
        String sel = "{" + selected + "}";
        
        //Make sure that the hint has not already been partially typed.
        int pos = getTextComponent().getCaretPosition();
        String cur = getTextComponent().getText();
        String newText = "";
        if (pos > 0) {
            int start = cur.lastIndexOf("{", pos);
            if (start >= 0 && cur.lastIndexOf("}", pos) < start) {
                if (sel.toLowerCase().startsWith(cur.substring(start, pos).toLowerCase())) {
                    // The typed prefix is kept as it is, even if its letter case differs from the
                    // hint.
                    sel = sel.substring(pos - start);
                }
            }

            newText = cur.substring(0, pos);
        }

        newText += sel;

        if (pos < cur.length()) {
            newText += cur.substring(pos);
        }

        this.getTextComponent().setText(newText);
    }
}
