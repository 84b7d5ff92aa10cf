// Stand-in for the engine's callback marker: an application-supplied handler of engine requests.
package com.teamdev.jxbrowser.callback;

/**
 * A handler that the engine asks when it needs a decision.
 */
public interface Callback {
}
