/*
 * Synth button delegate whose paint draws the button's text and icon but chooses the text colour
 * itself, so disabled buttons use look-and-feel colours instead of the style's. Each createUI call
 * returns a new instance for the UI manager.
 */
package com.garvozo.ignition.client.util.gui.ui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthButtonUI;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;

public class IgnitionSynthButtonUI extends SynthButtonUI {
    @SuppressWarnings({"UnusedDeclaration"}) // used via reflection
    public static ComponentUI createUI(JComponent c) {
        return new IgnitionSynthButtonUI();
    }

    protected void paint(SynthContext context, Graphics g) {
        AbstractButton button = (AbstractButton)context.getComponent();

        // The component state is a bit mask: disabled plus default gives Base000, disabled alone
        // gives DisabledForeground, and any enabled state uses the style's text foreground colour.
        if ( (context.getComponentState() & SynthConstants.DISABLED) != 0) {
            if ( (context.getComponentState() & SynthConstants.DEFAULT) != 0) {
                g.setColor(IgnitionLookAndFeel.Colors.Base000);
            } else {
                g.setColor(IgnitionLookAndFeel.Colors.DisabledForeground);
            }
        }
        else {
            g.setColor(context.getStyle().getColor(context,
                    ColorType.TEXT_FOREGROUND));
        }
        g.setFont(context.getStyle().getFont(context));
        // Lays out the text and icon using the button's alignments, text positions, icon gap and
        // mnemonic index, plus the superclass's text shift offset.
        context.getStyle().getGraphicsUtils(context).paintText(context, g,
                button.getText(), getIcon(button), button.getHorizontalAlignment(),
                button.getVerticalAlignment(), button.getHorizontalTextPosition(),
                button.getVerticalTextPosition(), button.getIconTextGap(),
                button.getDisplayedMnemonicIndex(), getTextShiftOffset());
    }
}
