/*
 * Removes duplicate rows from the sqltag table of a file-based HSQLDB database, together with each
 * duplicate's descendant tags and their dependent rows. main builds the JDBC URL from a directory
 * argument. run then loads the driver, calls runCleanup and finally issues SHUTDOWN on a fresh
 * connection. runCleanup works in two phases, each on its own connection: a read phase gathers
 * every id to remove into one set, and the delete phase runs only if the read phase succeeded.
 * Rows count as duplicates when name, path, ownerid, providerid and tagtype all match, and the one
 * with the highest sqltag_id is kept.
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

/**
 * A small utility app for cleaning up duplicate tags in the HSQL database.
 */
public class HsqlTagCleanup {

    private final String dbUrl;

    private File outFile;

    protected HsqlTagCleanup(File inFile) {

        // Points at a database named settings inside the given directory; for example, /data/db on
        // a system using / as separator gives jdbc:hsqldb:file:/data/db/settings.
        dbUrl = "jdbc:hsqldb:file:" + inFile.getPath() + File.separator + "settings";
    }

    public static void main(String[] args) {

        String dbPath = null;

        // With no argument the current working directory is used.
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
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while loading the driver, cleaning up or shutting down exits with status
            // -1.
            System.exit(-1);
        }
    }

    public void run() throws Exception {
        System.out.println("Using db file: " + dbUrl);
        loadDriver();
        runCleanup();
        // Runs even after a detection error, because runCleanup reports such errors itself and
        // returns normally.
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
        // HSQLDB's SHUTDOWN closes the database, so it is issued last, after all cleanup work.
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

        // Each result row is one group of two or more tags that agree on all five columns. The
        // columns are read back by position below, so their order must match the placeholders in
        // selectIds.
        String selectDups = "select name,path, ownerid, providerid, tagtype from sqltag group by providerid,name,path,ownerid,tagtype having count(*)>1 order by ownerid desc";
        String selectIds = "select sqltag_id from sqltag where name=? and path=? and ownerid=? and providerid=? and tagtype=? order by sqltag_id desc";
        // All descendants of a duplicate are collected: its children and theirs, to any depth.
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
                // Copies columns 1 to 5 of the group row into placeholders 1 to 5 at the same
                // index: name, path, ownerid, providerid, tagtype.
                int j = 1;
                idStmt.setString(j, rs.getString(j));
                j++;
                idStmt.setString(j, rs.getString(j));
                j++;
                idStmt.setLong(j, rs.getLong(j));
                j++;
                idStmt.setLong(j, rs.getLong(j));
                j++;
                idStmt.setString(j, rs.getString(j));

                ResultSet idRs = idStmt.executeQuery();
                // This first row holds the highest sqltag_id because of the descending order, and
                // it is consumed here and kept; every later row is a duplicate. For example, ids
                // 42, 17 and 9 keep 42 and mark 17 and 9, with all their descendants.
                if (idRs.next()) {
                    while (idRs.next()) {
                        Long val = idRs.getLong(1);
                        if (val != null) {
                            toDelete.add(val);
                            // Depth-first walk that uses the set as its visited record. A child is
                            // pushed only when add returns true, so a tag reached twice, or an
                            // ownerid cycle, is not queried again and the loop ends.
                            Deque<Long> pending = new ArrayDeque<Long>();
                            pending.push(val);
                            while (!pending.isEmpty()) {
                                subStmt.setLong(1, pending.pop());

                                ResultSet subRs = subStmt.executeQuery();
                                while (subRs.next()) {
                                    Long subVal = subRs.getLong(1);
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

        } catch (Exception ex) {
            System.out.println("Error encountered! Aborting.");
            ex.printStackTrace();
            // Skips the delete phase entirely, so nothing is removed when detection fails; the
            // finally block still closes the read resources.
            return;
        } finally {
            close(rs);
            close(stmt);
            close(idStmt);
            close(subStmt);
            close(conn);
        }

        // Integer division truncates to whole seconds, so 1999 ms reports 1.
        info(String.format("Duplicate Detection took: %d seconds", (System.currentTimeMillis() - start) / 1000L));

        info(String.format("Found %d duplicate tags to delete. Deleting...", toDelete.size()));

        start = System.currentTimeMillis();

        if (!toDelete.isEmpty()) {
            PreparedStatement[] stmts = new PreparedStatement[4];
            try {
                conn = getConnection();

                // At every flush the statements run in array order, so rows in the three TAGID
                // tables are deleted before the SQLTAG row with the same id.
                stmts[0] = conn.prepareStatement("DELETE FROM SQLTAGPROP WHERE TAGID = ?");
                stmts[1] = conn.prepareStatement("DELETE FROM ALERTSTATE WHERE TAGID = ?");
                stmts[2] = conn.prepareStatement("DELETE FROM TAGPERMISSIONRECORD WHERE TAGID = ?");
                stmts[3] = conn.prepareStatement("DELETE FROM SQLTAG WHERE SQLTAG_ID = ?");

                int batchCount = 0;
                int batchSize = 1000;
                // Each id adds one batch entry to all four statements, so their batches always
                // hold the same ids.
                for (Long eid : toDelete) {
                    if (eid != null) {
                        for (PreparedStatement ps : stmts) {
                            ps.setObject(1, eid);
                            ps.addBatch();
                        }
                        batchCount++;

                        // Flushes every 1000 ids; for 2500 ids that gives two full flushes here
                        // and a final flush of 500 after the loop.
                        if (batchCount % batchSize == 0) {
                            for (PreparedStatement ps : stmts) {
                                ps.executeBatch();
                            }
                            batchCount = 0;
                        }
                    }
                }

                if (batchCount > 0) {
                    for (PreparedStatement ps : stmts) {
                        ps.executeBatch();
                    }
                }
            } catch (Exception ex) {
                // A failure during deletion is printed but not rethrown, so the finish and done
                // messages still appear; batches already executed are not undone by this code.
                ex.printStackTrace();
            } finally {
                for (int i = 0; i < stmts.length; i++) {
                    close(stmts[i]);
                }
            }

            info(String.format("Finished delete in: %d seconds", (System.currentTimeMillis() - start) / 1000L));
        }

        info("All done!");
    }


    protected void close(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception ex) {
            }
        }
    }

    protected void close(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }
    }

    protected void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception ex) {
            }
        }
    }
}
