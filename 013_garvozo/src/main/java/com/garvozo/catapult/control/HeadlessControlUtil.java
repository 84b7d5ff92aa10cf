/*
 * Implements a command-line tool that picks one main command from the arguments and carries it out
 * against a gateway, then prints the result and exits with 0 on success or 1 on any error. main
 * reads the data and current directories from the first two arguments, builds the instance, and
 * parses the rest with commons-cli. It then routes to one instance method, and each method sends
 * typed request objects through a fresh GcuClient and turns the typed response into a message. The
 * instance holds the data directory, the current directory and a resource bundle. Every prompt
 * reads from one shared stdin scanner, and the SSL export commands share one path and overwrite
 * routine in an abstract inner exporter.
 */
package com.garvozo.catapult.control;

import com.garvozo.catapult.IgnitionServer;
import com.garvozo.catapult.control.action.RestoreAction;
import com.garvozo.catapult.control.view.HeadlessController;
import com.garvozo.catapult.requests.ApplyLicenseRequest;
import com.garvozo.catapult.requests.ClearSslKeyStoreRequest;
import com.garvozo.catapult.requests.ExportSslAssetRequest;
import com.garvozo.catapult.requests.GatewayBackupRequest;
import com.garvozo.catapult.requests.GcuRequest;
import com.garvozo.catapult.requests.GetContextStateRequest;
import com.garvozo.catapult.requests.GetMainContextDetailsRequest;
import com.garvozo.catapult.requests.GetThreadDumpRequest;
import com.garvozo.catapult.requests.GetWebServerStateRequest;
import com.garvozo.catapult.requests.OfflineActivationRequest;
import com.garvozo.catapult.requests.OfflineUnactivateRequest;
import com.garvozo.catapult.requests.ReloadSslKeyStoreRequest;
import com.garvozo.catapult.requests.ResetPasswordRequest;
import com.garvozo.catapult.requests.RestartJVMRequest;
import com.garvozo.catapult.requests.SetWebSettingsRequest;
import com.garvozo.catapult.requests.UnactivateLicenseRequest;
import com.garvozo.catapult.responses.ApplyLicenseResponse;
import com.garvozo.catapult.responses.GatewayBackupResponse;
import com.garvozo.catapult.responses.GcuResponse;
import com.garvozo.catapult.responses.GetContextStateResponse;
import com.garvozo.catapult.responses.GetMainContextDetailsResponse;
import com.garvozo.catapult.responses.GetThreadDumpResponse;
import com.garvozo.catapult.responses.GetWebServerStateResponse;
import com.garvozo.catapult.responses.GetWebSettingsResponse;
import com.garvozo.catapult.responses.OfflineActivationResponse;
import com.garvozo.catapult.responses.OfflineUnactivateResponse;
import com.garvozo.catapult.responses.ResetPasswordResponse;
import com.garvozo.catapult.responses.RestartJvmResponse;
import com.garvozo.catapult.responses.SetWebSettingsResponse;
import com.garvozo.catapult.responses.SslKeyStoreResponse;
import com.garvozo.catapult.responses.UnactivateLicenseResponse;
import com.garvozo.catapult.util.FileUtil;
import com.garvozo.ignition.gateway.ssl.PemUtil;
import com.garvozo.ignition.gateway.ssl.SslManager;
import com.garvozo.ignition.security.d13n.CompositeClassRejectListFilter;
import com.garvozo.ignition.security.d13n.SysOutLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.IOUtils;

/**
 * Each command method returns a user-facing string or throws an Exception whose chain main prints.
 * A null response from GcuClient.sendRequest is always treated as the gateway not answering.
 */
public class HeadlessControlUtil {
    /**
     * Pattern yields an eight-digit day stamp, a hyphen and a four-digit hour-minute stamp. It is
     * used in default names for backup, key store and private key files so repeated runs get
     * distinct names.
     */
    private static final DateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HHmm");
    /**
     * Anchored at both ends: three word characters, an optional hyphen, then three word
     * characters. Both "ABC-123" and "ABC123" match, but a seven-character key without the hyphen
     * does not.
     */
    private static final String CDKEY_expr = "^\\w{3}-?\\w{3}+$";
    private static final Pattern CDKEY_pattern = Pattern.compile(CDKEY_expr);
    private final String dataDir;
    /**
     * Not final because several commands append File.separator to it before joining it with a
     * relative path. main already adds the separator, so those appends only matter for other
     * callers.
     */
    private String currentDir;
    private final ResourceBundle bundle;

    /**
     * One shared instance, so successive prompts in a single run read consecutive lines from the
     * same buffered stdin instead of separate scanners competing for input.
     */
    private static final java.util.Scanner SCANNER = new java.util.Scanner(System.in, StandardCharsets.UTF_8);
    /**
     * Prefix that marks a failure in the strings returned by RestoreAction. restoreGatewayBackup
     * strips it and rethrows the remainder as an exception message.
     */
    public static final String ERROR_PREFIX = "ERROR: ";

    /**
     * Loads the resource bundle and sets up the class reject list filter before any command runs.
     * Constructing an instance therefore has process-wide side effects beyond storing the two
     * directories.
     */
    public HeadlessControlUtil(String dataDir, String currentDir) {
        this.dataDir = dataDir;
        this.currentDir = currentDir;

        // Throws MissingResourceException if the bundle cannot be found, so no instance can be
        // built without it. Only the gcu.service.name key is read later, in restoreGatewayBackup.
        bundle = ResourceBundle.getBundle("com/garvozo/catapult/catapult");

        // Example: a dataDir of "/data/" resolves to "/data/d13n/class-reject-list".
        Path pathToUserClassRejectListFile = Path.of(dataDir).resolve("d13n").resolve("class-reject-list");

        // The anonymous logger overrides info and infof so both print only when isDebugEnabled()
        // is true. Other log levels fall through to SysOutLogger unchanged.
        CompositeClassRejectListFilter.initialize(new SysOutLogger("ignition.gcu.debug") {
            @Override
            public void info(String s) {
                if (isDebugEnabled()) {
                    super.info(s);
                }
            }

            @Override
            public void infof(String s, Object... objects) {
                if (isDebugEnabled()) {
                    super.infof(s, objects);
                }
            }
        }, pathToUserClassRejectListFile);
    }

