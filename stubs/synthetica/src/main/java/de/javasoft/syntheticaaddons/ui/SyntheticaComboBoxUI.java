// Stand-in for de.javasoft.syntheticaaddons.ui.SyntheticaComboBoxUI (Synthetica addons, commercial, no registry serves it): the combo box UI of the look and feel.
package de.javasoft.syntheticaaddons.ui;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import java.awt.Color;

/**
 * The combo box UI of the look and feel: Swing's basic combo box with a one-pixel line border in
 * the look's control shadow color and a little padding before the current value.
 */
public class SyntheticaComboBoxUI extends BasicComboBoxUI {

    public static ComponentUI createUI(JComponent c) {
        return new SyntheticaComboBoxUI();
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        Color line = UIManager.getColor("controlShadow");
        comboBox.setBorder(BorderFactory.createLineBorder(line == null ? Color.GRAY : line));
        if (padding == null) {
            padding = new java.awt.Insets(0, 3, 0, 3);
        }
    }
}
