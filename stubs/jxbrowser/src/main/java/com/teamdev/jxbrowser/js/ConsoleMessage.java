// Stand-in for the engine's JavaScript console message (made by the protocol's ConsoleMessage).
package com.teamdev.jxbrowser.js;

/**
 * A message a page wrote to the JavaScript console.
 */
public interface ConsoleMessage {

    ConsoleMessageLevel level();

    String message();
}
