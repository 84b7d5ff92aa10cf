/*
 * Wraps an expression-language CodeEditor from CodeEditorFactory in a panel with a vertical
 * toolbar and a context menu, and tracks whether the text has been edited. The panel listens to
 * the editor's document; each insert, remove or change sets the changed flag, which raises a
 * "changed" property change only when the flag actually flips. The Mode picks the menu and
 * toolbar: Expression gets function and operator pickers backed by the FunctionFactory,
 * StringWithReferences gets edit items and an empty toolbar for callers' own buttons. The menu
 * opens on right-click in the text area or on Ctrl+Space.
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * A text area, with additional scaffolding for editing expressions
 */
public class ExpressionEditor extends JPanel implements DocumentListener
{
    protected CodeEditor expressionTA;
    ExpressionEditorContextMenu menu;
    FunctionFactory functionFactory;
    /**
     * False until the first document event; only setChanged changes it.
     */
    boolean changed = false;
    JPanel tbar;

    public enum Mode
    {
        Expression, StringWithReferences
    }

    public ExpressionEditor(FunctionFactory functionFactory)
    {
        this(functionFactory, Mode.Expression);
    }

    public ExpressionEditor(FunctionFactory functionFactory, Mode mode)
    {
        // "ins 0" removes the MigLayout insets around the panel's edges.
        super(new MigLayout("ins 0"));
        this.functionFactory = functionFactory;
        // initComponents must run first, as enableInlineMenuDisplay reads the editor it creates.
        initComponents(mode);
        enableInlineMenuDisplay();
    }

    public CodeEditor getCodeEditor()
    {
        return expressionTA;
    }

    protected void enableInlineMenuDisplay()
    {
        getCodeEditor().addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e)
            {
                // Matches Ctrl+Space by comparing the typed character with VK_SPACE, the space
                // character.
                if (e.getKeyChar() == KeyEvent.VK_SPACE && e.isControlDown()) {
                    showMenu();
                }
            }
        });
    }

    protected ExpressionEditorContextMenu getMenu()
    {
        // Normally already set by initContextMenu; this lazy path builds a menu only when it was
        // left null, for example with a null mode.
        if (menu == null) {
            menu = ExpressionEditorContextMenu.createForCodeEditor(functionFactory, expressionTA);
        }
        return menu;
    }

    public void showMenu()
    {
        // Opens at the caret, 16 pixels further down.
        getMenu().show(expressionTA, expressionTA.getCaretLocation().x, expressionTA.getCaretLocation().y + 16);
    }

    public void setExpression(@Nullable String value)
    {
        expressionTA.setText(value);
    }

    public String getExpression()
    {
        return expressionTA.getText();
    }

    public void setChanged(boolean value)
    {
        if (changed != value) {
            changed = value;
            // The old value is !value because this only fires when the flag really changes.
            firePropertyChange("changed", !value, value);
        }
    }

    public boolean isChanged()
    {
        return changed;
    }

    public void addContextMenu(JMenu menu)
    {
        getMenu().add(menu);
    }

    public void addToolbarAction(Action action)
    {
        // The button is shown only while the action is enabled; tbar exists once the constructor
        // has run.
        tbar.add(EnabledToVisibleLinker.link(new IconButton(action), action));
    }

    public void addToolbarComponent(JComponent comp)
    {
        tbar.add(comp);
    }

    /**
     * Adds the action both as a menu item and as a toolbar button, each hidden while the action is
     * disabled.
     */
    public void addAction(Action a)
    {
        JMenuItem mi = getMenu().add(a);
        EnabledToVisibleLinker.link(mi, a);
        addToolbarAction(a);
    }

    protected void initComponents(Mode mode)
    {
        // The editor is made first because the menu's selection handler and the document listener
        // both need it.
        expressionTA = CodeEditorFactory.newExpressionLanguageEditor(functionFactory);
        expressionTA.setPreferredSize(new Dimension(100, 50));
        expressionTA.setMinimumSize(new Dimension(50, 50));

        initContextMenu(mode);

        if (mode == Mode.Expression) {
            Action opAction = new BaseAction("TagEditor.Expression.Actions.Operators", VectorIcons.get("operators")) {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    JComponent source = (JComponent) e.getSource();
                    getMenu().getOpPopup().show(source, 0, source.getHeight());
                }
            };
            Action funcAction = new BaseAction("TagEditor.Expression.Actions.Functions", VectorIcons.get("functions")) {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    JComponent source = (JComponent) e.getSource();
                    getMenu().getFuncPopup().show(source, 0, source.getHeight());
                }
            };
                        
            // Both buttons open a popup of the same menu, anchored under the clicked button.
            tbar = VerticalToolbar.fromActions(opAction, funcAction);
        }
        else {
            tbar = VerticalToolbar.fromActions(); // create an empty toolbar if we'd like to add our own buttons later
        }

        add(expressionTA, "push, grow");
        add(tbar, "growy, ay 0%");
        expressionTA.getDocument().addDocumentListener(this);
    }

    void initContextMenu(Mode mode)
    {
        // build the context menu for the given mode
        if (mode == Mode.Expression) {
            menu = new ExpressionEditorContextMenu(
                functionFactory, 
                new ExpressionEditorContextMenu.CodeEditorItemSelectionHandler(expressionTA)
            );
        } else if (mode == Mode.StringWithReferences) {
            // This menu is built without the function factory and with edit items added.
            menu = new ExpressionEditorContextMenu(new ExpressionEditorContextMenu.CodeEditorItemSelectionHandler(expressionTA)).withEditItems();
        }

        // the right-click menu
        expressionTA.getPainter().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // Any mouse press focuses the editor and shows the caret; only presses with the
                // right button (BUTTON3_MASK) also open the menu at the click point.
                expressionTA.requestFocus();
                expressionTA.setCaretVisible(true);
                if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
                    getMenu().show(expressionTA.getPainter(), e.getX(), e.getY());
                }
            }
        });
    }

    public void dispose()
    {
        // Detaches this panel before disposing the editor, which for the factory's
        // DisposableCodeEditor also clears its token marker.
        if (expressionTA != null) {
            expressionTA.getDocument().removeDocumentListener(this);
            expressionTA.dispose();
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Propagates the state to the editor and to every toolbar component, including ones added
        // through addToolbarComponent.
        super.setEnabled(enabled);
        expressionTA.setEnabled(enabled);
        for (Component c : tbar.getComponents()) {
            c.setEnabled(enabled);
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e)
    {
        // All three document callbacks mark the editor as changed.
        setChanged(true);
    }

    @Override
    public void insertUpdate(DocumentEvent e)
    {
        setChanged(true);
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        setChanged(true);
    }

    /**
     * Joins the visibility of a Component to the enabled state of an Action, first setting the component visible or not
     * as per the current enabled state of the Action.
     */
    protected static class EnabledToVisibleLinker implements PropertyChangeListener
    {
        JComponent comp;
        Action a;

        protected EnabledToVisibleLinker(JComponent comp, Action a)
        {
            this.comp = comp;
            this.a = a;
        }

        public static JComponent link(JComponent comp, Action a)
        {
            // The listener is added before the initial visibility is set; the same component is
            // returned so the call can wrap it inline.
            a.addPropertyChangeListener(new EnabledToVisibleLinker(comp, a));
            comp.setVisible(a.isEnabled());
            return comp;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Other property changes, such as name or icon, are ignored.
            if (evt.getPropertyName().equals("enabled")) {
                comp.setVisible(a.isEnabled());
            }
        }
    }
}
