/*
 * Acts as a single static entry point for wiring view-model property publishers and action
 * callbacks to Swing and designer components. Each method forwards its arguments unchanged to a
 * component-specific binder class, such as TextComponentBinders for text components. Callers pick
 * a binding through overload resolution on the component and publisher types, or through the
 * method name where types alone would clash. Every binding also takes a BinderContext, which the
 * delegate registers subscriptions, listeners and unbind handlers on, as TextComponentBinders
 * does. No state is held here.
 */
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.designer.gui.DisplayText;
import com.garvozo.ignition.designer.gui.JSplitButton;
import com.garvozo.ignition.designer.gui.ResultDisplayBar;
import com.garvozo.ignition.designer.gui.attributetextpane.AttributeTextPane;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueComboBox;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextArea;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextField;
import com.garvozo.ignition.designer.gui.flowpane.FlowCell;
import com.garvozo.ignition.designer.gui.flowpane.FlowPanel;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.jidesoft.editor.CodeEditor;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.text.JTextComponent;

import org.jspecify.annotations.NonNull;

/**
 * Stores a bunch of utility methods that hook up properties to Swing components.
 */
public class SwingBinders {

    /**
     * The private constructor plus the throw blocks creation even through reflection, keeping the
     * class a holder of static methods only.
     */
    private SwingBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Takes a Runnable and no publisher; IconButton and JSplitButton get their own overloads with
     * the same shape further down.
     */
    public static void bind(final AbstractButton button, final Runnable onClick, BinderContext binderContext) {
        ButtonBinders.bind(button, onClick, binderContext);
    }

    public static void bind(JCheckBox component, PropertyPublisherReadOnly<Boolean> property, Consumer<Boolean> callback, BinderContext binderContext) {
        CheckBoxBinders.bind(component, property, callback, binderContext);
    }

    public static <T> void bind(final JComboBox<T> comboBox, final PropertyPublisherReadOnly<Collection<T>> listMembers, final BinderContext binderContext) {
        ComboBoxBinders.bind(comboBox, listMembers, binderContext);
    }

    /**
     * Named bindList rather than bind because a bind overload taking
     * PropertyPublisherReadOnly<List<T>> would erase to the same signature as the Collection one
     * above and fail to compile.
     */
    public static <T> void bindList(final JComboBox<T> comboBox, final PropertyPublisherReadOnly<List<T>> listMembers, final BinderContext binderContext) {
        ComboBoxBinders.bindList(comboBox, listMembers, binderContext);
    }

    /**
     * Only the editable flag is published; T just follows the combo box type so any JComboBox
     * fits.
     */
    public static <T> void bindEditable(final JComboBox<T> comboBox, final PropertyPublisherReadOnly<Boolean> editable, final BinderContext binderContext) {
        ComboBoxBinders.bindEditable(comboBox, editable, binderContext);
    }

    public static <T> void bindSelection(JComboBox<T> component, PropertyPublisherReadOnly<T> selection, Consumer<T> selectionConsumer, BinderContext binderContext) {
        ComboBoxBinders.bindSelection(component, selection, selectionConsumer, binderContext);
    }

    public static void bindEnabled(final JComponent component, PropertyPublisherReadOnly<Boolean> enabled, final BinderContext binderContext) {
        ComponentBinders.bindEnabled(component, enabled, binderContext);
    }

    public static void bindEnabled(final List<JComponent> components, PropertyPublisherReadOnly<Boolean> enabled, @NonNull final BinderContext binderContext) {
        ComponentBinders.bindEnabled(components, enabled, binderContext);
    }

    public static void bindVisibility(JComponent component, PropertyPublisherReadOnly<Boolean> visible, final BinderContext binderContext) {
        ComponentBinders.bindVisibility(component, visible, binderContext);
    }

    /**
     * T is unbounded, so any published value type is accepted for the label text; how it becomes a
     * string is left to LabelBinders.
     */
    public static <T> void bind(JLabel component, PropertyPublisherReadOnly<T> textProperty, final BinderContext binderContext) {
        LabelBinders.bind(component, textProperty, binderContext);
    }

