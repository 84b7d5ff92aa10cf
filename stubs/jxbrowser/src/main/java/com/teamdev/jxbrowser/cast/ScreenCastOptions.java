// Stand-in for the engine's options of casting a screen.
package com.teamdev.jxbrowser.cast;

public interface ScreenCastOptions {
}
