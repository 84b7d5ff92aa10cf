// Stand-in for the engine's presentation request: a web page's request to cast its content.
package com.teamdev.jxbrowser.cast;

public interface PresentationRequest extends MediaSource {
}