    /**
     * The first two arguments are positional directories, read before commons-cli parsing. An
     * optional third argument of "---unactivate" takes a fast path that never reaches option
     * parsing. Every branch ends in System.exit except the help printouts for missing or unknown
     * commands.
     */
    public static void main(String[] args) {
        HeadlessControlUtil hcu = null;
        // With fewer than two arguments hcu stays null. The parse below still runs, so a parse
        // failure or a bare help request still prints usage.
        if (args.length > 1) {
            String[] dataDirLine;
            String dataDir;
            // Accepts "name=value" or a bare path. Example: "dataDir=/opt/gw" splits into
            // ["dataDir", "/opt/gw"], and the second element becomes dataDir.
            if (args[0].contains("=")) {
                dataDirLine = args[0].split("=");
                dataDir = dataDirLine[1];
            } else {
                dataDir = args[0];
            }
            // A trailing separator is guaranteed here because later code concatenates currentDir
            // directly with relative file names. Example: "/opt/gw" becomes "/opt/gw/" on a system
            // where the separator is "/".
            if (!dataDir.endsWith(File.separator)) {
                dataDir += File.separator;
            }
            String currentDir;
            String[] currentDirLine;
            if (args[1].contains("=")) {
                currentDirLine = args[1].split("=");
                currentDir = currentDirLine[1];
            } else {
                currentDir = args[1];
            }
            if (!currentDir.endsWith(File.separator)) {
                currentDir += File.separator;
            }
            hcu = new HeadlessControlUtil(dataDir, currentDir);

            // Fast path keyed on the exact three-dash token. It unactivates through the gateway
            // and writes any returned unactivation file into currentDir, then exits without
            // parsing the remaining arguments.
            if (args.length > 2) {
                String action = args[2];
                if ("---unactivate".equals(action)) {
                    String commandResult = null;
                    try {
                        commandResult = hcu.unactivateLicense(currentDir);
                    } catch (Exception e) {
                        System.err.println("License could not be deactivated: " + e.getMessage());
                        System.exit(1);
                    }
                    System.out.println(commandResult);
                    System.exit(0);
                }
            }
        }

        // mainCommands and optionalArguments are kept apart so help can list them under separate
        // headings. allArguments merges them for parsing.
        Options mainCommands = new Options();
        OptionGroup mainCommandsOptionGroup = new OptionGroup();
        Options optionalArguments = new Options();
        Options allArguments = new Options();

        Option backupOption = new Option("b", "backup", true,
            "Downloads a gateway backup (.gwbk) file and saves to the specified path");
        backupOption.setArgName("new file path");
        mainCommands.addOption(backupOption);

        // restoreOption is built before the o, d and m options that modify it. Those modifiers are
        // only read when the selected command is 's'.
        Option restoreOption = Option.builder("s").longOpt("restore")
            .hasArg()
            .argName(".gwbk file path")
            .desc("Restores a gateway backup (.gwbk) file")
            .build();
        mainCommands.addOption(restoreOption);

        Option namedRestoreOption = new Option("o", "name", true,
            "Use with the --restore flag to override the gateway name after the restore completes");
        namedRestoreOption.setArgName("new gateway name");
        optionalArguments.addOption(namedRestoreOption);

        Option restoreDisabledOption = new Option("d", "disabled", false,
            "Use with the --restore flag to disable all items after gateway restoration and restart");
        optionalArguments.addOption(restoreDisabledOption);

        Option backupOnlyOption = new Option("m", "skip-gateway-contact", false,
            "Use with the --restore flag to skip contacting a running gateway and stage the restore file directly");
        optionalArguments.addOption(backupOnlyOption);

        Option backupTimeoutOption = Option.builder("z").longOpt("timeout")
            .desc("Use with the --backup flag to specify the timeout in seconds to wait for a backup. " +
                  "Default is 60 seconds")
            .hasArg()
            .argName("seconds")
            .build();
        optionalArguments.addOption(backupTimeoutOption);

        Option helpOption = new Option("h", "help", false, "Shows the usage for this command");
        mainCommands.addOption(helpOption);

        Option infoOption = new Option("i", "info", false,
            "Retrieves server status and port information from the Gateway if it is running");
        mainCommands.addOption(infoOption);

        Option restartOption = new Option("r", "restart", false,
            "Restarts the Gateway");
        mainCommands.addOption(restartOption);

        Option httpPortOption = new Option("k", "port", true,
            "Changes the Gateway http port. Changes take effect immediately without a Gateway restart required." +
                " All traffic to the old port will be terminated.");
        httpPortOption.setArgName("new port");
        mainCommands.addOption(httpPortOption);

        Option httpsPortOption = new Option("l", "sslport", true,
            "Changes the Gateway https port. Changes take effect immediately without a Gateway restart required." +
                " All traffic to the old port will be terminated.");
        httpsPortOption.setArgName("new port");
        mainCommands.addOption(httpsPortOption);

        Option passwdOption = new Option("p", "passwd", false,
            "Resets the Gateway login password");
        mainCommands.addOption(passwdOption);

        Option threadDumpOption = new Option("t", "tdump", false,
            "Performs a thread dump in the Gateway and prints the dump to the command line");
        mainCommands.addOption(threadDumpOption);

        Option yesOption = new Option("y", "promptyes", false,
            "Automatically answers any user prompts with 'y' response");
        optionalArguments.addOption(yesOption);

        Option offlineActivateOption = new Option("a", "activate", true,
            "Retrieves an activation_request.txt file from the Gateway for offline activation");
        offlineActivateOption.setArgName("cd-key");
        mainCommands.addOption(offlineActivateOption);

        Option useLicenseOption = new Option("w", "uselicense", true,
            "Applies a license.ipl file to the Gateway");
        useLicenseOption.setArgName(".ipl file path");
        mainCommands.addOption(useLicenseOption);

        // optionalArg(true) lets -u appear with or without a key. Without one, getOptionValue("u")
        // returns null and getUnactivationFile targets the primary license.
        Option unactivateOption = Option.builder("u").longOpt("unactivate")
            .desc("Retrieves an unactivation_message.txt file from the Gateway for offline unactivation. " +
                "Optionally, can include a license key to target for unactivation. Default is the primary license.")
            .optionalArg(true)
            .argName("cd-key")
            .build();
        mainCommands.addOption(unactivateOption);

        Option clearKeyStoreOption = new Option("c", "clearks", false,
            "Clears the gateway's SSL / TLS setup. The gateway's SSL / TLS connector will be immediately shut down.");
        mainCommands.addOption(clearKeyStoreOption);

        Option reloadKeyStoreOption = new Option("g", "reloadks", false,
            "Reloads the gateway's SSL key store from disk. The gateway's SSL / TLS connector will not be interrupted. " +
            "Existing connections will use the previous certificate while new connections will be served the new certificate.");
        mainCommands.addOption(reloadKeyStoreOption);

        Option exportKeyStoreOption = new Option("e", "exportks", true,
            "Exports the gateway's SSL key store in PKCS12 format and saves to the specified path");
        exportKeyStoreOption.setArgName("new file path");
        mainCommands.addOption(exportKeyStoreOption);

        Option exportPrivateKeyOption = new Option("f", "exportpk", true,
            "Exports the private key from the gateway's SSL key store in PEM format and saves to the specified path");
        exportPrivateKeyOption.setArgName("new file path");
        mainCommands.addOption(exportPrivateKeyOption);

        Option noCryptOption = new Option("n", "nocrypt", false,
                "Add to the export private key command to not encrypt the private key");
        optionalArguments.addOption(noCryptOption);

        // Optional arguments are added to allArguments individually, so any number of them may be
        // combined.
        optionalArguments.getOptions().forEach(allArguments::addOption);
        // Placing every main command in one OptionGroup makes them mutually exclusive. Giving two
        // of them makes parse throw a ParseException, which reaches the catch below. The group is
        // not marked required, so giving none is not a parse error.
        mainCommands.getOptions().forEach(mainCommandsOptionGroup::addOption);
        allArguments.addOptionGroup(mainCommandsOptionGroup);

        CommandLineParser parser = new DefaultParser();
        CommandLine line = null;
        try {
            // The two leading directory arguments are passed to the parser as well. Tokens without
            // a leading dash are kept as plain leftover arguments, and nothing reads them back.
            line = parser.parse(allArguments, args);
        } catch (ParseException e) {
            System.err.println("Error! " + e.getMessage());
            printHelp(mainCommands, optionalArguments);
            System.exit(1);
        }

        // Finds the parsed Option whose short name equals the group's selected name, so the
        // command's own argument value can be read from it. The result is null when only optional
        // arguments were given.
        Option mainCommand = Arrays.stream(line.getOptions())
            .filter(opt -> opt.getOpt().equals(mainCommandsOptionGroup.getSelected()))
            .findFirst()
            .orElse(null);
        // Example: running with only "-y" parses fine, but no main command is selected, so usage
        // is printed and main returns normally.
        if (line.getOptions().length < 1 || mainCommand == null) {
            printHelp(mainCommands, optionalArguments);
        } else {
            // All modifier flags are read up front for every command, even though each command
            // method uses only a subset.
            boolean overwriteOK = line.hasOption('y');
            boolean restoreDisabled = line.hasOption('d');
            boolean restoreSkipContact = line.hasOption('m');
            boolean noCrypt = line.hasOption('n');
            boolean namedRestore = line.hasOption('o');
            String restoreName = line.getOptionValue('o', "");
            // Integer.parseInt throws NumberFormatException for a non-numeric -z value. This line
            // sits before the try block below, so its catch does not handle that exception.
            int backupTimeout = Integer.parseInt(line.getOptionValue('z',"60"));

            assert hcu != null;
            String commandResult = null;
            try {
                // Option.getId returns the first character of the short name as an int. Example:
                // "--backup" has short name "b", so the switch enters case 'b'.
                int optionId = mainCommand.getId();

                switch(optionId) {
                    case 'i':
                        commandResult = hcu.getInfo();
                        break;
                    case 'r':
                        commandResult = hcu.restartGateway();
                        break;
                    case 'k':
                        commandResult = hcu.setHttpPort(mainCommand);
                        break;
                    case 'l':
                        commandResult = hcu.setHttpsPort(mainCommand);
                        break;
                    case 'p':
                        commandResult = hcu.resetPassword();
                        break;
                    case 't':
                        commandResult = hcu.threadDump();
                        break;
                    case 'w':
                        commandResult = hcu.applyLicenseIpl(mainCommand);
                        break;
                    case 'a':
                        commandResult = hcu.getActivationFile(mainCommand, overwriteOK);
                        break;
                    case 'u':
                        commandResult = hcu.getUnactivationFile(overwriteOK, line.getOptionValue("u"));
                        break;
                    case 'b':
                        commandResult = hcu.retrieveGatewayBackup(mainCommand, overwriteOK, backupTimeout);
                        break;
                    case 's':
                        commandResult = hcu.restoreGatewayBackup(mainCommand, restoreDisabled, overwriteOK,
                            namedRestore, restoreName, restoreSkipContact);
                        break;
                    // Help prints directly and leaves commandResult null, so nothing more is
                    // printed and the process exits with 0.
                    case 'h':
                        printHelp(mainCommands, optionalArguments);
                        break;
                    case 'c':
                        commandResult = hcu.clearSslKeyStore();
                        break;
                    case 'g':
                        commandResult = hcu.reloadSslKeyStore();
                        break;
                    case 'e':
                        commandResult = hcu.exportSslKeyStore(mainCommand, overwriteOK);
                        break;
                    case 'f':
                        commandResult = hcu.exportSslPrivateKey(mainCommand, overwriteOK, noCrypt);
                        break;
                    // Reached only if a group member has no case above. The command and usage are
                    // printed, then the process exits with 1.
                    default:
                        System.out.println("Command \'" +
                            mainCommand.getOpt() + "\' not found. Usage is as follows:");
                        printHelp(mainCommands, optionalArguments);
                        System.exit(1);
                }

                // Commands that print their own progress or only show help return null, so nothing
                // extra is printed for them.
                if (commandResult != null) {
                    System.out.println(commandResult);
                }
                System.exit(0);

            } catch (Exception e) {
                // Prints the whole cause chain instead of only the top message, so wrapped
                // exceptions such as those from the SSL commands show their root cause.
                System.err.println("Error! " + formatExceptionWide(e));
                System.exit(1);
            }
        }
    }

