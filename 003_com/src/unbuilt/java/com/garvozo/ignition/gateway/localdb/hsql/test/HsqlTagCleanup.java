/*
 * Removes duplicate tag rows from an HSQLDB settings database whose directory is given on the
 * command line. run loads the driver, runs the cleanup and then shuts the database down. The
 * cleanup first finds groups of tag rows sharing provider, name, path, owner and type. In each
 * group it keeps the highest id and collects the others, along with every row they own at any
 * depth. A second connection then deletes the collected ids, in batches, from the property,
 * alert-state, permission and tag tables.
 */
package com.garvozo.ignition.gateway.localdb.hsql.test;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public class HsqlTagCleanup {

    private final String dbUrl;
    private File outFile;
    
    protected HsqlTagCleanup(File inFile) {
        // The database is the file named "settings" inside the given directory; for example
        // "/data" yields jdbc:hsqldb:file:/data/settings on a system whose separator is "/".
        this.dbUrl = "jdbc:hsqldb:file:" + inFile.getPath() + File.separator + "settings";
    }

    public static void main(String[] args) {

        String dbPath = null;
        // With no argument the current directory is used.
        if (args.length < 1) {
            dbPath = "./";
        } else {
            dbPath = args[0];
        }
        if (dbPath == null) {
            System.exit(-2);
        }

        HsqlTagCleanup app = null;
        try {
            File inFile = new File(dbPath);

            app = new HsqlTagCleanup(inFile);
            app.run();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in setup or run ends the process with exit code -1.
            System.exit(-1);
        }
    }

    public void run() throws Exception {
        System.out.println("Using db file: " + dbUrl);
        loadDriver();
        runCleanup();
        // SHUTDOWN is sent on a fresh connection after the cleanup, so the file database is closed
        // and written out before the process ends.
        shutdown();
    }

    public void loadDriver() throws Exception {
        Class.forName("org.hsqldb.jdbcDriver").newInstance();
    }

    private Connection getConnection() throws Exception {
        return DriverManager.getConnection(dbUrl, "sa", "ignition");
    }

    private void shutdown() throws Exception {
        Connection con = getConnection();
        Statement stmt = con.createStatement();

        stmt.execute("SHUTDOWN");
        stmt.close();
        con.close();
    }

    protected void info(String msg) {
        System.out.println(msg);
    }

    protected void runCleanup() {
        System.out.println("Looking for duplicate tags...");
        long start = System.currentTimeMillis();

        Connection conn = null;
        // Each result row is one set of two or more identical tags, identified by the five grouped
        // columns.
        String selectDups = "select name,path, ownerid, providerid, tagtype " + 
         "from sqltag " +
         "group by providerid,name,path,ownerid,tagtype " +
         "having count(*)>1 " + 
         "order by ownerid desc";
    
        // Sorting ids in descending order puts the id to keep first.
        String selectIds = "select sqltag_id from sqltag where " +
         "name=? and " + 
         "path=? and " +
         "ownerid=? and " + 
         "providerid=? and " + 
         "tagtype=? " + 
         "order by sqltag_id desc";
        
        String selectChildIds = "select sqltag_id from sqltag where ownerid=?";
        Statement stmt = null;
        PreparedStatement idStmt = null;
        PreparedStatement subStmt = null;
        ResultSet rs = null;
        
        Set<Long> toDelete = new HashSet<Long>();
        try {
            conn = getConnection();
            stmt = conn.createStatement();
            idStmt = conn.prepareStatement(selectIds);
            subStmt = conn.prepareStatement(selectChildIds);
            rs = stmt.executeQuery(selectDups);
            while (rs.next()) {
                // The same counter serves as the result-column index and the parameter index,
                // because the five selected columns and the five placeholders are in the same
                // order.
                int col = 1;
                idStmt.setString(col, rs.getString(col)); col++; //name
                idStmt.setString(col, rs.getString(col)); col++; //path
                idStmt.setLong(col, rs.getLong(col)); col++; //ownerid
                idStmt.setLong(col, rs.getLong(col)); col++; //providerid
                idStmt.setString(col, rs.getString(col)); //tagtype
                ResultSet idRs = idStmt.executeQuery();
                // the first (highest) id is kept, the rest are marked for deletion along with their children
                if (idRs.next()) {
                    while (idRs.next()) {
                        Long val = idRs.getLong(1);
                        if (val != null) {
                            toDelete.add(val);
                            // All descendants are collected: tags owned by a deleted tag and
                            // their own children, to any depth.
                            Deque<Long> pending = new ArrayDeque<Long>();
                            pending.push(val);
                            while (!pending.isEmpty()) {
                                subStmt.setLong(1, pending.pop());
                                ResultSet subRs = subStmt.executeQuery();
                                while(subRs.next()) {
                                    Long subVal = subRs.getLong(1);
                                    // add returns false for an id already collected, so each
                                    // descendant is queued only once and an ownership cycle cannot
                                    // loop forever.
                                    if (subVal != null && toDelete.add(subVal)) {
                                        pending.push(subVal);
                                    }
                                }
                                close(subRs);
                            }
                        }
                    }
                }
                close(idRs);
            }
        } catch (Exception e) {
            System.out.println("Error encountered! Aborting.");
            e.printStackTrace();
            return;
        } finally {
            close(rs);
            close(stmt);
            close(idStmt);
            close(subStmt);
            close(conn);
        }

        // Integer division truncates to whole seconds, so a run of 1999 ms reports 1.
        info(String.format("Duplicate Detection took: %d seconds",((System.currentTimeMillis() - start)/1000)));
        info(String.format("Found %d duplicate tags to delete. Deleting...",toDelete.size()));
        
        start = System.currentTimeMillis();
        if (toDelete.size() > 0) {
            PreparedStatement[] stmts = new PreparedStatement[4];
            try {
                conn = getConnection();
                stmts[0] = conn.prepareStatement("DELETE FROM SQLTAGPROP WHERE TAGID = ?"); // delete props
                stmts[1] = conn.prepareStatement("DELETE FROM ALERTSTATE WHERE TAGID = ?"); // delete alert state
                stmts[2] = conn.prepareStatement("DELETE FROM TAGPERMISSIONRECORD WHERE TAGID = ?"); // delete per-tag permission entries
                stmts[3] = conn.prepareStatement("DELETE FROM SQLTAG WHERE SQLTAG_ID = ?"); // finally, delete the tag!
                int batchCount = 0;
                int batchSize = 1000;
        
                // Each id adds one entry to every one of the four statements, so their batches
                // stay the same length. Within each flush, rows in the dependent tables are
                // removed before the tag row itself. For 2500 ids, full batches run at 1000 and
                // 2000, and the remaining 500 run after the loop.
                for(Long eid:toDelete) {
                    if (eid != null) {
                        for(PreparedStatement ps:stmts) {
                            ps.setObject(1, eid);
                            ps.addBatch();
                        }
                        batchCount++;
                        if ((batchCount % batchSize) == 0) {
                            for(PreparedStatement ps:stmts) {
                                ps.executeBatch();
                            }
                            batchCount = 0;
                        }
                    }
                }
        
                // This flushes the last partial batch, which holds fewer than 1000 ids.
                if (batchCount > 0) {
                    for(PreparedStatement ps:stmts) {
                        ps.executeBatch();
                    }
                }                
            } catch (Exception e) {
                // A delete failure is only printed, and batches that already ran are not undone
                // here.
                e.printStackTrace();
            } finally {
                for(int i=0; i<stmts.length; i++) {
                    close(stmts[i]);
                }
            }
            info(String.format("Finished delete in: %d seconds",((System.currentTimeMillis() - start)/1000)));
        }
        info("All done!");
    }

    /**
     * The close helpers accept null and swallow any exception, so one failed close in a finally
     * block does not stop the rest.
     */
    protected void close(Statement stmt) {
        if (stmt != null) {
            try {stmt.close();} catch (Exception e) {}
        }
    }

    protected void close(Connection conn) {
        if (conn != null) {
            try {conn.close();} catch (Exception e) {}
        }
    }

    protected void close(ResultSet rs) {
        if (rs != null) {
            try {rs.close();} catch (Exception e) {}
        }
    }

}
