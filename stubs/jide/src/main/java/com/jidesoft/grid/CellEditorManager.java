// Stand-in for com.jidesoft.grid.CellEditorManager (JIDE Grids, commercial, no registry serves it): the cell editors registered for each type.
package com.jidesoft.grid;

import javax.swing.CellEditor;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, for each type and {@link EditorContext}, a factory of cell editors. An editor for a type
 * comes from the factory registered for it, or for its nearest superclass or interface.
 */
public final class CellEditorManager {

    private static final Map<Class<?>, Map<EditorContext, CellEditorFactory>> FACTORIES = new HashMap<>();
    private static boolean defaultsRegistered;

    private CellEditorManager() {
    }

    public static synchronized void registerEditor(Class<?> type, CellEditorFactory factory, EditorContext context) {
        FACTORIES.computeIfAbsent(type, t -> new HashMap<>()).put(context == null ? EditorContext.DEFAULT_CONTEXT : context, factory);
    }

    public static void registerEditor(Class<?> type, CellEditorFactory factory) {
        registerEditor(type, factory, EditorContext.DEFAULT_CONTEXT);
    }

    public static synchronized void unregisterEditor(Class<?> type, EditorContext context) {
        Map<EditorContext, CellEditorFactory> byContext = FACTORIES.get(type);
        if (byContext != null) {
            byContext.remove(context == null ? EditorContext.DEFAULT_CONTEXT : context);
        }
    }

    /**
     * Registers the editors of the common types (text, numbers, booleans, dates) once.
     */
    public static synchronized void initDefaultEditor() {
        if (defaultsRegistered) {
            return;
        }
        defaultsRegistered = true;
        registerEditor(Object.class, StringCellEditor::new);
        registerEditor(String.class, StringCellEditor::new);
        registerEditor(Integer.class, IntegerCellEditor::new);
        registerEditor(int.class, IntegerCellEditor::new);
        registerEditor(Long.class, LongCellEditor::new);
        registerEditor(long.class, LongCellEditor::new);
        registerEditor(Short.class, ShortCellEditor::new);
        registerEditor(short.class, ShortCellEditor::new);
        registerEditor(Byte.class, ByteCellEditor::new);
        registerEditor(byte.class, ByteCellEditor::new);
        registerEditor(Float.class, FloatCellEditor::new);
        registerEditor(float.class, FloatCellEditor::new);
        registerEditor(Double.class, DoubleCellEditor::new);
        registerEditor(double.class, DoubleCellEditor::new);
        registerEditor(Boolean.class, BooleanCellEditor::new);
        registerEditor(boolean.class, BooleanCellEditor::new);
        registerEditor(Date.class, DateCellEditor::new);
    }

    public static CellEditor getEditor(Class<?> type) {
        return getEditor(type, EditorContext.DEFAULT_CONTEXT);
    }

    /**
     * @return a new editor for the type in the context, falling back to the default context; null
     * if none is registered
     */
    public static synchronized CellEditor getEditor(Class<?> type, EditorContext context) {
        if (type == null) {
            return null;
        }
        EditorContext ctx = context == null ? EditorContext.DEFAULT_CONTEXT : context;
        CellEditorFactory factory = find(type, ctx);
        if (factory == null && !ctx.equals(EditorContext.DEFAULT_CONTEXT)) {
            factory = find(type, EditorContext.DEFAULT_CONTEXT);
        }
        return factory == null ? null : factory.create();
    }

    private static CellEditorFactory find(Class<?> type, EditorContext context) {
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            CellEditorFactory f = lookup(t, context);
            if (f != null) {
                return f;
            }
            for (Class<?> i : t.getInterfaces()) {
                f = lookup(i, context);
                if (f != null) {
                    return f;
                }
            }
        }
        return type.isInterface() ? lookup(Object.class, context) : null;
    }

    private static CellEditorFactory lookup(Class<?> type, EditorContext context) {
        Map<EditorContext, CellEditorFactory> byContext = FACTORIES.get(type);
        return byContext == null ? null : byContext.get(context);
    }
}
