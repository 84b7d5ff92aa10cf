/*
 * Builds an expression-editor popup menu with cut, copy and paste, a tree of operator items, a
 * tree of function items grouped by category, and any extra actions. Choosing an operator or
 * function does not edit text directly: an OperatorActionListener passes the operator text, or the
 * function name followed by "(", to the ItemSelectionHandler given at construction, and that
 * handler applies it. The operator and function trees are built twice: once inside this menu and
 * once into separate popups that callers fetch with getOpPopup, getFuncPopup or getMenu. The with*
 * builders return this so they can be chained, and their call order sets the order of the menu.
 */
package com.garvozo.ignition.designer.gui;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.designer.gui.tools.PythonTextArea;
import com.garvozo.ignition.designer.util.CodeEditorActions;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.editor.CodeEditor;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Sections appear in the order the with* builders are called; the add(JMenuItem) override places a
 * pending separator before the next item.
 */
public class ExpressionEditorContextMenu extends JPopupMenu {

    /**
     * Icon for each operator's text, looked up by addOp. It holds one entry for each of the 21
     * operators that addOps builds, so every operator item gets an icon. It is shared by all
     * instances and filled once, when the class loads.
     */
    private static Map<String, Icon> OP_ICON_CACHE = new HashMap<>();

    static {
        OP_ICON_CACHE.put("+", VectorIcons.get("operator-addition"));
        OP_ICON_CACHE.put("-", VectorIcons.get("operator-subtraction"));
        OP_ICON_CACHE.put("/", VectorIcons.get("operator-division"));
        OP_ICON_CACHE.put("*", VectorIcons.get("operator-multiplication"));
        OP_ICON_CACHE.put("^", VectorIcons.get("operator-power"));
        OP_ICON_CACHE.put("%", VectorIcons.get("operator-modulo"));
        OP_ICON_CACHE.put("&&", VectorIcons.get("logic-and"));
        OP_ICON_CACHE.put("=", VectorIcons.get("logic-equal"));
        OP_ICON_CACHE.put(">", VectorIcons.get("logic-gt"));
        OP_ICON_CACHE.put(">=", VectorIcons.get("logic-gte"));
        OP_ICON_CACHE.put("<", VectorIcons.get("logic-lt"));
        OP_ICON_CACHE.put("<=", VectorIcons.get("logic-lte"));
        OP_ICON_CACHE.put("!=", VectorIcons.get("logic-not-equal"));
        OP_ICON_CACHE.put("!", VectorIcons.get("logic-not"));
        OP_ICON_CACHE.put("||", VectorIcons.get("logic-or"));
        OP_ICON_CACHE.put("&", VectorIcons.get("bitwise-and"));
        OP_ICON_CACHE.put("<<", VectorIcons.get("bitwise-lshift"));
        OP_ICON_CACHE.put("~", VectorIcons.get("bitwise-not"));
        OP_ICON_CACHE.put("|", VectorIcons.get("bitwise-or"));
        OP_ICON_CACHE.put(">>", VectorIcons.get("bitwise-rshift"));
        OP_ICON_CACHE.put("xor", VectorIcons.get("bitwise-xor"));
    }

    /**
     * Standalone popups that hold their own copies of the operator and function trees. A Swing
     * component can sit in only one container, so these copies are built separately rather than
     * shared with the submenus inside this menu.
     */
    private JPopupMenu opPopup = new JPopupMenu();
    private JPopupMenu funcPopup = new JPopupMenu();
    /**
     * Popups registered by id through addMenu or addFunctions. getMenu returns null for an id that
     * was never registered, and a repeated id replaces the earlier popup.
     */
    private Map<String, JPopupMenu> menus = new HashMap<>();

    /**
     * Receives the text of every operator or function item that is clicked. Marking it transient
     * keeps it out of the serialized form of this Serializable Swing menu.
     */
    private transient ItemSelectionHandler selectionHandler;

    /**
     * Set by withEditItems so that the next item added through add(JMenuItem) is preceded by a
     * separator; it is cleared once that separator is placed.
     */
    private boolean needsSeparator = false;

    /**
     * Callback that turns a chosen item's text into an edit. The text is either an operator such
     * as "<=" or a function name plus an opening parenthesis such as "abs(".
     */
    public interface ItemSelectionHandler {

        void itemSelected(String value);
    }

    /**
     * Forwards the chosen text to the editor through the TextlikeComponent wrapper, so a
     * CodeEditor and a PythonTextArea share one path.
     */
    public static class CodeEditorItemSelectionHandler implements ItemSelectionHandler {

