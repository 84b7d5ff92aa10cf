package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.util.EDTUtil;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

/**
 * A simple JTextArea that remains at the top when its document changes.
 * Whenever text is added or removed, the enclosing scroll pane (if any)
 * is scrolled back to the top shortly afterwards.
 *
 */
public class StayAtTopTextArea extends javax.swing.JTextArea {

    /**
     * Call the JTextArea constructor that takes a Document object
     * and add a listener to the document that will make sure the
     * user isn't scrolled down when additional text is appended
     * to this document.
     *
     * @param doc - a document to associate with this text area
     * @param text - text for this area
     * @param rows - number of rows
     * @param columns - number of columns
     */
    public StayAtTopTextArea(Document doc, String text, int rows, int columns) {
        super(doc, text, rows, columns);
        // Every constructor ends with this call so each instance listens to its own document; a
        // shared document passed in gets one listener per area built on it.
        makeJTextAreaStayAtTop( this );
    }

    /**
     * Call the JTextArea constructor
     * and add a listener to the document that will make sure the
     * user isn't scrolled down when additional text is appended
     * to this document.
     *
     * @param doc - a document to associate with this text area
     */
    public StayAtTopTextArea(Document doc) {
        super(doc);
        makeJTextAreaStayAtTop( this );
    }

    /**
     * Call the JTextArea constructor
     * and add a listener to the document that will make sure the
     * user isn't scrolled down when additional text is appended
     * to this document.
     *
     * @param rows - number of rows
     * @param columns - number of columns
     */
    public StayAtTopTextArea(int rows, int columns) {
        super(rows, columns);
        makeJTextAreaStayAtTop( this );
    }

    /**
     * Call the JTextArea constructor
     * and add a listener to the document that will make sure the
     * user isn't scrolled down when additional text is appended
     * to this document.
     *
     * @param text - text for this area
     * @param rows - number of rows
     * @param columns - number of columns
     */
    public StayAtTopTextArea(String text, int rows, int columns) {
        super(text, rows, columns);
        makeJTextAreaStayAtTop( this );
    }

    /**
     * Call the JTextArea constructor
     * and add a listener to the document that will make sure the
     * user isn't scrolled down when additional text is appended
     * to this document.
     *
     * @param text - text for this area
     */
    public StayAtTopTextArea(String text) {
        super(text);
        makeJTextAreaStayAtTop( this );
    }

    /**
     * Call the JTextArea constructor
     * and add a listener to the document that will make sure the
     * user isn't scrolled down when additional text is appended
     * to this document.
     */
    public StayAtTopTextArea() {
        super();
        makeJTextAreaStayAtTop( this );
    }

    /**
     * For a given JTextArea, add a listenener to the text area's
     * document that will force the scrollbar to the top each time
     * the document changes.
     * @param area - A text area to force to the top of the visible text
     */
    public static void makeJTextAreaStayAtTop( final JTextArea area ) {
        // Only the document present now gets the listener; a document set later with setDocument
        // is not watched.
        area.getDocument().addDocumentListener( new CatchAllListener() {
            protected void onChange() {
                // The 50 ms delay lets the caret-driven scroll from the edit happen first, so the
                // reset to the top is not undone. For example, appending a line would scroll down,
                // and 50 ms later the bar goes back to 0.
                EDTUtil.invokeLater(new Runnable() {
                    public void run() {
                        // Looked up each time rather than cached, because the area may be added to
                        // a scroll pane or moved after construction. With no enclosing scroll pane
                        // nothing happens.
                        JScrollPane jsp = (JScrollPane) SwingUtilities.getAncestorOfClass( JScrollPane.class, area );

                        if ( jsp != null ) {
                            JScrollBar sb = jsp.getVerticalScrollBar();
                            if ( sb != null ) {
                                // Value 0 is the top of the bar's range, whatever the text length.
                                sb.setValue(0);
                            }
                        }
                    }
                }, 50);
            }
        });
    }

}
