/*
 * Edits a polling mode and an update rate. The rate is shown in seconds in a spinner but read and
 * written in milliseconds, and the two values combine into a `PollingRate`. Mode codes are 0 for
 * relative, 1 for absolute and 2 for off. The panel listens to its three radio buttons, and a new
 * selection changes the label, swaps the spinner model and fires `PROPERTY_POLLING_MODE`. It also
 * listens to the current spinner model, firing `PROPERTY_RATE` on each value change. The
 * serializable-dataset checkbox stays hidden until `setSerializableDataset` is called.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.PollingRate;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;

public class RateOptionsPanel extends JPanel implements ItemListener, ChangeListener {
    /**
     * Property names passed to `firePropertyChange`; outside code receives them through the
     * component's property change listeners.
     */
    public static final String PROPERTY_RATE = "rate";
    public static final String PROPERTY_POLLING_MODE = "pollingMode";

    private JRadioButton rateOff;
    private JRadioButton rateAbs;
    private JRadioButton rateRel;

    private JSpinner updateRateSpinner;

    private JLabel rateLabel;

    private JLabel serializableDatasetLabel;
    private JCheckBox serializableDataset;

    public RateOptionsPanel() {
        this(false);
    }

    public RateOptionsPanel(boolean compact) {
        super(new MigLayout("ins 0, gap 0, hidemode 3"));
        initialize();
    }

    private void initialize() {
        JRadioButton[] options = new JRadioButton[3];
        options[0] = rateOff = new JRadioButton(BundleUtil.i18n("words.off"), false);
        rateOff.setToolTipText(
            "<html><p style=\"width:300px;\">" + BundleUtil.i18n("TagEditor.Expression.PollPanel.NoRateTooltip"));

        options[1] = rateRel = new JRadioButton(BundleUtil.i18n("words.relative"), true);
        rateRel.setToolTipText(BundleUtil.i18n("TagEditor.Expression.PollPanel.RelativeRateTooltip"));

        options[2] = rateAbs = new JRadioButton(BundleUtil.i18n("words.absolute"), false);
        rateAbs.setToolTipText(BundleUtil.i18n("TagEditor.Expression.PollPanel.FixedRateTooltip"));

        // `rateRel` is still selected here as well. When `ButtonGroup.add` meets a second selected
        // button it deselects it, so `rateOff`, added first, ends up the only selection. Listeners
        // are attached after each add, so setup fires no events.
        rateOff.setSelected(true);

        ButtonGroup bg = new ButtonGroup();
        for (int i = 0; i < 3; i++) {
            bg.add(options[i]);
            options[i].addItemListener(this);
        }

        rateLabel = new JLabel(BundleUtil.i18n("TagEditor.Expression.PollPanel.RateLabel.Off"));

        // Same range as the relative model, -86400 to 86400 seconds in 0.25 steps; disabled
        // because the panel starts in off mode.
        updateRateSpinner = new JSpinner(new SpinnerNumberModel(0.0, -86400.0, 86400.0, 0.25));
        updateRateSpinner.getModel().addChangeListener(this);
        updateRateSpinner.setMinimumSize(new Dimension(10, 10));
        updateRateSpinner.setEnabled(false);

        serializableDatasetLabel = HeaderLabel.forKey("TagEditor.Expression.PollPanel.Serializable");
        serializableDatasetLabel.setVisible(false);

        serializableDataset = new SelfDescribingCheckBox(true);
        serializableDataset.setToolTipText(
            "<html><p style=\"width:300px;\">" + BundleUtil.i18n("TagEditor.Expression.PollPanel.Serializable.Tooltip"));
        serializableDataset.setVisible(false);

        add(HeaderLabel.forKey("TagEditor.Expression.PollPanel.ModeTitle"), "spanx 3");

        add(HeaderLabel.forKey("TagEditor.Expression.PollPanel.RateTitle"), "gapleft 7px, spanx 3");

        add(serializableDatasetLabel, "gapleft 7px");

        add(rateOff, "newline, gapleft 2px");
        add(rateRel);
        add(rateAbs);

        add(rateLabel, "gapleft 10px");
        add(updateRateSpinner, "width 65px");
        add(new LocalizedLabel("enums.TimeUnits.SEC"));
        add(serializableDataset, "gapleft 7px");
    }

    /**
     * Sets the tag update rate
     *
     * @param ms the update rate in milliseconds
     */
    public void setRate(int ms) {
        // Converts milliseconds to seconds, for example 1500 becomes 1.5. The spinner model then
        // fires a change, which raises a `PROPERTY_RATE` event.
        updateRateSpinner.setValue(ms / 1000.0);
    }

    /**
     * Gets the update rate
     *
     * @return the update rate in milliseconds
     */
    public int getRate() {
        // Seconds times 1000, truncated toward zero by the cast, for example 0.25 gives 250 and
        // -1.5 gives -1500.
        return (int) (((Number) updateRateSpinner.getValue()).doubleValue() * 1000.);
    }

    /**
     * Selecting a different button runs `itemStateChanged`, which replaces the spinner model and
     * resets its value. Reselecting the current mode fires nothing and keeps the value.
     */
    public void setPollingMode(int mode) {
        switch (mode) {
            case 0:
                rateRel.setSelected(true);
                break;
            case 1:
                rateAbs.setSelected(true);
                break;
            case 2:
                rateOff.setSelected(true);
                break;
            default:
                throw new UnsupportedOperationException("Unknown polling mode: " + mode);
        }
    }

    public int getPollingMode() {
        if (rateOff.isSelected()) {
            return 2;
        } else if (rateAbs.isSelected()) {
            return 1;
        } else if (rateRel.isSelected()) {
            return 0;
        } else {
            // Thrown only when none of the three buttons is selected.
            throw new NullPointerException("No mode selected");
        }
    }

    public PollingRate getPollingRate() {
        return new PollingRate(getPollingMode(), getRate());
    }

    public void setPollingRate(@NonNull PollingRate pr) {
        // Mode must be set before rate; the reverse order would let the mode change overwrite the
        // rate with the new model's default.
        setPollingMode(pr.getMode());
        setRate(pr.getRate());
    }

    /**
     * Changes the rate label to reflect the new polling mode.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {

        // Each switch also delivers a deselection event for the old button; those are ignored
        // here.
        boolean selected = e.getStateChange() == ItemEvent.SELECTED;
        if (e.getSource() == rateOff && selected) {
            rateLabel.setText(BundleUtil.i18n("TagEditor.Expression.PollPanel.RateLabel.Off"));
            updateRateSpinner.setEnabled(false);
        } else if (e.getSource() == rateAbs && selected) {
            rateLabel.setText(BundleUtil.i18n("TagEditor.Expression.PollPanel.RateLabel.Absolute"));
            updateRateSpinner.setEnabled(true);
            // The listener moves from the old model to the new one so rate events keep coming from
            // the current model only. The value resets to 5.0 seconds, with a minimum of 0, and
            // swapping the model raises no `PROPERTY_RATE` event.
            updateRateSpinner.getModel().removeChangeListener(this);
            updateRateSpinner.setModel(new SpinnerNumberModel(5.0, 0.0, 86400.0, 0.25));
            updateRateSpinner.getModel().addChangeListener(this);
        } else if (e.getSource() == rateRel && selected) {
            rateLabel.setText(BundleUtil.i18n("TagEditor.Expression.PollPanel.RateLabel.Relative"));
            updateRateSpinner.setEnabled(true);
            updateRateSpinner.getModel().removeChangeListener(this);
            // Relative mode allows negative rates, down to -86400 seconds, and starts at 0.
            updateRateSpinner.setModel(new SpinnerNumberModel(0.0, -86400.0, 86400.0, 0.25));
            updateRateSpinner.getModel().addChangeListener(this);
        }

        if (selected) {
            // An old value of -1 never equals a real mode code, so `firePropertyChange` always
            // delivers the event.
            firePropertyChange(PROPERTY_POLLING_MODE, -1, getPollingMode());
        }
    }

    /**
     * The checkbox and its header become visible only through this call.
     */
    public void setSerializableDataset(boolean b) {
        serializableDataset.setSelected(b);
        serializableDataset.setVisible(true);
        serializableDatasetLabel.setVisible(true);
    }

    public boolean isSerializableDataset() {
        return serializableDataset.isSelected();
    }

    @Override
    public void setEnabled(boolean en) {
        super.setEnabled(en);
        updateRateSpinner.setEnabled(en);
        rateOff.setEnabled(en);
        rateAbs.setEnabled(en);
        rateRel.setEnabled(en);
        serializableDataset.setEnabled(en);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // An old value of -1 makes the event fire for any rate other than -1 ms.
        firePropertyChange(PROPERTY_RATE, -1, getRate());
    }

    /**
     * Derives child component names from `prop` plus fixed suffixes so automation can find each
     * control by name.
     */
    public void setAutomationNames(String prop) {
        setName(prop);

        rateAbs.setName(prop + "-absolutebutton");
        rateRel.setName(prop + "-relativebutton");
        rateOff.setName(prop + "-offbutton");
        updateRateSpinner.setName(prop + "-updatespinner");
    }
}
