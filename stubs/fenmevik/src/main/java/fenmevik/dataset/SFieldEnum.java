// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.sql.ResultSet;
import java.sql.Types;

/** An enum field, stored as the constant's name. */
public class SFieldEnum<T extends Enum<T>> extends SFieldScalar {
    private final Class<T> enumType;

    public SFieldEnum(SRecordMeta<?> meta, String columnName, Class<T> enumType, SFieldFlags... flags) {
        super(meta, columnName, flags);
        this.enumType = enumType;
    }

    public Class<T> getEnumClass() {
        return enumType;
    }

    @Override
    public String defaultSqlDataType() {
        return "VARCHAR(255)";
    }

    @Override
    public int javaSqlType() {
        return Types.VARCHAR;
    }

    @Override
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
        return convertToDataSetFieldType(rs.getString(sqlIndex));
    }

    @Override
    public Object writeFieldValue(Object value) {
        return value == null ? null : ((Enum<?>) value).name();
    }

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        if (raw == null || enumType.isInstance(raw)) {
            return raw;
        }
        return Enum.valueOf(enumType, raw.toString());
    }
}
