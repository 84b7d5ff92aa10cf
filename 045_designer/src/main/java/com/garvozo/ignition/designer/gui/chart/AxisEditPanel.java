/*
 * Builds a scrollable Swing form that edits one chart Axis in place. The constructor copies each
 * axis attribute into a control, attaches item listeners, and then lays the controls out in titled
 * sections. getAxis writes the current control values back into the same Axis object and returns
 * it. The shared Handler keeps the form consistent: auto range turns the manual bounds off, auto
 * ticks turns the tick and grid units off, and the axis type picks which settings card shows at
 * the bottom.
 */
package com.garvozo.ignition.designer.gui.chart;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.client.util.gui.MigFormPanel;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.common.gui.chart.Axis;
import com.garvozo.ignition.common.gui.chart.AxisAttribute;
import com.garvozo.ignition.common.util.ScientificNumberFormat;
import com.garvozo.ignition.designer.gui.HeaderLabelBorder;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * The axis passed to the constructor is both the source of the initial values and the object
 * getAxis overwrites, so edits reach the caller's Axis directly.
 */
public class AxisEditPanel extends ScrollablePanel {
    JTextField name;
    JTextField label;
    JComboBox type;
    ColorEditor labelColor;
    ColorEditor tickLabelColor;
    ColorEditor tickColor;
    JComboBox position;
    JCheckBox inverted;
    JCheckBox autoRange;
    JCheckBox autoRangeInclZero;
    JFormattedTextField autoRangeMargin;
    JFormattedTextField lowerBound;
    JFormattedTextField upperBound;
    JCheckBox autoTicks;
    JFormattedTextField tickUnit;
    JFormattedTextField gridUnit;
    JTextField nfOverride;
    JTextField symbols;
    JCheckBox gridBandsVisible;
    ColorEditor gridBandPaint;
    ColorEditor gridBandAlternatePaint;
    JComboBox logTickStyle;

    /**
     * The card names in this layout must equal the strings in the type combo, because the selected
     * type string is passed straight to show().
     */
    CardLayout bottomSwitcher;
    JPanel switcherPanel;

    Axis axis;
    Handler handler;

    /**
     * The constant names are what get stored in LOG_LABEL_STYLE, while toString supplies the text
     * the combo shows.
     */
    enum LogAxisTickStyle {
        normal("Normal"),
        sci("Scientific Notation (1eN)"),
        exp("Exponential (10^N)");

        String display;

        LogAxisTickStyle(String d) {
            display = d;
        }

        @Override
        public String toString() {
            return display;
        }
    }

    /**
     * Order matters here: initComponents loads the values before initEvents attaches the Handler,
     * so loading does not call back into the handler, and initLayout creates the card switcher
     * last.
     */
    public AxisEditPanel(Axis axis) {
        this.axis = axis;
        handler = new Handler();
        initComponents();
        initEvents();
        initLayout();

        // Tracking the viewport width makes the form follow the scroll pane's width instead of
        // widening past it.
        setScrollableTracksViewportWidth(true);
        setScrollableUnitIncrement(81);
        setScrollableBlockIncrement(27);
    }

    /**
     * Lets a caller lock the Left/Right/Hidden choice while the rest of the form stays editable.
     */
    public void setPositionEnabled(boolean b) {
        position.setEnabled(b);
    }

