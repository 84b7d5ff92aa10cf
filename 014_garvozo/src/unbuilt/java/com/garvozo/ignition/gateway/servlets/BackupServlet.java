/*
 * Serves gateway backup downloads. Both doGet and doPost go to doBackup, which checks that the web
 * session's user passes the config permissions, picks the backup type from the end of the request
 * path and streams a zip straight into the response. generateBackup builds the zip while holding
 * the redundancy config lock. It takes a fresh database backup, the data-directory entries
 * accepted by a scope filter, the plain files in user-lib/jdbc, the pylib files listed by the
 * script manifest and, unless the scope is DATA_ONLY, the modules folder. Every .conf file is
 * rewritten on the way, with machine paths replaced by tokens. A backupinfo.xml entry is added
 * last.
 */
package com.garvozo.ignition.gateway.servlets;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.script.ScriptModuleManifest;
import com.garvozo.ignition.common.util.FileNamingHelper;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.util.BackupRestoreDelegate.BackupInfo;
import com.garvozo.ignition.gateway.util.BackupRestoreDelegate.BackupType;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.IgnitionSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Allows backups to be performed via a servlet.
 */
public class BackupServlet extends HttpServlet {
    
    /**
     * Base name handed to the database manager. The entry name in the zip is whatever file name
     * backupDatabase actually returns.
     */
    public static final String DB_BACKUP_FILE_BASENAME = "db_backup";
    
    /**
     * Tokens written into a backed-up .conf file in place of this machine's lib, data and logs
     * paths and the java command; see modifyIgnitionConf.
     */
    public static final String LIB_DIR_VARIABLE         = "@libdir@";
    public static final String DATA_DIR_VARIABLE        = "@datadir@";
    public static final String LOGS_DIR_VARIABLE        = "@logsdir@";
    public static final String JAVA_EXECUTABLE_VARIABLE = "@java_executable@";
    
    
    
    /**
     * Names the configuration files; the wrapper conf file name is asked of the gateway each time.
     */
    public static List<String> getConfigFiles(IgnitionGateway context) {
        return Arrays.asList(new String[]{"gateway.xml", context.getWrapperConfFileName(), "log4j.properties"});
    }
    
    /**
     * Minute-resolution timestamp passed as an argument to the bundle text for download file
     * names.
     */
    DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm");

    /**
     * Copy buffer size in bytes for streaming file contents into the zip.
     */
    private static final int CHUNK = 4096;
    /**
     * Every rewritten .conf line ends with this, whatever line ending the source used.
     */
    private static final String NEWLINE = "\n";

