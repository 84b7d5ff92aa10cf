// Stand-in for com.jidesoft.margin.AbstractRowMargin (JIDE, commercial, no registry serves it): a margin that paints something beside each row of a text.
package com.jidesoft.margin;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * A margin beside a text component: for every row (line) of the text in view it calls
 * {@link #paintLineMargin(Graphics, Rectangle, int)} with the row's bounds in the margin and its
 * index, counted from 0.
 */
public abstract class AbstractRowMargin extends JComponent implements Margin {

    private final JTextComponent text;

    protected AbstractRowMargin(JTextComponent text) {
        this.text = text;
        setFont(text.getFont());
        text.addPropertyChangeListener("font", e -> {
            setFont(text.getFont());
            revalidate();
        });
        text.addPropertyChangeListener("document", e -> listen());
        listen();
    }

    private void listen() {
        text.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    private void changed() {
        revalidate();
        repaint();
    }

    public JTextComponent getTextComponent() {
        return text;
    }

    /**
     * Paints the margin of one row.
     *
     * @param rect the row's bounds in this margin
     * @param line the row's index, from 0
     */
    public abstract void paintLineMargin(Graphics g, Rectangle rect, int line);

    /**
     * @return the width the margin needs
     */
    protected abstract int getPreferredMarginWidth();

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(getPreferredMarginWidth(), text.getPreferredSize().height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        if (clip == null) {
            clip = new Rectangle(0, 0, getWidth(), getHeight());
        }
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
        }
        Element root = text.getDocument().getDefaultRootElement();
        try {
            int first = root.getElementIndex(text.viewToModel2D(new java.awt.Point(0, clip.y)));
            int last = root.getElementIndex(text.viewToModel2D(new java.awt.Point(0, clip.y + clip.height)));
            for (int line = first; line <= last && line < root.getElementCount(); line++) {
                Rectangle2D r = text.modelToView2D(root.getElement(line).getStartOffset());
                if (r == null) {
                    continue;
                }
                Rectangle rowRect = new Rectangle(0, (int) r.getY(), getWidth(), (int) Math.ceil(r.getHeight()));
                paintLineMargin(g, rowRect, line);
            }
        } catch (BadLocationException e) {
            // the text changed while painting; the next paint catches up
        }
    }
}
