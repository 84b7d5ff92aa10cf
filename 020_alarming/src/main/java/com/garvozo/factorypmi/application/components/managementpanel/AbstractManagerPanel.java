package com.garvozo.factorypmi.application.components.managementpanel;

import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.client.util.gui.StatusLabel;
import com.garvozo.ignition.common.messages.UIResponse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * A panel that manages a set of items: its main pane (usually a table of the items) slides aside
 * for an editor of one item and back. A title bar above shows the name of the showing pane, a back
 * button and, for a {@link SavablePanel} editor, a save button, and a status label for the
 * outcome of the panel's gateway calls.
 */
public abstract class AbstractManagerPanel extends JPanel {

    /**
     * Errors and warnings are held twice as long as infos.
     */
    private static final int ERROR_HOLD_TIME = 10000;
    private static final int INFO_HOLD_TIME = 5000;

    protected ClientContext context;
    protected final StatusLabel status = new StatusLabel();
    protected final TitleBar title;

    /**
     * Pane 0 is the main pane; editors are added after it.
     */
    private final SlidingPane slider = new SlidingPane();
    /**
     * Null while the main pane shows. The title bar shows back and save only when this is set.
     */
    private JComponent editor;
    private boolean componentRunning = false;

    /**
     * The editor may report from any thread, so both callbacks move to the event thread. Each
     * re-enables the save button that the click disabled.
     */
    private final SavablePanel.SaveContext saveContext = new SavablePanel.SaveContext() {
        @Override
        public void saveFinishedSuccessfully() {
            SwingUtilities.invokeLater(() -> {
                title.save.setEnabled(true);
                slideToMain();
            });
        }

        @Override
        public void saveFinishedWithError(Exception ex) {
            SwingUtilities.invokeLater(() -> {
                title.save.setEnabled(true);
                // A blank message falls back to toString, so the status is never empty.
                String message = StringUtils.isBlank(ex.getMessage()) ? ex.toString() : ex.getMessage();
                status.setStatus(StatusLabel.ERROR_ICON, message, ERROR_HOLD_TIME);
                status.clearStatus();
            });
        }
    };

    /**
     * initPanels runs inside this constructor, before subclass field initializers have run.
     * Overrides must not rely on those fields.
     */
    protected AbstractManagerPanel() {
        super(new BorderLayout());
        title = new TitleBar();
        add(title, BorderLayout.NORTH);
        add(slider, BorderLayout.CENTER);
        initPanels(slider);
        // The TitleBar constructor already ran update while the slider was empty. This second run
        // shows the main pane's name.
        title.update();
    }

    /**
     * Adds the main pane to the slider; it is the first pane and the one shown at first.
     */
    protected abstract void initPanels(SlidingPane slider);

    /**
     * Called when the component starts running in a client.
     */
    protected void onStartup() {
    }

    /**
     * Starts the component in the client of the given context.
     */
    public void startupComponent(ClientContext context) {
        // The context is set before onStartup so overrides can use it.
        this.context = context;
        this.componentRunning = true;
        onStartup();
    }

    public void shutdownComponent() {
        this.componentRunning = false;
    }

    public boolean isComponentRunning() {
        return componentRunning;
    }

    /**
     * Slides the given editor in, adding it to the slider first if needed. Its name becomes the
     * title.
     */
    protected void slideToEditor(JComponent editor) {
        // An editor shown again is reused, not added a second time.
        if (editor.getParent() != slider) {
            slider.add(editor);
        }
        this.editor = editor;
        // setSelectedPane takes an index, so the editor's position in the slider is looked up.
        for (int i = 0; i < slider.getComponentCount(); i++) {
            if (slider.getComponent(i) == editor) {
                slider.setSelectedPane(i);
            }
        }
        title.update();
    }

    /**
     * Slides back to the main pane.
     */
    protected void slideToMain() {
        // Cleared before update so the bar hides back and save. The editor stays in the slider for
        // reuse.
        editor = null;
        slider.setSelectedPane(0);
        title.update();
    }

