/*
 * Edits one DocumentNode value inline with a borderless text field, a checkbox for booleans, popup
 * buttons for long text, dates and datasets, and a panel of schema-driven helpers. Typed text is
 * handed to the event queue, parsed as number, boolean, null or string in that order, and written
 * to the node through EditorHelper. EditorHelper is given updateFromNode as its refresh callback,
 * which picks the shown text, colour, editability and visible buttons from the node value. The
 * document listener skips changes while helper.isUpdatingUi() is true, so text set inside
 * helper.updateUi is not parsed back into the node. setSchema rebuilds the helper panel later on
 * the event thread, and destroy releases the helper.
 */
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.DataSetEditorDialog;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.MultiLineTooltip;
import com.garvozo.ignition.client.util.gui.SearchableChoicePicker;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.internal.LazilyParsedNumber;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.util.DefaultTimeZoneSimpleDateFormat;
import com.garvozo.ignition.common.util.ScientificNumberFormat;
import com.jidesoft.popup.JidePopup;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToolTip;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple cell editor for fields.
 */
public class ValueEditor extends JPanel implements NodeEditor.ValueEditorComponent {
    /**
     * Foreground colours per value kind, set both when the node value is shown and while the user
     * types.
     */
    private static final Color COLOR_BOOL = TypeUtilities.toColor("#5696FF");
    private static final Color COLOR_STRING = TypeUtilities.toColor("#40B572");
    private static final Color COLOR_NUMBER = TypeUtilities.toColor("#F7901E");
    private static final Color COLOR_NULL = TypeUtilities.toColor("#4A4A4A");

    private static final Icon TEXT_OVERFLOW_ICON = VectorIcons.get("textarea").scaleToSize(14);
    private static final Icon DATE_ICON = VectorIcons.get("calendar").scaleToSize(14);
    private static final Icon DATASET_ICON = VectorIcons.get("dataset-browser").scaleToSize(14);

    private static final Insets INSPECTOR_INSETS = new Insets(2, 2, 2, 2);

    /**
     * The same format displays fractional numbers and is the second parser in tryParse, so shown
     * fractions can be parsed back.
     */
    private static final NumberFormat FORMAT_FRACTION = ScientificNumberFormat.getShared();
    /**
     * Dates are only displayed with this pattern; the field is made non-editable for them and
     * changes go through the date popup.
     */
    private static final DateFormat DATE_FORMAT =
        new DefaultTimeZoneSimpleDateFormat("yyyy-M-d H:mm:ss");

    /**
     * A choice map with more entries than this gets the searchable popup; 25 or fewer get a plain
     * ChoicePicker.
     */
    private static final Integer MIN_SCROLLABLE_LIST_SIZE = 25;

    protected final DocumentNode node;
    private final EditorHelper helper;

    //<editor-fold desc="Swing components">
    private final JCheckBox checkbox;
    private final BorderlessField field;
    private final JButton overflowTextInspector;
    private final JButton dateInspector;
    private final JButton datasetInspector;
    private final JPanel schemaHelperComponents;
    //</editor-fold>