    /**
     * Returns true only when the HTTP session holds the web session under the wicket filter key,
     * that session has a user and the user's security levels pass the gateway's config
     * permissions. A missing system properties record throws instead of returning false.
     */
    private boolean verifyAuthenticatedSession(HttpServletRequest request) {
        GatewayContext context = (GatewayContext) getServletContext().getAttribute(GatewayContext.SERVLET_CONTEXT_KEY);

        SystemPropertiesRecord systemProperties = context.getSystemProperties();
        if (systemProperties == null)
            throw new IllegalStateException("Unable to find system properties.");

        PermissionsConfig configPermissions = systemProperties.getConfigPermissions();

        // getSession() creates a session when none exists, so a first-time visitor gets an empty
        // session and is refused at the next check.
        HttpSession httpSession = request.getSession();
        if (httpSession == null)
            return false;

        IgnitionSession session = (IgnitionSession) httpSession.getAttribute("wicket:WicketFilter:session");
        if (session == null)
            return false;

        WebAuthUserContext user = session.getUser();
        if (user == null)
            return false;

        final ImmutableCollection<SecurityLevelConfig> securityLevels = user.getSecurityLevels();
        return configPermissions.isAuthorized(securityLevels);
    }

    
    protected void doBackup(HttpServletRequest request, HttpServletResponse response) throws IOException {
        
        // Unauthorised requests get 403 before any header or body is written.
        if (!verifyAuthenticatedSession(request)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Only the end of the path matters: a path ending in full gives a full backup, one ending
        // in partial gives a data-only backup, and anything else gets 404.
        String path =  request.getPathInfo();

        String gatewayName = IgnitionGateway.get().getSystemProperties().getSystemName();
        // Characters that are illegal in file names are removed before the system name is used to
        // start the download name.
        String cleanGatewayName = FileNamingHelper.stripIllegalCharacters(gatewayName);

        BackupType type;
        String filename;

        if (path.endsWith("full")) {
            type = BackupType.FULL;
            // The rest of the name comes from bundle text filled in with the edition and the
            // timestamp.
            filename = cleanGatewayName + "_" +
                 BundleUtil.get().getString("FullBackupFilename",
                         PlatformEdition.get().toString(),
                         df.format(new Date()));
        } else if (path.endsWith("partial")) {
            type = BackupType.DATA_ONLY;
            filename = cleanGatewayName + "_" +
                    BundleUtil.get().getString("PartialBackupFilename",
                            PlatformEdition.get().toString(),
                            df.format(new Date()));
        }
        else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        // Headers are set before the body is streamed, so the browser saves the zip under
        // filename.
        response.setContentType(BundleUtil.get().getString("MimeType.GatewayBackup"));
        response.addHeader("content-disposition","attachment; filename=\"" + filename + "\"");
        
        try {
            // The zip goes straight to the response stream, with no temporary file. A failure is
            // logged with its stack trace and reported as 500 with the exception message.
            generateBackup(IgnitionGateway.get(), response.getOutputStream(), type);
        } catch (Exception e) {
            Logger.getLogger(getClass()).error("Error creating gateway backup file.", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());


        }
        
    }


    /**
     * Writes a complete zip to os and closes it; ZipOutputStream.close also closes os. scope
     * selects the data-dir filter and decides whether modules are included.
     */
    public static void generateBackup(IgnitionGateway context, OutputStream os, BackupType scope) throws Exception {
        String path = context.getSystemManager().getDataDir().getPath();
        ZipOutputStream zipOut = new ZipOutputStream(os);

        // hold the config lock while the backup files are collected
        synchronized (context.getRedundancyManager().getConfigLock()) {

            //add the database backup file
            File tmpDir = GatewayUtils.createTempDirectory();
            // The database is dumped into a fresh temp directory and copied into the zip root
            // under its own name, and then the temp directory is removed. A missing dump file
            // aborts the whole backup.
            File backupFile = context.getDbManager().getManager().backupDatabase(tmpDir, DB_BACKUP_FILE_BASENAME);
            if (!backupFile.exists()) throw new Exception("Unable to make database backup. \"" + backupFile.getPath() + "\" is missing.");
            addFile(zipOut,backupFile.getName(),backupFile,context);

            GatewayUtils.removeDirectory(tmpDir);

            //add the selected files in the data dir
            File homeDir = new File(path);
            FileFilter filter;
            // FULL uses fullFilter, and every other scope, DATA_ONLY included, uses
            // dataOnlyFilter.
            switch (scope) {
                case FULL:
                    filter = fullFilter;
                    break;
                case STANDARD:
                    filter = dataOnlyFilter;
                    break;
                default:
                    filter = dataOnlyFilter;
            }
            // listFiles returns null if the data dir is missing or unreadable, and then nothing is
            // added. Matching folders go in recursively at the zip root, and matching files go in
            // as root entries.
            File[] homeDirFiles = homeDir.listFiles(filter);
            if(homeDirFiles != null){
                for (File file : homeDirFiles) {
                    if (file.isDirectory())
                        addFolder(zipOut, file, "", context);
                    else
                        addFile(zipOut,file.getName(),file,context);
                }
            }

            
            //add user-lib/jdbc files (if they exist!)
            String userLibDirPath = context.getSystemManager().getUserLibDir().getPath();
            // Adds a trailing separator so the jdbc, pylib and modules paths below can be built by
            // plain concatenation.
            if (!userLibDirPath.endsWith(File.separator)) {
                userLibDirPath += File.separator;
            }

            String jdbcDirPath = userLibDirPath + "jdbc"+File.separator;
            File jdbcDir = new File(jdbcDirPath);
            if (jdbcDir.exists()) {
                // Only plain files are taken and subfolders are skipped. Entry names always use
                // '/', whatever the platform separator.
                File[] jdbcDirFiles = jdbcDir.listFiles(jdbcFolderFilter);
                if(jdbcDirFiles != null){
                    for (File file : jdbcDirFiles) { 
                        addFile(zipOut, "user-lib/jdbc/" + file.getName(), file, context);
                    }
                }
            }

            // add pylib files
            String pylibPath = userLibDirPath + "pylib" + File.separator;
            File pylibDir = new File(pylibPath);
            if (pylibDir.exists()) {
                try {
                    // The manifest's diff gives names relative to user-lib, and each one is stored
                    // under user-lib/. An exception from reading the manifest or from copying a
                    // listed file is logged, and the backup goes on without the remaining pylib
                    // files.
                    ScriptModuleManifest manifest = ScriptModuleManifest.read(pylibPath);
                    for(String filename: manifest.diff().getFilesList())
                    {
                        File file = new File(userLibDirPath + filename);
                        addFile(zipOut, "user-lib/" + filename, file, context);
                    }
                } catch (Exception e) {
                    Logger.getLogger(BackupServlet.class).error( "Error reading from script module manifest", e );
                }
            }

            // add module files
            if (scope != BackupType.DATA_ONLY) {
                String moduleDirPath = userLibDirPath + "modules"+File.separator;
                File moduleDir = new File(moduleDirPath);
                if (moduleDir.exists()) {
                    addFolder(zipOut, moduleDir, "user-lib/", context);
                }
            }
        }

        // add a backup info xml file to identify it as a gateway backup
        ZipEntry ze = new ZipEntry("backupinfo.xml");
        zipOut.putNextEntry(ze);
        // Records the platform version, the current time, the scope and the edition. It reads no
        // gateway files, so it is written after the config lock is released.
        BackupInfo bi = new BackupInfo(BundleUtil.get().getPlatformVersion(), new Date(), scope, PlatformEdition.get().toString());
        zipOut.write(bi.asUTF8XML());
        zipOut.closeEntry();

        // Closing writes the zip's central directory; without it the download is not a readable
        // archive.
        zipOut.close();
    }

    /**
     * Recursively add a directory to a zip output stream.
     * @param zipOut the zip output stream.
     * @param dir the directory to add.
     * @param path the relative path to the directory.
     * @param context
     * @throws IOException
     */
    private static void addFolder(ZipOutputStream zipOut, File dir, String path, IgnitionGateway context) throws IOException {

        // add the directory to the zip file
        addFile(zipOut, path + dir.getName() + "/", null, context);

        // add the contents of the directory (recursively)
        File[] files = dir.listFiles(tempFileFilter);
        // Each folder gets its own entry ending in '/' before its children, and hidden and .bak
        // children are skipped by tempFileFilter. Example: addFolder(z, modules, "user-lib/", ctx)
        // writes user-lib/modules/ and then user-lib/modules/x.jar.
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory())
                    addFolder(zipOut, f, path + dir.getName() + "/", context);
                else
                    addFile(zipOut,path + dir.getName() + "/" + f.getName(), f, context);
            }
        }
    }


    /**
     * Add a file to a zip output stream. If the file is null no data will be streamed into the ZipEntry.
     * This is useful for adding directories to the zip file.
     * @param zipOut the zip output stream.
     * @param name the name of the file in the zip file.
     * @param file the file to add, can be null.
     * @param context
     * @throws IOException
     */
    private static void addFile(ZipOutputStream zipOut, String name, File file, IgnitionGateway context) throws IOException {

        //add the entry
        ZipEntry ze = new ZipEntry(name);
        // A null file leaves the entry empty, which is how folder entries are made; the caller
        // supplies the trailing '/' for folder names.
        zipOut.putNextEntry(ze);

        //add data
        if (file != null) {
            // Any .conf file, at any depth, is rewritten instead of copied byte for byte.
            if (file.getName().endsWith(".conf"))
                modifyIgnitionConf(zipOut,file,context);
            else {
                FileInputStream fis = new FileInputStream(file);
                byte[] bytes = new byte[CHUNK];
                int bytesRead;
                // Copies in chunks until read returns -1, writing only the bytesRead prefix of the
                // buffer each time.
                while ((bytesRead = fis.read(bytes)) >= 0){
                    zipOut.write(bytes, 0, bytesRead);
                }
                fis.close();
            }
        }

        //end the entry
        zipOut.closeEntry();
    }

    /**
     * Takes the current config settings for folder locations and replaces them
     * with variable tokens. This allows us to restore to a different machine
     * while keeping config values.
     * @param zipOut the zip output stream to write the modified conf file to.
     * @param confFile the conf file to modify.
     * @throws IOException
     */
    private static void modifyIgnitionConf(ZipOutputStream zipOut, File confFile, IgnitionGateway context) throws IOException {

        //get the old file paths...
        File dataDir = context.getSystemManager().getDataDir();
        // The paths to be replaced are the gateway's current ones at backup time, not ones read
        // from the file.
        File logsDir = context.getSystemManager().getLogsDir();

        //connect to the conf file and extract the old library location
        BufferedReader reader = null;
        try {  
            reader = new BufferedReader(new FileReader(confFile));  
            String line = null;
            // The last line containing this property name sets libFolderPath.
            Pattern sourceLibFolderPattern = Pattern.compile("wrapper.java.library.path.1");
            String libFolderPath = null;
            LinkedList<String> lines = new LinkedList<String>();

            //load then store each line, and extract the source lib path
            while((line = reader.readLine()) != null) {  
                Matcher m = sourceLibFolderPattern.matcher(line);
                if(m.find()){
                    // Takes the text between the first '=' and any second one; for example
                    // "wrapper.java.library.path.1=lib" gives "lib".
                    libFolderPath = line.split("=")[1];
                }
                // All lines are kept in order so the file can be written back whole after the
                // substitutions.
                lines.add(line);
            }

            // Use forward slashes in the paths; the patterns below match
            // either separator at each slash.
            if (libFolderPath != null)
                libFolderPath = libFolderPath.replace("\\", "/");
            String dataDirPath = dataDir.getPath().replace("\\", "/");
            String logsDirPath = logsDir.getPath().replace("\\", "/");

            //find and fix the line...
            Pattern libFolderPattern = Pattern.compile(pathRegex("=" + libFolderPath));
            Pattern dataFolderPattern = Pattern.compile(pathRegex("=" + dataDirPath));
            Pattern logsFolderPattern = Pattern.compile(pathRegex("=" + logsDirPath));

            ListIterator<String> iter = lines.listIterator();

            while(iter.hasNext()) {
                String nextLine = iter.next();
                if (nextLine != null) {
                    Matcher m1 = libFolderPattern.matcher(nextLine);
                    Matcher m2 = dataFolderPattern.matcher(nextLine);
                    Matcher m3 = logsFolderPattern.matcher(nextLine);

                    String newNextLine = null;

                    // On each line only the first matching pattern, in the order lib, data, logs,
                    // is replaced, and only at its first occurrence. The java command line is
                    // replaced only when no path matched. The tokens contain no '$' or '\', so
                    // replaceFirst inserts them literally.
                    if (m1.find()) {
                        newNextLine = m1.replaceFirst("=" + LIB_DIR_VARIABLE);
                    } else if (m2.find()) {
                        // The match is a prefix, so "=C:/gw/data/backups" becomes
                        // "=@datadir@/backups" and keeps its relative tail.
                        newNextLine = m2.replaceFirst("=" + DATA_DIR_VARIABLE);
                    } else if (m3.find()){
                        newNextLine = m3.replaceFirst("=" + LOGS_DIR_VARIABLE);
                    } else if (nextLine.startsWith("wrapper.java.command=")) {
                        newNextLine = "wrapper.java.command=" + JAVA_EXECUTABLE_VARIABLE; 
                    }

                    if (newNextLine != null)
                        iter.set(newNextLine);
                }
            }

            //write the lines to the zip output stream
            iter = lines.listIterator();
            while (iter.hasNext()) {
                String nextLine = iter.next();
                nextLine = nextLine + NEWLINE;
                // getBytes uses the platform default charset.
                zipOut.write(nextLine.getBytes());
            }

        } finally {  
            // A failure while closing is ignored because every line has already been read.
            if (reader != null) {
                try {  
                    reader.close();  
                } catch (IOException ex) {  
                    // ignored
                }   
            }   
        }
    }


    /**
     * Builds a literal regex for a forward-slash path in which each '/' matches either separator.
     */
    private static String pathRegex(String path) {
        // A limit of -1 keeps empty parts, so leading, trailing and doubled slashes each still
        // yield a separator class. For example "=a/b" becomes \Q=a\E[/\\]\Qb\E.
        String[] parts = path.split("/", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                sb.append("[/\\\\]");
            sb.append(Pattern.quote(parts[i]));
        }
        return sb.toString();
    }

    /**
     * GET and POST behave the same.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doBackup(request,response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doBackup(request,response);
    }


    /**
     * True for directories whose path contains the themes .backup folder under data/modules;
     * because it is a substring test, folders below it match too. Every filter ORs this in, which
     * lets the folder through despite its leading dot.
     */
    private static boolean isPerspectiveThemeBackupFolder(File file) {
        return file.isDirectory() &&
                file.getPath().contains(
                "data" +File.separator+"modules"+File.separator+"com.garvozo.perspective"+
                        File.separator+"themes"+File.separator+".backup");
    }

    /**
     * Keeps top-level names that are in includes when lower-cased, plus any name ending in .conf
     * (compared case-sensitively). Hidden names and .bak files are dropped, and the trailing ||
     * admits the theme backup folder regardless.
     */
    private static final FileFilter dataOnlyFilter = new FileFilter() {
        private final Set<String> includes = Set.of("opc",
                "gateway.xml",
                "redundancy.xml",
                "log4j.properties",
                "opcua-clients-unknown.keystore",
                "certificates",
                "modules",
                "projects");

        @Override
        public boolean accept(File file) {
            String name = file.getName();
            return !name.startsWith(".") &&
                    !name.endsWith(".bak") &&
                    (includes.contains(name.toLowerCase())
                            || name.endsWith(".conf"))
                    || isPerspectiveThemeBackupFolder(file);
        }
    };

    /**
     * Used below the top level: keeps everything except hidden names and .bak files, plus the
     * theme backup folder.
     */
    private static final FileFilter tempFileFilter = file -> !file.getName().startsWith(".")
            && !file.getName().endsWith(".bak")
            || isPerspectiveThemeBackupFolder(file);

    @Deprecated
    private static final FileFilter partialFilter = new FileFilter() {
        // Same rule as fullFilter, except that core is also left out.
        private final Set<String> excludes = Set.of("datacache",
                "db",
                "logs",
                "core",
                "redundant_state");

        @Override
        public boolean accept(File file) {
            return !excludes.contains(file.getName().toLowerCase()) &&
                    !file.getName().startsWith(".") &&
                    !file.getName().equals("license.ipl") &&
                    !file.getName().startsWith("__")
                    || isPerspectiveThemeBackupFolder(file);

        }
    };

    /**
     * Keeps plain files only.
     */
    private static final FileFilter jdbcFolderFilter = file -> !file.isDirectory();

    @Deprecated
    private static final FileFilter fullFilter = new FileFilter() {
        // Keeps every top-level entry except these folders (compared lower-cased), hidden names,
        // license.ipl (exact match) and names starting with "__"; the theme backup folder is
        // always kept.
        private final Set<String> excludes = Set.of("datacache",
                "db",
                "logs",
                "redundant_state");


        @Override
        public boolean accept(File file) {
            return !excludes.contains(file.getName().toLowerCase()) &&
                    !file.getName().startsWith(".") &&
                    !file.getName().equals("license.ipl") &&
                    !file.getName().startsWith("__")
                    || isPerspectiveThemeBackupFolder(file);
        }
    };
}
