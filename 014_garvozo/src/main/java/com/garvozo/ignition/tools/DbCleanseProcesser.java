package com.garvozo.ignition.tools;

import com.garvozo.ignition.tools.util.SimpleFileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;

/**
 * Shrinks the internal HSQLDB files: backs them up, converts BLOB columns to VARBINARY, deletes
 * the lobs file, prunes the script, then converts back and defragments. The gateway must not be
 * running.
 */
public class DbCleanseProcesser extends SwingWorker<Boolean, String> {

    private static final String VARBINARY = "VARBINARY(1000000000)";
    private static final String BLOB = "BLOB";

    private static final String dbUserName = "SA";
    private static final String dbPass = "<DB_PASSWORD>";
	private final  File dbPath; //where i can find the db.
	private final List<File> files; //list of 3 Files that must be checked for existence in the DB folder
    private File backupDir; //internal folder within db folder, used to backup the db files during processing
	private JTextArea statusConsole; //Only console to show messages throughout updates
    private PrintStream ps;


    public DbCleanseProcesser(File dbPath, JTextArea label) {
		this.dbPath = dbPath;
        statusConsole = label;
        files = buildFileList();
        // All System.out output, including the driver log below, is redirected into the status
        // text area from here on.
        ps = new PrintStream(new CustomOutputStream(statusConsole));
        System.setOut(ps);
    }

    @Override
    protected Boolean doInBackground() throws Exception {
    	boolean success = false;
    	// Each step runs only when the previous one succeeded; any earlier failure returns false.
    	this.publish("Initializing HSQLDB Driver.");
	    if(initDriver()) { 
			 this.publish("Backing up settings.data, settings.lobs and settings.script to temp directory.");
			 if(backupDbFiles()) { 
	    		this.publish("Connecting to internal database.");
	    		String dbUrl = createURL();
	    		Connection conn = null;
	    		try{

                    //SHOW URL COMMANDS EXECUTED ON DATABASE CONNECTION TO SYSTEM.OUT, MOVE OUTPUT TO STATUS CONSOLE
                    DriverManager.setLogWriter(new PrintWriter(new OutputStreamWriter(ps, "UTF-8")));
                    
                    conn = DriverManager.getConnection(dbUrl,createConnectionProps());   
                    Statement stmt = conn.createStatement();
                    //Get table names that have binary columns
                    ResultSet result =  stmt.executeQuery("SELECT * FROM information_schema.columns WHERE data_type='BINARY LARGE OBJECT'");
                    // Each map holds one table-to-column pair that must be changed from 'BLOB' to VARBINARY
                    List<Map<String, String>> tableColumns = new ArrayList<Map<String, String>>();
                    while(result.next()){
                    	    String tableName = result.getString("TABLE_NAME");
                            String colName = result.getString("COLUMN_NAME");
                            Map<String, String> tableColumn = new Hashtable<String, String>(1);
                            tableColumn.put(tableName,colName);
                            tableColumns.add(tableColumn);
                    }
 
                    this.publish("Converting resource binary types to char types");
                    // Moving the binary data inline first lets settings.lobs be deleted without
                    // losing it; the connection is closed before the files are touched.
                    for(Map<String, String> tableColumn : tableColumns){
                        convertSqlColumnToType(conn,tableColumn,VARBINARY);
                    }
                    conn.close();
                    
	                //Delete settings.lobs file and prune settings.script.

	                if(files!=null){
	                	for(File f:files){	
	                		// A file is only deleted or rewritten when its backup copy exists in
	                		// TEMP_BACKUP.
	                		if("settings.lobs".equals(f.getName()) && SimpleFileUtil.fileExists(backupDir + File.separator + "settings.lobs")){
	                		    this.publish("Deleting old binary files.");
	                            if(!f.setWritable(true) || !f.delete()){
									showError("Could not delete lobs file.","settings.lobs deletion error");
									return false;
	                            }
	                        }

	                		if("settings.script".equals(f.getName()) && SimpleFileUtil.fileExists(backupDir + File.separator + "settings.script")) {
	                			this.publish("Pruning script file.");
	                			if(!pruneScriptFile(f)) {
	                				return false;
	                			}
	                		}
	                	}		
	                }			                

					//update binary resources back to BLOB type.
					this.publish("Reconverting binary types in resource tables.");
					// The shutdown=true URL closed the database with the previous connection, so a
					// new connection is needed before converting back.
					conn = DriverManager.getConnection(dbUrl,createConnectionProps());
	                for(Map<String, String> tableColumn : tableColumns){
	                    convertSqlColumnToType(conn,tableColumn, BLOB);
	                }

		            //final checkpoint with defragmentation
		            stmt = conn.createStatement();		            
		            stmt.executeQuery("CHECKPOINT DEFRAG");
		            this.publish("\nShrinking process complete. You can now start Gateway.");
		            success = true;
	    		}catch (SQLException e) {
					showError("Could not connect to the internal database located at: " + dbPath.toString() + 
							"\n  Check the path and verify Gateway is not running, then try again.", "Failed Database Connection");
					success = false;
	    		}
	    		finally{
	    			if(conn!=null){
	    				try {
							conn.close();
						} catch (SQLException e) {
							showError("Could not connect to the internal database located at: " + dbPath.toString() + 
								"\n  Check the path and verify Gateway is not running, then try again.", "Failed Database Connection");
							success = false;
						}
	    			}
	    		}
	    	}


	    }
		
		return success;
	}
	
