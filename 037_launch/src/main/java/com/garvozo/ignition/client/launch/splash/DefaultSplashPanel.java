/*
 * Draws the default bootstrap splash: a background image picked from the edition and scope
 * properties, a status message with an optional percent label, a thin progress bar, and a row of
 * per-step labels. The base class's state listener makes a step active when it turns RUNNING, and
 * update() then copies that step's message and progress into the panel and repaints. The message
 * is fitted to the bar width during painting, using the current font metrics. The bar fades while
 * the active step is indeterminate, and each step label pulses while its step runs.
 */
package com.garvozo.ignition.client.launch.splash;

import com.garvozo.ignition.client.launch.LaunchStep;
import com.garvozo.ignition.client.launch.util.LaunchSysProps;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.PropertySetter;

class DefaultSplashPanel extends SplashPanel {

    /**
     * Returned as both the minimum and preferred layout size; the steps panel is anchored to its
     * bottom-right corner from these values.
     */
    private static final Dimension SIZE = new Dimension(419, 151);
    /**
     * PBAR_X is also where the message is drawn, and PBAR_W is the width addDots fits the message
     * to.
     */
    private static final int PBAR_X = 149;
    private static final int PBAR_W = 240;
    private static final int PBAR_H = 2;

    Font font = new Font("Dialog", Font.BOLD, 12);

    BufferedImage backgroundImage;
    JPanel stepsPanel;
    ProgressBar progressBar;

    String message;
    String pctLabel = null; // Byte count, or whatever, to be appended to the end of the message
    boolean isEdge = false;
    boolean isMaker = false;
    boolean isCloud;
    /**
     * Set by setMessage and setPctLabel so that a paint recomputes displayedMessage; it starts
     * true so the first paint builds it.
     */
    private boolean displayedMessageDirty = true;
    private String displayedMessage;

    ResourceBundle bundle;

