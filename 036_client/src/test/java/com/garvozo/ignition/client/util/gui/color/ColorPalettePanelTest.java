/*
 * Checks that a bulk palette load asks for the panel to be laid out again. A RepaintManager
 * installed on the event thread records every component queued for revalidation during the load.
 */
package com.garvozo.ignition.client.util.gui.color;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.colorchooser.DefaultColorSelectionModel;

import org.junit.jupiter.api.Test;

class ColorPalettePanelTest {

    /**
     * A palette loaded while the panel is in place asks for a new layout, so the new swatches
     * are shown.
     */
    @Test
    void paletteLoadAsksForLayout() throws Exception {
        DefaultColorPaletteModel model = new DefaultColorPaletteModel();
        ColorPalettePanel panel = new ColorPalettePanel(model, new DefaultColorSelectionModel());
        // Swing's revalidate does nothing for a component with no parent, so the panel is given
        // one first.
        new JPanel().add(panel);
        List<JComponent> invalid = new ArrayList<>();
        // On the event thread revalidate queues the component at once; from another thread the
        // request would be posted later, after the manager has been put back.
        EventQueue.invokeAndWait(() -> {
            RepaintManager.setCurrentManager(new RepaintManager() {
                @Override
                public void addInvalidComponent(JComponent c) {
                    invalid.add(c);
                }
            });
            try {
                model.bulkLoad(Collections.nCopies(12, Color.RED), 4);
            } finally {
                // Passing null restores the default manager so that later tests are not affected.
                RepaintManager.setCurrentManager(null);
            }
        });
        assertTrue(invalid.contains(panel));
    }
}
