/*
 * Builds a one-line expression input: a code editor for the expression language, with its line
 * numbers and scroll bars hidden, followed by any extra toolbar components and two icon buttons.
 * The two buttons open the operator and function popups of a shared context menu. The same menu
 * also opens on a right-click in the text area or on Ctrl+Space at the caret. Line breaks are kept
 * out in two ways: the Enter key press is consumed, and a document filter strips CR and LF from
 * any inserted or replacing text, including pasted text.
 */
package com.garvozo.ignition.designer.scripteditor.component;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.jidesoft.editor.CodeEditor;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class SingleLineExpressionEditor extends JPanel {

    private final CodeEditor _codeEditor;
    /**
     * Set during construction by initContextMenu and rebuilt by getMenu if it is ever null. The
     * two buttons, the right-click handler and Ctrl+Space all show this one instance.
     */
    private ExpressionEditorContextMenu menu;
    private final FunctionFactory functionFactory;

    public SingleLineExpressionEditor(FunctionFactory functionFactory, JComponent... toolbarComponents) {
        // Zero insets, so the editor and buttons sit flush against the panel edges.
        super(new MigLayout("ins 0"));
        this.functionFactory = functionFactory;

        _codeEditor = CodeEditorFactory.newExpressionLanguageEditor(functionFactory);
        _codeEditor.setLineNumberVisible(false);
        // hide both scroll bars
        _codeEditor.setHorizontalScrollBarPolicy(2);
        _codeEditor.setVerticalScrollBarPolicy(2);

        // Fills the free width; the height has a 22 pixel minimum, a 26 pixel preferred size and
        // no maximum, which suits a single text line.
        add(_codeEditor, "growx, pushx, h 22:26:");
        // A null varargs array is skipped. Extra components are laid out after the editor and
        // before the operator and function buttons, in the order given.
        if (toolbarComponents != null) {
            for (JComponent component : toolbarComponents) {
                add(component);
            }
        }

        Action opAction = new BaseAction(
                "TagEditor.Expression.Actions.Operators",
                VectorIcons.get("operators")
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                JComponent source = (JComponent) e.getSource();
                // Shows the operator popup directly under the clicked button, aligned to its left
                // edge, by using the button height as the y offset.
                getMenu().getOpPopup().show(source, 0, source.getHeight());
            }
        };

        Action funcAction = new BaseAction(
                "TagEditor.Expression.Actions.Functions",
                VectorIcons.get("functions")
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                JComponent source = (JComponent) e.getSource();
                // Same placement as the operator popup, but shows the function list.
                getMenu().getFuncPopup().show(source, 0, source.getHeight());
            }
        };

        add(new IconButton(opAction));
        add(new IconButton(funcAction));

        // These run last, once the editor exists, because each one registers listeners or a filter
        // on _codeEditor.
        initContextMenu();
        enableInlineMenuDisplay();
        preventNewLines();
    }

    public CodeEditor getCodeEditor() {
        return _codeEditor;
    }

    protected void enableInlineMenuDisplay() {
        // add the ctrl-space key listener that when a user hits ctrl + space, it will show the inline context menu.
        _codeEditor.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Only Ctrl together with space opens the menu; a plain space is typed as usual.
                if (e.getKeyChar() == ' ' && e.isControlDown()) {
                    showMenu();
                }
            }
        });
    }

    protected void preventNewLines() {

        _codeEditor.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Consuming the Enter press keeps it from reaching the editor's own handling as a
                // line break. Pasted or set text goes through the document filter instead.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    e.consume();
                }
            }
        });

        // The filter goes only on the document present at construction time.
        if (_codeEditor.getDocument() != null) {
            _codeEditor.getDocument().setDocumentFilter(new DocumentFilter() {
                @Override
                public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                    if (string != null) {
                        // A whole run of CR and LF characters is removed, not replaced by a space;
                        // for example, pasting "a\r\nb" inserts "ab". Null text is passed through
                        // unchanged.
                        string = string.replaceAll("[\r\n]+", "");
                    }
                    super.insertString(fb, offset, string, attr);
                }

                @Override
                public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                    if (text != null) {
                        text = text.replaceAll("[\r\n]+", "");
                    }
                    super.replace(fb, offset, length, text, attrs);
                }
            });
        }
    }

    protected ExpressionEditorContextMenu getMenu() {
        if (menu == null) {
            menu = ExpressionEditorContextMenu.createForCodeEditor(this.functionFactory, _codeEditor);
        }
        return menu;
    }

    public void showMenu() {
        // Opens the menu 16 pixels below the caret's top, so it appears under the current line
        // rather than over it.
        getMenu().show(_codeEditor, _codeEditor.getCaretLocation().x, _codeEditor.getCaretLocation().y + 16);
    }

    public void setExpression(@Nullable String value) {
        _codeEditor.setText(value);
    }

    public String getExpression() {
        return _codeEditor.getText();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes the enabled state on to the editor, so disabling the panel also blocks typing.
        _codeEditor.setEnabled(enabled);
    }

    protected void initContextMenu() {
        menu = ExpressionEditorContextMenu.createForCodeEditor(functionFactory, _codeEditor);
        _codeEditor.getPainter().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Focus is requested on any mouse press, so later key handling such as Ctrl+Space
                // reaches the editor.
                _codeEditor.requestFocus();
                // Only a press with the right button held shows the menu, placed at the mouse
                // point in the painter's coordinates.
                if ((e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0) { // right click
                    getMenu().show(_codeEditor.getPainter(), e.getX(), e.getY());
                }
            }
        });
    }
}
