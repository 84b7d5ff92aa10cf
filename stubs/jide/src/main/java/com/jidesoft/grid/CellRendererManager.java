// Stand-in for com.jidesoft.grid.CellRendererManager (JIDE Grids, commercial, no registry serves it): the cell renderers registered for each type.
package com.jidesoft.grid;

import javax.swing.table.TableCellRenderer;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, for each type and {@link EditorContext}, a cell renderer. A renderer for a type is the one
 * registered for it, or for its nearest superclass or interface.
 */
public final class CellRendererManager {

    private static final Map<Class<?>, Map<EditorContext, TableCellRenderer>> RENDERERS = new HashMap<>();

    private CellRendererManager() {
    }

    public static synchronized void registerRenderer(Class<?> type, TableCellRenderer renderer, EditorContext context) {
        RENDERERS.computeIfAbsent(type, t -> new HashMap<>()).put(context == null ? EditorContext.DEFAULT_CONTEXT : context, renderer);
    }

    public static void registerRenderer(Class<?> type, TableCellRenderer renderer) {
        registerRenderer(type, renderer, EditorContext.DEFAULT_CONTEXT);
    }

    public static synchronized void unregisterRenderer(Class<?> type, EditorContext context) {
        Map<EditorContext, TableCellRenderer> byContext = RENDERERS.get(type);
        if (byContext != null) {
            byContext.remove(context == null ? EditorContext.DEFAULT_CONTEXT : context);
        }
    }

    /**
     * @return the renderer for the type in the context (exactly that context), or null
     */
    public static synchronized TableCellRenderer getRenderer(Class<?> type, EditorContext context) {
        if (type == null) {
            return null;
        }
        EditorContext ctx = context == null ? EditorContext.DEFAULT_CONTEXT : context;
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            TableCellRenderer r = lookup(t, ctx);
            if (r != null) {
                return r;
            }
            for (Class<?> i : t.getInterfaces()) {
                r = lookup(i, ctx);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    public static TableCellRenderer getRenderer(Class<?> type) {
        return getRenderer(type, EditorContext.DEFAULT_CONTEXT);
    }

    private static TableCellRenderer lookup(Class<?> type, EditorContext context) {
        Map<EditorContext, TableCellRenderer> byContext = RENDERERS.get(type);
        return byContext == null ? null : byContext.get(context);
    }
}
