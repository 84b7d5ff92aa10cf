// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.util.Locale;

/** A true/false field; subclasses decide how it is stored. */
public abstract class SFieldBoolean extends SFieldScalar {

    protected SFieldBoolean(SRecordMeta<?> meta, String columnName, SFieldFlags... flags) {
        super(meta, columnName, flags);
    }

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        if (raw == null || raw instanceof Boolean) {
            return raw;
        }
        if (raw instanceof Number n) {
            return n.doubleValue() != 0;
        }
        String s = raw.toString().trim().toLowerCase(Locale.ROOT);
        return s.equals("true") || s.equals("t") || s.equals("y") || s.equals("yes") || s.equals("1");
    }
}