	@Override
	protected void process(List<String> chunks) {
		
		// Only the newest published message per batch is appended; earlier messages in the same
		// batch are dropped.
		statusConsole.append(chunks.get(chunks.size() - 1) + "\n");
	}

	// Rewrites settings.script: replaces the BLOCKS inserts with a single entry and skips
	// the following lines up to the sentinel.
	private boolean pruneScriptFile(File scriptFile) {

		final String blocksInsert = "INSERT INTO BLOCKS VALUES(";
		final String sentinal = "SET SCHEMA PUBLIC";

		final String parentPath = scriptFile.getParentFile().getPath();
		final File outputFile = new File(parentPath + File.separator + "settings.script_tmp");

		String line;
		boolean blocksEntryWritten = false;

		try {
			// if the temp file already exists, pruning is skipped.
			boolean writeToNewScript = outputFile.createNewFile();

			if (writeToNewScript) {
				BufferedReader br = new BufferedReader(new FileReader(scriptFile));
				BufferedWriter writer = new BufferedWriter((new FileWriter(outputFile)));

				while ((line = br.readLine()) != null) {
					// The BLOCKS insert lines are replaced by one fixed entry, and the lines after
					// it are dropped until a line containing the sentinel is reached; that
					// sentinel line is written again.
					if (line.contains(blocksInsert)) {
						if (!blocksEntryWritten) {
							writer.append("INSERT INTO BLOCKS VALUES(0,2147483647,0)");
							writer.newLine();
							blocksEntryWritten = true;
						}
						writeToNewScript = false;
						continue;
					} else {
						// the sentinel ends the skipped section
						if (line.contains(sentinal)) {
							writeToNewScript = true;
						}
					}

					if (writeToNewScript) {
						writer.append(line);
						writer.newLine();
					}
				}
				br.close();
				writer.close();

				// get rid of old script file
				if (scriptFile.setWritable(true) && scriptFile.delete()) {
					// rename new script file to old script file.
					outputFile.renameTo(new File(parentPath + File.separator + "settings.script"));
					return true;
				}
				showError("Failed deletion of old script file.", "Prune Failure.");
				return false;
			}

		} catch (FileNotFoundException e) {
			showError(e.toString(), "File not found.");
			return false;
		} catch (IOException e) {
			showError(e.toString(), "An error occurred in updating settings.script");

			return false;
		}
		return true;
	}
	
