// Stand-in for the engine's event of a cast session that has stopped.
package com.teamdev.jxbrowser.cast.event;

public interface CastSessionStopped {
}
