package com.garvozo.ignition.designer.gui.opencreate.form;

import com.google.common.base.MoreObjects;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.gui.MultiLineStringUtil;
import com.garvozo.ignition.designer.gui.opencreate.ProjectPanel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.OverlayableUtils;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>A combo box that does asynchronous work using a {@link SwingWorker}, then updates
 * based upon the result. This can be useful for populating helpful information for a user but there are non null
 * values available on the object upon instantiation. This will put an icon overlay on the field to show information or
 * an error as appropriate, and it will have a warning border when it's not a valid option once values show, and a red
 * border when blockingError is true. The icon is put on the combo box using {@link DefaultOverlayable}.
 * Classes that extend this should override {@link #doInBackground()}, {@link #done(List)}, and
 * {@link #doFinally(List)} as appropriate.</p>
 *
 * @see SwingWorker
 * @see SwingWorker#doInBackground()
 * @see SwingWorker#done()
 */
public abstract class ValidatedWorkerComboBox<T> extends DefaultOverlayable implements ValidatedField {
    public enum AttentionLevel {
        INFO, WARN, ATTENTION, ERROR
    }

    private static final Border INVALID_LINE_BORDER = BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.IconNegative, 1);
    private static final Border WARNING_LINE_BORDER = BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.IconWarning, 1);
    private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder();
    private static final Border VALID_LINE_BORDER = BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500, 1);
    private static final Border INVALID_COMBOBOX_BORDER = BorderFactory.createCompoundBorder(INVALID_LINE_BORDER, EMPTY_BORDER);
    private static final Border WARNING_COMBOBOX_BORDER = BorderFactory.createCompoundBorder(WARNING_LINE_BORDER, EMPTY_BORDER);
    private static final Border VALID_COMBOBOX_BORDER = BorderFactory.createCompoundBorder(VALID_LINE_BORDER, EMPTY_BORDER);
    private List<ValidationStateListener> listeners;

    protected T selectedValue;
    private JComboBox<T> comboBox;
    private JLabel overlayLabel;
    private JLabel attentionIcon;

    private List<T> options;
    private String errorBundleGroup;
    private String workerBundleKey;
    private String errorMessage;
    private boolean blockingError;
    private boolean dataValid;
    /**
     * When false, the combo box simply offers the loaded options, starting at the first: the
     * requested value is not looked for among them, so it is never flagged as missing.
     */
    private boolean restoreRequestedValue = true;

    /**
     * Wraps the given combo box as the overlay's actual component; no fields are set here, so
     * borders, listeners and icons are not set up.
     */
    private ValidatedWorkerComboBox(JComboBox comboBox) {
        super(comboBox);
    }

    /**
     * @param selectedValue       The item that is currently selected on the combo box, the one that they want to ideally be selected.
     * @param errorBundleGroup    The bundle group to use for content in the form "errorBundleGroup.attribute" where
     *                            "errorBundleGroup" is the provided parameter and attribute is some meaningful value.
     *                            For example "projectForm.DefaultAuthProfile" would show an invalid message using the
     *                            {@code projectForm.DefaultAuthProfile.Invalid} key.
     * @param workerBundleKey     The bundle key to use as the title of the worker if it fails.
     * @param blockingError       A boolean true for if something that is not in the list shown should give a blocking
     *                            warning or simply show in yellow to notify a user.
     * @param attentionLevel      The kind of icon to use as the overlay.
     */
    public ValidatedWorkerComboBox(T selectedValue, String errorBundleGroup, String workerBundleKey,
                                   boolean blockingError, AttentionLevel attentionLevel) {
        this(selectedValue, errorBundleGroup, workerBundleKey, blockingError, attentionLevel, true);
    }

    /**
     * @param restoreRequestedValue whether the requested value is selected (or, when missing,
     *                              flagged) once the options are loaded; when false the first
     *                              option stays selected
     */
    public ValidatedWorkerComboBox(T selectedValue, String errorBundleGroup, String workerBundleKey,
                                   boolean blockingError, AttentionLevel attentionLevel,
                                   boolean restoreRequestedValue) {
        // The combo box must exist before super() returns, so it is created inline and fetched
        // back via getActualComponent().
        super(new JComboBox<>());
        this.restoreRequestedValue = restoreRequestedValue;
        comboBox = (JComboBox<T>) getActualComponent();
        // A null initial value is shown as an empty string so validation below treats it as empty
        // rather than as an unknown option.
        comboBox.setSelectedItem(selectedValue == null ? "" : selectedValue);
        comboBox.setFont(ProjectPanel.DEFAULT_FONT);
        comboBox.setPreferredSize(new Dimension(464, 32));
        this.errorBundleGroup = errorBundleGroup;
        this.workerBundleKey = workerBundleKey;
        this.blockingError = blockingError;
        // An empty string is stored as null, so doFinally shows no overlay text for it.
        this.selectedValue = "".equals(selectedValue) ? null : selectedValue;
        this.listeners = new ArrayList<>();
        overlayLabel = new JLabel();
        overlayLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        overlayLabel.setVisible(false);
        // The overlay label is hidden until doFinally finds the requested value missing from the
        // loaded options.
        addOverlayComponent(overlayLabel, 7, -1);
        comboBox.setUI(new ProjectFormComboBoxUI(true));
        setName(BundleUtil.i18n(errorBundleGroup + ".Input"));
        setToolTipText(BundleUtil.i18n(errorBundleGroup + ".Tooltip"));
        // Every selection change re-validates, which updates the border, icon, listeners and the
        // dataValid property.
        comboBox.addActionListener(e -> evaluateItem((T)comboBox.getSelectedItem()));

        // Instantiate the attention icon
        switch (attentionLevel) {
            case INFO:
                attentionIcon = new JLabel(OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_info.png"));
                break;
            case WARN:
                attentionIcon = new JLabel(SvgIconUtil.getIcon("warning"));
                break;
            case ATTENTION:
                attentionIcon = new JLabel(OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_attention.png"));
                break;
            default:
                attentionIcon = new JLabel(SvgIconUtil.getIcon("error"));
                break;
        }
        // The negative right inset pushes the attention icon 30 pixels to the right of the combo
        // box edge.
        setOverlayLocationInsets(new Insets(0, 0, 0, -30));
        addOverlayComponent(attentionIcon, 3 /*EAST*/);

        // Run the option check on initial value to make sure borders are set.
        T selected = (T) comboBox.getSelectedItem();
        // Options are still empty here, so any value other than empty or "<inherited..." is
        // flagged until the worker finishes.
        evaluateItem(selected);

        // The worker's constructor disables the combo box until loading completes or fails.
        // Execution is deferred so subclass construction completes before loading begins.
        ListReturningSwingWorker worker = new ListReturningSwingWorker() {
            @Override
            protected List<T> doInBackground() throws Exception {
                return ValidatedWorkerComboBox.this.doInBackground();
            }
        };
        SwingUtilities.invokeLater(worker::execute);
    }

    public boolean isDataValid() {
        return dataValid;
    }

    /**
     * You should override this method in order to compute the list of information you're needing to get from
     * some external source ahead of time before you know the default selection.
     * @return The list of elements that should be options on the combo box.
     * @throws Exception Some kind of exception, note that this will still show the task failed and a relevant
     * warning if it goes off.
     */
    protected abstract List<T> doInBackground() throws Exception;

    /**
     * Fires a "dataValid" change event each call; the event is only delivered when the value
     * actually flips.
     */
    protected void evaluateItem(T item) {
        boolean oldValid = dataValid;
        String formattedErrorMessage = validate(item);
        boolean valid = StringUtils.isBlank(formattedErrorMessage);
        attentionIcon.setVisible(!valid);
        if(!valid) {
            attentionIcon.setToolTipText(formattedErrorMessage);
        }
        dataValid = valid;
        firePropertyChange("dataValid", oldValid, valid);
        if(overlayLabel != null) {
            overlayLabel.setVisible(false);
        }
    }

    protected String validate(T selectedItem) {
        // validate can be reached during super construction paths before fields are set, so both
        // lists are created lazily.
        if(options == null) {
            options = new ArrayList<>();
        }

        if(listeners == null) {
            listeners = new ArrayList<>();
        }

        // Some kind of string not in the list or an empty string presumably
        boolean emptyOrInherited =  selectedItem == null || "".equals(selectedItem) || String.valueOf(selectedItem).startsWith("<inherited");
        if(!options.contains(selectedItem) && !emptyOrInherited) {
            // Blocking errors return early, so listeners are not notified here; doFinally notifies
            // them afterwards instead.
            if(blockingError) {
                comboBox.setBorder(INVALID_COMBOBOX_BORDER);
                errorMessage = BundleUtil.i18n(errorBundleGroup + ".Invalid");
                return String.join("<br>", MultiLineStringUtil.toMultiLineStringFormat(errorMessage));
            } else {
                comboBox.setBorder(WARNING_COMBOBOX_BORDER);
                // A warning still yields a non-blank message, so the field is reported invalid and
                // the icon shows.
                errorMessage = BundleUtil.i18n(errorBundleGroup + ".Warning");
            }
        } else {
            comboBox.setBorder(VALID_COMBOBOX_BORDER);
            errorMessage = null;
        }

        listeners.forEach(l -> l.updateValidationState(errorMessage));

        return errorMessage == null ? null : String.join("<br>", MultiLineStringUtil.toMultiLineStringFormat(errorMessage));
    }

    public JComboBox<T> getInnerComboBox() {
        return comboBox;
    }

    @Nullable
    public T getCurrentValue() {
        return (T) this.comboBox.getSelectedItem();
    }

    @Override
    public void setEnabled(boolean enabled) {
        comboBox.setEnabled(enabled);
    }

    @Override
    public boolean blockingError() {
        return blockingError;
    }

    @Override
    public void addValidationStateListener(ValidationStateListener validationStateListener) {
        listeners.add(validationStateListener);
    }

    @Override
    public void removeValidationStateListener(ValidationStateListener validationStateListener) {
        listeners.remove(validationStateListener);
    }

    /**
     * A null result is treated as an empty list. Setting index 0 fires the action listener, which
     * validates the first option before doFinally restores the requested value.
     */
    protected void done(List<T> values) {
        List<T> optionsNonNull = MoreObjects.firstNonNull(values, Collections.emptyList());
        comboBox.setModel(new DefaultComboBoxModel<>((T[]) optionsNonNull.toArray()));
        if (!optionsNonNull.isEmpty()) {
            comboBox.setSelectedIndex(0);
        }
        options = optionsNonNull;
        doFinally(optionsNonNull);
    }

    /**
     * Rebuilds the model from the last loaded options and reselects the originally requested
     * value.
     */
    public void reset() {
        done(options);
    }

    /**
     * Validates the requested value rather than the current selection, so the border reflects
     * whether the original value is available.
     */
    void doFinally(List<T> options) {
        this.options = options;
        if (!restoreRequestedValue) {
            evaluateItem((T) comboBox.getSelectedItem());
            if (blockingError) {
                listeners.forEach(l -> l.updateValidationState(errorMessage));
            }
            return;
        }
        evaluateItem(selectedValue);

        // Show the default if it is not in the options
        T selected = selectedValue;
        if(options.contains(selected)) {
            overlayLabel.setVisible(false);
            comboBox.setSelectedItem(selected);
        } else {
            // When the requested value is not an option, its text is overlaid so the user still
            // sees what was configured.
            overlayLabel.setText(selectedValue == null ? "" : selectedValue.toString());
            overlayLabel.setVisible(true);
        }

        if(blockingError) {
            listeners.forEach(l -> l.updateValidationState(errorMessage));
        }
    }

    private abstract class ListReturningSwingWorker extends SwingWorker<List<T>, Void> {
        ListReturningSwingWorker() {
            // Runs on the creating thread, which is expected to be the event dispatch thread.
            comboBox.setEnabled(false);
        }

        @Override
        protected abstract List<T> doInBackground() throws Exception;

        @Override
        protected void done() {
            try {
                // Re-enabled before get() so a failed load still leaves the combo box usable.
                comboBox.setEnabled(true);
                ValidatedWorkerComboBox.this.done(get());
            } catch (Exception ex) {
                // Failures from doInBackground arrive here wrapped by get() and are shown under
                // the worker bundle key.
                ErrorUtil.showError(BundleUtil.i18n(workerBundleKey), ex);
            }
        }
    }
}
