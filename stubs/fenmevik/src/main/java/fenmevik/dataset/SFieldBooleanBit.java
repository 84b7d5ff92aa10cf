// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.sql.Types;

/** A true/false field stored in a boolean (bit) column. */
public class SFieldBooleanBit extends SFieldBoolean {

    public SFieldBooleanBit(SRecordMeta<?> meta, String columnName, SFieldFlags... flags) {
        super(meta, columnName, flags);
    }

    @Override
    public String defaultSqlDataType() {
        return "BOOLEAN";
    }

    @Override
    public int javaSqlType() {
        return Types.BOOLEAN;
    }
}