    /**
     * Print usage information
     * @param mainCommands main Commands
     * @param optionalArgs optional arguments recognized by the utility
     */
    private static void printHelp(Options mainCommands, Options optionalArgs) {
        HelpFormatter formatter = new HelpFormatter();
        int width = 80;
        // The PrintWriter wraps System.out with UTF-8 and no auto-flush, so output appears only at
        // the flush below.
        PrintWriter writer = new PrintWriter(System.out, false, StandardCharsets.UTF_8);
        formatter.printHelp(writer, width, "gwcmd <main command> <optional arguments>",
            "\nMain Commands (select one):",
            mainCommands, formatter.getLeftPadding(), formatter.getDescPadding(),
            "\nOptional Arguments (apply as needed):");
        // printHelp writes the usage line, the main commands and the "Optional Arguments" footer
        // heading. This second call then appends the optional options under that heading, using
        // the same padding so both tables line up.
        formatter.printOptions(writer, width, optionalArgs, formatter.getLeftPadding(), formatter.getDescPadding());
        // Flushed, not closed, because closing the writer would also close System.out for the rest
        // of main.
        writer.flush();
    }

    /**
     * Restarts the gateway and provides the resulting gateway state to the user.
     * @throws Exception if restart failed because gateway could not be reached
     * @return message describing the gateway state after the restart, or an empty string if none was seen
     */
    private String restartGateway() throws Exception {
        // A single client is reused for the restart request and for every state poll that follows.
        GcuClient client = getGcuClient();

        GcuRequest restartRequest = new RestartJVMRequest();
        RestartJvmResponse restartResponse = (RestartJvmResponse) client.sendRequest(restartRequest);
        // A null here means the restart request itself got no answer, which is the only case that
        // throws. A restart that never reaches a known state returns instead.
        if (restartResponse == null) {
            throw new Exception("Gateway could not be reached, restart was not performed");
        }

        System.out.print("Waiting for Gateway restart");

        StringBuilder cmdOutput = new StringBuilder();

        // wait up to 5 mins for gateway to restart
        Thread.sleep(10000);
        // Timing: 10 s first wait, then up to 30 polls each followed by 10 s more, about 310 s in
        // total. If no recognised state appears, the result is an empty string and only the
        // progress dots have been printed.
        int maxRetries = 30;
        int currentRetries = 0;
        while (currentRetries < maxRetries) {
            GcuRequest stateRequest = new GetContextStateRequest("main");
            GetContextStateResponse stateResponse =
                (GetContextStateResponse) client.sendRequest(stateRequest);
            // A null state response, for example while the gateway is still down, just counts as a
            // retry. Any state other than the three matched below also keeps polling.
            if (stateResponse != null) {
                String state = stateResponse.getState();
                if ("RUNNING".equals(state)) {
                    cmdOutput.append("\nGateway is now running");
                    break;
                } else if ("Commissioning".equals(state)) {
                    cmdOutput.append("\nGateway needs to be commissioned");
                    break;
                } else if ("FAULTED".equals(state)) {
                    cmdOutput.append("\nGateway faulted during restart. Check wrapper.log for more information");
                    break;
                }
            }
            currentRetries++;
            System.out.print(".");
            Thread.sleep(10000);
        }

        return cmdOutput.toString();
    }

