// Stand-in for the public enum Fit of the JxBrowser engine; its constants are those the
// engine's protocol enum (Fit.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.print;

public enum Fit {
    FIT_TO_PAGE,
    FIT_TO_PAPER
}
