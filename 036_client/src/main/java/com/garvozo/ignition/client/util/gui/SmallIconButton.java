/*
 * A label that acts as a small icon button. It loads a PNG from /images/small/ and shows a grayed
 * copy of it, with a different gray level while the pointer hovers. While pressed, it paints
 * shifted by one pixel. On release it calls onClick if enabled, and subclasses override onClick
 * for the action.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.net.URL;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class SmallIconButton extends JLabel {
    protected ImageIcon icon;
    protected ImageIcon over;

    protected boolean pressed;

    public static ImageIcon loadIcon(String name) {
        // The extension is optional. For example, "gear" resolves to /images/small/gear.png.
        if (!name.endsWith(".png")) {
            name += ".png";
        }
        
        String path = "/images/small/" + name;

        URL resource = SmallIconButton.class.getResource(path);
        
        // A missing resource fails here with the full path in the message, not later as an empty
        // icon.
        if (resource == null) {
        	throw new IllegalArgumentException("Unable to find image:" + path);
        }
        
        ImageIcon raw = new ImageIcon(resource);
        
        return raw;
    }
    
    public SmallIconButton(String name) {
        super("");

        ImageIcon raw = loadIcon(name); 

        // The normal icon uses a GrayFilter percentage of 50 and the hover icon 30. Both are
        // brightened copies of the same image.
        this.icon = createGrayedImage(raw, 50);
        this.over = createGrayedImage(raw, 30);

        setIcon(icon);
        // The 1-pixel empty bottom border leaves room below the icon for the one-pixel downward
        // shift while pressed.
        setBorder(new EmptyBorder(0, 0, 1, 0));

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                setIcon(over);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setIcon(icon);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (isEnabled()) {
                    pressed = true;
                    repaint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // The pressed look is cleared even when the button is disabled. onClick fires only
                // when enabled, and it fires on any release that follows a press on this label.
                pressed = false;
                repaint();

                if (isEnabled()) {
                    onClick();
                }
            }
        });
    }

    protected void onClick() {
    }

    public static ImageIcon createGrayedImage(ImageIcon source, int percent) {
        GrayFilter filter = new GrayFilter(true, percent);
        ImageProducer prod = new FilteredImageSource(source.getImage().getSource(), filter);
        Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
        return new ImageIcon(grayImage);
    }

    @Override
    public void paint(Graphics g) {
        if (pressed) {
            // The shift is undone after painting so that later drawing on the same Graphics is not
            // offset.
            g.translate(1, 1);
            super.paint(g);
            g.translate(-1, -1);
        } else {
            super.paint(g);
        }
    }

}
