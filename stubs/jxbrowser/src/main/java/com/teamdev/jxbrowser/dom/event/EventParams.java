// Stand-in for the engine's parameters of a DOM event created from Java.
package com.teamdev.jxbrowser.dom.event;

public interface EventParams {
}
