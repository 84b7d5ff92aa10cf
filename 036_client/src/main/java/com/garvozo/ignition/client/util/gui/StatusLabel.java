package com.garvozo.ignition.client.util.gui;

import com.jidesoft.swing.OverlayableUtils;

import java.awt.EventQueue;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * <p>A status label designed to support generic status messages which display for some period of time.
 * The basic flow goes something like this:</p>
 *
 * <ol>
 * <li> Set the status, or several in a row.</li>
 * <li> Upon setting status, display the message given with a corresponding icon. </li>
 * <li> After the message's hold time is up, either show then next message, or clear the status and
 * display nothing, if no more messages are waiting. If a new message is set while
 * the current message is displaying, that message is held, in order, until the current message is removed.</li>
 * </ol>
 *
 */
public class StatusLabel extends JLabel {


    public static final Icon LOADING_ICON = LoadingLabel.LOADING_GIF;
    public static final Icon SUCCESS_ICON = OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_correct.png");
    public static final Icon ERROR_ICON = OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_error.png");
    public static final Icon ATTENTION_ICON = OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_attention.png");

    /**
     * Head of the queue of pending messages, or null when nothing is waiting to expire. Only
     * touched on the event dispatch thread, so it needs no locking.
     */
    StatusMessage message = null;

    public StatusLabel() {
        super("");
    }

    public void setStatus(Icon icon, String message, int holdTime) {
        this.setStatus(new StatusMessage(icon, message, holdTime));
    }

    public void clearStatus() {
        // A hold time of 0 makes display() move the queue head straight on, so the cleared state
        // never blocks later messages.
        this.setStatus(new StatusMessage(null, "", 0));
    }

    protected void setStatus(final StatusMessage m) {
        
         // Queueing onto the event thread keeps every read and write of the message chain on one
         // thread, whichever thread calls setStatus.
         EventQueue.invokeLater(new Runnable() {
            public void run() {
                // With no timed message running, the new one shows at once; otherwise it waits at
                // the end of the chain until the ones before it expire.
                if ( message == null ) {
                    message = m;
                    m.display();
                } else {
                    message.append(m);
                }
            }
        });

    }

    @Override
    protected void paintComponent(Graphics g) {
        // Labels that are not opaque skip their background, so a partly transparent colour is
        // filled here by hand. Fully transparent or fully opaque colours take the normal path.
        if( !isOpaque() && getBackground().getAlpha() > 0 && getBackground().getAlpha() < 255 )
        {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }

    protected class StatusMessage {

        Icon icon;
        String text;
        int holdTime;
        StatusMessage nextMessage;

        public StatusMessage(Icon icon, String text, int holdTime) {
            this.icon = icon;
            this.text = text;
            this.holdTime = holdTime;
        }

        /**
         * Appends one message to another, recursively searching if necessary.
         */
        public void append(StatusMessage m) {
            // Walks to the tail so messages keep the order they were set in; the cost grows with
            // the queue length.
            if (nextMessage == null)
                nextMessage = m;
            else
                nextMessage.append(m);
        }

        /**
         * Sets the icon, label text & tooltip, then schedules the 'next' Runnable to be called
         * after 'holdTime' ms. A hold time of zero or less leaves this message showing and
         * moves straight on to the next message, if any.
         *
         */
        public void display() {
            setIcon(this.icon);
            setText(this.text);
            setToolTipText(this.text);
            if (holdTime > 0)
                com.garvozo.ignition.client.util.EDTUtil.invokeLater(next, holdTime);
            else
                next.run();
        }

        /**
         * Kicks over to the next status message, or null if there isn't one.
         */
        private Runnable next = new Runnable() {
            public void run() {
                // Advancing the head before display() means a message with holdTime 0 can reset it
                // to null again.
                message = nextMessage;
                if (message != null) {
                    message.display();
                }
            }
        };

    }

}