    /**
     * The edition flags must be set before new ProgressBar(), because the bar's constructor reads
     * isEdge and isMaker to choose its fill colour. The bundle must also be loaded first, since
     * the bar's field initializers call bundleColor.
     */
    DefaultSplashPanel() {
        super(null);
        setLayout(new Layout());

        bundle = ResourceBundle.getBundle("launch");

        // Missing properties become empty strings, which fall to the default branch. Lowercasing
        // with Locale.ROOT keeps the match independent of the default locale.
        String platformEdition = LaunchSysProps.EDITION.valueOr("").toLowerCase(Locale.ROOT);
        String scope = LaunchSysProps.SCOPE.valueOr("");
        String bgImage;

        // A scope of "D" in any case selects the designer variant. For example, edition "Edge"
        // with scope "d" gives loading_splash_designer_edge.png.
        switch (platformEdition) {
            case "edge":
                isEdge = true;
                bgImage =
                        "D".equalsIgnoreCase(scope) ? "/images/loading_splash_designer_edge.png" : "/images/loading_splash_edge.png";
                break;
            case "maker":
                isMaker = true;
                bgImage =
                        "D".equalsIgnoreCase(scope) ? "/images/loading_splash_designer_maker.png" : "/images/loading_splash.png";
                break;
            case "cloud":
                bgImage =
                        "D".equalsIgnoreCase(scope) ? "/images/loading_splash_designer_cloud.png" : "/images/loading_splash.png";
                break;
            default:
                bgImage =
                        "D".equalsIgnoreCase(scope) ? "/images/loading_splash_designer.png" : "/images/loading_splash.png";
                break;
        }

		// If ImageIO.read fails, backgroundImage stays null and paintComponent skips drawing it.
		InputStream resourceStream = this.getClass().getResourceAsStream(bgImage);
        assert resourceStream != null;
        try {
            backgroundImage = ImageIO.read(resourceStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        progressBar = new ProgressBar();

        // One row with zero columns gives each StepMonitor an equal-width cell, however many steps
        // init adds.
        stepsPanel = new JPanel(new GridLayout(1, 0));
        stepsPanel.setOpaque(false);

        add(progressBar);
        add(stepsPanel);

        // Goes through setMessage so the dirty flag is raised for the first paint.
        setMessage(bundle.getString("Splash.InitialMessage"));
    }

    @Override
    public PreferredPosition getPreferredPosition() {
        return PreferredPosition.Center;
    }

    /**
     * Marks the message dirty only when the text actually changes, so repeated updates with the
     * same text skip the width fitting.
     */
    protected void setMessage(String message) {
        if (neq(message, this.message)) {
            this.message = message;
            displayedMessageDirty = true;
        }
    }

    protected void setPctLabel(String pctLabel) {
        if (neq(pctLabel, this.pctLabel)) {
            this.pctLabel = pctLabel;
            displayedMessageDirty = true;
        }
    }

    /**
     * This is a null-aware inequality: two nulls are equal, null against non-null is unequal, and
     * otherwise equals() decides.
     */
    private static boolean neq(Object foo, Object bar) {
        if (foo == null) {
            return bar != null;
        } else {
            return !foo.equals(bar);
        }
    }

    @Override
    protected void update(LaunchStep step) {
        // Reads activeStep rather than the parameter. setActiveStep assigns activeStep before
        // calling update, and currentStepListener is attached only to the active step.
        setMessage(activeStep.getMessage());
        // Indeterminate steps clear the label and disable the bar, which starts its fade-out.
        // Determinate steps show, for example, "42%" and fill 42% of the bar.
        if (activeStep.isIndeterminate()) {
            setPctLabel(null);
            progressBar.setEnabled(false);
        } else {
            setPctLabel(activeStep.getProgress() + "%");
            progressBar.setProgress(activeStep.getProgress());
            progressBar.setEnabled(true);
        }
        repaint(); // FIXME partial
    }

    @Override
    public void init(List<LaunchStep> steps) {
        for (LaunchStep step : steps) {
            step.addPropertyChangeListener("state", stateListener);
            stepsPanel.add(new StepMonitor(step));
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        super.paintComponent(g2d);

        if (backgroundImage != null) {
            g2d.drawImage(backgroundImage, 0, 0, this);
        }

        g2d.setFont(font);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (isMaker) {
            g2d.setColor(new Color(0x4F565B));
        } else {
            g2d.setColor(Color.WHITE);
        }
        // Fitting happens here because it needs the FontMetrics of the font just set on this
        // Graphics.
        if (displayedMessageDirty) {
            displayedMessage = addDots(message, pctLabel, g2d.getFontMetrics(), PBAR_W);
        }
        // The baseline sits at y 69, just above the progress bar at y 79.
        g2d.drawString(displayedMessage, PBAR_X, 69);
    }

    // Truncates the message with "..." when it is too wide, otherwise pads it with dots up to the desired width
    private static String addDots(String string, String append, FontMetrics fm, int desiredWidth) {
        // If the full text is too wide, characters are cut from the end one at a time, and the
        // first candidate narrower than desiredWidth is returned. A 15-character string first
        // tries 12 characters plus "...". If none fits, the 4-character try is returned, and
        // strings of 6 characters or fewer come back unshortened. If the text fits, padding starts
        // from string plus append without "...", e.g. "Loading 42%", "Loading . 42%", and so on.
        // It stops at the first width at or above desiredWidth, so the result can overshoot by one
        // " .".
        if (append != null) {
            append = " " + append;
        }
        String ret = append == null ? string : string + "..." + append;

        int width = fm.stringWidth(ret);
        if (width > desiredWidth) {
            for (int i = string.length() - 3; i > 3; i--) {
                ret = string.substring(0, i) + "...";
                if (append != null) {
                    ret += append;
                }
                if (fm.stringWidth(ret) < desiredWidth) {
                    return ret;
                }
            }
        } else {
            int i = 0;
            StringBuilder sb = new StringBuilder();
            while (width < desiredWidth) {
                sb.setLength(0);
                sb.append(string);
                sb.append(" .".repeat(Math.max(0, i)));
                if (append != null) {
                    sb.append(append);
                }
                ret = sb.toString();
                width = fm.stringWidth(ret);
                i++;
            }
        }
        return ret;
    }

    /**
     * Shows the panel alone in an undecorated window, with no steps. A missing icon resource makes
     * ImageIO.read get a null URL, which raises IllegalArgumentException and is caught here.
     */
    public static void main(String[] args) {
        JFrame window = new JFrame("Launch");
        window.setUndecorated(true);

        try {
            window.setIconImage(ImageIO.read(DefaultSplashPanel.class.getResource("/images/ia_logo_32.png")));
        } catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
        }

		window.setContentPane(new DefaultSplashPanel());
        window.pack();
        window.setVisible(true);
    }

    /**
     * Six hex digits are read as RRGGBB. Eight digits are RRGGBBAA and are rotated to the AARRGGBB
     * form that Color expects with alpha, e.g. "11223380" becomes "80112233". Long.parseLong is
     * used because values above 7FFFFFFF overflow Integer.parseInt, and the int cast keeps the
     * bits. A missing key gives null, and any other length gives black.
     */
    private Color bundleColor(String key) {
        try {
            String val = bundle.getString(key);
            if (val.length() == 6) {
                int rgba = Integer.parseInt(val, 16);
                return new Color(rgba, false);
            } else if (val.length() == 8) {
                // rotate right 8 bits to get the rgb part of an rgba value
                int rgba = (int) Long.parseLong(val.substring(6, 8) + val.substring(0, 6), 16);
                return new Color(rgba, true);
            }
        } catch (MissingResourceException ex) {
            return null;
        }
        return Color.BLACK;
    }

    private class Layout implements LayoutManager {

        /**
         * Children get fixed coordinates in layoutContainer, so adding or removing them needs no
         * bookkeeping.
         */
        @Override
        public void addLayoutComponent(String name, Component comp) { }

        @Override
        public void removeLayoutComponent(Component comp) { }

        @Override
        public void layoutContainer(Container parent) {
            // The bar is PBAR_H + 1, i.e. 3 pixels, tall.
            progressBar.setBounds(PBAR_X, 79, PBAR_W, PBAR_H + 1);

            int w = 227;
            int h = 38;
            // This yields x 192 and y 113, so the steps panel fills the bottom-right 227 by 38
            // area.
            stepsPanel.setBounds((SIZE.width - w), (SIZE.height - h), w, h);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return SIZE;
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return SIZE;
        }
    }

    public class ProgressBar extends JComponent {

        int progress;
        /**
         * These initializers run before the constructor body, which may replace fill with an
         * edition-specific colour.
         */
        Color fill = bundleColor("Splash.PBar.Fill");
        Color bg = bundleColor("Splash.PBar.Background");
        BufferedImage bgImg;
        Animator fadeOut;
        Animator fadeIn;
        float opacity = 1f;

        /**
         * The fade animators drive this through the "opacity" property. It repaints immediately so
         * each animation frame is shown.
         */
        public void setOpacity(float opacity) {
            if (opacity != this.opacity) {
                this.opacity = opacity;
                paintImmediately(0, 0, getWidth(), getHeight());
            }
        }

        ProgressBar() {
            if (isEdge) {
                fill = bundleColor("Splash.PBar.Fill.Edge");
            } else if (isMaker) {
                fill = bundleColor("Splash.PBar.Fill.Maker");
            } else if (isCloud) {
                fill = bundleColor("Splash.PBar.Fill.Cloud");
            }

            setOpaque(false);
            // Each fade moves opacity between 1 and 0.33 over 350 ms.
            fadeOut = PropertySetter.createAnimator(350, this, "opacity", 1f, 0.33f);
            fadeIn = PropertySetter.createAnimator(350, this, "opacity", 0.33f, 1f);
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        @Override
        public void setEnabled(boolean b) {
            // Fades only on a real change of enabled state. It stops the opposite fade first so
            // two animators don't set opacity at once.
            boolean wasEnabled = isEnabled();
            super.setEnabled(b);
            if (b != wasEnabled) {
                if (b) {
                    if (fadeOut.isRunning()) {
                        fadeOut.stop();
                    }
                    fadeIn.start();
                } else {
                    if (fadeIn.isRunning()) {
                        fadeIn.stop();
                    }
                    fadeOut.start();
                }
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            Graphics2D g2d = (Graphics2D) g;

            if (opacity < 1f) {
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
            }

            // Built once at the size of the first paint and reused on later paints.
            if (bgImg == null) {
                bgImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D bgImgGraphics = bgImg.createGraphics();
                bgImgGraphics.setPaint(bg);
                bgImgGraphics.fillRect(0, 0, w, h);
                bgImgGraphics.dispose();
            }

            g2d.drawImage(bgImg, 0, 0, this);
            g2d.setPaint(fill);
            // Scales progress out of 100. On a 240-pixel bar, progress 42 fills round(100.8) = 101
            // pixels.
            g2d.fillRect(0, 0, Math.round(w * (progress / 100f)), h);
        }

    }

    public static class StepMonitor extends JLabel {
        LaunchStep step;
        float opacity = 1f;
        Animator glow;
        boolean glowEnabled;

        Icon icon;
        Icon disabledIcon;

        StepMonitor(LaunchStep step) {
            this.step = step;
            setHorizontalAlignment(JLabel.CENTER);

            // We can turn off the glowing effect by adding the clientbootstrap.splash.glow=false system property.
            glowEnabled = !"false".equals(System.getProperty("clientbootstrap.splash.glow"));

            if (step.getDescription() != null) {
                try {
                    String tooltip = step.getDescription();
                    setToolTipText(tooltip);
                } catch (MissingResourceException ex) {
					ex.printStackTrace();
                }
            }

            // Pulses only while the step is RUNNING. When it leaves that state, the animation
            // stops and full opacity is restored.
            step.addPropertyChangeListener("state", evt -> {
                LaunchStep.StepState state = (LaunchStep.StepState) evt.getNewValue();
                if (glowEnabled) {
                    if (state == LaunchStep.StepState.RUNNING) {
                        if (!glow.isRunning()) {
                            glow.start();
                        }
                    } else {
                        if (glow.isRunning()) {
                            glow.stop();
                            setOpacity(1f);
                        }
                    }
                }
            });

            if (glowEnabled) {
                // Runs one second from 1.0 to 0.33, then reverses without end, and resets to the
                // start value when stopped.
                glow = PropertySetter.createAnimator(1000, this, "opacity", 1.0f, 0.33f);
                glow.setRepeatBehavior(Animator.RepeatBehavior.REVERSE);
                glow.setRepeatCount(Double.POSITIVE_INFINITY);
                glow.setEndBehavior(Animator.EndBehavior.RESET);
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;

            // The composite is set before super paints, so the label's text and icon are drawn at
            // the animated opacity.
            if (opacity < 1f) {
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
            }

            super.paintComponent(g2d);
        }

        public void setOpacity(float opacity) {
            if (opacity != this.opacity) {
                this.opacity = opacity;
                paintImmediately(0, 0, getWidth(), getHeight());
            }
        }

        /**
         * PENDING shows disabledIcon, RUNNING and COMPLETED show icon, and any other state yields
         * null.
         */
        private Icon chooseIcon() {
            switch (step.getState()) {
                case PENDING:
                    return disabledIcon;
                case RUNNING:
                case COMPLETED:
                	return icon;
            }
            return null;
        }

    }

}
