/*
 * A styled document that records the time of its last content change. Each successful insert,
 * removal or replacement refreshes the timestamp after the change, unless recording has been
 * switched off with setTimestampActive. The starting value is the creation time.
 */
package com.garvozo.ignition.designer.gui.attributetextpane;

import com.garvozo.ignition.common.util.LoggerEx;

import java.time.LocalDateTime;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

public class AttributeTextPaneStyledDocument extends DefaultStyledDocument {
    private final LoggerEx logger = LoggerEx.newBuilder().build(AttributeTextPaneStyledDocument.class);
    private LocalDateTime lastModifiedTime;
    private boolean timestampActive = true;

    public AttributeTextPaneStyledDocument() {
        this.lastModifiedTime = LocalDateTime.now();
    }

    public LocalDateTime getLastModifiedTime() {
        return lastModifiedTime;
    }

    private void updateTimestamp() {
        // While recording is off the previous time stays, so callers can make changes that do not
        // count as edits.
        if (!timestampActive) return;

        this.lastModifiedTime = LocalDateTime.now();
        logger.debugf("Last modified time: %s", lastModifiedTime);
    }

    public void setTimestampActive(boolean isActive) {
        this.timestampActive = isActive;
    }

    @Override
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
        super.insertString(offset, text, attributes);
        // The time is refreshed only after super returns, so a change that throws
        // BadLocationException leaves it untouched.
        updateTimestamp();
    }

    @Override
    public void remove(int offset, int length) throws BadLocationException {
        super.remove(offset, length);
        updateTimestamp();
    }

    @Override
    public void replace(int offset, int length, String text, AttributeSet attributes) throws BadLocationException {
        super.replace(offset, length, text, attributes);
        updateTimestamp();
    }
}
