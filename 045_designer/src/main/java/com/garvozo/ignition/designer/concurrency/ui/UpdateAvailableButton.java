/*
 * Shows a button that signals a pending project update from the gateway by flashing colors, and
 * opens a popup asking the user to confirm the update. The constructor builds the popup panel,
 * then the two color animators, then hands the update callback to the popup's Update button.
 * animate restarts a green or red flash depending on whether PendingUpdateState reports a
 * conflict, and each animator drives setFadeValue through the "fadeValue" bean property.
 * initContent fills the popup, picking the message from the same conflict state.
 */
package com.garvozo.ignition.designer.concurrency.ui;

import com.garvozo.ignition.client.IgnitionLookAndFeel.Colors;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.concurrency.ui.animation.EvaluatorFade;
import com.garvozo.ignition.designer.concurrency.ui.animation.FadeValue;

import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.PropertySetter;

/**
 *  A button that indicates when an update is available.
 */

public class UpdateAvailableButton extends ClosablePopupButton {

    private final PendingUpdateState updateState;

    private Animator goodAnimator;
    private Animator badAnimator;
    private FadeValue fadeValue;

    private JPanel panel;
    private JButton updateButton;
    private JLabel confirmationText;

    private static String popupDesc =
        BundleUtil.i18n("Concurrency.Resources.ProjectUpdate.Desc");
    private static String updateAvailable =
        BundleUtil.i18n("Concurrency.Resources.ProjectUpdate");
    private static String updateText =
        BundleUtil.i18n("Concurrency.Resources.ProjectUpdate.UpdateFromGateway.Message");
    private static String conflictText =
        BundleUtil.i18n("Concurrency.Resources.ProjectUpdate.UpdateFromGateway.Conflict");

    UpdateAvailableButton(PendingUpdateState updateState, Runnable onUpdateClicked) {

        super(VectorIcons.get("project-update"), popupDesc);
        // The html prefix makes Swing render the text as HTML.
        setText("<html>" + updateAvailable);
        // LEADING places the text before the icon.
        setHorizontalTextPosition(SwingConstants.LEADING);
        this.updateState = updateState;
        // Must run before Listen.toAction below, which needs updateButton to exist.
        initComponents();
        // Also sets the initial fadeValue that setFadeValue compares against, so it must run
        // before any animation starts.
        createAnimators();
        Listen.toAction(updateButton, onUpdateClicked);
    }

    private void initComponents() {

        panel = new JPanel(new MigLayout("ins 16, flowy, gapy 8px, ax 50%", "align 50%"));
        panel.setOpaque(false);

        JLabel questionLabel = new JLabel(BundleUtil.i18n("Concurrency.Resources.ProjectUpdate.UpdateFromGateway.Title"));
        questionLabel.setFont(questionLabel.getFont().deriveFont(Font.BOLD));
        questionLabel.setForeground(Colors.Base900);

        panel.add(questionLabel);

        confirmationText = new JLabel("");
        confirmationText.setForeground(Colors.Base800);

        panel.add(confirmationText);

        JPanel buttonPanel = new JPanel(new MigLayout("ins 0", "[]8[]"));
        JButton cancelButton = new JButton(BundleUtil.i18n("Concurrency.Resources.ProjectUpdate.UpdateFromGateway.Cancel"));
        cancelButton.addActionListener(e -> hidePopup());
        buttonPanel.add(cancelButton);

        updateButton = new JButton(BundleUtil.i18n("Concurrency.Resources.ProjectUpdate.UpdateFromGateway.Update"));
        // Both buttons close the popup; the update callback given to the constructor is attached
        // to this button separately.
        updateButton.addActionListener(e -> hidePopup());
        buttonPanel.add(updateButton);

        panel.add(buttonPanel);
    }

    void animate() {

        // Stops whichever flash is running, so a new call restarts from the start color and the
        // two animators never write fadeValue at the same time.
        if (badAnimator.isRunning()) {
            badAnimator.stop();
        }
        if (goodAnimator.isRunning()) {
            goodAnimator.stop();
        }

        if (updateState.hasConflict()) {
            setToolTipText(BundleUtil.i18n("Concurrency.Resources.ProjectUpdate.Tooltip.Conflict"));
            badAnimator.start();
        } else {
            setToolTipText(BundleUtil.i18n("Concurrency.Resources.ProjectUpdate.Tooltip"));
            goodAnimator.start();
        }
    }

    @SuppressWarnings("unused") // Bean property that gets set by the animator
    public void setFadeValue(FadeValue fadeValue) {

        if (!this.fadeValue.equals(fadeValue)) {
            this.fadeValue = fadeValue;
            setForeground(this.fadeValue.getForegroundColor());
            setIcon(VectorIcons.get("project-update").setColor(this.fadeValue.getIconColor()));
            setBackground(this.fadeValue.getBackgroundColor());
        }
    }

    private void createAnimators() {

        fadeValue = FadeValue.createGoodBase();

        FadeValue good = FadeValue.createGood();
        FadeValue goodBase = FadeValue.createGoodBase();
        FadeValue bad = FadeValue.createWarning();
        FadeValue badBase = FadeValue.createWarningBase();

        // Each animator runs for 3000 ms from the bright state to the resting base state, so the
        // button flashes and then settles; EvaluatorFade supplies the values in between.
        goodAnimator = PropertySetter.createAnimator(3000, this, "fadeValue", new EvaluatorFade(), new FadeValue[] { good, goodBase });
        badAnimator = PropertySetter.createAnimator(3000, this, "fadeValue", new EvaluatorFade(), new FadeValue[] { bad, badBase });
    }

    @Override
    protected void initContent(JComponent content) {

        // Set here rather than in initComponents, so the message matches the conflict state at the
        // time the popup content is built.
        confirmationText.setText(updateState.hasConflict() ? conflictText : updateText);
        content.add(panel, "wmin 260, push, grow");
        // Makes Enter in the popup trigger the Update button.
        content.getRootPane().setDefaultButton(updateButton);
    }
}
