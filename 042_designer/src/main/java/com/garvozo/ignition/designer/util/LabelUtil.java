package com.garvozo.ignition.designer.util;

import java.awt.FontMetrics;

/**
 * A utility class for formatting Strings for display in JLabels.
 */
public class LabelUtil {

    private static final String ELLIPSIS = "...";

    private LabelUtil() {
    }

    /**
     * Collapse text from the front, with ellipsis. For example, "to_be_collapsed" -> "...collapsed".
     *
     * @param text           the text to transform.
     * @param metrics        the FontMetrics of the label on which the text will be rendered.
     * @param availableWidth the maximum available width for the rendering of the text.
     * @return the collapsed text, if width exceeded. Otherwise, the original text unchanged.
     */
    public static String collapseFront(String text, FontMetrics metrics, int availableWidth) {
        return clipText(text, metrics, availableWidth, Position.FRONT);
    }

    /**
     * Collapse the text from the middle, with ellipsis. For example, "to_be_collapsed" -> "to_...apsed".
     *
     * @param text           the text to transform.
     * @param metrics        the FontMetrics of the label on which the text will be rendered.
     * @param availableWidth the maximum available width for the rendering of the text.
     * @return the collapsed text, if width exceeded. Otherwise, the original text unchanged.
     */
    public static String collapseMiddle(String text, FontMetrics metrics, int availableWidth) {
        return clipText(text, metrics, availableWidth, Position.MIDDLE);
    }

    /**
     * Collapse the text from the end, with ellipsis. For example, "to_be_collapsed" -> "to_be_c...".
     *
     * @param text           the text to transform.
     * @param metrics        the FontMetrics of the label on which the text will be rendered.
     * @param availableWidth the maximum available width for the rendering of the text.
     * @return the collapsed text, if width exceeded. Otherwise, the original text unchanged.
     */
    public static String collapseEnd(String text, FontMetrics metrics, int availableWidth) {
        return clipText(text, metrics, availableWidth, Position.END);
    }

    /**
     * Text is returned unchanged when metrics are null, the width is zero or negative, or the text
     * already fits.
     */
    private static String clipText(String text, FontMetrics metrics, int availableWidth, Position from) {
        String clipped = text;

        // check if the passed in FontMetrics are valid and the text width is larger than the available width specified
        if (metrics != null && availableWidth > 0 && metrics.stringWidth(text) > availableWidth) {
            // account for ellipsis so there's no issues when trying to render the string
            availableWidth -= metrics.stringWidth(ELLIPSIS);
            // no room to render any text other than the ellipsis so return it now
            if (availableWidth <= 0) {
                return ELLIPSIS;
            }

            switch (from) {
                // both FRONT and END are more efficient using StringBuilder
                case FRONT:
                case END: {
                    StringBuilder modified = new StringBuilder(text);
                    // determine at which side of the string we'll apply the ellipsis
                    boolean fromFront = Position.FRONT.equals(from);
                    // while there's still some text left
                    while (!modified.isEmpty() &&
                            // and the text still exceeds the width left over after the ellipsis
                            metrics.stringWidth(modified.toString()) > availableWidth) {
                        // remove the last/first character, depending on the direction of the clipping
                        modified.deleteCharAt(fromFront ? 0 : modified.length() - 1);
                    }
                    // if we're clipping from the front, insert the ellipsis in front, otherwise at the end
                    clipped = fromFront ? modified.insert(0, ELLIPSIS).toString() : modified.append(ELLIPSIS).toString();
                    break;
                }
                default: {
                    // determine the center index of the text
                    int centerStart = text.length() / 2;
                    // the removed range starts out empty, spanning from centerStart to centerEnd
                    int centerEnd = centerStart;

                    // determine which way we're going to delete, we start by removing the next char, so right
                    boolean removeNext = true;
                    // use a string for modification since trying to work with a StringBuilder
                    // and determining indices would be a nightmare
                    String modified = text;
                    while (!modified.isEmpty() && metrics.stringWidth(modified) > availableWidth) {
                        if (removeNext) {
                            // when removing to the right, we increase the end index, while keeping the start index unchanged
                            centerEnd = Math.min(text.length(), ++centerEnd);
                        } else {
                            // when removing from the left, we decrease the start index, while keeping the end index unchanged
                            centerStart = Math.max(centerStart - 1, 0);
                        }
                        // update the string we're trying to render, removing character(s) from the indices we've calculated
                        modified = text.substring(0, centerStart) + text.substring(centerEnd);
                        // invert to remove next character on opposite side, this alternates between left & right
                        removeNext = !removeNext;
                    }
                    // concat the string and the ellipsis to return
                    clipped = text.substring(0, centerStart) + ELLIPSIS + text.substring(centerEnd);
                    break;
                }
            }
        }
        return clipped;
    }

    /**
     * Inner enum for specifying the position from which to perform the text clipping.
     */
    private enum Position {
        FRONT,
        MIDDLE,
        END;
    }
}
