// Stand-in for com.jidesoft.shortcut.ShortcutSchemaManager (JIDE Shortcut Editor, commercial, no registry serves it): the shortcut schemas and the active one.
package com.jidesoft.shortcut;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds shortcut schemas by name; one of them is active.
 */
public class ShortcutSchemaManager {

    private final Map<String, ShortcutSchema> schemas = new LinkedHashMap<>();
    private ShortcutSchema active;

    public ShortcutSchemaManager(ShortcutSchema activeSchema) {
        add(activeSchema);
        active = activeSchema;
    }

    public void add(ShortcutSchema schema) {
        schemas.put(schema.getName(), schema);
    }

    public ShortcutSchema getShortcutSchema(String name) {
        return schemas.get(name);
    }

    public ShortcutSchema getActiveShortcutSchema() {
        return active;
    }

    public void setActiveShortcutSchema(String name) {
        ShortcutSchema schema = schemas.get(name);
        if (schema != null) {
            active = schema;
        }
    }
}
