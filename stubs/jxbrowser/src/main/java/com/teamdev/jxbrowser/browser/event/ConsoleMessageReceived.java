// Stand-in for the engine's "page wrote to the JavaScript console" event.
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.js.ConsoleMessage;

/**
 * The page wrote a message to the JavaScript console.
 */
public interface ConsoleMessageReceived extends BrowserEvent {
    ConsoleMessage consoleMessage();
}
