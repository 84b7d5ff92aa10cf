// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.sql.ResultSet;
import java.sql.Types;

/** A double precision floating point field. */
public class SFieldDouble extends SFieldNumber {

    public SFieldDouble(SRecordMeta<?> meta, String columnName, SFieldFlags... flags) {
        super(meta, columnName, flags);
    }

    @Override
    public String defaultSqlDataType() {
        return "DOUBLE";
    }

    @Override
    public int javaSqlType() {
        return Types.DOUBLE;
    }

    @Override
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
        double v = rs.getDouble(sqlIndex);
        return rs.wasNull() ? null : v;
    }

    @Override
    Object fromNumber(Number n) {
        return n.doubleValue();
    }

    @Override
    Object fromString(String s) {
        return Double.valueOf(s);
    }
}
