// Stand-in for the public enum EventPhase of the JxBrowser engine; its constants are those the
// engine's protocol enum (EventPhase.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.dom.event;

public enum EventPhase {
    CAPTURING_PHASE,
    AT_TARGET,
    BUBBLING_PHASE
}
