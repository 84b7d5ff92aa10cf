// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.sessionjdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordMeta;
import fenmevik.utils.SException;

/**
 * What differs between databases: column types in DDL, row locking and key sequences.
 * One driver may serve several sessions; {@link #getSession()} is the session using it in the
 * current thread.
 */
public class SDriver {
    private final ThreadLocal<SSessionJdbc> activeSession = new ThreadLocal<>();

    protected String driverName() {
        return "Generic";
    }

    /** Whether queries may take row locks with SELECT ... FOR UPDATE. */
    public boolean supportsLocking() {
        return true;
    }

    /** Whether {@link #generateKeySequence} can be used. */
    public boolean supportsKeySequences() {
        return false;
    }

    /** The session that called into this driver in the current thread, else the thread's session. */
    public SSessionJdbc getSession() {
        SSessionJdbc session = activeSession.get();
        return session != null ? session : SSessionJdbc.getThreadLocalSession();
    }

    /** The next value of the key field's sequence (its generator's name). */
    protected long generateKeySequence(SRecordMeta<?> meta, SFieldScalar keyField) {
        throw new SException.Error(driverName() + " cannot generate keys for " + keyField);
    }

    /** The column type (and DEFAULT clause, if a default is given) of a field in CREATE TABLE. */
    protected String columnTypeSQL(SFieldScalar field, String defalt) {
        String type = field.sqlDataTypeOverride != null ? field.sqlDataTypeOverride : field.defaultSqlDataType();
        return defalt == null ? type : type + " DEFAULT " + defalt;
    }

    /** CREATE TABLE for the meta: its columns, NOT NULL for keys and mandatory fields, and the primary key. */
    public String createTableSQL(SRecordMeta<?> meta) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(quote(meta.getTableName())).append(" (");
        List<String> keys = new ArrayList<>();
        boolean first = true;
        for (SFieldMeta field : meta.getFieldMetas()) {
            if (field instanceof SFieldScalar scalar) {
                sb.append(first ? "" : ", ").append(quote(scalar.getColumnName())).append(' ')
                        .append(columnTypeSQL(scalar, null));
                if (scalar.isPrimary() || scalar.isMandatory()) {
                    sb.append(" NOT NULL");
                }
                if (scalar.isPrimary()) {
                    keys.add(quote(scalar.getColumnName()));
                }
                first = false;
            }
        }
        if (!keys.isEmpty()) {
            sb.append(", PRIMARY KEY (").append(String.join(", ", keys)).append(')');
        }
        return sb.append(')').toString();
    }

    long generateKey(SSessionJdbc session, SRecordMeta<?> meta, SFieldScalar keyField) {
        SSessionJdbc previous = activeSession.get();
        activeSession.set(session);
        try {
            return generateKeySequence(meta, keyField);
        } finally {
            if (previous == null) {
                activeSession.remove();
            } else {
                activeSession.set(previous);
            }
        }
    }

    static String quote(String name) {
        return '"' + name.toUpperCase(Locale.ENGLISH).replace("\"", "\"\"") + '"';
    }

    @Override
    public String toString() {
        return "[SDriver " + driverName() + "]";
    }
}
