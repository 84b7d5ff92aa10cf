// Stand-in for the engine's installed browser extension.
package com.teamdev.jxbrowser.extensions;

public interface Extension {

    String id();
}
