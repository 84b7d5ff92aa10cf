/*
 * Lets the user pick a polling mode (off, relative, absolute) with radio buttons and a rate with a
 * spinner, and reports changes as property-change events. Choosing relative or absolute relabels
 * the spinner and swaps in a fresh model with that mode's range. A mode change fires
 * PROPERTY_POLLING_MODE and a spinner value change fires PROPERTY_RATE. The spinner holds seconds,
 * while callers read and write milliseconds. A serializable-dataset checkbox and its header stay
 * hidden until setSerializableDataset is called.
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

import javax.annotation.Nonnull;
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

/**
 * This just needs to be instantiated and added to the parent component, and will listen
 * to the underlying radio buttons and such. Will automatically update the value for
 * whatever property you want to use it for.
 *
 *
 */
public class RateOptionsPanel extends JPanel implements ItemListener, ChangeListener {
    public static final String PROPERTY_RATE = "rate";
    public static final String PROPERTY_POLLING_MODE = "pollingMode";

    private JRadioButton rateOff;
    private JRadioButton rateAbs;
    private JRadioButton rateRel;
    private JSpinner updateRateSpinner;
    private JLabel rateLabel;
    
    private JLabel serializableDatasetLabel;
    private JCheckBox serializableDataset;

    public RateOptionsPanel() { this(false); }
    public RateOptionsPanel(boolean compact) {
        // With hidemode 3, MigLayout gives invisible components no space, so the hidden dataset
        // label and checkbox take up no room until shown.
        super(new MigLayout("ins 0, gap 0, hidemode 3"));
        initComponents();
    }

