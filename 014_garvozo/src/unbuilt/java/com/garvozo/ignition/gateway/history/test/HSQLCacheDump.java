/*
 * Opens a file-based HSQLDB database over JDBC, reads every row of the datastore_data table,
 * deserializes each row's data blob, rebuilds historical data from it through the inherited
 * reconstituteHistoricalData, and prints the result as text to an output file. main collects the
 * paths, then run loads the driver, dumps and shuts down, in that order. Printing goes through a
 * writer chosen by the record's runtime class, and known writer types are cached per class.
 * Deserialization tolerates serialVersionUID mismatches by substituting the local class
 * descriptor, and DS hands this class's connections to the base store.
 */
package com.garvozo.ignition.gateway.history.test;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.history.BasicHistoricalRecord;
import com.garvozo.ignition.gateway.history.BasicTransactionSet;
import com.garvozo.ignition.gateway.history.HistoricalColumn;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.LiteralHistoricalColumn;
import com.garvozo.ignition.gateway.history.ScanclassHistorySet;
import com.garvozo.ignition.gateway.history.ValueHistoricalColumn;
import com.garvozo.ignition.gateway.history.stores.AbstractDatasourceStore;
import com.garvozo.ignition.gateway.history.stores.HSQLDataStore;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;

/**
 * Loads up an HSQL data cache db and dumps all of it's contents. Useful for viewing contents and
 * pulling records back out for investigative purposes.
 */
public class HSQLCacheDump extends AbstractDatasourceStore {

	private final static  String PASSWORD = "dstorepass";
	/**
	 * Built once in the constructor from directory and name; on Windows, directory C:\cache and
	 * name dc give jdbc:hsqldb:file:C:\cache\dc.
	 */
	private final String dbURL;
	private final File outFile;
	/**
	 * Falls back to System.out when the output file cannot be opened, and is closed by shutdown.
	 */
	private PrintStream outStream;

