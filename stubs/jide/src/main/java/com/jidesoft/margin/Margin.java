// Stand-in for com.jidesoft.margin.Margin (JIDE, commercial, no registry serves it): a component in the margin beside rows of text.
package com.jidesoft.margin;

/**
 * A component that stands in a {@link MarginArea}, beside the rows it describes.
 */
public interface Margin {
}