        TextlikeComponent editor;

        public CodeEditorItemSelectionHandler(CodeEditor editor) {
            this.editor = TextlikeComponent.of(editor);
        }

        public CodeEditorItemSelectionHandler(PythonTextArea editor) {
            this.editor = TextlikeComponent.of(editor);
        }

        @Override
        public void itemSelected(String value) {
            editor.setText(value);
        }
    }

    /**
     * Wraps the chosen text in braces before forwarding it, so a chosen "Path" reaches the editor
     * as "{Path}".
     */
    public static class CodeEditorItemReferenceSelectionHandler extends CodeEditorItemSelectionHandler {

        public CodeEditorItemReferenceSelectionHandler(CodeEditor editor) {
            super(editor);
        }

        @Override
        public void itemSelected(String value) {
            super.itemSelected("{" + value + "}");
        }
    }

    /**
     * Starts with no items; sections are added afterwards with the with* methods, addMenu or
     * addFunctions.
     */
    public ExpressionEditorContextMenu(ItemSelectionHandler selectionHandler) {
        this.selectionHandler = selectionHandler;
    }

    /**
     * Builds the default menu in a fixed order: the edit items, a separator, the operators
     * submenu, the functions submenu, and then the given actions.
     */
    public ExpressionEditorContextMenu(
        FunctionFactory functionFactory, ItemSelectionHandler selectionHandler, Action... actions
    ) {
        this(selectionHandler);

        this.withEditItems();
        this.withExpressionOperators();
        this.withFunctions(i18n("ExpressionEditor.Actions.Functions.Name"), functionFactory);
        this.withActions(actions);
    }

    /**
     * Pairs the default menu with a handler that forwards chosen text to the given CodeEditor.
     */
    public static ExpressionEditorContextMenu createForCodeEditor(
        FunctionFactory functionFactory, CodeEditor editor, Action... actions
    ) {
        return new ExpressionEditorContextMenu(functionFactory, new CodeEditorItemSelectionHandler(editor), actions);
    }

