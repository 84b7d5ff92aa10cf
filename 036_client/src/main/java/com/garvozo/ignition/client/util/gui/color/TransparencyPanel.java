/*
 * Color chooser panel whose only control is an alpha slider. Moving the slider replaces the
 * selected color with the same red, green and blue at the slider's alpha, and updateChooser moves
 * the slider to the selected color's alpha.
 */
package com.garvozo.ignition.client.util.gui.color;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JSlider;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TransparencyPanel extends AbstractColorChooserPanel
{
    JSlider slider;

    public TransparencyPanel()
    {
        setLayout(new GridLayout(1, 1));
        // The range 0 to 255 matches Color alpha; the slider starts fully opaque.
        slider = new JSlider(JSlider.HORIZONTAL, 0, 255, 255);
        // Major ticks every 85 mark 0, 85, 170 and 255; minor ticks every 17 split the range into
        // 15 steps.
        slider.setMajorTickSpacing(85);
        slider.setMinorTickSpacing(17);
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        slider.putClientProperty("JSlider.isFilled", Boolean.TRUE);
        add(slider);

        slider.getModel().addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                Color c = getColorFromModel();
                getColorSelectionModel().setSelectedColor(
                        new Color(c.getRed(), c.getGreen(), c.getBlue(), slider.getValue()));
            }
        });
    }

    /**
     * The whole UI is built in the constructor, so nothing is left to build here.
     */
    @Override
    protected void buildChooser()
    {
    }

    @Override
    public void updateChooser()
    {
        Color c = getColorFromModel();
        if (c != null)
        {
            // Skipped while the slider field is still null.
            if (slider != null)
                slider.setValue(c.getAlpha());
        }

    }

    @Override
    public String getDisplayName()
    {
        return "Transparency";
    }

    @Override
    public Icon getSmallDisplayIcon()
    {
        return null;
    }

    @Override
    public Icon getLargeDisplayIcon()
    {
        return null;
    }
}