    /**
     * Shows the response's errors, warnings and infos, in that order, on the status label.
     */
    public void showUIResponse(UIResponse response) {
        // Messages are set in this order: errors, then warnings, then infos.
        for (String error : response.getErrors()) {
            status.setStatus(StatusLabel.ERROR_ICON, error, ERROR_HOLD_TIME);
        }
        for (String warn : response.getWarns()) {
            status.setStatus(StatusLabel.ATTENTION_ICON, warn, ERROR_HOLD_TIME);
        }
        for (String info : response.getInfos()) {
            status.setStatus(StatusLabel.SUCCESS_ICON, info, INFO_HOLD_TIME);
        }
    }

    public Color getTitleForeground() {
        return title.label.getForeground();
    }

    public void setTitleForeground(Color c) {
        title.label.setForeground(c);
    }

    public Color getTitleBackground() {
        return title.getBackground();
    }

    public void setTitleBackground(Color c) {
        title.setBackground(c);
    }

    public Color getTitleSaveButtonBackground() {
        return title.save.getBackground();
    }

    public void setTitleSaveButtonBackground(Color c) {
        title.save.setBackground(c);
    }

    public Color getSaveButtonForeground() {
        return title.save.getForeground();
    }

    public void setSaveButtonForeground(Color c) {
        title.save.setForeground(c);
    }

    public Color getWindowHeaderSaveButtonBackground() {
        return getTitleSaveButtonBackground();
    }

    public Color getWindowHeaderSaveButtonForeground() {
        return getSaveButtonForeground();
    }

    /**
     * The title bar: back button, the name of the showing pane, the status label and the save
     * button.
     */
    protected class TitleBar extends JPanel implements LocaleListener {
        final JButton back = new JButton();
        final JLabel label = new JLabel();
        final JButton save = new JButton();

        TitleBar() {
            // The columns hold back, label, status (growing, right-aligned) and save. "hidemode 3"
            // makes hidden buttons take no space.
            super(new MigLayout("fillx, ins 4", "[]8[][grow, right][]"));
            back.addActionListener(e -> slideToMain());
            save.addActionListener(e -> {
                // Disabled until the editor reports through saveContext. An editor that never
                // reports leaves the button disabled.
                if (editor instanceof SavablePanel savable) {
                    save.setEnabled(false);
                    savable.save(saveContext);
                }
            });
            add(back, "hidemode 3");
            add(label);
            add(status);
            add(save, "hidemode 3");
            // This runs while the outer constructor has not yet assigned title. update only reads
            // slider and editor, which are ready by then; the locale argument is unused.
            localeChanged(null);
        }

        void update() {
            // The main pane is component 0. With an empty slider the title is blank.
            Component showing = editor != null ? editor : (slider.getComponentCount() > 0 ? slider.getComponent(0) : null);
            // A pane with a null name shows an empty title.
            label.setText(showing == null ? "" : StringUtils.defaultString(showing.getName()));
            back.setVisible(editor != null);
            save.setVisible(editor instanceof SavablePanel);
        }

        @Override
        public void localeChanged(Locale newLocale) {
            // The outer panel is passed for its locale, which is used when no localization manager
            // is installed.
            back.setText(TranslationUtils._t(AbstractManagerPanel.this, "words.back"));
            save.setText(TranslationUtils._t(AbstractManagerPanel.this, "words.save"));
            update();
        }
    }

    /**
     * Works with the gateway in the background. The parent shows the wait cursor meanwhile.
     */
    protected abstract static class GatewayInvokeWorker extends SwingWorker<Object, Object> {
        private final Component parent;

        protected GatewayInvokeWorker(Component parent) {
            this.parent = parent;
        }

        @Override
        protected final Object doInBackground() throws Exception {
            // This runs off the event thread, so cursor changes go through invokeLater.
            SwingUtilities.invokeLater(() -> parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));
            try {
                return doInBackground(GatewayConnectionManager.getInstance().getGatewayInterface());
            } finally {
                // This runs even when the call throws. A null cursor makes the parent use its
                // container's cursor again.
                SwingUtilities.invokeLater(() -> parent.setCursor(null));
            }
        }

        protected abstract Object doInBackground(GatewayInterface gi) throws Exception;
    }
}
