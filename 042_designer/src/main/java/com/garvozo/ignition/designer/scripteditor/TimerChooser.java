/*
 * Builds a Swing panel for editing a TimerKey's name, delay, fixed-delay versus fixed-rate mode,
 * and shared versus dedicated thread. The constructor wraps the key in TimerKeyModel, creates the
 * widgets, lays them out, and then calls bindings.bind(this) so the Cinch @Bound and
 * @BoundSelection annotations connect each widget to the model property they name. Model setters
 * write straight through to the wrapped key and call update(), so edits in the panel change the
 * very key passed in, which getKey hands back. Thread type is shown as localized strings that the
 * model maps back to the key's boolean.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.TimerKey;
import com.palantir.ptoss.cinch.core.Bindable;
import com.palantir.ptoss.cinch.core.Bindings;
import com.palantir.ptoss.cinch.core.DefaultBindableModel;
import com.palantir.ptoss.cinch.swing.Bound;
import com.palantir.ptoss.cinch.swing.BoundSelection;

import java.awt.Component;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

@Bindable
public class TimerChooser extends JPanel {
    /**
     * Holds the Cinch wiring; nothing is connected until the constructor calls bind, after every
     * annotated field has been assigned.
     */
    protected Bindings bindings = new Bindings();

    @Bound(to = "name")
    protected JTextField nameField;
    @Bound(to = "delay")
    protected JSpinner delaySpinner;

    /**
     * Both radios are bound to the one boolean property: the radio whose value string matches the
     * model's fixedDelay is selected, and selecting a radio writes its value back.
     */
    @Bound(to = "fixedDelay", value = "true")
    protected JRadioButton fixedDelayRadio;
    @Bound(to = "fixedDelay", value = "false")
    protected JRadioButton fixedRateRadio;

    /**
     * Items come from getThreadTypes and the selection is read from and written to getThreadType
     * and setThreadType.
     */
    @Bound(to = "threadTypes")
    @BoundSelection(to = "threadType")
    protected JComboBox<String> threadCombo = new JComboBox<>();

    /**
     * Shared by the bindings and initComponents, which reads and clamps its delay before the
     * spinner exists.
     */
    protected final TimerKeyModel model;

    /**
     * Spinner step and floor in the key's delay units; with step 250 an up-arrow press takes 1000
     * to 1250.
     */
    private static final int SPINNER_STEP = 250;
    private static final int SPINNER_MINIMUM = 1;

    /**
     * Order matters here: the model must exist before initComponents reads its delay, and bind
     * runs last so it finds the widgets already built and laid out.
     */
    public TimerChooser(TimerKey key) {
        model = new TimerKeyModel(key);

        initComponents();

        addComponents();
        bindings.bind(this);
    }

    protected void initComponents() {
        nameField = new JTextField(12);

        //Error check incorrect delay values
        if (model.getDelay() < SPINNER_MINIMUM) {
            // Clamps the stored delay into the spinner's range first, because SpinnerNumberModel
            // rejects an initial value outside its minimum and maximum; a stored 0 becomes 1, and
            // setDelay also fires update().
            model.setDelay(SPINNER_MINIMUM);
        } else if (model.getDelay() > Integer.MAX_VALUE) {
            model.setDelay(Integer.MAX_VALUE);
        }

        // Values are passed through TypeUtilities.coerce so the long delay and the int bounds
        // reach the raw Number and Comparable parameters, giving a range of 1 to Integer.MAX_VALUE
        // in steps of 250.
        @SuppressWarnings({"rawtypes", "unchecked"})
        SpinnerModel spinnerModel = new SpinnerNumberModel(getNum(model.getDelay()),
            getComp(SPINNER_MINIMUM), getComp(Integer.MAX_VALUE), getNum(SPINNER_STEP));
        delaySpinner = new JSpinner(spinnerModel);

        // Keeps the default text rendering but sets the list's tooltip from whichever value was
        // last rendered: the shared description when it equals the shared label, the dedicated
        // description for anything else.
        threadCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                // A null value leaves the tooltip unchanged.
                if (value != null) {
                    String tooltip = value.equals(TimerKeyModel.THREAD_TYPE_SHARED) ?
                        BundleUtil.get().getString("TimerScriptEditor.TimerChooser.ThreadType.Shared.Desc") :
                        BundleUtil.get().getString("TimerScriptEditor.TimerChooser.ThreadType.Dedicated.Desc");
                    list.setToolTipText(tooltip);
                }
                return c;
            }
        });

        fixedDelayRadio = new JRadioButton(
            BundleUtil.get().getString("TimerScriptEditor.TimerChooser.DelayType.FixedDelay"));
        fixedDelayRadio.setToolTipText(
            BundleUtil.get().getString("TimerScriptEditor.TimerChooser.DelayType.FixedDelay.Desc"));

        fixedRateRadio = new JRadioButton(
            BundleUtil.get().getString("TimerScriptEditor.TimerChooser.DelayType.FixedRate"));
        fixedRateRadio.setToolTipText(
            BundleUtil.get().getString("TimerScriptEditor.TimerChooser.DelayType.FixedRate.Desc"));
    }

    @SuppressWarnings("MagicConstant")
    protected void addComponents() {
        // Rows, in order: name label; name field spanning two columns; delay and enabled labels;
        // spinner beside the delay-type label; the two radios; thread-type label; combo. "wrap r"
        // ends a row with a related-size gap.
        setLayout(new MigLayout("fillx"));

        add(HeaderLabel.forKey("TimerScriptEditor.TimerChooser.NameLabel"), "wrap r");

        add(nameField, "gapleft 1mm, spanx 2, growx, wrap");

        add(HeaderLabel.forKey("TimerScriptEditor.TimerChooser.DelayLabel"));
        add(HeaderLabel.forKey("TimerScriptEditor.TimerChooser.EnabledLabel"), "wrap r");

        add(delaySpinner, "gapleft 1mm, growx");

        add(HeaderLabel.forKey("TimerScriptEditor.TimerChooser.DelayTypeBorder"), "wrap r");
        // The group keeps the two radios mutually exclusive inside Swing, which matches the single
        // boolean they are bound to.
        ButtonGroup bg1 = new ButtonGroup();
        bg1.add(fixedDelayRadio);
        bg1.add(fixedRateRadio);
        add(fixedDelayRadio);
        add(fixedRateRadio, "wrap");

        add(HeaderLabel.forKey("TimerScriptEditor.TimerChooser.ThreadTypeBorder"), "wrap r");
        add(threadCombo, "gapleft 1mm, growx, wrap");
    }

    /**
     * Wraps TypeUtilities.coerce so the spinner constructor receives a Number and a Comparable
     * made from plain long values.
     */
    private Number getNum(long value) {
        return (Number) TypeUtilities.coerce(value, Number.class);
    }

    @SuppressWarnings("rawtypes")
    private Comparable<?> getComp(long value) {
        return (Comparable) TypeUtilities.coerce(value, Comparable.class);
    }


    /**
     * Exposes a TimerKey as bindable properties; each setter writes to the key and calls update()
     * so bound widgets refresh.
     */
    public static class TimerKeyModel extends DefaultBindableModel {
        private final TimerKey wrapped;

        /**
         * Loaded once from the bundle; these exact strings are the combo items and the values that
         * setThreadType and the tooltip renderer compare against, so they must match.
         */
        private static final String THREAD_TYPE_SHARED = BundleUtil.get().getString(
            "TimerScriptEditor.TimerChooser.ThreadType.Shared");
        private static final String THREAD_TYPE_DEDICATED = BundleUtil.get().getString(
            "TimerScriptEditor.TimerChooser.ThreadType.Dedicated");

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


        /**
         * Returns a new immutable list each call, with shared first and dedicated second.
         */
        public List<String> getThreadTypes() {
            return List.of(THREAD_TYPE_SHARED, THREAD_TYPE_DEDICATED);
        }

        /**
         * Getter for the "threadType" property that the combo selection binds to.
         */
        public String getThreadType() {
            return this.getThreadTypeString();
        }

        public String getThreadTypeString() {
            return wrapped.isSharedThread() ? THREAD_TYPE_SHARED : THREAD_TYPE_DEDICATED;
        }

        /**
         * Any string but the shared label, dedicated included, clears the shared flag; a null
         * argument throws NullPointerException from equals.
         */
        public void setThreadType(String threadType) {
            wrapped.setSharedThread(threadType.equals(THREAD_TYPE_SHARED));
            update();
        }

        /**
         * Reads and writes the key's enabled flag directly, following the same write-then-update
         * pattern as the other setters.
         */
        public boolean isEnabled() {
            return wrapped.isEnabled();
        }

        public void setEnabled(boolean enabled) {
            wrapped.setEnabled(enabled);
            update();
        }

        /**
         * Returns the same wrapped instance, so it carries every edit made through the panel.
         */
        public TimerKey getKey() {
            return wrapped;
        }
    }
}
