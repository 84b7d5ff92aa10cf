// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fenmevik.utils.SLog;

/** SQL text for records: identifiers are quoted in upper case, values are always parameters. */
final class SSql {
    private SSql() {
    }

    static String quote(String name) {
        return '"' + name.toUpperCase(Locale.ENGLISH).replace("\"", "\"\"") + '"';
    }

    static String column(SFieldScalar field) {
        return quote(field.getColumnName());
    }

    static String table(SRecordMeta<?> meta) {
        return quote(meta.getTableName());
    }

    /** The columns a query in the given mode reads; key columns always come first. */
    static List<SFieldScalar> selected(SRecordMeta<?> meta, SSelectMode mode) {
        List<SFieldScalar> result = new ArrayList<>(List.of(meta.keyFields()));
        for (SFieldScalar field : meta.getAllScalarFields()) {
            if (!field.isPrimary()
                    && (mode == SSelectMode.SALL || !field.getFlags().contains(SFieldFlags.SUNQUERIED))) {
                result.add(field);
            }
        }
        return result;
    }

    static String columnList(List<SFieldScalar> fields) {
        StringBuilder sb = new StringBuilder();
        for (SFieldScalar field : fields) {
            sb.append(sb.length() == 0 ? "" : ", ").append(column(field));
        }
        return sb.toString();
    }

    /** "a = ? AND b = ?" for the given fields. */
    static String whereEquals(List<SFieldScalar> fields) {
        StringBuilder sb = new StringBuilder();
        for (SFieldScalar field : fields) {
            sb.append(sb.length() == 0 ? "" : " AND ").append(column(field)).append(" = ?");
        }
        return sb.toString();
    }

    /** The columns the query reads. */
    static List<SFieldScalar> selected(SQuery<?> query) {
        if (query.selectedFields == null) {
            return selected(query.meta, query.selectMode);
        }
        List<SFieldScalar> result = new ArrayList<>(List.of(query.meta.keyFields()));
        for (SFieldScalar field : query.selectedFields) {
            if (!result.contains(field)) {
                result.add(field);
            }
        }
        return result;
    }

    static String select(SQuery<?> query) {
        StringBuilder sb = new StringBuilder("SELECT ")
                .append(columnList(selected(query)))
                .append(" FROM ").append(table(query.meta));
        if (!query.conditions.isEmpty()) {
            sb.append(" WHERE ").append(String.join(" AND ", query.conditions));
        }
        if (!query.ordering.isEmpty()) {
            sb.append(" ORDER BY ").append(String.join(", ", query.ordering));
        }
        return sb.toString();
    }

    /** Prepares the statement and binds the values in order; nulls are bound with their field's SQL type. */
    static PreparedStatement prepare(Connection con, String sql, List<?> values, List<SFieldScalar> types)
            throws SQLException {
        SLog.slog().queries(sql + " " + values);
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < values.size(); i++) {
                Object v = values.get(i);
                if (v == null) {
                    SFieldScalar type = types == null ? null : types.get(i);
                    ps.setNull(i + 1, type == null ? java.sql.Types.NULL : type.javaSqlType());
                } else if (v instanceof byte[] bytes) {
                    ps.setBytes(i + 1, bytes);
                } else {
                    ps.setObject(i + 1, v);
                }
            }
            return ps;
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
    }
}
