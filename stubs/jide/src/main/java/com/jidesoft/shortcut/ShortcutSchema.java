// Stand-in for com.jidesoft.shortcut.ShortcutSchema (JIDE Shortcut Editor, commercial, no registry serves it): which keys run which named actions.
package com.jidesoft.shortcut;

import javax.swing.KeyStroke;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named set of shortcuts: for each action name, the key strokes that run it.
 */
public class ShortcutSchema {

    private final String name;
    private final Map<String, List<KeyStroke>> shortcuts = new LinkedHashMap<>();

    public ShortcutSchema(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addShortcut(String actionName, KeyStroke keyStroke) {
        shortcuts.computeIfAbsent(actionName, n -> new ArrayList<>()).add(keyStroke);
    }

    /**
     * @return the key strokes of the action; empty when it has none
     */
    public List<KeyStroke> getShortcuts(String actionName) {
        return Collections.unmodifiableList(shortcuts.getOrDefault(actionName, List.of()));
    }

    /**
     * Takes every key stroke away from the action.
     */
    public void clearShortcuts(String actionName) {
        shortcuts.remove(actionName);
    }

    /**
     * @return the name of the action that the key stroke runs, or null
     */
    public String getActionName(KeyStroke keyStroke) {
        for (Map.Entry<String, List<KeyStroke>> e : shortcuts.entrySet()) {
            if (e.getValue().contains(keyStroke)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * @return every key stroke of the schema
     */
    public List<KeyStroke> getAllKeyStrokes() {
        List<KeyStroke> all = new ArrayList<>();
        shortcuts.values().forEach(all::addAll);
        return all;
    }
}
