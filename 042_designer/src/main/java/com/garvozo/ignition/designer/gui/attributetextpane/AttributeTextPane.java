/*
 * A text pane whose styled content can be set and read as AttributedText, a string plus attribute
 * spans. Its text runs are drawn by views that call the registered painters after normal painting.
 * The document records when its content last changed. Programmatic updates switch that recording
 * off and flag themselves through isProgrammaticSetText, so document listeners can tell them apart
 * from user edits.
 */
package com.garvozo.ignition.designer.gui.attributetextpane;

import com.garvozo.ignition.designer.mvvm.binders.swing.AttributeSpan;
import com.garvozo.ignition.designer.mvvm.binders.swing.AttributedText;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class AttributeTextPane extends JTextPane {

    /**
     * The view factory and every content view share this list by reference, so painters added
     * after construction take effect at the next repaint.
     */
    private final ArrayList<AttributeTextPanePainter> painters = new ArrayList<>();
    /**
     * Holds the incoming value only while setAttributedText runs, so getAttributedText returns it
     * instead of scanning a half-updated document.
     */
    private AttributedText attributedText;
    private boolean isProgrammaticSetText;
    private LocalDateTime lastProgrammaticModifiedTime;
    private final AttributeTextPaneStyledDocument styledDocument;

    public AttributeTextPane() {
        final var viewFactory = createViewFactory(painters);
        this.setEditorKit(new StyledEditorKit() {
            @Override
            public ViewFactory getViewFactory() {
                return viewFactory;
            }
        });
        this.styledDocument = new AttributeTextPaneStyledDocument(); // updates lastModifiedTime
        this.setDocument(styledDocument);
    }

    @Override
    public void setStyledDocument(StyledDocument doc) {
        super.setStyledDocument(doc);
        if (!(doc instanceof AttributeTextPaneStyledDocument)) {
            // Any other document type is rejected with IllegalArgumentException.
            throw new IllegalArgumentException("AttributeTextPane only support AttributeTextPaneStyledDocument");
        }
    }

    public void setAttributedText(final AttributedText text) {
        attributedText = text;
        isProgrammaticSetText = true;
        if (text == null) {
            this.setText(null);
            attributedText = null;
            isProgrammaticSetText = false;
            return;
        }

        lastProgrammaticModifiedTime = getLastModifiedTime(); // cache in LocalDateTime then reset after we update

        // The text is replaced only when it differs, which leaves an unchanged document's content
        // alone; the attributes are reapplied either way.
        if (!getText().equals(text.text())) {
            this.setText(text.text());
        }
        // Sets the document's end-of-line property to the platform separator, which editor kits
        // use when writing the text out.
        this.getDocument().putProperty("__EndOfLine__", System.lineSeparator());

        applyAttributes(this, text);
        attributedText = null;
        isProgrammaticSetText = false;
    }

    public boolean isProgrammaticSetText() {
        return isProgrammaticSetText;
    }


    public AttributedText getAttributedText() {
        if (attributedText != null) {
            return attributedText;
        }

        final StyledDocument doc = this.getStyledDocument();

        final List<AttributeSpan> attributeSpans = new ArrayList<>();
        // Groups consecutive characters with equal attribute sets into one span and drops runs
        // that have no attributes; for "abcd" with only b and c bold, the result is one span with
        // start 1 and length 2.
        for (int currentIndex = 0; currentIndex < doc.getLength(); currentIndex++) {
            var attributes = doc.getCharacterElement(currentIndex).getAttributes();

            var start = currentIndex;
            var length = 1;

            while (currentIndex + 1 < doc.getLength() && doc.getCharacterElement(currentIndex + 1).getAttributes().equals(attributes)) {
                length++;
                currentIndex++;
            }

            if (attributes.getAttributeCount() > 0) {
                attributeSpans.add(new AttributeSpan(attributes.copyAttributes(), start, length));
            }
        }

        return new AttributedText(this.getText(), attributeSpans);
    }

    @Override
    public void setText(String t) {
        // Recording is off during the replacement, so the document's last-modified time keeps its
        // earlier value, and that value is then stored as the programmatic time that
        // LineAttributeApplier compares against.
        deactivateTimestamp();
        super.setText(t);
        activateTimestamp();
        lastProgrammaticModifiedTime = getLastModifiedTime();
    }

    private void activateTimestamp() {
        styledDocument.setTimestampActive(true);
    }

    private void deactivateTimestamp() {
        styledDocument.setTimestampActive(false);
    }

    public LocalDateTime getLastModifiedTime() {
        return this.styledDocument.getLastModifiedTime();
    }


    public LocalDateTime getLastProgrammaticModifiedTime() {
        return lastProgrammaticModifiedTime;
    }

    private static void applyAttributes(final AttributeTextPane component, AttributedText value) {
        final StyledDocument doc = component.getStyledDocument();

        // clear existing attributes before applying the spans
        doc.setCharacterAttributes(0, doc.getLength(), SimpleAttributeSet.EMPTY, true);

        final List<AttributeSpan> attributes = value.attributes();
        // Each span replaces the attributes in its range, so where spans overlap the later one
        // wins.
        for (AttributeSpan span : attributes) {
            var length = span.length();

            doc.setCharacterAttributes(span.start(), length, span.set(), true);
        }
    }

    public void addPainter(AttributeTextPanePainter painter) {
        painters.add(painter);
    }

    private ViewFactory createViewFactory(List<AttributeTextPanePainter> painters) {
        return element -> {
            String kind = element.getName();
            // Only text runs, the "content" elements, get painter-aware views; the other standard
            // element kinds use the usual Swing views.
            if ("content".equals(kind)) {
                return new AttributeTextPaneLabelView(element, painters);
            } else if ("paragraph".equals(kind)) {
                return new ParagraphView(element);
            } else if ("section".equals(kind)) {
                return new BoxView(element, View.Y_AXIS);
            } else if ("component".equals(kind)) {
                return new ComponentView(element);
            } else if ("icon".equals(kind)) {
                return new IconView(element);
            } else {
                // default to text display
                return new LabelView(element);
            }
        };
    }
}
