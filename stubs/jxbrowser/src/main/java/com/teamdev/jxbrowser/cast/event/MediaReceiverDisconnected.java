// Stand-in for the engine's event of a media receiver that has disconnected.
package com.teamdev.jxbrowser.cast.event;

public interface MediaReceiverDisconnected {
}
