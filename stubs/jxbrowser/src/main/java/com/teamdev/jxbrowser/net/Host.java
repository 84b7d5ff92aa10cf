// Stand-in for the engine's network host name.
package com.teamdev.jxbrowser.net;

public interface Host {

    String value();
}
