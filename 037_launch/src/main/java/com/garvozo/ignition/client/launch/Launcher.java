package com.garvozo.ignition.client.launch;

import com.garvozo.ignition.client.launch.d13n.BootstrapCompositeClassRejectListFilterContext;
import com.garvozo.ignition.client.launch.splash.SplashPanel;
import com.garvozo.ignition.client.launch.splash.SplashPanelFactory;
import com.garvozo.ignition.client.launch.steps.CacheStep;
import com.garvozo.ignition.client.launch.steps.CheckJpmsRequirementsStep;
import com.garvozo.ignition.client.launch.steps.CheckManifestStep;
import com.garvozo.ignition.client.launch.steps.ConnectStep;
import com.garvozo.ignition.client.launch.steps.DownloadJarsStep;
import com.garvozo.ignition.client.launch.steps.DownloadPyLibStep;
import com.garvozo.ignition.client.launch.steps.DownloadRuntimeStep;
import com.garvozo.ignition.client.launch.steps.DownloadTranslationsStep;
import com.garvozo.ignition.client.launch.steps.StartupStep;
import com.garvozo.ignition.client.launch.util.CertificateUtilities;
import com.garvozo.ignition.client.launch.util.LaunchSysProps;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStoreException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A ResourceBundle can have .properties files representing each locale you expect to be launched in
 * and a default with no locale extension. The approach taken would take the ResourceBundle that
 * contains a super set of keys. And then defines only the desired values as overridden. So the
 * single version of launch_<locale>.properties file could have just the single translated text
 * included that they wanted, for example.
 */
public class Launcher
{
    public static final String VERSION_STRING = "3.0";

    LaunchSpec spec;
    LauncherParent parent;
    LaunchParent launchParent;
    File cacheDir;
    ResourceBundle bundle;
    Map<String,Object> attributes = new HashMap<>();
    LaunchContext context;

    private static boolean firstLaunch = true;

    public static final String CACHE_DIR_KEY = "ia.cache.dir";

    /**
     * Builds the cache directory tree and the class reject list before any launch begins; fails
     * fast if the cache folder cannot be created.
     */
    public Launcher(LauncherParent parent, LaunchParent launchParent) throws LaunchException
    {
        this.parent = parent;
        this.launchParent = launchParent;
        bundle = ResourceBundle.getBundle("launch");

        // Resolves the client home directory, which may be moved by a redirect file, and publishes
        // it as the ia.cache.dir system property.
        File ignitionDir = updateDotIgnitionDir(bundle.getString("CacheDir"));

        File cache = new File(ignitionDir, "cache");
        if (!cache.exists() && !cache.mkdirs())
        {
            System.err.printf("Unable to create \"cache\" directory under \""
                              + "%s\"\n", ignitionDir.getPath());
            throw new LaunchException("FATAL - unable to create cache directory.");
        }

        cacheDir = cache;

        Path pathToLauncherUserClassRejectListFile = ignitionDir.toPath()
            .resolve("clientlauncher-data")
            .resolve("d13n")
            .resolve("class-reject-list");

        // Must run before anything deserializes data, such as the retarget argument file read
        // later in startup.
        BootstrapCompositeClassRejectListFilterContext.initialize(pathToLauncherUserClassRejectListFile);

        if (LaunchSysProps.BOOTSTRAP_DEBUG.valueOr(false))
        {
            // Only with bootstrap debug enabled: at JVM exit the whole launch log is written next
            // to the cache folder as launch_debug_<timestamp>.log.
            Runtime.getRuntime().addShutdownHook(new Thread("bootstrap-logging")
            {
                public void run()
                {
                    String ts = String.format("%tF_%1$tH-%1$tM-%1$tS", new Date());
                    File logFile = new File(cacheDir.getParent() + File.separator + "launch_debug_" + ts + ".log");

                    try (PrintStream fw = new PrintStream(logFile, StandardCharsets.UTF_8))
                    {
                        // The cast relies on startLauncher always storing a LaunchContextImpl;
                        // context stays null if the JVM exits before a launch starts.
                        fw.append(((LaunchContextImpl) context).getLogContents());
                    }
                    catch (IOException e)
                    {
                        context.log("Unable to save debug log");
                    }
                }
            });
        }
    }