    /**
     * Retrieves Gateway information and sends it to the user
     * @return Gateway information, if accessible
     * @throws Exception if the GCU client could not be established
     */
    private String getInfo() throws Exception {
        // Sends three separate requests on one client. Each one that gets no response is skipped,
        // so the output can be partial.
        GcuClient client = getGcuClient();

        GcuRequest request = new GetMainContextDetailsRequest();
        GetMainContextDetailsResponse versionResponse =
            (GetMainContextDetailsResponse) client.sendRequest(request);

        StringBuilder cmdOutput = new StringBuilder();
        // -1 is a sentinel meaning the port is unknown. Port lines are printed only for values
        // above zero, so they are left out when the details request got no response.
        int httpPort = -1;
        int httpsPort = -1;

        // Architecture and edition are appended only when non-empty. Example: version "8.1" with
        // arch "x86_64" prints "Gateway Version: 8.1 (x86_64)".
        if (versionResponse != null) {
            String gatewayName = versionResponse.getGatewayName();
            cmdOutput.append("Gateway Name: ").append(gatewayName);
            cmdOutput.append("\n");

            String version = versionResponse.getVersion();
            cmdOutput.append("Gateway Version: ").append(version);
            if (versionResponse.getArch() != null && !versionResponse.getArch().isEmpty()) {
                cmdOutput.append(" (").append(versionResponse.getArch()).append(")");
            }
            cmdOutput.append("\n");

            if (versionResponse.getEdition() != null && !"".equals(versionResponse.getEdition())) {
                cmdOutput.append("Gateway Edition: ").append(versionResponse.getEdition()).append("\n");
            }

            httpPort = versionResponse.getHttpPort();
            httpsPort = versionResponse.getHttpsPort();
        } else {
            cmdOutput.append("No response from Gateway");
        }

        // The request variable is reused for each query. The response is cast to the type matching
        // the request just sent.
        request = new GetWebServerStateRequest();
        GetWebServerStateResponse webServerResponse =
            (GetWebServerStateResponse) client.sendRequest(request);
        if (webServerResponse != null) {
            boolean isStarted = webServerResponse.isWebServerStarted();
            if (isStarted) {
                cmdOutput.append("Web Server Status: RUNNING");
            } else {
                cmdOutput.append("Web Server Status: NOT RUNNING");
            }
            cmdOutput.append("\n");
        }

        // Uses the same "main" context name as the restart poll.
        request = new GetContextStateRequest("main");
        GetContextStateResponse stateResponse =
            (GetContextStateResponse) client.sendRequest(request);
        if (stateResponse != null) {
            cmdOutput.append("Gateway Status: ").append(stateResponse.getState());
            String stateMessage = stateResponse.getStateMessage();
            if (stateMessage != null && !stateMessage.isEmpty()) {
                cmdOutput.append(" - ").append(stateMessage);
            }
            cmdOutput.append("\n");
        }

        // Ports come from the first response but are printed last, after both status lines.
        if (httpPort > 0) {
            cmdOutput.append("Http Port: ").append(httpPort).append("\n");
        }

        if (httpsPort > 0) {
            cmdOutput.append("Https Port: ").append(httpsPort).append("\n");
        }

        return cmdOutput.toString();
    }

    /**
     * Sets the http / web server port
     * @param cmdLineOption commons.cli Option representing the command line argument with http port number
     * @return message to provide as resulting output
     * @throws Exception if Gateway could not be reached, or provided port value is not an integer
     */
    private String setHttpPort(Option cmdLineOption) throws Exception {
        // The value is parsed before any client is created, so a bad number such as "80a" fails
        // without contacting the gateway. Integer.parseInt accepts negative or out-of-range ports;
        // nothing here checks the range.
        String newPortStr = cmdLineOption.getValue();
        int port;

        try {
            port = Integer.parseInt(newPortStr);
        } catch (NumberFormatException e) {
            throw new Exception("Value '" + newPortStr + "' is not a number");
        }

        GcuClient client = getGcuClient();

        // Only the port field is set on the details object sent. Other fields stay at whatever
        // defaults WebServerDetails gives them.
        GetWebSettingsResponse.WebServerDetails details = new GetWebSettingsResponse.WebServerDetails();
        details.setPort(port);
        GcuRequest request = new SetWebSettingsRequest(details);
        SetWebSettingsResponse response =
            (SetWebSettingsResponse) client.sendRequest(request);
        // Only a missing response counts as failure. The content of a non-null
        // SetWebSettingsResponse is not inspected before reporting success.
        if (response == null) {
            throw new Exception("No response from Gateway, http port is unchanged.");
        }

        return "HTTP port changed.";
    }

    /**
     * Sets the https / web server ssl port
     * @param cmdLineOption commons.cli Option representing the command line argument with https port number
     * @return message to provide as resulting output
     * @throws Exception if Gateway could not be reached, or provided port value is not an integer
     */
    private String setHttpsPort(Option cmdLineOption) throws Exception {
        // Mirrors setHttpPort but fills only the SSL port field, so the two commands change one
        // port each.
        String newPortStr = cmdLineOption.getValue();
        int sslport;

        try {
            sslport = Integer.parseInt(newPortStr);
        } catch (NumberFormatException e) {
            throw new Exception("Value '" + newPortStr + "' is not a number");
        }

        GcuClient client = getGcuClient();

        GetWebSettingsResponse.WebServerDetails details = new GetWebSettingsResponse.WebServerDetails();
        details.setSslPort(sslport);
        GcuRequest request = new SetWebSettingsRequest(details);
        SetWebSettingsResponse response =
            (SetWebSettingsResponse) client.sendRequest(request);
        if (response == null) {
            throw new Exception("No response from Gateway, https port is unchanged.");
        }

        return "HTTPS port changed.";
    }

    /**
     * Resets a password on the Gateway
     * @return message to provide as resulting output
     * @throws Exception if Gateway could not be reached
     */
    private String resetPassword() throws Exception {
        GcuClient client = getGcuClient();
        // Targets the "main" context, like the state queries. A non-null response of any content
        // is reported as success together with the restart reminder.
        GcuRequest request = new ResetPasswordRequest("main");
        ResetPasswordResponse response =
            (ResetPasswordResponse) client.sendRequest(request);

        if (response == null) {
            throw new Exception("No response from Gateway, password is unchanged.");
        }

        return "Password has been reset. Gateway needs to be restarted.";
    }

    /**
     * Performs a thread dump task on the Gateway and provides that information to the user
     * @return message containing the thread dump task output
     * @throws Exception if Gateway could not be reached
     */
    private String threadDump() throws Exception {
        // The dump string comes straight from the response and is printed by main as-is.
        GcuClient client = getGcuClient();
        GcuRequest request = new GetThreadDumpRequest();
        GetThreadDumpResponse response =
            (GetThreadDumpResponse) client.sendRequest(request);
        return response.getThreadDump();
    }

    /**
     * Unactivates the license from the Gateway. If an activation server can be reached, then
     * the Gateway will unactivate itself. If not, then an unactivation file will be saved
     * to the given folder. Either way, a message outlining the result will be returned.
     * @param installDir directory to store unactivation_message.txt file, if it needs to be downloaded
     * @return message to indicate success or failure for the Gateway to unactivate itself, or
     * info for where the unactivation file was stored
     * @throws Exception if Gateway could not be reached, or the unactivation failed
     */
    private String unactivateLicense(String installDir) throws Exception {
        // Reached only from the "---unactivate" fast path in main, which passes currentDir as
        // installDir.
        GcuClient client = getGcuClient();
        GcuRequest request = new UnactivateLicenseRequest();
        GcuResponse response = client.sendRequest(request);

        String userMessage = null;

        // The cast to UnactivateLicenseResponse happens only after the null check.
        if (response == null) {
            throw new Exception("No response from Gateway, license has not been unactivated.");
        } else {
            UnactivateLicenseResponse unactivateResponse =
                (UnactivateLicenseResponse) response;

            String message = unactivateResponse.getResponseMessage();
            // Dispatch is by prefix of the response message. A null message also counts as
            // success, so a response with no message text is reported as unactivated.
            if (message == null || message.startsWith("SUCCESS")) {
                userMessage = "Gateway license has been unactivated.";
            } else {
                // Only the FAIL and RETURNED_FILE prefixes are handled below. Any other prefix
                // leaves userMessage null.
                if (message.startsWith("FAIL")) {
                    throw new Exception("Could not unactivate license: " +
                        unactivateResponse.getErrorMessage());
                } else if (message.startsWith("RETURNED_FILE")) {
                    // save a copy of the unactivation file to the given directory
                    Path unactivationFile = Path.of(installDir, "unactivation_message.txt");
                    // Files.writeString creates or truncates the file without prompting, unlike
                    // getUnactivationFile, which asks before replacing.
                    Files.writeString(unactivationFile, unactivateResponse.getUnactivationText());

                    userMessage = "Activation server could not be reached, unactivation file was saved to " +
                        unactivationFile.toAbsolutePath();
                }
            }
        }

        return userMessage;
    }

