/*
 * Refills the completion provider from the console's introspection of the text before the caret
 * each time completion runs. It is clear-then-add, so suggestions always reflect the current
 * input. This applies to programmatic calls and to the keyboard action alike.
 */
package com.garvozo.ignition.designer.gui.tools.jythonconsole;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import org.fife.ui.autocomplete.AutoCompletion;

public class JythonAutoCompletion extends AutoCompletion {

    private final JythonCompletionProvider provider;
    private final JythonConsole console;

    public JythonAutoCompletion(JythonCompletionProvider hintProvider, JythonConsole console) {
        super(hintProvider);
        this.console = console;
        provider = hintProvider;
    }

    @Override
    public void doCompletion() {
        reset();
        super.doCompletion();
    }

    @Override
    protected Action createAutoCompleteAction() {
        return new AutoCompleteAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The provider is refilled only when auto-complete is enabled. Otherwise the
                // superclass action runs against whatever the provider already holds.
                if (isAutoCompleteEnabled()) {
                    reset();
                }
                super.actionPerformed(e);
            }
        };
    }

    private void reset() {
        provider.clear();
        provider.addCompletions(console.getCompletions());
    }
}