    @SuppressWarnings("CallToPrintStackTrace")
    public static File updateDotIgnitionDir(String cacheDirName) throws LaunchException
    {
        String userHomeString = System.getProperty("user.home");
        String os = System.getProperty("os.name");
        // On Windows, user.home can come back holding an unexpanded %VAR% placeholder, so
        // USERPROFILE is used instead.
        if (userHomeString.contains("%") && os.toLowerCase(Locale.ROOT).contains("win"))
        {
            userHomeString = System.getenv("USERPROFILE");
        }

        File home = new File(userHomeString);
        if (!home.exists() || !home.isDirectory())
        {
            System.err.printf("User home directory \"%s\" doesn't exist.\n", userHomeString);
            throw new LaunchException("FATAL - no home directory.");
        }

        File ignitionDir = new File(home, cacheDirName);
        if (!ignitionDir.exists() && !ignitionDir.mkdirs())
        {
            System.err.printf("Unable to create cache directory \"%s\" "
                              + "under folder \"%s\"%n", cacheDirName, userHomeString);
            throw new LaunchException("FATAL - unable to create client home directory.");
        }

        // Only the first line of redirect.txt is used, taken as a folder path. If that folder
        // cannot be created, or reading fails, the default directory is kept.
        File redirect = new File(ignitionDir, "redirect.txt");
        if (redirect.exists() && redirect.canRead())
        {
            System.out.print("Redirect file found.");
            try (BufferedReader reader = new BufferedReader(new FileReader(redirect, StandardCharsets.UTF_8)))
            {
                String line = reader.readLine();
                if (line != null)
                {
                    File redirectFolder = new File(line);
                    if (redirectFolder.exists() || redirectFolder.mkdirs())
                    {
                        ignitionDir = redirectFolder;
                        System.out.printf("Redirecting cache directory to: \"%s\"%n", line);
                    }
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        System.setProperty(CACHE_DIR_KEY, ignitionDir.getAbsolutePath());
        return ignitionDir;
    }



    /**
     * This method provides access to the directory used for storing cache assets for the launching application.
     *
     * @return A File object representing the launching application's caching directory.
     */
    public File getCacheDir() {
        return cacheDir;
    }

    public static boolean isFirstLaunch() {
        return firstLaunch;
    }


    /**
     * Will tell the launcher that the app has finished launching. After this, isFirstLaunch()
     * will return false.
     */
    public static void notifyLaunchFinished()
    {
        firstLaunch = false;
    }


    /**
     * Builds a launch spec from system properties. A main class and at least one gateway address
     * are required, otherwise launching aborts.
     */
    public static LaunchSpec getJNLPLaunchSpec() throws LaunchException
    {
        String mainClass = LaunchSysProps.MAIN.value();
        if (mainClass == null || mainClass.isEmpty())
        {
            System.err.printf("Launch parameter \"%s\" missing.\n", LaunchSysProps.MAIN.key());
            throw new LaunchException("FATAL - no main defined");
        }

        String platformEdition = LaunchSysProps.EDITION.value();
        List<String> availablePlugins = LaunchSysProps.PLUGINS.getValue(",");

        String projectName = LaunchSysProps.PROJECT.value();

        // When no scope is given, it is inferred from the main class name: "D" if the name
        // contains "designer", otherwise "C".
        String scope = LaunchSysProps.SCOPE.value();
        if (scope != null && !scope.isEmpty())
        {
            scope = scope.toUpperCase(Locale.ROOT);
        }
        else if (mainClass.contains("designer"))
        {
            scope = "D";
        }
        else
        {
            scope = "C";
        }

        List<GatewayAddress> addresses = Collections.emptyList();

        List<String> addressStrings = LaunchSysProps.GATEWAY_ADDRESSES.value();
        if (addressStrings != null && !addressStrings.isEmpty())
        {
            addresses = addressStrings.stream()
                .map(GatewayAddress::parse)
                .collect(Collectors.toList());
        }

        if (addresses.isEmpty())
        {
            throw new LaunchException("FATAL - no gateway addresses.");
        }

        // Without a timestamp property, the current time is used.
        long ts = LaunchSysProps.TIMESTAMP.valueOr(System.currentTimeMillis());

        return new LaunchSpec(mainClass, ts, addresses, platformEdition, availablePlugins, projectName, scope, null);
    }

    /**
     * Runs the launcher again with the last launch spec.
     */
    public void restartLauncher() throws LaunchException
    {
        if (spec == null)
        {
            throw new LaunchException("Cannot call restartLauncher() before startLauncher()");
        }
        startLauncher(spec);
    }

    public LaunchSpec getLastSpec()
    {
        return spec;
    }

    /**
     * Deletes launch_error_*.log files whose embedded timestamp is more than seven days old; names
     * that fail to parse are left in place.
     */
    private void cleanupLaunchLogs()
    {
        File dir = cacheDir.getParentFile();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -7);
        Date oneWeekAgo = cal.getTime();

        // listFiles returns null if the directory cannot be read, which would throw here.
        for (File f : dir.listFiles())
        {
            String name = f.getName();

            if (name.startsWith("launch_error_") && name.endsWith(".log"))
            {
                // 13 is the length of "launch_error_" and 4 is the length of ".log", so
                // "launch_error_2024-01-05_09-30-00.log" yields "2024-01-05_09-30-00".
                String dateStr = name.substring(13, name.length() - 4);
                try
                {
                    Date date = sdf.parse(dateStr);
                    if (oneWeekAgo.after(date))
                    {
                        f.delete();
                    }
                }
                catch (ParseException ignored) { }
            }
        }
    }

    /**
     * Starts the launch process.  The process is done asynchronously.  Either an error
     * will be shown or the main application will be showed.
     *
     * @throws LaunchException if unable to start launch
     */
    public void startLauncherInitial() throws LaunchException
    {
        startLauncherInitial(null, null);
    }


    /**
     * Starts the launch process. The process is done asynchronously.  Either an error
     * will be shown or the main application will be showed.
     *
     * @param username Will be used for external authentication. Optional value, null is ok.
     * @param password Will be used for external authentication. Optional value, null is ok.
     * @throws LaunchException if unable to start launch.
     */
    public void startLauncherInitial(String username, String password) throws LaunchException
    {
        String retargetToken = LaunchSysProps.RETARGET_TOKEN.value();
        // A retarget token means this process was started by another client; its spec and
        // attributes come from the token's argument file rather than from system properties.
        if (retargetToken == null)
        {
            if (username != null && password != null)
            {
                attributes.put("sso-username", username);
                attributes.put("sso-password", password);
            }

            LaunchSpec spec = getJNLPLaunchSpec();
            startLauncher(spec);
        }
        else
        {
            startLauncherFromRetarget(retargetToken);
        }

        // cleanup old retarget files
        RetargetTokenRetainer.cleanupOldRetargetFiles(cacheDir, retargetToken);
        cleanupLaunchLogs();
    }

    private void startLauncherFromRetarget(String token) throws LaunchException
    {
        RetargetArgs args = readRetargetArgs(cacheDir, token);
        attributes = args.getAttributes();
        startLauncher(args.getSpec());

        // A daemon thread, so it never keeps the JVM alive; it refreshes the lock file so other
        // clients' cleanup passes treat this token as in use.
        Thread retainer = new Thread(new RetargetTokenRetainer(cacheDir, token), "RetargetTokenRetainer");
        retainer.setDaemon(true);
        retainer.start();
    }

    private static class RetargetTokenRetainer implements Runnable
    {
        private static final long TEN_MINUTES = 1000 * 60 * 10;
        private static final long ONE_HOUR = 1000 * 60 * 60;

        File cacheDir;
        String retargetToken;

        RetargetTokenRetainer(File cacheDir, String retargetToken)
        {
            this.cacheDir = cacheDir;
            this.retargetToken = retargetToken;
        }

        @Override
        public void run()
        {
            // Rewrites the timestamp every ten minutes, well inside the one hour expiry that
            // cleanupOldRetargetFiles applies, until interrupted.
            File file = new File(cacheDir, "retarget_" + retargetToken + ".lck");

            while (true)
            {
                try
                {
                    writeTimestamp(file);
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }

                try
                {
                    Thread.sleep(TEN_MINUTES);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }

        /**
         * Writes a timestamp to the file specified.
         *
         * @param f The file to write the timestamp to.
         * @throws IOException Propagated unhandled.
         */
        private static void writeTimestamp(File f) throws IOException
        {
            try (DataOutputStream stream = new DataOutputStream(new FileOutputStream(f)))
            {
                stream.writeLong(System.currentTimeMillis());
            }
        }

        /**
         * Reads a long value from the file specified, representing a timestamp.
         *
         * @param f The file to read the timestamp from.
         * @return A timestamp as a long, relative to the Unix epoch.
         * @throws IOException Propagated unhandled.
         */
        private static long readTimestamp(File f) throws IOException
        {
            try (DataInputStream stream = new DataInputStream(new FileInputStream(f)))
            {
                return stream.readLong();
            }
        }

        /**
         * Looks for older lock files in the cache directory. If it finds one, and the timestamp in it is
         * older than 1 hour, then it will delete it along with its argument and jar files. Tokens without
         * a lock file get a fresh one.
         *
         * @param cacheDir The cache directory to check for lock files in.
         * @param omit     The token whose files are left untouched; may be null.
         */
        static void cleanupOldRetargetFiles(File cacheDir, String omit)
        {
            Set<String> tokens = new HashSet<>();

            String[] names = cacheDir.list();

            // Matches names like retarget_0A1B2C3D.lck or launchclient_0A1B2C3D.jar: an
            // eight-character uppercase hex token, then a three-character extension.
            Pattern p = Pattern.compile("[^_]*_([A-F0-9]{8})\\....");

            // determine all of the tokens that are present in the cache dir
            for (String s : names)
            {
                Matcher m = p.matcher(s);
                if (m.matches())
                {
                    String token = m.group(1);
                    if (token != null && !token.equals(omit))
                    {
                        tokens.add(token);
                    }
                }
            }

            for (String token : tokens)
            {
                File lockFile = new File(cacheDir, "retarget_" + token + ".lck");
                File argsFile = new File(cacheDir, "retarget_" + token + ".tmp");
                File jarFile = new File(cacheDir, "launchclient_" + token + ".jar");

                try
                {
                    // A token with no lock file gets one stamped now rather than being deleted, so
                    // its files last at least another hour.
                    if (!lockFile.exists())
                    {
                        writeTimestamp(lockFile);
                        continue;
                    }

                    long ts = readTimestamp(lockFile);
                    long now = System.currentTimeMillis();

                    if (ts < now - ONE_HOUR)
                    {
                        lockFile.delete();
                        argsFile.delete();
                        jarFile.delete();
                    }
                }
                catch (IOException ignored) { }
            }
        }
    }

    /**
     * Deserializes the RetargetArgs that the launching client wrote for this token; a missing,
     * unreadable or malformed file is fatal.
     */
    static RetargetArgs readRetargetArgs(File cacheDir, String token) throws LaunchException
    {
        File argsFile = new File(cacheDir, "retarget_" + token + ".tmp");
        if (!argsFile.exists() || !argsFile.isFile() || !argsFile.canRead())
        {
            throw new LaunchException("FATAL - cannot find retarget argument file for token \""
                                      + token + "\"");
        }

        try (ObjectInputStream argsIn = new ObjectInputStream(new FileInputStream(argsFile)))
        {
            return (RetargetArgs) argsIn.readObject();
        }
        catch(Exception e)
        {
            throw new LaunchException("FATAL - unable to read retarget argument file.", e);
        }
    }

    /**
     * Creates the internal launch context based on the launch spec, sets up the SSL context, and runs the
     * launch steps (connect, download, startup) on a background thread.
     *
     * @param spec         The
     *                     {@link LaunchSpec}
     *                     to use.
     * @throws LaunchException if the SSL context cannot be set up.
     */
    public void startLauncher(LaunchSpec spec) throws LaunchException
    {
        this.spec = spec;

        LaunchContext lastContext = this.context;

        // A restart reuses the previous context's gateway cache directory and runs a reduced step
        // list; the first launch, or one with no prior context, runs the full download sequence.
        boolean restart = !firstLaunch && lastContext != null;

        LaunchContextImpl context = new LaunchContextImpl(bundle, spec, cacheDir, launchParent, attributes);
        this.context = context;
        context.loadAddressesFromCache();

        try
        {
            CertificateUtilities.injectDefaultSslContext();
        }
        catch (CertificateUtilities.TrustStoreTypeException e)
        {
            throw new LaunchException(e.getMessage(), e);
        }
        catch (KeyStoreException e)
        {
            throw new LaunchException("Error creating SSL Context", e);
        }
        catch (Exception e)
        {
            throw new LaunchException("Unable to setup ssl context", e);
        }

        List<LaunchStep> steps = new ArrayList<>();

        if (restart)
        {
            context.setGwCacheDir(lastContext.getGwCacheDir());
            steps.add(new ConnectStep(context, 1));
            steps.add(new CheckManifestStep(context));
            steps.add(new DownloadTranslationsStep(context));
        }
        else
        {
            steps.add(new ConnectStep(context, 1));
            steps.add(new CacheStep(context));
            steps.add(new DownloadJarsStep(context));
            steps.add(new DownloadPyLibStep(context));
            steps.add(new DownloadTranslationsStep(context));
            steps.add(new DownloadRuntimeStep(context));
            steps.add(new CheckJpmsRequirementsStep(context));
        }
        // StartupStep always runs last in both sequences.
        steps.add(new StartupStep(context));

        SplashPanel splash = SplashPanelFactory.getShared().createSplashPanel();
        splash.init(steps);
        parent.showSplash(splash);

        // Steps run on a new thread; failures go to handleError rather than to this caller.
        new Thread(new StepRunner(context, steps, splash)).start();
    }

    private class StepRunner extends AbstractStepRunner
    {
        LaunchContextImpl context;

        StepRunner(LaunchContextImpl context, List<LaunchStep> steps, SplashPanel splash)
        {
            super(steps, splash);
            this.context = context;
        }

        /**
         * Writes the log collected so far and the stack trace to launch_error_<timestamp>.log;
         * these are the files cleanupLaunchLogs later ages out. A failure to write is printed and
         * then the user is still notified.
         */
        @SuppressWarnings("CallToPrintStackTrace")
        protected void handleError(LaunchStep currentStep, Throwable ex)
        {
            try
            {
                String ts = String.format("%tF_%1$tH-%1$tM-%1$tS", new Date());
                File logFile = new File(cacheDir.getParent() + File.separator + "launch_error_" + ts + ".log");

                PrintStream fw = new PrintStream(new FileOutputStream(logFile));
                fw.append(context.getLogContents());
                fw.println();
                fw.printf("Launch failed on step \"%s\" with error:", currentStep != null
                                                                       ? currentStep.getClass().getSimpleName()
                                                                       : "none");
                fw.println();
                ex.printStackTrace(fw);
                fw.close();
            }
            catch (Exception ex2)
            {
                ex2.printStackTrace();
            }

            // The bundle's Error.Message text is a format string whose single placeholder gets
            // "ExceptionType: message".
            String message = String.format(context.getBundle().getString("Error.Message"), ex.getClass()
                .getSimpleName() + ": " + ex.getMessage());
            parent.handleError(message);
        }

        protected void stepsFinished()
        {

        }
    }
}
