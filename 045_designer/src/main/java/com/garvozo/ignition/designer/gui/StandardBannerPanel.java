/*
 * Gives a JIDE banner panel a fixed look: plain 16-point title and 12-point subtitle fonts derived
 * from the panel's current font, a Base800 title color, and a one-pixel Base500 bottom rule inside
 * 8/16/7/16 padding.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.jidesoft.dialog.BannerPanel;

import java.awt.Font;

import javax.swing.BorderFactory;

public class StandardBannerPanel extends BannerPanel {

    public StandardBannerPanel(String title){
        // An empty subtitle is passed rather than null.
        this(title, "");
    }
    
    public StandardBannerPanel(String title, String subtitle) {
        super(title, subtitle);
        setBaseStyle();
    }
    
    private void setBaseStyle(){
        setTitleFont(getFont().deriveFont(Font.PLAIN, 16));
        setSubTitleFont(getFont().deriveFont(Font.PLAIN, 12));
        setTitleColor(IgnitionLookAndFeel.Colors.Base800);
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500), BorderFactory.createEmptyBorder(8,16,7,16)));
    }

    @Override
    public int getSubTitleIndent() {
        return 0;
    }
    
}
