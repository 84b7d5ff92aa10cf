/*
 * Wraps a component in a padded holder shown through JIDE's DefaultOverlayable, with a small
 * collapse icon laid over it. Pressing the icon calls hidePopup, which fires POPUP_VISIBLE_EVENT
 * with false. When this panel is the slide-over of a SlideOverPane, that pane's listener collapses
 * it. showPopup fires true, which expands it the same way.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.swing.DefaultOverlayable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Holds a component with an overlaid collapse button; fires the popup-visible
 * property change that an enclosing SlideOverPane listens for.
 */
public class SlideOverPopupPanel extends DefaultOverlayable {

    JComponent comp;

    JPanel holder;

    public SlideOverPopupPanel(JComponent comp) {
        setOpaque(false);
        holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.setBorder(new EmptyBorder(0, 2, 2, 2));
        setActualComponent(holder);

        // The icon is read from the classpath at /images/collapse.png, and its tooltip comes from
        // BundleUtil under the key words.collapse.
        JLabel closeBtn = new JLabel(new ImageIcon(getClass().getResource("/images/collapse.png")));
        closeBtn.setToolTipText(BundleUtil.i18n("words.collapse"));
        CloseBtnMouseAdapter adapter = new CloseBtnMouseAdapter();
        closeBtn.addMouseListener(adapter);
        closeBtn.setBorder(adapter.normal);
        addOverlayComponent(closeBtn, 2);

        setContents(comp);
    }

    /**
     * Removes the previous child first, so the holder keeps a single center component. The new one
     * is then shown right away through revalidate and repaint.
     */
    public void setContents(JComponent comp) {
        if(this.comp != null) {
            holder.remove(this.comp);
        }
        holder.add(comp, BorderLayout.CENTER);
        holder.revalidate();
        holder.repaint();
        this.comp = comp;
    }

    public void hidePopup(){
        // firePropertyChange fires only when the old and new values differ, so passing fixed true
        // and false always fires. The listening pane compares against its own state.
        firePropertyChange(SlideOverPane.POPUP_VISIBLE_EVENT, true, false);
    }

    public void showPopup(){
        firePropertyChange(SlideOverPane.POPUP_VISIBLE_EVENT, false, true);
    }

    private class CloseBtnMouseAdapter extends MouseAdapter {

        /**
         * Whatever order compoundBorder nests them in, the insets add up to 5, 2, 2, 5, the same
         * as normal, so the icon does not shift when the hover frame appears.
         */
        Border over = IgnitionSwingUtilities.compoundBorder(
            new EmptyBorder(3, 0, 0, 3),
            new LineBorder(Color.GRAY, 1),
            new EmptyBorder(1, 1, 1, 1));
        Border normal = new EmptyBorder(5, 2, 2, 5);

        @Override
        public void mousePressed(MouseEvent e) {
            // Reacts on press rather than click, so the popup closes even if the pointer leaves
            // before release.
            hidePopup();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            ((JComponent)e.getSource()).setBorder(over);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            ((JComponent)e.getSource()).setBorder(normal);
        }

    }

}