    /**
     * Downloads the gateway backup file to the provided or default path
     * @param cmdLineOption Option that represents the command line input
     * @param overwriteOK true if user has specified that the file can be overwritten
     *                    if the file already exists in the specified path
     * @param timeout the number of seconds to wait for a backup to be returned from the gateway
     * @return message to provide to indicate success or failure
     * @throws Exception if filepath could not be written to, or if no response returned from the Gateway
     */
    private String retrieveGatewayBackup(Option cmdLineOption, boolean overwriteOK, int timeout) throws Exception {
        // main already guarantees the trailing separator, so this is a no-op there. It keeps the
        // later concatenation correct if currentDir ever lacks one.
        if (!currentDir.endsWith(File.separator)) {
            currentDir += File.separator;
        }

        //use gateway name as part of default file name
        GcuClient client = getGcuClient();
        // Only the gateway name is used from this response. If it is missing, the default name is
        // just the prefix plus timestamp, with no gateway name in front.
        GcuRequest request = new GetMainContextDetailsRequest();
        GetMainContextDetailsResponse contextResponse =
            (GetMainContextDetailsResponse) client.sendRequest(request);
        // Example: gateway "Plant1" gives "Plant1_Ignition-backup-" followed by the date stamp.
        // ".gwbk" is added below.
        String defaultFilename = "Ignition-backup-" + FILE_DATE_FORMAT.format(new Date());
        if (contextResponse != null) {
            String gatewayName = contextResponse.getGatewayName();
            defaultFilename = gatewayName + "_" + defaultFilename;
        }

        // Option.getValue(default) returns the default when the option had no value.
        String newFilePath = cmdLineOption.getValue(defaultFilename);
        String userMessage = null;
        // A path ending in a separator is treated as a folder. Example: "backups/" becomes
        // "backups/" plus the default name. "." and "./" mean the default name in currentDir.
        if (newFilePath.endsWith(File.separator)) {
            newFilePath += defaultFilename;
        } else if (newFilePath.equals(".") || newFilePath.equals("./")) {
            newFilePath = defaultFilename;
        }

        // make sure the file ends with .gwbk
        if (!newFilePath.endsWith(".gwbk")) {
            // Example: "nightly" becomes "nightly.gwbk". A name already ending in ".gwbk" is left
            // alone.
            newFilePath += ".gwbk";
        }

        // Relative paths resolve against currentDir, not the process working directory. Example:
        // "nightly.gwbk" with currentDir "/home/op/" becomes "/home/op/nightly.gwbk".
        File newBackup = new File(newFilePath);
        if (!newBackup.isAbsolute()) {
            newFilePath = currentDir + newFilePath;
            newBackup = new File(newFilePath);
        }

        // The parent folder is checked before any prompt or request, so a bad folder fails fast
        // without asking for a backup.
        File parentFolder = newBackup.getParentFile();
        if (!parentFolder.exists()) {
            throw new Exception(parentFolder.getAbsolutePath() + " does not exist!");
        }
        if (!parentFolder.canWrite()) {
            throw new Exception(parentFolder.getAbsolutePath() + " does not have write permissions!");
        }

        boolean okToContinue = true;
        // The existing file is deleted right after confirmation, before the backup is requested.
        // If the request then fails, the old file is already gone.
        if (newBackup.exists()) {
            String userResponse;
            if (overwriteOK) {
                userResponse = "y";
            } else {
                userResponse = getInput(String.format("%s exists, overwrite? [y/n]: ", newFilePath));
            }
            if ("y".equalsIgnoreCase(userResponse)) {
                Files.delete(newBackup.toPath());
            } else {
                userMessage = "Backup operation aborted";
                okToContinue = false;
            }
        }

        // okToContinue is false only when the user declined to overwrite. userMessage then already
        // holds the abort text.
        if (okToContinue) {
            GatewayBackupRequest backupRequest = new GatewayBackupRequest();
            GatewayBackupResponse response =
                (GatewayBackupResponse) client.sendRequest(backupRequest, timeout);
            // The timeout from -z, in seconds, is passed to sendRequest for this request only.
            // Other commands use sendRequest without a timeout argument.
            if (response == null) {
                throw new Exception("No response from Gateway, backup could not be retrieved.");
            }

            // A gateway error message is returned as the result, not thrown, so main exits with 0.
            if (response.getErrorMessage() != null) {
                userMessage = response.getErrorMessage();
            } else if (!newBackup.exists()) {
                // move backup from retrieved filepath to user's new filepath
                Path retrievedBackupPath = Path.of(response.getFilePath());
                try {
                    // Moves the file from the path the response reports into the chosen path.
                    // REPLACE_EXISTING lets the move succeed if a file has appeared there since
                    // the delete.
                    Files.move(retrievedBackupPath, Path.of(newFilePath),
                        StandardCopyOption.REPLACE_EXISTING);
                    userMessage = "Gateway backup saved to " + newFilePath;
                } catch (Exception e) {
                    throw new Exception(String.format("Could not move %s to %s", retrievedBackupPath, newFilePath), e);
                }
            }
        }

        return userMessage;
    }

    /**
     * Downloads a request for offline activation of a CD Key
     * @param cmdLineOption Option representing the command line argument with a proper CDKey
     * @param overwriteOK Whether or not to overwrite an existing activation_request.txt
     * @return message to indicate success or failure
     * @throws Exception if an error occurs during the creation of the activation request
     */
    private String getActivationFile(Option cmdLineOption, boolean overwriteOK) throws Exception {
        String userMessage = null;

        // The key is checked against CDKEY_pattern before any gateway contact. A malformed key
        // returns a message instead of throwing, so main exits with 0.
        String cdKey = cmdLineOption.getValue();
        Matcher matcher = CDKEY_pattern.matcher(cdKey);
        // find() on an anchored pattern behaves like a full match. Example: "ABC-123" passes and
        // "AB-123" fails.
        if (!matcher.find()) {
            userMessage = "Your CD-Key must be in the form XXX-XXX in order to be processed!";
            return userMessage;
        }

        // Normalised here because currentDir is joined with the file name below.
        if (!currentDir.endsWith(File.separator)) {
            currentDir += File.separator;
        }

        GcuClient client = getGcuClient();
        GcuRequest request = new OfflineActivationRequest(cdKey);
        OfflineActivationResponse response = (OfflineActivationResponse)
            client.sendRequest(request);
        // No response throws. A gateway error message is returned as the result. Only a clean
        // response gets as far as writing the file.
        if (response == null) {
            throw new Exception("No response from Gateway, " +
                "activation_request.txt could not be retrieved.");
        } else if (response.getErrorMessage() != null) {
            userMessage = response.getErrorMessage();
        } else {
            // The request file always goes into currentDir under a fixed name. Unlike backups, no
            // path can be chosen.
            Path activationFile = Path.of(currentDir, "activation_request.txt");
            boolean okToContinue = true;
            // The overwrite prompt comes after the gateway has already produced the request, so
            // declining discards that response.
            if (Files.exists(activationFile)) {
                String userResponse;
                if (overwriteOK) {
                    userResponse = "y";
                } else {
                    userResponse = getInput("activation_request.txt exists, overwrite? [y/n]");
                }
                if ("y".equalsIgnoreCase(userResponse)) {
                    Files.delete(activationFile);
                } else {
                    userMessage = "Offline activation request aborted";
                    okToContinue = false;
                }
            }
            if (okToContinue) {
                String encodedReq = response.getEncodedRequest();
                try {
                    // A write failure is reported in the returned message rather than thrown, so
                    // main still exits with 0.
                    Files.writeString(activationFile, encodedReq);
                    userMessage = "Activation file saved to " + activationFile.toAbsolutePath();
                } catch (IOException ioe) {
                    userMessage = "Error while trying to write activation_request.txt:" + ioe.getMessage();
                }
            }
        }

        return userMessage;
    }

