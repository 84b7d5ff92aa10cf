package com.garvozo.ignition.designer.mvvm.binders.swing;

import javax.swing.text.AttributeSet;

/// Represents a span of text with associated attributes.
///
/// This class is used to define a specific range in a text where certain attributes are applied.
///
/// @param set The set of attributes applied to the span.
/// @param start The starting index of the span within the text.
/// @param length The length of the text span.
public record AttributeSpan(AttributeSet set, int start, int length) {
}
