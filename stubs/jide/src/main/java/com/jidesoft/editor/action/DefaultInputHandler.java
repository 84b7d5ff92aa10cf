// Stand-in for com.jidesoft.editor.action.DefaultInputHandler (JIDE Code Editor, commercial, no registry serves it): the key bindings of a code editor.
package com.jidesoft.editor.action;

import com.jidesoft.shortcut.ShortcutSchema;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import javax.swing.KeyStroke;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * Runs the named actions of {@link InputHandler} on the keys its active shortcut schema binds
 * them to (copy, cut, paste, select all, split line) and leaves every other key to the editor's
 * default handling.
 */
public class DefaultInputHandler extends InputHandler {

    private final ShortcutSchemaManager shortcutSchemaManager = new ShortcutSchemaManager(createDefaultSchema());

    private static ShortcutSchema createDefaultSchema() {
        int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        ShortcutSchema schema = new ShortcutSchema("Default");
        schema.addShortcut(CLIP_COPY.toString(), KeyStroke.getKeyStroke(KeyEvent.VK_C, menu));
        schema.addShortcut(CLIP_COPY.toString(), KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_DOWN_MASK));
        schema.addShortcut(CLIP_CUT.toString(), KeyStroke.getKeyStroke(KeyEvent.VK_X, menu));
        schema.addShortcut(CLIP_CUT.toString(), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK));
        schema.addShortcut(CLIP_PASTE.toString(), KeyStroke.getKeyStroke(KeyEvent.VK_V, menu));
        schema.addShortcut(CLIP_PASTE.toString(), KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_DOWN_MASK));
        schema.addShortcut(SELECT_ALL.toString(), KeyStroke.getKeyStroke(KeyEvent.VK_A, menu));
        schema.addShortcut(SPLIT_LINE.toString(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, menu));
        return schema;
    }

    public ShortcutSchemaManager getShortcutSchemaManager() {
        return shortcutSchemaManager;
    }

    /**
     * @return the key strokes the handler binds by default; a code editor's own bindings of them
     * never run
     */
    public static java.util.List<KeyStroke> getDefaultKeyStrokes() {
        return createDefaultSchema().getAllKeyStrokes();
    }

    @Override
    public Object findAction(KeyStroke keyStroke) {
        String name = shortcutSchemaManager.getActiveShortcutSchema().getActionName(keyStroke);
        return name == null ? null : getAction(name);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        Object action = findAction(KeyStroke.getKeyStrokeForEvent(e));
        if (action instanceof ActionListener listener) {
            executeAction(listener, e.getSource(), null);
            e.consume();
        } else {
            processDefault(e);
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        processDefault(e);
    }

    @Override
    public void keyTyped(KeyEvent e) {
        processDefault(e);
    }
}
