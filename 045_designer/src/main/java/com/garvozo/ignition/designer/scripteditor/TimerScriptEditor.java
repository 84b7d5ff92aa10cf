/*
 * Manages named timer scripts, each keyed by a TimerKey that holds a name, a delay, an enabled
 * flag, fixed delay or fixed rate, and a shared or dedicated thread. The multi-script base class
 * drives the list and calls back here for new keys, changed keys, list rendering and the
 * ScriptConfig map of keys to script text. Keys are edited in a TimerChooser2 dialog. Its Swing
 * fields are bound with Cinch annotations to a TimerKeyModel that wraps the key, so the user's
 * edits land directly in that key. Disabled timers show grey and italic in the list.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.TimerKey;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.palantir.ptoss.cinch.core.Bindable;
import com.palantir.ptoss.cinch.core.Bindings;
import com.palantir.ptoss.cinch.core.DefaultBindableModel;
import com.palantir.ptoss.cinch.swing.Bound;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TimerScriptEditor extends AbstractMultiScriptEditor<TimerKey> {

    String titleKey;

    public TimerScriptEditor(DesignerContext context) {
        this(context, "GlobalScriptEditor.TimerScripts");
    }

    public TimerScriptEditor(DesignerContext context, String titleKey) {
        super(context);
        this.titleKey = titleKey;
    }

    /**
     * The dialog writes into key through its bindings, so the key already holds the user's choices
     * when the dialog returns. Returns null on cancel or close. On OK with a null or empty name,
     * it shows an error and throws IllegalArgumentException instead of returning.
     */
    @Override
    protected TimerKey chooseNewKey() {
        TimerKey key = new TimerKey();
        TimerChooser2 tc = new TimerChooser2(key);
        int result = JOptionPane.showOptionDialog(
            this,
            tc,
            BundleUtil.get().getStringLenient("TimerScriptEditor.Dialog.ChooseSettings.Title"),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null,
            null,
            null);
        if (result == JOptionPane.OK_OPTION && StringUtils.isEmpty(key.getName())) {
            ErrorUtil.showError(BundleUtil.get().getStringLenient("TimerScriptEditor.Messages.MustChooseName"));
            throw new IllegalArgumentException("No Name");
        }
        return result == JOptionPane.OK_OPTION ? key : null;
    }

    /**
     * Shared fonts for list cells; the italic one marks a timer whose key is disabled.
     */
    Font normal = new Font("Dialog", Font.PLAIN, 12);
    Font disabled = new Font("Dialog", Font.ITALIC, 12);

    @Override
    protected void configureListCell(JLabel cell, TimerKey item, boolean selected) {
        // Selected rows keep the colors and font the caller set. Only unselected rows are tinted
        // by the enabled flag.
        if (!selected) {
            cell.setForeground(item.isEnabled() ? Color.BLACK : Color.GRAY);
            cell.setFont(item.isEnabled() ? normal : disabled);
        }
    }

    @Override
    protected TimerKey reconfigureKey(TimerKey key) {
        // The dialog edits a copy, so changes reach the original key only when the caller uses the
        // returned copy. Cancel or close gives null, and an emptied name throws as in
        // chooseNewKey.
        TimerKey newKey = new TimerKey(key);
        TimerChooser2 tc = new TimerChooser2(newKey);
        int result = JOptionPane.showOptionDialog(
            this,
            tc,
            BundleUtil.get().getStringLenient("TimerScriptEditor.Dialog.ChooseSettings.Title"),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null,
            null,
            null);
        if (result == JOptionPane.OK_OPTION && StringUtils.isEmpty(newKey.getName())) {
            ErrorUtil.showError(BundleUtil.get().getStringLenient("TimerScriptEditor.Messages.MustChooseName"));
            throw new IllegalArgumentException("No Name");
        }
        return result == JOptionPane.OK_OPTION ? newKey : null;

    }

    @Override
    protected Icon getDeleteIcon() {
        return VectorIcons.get("delete");
    }

    @Override
    protected Icon getNewIcon() {
        return VectorIcons.get("add");
    }

    @Override
    protected String getNoun() {
        return "timer";
    }

    @Override
    protected Icon getReconfigureIcon() {
        return VectorIcons.get("settings");
    }

    @Override
    protected Map<TimerKey, String> getScripts(ScriptConfig sc) {
        return sc.getTimerScripts();
    }

    @Override
    protected boolean isReconfigureActionPresent() {
        return true;
    }

    @Override
    protected void storeScripts(ScriptConfig sc, Map<TimerKey, String> scripts) {
        sc.setTimerScripts(scripts);
    }

    /**
     * Form panel whose fields are tied by property name to TimerKeyModel. Each radio pair binds to
     * one boolean, and the value attribute picks which button stands for true and which for false.
     */
    @Bindable
    static class TimerChooser2 extends JPanel {

        private Bindings bindings = new Bindings();

        @Bound(to = "name")
        JTextField nameField;

        @Bound(to = "delay")
        JSpinner delaySpinner;

        @Bound(to = "enabled")
        JCheckBox enabledCB;

        @Bound(to = "fixedDelay", value = "true")
        JRadioButton fixedDelayRadio;

        @Bound(to = "fixedDelay", value = "false")
        JRadioButton fixedRateRadio;

        @Bound(to = "sharedThread", value = "true")
        JRadioButton sharedThreadRadio;

        @Bound(to = "sharedThread", value = "false")
        JRadioButton dedicatedThreadRadio;

        private final TimerKeyModel model;

        /**
         * Each spinner arrow click moves the delay by 250, and the delay cannot go below 1.
         */
        private static final int SPINNER_STEP = 250;

        private static final int SPINNER_MINIMUM = 1;

        public TimerChooser2(TimerKey key) {
            model = new TimerKeyModel(key);
            initComponents();
            addComponents();
            bindings.bind(this);
        }

        private void initComponents() {
            nameField = new JTextField(12);

            // Clamps the key's delay into the spinner's range of 1 to Integer.MAX_VALUE, because
            // SpinnerNumberModel rejects a starting value outside its bounds. For example, a
            // stored delay of 0 becomes 1 and is written back into the key through setDelay.
            if (model.getDelay() < SPINNER_MINIMUM) {
                model.setDelay(SPINNER_MINIMUM);
            } else if (model.getDelay() > Integer.MAX_VALUE) {
                model.setDelay(Integer.MAX_VALUE);
            }

            // Value, bounds and step are all converted from long through TypeUtilities.coerce,
            // because the SpinnerNumberModel constructor takes Number and Comparable arguments.
            SpinnerModel spinnerModel = new SpinnerNumberModel(getNum(model.getDelay()),
                getComp(SPINNER_MINIMUM),
                getComp(Integer.MAX_VALUE),
                getNum(SPINNER_STEP));
            delaySpinner = new JSpinner(spinnerModel);

            enabledCB = new SelfDescribingCheckBox(true);

            fixedDelayRadio = new JRadioButton(BundleUtil.get().getString("TimerScriptEditor.TimerChooser.DelayType.FixedDelay"));
            fixedRateRadio = new JRadioButton(BundleUtil.get().getString("TimerScriptEditor.TimerChooser.DelayType.FixedRate"));
            sharedThreadRadio = new JRadioButton(BundleUtil.get().getString("TimerScriptEditor.TimerChooser.ThreadType.Shared"));
            dedicatedThreadRadio = new JRadioButton(BundleUtil.get()
                .getString("TimerScriptEditor.TimerChooser.ThreadType.Dedicated"));
        }

        /**
         * MigLayout rows: name header, name field spanning two columns, delay and enabled headers,
         * spinner and checkbox, delay-type header and its two radios, then thread-type header and
         * its two radios. "wrap r" ends a header row with a related gap.
         */
        private void addComponents() {
            setLayout(new MigLayout("fillx"));
            add(HeaderLabel.forKey("TimerScriptEditor.TimerChooser.NameLabel"), "wrap r");
            add(nameField, "gapleft 1mm, spanx 2, growx, wrap");
            add(HeaderLabel.forKey("TimerScriptEditor.TimerChooser.DelayLabel"));
            add(HeaderLabel.forKey("TimerScriptEditor.TimerChooser.EnabledLabel"), "wrap r");
            add(delaySpinner, "gapleft 1mm, growx");
            add(enabledCB, "gapleft 1mm, wrap");
            add(HeaderLabel.forKey("TimerScriptEditor.TimerChooser.DelayTypeBorder"), "wrap r");
            // Each ButtonGroup lets at most one of its two radios be selected, matching the single
            // boolean that the pair binds to.
            ButtonGroup bg1 = new ButtonGroup();
            bg1.add(fixedDelayRadio);
            bg1.add(fixedRateRadio);
            add(fixedDelayRadio);
            add(fixedRateRadio, "wrap");
            add(HeaderLabel.forKey("TimerScriptEditor.TimerChooser.ThreadTypeBorder"), "wrap r");
            ButtonGroup bg2 = new ButtonGroup();
            bg2.add(sharedThreadRadio);
            bg2.add(dedicatedThreadRadio);
            add(sharedThreadRadio);
            add(dedicatedThreadRadio);
        }

        /**
         * Converts a long to the Number form that the spinner model's value and step arguments
         * need.
         */
        private Number getNum(long value) {
            return (Number) TypeUtilities.coerce(value, Number.class);
        }

        /**
         * Converts a long to the Comparable form that the spinner model's bounds need.
         */
        private Comparable<?> getComp(long value) {
            return (Comparable<?>) TypeUtilities.coerce(value, Comparable.class);
        }

        /**
         * Exposes TimerKey's properties as bean getters and setters for the bindings. Each setter
         * writes to the wrapped key and then calls update() so bound components refresh.
         */
        static class TimerKeyModel extends DefaultBindableModel {

            private final TimerKey wrapped;

            public TimerKeyModel(TimerKey wrapped) {
                this.wrapped = wrapped;
            }

            public long getDelay() {
                return wrapped.getDelay();
            }

            public boolean isFixedDelay() {
                return wrapped.isFixedDelay();
            }

            public String getName() {
                return wrapped.getName();
            }

            public boolean isSharedThread() {
                return wrapped.isSharedThread();
            }

            public void setDelay(long delay) {
                wrapped.setDelay(delay);
                update();
            }

            public void setFixedDelay(boolean fixedDelay) {
                wrapped.setFixedDelay(fixedDelay);
                update();
            }

            public void setName(String name) {
                wrapped.setName(name);
                update();
            }

            public void setSharedThread(boolean sharedThread) {
                wrapped.setSharedThread(sharedThread);
                update();
            }

            public boolean isEnabled() {
                return wrapped.isEnabled();
            }

            public void setEnabled(boolean enabled) {
                wrapped.setEnabled(enabled);
                update();
            }
        }
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("scanclasses");
    }

    @Override
    public String getTitleKey() {
        return titleKey;
    }
}
