// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Date;

/** A date and time field; values are held as {@link Timestamp}. */
public class SFieldTimestamp extends SFieldScalar {

    public SFieldTimestamp(SRecordMeta<?> meta, String columnName, SFieldFlags... flags) {
        super(meta, columnName, flags);
    }

    @Override
    public String defaultSqlDataType() {
        return "TIMESTAMP";
    }

    @Override
    public int javaSqlType() {
        return Types.TIMESTAMP;
    }

    @Override
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
        return rs.getTimestamp(sqlIndex);
    }

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        if (raw == null || raw instanceof Timestamp) {
            return raw;
        }
        if (raw instanceof Date d) {
            return new Timestamp(d.getTime());
        }
        if (raw instanceof Instant i) {
            return Timestamp.from(i);
        }
        if (raw instanceof Number n) {
            return new Timestamp(n.longValue());
        }
        return Timestamp.valueOf(raw.toString().trim());
    }
}
