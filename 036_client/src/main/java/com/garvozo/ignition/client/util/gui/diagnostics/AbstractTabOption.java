/*
 * Builds the content panel for one diagnostics tab: a header with the large icon, name,
 * description and an optional tip, above a body supplied by the subclass. The whole panel is
 * assembled once in the constructor and handed out by getTabContent, and subclasses also provide
 * open and close callbacks.
 */
package com.garvozo.ignition.client.util.gui.diagnostics;

import com.garvozo.ignition.client.util.gui.InlineTipLabel;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

abstract class AbstractTabOption {
    
    private String name;
    private String desc;
    private Icon smallIcon;
    private Icon largeIcon;
    
    /**
     * Built once by the constructor, and getTabContent returns this same instance every time.
     */
    private JPanel pnl;
    
    protected AbstractTabOption(String name, String desc, Icon smallIcon, Icon largeIcon) {
        this.name = name;
        this.desc = desc;
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
        
        pnl = new JPanel(new BorderLayout());
        pnl.setBorder(BorderFactory.createEmptyBorder(2,10,10,10));
        
        // getTip and getMainPanel run here, before any subclass constructor body, so their
        // implementations cannot depend on subclass fields being set; getMainPanel is called once
        // per instance.
        pnl.add(createTitle(getTip()), BorderLayout.NORTH);
        
        JPanel mainPnl = new JPanel(new BorderLayout());
        mainPnl.setBorder(BorderFactory.createEmptyBorder(5,0,0,0));
        mainPnl.add(getMainPanel(), BorderLayout.CENTER);
        pnl.add(mainPnl, BorderLayout.CENTER);
    }
    
    public JPanel createTitle(String tipStr) {
        // Columns: preferred size for the title label, fill for the tip; one 50px row
        JPanel npnl = new JPanel(new TableLayout(new double[][]{{-2,-1},{50}}));
        npnl.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0,0,1,0,new Color(172,168,153,255)),
                BorderFactory.createEmptyBorder(0,0,7,0)));
        
        // Shows the name in bold on the first line and the description on the second, each
        // indented by two non-breaking spaces.
        JLabel lbl = new JLabel("<HTML>&nbsp;&nbsp;<b>"+getTabName()+"</b><br>&nbsp;&nbsp;"+getTabDesc());
        lbl.setIcon(getTabLargeIcon());
        npnl.add(lbl, "0,0");
        
        // A null tip leaves the right cell holding an empty panel instead of a tip label.
        if(tipStr != null) {
            InlineTipLabel tip = new InlineTipLabel(tipStr);
            npnl.add(tip, "1,0,r,c");
        } else {
            npnl.add(new JPanel(), "1,0,r,c");
        }
        
        return npnl;
    }
    
    public String getTabName() {
        return name;
    }
    
    public String getTabDesc() {
        return desc;
    }
    
    public Icon getTabSmallIcon() {
        return smallIcon;
    }
    
    public Icon getTabLargeIcon() {
        return largeIcon;
    }
    
    public JPanel getTabContent() {
        return pnl;
    }
    
    public abstract JPanel getMainPanel();
    public abstract void notifyClosed();
    public abstract void notifyOpened();
    public abstract String getTip();
}
