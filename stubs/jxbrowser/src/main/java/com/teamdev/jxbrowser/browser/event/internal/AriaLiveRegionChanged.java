// Stand-in for the engine's "ARIA live region changed" accessibility event.
package com.teamdev.jxbrowser.browser.event.internal;

import com.teamdev.jxbrowser.browser.event.BrowserEvent;

/**
 * An ARIA live region of the page changed; screen readers announce its text.
 */
public interface AriaLiveRegionChanged extends BrowserEvent {
    String text();
}
