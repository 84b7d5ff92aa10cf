package com.garvozo.ignition.designer.gui.expression;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.designer.gui.expression.action.ExpressionActionCreator;
import com.garvozo.ignition.designer.gui.util.ComponentPopupSupport;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * A full expression editor shown in a popup below a one-line field, for expressions too long to
 * edit in place. The action it creates opens the popup with the field's current text; OK hands the
 * edited expression to the accept callback, Cancel drops it. The extra actions are put in the
 * editor's toolbar.
 */
public class ExpressionTextFieldPopupEditor {
    /**
     * The popup is never narrower than this, however narrow the field is.
     */
    private static final int MIN_WIDTH = 350;
    /**
     * The height is fixed. Only the width follows the field, through the width supplier.
     */
    private static final int HEIGHT = 250;

    private final ExpressionTextFieldContext context;
    private final Consumer<String> onExpressionAccepted;
    private final List<ExpressionActionCreator> editorActions;

    public ExpressionTextFieldPopupEditor(ExpressionTextFieldContext context,
                                          Consumer<String> onExpressionAccepted,
                                          List<ExpressionActionCreator> editorActions) {
        this.context = context;
        this.onExpressionAccepted = onExpressionAccepted;
        // The list is copied, so later changes to the caller's list do not reach the toolbar. Null
        // means no extra actions.
        this.editorActions = editorActions == null ? List.of() : new ArrayList<>(editorActions);
    }

    private ExpressionEditor createEditor() {
        // Each editor gets fresh toolbar actions, each created against the editor it will act on.
        ExpressionEditor editor = new ExpressionEditor(context.getFunctionFactory(), ExpressionEditor.Mode.Expression);
        for (ExpressionActionCreator creator : editorActions) {
            editor.addToolbarAction(creator.createAction(editor));
        }
        return editor;
    }

    /**
     * The action that opens (or closes) the popup editor for a field.
     *
     * @param owner the component the popup is shown under
     * @param text  the field's current expression, read each time the popup opens
     * @param width the width to give the popup, read each time it opens
     */
    public Action createAction(JComponent owner, Supplier<String> text, IntSupplier width) {
        return new BaseAction("ExpressionField.EditExpression", VectorIcons.get("expressions")) {
            // The popup is made on the first use of this action and then reused. Each createAction
            // call gets its own action and popup.
            private ComponentPopupSupport<ExpressionEditor> popup;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (popup == null) {
                    popup = new ComponentPopupSupport<>(
                        ExpressionTextFieldPopupEditor.this::createEditor,
                        owner,
                        new ComponentPopupSupport.Handler<>() {
                            @Override
                            public boolean onOK(ComponentPopupSupport<ExpressionEditor> source) {
                                // With no accept callback, OK still returns true and the edited
                                // text is dropped.
                                if (onExpressionAccepted != null) {
                                    onExpressionAccepted.accept(source.getContentComponent().getExpression());
                                }
                                return true;
                            }

                            @Override
                            public void onWillBecomeVisible(ComponentPopupSupport<ExpressionEditor> source) {
                                // The text is read at every opening, not when the popup is
                                // created, so the editor starts from the field's text as it is
                                // now. Null shows as an empty expression.
                                String current = text.get();
                                source.getContentComponent().setExpression(current == null ? "" : current);
                            }

                            @Override
                            public void onPopupShown(ComponentPopupSupport<ExpressionEditor> source) {
                                // Focus goes into the code editor so typing lands in the
                                // expression at once.
                                source.getContentComponent().getCodeEditor().requestFocusInWindow();
                            }
                        },
                        new Dimension(MIN_WIDTH, HEIGHT),
                        ComponentPopupSupport.Orientation.RIGHT);
                }
                // The same action opens or closes the popup. For example, a field 200 wide gets a
                // popup 350 wide, and a field 500 wide gets one 500 wide.
                popup.togglePopup(Math.max(MIN_WIDTH, width.getAsInt()));
            }
        };
    }
}
