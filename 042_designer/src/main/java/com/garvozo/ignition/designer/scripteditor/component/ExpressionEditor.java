/*
 * Pairs an expression-language CodeEditor from CodeEditorFactory with a vertical toolbar and an
 * ExpressionEditorContextMenu. In Expression mode the toolbar gets any supplied components
 * followed by operator and function buttons that open popups from the context menu; in
 * StringWithReferences mode the toolbar starts empty and the menu is built with edit items. The
 * panel listens to its own document and sets a bound "changed" property on any edit, which stays
 * true until setChanged(false). Ctrl+Space and right-click open the menu at the caret or the
 * pointer, and dispose detaches the listener before disposing the editor.
 */
package com.garvozo.ignition.designer.scripteditor.component;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.jidesoft.editor.CodeEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The panel is its own DocumentListener, registered on the editor's document at the end of
 * initComponents.
 */
public class ExpressionEditor extends JPanel implements DocumentListener {
    protected CodeEditor expressionTA;
    /**
     * Set by initContextMenu according to the mode; getMenu builds one from the editor if it is
     * still null.
     */
    ExpressionEditorContextMenu menu;

    FunctionFactory functionFactory;
    /**
     * Bound property "changed"; document edits only ever set it to true.
     */
    boolean changed = false;
    VerticalToolbar tbar;

    public enum Mode {
        Expression,
        StringWithReferences
    }

    /**
     * Uses Expression mode, so the toolbar gets operator and function buttons.
     */
    public ExpressionEditor(FunctionFactory functionFactory) {
        this(functionFactory, Mode.Expression);
    }

    public ExpressionEditor(FunctionFactory functionFactory, Mode mode) {
        super(new MigLayout("ins 0"));
        this.functionFactory = functionFactory;
        initComponents(mode);
        enableInlineMenuDisplay();
    }

    /**
     * The extra components reach the toolbar only in Expression mode; in StringWithReferences mode
     * they are not added.
     */
    public ExpressionEditor(FunctionFactory functionFactory, Mode mode, List<JComponent> components) {
        super(new MigLayout("ins 0"));
        this.functionFactory = functionFactory;
        initComponents(mode, components);
        enableInlineMenuDisplay();
    }

    public CodeEditor getCodeEditor() {
        return expressionTA;
    }