    /**
     * Restores a gateway backup file to the Gateway. Will overwrite the name of the gateway on restore, if provided.
     * @param gwbkOption Option which represents the command line argument with the gwbk path
     * @param restoreDisabled If true, the gateway will place restored items in a disabled state after restart
     * @param overwriteOK If true, proceed without asking for confirmation
     * @param nameProvided If true, a restore name is provided
     * @param restoreName String which provides a new gateway name for restore
     * @param skipRestoreContact If true, skip contacting the gateway and perform backup staging directly
     * @return message to indicate success
     * @throws Exception if the restore was aborted or failed
     */
    private String restoreGatewayBackup(Option gwbkOption, boolean restoreDisabled,
            boolean overwriteOK, boolean nameProvided, String restoreName,
            boolean skipRestoreContact) throws Exception {
        // Stays empty unless a name is given or entered. The empty string is passed on to
        // RestoreAction when the name in the backup should be kept.
        String newName = "";

        // -y skips both the confirmation and the rename question. With -y, a new name is used only
        // if -o is given.
        if (!overwriteOK) {
            String proceedPrompt = skipRestoreContact ?
                "Warning! All data in this Gateway will be overwritten on the next Gateway Restart!\n" +
                "OK to proceed? [y/N]: " :
                "Warning! All data in this Gateway will be overwritten! The Gateway will also restart.\n" +
                "OK to proceed? [y/N]: ";
            String shouldProceed = getInput(proceedPrompt);
            if (!"y".equalsIgnoreCase(shouldProceed)) {
                throw new Exception("Aborting gateway backup restoration task.");
            }
        }

        // When -o is present its value is used even if empty, since line.getOptionValue('o', "")
        // defaults to "".
        if (nameProvided) {
            newName = restoreName;
        } else if (!overwriteOK) {
            String shouldRename = getInput("Do you want to override the gateway's name? [y/N]: ");
            if ("y".equalsIgnoreCase(shouldRename)) {
                newName = getInput("Enter new gateway name to use on restore, or leave blank to keep existing from .gwbk: ");
            }
        }

        // A name is rejected if stripping illegal characters changes it. Example: if FileUtil
        // strips "/", then "plant/1" fails while "plant1" passes. The empty name skips this check.
        if (!newName.isEmpty() && !newName.equals(FileUtil.stripIllegalCharacters(newName))) {
            throw new Exception(String.format("'%s' is not a valid gateway name", newName));
        }

        String response;
        GcuClient client = getGcuClient();
        // Defaults to a relative "logs" folder. HeadlessController receives it along with dataDir.
        String logsDir = "logs";

        // On Linux, use the system log folder for the service if it exists
        String os = System.getProperty("os.name").toLowerCase();
        // A missing gcu.service.name key falls back to "ignition", and the name is lowercased. The
        // /var/log folder is used only if it already exists; it is never created.
        if (os.contains("linux")) {
            String brandName;
            try {
                brandName = bundle.getString("gcu.service.name").toLowerCase();
            } catch(MissingResourceException ignored) {
                brandName = "ignition";
            }

            String maybeLogDir = "/var/log/" + brandName;
            File varFolder = new File(maybeLogDir);
            if (varFolder.exists()) {
                logsDir = maybeLogDir;
            }
        }

        // The controller gets this call's client together with the data and log folders that
        // RestoreAction works from.
        HeadlessController controller = new HeadlessController(client, dataDir, logsDir);

        // -m stages the backup file without contacting a running gateway, so the prompt above
        // warns about the next restart instead of an immediate one.
        if (skipRestoreContact) {
            response = RestoreAction.doStageRestoreFile(controller, gwbkOption.getValue(), restoreDisabled, newName);
        } else {
            response = RestoreAction.doRestore(controller, gwbkOption.getValue(), restoreDisabled, newName);
        }
        // Success is a non-null response without ERROR_PREFIX, returned as-is. Example failure:
        // "ERROR: disk full" is thrown as "disk full". A null response gets a generic message that
        // names the staged or restored action.
        if (response != null && !response.startsWith(ERROR_PREFIX)) {
            return response;
        } else { // If there was an error, include something about a restore failure before the error message itself.
            String action = skipRestoreContact ? "staged" : "restored";
            String message = response == null
                ? String.format("Failure during restore actions, backup not %s.", action)
                : response.substring(ERROR_PREFIX.length());
            throw new Exception(message);
        }
    }

    /**
     * Prints the prompt without a newline so the answer goes on the same line. Every caller
     * compares the answer case-insensitively with "y".
     */
    private String getInput(String prompt) {
        System.out.print(prompt);
        // Scanner.nextLine throws NoSuchElementException when stdin is closed or exhausted. That
        // exception reaches main's catch and exits with 1.
        String userResponse = SCANNER.nextLine();
        return userResponse;
    }

    /**
     * Applies a user-provided license.ipl file to the Gateway
     * @param cmdLineOption command line option representing the file path
     * @return message to provide as resulting output
     * @throws Exception if an error occurs during processing
     */
    private String applyLicenseIpl(Option cmdLineOption) throws Exception {
        // Normalised for the relative-path join below.
        if (!currentDir.endsWith(File.separator)) {
            currentDir += File.separator;
        }
        String iplFilePath = cmdLineOption.getValue();

        // Relative paths resolve against currentDir, as for backups.
        File iplFile = new File(iplFilePath);
        if (!iplFile.isAbsolute()) {
            iplFile = new File(currentDir + iplFilePath);
        }
        // The existence check comes before the extension check, so a missing "x.txt" reports the
        // license.ipl-not-found message first. Both cases return a message rather than throwing.
        if (!iplFile.exists()) {
            return "license.ipl file could not be found!";
        }
        // Only the ".ipl" suffix is checked. The file's contents are not examined before sending.
        if (!iplFile.getPath().endsWith(".ipl")) {
            return "A license.ipl file must be used!";
        }

        GcuClient client = getGcuClient();
        // The whole file is read into memory and sent as the request payload.
        byte[] fileBytes = Files.readAllBytes(iplFile.toPath());
        GcuRequest request = new ApplyLicenseRequest(fileBytes);
        ApplyLicenseResponse response = (ApplyLicenseResponse) client.sendRequest(request);

        if (response == null) {
            throw new Exception(
                "No response from Gateway, license.ipl could not be applied.");
        }

        String userMessage;
        // A gateway error message is returned as the result and main exits with 0, the same as
        // success.
        if (response.getErrorMessage() != null) {
            userMessage = response.getErrorMessage();
        } else {
            userMessage = "Your selected license.ipl has been applied to the Gateway";
        }

        return userMessage;
    }

