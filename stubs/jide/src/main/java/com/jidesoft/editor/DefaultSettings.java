// Stand-in for com.jidesoft.editor.DefaultSettings (JIDE Code Editor, commercial, no registry serves it): the settings new code editors start with.
package com.jidesoft.editor;

import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.editor.action.InputHandler;

/**
 * Settings that code editors read when they are made: tab size, whether the caret may stand past
 * the end of a line, and the input handler they share.
 */
public class DefaultSettings {

    private static final DefaultSettings DEFAULTS = new DefaultSettings();

    private int tabSize = 4;
    private boolean virtualSpaceAllowed;
    private InputHandler inputHandler = new DefaultInputHandler();

    /**
     * @return the settings shared by editors that are given no others
     */
    public static DefaultSettings getDefaults() {
        return DEFAULTS;
    }

    public int getTabSize() {
        return tabSize;
    }

    public void setTabSize(int tabSize) {
        this.tabSize = tabSize;
    }

    /**
     * @return whether the caret may stand past the end of a line; the RSyntaxTextArea under this
     * editor never allows it
     */
    public boolean isVirtualSpaceAllowed() {
        return virtualSpaceAllowed;
    }

    public void setVirtualSpaceAllowed(boolean virtualSpaceAllowed) {
        this.virtualSpaceAllowed = virtualSpaceAllowed;
    }

    public InputHandler getInputHandler() {
        return inputHandler;
    }

    public void setInputHandler(InputHandler inputHandler) {
        this.inputHandler = inputHandler;
    }
}