    public ValueEditor(DocumentNode node, MouseListener popupTrigger) {
        // Zero insets and gaps keep the field and its buttons flush inside the cell.
        super(new MigLayout("ins 0, gap 0"));
        setOpaque(false);
        this.node = node;

        // Only the field and checkbox are disabled when the value is not editable; the searchable
        // picker separately disables its OK action.
        boolean valueEditable = node.isValueEditable();

        BorderlessField field = new BorderlessField("");
        SelectAllOnFocusListener.install(field);
        field.addMouseListener(popupTrigger);
        field.setDropTarget(null);
        field.setEnabled(valueEditable);
        add(field, "growx");
        this.field = field;

        JCheckBox checkbox = new JCheckBox("");
        checkbox.addMouseListener(popupTrigger);
        checkbox.setOpaque(false);
        checkbox.setEnabled(valueEditable);
        // MigLayout hidemode 3 makes invisible components take no space, so hidden buttons leave
        // no gap.
        add(checkbox, "hidemode 3");
        this.checkbox = checkbox;

        overflowTextInspector = new AbstractJidePopupButton(TEXT_OVERFLOW_ICON) {
            @Override
            protected void initPopup(JidePopup popup) {
                new TextPopupEditor(node).init(this, popup);
            }
        };
        overflowTextInspector.setToolTipText(BundleUtil.i18n("JsonEditor.EditText"));
        overflowTextInspector.setMargin(INSPECTOR_INSETS);
        overflowTextInspector.setVisible(false);
        add(overflowTextInspector, "hidemode 3");

        dateInspector = new AbstractJidePopupButton(DATE_ICON) {
            @Override
            protected void initPopup(JidePopup popup) {
                new DatePopupEditor(node).init(this, popup);
            }
        };
        dateInspector.setToolTipText(BundleUtil.i18n("JsonEditor.EditDate"));
        dateInspector.setMargin(INSPECTOR_INSETS);
        dateInspector.setVisible(false);
        add(dateInspector, "hidemode 3");

        datasetInspector =
            new JideToolbarButton(DATASET_ICON, BundleUtil.i18n("JsonEditor.EditDataset"));
        datasetInspector.setMargin(INSPECTOR_INSETS);
        datasetInspector.setVisible(false);
        add(datasetInspector, "hidemode 3");

        // Built through an overridable method so subclasses can supply their own container for
        // schema helpers.
        schemaHelperComponents = createSchemaHelperPanel();
        schemaHelperComponents.setOpaque(false);
        add(schemaHelperComponents);

        helper = new EditorHelper(node, this::updateFromNode);

        // A toggle writes "true" or "false" into the field inside updateUi, so the document
        // listener does not parse it again, then stores the Boolean on the node.
        checkbox.addItemListener(helper.newItemListener(selected -> {
            helper.updateUi(() -> field.setText("" + selected));
            helper.setValue(selected);
        }));

        // documentChangeListener is an instance field initializer, so it is already assigned when
        // the constructor body reaches this line.
        Listen.toDocumentChange(field, documentChangeListener);

        // On focus loss the field is redrawn from the node, e.g. typed "1,000" is shown again in
        // the standard integer format, and long strings are truncated now that the field is
        // unfocused.
        Listen.toFocusLost(field, () -> helper.updateUi(() -> updateFromNode(node.getValue())));
        Listen.toPress(this, field::requestFocusInWindow);

        // Truncation depends on the panel width, so a resize redraws string values.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                adjustTruncatedText();
            }
        });

        // The dataset dialog edits the node's current Dataset; a null result leaves the node
        // untouched.
        Listen.toAction(datasetInspector, () -> {
            Dataset newDataset = new DataSetEditorDialog(this)
                .editDataSet((Dataset) node.getValue());

            if (newDataset != null) {
                node.setValue(newDataset);
            }
        });
    }

    protected JPanel createSchemaHelperPanel() {
        return new JPanel(new MigLayout("ins 0"));
    }

    @Override
    public void setSchema(@Nullable JsonSchema schema) {
        // Deferred to the event thread; existing helpers are removed first so repeated calls do
        // not stack pickers.
        EventQueue.invokeLater(() -> {
            schemaHelperComponents.removeAll();
            if (schema != null) {
                addSchemaHelpers(schema, schemaHelperComponents);
            }
            schemaHelperComponents.revalidate();
            schemaHelperComponents.repaint();
        });
    }

    @Override
    public void blur() {
        // Focus is dropped by briefly making the field unfocusable; it is only done for a focused,
        // editable field.
        if (field.isFocusOwner() && field.isEditable()) {
            field.setFocusable(false);
            // reset next pass
            EventQueue.invokeLater(() -> field.setFocusable(true));
        }
    }

    @Override
    public JToolTip createToolTip() {
        return new MultiLineTooltip(this);
    }

    /**
     * Enum choices win over suggestions, which win over a dynamic suggestion path, so at most one
     * picker is added; a colour swatch may be added alongside it.
     */
    protected void addSchemaHelpers(@Nonnull JsonSchema schema, JPanel panel) {
        if (schema.acceptsType(JsonType.STRING) && "color".equals(schema.getFormat())) {
            panel.add(new ColorSwatch(node));
        }

        Map<String, JsonElement> enumValues = schema.getEnumChoices();
        Map<String, JsonElement> suggestions = schema.getSuggestions();
        String dynamicSuggestionPath = schema.getDynamicSuggestionPath();

        if (enumValues != null && enumValues.size() > 0) {
            addChoicePicker(enumValues, panel);
        }
        else if (suggestions != null && suggestions.size() > 0) {
            addChoicePicker(suggestions, panel);
        }
        else if (dynamicSuggestionPath != null) {
            panel.add(new ChoicePicker(node, dynamicSuggestionPath));
        }
    }

    @Override
    public void destroy() {
        helper.destroy();
    }

    private void addChoicePicker(Map<String, JsonElement> values, JPanel panel) {
        if (values.size() > MIN_SCROLLABLE_LIST_SIZE) {
            // The popup preselects every key whose JsonElement equals the node's current JSON, so
            // with duplicate values the last one iterated stays selected; choosing a key writes
            // its mapped element to the node.
            JButton searchable = new AbstractJidePopupButton(JsonEditor.EXPANDED) {
                @Override
                protected void initPopup(JidePopup popup) {
                    SearchableChoicePicker<String> picker =
                        new SearchableChoicePicker<>(new ArrayList<>(values.keySet()));

                    values.forEach((key, value) -> {
                        if (value.equals(node.toJson())) {
                            picker.setValue(key);
                        }
                    });
                    picker.getOkAction().setEnabled(node.isValueEditable());

                    picker.addPropertyChangeListener(
                        "selectedChoice",
                        evt -> node.setValueJson(values.get(evt.getNewValue())));

                    picker.init(this, popup);
                }
            };
            searchable.setMargin(INSPECTOR_INSETS);

            panel.add(searchable, "hidemode 3");
        }
        else {
            panel.add(new ChoicePicker(node, values));
        }
    }

    /**
     * Every change revalidates the parent so layout follows the text, but only user edits are
     * delivered; deliver reads nextText when it runs, so it parses whatever text was stored last.
     */
    private Consumer<String> documentChangeListener = new Consumer<String>() {
        private String nextText;

        private final Runnable deliver = () -> {
            updateFromTextField(nextText);
        };

        @Override
        public void accept(String s) {
            Container parent = getParent();
            if (parent != null) {
                parent.revalidate();
            }

            if (!helper.isUpdatingUi()) {
                nextText = s;
                EDTUtil.coalescingInvokeLater(deliver);
            }
        }
    };

    /**
     * Order matters: a number is tried first, then "true"/"false", then "null", and anything else
     * is a string, so "42" becomes a Number and a literal string "null" cannot be typed. The
     * checkbox is shown only for boolean text.
     */
    private void updateFromTextField(String newText) {
        boolean isBool = "true".equals(newText) || "false".equals(newText);
        checkbox.setVisible(isBool);

        Optional<Number> number = tryParse(newText);

        if (number.isPresent()) {
            helper.setValue(number.get());
            field.setForeground(COLOR_NUMBER);
            return;
        }

        if (isBool) {
            boolean booleanValue = Boolean.valueOf(newText);
            helper.setValue(booleanValue);

            // The checkbox is synced inside updateUi, like the other programmatic UI changes.
            helper.updateUi(() -> checkbox.setSelected(booleanValue));
            field.setForeground(COLOR_BOOL);
            return;
        }

        boolean isNull = "null".equals(newText);

        if (isNull) {
            helper.setValue(null);
            field.setForeground(COLOR_NULL);
            return;
        }

        field.setForeground(COLOR_STRING);
        helper.setValue(newText);
    }

    /**
     * Builds display state from the node value. While the field has focus an editable value's text
     * is left alone so typing is not overwritten; dates and datasets are non-editable and always
     * rewritten.
     */
    private void updateFromNode(Object value) {
        boolean checkboxVisible = false;
        boolean overflowVisible = false;
        boolean datasetVisible = false;
        boolean dateVisible = false;
        boolean editable = true;

        Color foreground = Color.black;

        boolean isFocused = field.isFocusOwner();

        String text;
        if (value == null) {
            text = "null";
            foreground = COLOR_NULL;
        }
        else if (value instanceof Number) {
            String formatted;
            // Integer 3 goes through the locale integer format, Double 2.5 through
            // FORMAT_FRACTION; a LazilyParsedNumber such as "1e5" has no '.' and so uses the
            // integer format.
            if (isFractional((Number) value)) {
                formatted = FORMAT_FRACTION.format(value);
            }
            else {
                formatted = FormatUtil.getIntegerInstance(Locale.getDefault()).format(value);
            }
            text = formatted;
            foreground = COLOR_NUMBER;

        }
        else if (value instanceof Boolean) {
            text = value.toString();
            foreground = COLOR_BOOL;

            checkbox.setSelected((Boolean) value);
            checkboxVisible = true;

        }
        else if (value instanceof Date) {
            editable = false;
            dateVisible = true;
            text = DATE_FORMAT.format(value);

        }
        else if (value instanceof Dataset) {
            editable = false;
            datasetVisible = true;
            Dataset ds = (Dataset) value;
            // A dataset with 10 rows and 3 columns shows as "Dataset[10x3]".
            text = String.format("Dataset[%dx%d]", ds.getRowCount(), ds.getColumnCount());
        }
        else {
            foreground = COLOR_STRING;
            text = value.toString();

            // A truncated string is only shown when unfocused, and then becomes read-only with the
            // text popup button visible for full editing.
            Optional<String> truncated = truncateIfNeeded(text);
            if (!isFocused) {
                if (truncated.isPresent()) {
                    text = truncated.get();
                    editable = false;
                    overflowVisible = true;
                }
            }
        }

        if (!isFocused || !editable) {
            field.setText(text);
        }

        field.setForeground(foreground);
        field.setEditable(editable);

        checkbox.setVisible(checkboxVisible);

        overflowTextInspector.setVisible(overflowVisible);
        dateInspector.setVisible(dateVisible);
        datasetInspector.setVisible(datasetVisible);
    }

    /**
     * Returns a shortened first line plus "..." when the text does not fit, else empty. Available
     * width is panel width minus 30, minus the width of "..." and of the helper panel, floored at
     * 0. Multi-line text is always truncated to its first line.
     */
    private Optional<String> truncateIfNeeded(String text) {
        FontMetrics fm = field.getFontMetrics(field.getFont());
        int availableWidth = getWidth() - 30 - fm.stringWidth("...");
        availableWidth -= schemaHelperComponents.getPreferredSize().width;
        availableWidth = Math.max(0, availableWidth);
        // our actual available width is the width of the editor minus button size
        boolean multiline = false;
        try {
            BufferedReader reader = new BufferedReader(new StringReader(text));
            // readLine returns null for an empty string; defaultString turns that into "", which
            // equals the text, so empty is not multiline. "abc\n" reads "abc" and counts as
            // multiline.
            String firstLine = StringUtils.defaultString(reader.readLine());
            if (!firstLine.equals(text)) {
                multiline = true;
                text = firstLine;
            }

        }
        catch (IOException ignored) {
        }

        int strWidth = fm.stringWidth(text);
        int charWidth = fm.charWidth('x');

        // magic -- only truncate basically if we're significantly extending beyond the available width
        boolean threshold = Math.abs(strWidth - availableWidth) > (charWidth / 2);
        if (multiline || strWidth > availableWidth && threshold) {
            // First guess from 'x' widths, e.g. 258 px at 7 px per char allows 36 chars, then
            // characters are dropped until it fits; the loop stops at 5 characters, so very narrow
            // cells may still overflow.
            int maxChars = availableWidth / charWidth;

            String truncated = text.substring(0, Math.max(0, Math.min(text.length(), maxChars)));
            while (truncated.length() > 5 && fm.stringWidth(truncated) > availableWidth) {
                truncated = truncated.substring(0, truncated.length() - 1);
            }
            return Optional.of(truncated + "...");
        }

        return Optional.empty();
    }

    private void adjustTruncatedText() {
        // Only string values are truncated, and a focused field is skipped so ongoing typing is
        // kept.
        if (!field.isFocusOwner() && node.getValue() instanceof String) {
            helper.updateUi(() -> updateFromNode(node.getValue()));
        }
    }

    /**
     * The locale integer format is tried before the fraction format, and the first format whose
     * round trip matches wins.
     */
    private static Optional<Number> tryParse(String text) {
        DecimalFormat formatInt = FormatUtil.getIntegerInstance(Locale.getDefault());
        List<NumberFormat> allFormats = Arrays.asList(formatInt, FORMAT_FRACTION);

        for (NumberFormat nf : allFormats) {
            Optional<Number> number = tryFormat(nf, text);

            if (number.isPresent()) {
                return number;
            }
        }

        return Optional.empty();
    }

    /**
     * A LazilyParsedNumber keeps its source text, so the decimal point is checked there; other
     * numbers are judged by class.
     */
    private static boolean isFractional(Number number) {
        if (number instanceof LazilyParsedNumber) {
            return number.toString().contains(".");
        }
        else {
            return TypeUtilities.isFractional(number.getClass());
        }
    }

    /**
     * Parses the text with the given format and accepts the result only if formatting it back
     * yields the same text, ignoring grouping separators and trailing decimal zeros.
     */
    private static Optional<Number> tryFormat(NumberFormat format, String text) {
        // parse reads only a leading number, so "12abc" yields 12, but its formatted "12" differs
        // from "12abc" and is rejected by the round-trip check.
        try {
            Number number = format.parse(text);

            final String doubleCheck = strip(format.format(number), format);
            final String original = strip(text, format);

            if (doubleCheck.equalsIgnoreCase(original)) {
                return Optional.of(number);
            }

            return Optional.empty();
        }
        catch (ParseException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Removes grouping separators, then a trailing decimal separator, then trailing zeros only if
     * a decimal separator remains; with ',' grouping and '.' decimal, "1,234.500" becomes "1234.5"
     * while "100" keeps its zeros.
     */
    private static String strip(String formattedNumber, NumberFormat format) {
        DecimalFormatSymbols symbols;
        if (format instanceof DecimalFormat) {
            symbols = ((DecimalFormat) format).getDecimalFormatSymbols();
        }
        else {
            // Formats that are not DecimalFormat use the shared symbols from FormatUtil.
            symbols = FormatUtil.getDecimalFormatSymbols();
        }

        String decimalSeparator = Character.toString(symbols.getDecimalSeparator());
        String withoutGrouping = StringUtils.remove(formattedNumber, symbols.getGroupingSeparator());
        String withoutTrailingDecimal = StringUtils.stripEnd(withoutGrouping, decimalSeparator);

        if (withoutTrailingDecimal.contains(decimalSeparator)) {
            return StringUtils.stripEnd(withoutTrailingDecimal, "0");
        }
        else {
            return withoutTrailingDecimal;
        }
    }
}
