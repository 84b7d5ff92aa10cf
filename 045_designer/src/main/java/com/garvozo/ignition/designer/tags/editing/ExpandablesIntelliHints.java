package com.garvozo.ignition.designer.tags.editing;

import com.jidesoft.hints.AbstractListIntelliHints;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * Basic IntelliHints specialised to the {property: binding} format.
 */
public abstract class ExpandablesIntelliHints extends AbstractListIntelliHints {

  /**
   * Set once the caret is inside an unclosed "{", so the next "}" just before the caret can
   * suppress the popup; cleared again after that suppression.
   */
  boolean closeWithBracket = false;

  public ExpandablesIntelliHints(JTextComponent comp) {
    super(comp);
    addShowHintsKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK));
    addShowHintsKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, InputEvent.SHIFT_DOWN_MASK));
    setHintsEnabled(true);
    setAutoPopup(false);
    setFollowCaret(true); // Show hints following the caret, not the mouse
  }

  /**
   * The function that should be implemented to return the actual list of options to display for
   * the current caret position.
   * 
   * @return the options to display, or null if there are none
   */
  abstract protected String[] getCurrentOptions();

  @Override
  public boolean updateHints(Object context) {
    String[] data = getCurrentOptions();
    // Runs before the options are used, so a popup right after an accepted hint is refused even
    // when options exist.
    if (closeWithBracket && getCaretPositionForPopup() > 0 && context.toString().charAt(getCaretPositionForPopup() - 1) == '}') {
      // If the context is right after a closing bracket, don't show a popup.
      // This avoids having the popup window re-appear after a hint is accepted
      closeWithBracket = false;
      return false;
    } else if (!closeWithBracket) {
      // If the caret is not already in a tag, then it might be about to open a tag
      String value = context.toString();
      int lastOpen = value.lastIndexOf("{", getCaretPositionForPopup());
      int lastClose = value.lastIndexOf("}", getCaretPositionForPopup());
      // True only when the nearest "{" before the caret has no later "}", e.g. "a{b" gives 1 > -1,
      // while "{a}b" gives 2 > 0 and stays false.
      closeWithBracket = lastClose < lastOpen;
    }
    if (data != null) {
      setListData(data);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Complete the current annotation 
   */
  @Override
  public void acceptHint(Object selected) {
    if (selected == null) {
      return;
    }
    String sel = "{" + selected.toString() + "}";
    int pos = getTextComponent().getCaretPosition();
    String cur = getTextComponent().getText();
    String newText = "";
    if (pos > 0) {
      // Finds the "{" opening the partial tag the caret sits in, if any.
      int start = cur.lastIndexOf("{", pos);
      // If the selection falls within a tag and matches the beginning of the current annotation, 
      // insert just the piece that isn't there yet.
      if (start >= 0 && cur.lastIndexOf("}", pos) < start && sel.toLowerCase().startsWith(cur.substring(start, pos).toLowerCase())) {
        // Drops the part already typed, e.g. typed "{Va" and selected "Value" gives "{Value}"
        // trimmed by 3 to "ue}".
        sel = sel.substring(pos - start);
      }
      // At caret position 0 nothing precedes the insertion, so newText starts empty.
      newText = cur.substring(0, pos);
    }
    newText = newText + sel;
    if (pos < cur.length()) {
      newText = newText + cur.substring(pos);
    }
    getTextComponent().setText(newText);
  }
}
