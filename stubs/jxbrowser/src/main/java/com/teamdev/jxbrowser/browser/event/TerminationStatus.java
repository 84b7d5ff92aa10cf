// Stand-in for the public enum TerminationStatus of the JxBrowser engine; its constants are those the
// engine's protocol enum (TerminationStatus.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.browser.event;

public enum TerminationStatus {
    NORMAL_TERMINATION,
    ABNORMAL_TERMINATION,
    PROCESS_WAS_KILLED,
    PROCESS_CRASHED,
    STILL_RUNNING,
    LAUNCH_FAILED,
    OOM
}