    public static <T> void bind(JList<T> component, PropertyPublisherReadOnly<List<T>> listData, final BinderContext binderContext) {
        ListBinders.bind(component, listData, binderContext);
    }

    /**
     * The data publisher above carries the whole List while this one carries a single element,
     * mirroring the combo box pair.
     */
    public static <T> void bindSelection(JList<T> component, PropertyPublisherReadOnly<T> selection, Consumer<T> selectionConsumer, final BinderContext binderContext) {
        ListBinders.bindSelection(component, selection, selectionConsumer, binderContext);
    }

    /**
     * Items must be DisplayText; the same call takes both the item list and the selection
     * Consumer, so there is no separate bindSelection for popup menus.
     */
    public static <T extends DisplayText> void bindWithSelection(JPopupMenu component, PropertyPublisherReadOnly<List<T>> items, Consumer<T> activeSelectionConsumer, final BinderContext binderContext) {
        PopupMenuBinders.bindWithSelection(component, items, activeSelectionConsumer, binderContext);
    }

    /**
     * T extends Number, so the publisher and callback share one numeric type, for example Integer
     * for both.
     */
    public static <T extends Number> void bind(final JSpinner spinner, final PropertyPublisherReadOnly<T> number, final Consumer<T> callback, final BinderContext binderContext) {
        SpinnerBinders.bind(spinner, number, callback, binderContext);
    }

    /**
     * Goes through TextComponentBinders with a null start callback, so the three-argument install
     * path is taken and no start hook is set up.
     */
    public static void bind(final JTextComponent component, PropertyPublisherReadOnly<String> property, Consumer<String> callback, BinderContext binderContext) {
        TextComponentBinders.bind(component, property, callback, binderContext);
    }

    /**
     * The extra onStartCallback is passed as the additional Runnable to
     * DebouncedCatchAllListener.install and, like the change callback, is given the component's
     * current text.
     */
    public static void bind(final JTextComponent component, PropertyPublisherReadOnly<String> property, Consumer<String> callback, Consumer<String> onStartCallback, BinderContext binderContext) {
        TextComponentBinders.bind(component, property, callback, onStartCallback, binderContext);
    }

    /**
     * The two AttributeTextPane overloads differ only in the callback type; an implicitly typed
     * lambda picks by arity, (s, t) -> ... here and s -> ... below, while a bare null callback
     * would be ambiguous.
     */
    public static void bind(AttributeTextPane component, PropertyPublisherReadOnly<AttributedText> text, final BiConsumer<String, LocalDateTime> callback, final Consumer<AttributedText> onStart, final BinderContext binderContext) {
        AttributeTextPaneBinders.bind(component, text, callback, onStart, binderContext);
    }

    public static void bind(AttributeTextPane component, PropertyPublisherReadOnly<AttributedText> text, final Consumer<String> callback, final Consumer<AttributedText> onStart, final BinderContext binderContext) {
        AttributeTextPaneBinders.bind(component, text, callback, onStart, binderContext);
    }

    public static <T> void bind(BindableTable<T> table, PropertyPublisherReadOnly<List<T>> entries, BinderContext binderContext) {
        BindableTableBinders.bind(table, entries, binderContext);
    }

    /**
     * The table overloads differ by arity: adding a Consumer<T> picks this form, and bindSelection
     * below takes a single element publisher instead of a list.
     */
    public static <T> void bind(BindableTable<T> table, PropertyPublisherReadOnly<List<T>> entries, Consumer<T> callback, BinderContext binderContext) {
        BindableTableBinders.bind(table, entries, callback, binderContext);
    }

    public static <T> void bindSelection(BindableTable<T> table, PropertyPublisherReadOnly<T> activeSelection, Consumer<T> callback, BinderContext binderContext) {
        BindableTableBinders.bindSelection(table, activeSelection, callback, binderContext);
    }

    public static <T> void bind(final ExpressionValueComboBox<T> component, PropertyPublisherReadOnly<List<T>> property, BinderContext binderContext) {
        ExpressionFieldComponentBinders.bind(component, property, binderContext);
    }

