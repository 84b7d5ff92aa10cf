// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs through SLF4J under the logger name "fenmevik". */
public class SLogSlf4j extends SLog {
    protected final Logger log = LoggerFactory.getLogger("fenmevik");

    @Override
    public void connections(String msg) {
        log.debug("{}{}", sessionToString(), msg);
    }

    @Override
    public void queries(String msg) {
        log.trace("{}{}", sessionToString(), msg);
    }

    @Override
    public void warn(String msg) {
        log.warn("{}{}", sessionToString(), msg);
    }
}