    /**
     * Downloads an unactivation file to the current directory
     * @param overwriteOK whether to overwrite unactivation_message.txt if file already exists
     * @param licenseKey the license key to unactivate, or null if the primary license is the target
     * @return message to indicate success or failure
     * @throws Exception if an error occurs during the creation of the unactivation request
     */
    private String getUnactivationFile(boolean overwriteOK, String licenseKey) throws Exception {
        String userMessage = null;

        // The client is created before the overwrite prompt, so a bad data folder fails before
        // anything is asked.
        GcuClient client = getGcuClient();
        // Always currentDir plus the fixed name unactivation_message.txt. Unlike the fast path, an
        // existing file is confirmed before it is replaced.
        Path unactivationFile = Path.of(currentDir, "unactivation_message.txt");
        boolean okToContinue = true;
        // With -y the existing file is deleted without asking. Declining returns the abort message
        // without sending any request.
        if (Files.exists(unactivationFile)) {
            String userResponse;
            if (overwriteOK) {
                userResponse = "y";
            } else {
                userResponse = getInput("unactivation_message.txt exists, overwrite? [y/n] ");
            }
            if ("y".equalsIgnoreCase(userResponse)) {
                Files.delete(unactivationFile);
            } else {
                userMessage = "Offline unactivation request aborted";
                okToContinue = false;
            }
        }
        if (okToContinue) {
            GcuRequest request;
            // A null licenseKey, meaning -u had no value, selects the no-argument request for the
            // primary license.
            if (licenseKey != null) {
                request = new OfflineUnactivateRequest(licenseKey);
            } else {
                request = new OfflineUnactivateRequest();
            }
            OfflineUnactivateResponse response =
                (OfflineUnactivateResponse) client.sendRequest(request);
            if (response == null) {
                throw new Exception(
                    "No response from Gateway, unactivation_message.txt could not be retrieved.");
            } else if (response.getErrorMessage() != null) {
                userMessage = response.getErrorMessage();
            } else {
                String encodedReq = response.getUnactivationText();
                // A null unactivation text is reported as no license found, and no file is
                // written. Example with key "K": "No license was found when trying to unactivate
                // license K from this gateway".
                if (response.getUnactivationText() == null) {
                    userMessage = "No license was found when trying to unactivate %sthis gateway"
                        .formatted(licenseKey != null ? "license " + licenseKey + " from " : "");
                } else {
                    try {
                        Files.writeString(unactivationFile, encodedReq);
                        // The %s slot is filled with "for license K " when a key was given, so the
                        // message reads "Unactivation file for license K saved to ...". Without a
                        // key it is filled with "".
                        userMessage = "Unactivation file %ssaved to %s".formatted(licenseKey != null ? "for license " + licenseKey + " " : "",
                            unactivationFile.toAbsolutePath());
                    } catch (IOException ioe) {
                        userMessage = "Error while trying to write unactivation_message.txt:" + ioe.getMessage();
                    }
                }
            }
        }

        return userMessage;
    }

    /**
     * Returns a new GcuClient object
     * @return new GcuClient
     * @throws Exception if a GcuClient cannot be instantiated
     */
    private GcuClient getGcuClient() throws Exception {
        // A new client is built on every call; clients are not cached. getInfo and restartGateway
        // reuse one client within their own calls.
        GcuClient client;
        try {
            client = new GcuClient(dataDir);
        } catch (Exception e) {
            // Only the cause's message is kept, not the exception itself. formatExceptionWide in
            // main therefore shows just this wrapper.
            throw new Exception("GCU client could not be established. Verify that '"
                + dataDir + "' is the correct data folder. Error message: " + e.getMessage());
        }

        return client;
    }

    /**
     * Inner, non-static class so export() can read the enclosing currentDir and call getInput and
     * getGcuClient. Subclasses supply only the default name, extension, noun and request type.
     */
    private abstract class SslAssetExporter {
        final Option cmdLineOption;
        final boolean overwriteOK;

        private SslAssetExporter(Option cmdLineOption, boolean overwriteOK) {
            this.cmdLineOption = cmdLineOption;
            this.overwriteOK = overwriteOK;
        }

        /**
         * getDefaultFileName and getExtension must agree. If the default name already ends with
         * the extension, nothing is appended twice.
         */
        abstract String getDefaultFileName();
        abstract String getExtension();
        abstract String getNoun();

        abstract ExportSslAssetRequest createRequest();

        /**
         * Follows the same path rules as retrieveGatewayBackup. The parent folder is checked and
         * any overwrite confirmed before the gateway is contacted, and the chosen File is attached
         * to the request.
         */
        String export() throws Exception {

            String defaultFilename = getDefaultFileName();
            // The option value is the requested path. Without one, the subclass default name is
            // used.
            String newFilePath = cmdLineOption.getValue(defaultFilename);

            String userMessage = null;
            // Example for the key store: "certs/" becomes "certs/ssl-<stamp>.pfx", and "mykeys"
            // becomes "mykeys.pfx".
            if (newFilePath.endsWith(File.separator)) {
                newFilePath += defaultFilename;
            } else if (newFilePath.equals(".") || newFilePath.equals("./")) {
                newFilePath = defaultFilename;
            }

            String extension = getExtension();
            if (!newFilePath.endsWith(extension)) {
                newFilePath += extension;
            }

            File newExport = new File(newFilePath);
            // currentDir is joined by plain concatenation without normalisation here, so this
            // relies on the trailing separator main added.
            if (!newExport.isAbsolute()) {
                newFilePath = currentDir + newFilePath;
                newExport = new File(newFilePath);
            }

            // Both checks run before any prompt, so a missing or read-only folder throws without
            // touching an existing file.
            File parentFolder = newExport.getParentFile();

            if (!parentFolder.exists()) {
                throw new Exception(parentFolder.getAbsolutePath() + " does not exist!");
            }

            if (!parentFolder.canWrite()) {
                throw new Exception(parentFolder.getAbsolutePath() + " does not have write permissions!");
            }

            boolean okToContinue = true;

            // A confirmed existing file is deleted before the request is sent. The request then
            // writes the file anew.
            if (newExport.exists()) {
                String userResponse;
                if (overwriteOK) {
                    userResponse = "y";
                } else {
                    userResponse = getInput(String.format("%s exists, overwrite? [y/n]: ", newFilePath));
                }
                if ("y".equalsIgnoreCase(userResponse)) {
                    Files.delete(newExport.toPath());
                } else {
                    userMessage = "Export operation aborted";
                    okToContinue = false;
                }
            }

            if (okToContinue) {
                // The client is created only after the path checks and any confirmation pass, so
                // an aborted export makes no gateway contact.
                GcuClient client = getGcuClient();
                ExportSslAssetRequest request = createRequest();
                // The request carries the target file, and its export method writes to getFile().
                request.setFile(newExport);
                SslKeyStoreResponse response = (SslKeyStoreResponse) client.sendRequest(request);

                if (response == null) {
                    throw new Exception("No response from Gateway, export may not have been completed.");
                }

                // On failure the exception message stored in the response is folded into the
                // thrown message; the exception itself is not attached as a cause.
                if (!response.isSuccess()) {
                    String errorMessage = String.format(
                        "Unable to export the %s to %s: %s",
                        getNoun(),
                        newExport,
                        response.getException().getMessage()
                    );
                    throw new Exception(errorMessage);
                }

                userMessage = String.format("Successfully exported the %s to %s", getNoun(), newExport);
            }

            return userMessage;
        }
    }

