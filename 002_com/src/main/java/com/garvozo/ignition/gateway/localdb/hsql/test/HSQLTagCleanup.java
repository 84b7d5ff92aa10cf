package com.garvozo.ignition.gateway.localdb.hsql.test;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

/**
 *  Cleans up duplicate tags in the sqltag table.
 *
 *  The database path is either the current directory (./) when no argument is given, or an explicit path.
 *  Make sure the path points to the directory that contains settings.*
 */
public class HSQLTagCleanup {

	public static void main(String[] args) {
		

        String dbPath = null;
        // With no argument the current directory is used; only the first argument is read.
        if(args.length < 1){
            dbPath  = "./";
        }else{
            dbPath = args[0];
        }

        if(dbPath == null){
            System.exit(-2);
        }

        HSQLTagCleanup app = null;
		try{
            File inFile = new File(dbPath); 
			app = new HSQLTagCleanup(inFile);
			app.run();
		}catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}//try
	}//main

	/**
	 * The database we're connected to 
	 */
	private final String dbURL;
	
	private File outFile;
	
	/**
	 * @param inFile the directory containing the settings database
	 */
	protected HSQLTagCleanup(File inFile){
		// Builds an HSQLDB file URL whose database files are named settings inside the given
		// directory, e.g. "./" gives jdbc:hsqldb:file:./ + separator + settings.
		dbURL = "jdbc:hsqldb:file:"+inFile.getPath()+File.separator+"settings";
	}//HSQLTagCleanup
	
	/**
	 * Runs the steps in order: driver registration, cleanup, then a SHUTDOWN so HSQLDB writes its
	 * files before the process ends.
	 */
	public void run() throws Exception{
		System.out.println("Using db file: " + dbURL.toString());
		loadDriver();
		runCleanup();
		
		//Shutdown the database
		shutdown();
	}
	
	/**
	 * @throws Exception
	 */
	public void loadDriver() throws Exception {
		Class.forName("org.hsqldb.jdbcDriver").newInstance();
	}//loadDriver
	
	/**
	 * @return a new connection to the settings database
	 * @throws Exception
	 */
	private Connection getConnection() throws Exception {
		return DriverManager.getConnection(dbURL, "sa", "ignition");
	}//getConnection
	
	/**
	 * @throws Exception
	 */
	private void shutdown() throws Exception {
		// Opens its own connection because runCleanup closes the ones it used.
		Connection con = getConnection();
		Statement stmt = con.createStatement();
		stmt.execute("SHUTDOWN");
		stmt.close();
		con.close();
	}//shutdown
	
	protected void info(String msg){
		System.out.println(msg);
	}//info
	
	
	/**
	 * Finds duplicate tags (keeping the one with the highest id) along with their children, then deletes them.
	 */
	protected void runCleanup(){
		System.out.println("Looking for duplicate tags...");
		
		long start =System.currentTimeMillis(); 
		Connection conn = null;
		// Groups rows that match on all five identifying columns; any group with more than one row
		// is a set of duplicates.
		String selectDups= "select name,path, ownerid, providerid, tagtype from sqltag "+
			   				"group by providerid,name,path,ownerid,tagtype "+
			   				"having count(*)>1 order by ownerid desc";
		String selectIds = "select sqltag_id from sqltag where "+
							"name=? and path=? and ownerid=? and providerid=? and tagtype=? order by sqltag_id desc";
		String selectChildIds = "select sqltag_id from sqltag where ownerid=?";
		
		Statement stmt=null;
		PreparedStatement idStmt=null;
		PreparedStatement subStmt=null;
		ResultSet rs=null,idRs,subRs;
		Long val,subVal;
		
		// A set, so an id found both as a duplicate and as a child of another duplicate is deleted
		// only once.
		Set<Long> toDelete = new HashSet<Long>();
		try {
            int j;
			conn = getConnection();
			stmt = conn.createStatement();
			idStmt = conn.prepareStatement(selectIds);
			subStmt = conn.prepareStatement(selectChildIds);
			rs = stmt.executeQuery(selectDups);
			while(rs.next()){
				j=1;
				// Columns 1 to 5 of the duplicate query line up with the five placeholders of
				// selectIds in the same order: name, path, ownerid, providerid, tagtype.
				idStmt.setString(j,rs.getString(j)); j++;
				idStmt.setString(j,rs.getString(j)); j++;
				idStmt.setLong(j, rs.getLong(j)); j++;
				idStmt.setLong(j, rs.getLong(j)); j++;
				idStmt.setString(j, rs.getString(j));
				idRs = idStmt.executeQuery();
				// The ids come back highest first, so this first next() steps over the highest id
				// and leaves that row in place; every further row is a duplicate to delete.
				if(idRs.next()){
					while(idRs.next()){
						val = idRs.getLong(1);
						if(val!=null){
							//Track the ID that should be deleted
							toDelete.add(val);
							//Next find any children of that id and add it to be deleted
							subStmt.setLong(1,val);
							// Only direct children are collected: rows whose ownerid is the
							// duplicate's id. Deeper descendants are not followed.
							subRs = subStmt.executeQuery();
							while(subRs.next()){
								subVal = subRs.getLong(1);
								if(subVal!=null) toDelete.add(subVal);
							}//while
							
							close(subRs);
						}//if val != null
					}//while more dups
				}//if dups
				
				close(idRs);
			}//while
		}catch(Exception e) {
			System.out.println("Error encountered! Aborting.");
			e.printStackTrace();
			return;
		}finally{
			close(rs);
			close(stmt);
			close(idStmt);
			close(subStmt);
			close(conn);
		}//try
		info(String.format("Duplicate Detection took: %d seconds", (System.currentTimeMillis()-start)/1000));
		
		//Now we can delete all the rows we found.
		info(String.format("Found %d duplicate tags to delete. Deleting...",toDelete.size()));
		start = System.currentTimeMillis();
		
		if(toDelete.size()>0){
			PreparedStatement[] stmts = new PreparedStatement[4];
			int batchCount = 0, batchSize = 1000;
			try{
				// A fresh connection is needed because the detection connection was closed in the
				// finally block above.
				conn = getConnection(); 
				
				//Depending on the locks in HSQLDB, this could be a bad idea - it may block if we try to delete everything at once
				stmts[0] = conn.prepareStatement("DELETE FROM SQLTAGPROP WHERE TAGID = ?");
				stmts[1] = conn.prepareStatement("DELETE FROM ALERTSTATE WHERE TAGID = ?");
				stmts[2] = conn.prepareStatement("DELETE FROM TAGPERMISSIONRECORD WHERE TAGID = ?");
				stmts[3] = conn.prepareStatement("DELETE FROM SQLTAG WHERE SQLTAG_ID = ?");
				for(Long eid: toDelete){
					if(eid!=null){
						for(PreparedStatement tmp : stmts){
							tmp.setObject(1,eid);
							tmp.addBatch();
						}//for stmts
						
						batchCount++;
						// Every 1000 ids, all four batches are flushed together so the dependent
						// deletes and the tag delete stay in step.
						if((batchCount %batchSize)==0){
							for(PreparedStatement tmp:stmts) tmp.executeBatch();
							batchCount=0;
						}//if batch limit
					}//if eid!=null
				}//for eid
				// Flushes the leftover partial batch, e.g. 2500 ids give two full flushes and a
				// final one of 500.
				if(batchCount > 0){
					for(PreparedStatement tmp:stmts) tmp.executeBatch();
				}//more tags to delete
				
			}catch(Exception e) {
				e.printStackTrace();
			}finally{
				for(int k=0;k < stmts.length; k++) close(stmts[k]);
			}//try
			info(String.format("Finished delete in: %d seconds", (System.currentTimeMillis()-start)/1000));
		}//if toDelete has items
		
		info("All done!");
	}//runCleanup
	
	/**
	 * Safely close the statement.
	 * @param stmt
	 */
	protected void close(Statement stmt){
		if(stmt != null){
			try { stmt.close(); }catch(Exception ignore){}
		}//if not null
	}//close

	/**
	 * Safely close the connection.
	 * @param conn
	 */
	protected void close(Connection conn){
		if(conn != null){
			try { conn.close(); }catch(Exception ignore){}
		}//if not null
	}//close
	
	/**
	 * Safely close the result set.
	 * @param rs
	 */
	protected void close(ResultSet rs){
		if(rs != null){
			try { rs.close(); }catch(Exception ignore){}
		}//if not null
	}//close
	
}//HSQLTagCleanup
