// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.sessionjdbc;

import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordMeta;
import fenmevik.utils.SException;

/** Hands out new values for a generated key field from a named database sequence. */
public class SGenerator {
    private final SFieldScalar field;
    private final String name;

    public SGenerator(SFieldScalar field, String name) {
        this.field = field;
        this.name = name;
    }

    /** The sequence's name. */
    public String getName() {
        return name;
    }

    /** The next value of the sequence, drawn through the session's driver and connection. */
    public Object generateKey(SSessionJdbc session, SRecordMeta<?> meta) {
        SDriver driver = session.getDriver();
        if (!driver.supportsKeySequences()) {
            throw new SException.Error(driver.driverName() + " has no key sequences, needed for " + field);
        }
        return driver.generateKey(session, meta, field);
    }

    @Override
    public String toString() {
        return "[SGenerator " + name + " for " + field + "]";
    }
}