    /**
     * Copies every control into the axis on each call, whether or not it was changed, so disabled
     * fields such as the bounds under auto range still overwrite their stored values.
     */
    public Axis getAxis() {
        axis.set(AxisAttribute.NAME, name.getText());
        axis.set(AxisAttribute.TYPE, type.getSelectedItem());
        axis.set(AxisAttribute.LABEL, label.getText());
        // Position is stored as the combo index (0 Left, 1 Right, 2 Hidden), the same form
        // setSelectedIndex reads back on load.
        axis.set(AxisAttribute.POSITION, position.getSelectedIndex());

        axis.set(AxisAttribute.LABEL_COLOR, labelColor.getSelectedColor());
        axis.set(AxisAttribute.TICK_LABEL_COLOR, tickLabelColor.getSelectedColor());
        axis.set(AxisAttribute.TICK_MARK_COLOR, tickColor.getSelectedColor());

        axis.set(AxisAttribute.INVERT, inverted.isSelected());

        axis.set(AxisAttribute.AUTO_RANGE, autoRange.isSelected());
        axis.set(AxisAttribute.AUTO_RANGE_INCL_ZERO, autoRangeInclZero.isSelected());
        // Formatted fields return their parsed value as an Object, so each one is cast to Number
        // and narrowed to a double before storing.
        axis.set(AxisAttribute.AUTO_RANGE_MARGIN, ((Number) autoRangeMargin.getValue()).doubleValue());
        axis.set(AxisAttribute.LOWER_BOUND, ((Number) lowerBound.getValue()).doubleValue());
        axis.set(AxisAttribute.UPPER_BOUND, ((Number) upperBound.getValue()).doubleValue());

        axis.set(AxisAttribute.AUTO_TICK_UNITS, autoTicks.isSelected());
        axis.set(AxisAttribute.TICK_UNIT, ((Number) tickUnit.getValue()).doubleValue());
        axis.set(AxisAttribute.GRID_UNIT, ((Number) gridUnit.getValue()).doubleValue());
        axis.set(AxisAttribute.NUMBER_FORMAT, nfOverride.getText());

        // Stores the enum constant name (for example "sci"), not its display text, so that valueOf
        // can restore it on the next load.
        axis.set(AxisAttribute.LOG_LABEL_STYLE, ((LogAxisTickStyle) logTickStyle.getSelectedItem()).name());

        axis.set(AxisAttribute.SYMBOL_STRING, symbols.getText());

        axis.set(AxisAttribute.GRID_BANDS_VISIBLE, gridBandsVisible.isSelected());
        axis.set(AxisAttribute.GRID_BAND_COLOR, gridBandPaint.getSelectedColor());
        axis.set(AxisAttribute.GRID_BAND_ALTERNATE_COLOR, gridBandAlternatePaint.getSelectedColor());

        return axis;
    }

