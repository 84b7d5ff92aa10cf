package com.garvozo.ignition.designer.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * Utility class for {@link StyledDocument}s
 */
public final class StyledDocumentUtilities {

    private StyledDocumentUtilities() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }


    /**
     * Functional equivalent to {@link javax.swing.text.Utilities#getRowStart(JTextComponent, int)}
     *  and {@link javax.swing.text.Utilities#getRowEnd(JTextComponent, int)} that works on a per-attribute basis.<br><br>
     *
     * This method finds the bounding caret position of the {@link Document} around the caret position {@code offset}
     * where all {@link Element}s along the bounds within the row described by the caret position
     * share the same attribute.
     *
     * @param document The {@link StyledDocument}
     * @param offset The caret position to search around
     * @param attributeId the identifier of the {@link AttributeSet} that is to be checked in the {@link Element}s
     * @param attributeValue the value of the {@link AttributeSet} who's position is to be located
     * @param isForward whether this method returns the upper-bound or the lower-bound
     *                  of where the attribute {@code attributeValue} is found
     * @return the caret position of found bounds of the attribute or {@code offset} if there is no given attribute
     * around caret position {@code offset} within this row. If {@code isForward}, then the bound is the upper bound.
     * Otherwise, the bound is the lower bound of the found bounds.
     *
     * @see Document
     * @see Element
     * @see AttributeSet
     * @see javax.swing.text.Utilities#getRowStart(JTextComponent, int)
     * @see javax.swing.text.Utilities#getRowEnd(JTextComponent, int)
     */
    public static int findAttributeBoundary(StyledDocument document, int offset, Object attributeId, Object attributeValue, boolean isForward) {
        Element rootElement = document.getDefaultRootElement();
        // The element found here is the paragraph, or row, holding the offset; its bounds limit
        // both searches.
        Element element = rootElement.getElement(rootElement.getElementIndex(offset));

        final int lineStart = element.getStartOffset(), lineEnd = element.getEndOffset();

        if (isForward) { // search forwards
            int result = offset;
            // Jumps a whole character run at a time, since every character in a run shares its
            // attributes.
            for (int i = offset; i < lineEnd; i = element.getEndOffset()) { // increment along line
                element = document.getCharacterElement(i);
                AttributeSet elementAttributes = element.getAttributes();

                // The value is compared with equals on attributeValue, so a null attributeValue
                // throws here.
                if (!attributeValue.equals(elementAttributes.getAttribute(attributeId))) {
                    break; // break immediately upon finding non-matching attribute
                }
                // The result is the end offset of the last matching run, which is the end of the
                // matching range.
                result = element.getEndOffset();
            }

            return result;
        } else { // search backwards
            int i;
            // Looks at the character just before i, so the returned offset is the start of the
            // matching range and never goes below the row start.
            for (i = offset; i > lineStart; i = element.getStartOffset()) { // decrement along line
                element = document.getCharacterElement(i - 1);
                AttributeSet elementAttributes = element.getAttributes();

                if (!attributeValue.equals(elementAttributes.getAttribute(attributeId))) {
                    break; // break immediately upon finding non-matching attribute
                }
            }

            return i;
        }
    }


    /**
     * Returns a list of {@link Element}s in the target {@link Document} that has
     * an {@link AttributeSet} associated with {@code attributeId}
     *
     * @param document the {@link Document} to search in.
     * @param attributeId the identifier of the {@link AttributeSet} in the elements to search for.
     * @return a List of the elements with the attributes assigned to {@code attributeId}
     */
    public static List<Element> findElementsWithAttributes(StyledDocument document, Object attributeId) {
        List<Element> foundElements = new ArrayList<>();
        // Advances by whole character runs, so each run is visited and added at most once.
        for (int pos = 0, docLen = document.getLength(); pos < docLen; pos = document.getCharacterElement(pos).getEndOffset()) {
            Element element = document.getCharacterElement(pos);
            AttributeSet attributes = element.getAttributes();

            // Any non-null value for the key counts, whatever the value is.
            if (attributes.getAttribute(attributeId) != null) {
                foundElements.add(element);
            }
        }

        return foundElements;
    }
}
