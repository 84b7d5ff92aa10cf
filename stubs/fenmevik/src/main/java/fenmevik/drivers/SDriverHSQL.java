// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.drivers;

import java.sql.ResultSet;
import java.sql.Statement;

import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordMeta;
import fenmevik.sessionjdbc.SDriver;
import fenmevik.sessionjdbc.SGenerator;
import fenmevik.utils.SException;

/** Driver for HSQLDB: key sequences are HSQLDB sequences named by the key field's generator. */
public class SDriverHSQL extends SDriver {

    @Override
    protected String driverName() {
        return "HSQL";
    }

    /** HSQLDB takes no row locks on SELECT. */
    @Override
    public boolean supportsLocking() {
        return false;
    }

    @Override
    public boolean supportsKeySequences() {
        return true;
    }

    @Override
    protected long generateKeySequence(SRecordMeta<?> meta, SFieldScalar keyField) {
        String name = ((SGenerator) keyField.getTheGenerator()).getName();
        if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new SException.Error("Not a sequence name: " + name);
        }
        try (Statement s = getSession().getJdbcConnection().createStatement();
             ResultSet rs = s.executeQuery("CALL NEXT VALUE FOR " + name)) {
            rs.next();
            return rs.getLong(1);
        } catch (Exception e) {
            throw new SException.Jdbc("Next value of sequence " + name + " failed", e);
        }
    }
}
