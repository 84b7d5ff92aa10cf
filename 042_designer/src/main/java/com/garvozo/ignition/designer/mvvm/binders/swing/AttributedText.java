package com.garvozo.ignition.designer.mvvm.binders.swing;

import java.time.LocalDateTime;
import java.util.List;

import org.jspecify.annotations.Nullable;

/// Represents a structured text object with both text content and associated attributes.
/// This class allows the storage of text along with a list of attribute spans, where each span represents
/// a specific range of text and its associated styling or formatting attributes.
///
/// @param text       the textual content
/// @param attributes the list of attribute spans for the text
/// @param timestamp  the time of the text update
public record AttributedText(String text, List<AttributeSpan> attributes, @Nullable LocalDateTime timestamp) {
    /**
     * Shared empty value with no timestamp, so it never takes the staleness check in the pane
     * binder. The field is public and not final, so it can be reassigned.
     */
    public static AttributedText EMPTY = new AttributedText("", List.of(), null);

    /// Constructor without timestamp
    ///
    /// @param text       the textual content
    /// @param attributes the list of attribute spans for the text
    public AttributedText(String text, List<AttributeSpan> attributes) {
        // A null timestamp means the value is always applied and never treated as out of date.
        this(text, attributes, null);
    }
}