    /**
     * Selection is published and reported as an ExpressionValue, not as the element type T used by
     * bind above.
     */
    public static <T> void bindSelection(final ExpressionValueComboBox<T> component, PropertyPublisherReadOnly<ExpressionValue> property, Consumer<ExpressionValue> callback, BinderContext binderContext) {
        ExpressionFieldComponentBinders.bindSelection(component, property, callback, binderContext);
    }

    public static void bind(final ExpressionValueTextArea textArea, final PropertyPublisherReadOnly<ExpressionValue> text, final Consumer<ExpressionValue> consumer, final BinderContext binderContext) {
        ExpressionFieldComponentBinders.bind(textArea, text, consumer, binderContext);
    }

    public static void bind(final ExpressionValueTextField textField, final PropertyPublisherReadOnly<ExpressionValue> text, final Consumer<ExpressionValue> consumer, final BinderContext binderContext) {
        ExpressionFieldComponentBinders.bind(textField, text, consumer, binderContext);
    }

    public static void bind(ExtensionFunctionPanel extensionFunctionPanel, PropertyPublisherReadOnly<String> selectedName,
                            Consumer<String> selectionConsumer, BinderContext binderContext) {
        ExtensionFunctionPanelBinders.bind(extensionFunctionPanel, selectedName, selectionConsumer, binderContext);
    }

    /**
     * The caller supplies the Function that turns a value into its FlowCell; FlowPanelBinders is
     * handed it unchanged.
     */
    public static <T> void bind(FlowPanel<T> flowPanel, PropertyPublisherReadOnly<List<T>> values, Function<T, FlowCell<T>> create, BinderContext context) {
        FlowPanelBinders.bind(flowPanel, values, create, context);
    }

    public static <T> void bindSelection(FlowPanel<T> flowPanel, PropertyPublisherReadOnly<T> activeSelection, Consumer<T> selectionConsumer, BinderContext context) {
        FlowPanelBinders.bindSelection(flowPanel, activeSelection, selectionConsumer, context);
    }

    /**
     * Maps a published selection of any type U to the component type T through mappingFunction;
     * the overload below skips the mapping when the published value already is a T.
     */
    public static <T extends JComponent, U> void bindSelection(HolderPanel<T> holder, PropertyPublisherReadOnly<U> activeSelection, Function<U, T> mappingFunction, BinderContext context) {
        HolderPanelBinders.bindSelection(holder, activeSelection, mappingFunction, context);
    }

    public static <T extends JComponent> void bindSelection(HolderPanel<T> holder, PropertyPublisherReadOnly<T> activeSelection, BinderContext context) {
        HolderPanelBinders.bindSelection(holder, activeSelection, context);
    }

    public static void bind(IconButton iconButton, Runnable onPressed, BinderContext binderContext) {
        IconButtonBinders.bind(iconButton, onPressed, binderContext);
    }

    /**
     * A CodeEditor argument selects this overload, which routes to JideCodeEditorBinders rather
     * than TextComponentBinders.
     */
    public static void bind(CodeEditor editor, PropertyPublisherReadOnly<String> property, Consumer<String> callback, BinderContext binderContext) {
        JideCodeEditorBinders.bind(editor, property, callback, binderContext);
    }

    public static void bindState(ResultDisplayBar bar, PropertyPublisherReadOnly<ResultDisplayBar.State> statePublisher, BinderContext binderContext) {
        ResultDisplayBarBinders.bindState(bar, statePublisher, binderContext);
    }

    /**
     * State and message of a ResultDisplayBar are bound through separately named methods, so each
     * publisher can be wired independently.
     */
    public static void bindMessage(ResultDisplayBar bar, PropertyPublisherReadOnly<String> messagePublisher, BinderContext binderContext) {
        ResultDisplayBarBinders.bindMessage(bar, messagePublisher, binderContext);
    }

    public static void bind(JSplitButton button, Runnable action, BinderContext binderContext) {
        SplitButtonBinders.bind(button, action, binderContext);
    }

    /**
     * Any selection type T is accepted because nameFunction supplies its String form.
     */
    public static <T> void bindSelection(JSplitButton button, PropertyPublisherReadOnly<T> selectionPublisher, Function<T, String> nameFunction, BinderContext binderContext) {
        SplitButtonBinders.bindSelection(button, selectionPublisher, nameFunction, binderContext);
    }
}