    /**
     * One instance listens to autoRange, autoTicks and type, and it is also called directly once
     * the values are loaded, so every path goes through updateEnabled.
     */
    private class Handler implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            updateEnabled();
        }

        void updateEnabled() {
            // For example, with auto range checked, inclusive-zero and margin are enabled and both
            // bounds are disabled; unchecking it reverses all four.
            boolean ar = autoRange.isSelected();
            autoRangeInclZero.setEnabled(ar);
            autoRangeMargin.setEnabled(ar);
            lowerBound.setEnabled(!ar);
            upperBound.setEnabled(!ar);

            boolean at = autoTicks.isSelected();
            // The type combo holds only Strings, so the cast holds, and the same string names the
            // card to show.
            String t = (String) type.getSelectedItem();
            // Show the settings card that matches the selected axis type
            if (bottomSwitcher != null) {
                // The first call comes from initComponents, before initLayout has created the
                // switcher, so this step is skipped then and initLayout shows the first card
                // itself.
                bottomSwitcher.show(switcherPanel, t);
            }

            tickUnit.setEnabled(!at);
            gridUnit.setEnabled(!at);
        }
    }

    protected void initComponents() {
        name = new JTextField();
        name.setToolTipText(i18n("AxisEditPanel.Axis.Name.Desc"));
        name.addFocusListener(new SelectAllOnFocusListener());
        label = new JTextField();
        label.setToolTipText(i18n("AxisEditPanel.Axis.Label.Desc"));
        label.addFocusListener(new SelectAllOnFocusListener());
        // These three strings serve as the combo entries, the stored TYPE values and the card
        // names in initLayout, so they must stay in step.
        type = new JComboBox(new Object[]{"Numeric", "Logarithmic", "Symbol"});
        type.setToolTipText(i18n("AxisEditPanel.Axis.Type.Desc"));
        type.setEditable(false);
        labelColor = new ColorEditor();
        tickLabelColor = new ColorEditor();
        tickColor = new ColorEditor();
        position = new JComboBox(new String[]{"Left", "Right", "Hidden"});
        position.setSelectedIndex(0);
        position.setEditable(false);
        position.setToolTipText(i18n("AxisEditPanel.Axis.Position.Desc"));

        inverted = createCheckBox(i18n("AxisEditPanel.Axis.Invert.Desc"));

        autoRange = createCheckBox(i18n("AxisEditPanel.Axis.AutoRange.Desc"));
        autoRangeInclZero = createCheckBox(i18n("AxisEditPanel.Axis.AutoRangeInclZero.Desc"));
        // The range fields use the shared scientific format, while the tick and grid fields below
        // get a separate format instance built from the patterns given.
        autoRangeMargin = ScientificNumberFormat.getShared().createEditor();
        autoRangeMargin.setToolTipText(i18n("AxisEditPanel.Axis.AutoRange.Margin.Desc"));
        lowerBound = ScientificNumberFormat.getShared().createEditor();
        lowerBound.setToolTipText(i18n("AxisEditPanel.Axis.AutoRange.LowerBound.Desc"));
        upperBound = ScientificNumberFormat.getShared().createEditor();
        upperBound.setToolTipText(i18n("AxisEditPanel.Axis.AutoRange.UpperBound.Desc"));

        autoTicks = createCheckBox(i18n("AxisEditPanel.Axis.AutoTicks.Desc"));
        ScientificNumberFormat tickNF = new ScientificNumberFormat("#,##0.#####", "0.#####E0", 0.001);
        tickUnit = tickNF.createEditor();
        tickUnit.setToolTipText(i18n("AxisEditPanel.Axis.TickUnit.Desc"));
        gridUnit = tickNF.createEditor();
        gridUnit.setToolTipText(i18n("AxisEditPanel.Axis.GridUnit.Desc"));

        nfOverride = new JTextField();
        nfOverride.setToolTipText(i18n("AxisEditPanel.Axis.NumberFormat.Desc"));

        logTickStyle = new JComboBox(LogAxisTickStyle.values());
        logTickStyle.setToolTipText(i18n("AxisEditPanel.Axis.LogTickStyle.Desc"));

        symbols = new JTextField();
        symbols.setToolTipText(i18n("AxisEditPanel.Axis.Symbols.Desc"));
        gridBandsVisible = createCheckBox(i18n("AxisEditPanel.Axis.GridBands.Desc"));
        gridBandPaint = new ColorEditor();
        gridBandAlternatePaint = new ColorEditor();


        // A stored TYPE that is not in the non-editable combo leaves the selection unchanged, so
        // the form falls back to "Numeric".
        name.setText(axis.getString(AxisAttribute.NAME));
        label.setText(axis.getString(AxisAttribute.LABEL));
        type.setSelectedItem(axis.getString(AxisAttribute.TYPE));
        labelColor.setSelectedColor(axis.getColor(AxisAttribute.LABEL_COLOR));
        tickLabelColor.setSelectedColor(axis.getColor(AxisAttribute.TICK_LABEL_COLOR));
        tickColor.setSelectedColor(axis.getColor(AxisAttribute.TICK_MARK_COLOR));
        position.setSelectedIndex(axis.getInt(AxisAttribute.POSITION));

        // setSelected(true) fires an item event on the box's own text listener, so a loaded true
        // value also switches the box's label to the "true" text.
        autoRange.setSelected(axis.getBoolean(AxisAttribute.AUTO_RANGE));
        inverted.setSelected(axis.getBoolean(AxisAttribute.INVERT));
        autoRangeInclZero.setSelected(axis.getBoolean(AxisAttribute.AUTO_RANGE_INCL_ZERO));
        autoRangeMargin.setValue(axis.getDouble(AxisAttribute.AUTO_RANGE_MARGIN));
        lowerBound.setValue(axis.getDouble(AxisAttribute.LOWER_BOUND));
        upperBound.setValue(axis.getDouble(AxisAttribute.UPPER_BOUND));

        autoTicks.setSelected(axis.getBoolean(AxisAttribute.AUTO_TICK_UNITS));
        tickUnit.setValue(axis.getDouble(AxisAttribute.TICK_UNIT));
        gridUnit.setValue(axis.getDouble(AxisAttribute.GRID_UNIT));
        nfOverride.setText(axis.getString(AxisAttribute.NUMBER_FORMAT));

        symbols.setText(axis.getString(AxisAttribute.SYMBOL_STRING));
        gridBandsVisible.setSelected(axis.getBoolean(AxisAttribute.GRID_BANDS_VISIBLE));
        gridBandPaint.setSelectedColor(axis.getColor(AxisAttribute.GRID_BAND_COLOR));
        gridBandAlternatePaint.setSelectedColor(axis.getColor(AxisAttribute.GRID_BAND_ALTERNATE_COLOR));

        // valueOf throws on an unknown name or a null string; either case is caught and falls back
        // to normal, so "sci" restores sci and any other text restores normal.
        String logStyleStr = axis.getString(AxisAttribute.LOG_LABEL_STYLE);
        LogAxisTickStyle logStyle;
        try {
            logStyle = LogAxisTickStyle.valueOf(logStyleStr);
        } catch (Exception ignored) {
            logStyle = LogAxisTickStyle.normal;
        }
        logTickStyle.setSelectedItem(logStyle);

        // The Handler is not attached yet, so the enabled states are synced by hand to match the
        // values just loaded.
        handler.updateEnabled();
    }

    /**
     * Only these three controls affect enabled state or the visible card; the other fields need no
     * listener.
     */
    protected void initEvents() {
        autoRange.addItemListener(handler);
        autoTicks.addItemListener(handler);
        type.addItemListener(handler);
    }

    /**
     * The general section fills the centre, and below it the range section sits above a card area
     * that holds one of the numeric, logarithmic or symbol sections.
     */
    protected void initLayout() {
        MigFormPanel generalPanel = new MigFormPanel();
        generalPanel.append(i18n("AxisEditPanel.Axis.Name.Name"), name);
        generalPanel.append(i18n("AxisEditPanel.Axis.Label.Name"), label);
        generalPanel.append(i18n("AxisEditPanel.Axis.Type.Name"), type);
        generalPanel.append(i18n("AxisEditPanel.Axis.Position.Name"), position);
        generalPanel.append(i18n("AxisEditPanel.Axis.LabelColor.Name"), labelColor);
        generalPanel.append(i18n("AxisEditPanel.Axis.TickLabelColor.Name"), tickLabelColor);
        generalPanel.append(i18n("AxisEditPanel.Axis.TickColor.Name"), tickColor);

        generalPanel.append(i18n("AxisEditPanel.Axis.Invert.Name"), inverted);

        generalPanel.setBorder(createTitledBorder(i18n("AxisEditPanel.Border.General")));

        MigFormPanel rangePanel = new MigFormPanel();
        rangePanel.append(i18n("AxisEditPanel.Axis.AutoRange.Name"), autoRange);
        rangePanel.append(i18n("AxisEditPanel.Axis.AutoRangeInclZero.Name"), autoRangeInclZero);
        rangePanel.append(i18n("AxisEditPanel.Axis.AutoRange.Margin.Name"), autoRangeMargin);
        rangePanel.append(i18n("AxisEditPanel.Axis.AutoRange.LowerBound.Name"), lowerBound);
        rangePanel.append(i18n("AxisEditPanel.Axis.AutoRange.UpperBound.Name"), upperBound);
        rangePanel.setBorder(createTitledBorder(i18n("AxisEditPanel.Border.Range")));

        MigFormPanel tickPanel = new MigFormPanel();
        tickPanel.append(i18n("AxisEditPanel.Axis.AutoTicks.Name"), autoTicks);
        tickPanel.append(i18n("AxisEditPanel.Axis.TickUnit.Name"), tickUnit);
        tickPanel.append(i18n("AxisEditPanel.Axis.GridUnit.Name"), gridUnit);
        tickPanel.append(i18n("AxisEditPanel.Axis.NumberFormat.Name"), nfOverride);
        tickPanel.setBorder(createTitledBorder(i18n("AxisEditPanel.Border.Ticks")));

        MigFormPanel logPanel = new MigFormPanel();
        logPanel.append(i18n("AxisEditPanel.Axis.LogTickStyle.Name"), logTickStyle);
        logPanel.setBorder(createTitledBorder(i18n("AxisEditPanel.Border.LogTicks")));

        MigFormPanel symbolPanel = new MigFormPanel();
        symbolPanel.append(i18n("AxisEditPanel.GridBands.Symbols"), symbols);
        symbolPanel.append(i18n("AxisEditPanel.GridBands.Visible"), gridBandsVisible);
        symbolPanel.append(i18n("AxisEditPanel.GridBands.Color"), gridBandPaint);
        symbolPanel.append(i18n("AxisEditPanel.GridBands.AltColor"), gridBandAlternatePaint);
        symbolPanel.setBorder(createTitledBorder(i18n("AxisEditPanel.Border.Symbols")));

        // Each card is added under the exact type string that updateEnabled later passes to
        // show().
        bottomSwitcher = new CardLayout();
        switcherPanel = new JPanel(bottomSwitcher);
        switcherPanel.add(tickPanel, "Numeric");
        switcherPanel.add(logPanel, "Logarithmic");
        switcherPanel.add(symbolPanel, "Symbol");
        // Shows the card for the loaded type here, since the earlier updateEnabled call ran before
        // this switcher existed.
        bottomSwitcher.show(switcherPanel, (String) type.getSelectedItem());


        setLayout(new BorderLayout());

        add(generalPanel, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(rangePanel, BorderLayout.CENTER);
        bottom.add(switcherPanel, BorderLayout.SOUTH);

        add(bottom, BorderLayout.SOUTH);
    }

    private Border createTitledBorder(String x) {
        return new HeaderLabelBorder(x);
    }

    /**
     * The box's label text follows its state, showing the localized true or false word instead of
     * a fixed caption; it starts unchecked with the false word.
     */
    private JCheckBox createCheckBox(String tooltip) {
        final JCheckBox box = new JCheckBox(i18n("words.false"), false);
        box.setToolTipText(tooltip);
        box.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Any change other than SELECTED, that is a deselection, sets the text back to the
                // false word.
                box.setText(e.getStateChange() == ItemEvent.SELECTED ? i18n("words.true") : i18n("words.false"));
            }
        });
        return box;
    }
}
