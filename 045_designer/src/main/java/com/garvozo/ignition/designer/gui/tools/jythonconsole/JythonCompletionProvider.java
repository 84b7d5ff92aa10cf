package com.garvozo.ignition.designer.gui.tools.jythonconsole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.Util;

public class JythonCompletionProvider extends DefaultCompletionProvider {

    private final JTextComponent textComponent;

    public JythonCompletionProvider(JTextComponent textComponent) {
        this.textComponent = textComponent;
        // Auto-activation fires after typing a dot, not after letters.
        setAutoActivationRules(false, ".");
    }

    /**
     * Dots count as part of the entered text so dotted names like "system.util" reach the provider
     * whole.
     */
    protected boolean isValidChar(char ch) {
        return ch == '.' || super.isValidChar(ch);
    }

    @Override
    protected List<Completion> getCompletionsImpl(JTextComponent comp) {
        List<Completion> retVal = new ArrayList<>();
        // Only the text after the last dot is matched, so "system.util.get" matches against "get";
        // with no dot in the entered text there are no completions.
        String entered = getAlreadyEnteredText(comp);
        if (!StringUtils.contains(entered, ".")) {
            return retVal;
        }
        String text = StringUtils.substringAfterLast(entered, ".");

        // Binary search needs the completions list kept sorted under the same comparator used
        // here.
        int index = Collections.binarySearch(completions, text, comparator);
        if (index < 0) { // No exact match
            index = -index - 1;
        } else {
            // If there are several overloads for the function being looked up -
            // for example, "void load(String path)" and "void load(String cmdName, String path)" -
            // then the above binary search will find some random one - we can't be sure
            // it'll be the first one. And, we don't want the user to have to hit
            // Ctrl+space multiple times to cycle through the overloads, so we
            // search backward and add any previous entries that match.
            int pos = index - 1;
            // Stops at pos > 0, so an overload sitting at index 0 is not added by this backward
            // scan.
            while (pos > 0 && comparator.compare(completions.get(pos), text) == 0) {
                retVal.add(completions.get(pos));
                pos--;
            }
        }

        /* Now, starting at "index", add any items that start with what
        is before the caret. */

        for (; index < completions.size(); index++) {
            Completion c = completions.get(index);
            if (Util.startsWithIgnoreCase(c.getInputText(), text)) {
                retVal.add(c);
            } else {
                break; // Stop looking.
            }
        }

        return retVal;
    }

    public String getAlreadyEnteredText() {
        return super.getAlreadyEnteredText(textComponent);
    }
}
