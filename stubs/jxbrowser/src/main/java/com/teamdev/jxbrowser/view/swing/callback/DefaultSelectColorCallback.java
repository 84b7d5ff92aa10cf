// Stand-in for the engine's default SelectColorCallback of a Swing BrowserView: asks for the
// colour in a colour chooser.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.callback.SelectColorCallback;
import com.teamdev.jxbrowser.ui.Color;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JColorChooser;
import javax.swing.SwingUtilities;

public final class DefaultSelectColorCallback implements SelectColorCallback {

    private final BrowserView view;

    public DefaultSelectColorCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        SwingUtilities.invokeLater(() -> {
            Color initial = params.defaultColor();
            java.awt.Color chosen = JColorChooser.showDialog(view, null,
                new java.awt.Color(initial.red(), initial.green(), initial.blue(), initial.alpha()));
            if (chosen != null) {
                action.select(Color.of(chosen.getRed() / 255f, chosen.getGreen() / 255f, chosen.getBlue() / 255f,
                    chosen.getAlpha() / 255f));
            } else {
                action.cancel();
            }
        });
    }
}
