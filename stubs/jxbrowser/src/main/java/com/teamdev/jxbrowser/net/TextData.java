// Stand-in for the engine's text data of a network request.
package com.teamdev.jxbrowser.net;

public interface TextData {
}