    public ExpressionEditorContextMenu withEditItems() {
        // The platform's menu shortcut modifier (Ctrl on most systems, Command on macOS), so the
        // accelerators follow local convention.
        int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        JMenuItem cut = new JMenuItem(i18n("words.cut"));
        cut.setIcon(VectorIcons.get("cut"));
        // These items act through the shared CodeEditorActions listeners and do not go through
        // selectionHandler.
        cut.addActionListener(CodeEditorActions.CUT);
        cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, shortcutKeyMask));

        JMenuItem copy = new JMenuItem(i18n("words.copy"));
        copy.setIcon(VectorIcons.get("copy"));
        copy.addActionListener(CodeEditorActions.COPY);
        copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask));

        JMenuItem paste = new JMenuItem(i18n("words.paste"));
        paste.setIcon(VectorIcons.get("paste"));
        paste.addActionListener(CodeEditorActions.PASTE);
        paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask));

        this.add(cut);
        this.add(copy);
        this.add(paste);

        // The separator is deferred and only inserted if another item follows, so a menu holding
        // only the edit items has no trailing separator.
        this.needsSeparator = true;

        return this;
    }

    public ExpressionEditorContextMenu withExpressionOperators() {
        JMenu ops = new JMenu(BundleUtil.get().getString("ExpressionEditor.Actions.Operators.Name"));
        ops.setIcon(VectorIcons.get("operators"));

        // Called twice because each call builds new JMenu components; the same submenus cannot sit
        // in both this menu and opPopup.
        addOps(ops);
        addOps(opPopup);

        // A JMenu resolves to the add(JMenuItem) override, so a pending separator from
        // withEditItems lands just before this submenu.
        this.add(ops);

        return this;
    }

    public ExpressionEditorContextMenu withFunctions(String title, FunctionFactory functionFactory) {
        JMenu func = new JMenu(title);
        func.setIcon(VectorIcons.get("functions"));

        // Built twice for the same reason as the operators: one copy goes into this menu and one
        // into funcPopup.
        addFuncs(func, functionFactory);
        addFuncs(funcPopup, functionFactory);

        this.add(func);

        return this;
    }

    public ExpressionEditorContextMenu withActions(Action... actions) {
        // A null array and null entries are skipped; each remaining Action becomes its own menu
        // item.
        if (actions != null) {
            for (Action a : actions) {
                if (a != null) {
                    this.add(a);
                }
            }
        }
        return this;
    }

    /**
     * Inserts a separator at once, whatever the needsSeparator flag says.
     */
    public ExpressionEditorContextMenu seperator() {
        this.addSeparator();
        return this;
    }

    @Override
    public JMenuItem add(JMenuItem menuItem) {
        if (this.needsSeparator) {
            this.addSeparator();
            this.needsSeparator = false;
        }
        return super.add(menuItem);
    }

    public JPopupMenu getOpPopup() {
        return opPopup;
    }

    public JPopupMenu getFuncPopup() {
        return funcPopup;
    }

    public JPopupMenu getMenu(String id) {
        return menus.get(id);
    }

    /**
     * The popup is both registered under id and added to this menu as a plain component; that add
     * does not use up a pending separator.
     */
    public void addMenu(String id, JPopupMenu menu) {
        menus.put(id, menu);
        this.add(menu);
    }

    /**
     * Builds three submenus (mathematical, logical and bitwise), each with one item per operator,
     * and appends them to the given container. It takes a JComponent so it can fill both a JMenu
     * and a JPopupMenu.
     */
    private void addOps(JComponent menu) {
        JMenu math = new JMenu(BundleUtil.get().getString("ExpressionEditor.Functions.Mathematical"));
        addOp(math, BundleUtil.get().getString("ExpressionEditor.Functions.Mathematical.Addition"), "+");
        addOp(math, BundleUtil.get().getString("ExpressionEditor.Functions.Mathematical.Subtraction"), "-");
        addOp(math, BundleUtil.get().getString("ExpressionEditor.Functions.Mathematical.Multiplication"), "*");
        addOp(math, BundleUtil.get().getString("ExpressionEditor.Functions.Mathematical.Division"), "/");
        addOp(math, BundleUtil.get().getString("ExpressionEditor.Functions.Mathematical.Power"), "^");
        addOp(math, BundleUtil.get().getString("ExpressionEditor.Functions.Mathematical.Modulus"), "%");

        JMenu log = new JMenu(BundleUtil.get().getString("ExpressionEditor.Functions.Logical"));
        addOp(log, BundleUtil.get().getString("ExpressionEditor.Functions.Logical.And"), "&&");
        addOp(log, BundleUtil.get().getString("ExpressionEditor.Functions.Logical.Or"), "||");
        addOp(log, BundleUtil.get().getString("ExpressionEditor.Functions.Logical.Not"), "!");
        addOp(log, BundleUtil.get().getString("ExpressionEditor.Functions.Logical.Equal"), "=");
        addOp(log, BundleUtil.get().getString("ExpressionEditor.Functions.Logical.NotEqual"), "!=");
        addOp(log, BundleUtil.get().getString("ExpressionEditor.Functions.Logical.LT"), "<");
        addOp(log, BundleUtil.get().getString("ExpressionEditor.Functions.Logical.GT"), ">");
        addOp(log, BundleUtil.get().getString("ExpressionEditor.Functions.Logical.LTE"), "<=");
        addOp(log, BundleUtil.get().getString("ExpressionEditor.Functions.Logical.GTE"), ">=");

        JMenu bitwise = new JMenu(BundleUtil.get().getString("ExpressionEditor.Functions.Bitwise"));
        addOp(bitwise, BundleUtil.get().getString("ExpressionEditor.Functions.Bitwise.Not"), "~");
        addOp(bitwise, BundleUtil.get().getString("ExpressionEditor.Functions.Bitwise.And"), "&");
        addOp(bitwise, BundleUtil.get().getString("ExpressionEditor.Functions.Bitwise.Or"), "|");
        addOp(bitwise, BundleUtil.get().getString("ExpressionEditor.Functions.Bitwise.Xor"), "xor");
        addOp(bitwise, BundleUtil.get().getString("ExpressionEditor.Functions.Bitwise.LeftShift"), "<<");
        addOp(bitwise, BundleUtil.get().getString("ExpressionEditor.Functions.Bitwise.RightShift"), ">>");

        menu.add(math);
        menu.add(log);
        menu.add(bitwise);
    }

    /**
     * The item shows the localized description with the cached icon. When clicked, it sends the
     * raw operator text to the selection handler, for example "xor" for the Xor item.
     */
    private void addOp(JMenu menu, String desc, String op) {
        JMenuItem item = new JMenuItem(desc, OP_ICON_CACHE.get(op));
        item.addActionListener(new OperatorActionListener(op));
        menu.add(item);
    }

    /**
     * Adds a submenu of functions to this menu and registers a separate popup copy under id for
     * getMenu. Unlike addMenu, the popup itself is not added to this menu.
     */
    public void addFunctions(String id, String displayKey, FunctionFactory factory) {
        JMenu menu = new JMenu(BundleUtil.get().getStringLenient(displayKey));
        JPopupMenu popMenu = new JPopupMenu();

        addFuncs(menu, factory);
        addFuncs(popMenu, factory);

        this.add(menu);
        menus.put(id, popMenu);
    }

    private void addFuncs(JComponent menu, FunctionFactory factory) {
        // Maps each parent category to the names of its second-level subcategories.
        final var nestedMenuCategories = new HashMap<String, Set<String>>();

        // First pass: categories with exactly two "/" segments are grouped under their first
        // segment, and merge unions the sets when a parent repeats. For example, "Math/Trig" and
        // "Math/Stats" give Math -> {Trig, Stats}.
        factory.getCategories().stream()
            .map(cat -> cat.split("/"))
            .filter(part -> part.length == 2)
            .forEach(part -> nestedMenuCategories.merge(
                part[0],
                new HashSet<>(Collections.singleton(part[1])),
                (set1, set2) -> {
                    set1.addAll(set2);
                    return set1;
                }
            ));

        // Second pass: each top-level category (one with no "/") becomes a submenu, in sorted
        // order. Only one level of nesting is built, so a name such as "A/B/C" matches neither
        // pass. A second-level group is shown only when its parent is also listed as a category on
        // its own.
        factory.getCategories().stream()
            .filter(category -> category.split("/").length == 1)
            .sorted()
            .forEach(category -> {
                final var subMenu = new JMenu(category);

                final var nestedItems = nestedMenuCategories.getOrDefault(category, Collections.emptySet())
                    .stream()
                    .map(nested -> {
                        // Nested group labels use the same HTML prefix as the function items, so
                        // the two kinds sort together by name below.
                        final var nestedMenu = new JMenu(String.format("<HTML><code><b>%s</b></code>", nested));

                        menuItemsForCategory(category + "/" + nested, factory).forEach(nestedMenu::add);

                        return nestedMenu;
                    });

                // Functions and nested groups are merged and sorted by their text. Both start with
                // "<HTML><code><b>", so the order follows the names, and String ordering is
                // case-sensitive: a group "Trig" sorts ahead of a function "abs".
                Stream.concat(
                    menuItemsForCategory(category, factory),
                    nestedItems
                ).sorted(Comparator.comparing(AbstractButton::getText))
                    .forEach(subMenu::add);

                menu.add(subMenu);
            });
    }

    /**
     * Items for the functions listed directly in this category, in natural name order.
     */
    private Stream<JMenuItem> menuItemsForCategory(String category, FunctionFactory factory) {
        return factory.getFunctionsInCategory(category).stream()
            .sorted()
            .map(funcName -> menuItemForFunction(funcName, factory));
    }

    private JMenuItem menuItemForFunction(String funcName, FunctionFactory factory) {
        Function function = factory.getFunction(funcName);

        // Target width, in characters, of the signature column. The non-breaking spaces below push
        // "returns ..." so it roughly lines up across items drawn in the monospace code font.
        int pad = 30;

        // Counts the name, the two parentheses and the argument text. For example, "abs" with
        // arguments "value" gives 3 + 2 + 5 = 10, so 20 spaces are added; a signature of 28
        // characters or more gets the minimum of 3.
        int len = funcName.length() + 2 + function.getArgDocString().length();

        StringBuilder sb = new StringBuilder();

        sb.append("<HTML><code><b>");
        sb.append(funcName);
        sb.append("</b>(");
        sb.append(function.getArgDocString());
        sb.append(")");

        for (int i = 0; i < Math.max(3, pad - len); i++) {
            sb.append("&nbsp;");
        }

        sb.append("</code><FONT COLOR='#666666'>");
        sb.append("returns ");

        // A function with no declared type shows "returns ?".
        Class type = function.getType();
        sb.append(type == null ? "?" : type.getSimpleName());

        JMenuItem item = new JMenuItem(sb.toString());
        // Forces a plain font so that the only bold text is the function name inside <b>.
        item.setFont(item.getFont().deriveFont(Font.PLAIN));
        // Clicking sends the name with an opening parenthesis, for example "abs(", and leaves the
        // arguments to be typed.
        item.addActionListener(new OperatorActionListener(funcName + "("));
        return item;
    }

    /**
     * An inner class so it can reach the enclosing menu's selectionHandler, which is read at click
     * time.
     */
    private class OperatorActionListener implements ActionListener {

        String op;

        OperatorActionListener(String op) {
            this.op = op;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            selectionHandler.itemSelected(op);
        }
    }
}