    /**
     * Nested static, so it holds no reference to the enclosing tool. Its export passes a factory
     * to serializeKeyStore instead of an open stream.
     */
    private static class ExportSslKeyStoreRequest extends ExportSslAssetRequest {

        /**
         * Opens, creating or truncating, the file attached by setFile each time the factory is
         * called.
         */
        private FileOutputStream createFileOutputStream() throws FileNotFoundException {
            File file = getFile();
            return new FileOutputStream(file);
        }

        @Override
        public void export(SslManager sslManager) throws Exception {
            sslManager.serializeKeyStore(this::createFileOutputStream);
        }
    }

    /**
     * Carries the noCrypt flag with the request so export can choose whether to pass a password to
     * PemUtil.
     */
    private static class ExportSslPrivateKeyRequest extends ExportSslAssetRequest {

        private final boolean noCrypt;

        ExportSslPrivateKeyRequest(boolean noCrypt) {
            this.noCrypt = noCrypt;
        }

        @Override
        public void export(SslManager sslManager) throws Exception {
            File file = getFile();

            // The private key is read from the SslManager handed to export.
            PrivateKey privateKey = sslManager.getPrivateKey();
            String password;
            // password is null when --nocrypt is set, and also when getSslKeyStorePassword() is
            // empty. Both cases pass null to serializeToPem.
            if (noCrypt) {
                password = null;
            } else {
                password = IgnitionServer.getSslKeyStorePassword().orElse(null);
            }
            String pem = PemUtil.serializeToPem(privateKey, password);
            // The PEM text is written as UTF-8 bytes. try-with-resources closes the stream even if
            // the write throws.
            try (FileOutputStream os = new FileOutputStream(file)) {
                IOUtils.write(pem.getBytes(StandardCharsets.UTF_8), os);
            }
        }
    }

    /**
     * Key store variant: files get the ".pfx" extension and a default name of "ssl-" plus the date
     * stamp.
     */
    private class SslKeyStoreExporter extends SslAssetExporter {

        private SslKeyStoreExporter(Option cmdLineOption, boolean overwriteOK) {
            super(cmdLineOption, overwriteOK);
        }

        @Override
        String getDefaultFileName() {
            // The default already ends with ".pfx", so export() appends nothing to it.
            return "ssl-" + FILE_DATE_FORMAT.format(new Date()) + ".pfx";
        }

        @Override
        String getExtension() {
            return ".pfx";
        }

        @Override
        String getNoun() {
            return "SSL Key Store";
        }

        @Override
        ExportSslKeyStoreRequest createRequest() {
            return new ExportSslKeyStoreRequest();
        }
    }

    /**
     * Private key variant: files get the ".pem" extension. The noCrypt flag is passed on to each
     * request it creates.
     */
    private class SslPrivateKeyExporter extends SslAssetExporter {

        private final boolean noCrypt;

        private SslPrivateKeyExporter(Option cmdLineOption, boolean overwriteOK, boolean noCrypt) {
            super(cmdLineOption, overwriteOK);
            this.noCrypt = noCrypt;
        }

        @Override
        String getDefaultFileName() {
            // The default already ends with ".pem", so export() appends nothing to it.
            return "private-key-" + FILE_DATE_FORMAT.format(new Date()) + ".pem";
        }

        @Override
        String getExtension() {
            return ".pem";
        }

        @Override
        String getNoun() {
            return "SSL private key";
        }

        /**
         * A new request is created per export call, carrying this exporter's noCrypt flag.
         */
        @Override
        ExportSslPrivateKeyRequest createRequest() {
            return new ExportSslPrivateKeyRequest(noCrypt);
        }
    }

    /**
     * Exports the Gateway's SSL key store to a PKCS12 file
     * @param cmdLineOption Contains the path where the file should be saved
     * @param overwriteOK If true, then overwrite an existing file with no confirmation
     * @return message to provide to indicate success or failure
     * @throws Exception If a problem occurs while creating or writing the file
     */
    private String exportSslKeyStore(Option cmdLineOption, boolean overwriteOK) throws Exception {
        // Builds a one-use exporter, so the option and overwrite flag are captured once per
        // command.
        return new SslKeyStoreExporter(cmdLineOption, overwriteOK).export();
    }

    /**
     * Exports the Gateway's SSL private key to a PEM file
     * @param cmdLineOption Contains the path where the file should be saved
     * @param overwriteOK If true, then overwrite an existing file with no confirmation
     * @param noCrypt If true, then do not encrypt the private key with the SSL keystore password
     * @return message to provide to indicate success or failure
     * @throws Exception If a problem occurs while creating or writing the file
     */
    private String exportSslPrivateKey(Option cmdLineOption, boolean overwriteOK, boolean noCrypt) throws Exception {
        // The noCrypt flag travels from the exporter to the request, where it decides the PEM
        // password.
        return new SslPrivateKeyExporter(cmdLineOption, overwriteOK, noCrypt).export();
    }

    /**
     * Clears the Gateway's SSL setup information
     * @return message to provide to indicate success or failure
     * @throws Exception If a problem occurs while sending the request
     */
    private String clearSslKeyStore() throws Exception {
        // Request and client are created fresh. No local file is involved in clearing.
        ClearSslKeyStoreRequest request = new ClearSslKeyStoreRequest();
        GcuClient client = getGcuClient();
        SslKeyStoreResponse response = (SslKeyStoreResponse) client.sendRequest(request);

        if (response == null) {
            throw new Exception("No response from Gateway, the SSL key store may not have been cleared.");
        }

        // The response's exception is attached as the cause, so main's formatExceptionWide prints
        // it after "caused by".
        if (!response.isSuccess()) {
            throw new Exception("Unable to clear the SSL key store", response.getException());
        }

        return "Successfully cleared the SSL key store";
    }

    /**
     * Reload the Gateway's SSL setup information without disrupting any connections
     * @return message to provide to indicate success or failure
     * @throws Exception If a problem occurs while sending the request
     */
    private String reloadSslKeyStore() throws Exception {
        // Same shape as clearSslKeyStore, with a reload request in place of the clear request.
        ReloadSslKeyStoreRequest request = new ReloadSslKeyStoreRequest();
        GcuClient client = getGcuClient();
        SslKeyStoreResponse response = (SslKeyStoreResponse) client.sendRequest(request);

        if (response == null) {
            throw new Exception("No response from Gateway, the SSL key store may not have been reloaded.");
        }

        // As with clearing, the failure cause is chained so the printed error shows the underlying
        // exception.
        if (!response.isSuccess()) {
            throw new Exception("Unable to reload the SSL key store", response.getException());
        }

        return "Successfully reloaded the SSL key store";
    }

    /**
     * Returns all elements of an exception joined by a " caused by ".
     * <p>
     * Used instead of getMessage to be more informative as to the actual cause of errors.
     */
    private static String formatExceptionWide(Throwable e) {
        // Example: an Exception "Unable to clear the SSL key store" caused by an IOException "x"
        // gives "java.lang.Exception: Unable to clear the SSL key store caused by
        // java.io.IOException: x".
        StringJoiner depth = new StringJoiner(" caused by ");
        // do-while adds the top exception even when it has no cause. The loop walks getCause()
        // until it returns null.
        do {
            depth.add(e.toString());
            e = e.getCause();
        } while (e != null);
        return depth.toString();
    }
}