	/**
	 * An unopenable output file does not make construction throw: the stack trace is printed and
	 * output goes to the console instead.
	 */
	protected HSQLCacheDump(File inFile, String name, File outFile) {
		super("Datacache");
		this.dbURL = "jdbc:hsqldb:file:" + inFile.getPath() + File.separator + name;
		this.outFile = outFile;
		try {
			outStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(outFile)));
		} catch(Exception ex) {
			ex.printStackTrace();
			outStream = System.out;
		}
	}

	@Override
	protected DataSource getDataSource() {
		// Each call returns a new DS, whose connections all come from getConnection below.
		return new DS();
	}

	@Override
	protected DBTranslator getTranslator() {
		// Uses the HSQL translator so generated SQL matches the HSQLDB dialect of the cache.
		return new HSQLDataStore.HSQLTranslator();
	}

	@Override
	protected String getDescriptionKey() {
		return "";
	}

	/**
	 * Exit codes: -3 when reading the console fails, -2 when a path is missing, -1 when the dump
	 * throws, 0 on success.
	 */
	public static void main(String[] args) {
		HSQLCacheDump app;
		String dbPath = null;
		String name = null;
		String outPath = null;
		
		// Sets up log4j console output so errors logged during the dump are visible.
		BasicConfigurator.configure();
		
		// Check the length of the command line arguments
		if(args.length < 3) {
			
			// Ask for the data if it is missing up above
			System.out.println("Usage: pathToDB dbName pathToOutput");

			// If input ends before the path is typed, readLine returns null and endsWith throws
			// NullPointerException, which the catch below turns into exit code -3.
			InputStreamReader reader = new InputStreamReader(System.in);
			BufferedReader console = new BufferedReader(reader);
			
			try {
				System.out.println("Path to db> ");
				dbPath = console.readLine();
				System.out.println("Db name> ");
				name = console.readLine();
				
				// The db path and name are read interactively; the output file is placed inside that
				// directory as output.txt, with a backslash separator added unless one is already
				// there.
				outPath = dbPath + (dbPath.endsWith("\\") ? "" : "\\") + "output.txt";
			} catch (Exception ex) {
				ex.printStackTrace();
				System.exit(-3);
			} finally {
				// Closing the reader also closes System.in, which is not read again afterwards.
				if(console != null)
					try {	console.close(); } catch(IOException ioex) { ioex.printStackTrace();}
			}
			
		} else {
			// With three or more arguments, the first three are used and any extras are ignored.
			dbPath = args[0];
			name = args[1];
			outPath = args[2];
		}
		
		// Check whether we now have data for the db and out path
        if(dbPath == null || outPath == null) System.exit(-2);
        
        // Now kickoff the application
        try {
        	System.out.println(String.format("Starting dump of '%s' to '%s'", dbPath, outPath));
        	File inFile = new File(dbPath);
        	File outFile = new File(outPath);
        	
        	// configure and run the app
        	app = new HSQLCacheDump(inFile, name, outFile);
        	app.run();
        	
        	System.out.println("Finished execution.");
        	System.exit(0);
        } catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * The driver must be registered before runDump asks DriverManager for a connection, and
	 * shutdown must come last so buffered output reaches the file; an exception from loadDriver
	 * skips both and reaches main's catch.
	 */
	public void run() throws Exception {
		loadDriver();
		runDump();
		shutdown();
	}
	
	public void shutdown() {
		// Closing flushes the buffered stream; without it, text still held in the
		// BufferedOutputStream could be lost. Errors on close are ignored.
		IOUtils.closeQuietly(outStream);
		super.shutdown();
	}
	
	/**
	 * Load the HyperSQL driver
	 * @throws Exception
	 */
	public void loadDriver() throws Exception {
		// Loading the class registers the HSQLDB driver with DriverManager, which getConnection
		// depends on.
		Class.forName("org.hsqldb.jdbcDriver").newInstance();
	}
	
	/**
	 * Opens a connection to the cache db. Also used by the exposed data source.
	 */
	public Connection getConnection() throws SQLException {
        // Opens a new connection on every call, with the fixed user sa and PASSWORD.
        return  DriverManager.getConnection(dbURL, "sa", PASSWORD);
    }
	
	/**
	 * Reads every record of the data table and writes it to the output stream.
	 */
	protected void runDump() {
		BasicTransactionSet curTrans = new BasicTransactionSet();
		Set<Integer> badIds = new HashSet<Integer>();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        int lastSchemaId = -1;
        
        // Rows come grouped by schema id and, within a schema, in ascending id order.
        String query = String.format("SELECT id, data, schemaid, attemptcount, t_stamp FROM %s ORDER BY schemaid, id ASC", "datastore_data");
        

        try {
            conn = getConnection();
            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();

            // Any exception while decoding, rebuilding or writing one row is logged and its id
            // noted, and the loop moves on to the next row.
            while (rs.next()) {
                Integer id = rs.getInt(1);
                try {
                    // deserializeObject returns null for an unreadable blob, so such rows are
                    // skipped here without reaching the catch.
                    Object data = deserializeObject(rs.getBytes(2));
                    int schemaId = rs.getInt(3);
                    
                    if(data != null) {
                    	HistoricalData hData = reconstituteHistoricalData(schemaId, data);
                    	writeData(hData);
                    }
                    lastSchemaId = schemaId;
                } catch (Exception e) {
                    getLogger().error("Error loading data record from data store.", e);
                    badIds.add(id);
                }
            }
        } catch (SQLException e) {
            // A SQLException from connecting, querying or advancing the cursor ends the whole
            // dump; the finally block still runs.
            getLogger().error("Error loading forward transaction from data store.", e);
            return;
        } finally {
            DBUtilities.close(conn, stmt);
        }
	}
	
	@Override
    public Object deserializeObject(byte[] bytes) {
        // A null blob makes this constructor throw NullPointerException outside the try, so that
        // case reaches runDump's per-row catch instead of returning null.
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		try {
			// Reading through SerialIdAgnosticObjectInputStream lets objects written with another
			// serialVersionUID still load.
			ObjectInputStream ois = new SerialIdAgnosticObjectInputStream(bis);
			Object o = ois.readObject();
            ois.close();
            return o;
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	
	protected void writeData(HistoricalData d) {
		getWriterFor(d).write(outStream, d);
	}
	
	/**
	 * Holds one writer per runtime class; HashMap allows the null key, so null data has an entry
	 * too.
	 */
	Map<Class<?>,CacheDataWriter> writerCache = new HashMap<Class<?>,CacheDataWriter>();
	protected CacheDataWriter getWriterFor(HistoricalData data) {
		CacheDataWriter ret;
		Class<?> c = data == null ? null : data.getClass();
		if(writerCache.containsKey(c))
			return writerCache.get(c);
		
		// A type that matches neither known class gets a fresh UnknownTypeWriter on each call, and
		// nothing is cached for it.
		if(data == null)
			ret = new UnknownTypeWriter();
		else if(data instanceof BasicHistoricalRecord)
			ret = new GroupRecordWriter();
		else if(data instanceof ScanclassHistorySet)
			ret = new TagHistoryWriter();
		else
			return new UnknownTypeWriter();
		
		writerCache.put(c, ret);
		
		return ret;
	}
	
	public interface CacheDataWriter {
		abstract void write(PrintStream strm, HistoricalData data);
	}
	
	public class UnknownTypeWriter implements CacheDataWriter {
		public void write(PrintStream strm, HistoricalData data) {
			// Prints toString without a line break after it.
			strm.print(data == null ? "NULL" : data.toString());
		}
	}
	
	public class TagHistoryWriter implements CacheDataWriter {
		public void write(PrintStream strm, HistoricalData data) {
			ScanclassHistorySet scdata = (ScanclassHistorySet)data;
			// Header line per set, e.g. #schs, name, rate, epoch millis, then the same time in
			// Date form; one #htv line follows for each tag value in the set.
			strm.println(String.format("#schs, %s, %s, %s, %s", scdata.getSetName(), scdata.getExecRate(), scdata.getExecutionTime().getTime(), scdata.getExecutionTime()));
			
			for(HistoricalTagValue v : scdata) {
				writeValue(strm,v);
			}
		}
		
		private void writeValue(PrintStream strm, HistoricalTagValue htv) {
			// Type class, interpolation mode and timestamp source are printed by enum name.
			strm.println(String.format("#htv, %s, %s, %s, %s, %s", htv.getSource().toStringFull(), htv.getTypeClass().name(), htv.getValue(), htv.getInterpolationMode().name(), htv.getTimestampSource().name()));
		}
	}
	
	public class GroupRecordWriter implements CacheDataWriter {
		public void write(PrintStream strm, HistoricalData data) {
			// Builds one parameterized INSERT template per record, then prints it once per data
			// row together with that row's values.
			BasicHistoricalRecord record = (BasicHistoricalRecord)data;
			
			// First build the insert statement
			StringBuffer colList = new StringBuffer();
			StringBuffer valList = new StringBuffer();
			
			String qc = ""; // column name quoting is currently disabled
			
			// Commas go before every column except the first. Literal column a with value 5 and
			// value column b give INSERT INTO t(a,b) VALUES(5,?).
			for(int i = 0; i < record.getColumns().size(); i++) {
				if(i > 0) {
					colList.append(",");
					valList.append(",");
				}
				
				HistoricalColumn col = record.getColumns().get(i);
				colList.append(qc).append(col.getName()).append(qc);
				
				if(col instanceof LiteralHistoricalColumn)
					valList.append(((LiteralHistoricalColumn)col).getValue());
				else if(col instanceof ValueHistoricalColumn)
					valList.append("?"); // the actual values are written per row below
			}
			
			String query = String.format("INSERT INTO %s(%s) VALUES(%s)", record.getTablename(), colList.toString(), valList.toString());
			// The buffer is cleared so it can be reused for each row's values.
			valList.setLength(0);
			
			
			// Now output the insert values
			strm.println("------");
			for(int row = 0; row < record.getDataCount(); row++) {
				valList.setLength(0);
				for(int i = 0; i < record.getColumns().size(); i++) {
					HistoricalColumn col = record.getColumns().get(i);
					// Values are read from every column, literal ones included, so each bracket
					// lists one value per column, not only the ? ones.
					Object val = col.getValue(row);
					
					valList.append(TypeUtilities.toString(val)).append(",");
				}
				// Drops the trailing comma: 5,3.2, becomes 5,3.2. The guard covers a record with
				// no columns.
				if(valList.length() > 0) valList.setLength(valList.length() -1);
		
				
				// Example output line: INSERT INTO t(a,b) VALUES(5,?), [5,3.2].
				strm.println(query + ", [" + valList.toString() + "]");
			}
			
			
			
		}
	}
	

	
	/**
	 * Minimal DataSource for the base store: both getConnection forms ignore any given credentials
	 * and delegate to the outer getConnection.
	 */
	protected class DS implements DataSource {
		
		public PrintWriter getLogWriter() throws SQLException {
			return null;
		}

		public void setLogWriter(PrintWriter out) throws SQLException {
		}

		public void setLoginTimeout(int seconds) throws SQLException {
		}

		public int getLoginTimeout() throws SQLException {
			return 0;
		}

		public <T> T unwrap(Class<T> iface) throws SQLException {
			return null;
		}

		public boolean isWrapperFor(Class<?> iface) throws SQLException {
			return false;
		}

		public Connection getConnection() throws SQLException {
			return HSQLCacheDump.this.getConnection();
		}

		public Connection getConnection(String username, String password) throws SQLException {
			return HSQLCacheDump.this.getConnection();
		}

		public Logger getParentLogger()  throws SQLFeatureNotSupportedException{
			// Signals that no java.util.logging parent logger is offered.
			throw new SQLFeatureNotSupportedException("No JUL Logging");
		}
	}
	
	
	public class SerialIdAgnosticObjectInputStream extends ObjectInputStream {
    public SerialIdAgnosticObjectInputStream(InputStream in) throws IOException {
            super(in);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
       // If the named class is absent locally, the stream's descriptor is returned unchanged.
       ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
       Class localClass; // the class in the local JVM that this descriptor represents.
       try {
              localClass = Class.forName(resultClassDescriptor.getName());
       } catch (ClassNotFoundException e) {
              System.out.println("No local class for " + resultClassDescriptor.getName());
              return resultClassDescriptor;
       }

       // lookup returns null for classes that are not Serializable, and then the stream descriptor
       // is kept.
       ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
       if (localClassDescriptor != null) { // only if class implements serializable
              final long localSUID = localClassDescriptor.getSerialVersionUID();
              final long streamSUID = resultClassDescriptor.getSerialVersionUID();
              // When the IDs are equal, the stream descriptor is kept as is.
              if (streamSUID != localSUID) { // check for serialVersionUID mismatch.
                     final StringBuffer s = new StringBuffer("Overriding serialized class version mismatch for '");
                     s.append(resultClassDescriptor.getName());
                     s.append("': ");
                     s.append("local serialVersionUID = ").append(localSUID);
                     s.append(" stream serialVersionUID = ").append(streamSUID);
                     System.out.println("Potentially fatal serialization error: " + s.toString());
                     /*
                      * Return the local class descriptor anyway. This is risky, as the stream
                      * may not match the local class.
                      */
                     resultClassDescriptor = localClassDescriptor;
              }
       }
       return resultClassDescriptor;
    }
 }
}
