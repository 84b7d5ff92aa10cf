/*
 * Logs connection messages at debug level, indented, after the session string.
 */
package fenmevik.utils;

public class SormLog extends SLogSlf4j
{
    public void connections(String msg)
    {
        super.log.debug("  -{}", sessionToString() + msg);
    }
}