	/**
	 * Converts the variable length binary columns to some specified type.
	 * @param tableCols Map of the table mapped to variable binary column (table to column)
	 * @param dataType string representation of the data type to convert binary to
	 */
	private void convertSqlColumnToType(Connection conn,Map<String,String> tableCols,String dataType){
		
		try {
            // Each ALTER is committed on its own, so tables converted before a failure stay
            // converted; an error is shown but not rethrown, and the caller continues.
            for(Map.Entry<String, String> entry : tableCols.entrySet()) {
                StringBuilder sb = new StringBuilder();
                sb.append("ALTER TABLE ");
                sb.append(entry.getKey()).append(" ALTER COLUMN ").append(entry.getValue()).append(" SET DATA TYPE ");
                sb.append(dataType);
                Statement stmt = conn.createStatement();
                stmt.executeQuery(sb.toString());
                //Commit modifications on table immediately
                stmt.executeQuery("COMMIT");
            }

			// A checkpoint writes the converted tables to the data files before the connection
			// closes.
			Statement statement = conn.createStatement();
            statement.executeQuery("CHECKPOINT");
		} catch (SQLException e) {
			showError("Error occurred while converting column to " + dataType + ".\n" + e, "Failed Database Connection");
		} 
	}

	/**
	 * Makes a backup of the database files (settings.data, settings.lobs, settings.script) into a TEMP_BACKUP
	 * folder in the Db directory for recovery purposes.
     * @return true if all files are backed up correctly. False for any reason database files were not copied to
     * backup directory.
	 */
	private boolean backupDbFiles(){
		backupDir = new File(dbPath.getPath()+ File.separator + "TEMP_BACKUP");
		// mkdir fails if TEMP_BACKUP already exists, so a backup left by an earlier run blocks
		// this one until it is removed.
		boolean created = backupDir.mkdir();
		if(created){
			for(File file : files){
			try {
				FileUtils.copyFileToDirectory(file, backupDir);
			} catch (IOException e) {
				showError(e.toString(), "Error occurred while copying files to temp.");
				return false;
			}
			}
		}
		else{
            String error = "Could not create a TEMP_BACKUP directory to copy db files into before processing.\nPlease verify permissions, and that a 'TEMP_BACKUP' directory does not already exist in the data/db/ folder";
			showError(error, "Problem Backing Up Db Files.");
			return false;
		}
        return true;
	}
	
	public boolean initDriver() {
        try {
            Class.forName("org.hsqldb.jdbcDriver").newInstance();
        } catch (Exception e) {
            showError("Driver Error", "Unable to load HSQLDB JDBC Driver.");
            return false;
        }
		return true;
	}
	
	/**
	 * The first argument is shown as the dialog message and the second as its title, despite the
	 * parameter names.
	 */
	public void showError(String title, String errorMessage) {
	                JOptionPane.showMessageDialog(null, title, errorMessage, JOptionPane.ERROR_MESSAGE);
	                statusConsole.setText("An Error Occurred while attempting db optimization.");
    }
    
    protected Properties createConnectionProps() {
            Properties connectionProps = new Properties();
            
            connectionProps.put("username", dbUserName);
            connectionProps.put("password", dbPass);
                connectionProps.put("url", createURL());
                connectionProps.put("driverClassName", "org.hsqldb.jdbcDriver");

            return connectionProps;
    }
        
    private String createURL()
    {            
        String dbDirPath = dbPath.getPath(); 
        // Adds a trailing separator so "settings" is treated as a file inside the db folder.
        if(!dbDirPath.endsWith(File.separator)){
        	 dbDirPath = dbDirPath + File.separator;
        }

        //shutdown shuts the database down when the last connection is closed.
       return "jdbc:hsqldb:file:" + dbDirPath + "settings;shutdown=true";

    }

	private List<File> buildFileList() {
		String basePath = dbPath.getPath() + File.separator;
        List<File> files = new ArrayList<File>(3);
		files.add(new File(basePath + "settings.data"));
		files.add(new File(basePath + "settings.lobs"));
		files.add(new File(basePath + "settings.script"));

        return files;
	}

	/**
	 * Prints System outputstream to TextArea component to ensure messages aren't lost.
	 */
	public class CustomOutputStream extends OutputStream {
		private JTextArea textArea;
		
		public CustomOutputStream(JTextArea textArea) {
			this.textArea = textArea;
		}
		
		@Override
		public void write(int b) throws IOException {
			// Each byte becomes one char, so multi-byte UTF-8 output appears garbled in the text
			// area.
			textArea.append(String.valueOf((char)b));
			//automatically scroll to end while Db Optimizer is printing messages.
			textArea.setCaretPosition(textArea.getDocument().getLength());
		}
	}
}