    protected void enableInlineMenuDisplay() {
        getCodeEditor().addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Ctrl+Space arrives in keyTyped with a space character, which opens the menu at
                // the caret.
                if (e.getKeyChar() == ' ' && e.isControlDown()) {
                    showMenu();
                }
            }
        });
    }

    protected ExpressionEditorContextMenu getMenu() {
        if (menu == null) {
            menu = ExpressionEditorContextMenu.createForCodeEditor(functionFactory, expressionTA);
        }
        return menu;
    }

    public void showMenu() {
        // Places the menu 16 pixels below the caret location.
        getMenu().show(expressionTA, expressionTA.getCaretLocation().x, expressionTA.getCaretLocation().y + 16);
    }

    public void setExpression(@Nullable String value) {
        expressionTA.setText(value);
    }

    public String getExpression() {
        return expressionTA.getText();
    }

    public void setChanged(boolean value) {
        // Fires only on a real transition, with !value as the old value, so repeated edits raise
        // one event.
        if (changed != value) {
            changed = value;
            firePropertyChange("changed", !value, value);
        }
    }

    public boolean isChanged() {
        return changed;
    }

    public void addContextMenu(JMenu menu) {
        getMenu().add(menu);
    }

    public void addToolbarAction(Action action) {
        // The button is hidden whenever the action is disabled and shown again when it is enabled.
        tbar.add(EnabledToVisibleLinker.link(new IconButton(action), action));
    }

    public void addToolbarComponent(JComponent comp) {
        tbar.add(comp);
    }

    /**
     * The menu item and toolbar button are both linked to the action, so both disappear while it
     * is disabled.
     */
    public void addAction(Action a) {
        JMenuItem mi = getMenu().add(a);
        EnabledToVisibleLinker.link(mi, a);
        addToolbarAction(a);
    }

    protected void initComponents(Mode mode) {
        initComponents(mode, Collections.emptyList());
    }

    protected void initComponents(Mode mode, @NonNull List<JComponent> components) {
        // The editor must exist before initContextMenu, whose selection handler wraps it.
        expressionTA = CodeEditorFactory.newExpressionLanguageEditor(functionFactory);
        expressionTA.setPreferredSize(new Dimension(100, 50));
        expressionTA.setMinimumSize(new Dimension(50, 50));

        initContextMenu(mode);

        // Starts with no actions; Expression mode then adds the supplied components before the
        // operator and function buttons.
        tbar = VerticalToolbar.fromActions(new Action[0]);
        if (mode == Mode.Expression) {
            Action opAction = new BaseAction(
                "TagEditor.Expression.Actions.Operators",
                VectorIcons.get("operators")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Opens the popup just below the button that fired, using its height as the y
                    // offset.
                    JComponent source = (JComponent) e.getSource();
                    getMenu().getOpPopup().show(source, 0, source.getHeight());
                }
            };
            Action funcAction = new BaseAction(
                "TagEditor.Expression.Actions.Functions",
                VectorIcons.get("functions")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JComponent source = (JComponent) e.getSource();
                    getMenu().getFuncPopup().show(source, 0, source.getHeight());
                }
            };

            for (JComponent component : components) {
                tbar.add(component);
            }

            tbar.addActions(new Action[]{opAction, funcAction});
        }


        // The editor takes all spare space; the toolbar stretches vertically and sits at the top.
        add(expressionTA, "push, grow");
        add(tbar, "growy, ay 0%");

        // Registered last, so any editor set-up above happens before the panel starts tracking
        // changes.
        expressionTA.getDocument().addDocumentListener(this);
    }

    void initContextMenu(Mode mode) {
        // Expression mode menus list functions from the factory; StringWithReferences menus get
        // edit items instead.
        if (mode == Mode.Expression) {
            menu = new ExpressionEditorContextMenu(
                functionFactory,
                new ExpressionEditorContextMenu.CodeEditorItemSelectionHandler(expressionTA));
        } else if (mode == Mode.StringWithReferences) {
            menu = new ExpressionEditorContextMenu(
                new ExpressionEditorContextMenu.CodeEditorItemSelectionHandler(expressionTA)).withEditItems();
        }

        expressionTA.getPainter().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Any press focuses the editor and shows the caret; only a press with button 3
                // also opens the menu at the pointer.
                expressionTA.requestFocus();
                expressionTA.setCaretVisible(true);
                if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
                    getMenu().show(expressionTA.getPainter(), e.getX(), e.getY());
                }
            }
        });
    }

    public void dispose() {
        // Guarded for a panel whose editor was never created; removing the listener drops the
        // document's reference to this panel.
        if (expressionTA != null) {
            expressionTA.getDocument().removeDocumentListener(this);
            expressionTA.dispose();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        expressionTA.setEnabled(enabled);
        for (Component c : tbar.getComponents()) {
            c.setEnabled(enabled);
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        setChanged(true);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        setChanged(true);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        setChanged(true);
    }

    /**
     * Keeps a component's visibility in step with an action's enabled state.
     */
    protected static class EnabledToVisibleLinker implements PropertyChangeListener {
        JComponent comp;
        Action a;

        protected EnabledToVisibleLinker(JComponent comp, Action a) {
            this.comp = comp;
            this.a = a;
        }

        public static JComponent link(JComponent comp, Action a) {
            a.addPropertyChangeListener(new EnabledToVisibleLinker(comp, a));
            // Sets the starting visibility at once, since the listener only reacts to later
            // changes.
            comp.setVisible(a.isEnabled());
            return comp;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Other action property changes, such as name or icon, are ignored.
            if (evt.getPropertyName().equals("enabled")) {
                comp.setVisible(a.isEnabled());
            }
        }
    }
}