    private void initComponents() {
        JRadioButton[] options = new JRadioButton[3];

        options[0] = rateOff = new JRadioButton(BundleUtil.i18n("words.off"), false);
        rateOff.setToolTipText("<html><p style=\"width:300px;\">" + BundleUtil.i18n("TagEditor.Expression.PollPanel.NoRateTooltip"));
    
        options[1] = rateRel =new JRadioButton(BundleUtil.i18n("words.relative"), true);
        rateRel.setToolTipText(BundleUtil.i18n("TagEditor.Expression.PollPanel.RelativeRateTooltip"));
    
        options[2] = rateAbs = new JRadioButton(BundleUtil.i18n("words.absolute"), false);
        rateAbs.setToolTipText(BundleUtil.i18n("TagEditor.Expression.PollPanel.FixedRateTooltip"));
        
        rateOff.setSelected(true);

        ButtonGroup bg = new ButtonGroup();

        // Each button joins the group before its listener is attached. rateRel was built selected
        // and rateOff was then selected as well. When rateRel joins after rateOff, ButtonGroup
        // deselects it, leaving Off as the starting mode. Because its listener is not yet
        // attached, no event fires.
        for(int i=0; i<3; i++) {
            bg.add(options[i]);
            options[i].addItemListener(this);
        }

        rateLabel = new JLabel(BundleUtil.i18n("TagEditor.Expression.PollPanel.RateLabel.Off"));
        // Same range as the relative model: ±86400 seconds in quarter-second steps. It starts
        // disabled to match the Off selection.
        updateRateSpinner = new JSpinner(new SpinnerNumberModel(0.0, -86400.0, 86400.0, 0.25));
        // The listener sits on the model, not the spinner, so it has to be moved whenever the
        // model is replaced.
        updateRateSpinner.getModel().addChangeListener(this);
        updateRateSpinner.setMinimumSize(new Dimension(10, 10));
        updateRateSpinner.setEnabled(false);

        serializableDatasetLabel = HeaderLabel.forKey("TagEditor.Expression.PollPanel.Serializable");
        serializableDatasetLabel.setVisible(false);
        serializableDataset = new SelfDescribingCheckBox(true);
        serializableDataset.setToolTipText("<html><p style=\"width:300px;\">"
            + BundleUtil.i18n("TagEditor.Expression.PollPanel.Serializable.Tooltip"));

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

    public void setRate(int ms) {
        // Milliseconds to seconds: 1500 becomes 1.5. When the value changes, the model's change
        // event fires PROPERTY_RATE.
        updateRateSpinner.setValue(ms / 1000D);
    }

    /**
     * Returns the polling rate in milliseconds. If <code>getPollingMode()</code> returns the off mode,
     * callers should ignore the rate and perform some appropriate default action.
     * @return the polling rate
     */
    public int getRate() {
        // Seconds to milliseconds, truncated toward zero: 2.3456 gives 2345.
        return (int) (((Number) updateRateSpinner.getValue()).doubleValue() * 1000);
    }

    public void setPollingMode(int mode) {
        // Codes are 0 relative, 1 absolute, 2 off; any other value throws. A new selection runs
        // itemStateChanged.
        switch (mode) {
            case 0: //relative
                rateRel.setSelected(true);
                break;
            case 1: //absolute
                rateAbs.setSelected(true);
                break;
            case 2:
                rateOff.setSelected(true);
                break;
            default:
                throw new UnsupportedOperationException("Unknown polling mode: " + mode);
        }
    }

    /**
     * Returns the polling mode: Relative, Absolute or Off
     *
     * @return the polling mode
     */
    public int getPollingMode() {
        if (rateOff.isSelected()) {
            return 2;
        } else if (rateAbs.isSelected()) {
            return 1;
        } else if (rateRel.isSelected()) {
            return 0;
        } else {
            throw new NullPointerException("No mode selected");
        }
    }

    public PollingRate getPollingRate() {
        return new PollingRate(getPollingMode(), getRate());
    }

    public void setPollingRate(@Nonnull PollingRate pr) {
        // Mode goes first because selecting relative or absolute replaces the spinner model and
        // resets its value. Setting the rate afterwards keeps the requested rate.
        setPollingMode(pr.getMode());
        setRate(pr.getRate());
    }

    public void itemStateChanged(ItemEvent e) {
        // Deselection events also arrive here; only selections change anything.
        boolean selected = e.getStateChange() == ItemEvent.SELECTED;

        if(e.getSource() == rateOff && selected) {
            rateLabel.setText(BundleUtil.i18n("TagEditor.Expression.PollPanel.RateLabel.Off"));
            updateRateSpinner.setEnabled(false);
        } else if(e.getSource() == rateAbs && selected) {
            rateLabel.setText(BundleUtil.i18n("TagEditor.Expression.PollPanel.RateLabel.Absolute"));
            updateRateSpinner.setEnabled(true);

            // Detaching from the old model before the swap and attaching to the new one keeps a
            // single rate listener. The swap itself fires no PROPERTY_RATE. Absolute allows 0 to
            // 86400 and starts at 5 s (5000 ms). Relative allows negatives and starts at 0.
            updateRateSpinner.getModel().removeChangeListener(this);
            updateRateSpinner.setModel(new SpinnerNumberModel(5.0d, 0.0d, 86400d, 0.25d));
            updateRateSpinner.getModel().addChangeListener(this);
        } else if(e.getSource() == rateRel && selected) {
            rateLabel.setText(BundleUtil.i18n("TagEditor.Expression.PollPanel.RateLabel.Relative"));
            updateRateSpinner.setEnabled(true);

            updateRateSpinner.getModel().removeChangeListener(this);
            updateRateSpinner.setModel(new SpinnerNumberModel(0.0d, -86400d, 86400d, 0.25d));
            updateRateSpinner.getModel().addChangeListener(this);
        }

        // Only the newly selected button fires, so each switch yields one mode event.
        if (selected)
            firePropertyChange(PROPERTY_POLLING_MODE, -1, getPollingMode());
    }

    /**
     * Calling this also reveals the checkbox and its header; nothing here hides them again.
     */
    public void setSerializableDataset(boolean b) {
        serializableDataset.setSelected(b);

        serializableDataset.setVisible(true);
        serializableDatasetLabel.setVisible(true);
    }

    public boolean isSerializableDataset() {
        return serializableDataset.isSelected();
    }

    /**
     * JComponent.setEnabled does not cascade to children, so the flag is pushed to the spinner,
     * the three mode buttons and the checkbox.
     */
    public void setEnabled(boolean en) {
        super.setEnabled(en);

        updateRateSpinner.setEnabled(en);
        rateOff.setEnabled(en);
        rateAbs.setEnabled(en);
        rateRel.setEnabled(en);

        serializableDataset.setEnabled(en);
    }

    public void stateChanged(ChangeEvent e) {
        firePropertyChange(PROPERTY_RATE, -1, getRate());
    }
}
