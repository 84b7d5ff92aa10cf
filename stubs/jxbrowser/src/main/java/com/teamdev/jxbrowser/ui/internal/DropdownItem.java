// Stand-in for the engine's item of a page's drop-down list.
package com.teamdev.jxbrowser.ui.internal;

/**
 * An option or option group of a drop-down list.
 */
public interface DropdownItem {

    String label();

    boolean isOptgroup();

    boolean isEnabled();

    boolean isChecked();
}
