// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

/** Base of the numeric fields: values given as other numbers or as text are converted. */
abstract class SFieldNumber extends SFieldScalar {

    SFieldNumber(SRecordMeta<?> meta, String columnName, SFieldFlags... flags) {
        super(meta, columnName, flags);
    }

    abstract Object fromNumber(Number n);

    abstract Object fromString(String s);

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        if (raw == null) {
            return null;
        }
        if (raw instanceof Number n) {
            return fromNumber(n);
        }
        if (raw instanceof Boolean b) {
            return fromNumber(b ? 1 : 0);
        }
        String s = raw.toString().trim();
        return s.isEmpty() ? null : fromString(s);
    }
}
