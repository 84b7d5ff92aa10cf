// Stand-in for the engine's description of a display (screen).
package com.teamdev.jxbrowser.os;

public interface Display {
}
