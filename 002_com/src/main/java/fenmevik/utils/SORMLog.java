/*
 * Adds a debug-level connection log that puts the sessionToString() text in front of the message.
 */
package fenmevik.utils;

public class SORMLog extends SLogSlf4j {

	public void connections(String msg) 
	{
		super.log.debug("  -{}", sessionToString() + msg);
	}
}
