/*
 * Runs a one-shot command-line controller for a gateway: main takes the data and working
 * directories from the first two arguments, parses one main command plus modifiers with Apache
 * Commons CLI, and dispatches to an instance method. Nearly every command builds a GcuClient from
 * the data folder, sends one typed request, casts the reply and turns it into a message or an
 * exception. main prints the message and exits with 0, or prints the exception text and exits with
 * 1. Relative paths resolve against currentDir. Prompts read from one shared standard-input
 * Scanner unless -y answers them.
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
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
 * Holds the per-run state: the data folder the gateway client is built from, a working directory
 * for relative file paths, and a message bundle. main creates at most one instance per process.
 */
public class HeadlessControlUtil {

    /**
     * Timestamp for default export names: four-digit year, month, day, a hyphen, then 24-hour hour
     * and minute, 13 characters in all. SimpleDateFormat is not thread-safe, and here it is only
     * used from the single main command flow.
     */
    private static final DateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HHmm");
    /**
     * Accepts three word characters, an optional hyphen and three more, with the anchors forcing
     * the whole value to match: "ABC-123" and "ABC123" pass, "AB-1234" fails. \w also admits
     * digits and underscores, and the possessive {3}+ matches the same strings a plain {3} would.
     */
    private static final String CDKEY_expr = "^\\w{3}-?\\w{3}+$";
    private static final Pattern CDKEY_pattern = Pattern.compile(CDKEY_expr);
    private final String dataDir;
    /**
     * Not final because several commands re-append File.separator when it is missing; main already
     * supplies one, so file names can be joined by plain concatenation.
     */
    private String currentDir;
    /**
     * restoreGatewayBackup reads the service name from this bundle; getBundle throws
     * MissingResourceException in the constructor if the bundle cannot be found.
     */
    private final ResourceBundle bundle;
    private static final HelpFormatter FORMATTER = new HelpFormatter();
    /**
     * One reader over System.in for every prompt in the run; a single Scanner keeps whatever it
     * has buffered, so answers typed ahead for a later prompt are not lost between calls.
     */
    private static final Scanner SCANNER = new Scanner(System.in, StandardCharsets.UTF_8.name());

    /**
     * Stores both directories as given; main has already appended File.separator to each.
     */
    public HeadlessControlUtil(String dataDir, String currentDir) {
        this.dataDir = dataDir;
        this.currentDir = currentDir;
        bundle = ResourceBundle.getBundle("com/garvozo/catapult/catapult");
    }

    /**
     * The two directory arguments are positional and must come first. With fewer than two
     * arguments no instance is created, and only the help command or the no-command path can then
     * run without one.
     */
    public static void main(String[] args) {
        HeadlessControlUtil hcu = null;
        if (args.length > 1) {
            String dataDir;
            if (args[0].contains("=")) {
                // dataDir includes an equals, we're probably dealing with dataDir=/path/to/dir
                String[] dataDirLine = args[0].split("=");
                // For "dataDir=/opt/gw/data" the text after the "=" is kept, giving
                // "/opt/gw/data".
                dataDir = dataDirLine[1];
            }
            else {
                dataDir = args[0];
            }
            // The trailing separator lets later code build paths by concatenation, e.g.
            // "/opt/gw/data" becomes "/opt/gw/data/".
            if (!dataDir.endsWith(File.separator)) {
                dataDir += File.separator;
            }
            String currentDir;
            if (args[1].contains("=")) {
                // currentDir includes an equals, we're probably dealing with currentDir=/path/to/dir
                String[] currentDirLine = args[1].split("=");
                currentDir = currentDirLine[1];
            }
            else {
                currentDir = args[1];
            }
            if (!currentDir.endsWith(File.separator)) {
                currentDir += File.separator;
            }

            hcu = new HeadlessControlUtil(dataDir, currentDir);
            if (args.length > 2) {
                // this block early-triggers with just dataDir and currentDir provided
                // criteria is to see if the next command after dataDir and currentDir is unactivate
                // then we run that command early and quit out of the app
                String action = args[2];
                // This spelling is matched before Commons CLI parsing, so it never reaches the
                // option parser; its result is printed and the JVM exits here, so no other command
                // in the same call runs.
                if ("---unactivate".equals(action)) {
                    String commandResult = null;
                    try {
                        // The working directory is where unactivation_message.txt is saved if the
                        // activation server cannot be reached.
                        commandResult = hcu.unactivateLicense(currentDir);
                    }
                    catch (Exception e) {
                        System.err.println("License could not be deactivated: " + e.getMessage());
                        // return with error code
                        System.exit(1);
                    }
                    System.out.println(commandResult);
                    // Return normally
                    System.exit(0);
                }
            }
        }

        // Main commands go into an OptionGroup so the parser accepts at most one per run, while
        // the modifiers in optionalArguments may be combined. mainCommands and optionalArguments
        // stay separate for the two help sections; allArguments is the set actually parsed.
        Options mainCommands = new Options();
        OptionGroup mainCommandsOptionGroup = new OptionGroup();
        Options optionalArguments = new Options();
        Options allArguments = new Options();

        Option backupOption = new Option("b",
            "backup",
            true,
            "Downloads a gateway backup (.gwbk) file and saves to the specified path");
        backupOption.setArgName("new file path");
        mainCommands.addOption(backupOption);

        Option restoreOption = Option.builder("s")
            .longOpt("restore")
            .hasArg()
            .argName(".gwbk file path")
            .desc("Restores a gateway backup (.gwbk) file")
            .build();
        mainCommands.addOption(restoreOption);

        // Modifiers like this one are read in main for every command but passed only to the
        // methods that use them; with any other command they have no effect.
        Option namedRestoreOption = new Option("o",
            "name",
            true,
            "Use with the --restore flag to override the gateway name after the restore completes");
        namedRestoreOption.setArgName("new gateway name");
        optionalArguments.addOption(namedRestoreOption);

        Option restoreDisabledOption = new Option("d",
            "disabled",
            false,
            "Use with the --restore flag to disable all items after gateway restoration and restart");
        optionalArguments.addOption(restoreDisabledOption);

        Option restoreSkipContactOption = new Option("m",
            "skip-gateway-contact",
            false,
            "Use with the --restore flag to skip contacting a running gateway and stage the restore file directly");
        optionalArguments.addOption(restoreSkipContactOption);

        Option helpOption = new Option("h",
            "help",
            false,
            "Shows the usage for this command");
        mainCommands.addOption(helpOption);
        Option infoOption = new Option("i",
            "info",
            false,
            "Retrieves server status and port information from the Gateway if it is running");
        mainCommands.addOption(infoOption);

        Option restartOption = new Option("r",
            "restart",
            false,
            "Restarts the Gateway");
        mainCommands.addOption(restartOption);

        Option httpPortOption = new Option("k",
            "port",
            true,
            "Changes the Gateway http port. Changes take effect immediately without a Gateway restart required. " +
                "All traffic to the old port will be terminated.");
        httpPortOption.setArgName("new port");
        mainCommands.addOption(httpPortOption);

        Option httpsPortOption = new Option("l",
            "sslport",
            true,
            "Changes the Gateway https port. Changes take effect immediately without a Gateway restart required. " +
                "All traffic to the old port will be terminated.");
        httpsPortOption.setArgName("new port");
        mainCommands.addOption(httpsPortOption);

        Option passwdOption = new Option("p",
            "passwd",
            false,
            "Resets the Gateway login password");
        mainCommands.addOption(passwdOption);

        Option tdumpOption = new Option("t",
            "tdump",
            false,
            "Performs a thread dump in the Gateway and prints the dump to the command line");
        mainCommands.addOption(tdumpOption);

        Option yesOption = new Option("y",
            "promptyes",
            false,
            "Automatically answers any user prompts with 'y' response");
        optionalArguments.addOption(yesOption);

        // The value of this option is the CD-key that getActivationFile checks against
        // CDKEY_pattern before any gateway contact.
        Option activationOption = new Option("a",
            "activate",
            true,
            "Retrieves an activation_request.txt file from the Gateway for offline activation");
        activationOption.setArgName("cd-key");
        mainCommands.addOption(activationOption);

        // Selected by its short name w, this dispatches to applyLicenseIpl, which sends the file's
        // bytes to the gateway.
        Option unactivateConnected = new Option("w",
            "uselicense",
            true,
            "Applies a license.ipl file to the Gateway");
        unactivateConnected.setArgName(".ipl file path");
        mainCommands.addOption(unactivateConnected);

        Option unactivateOfflineOption = new Option("u",
            "unactivate",
            false,
            "Retrieves an unactivation_message.txt file from the Gateway for offline unactivation");
        mainCommands.addOption(unactivateOfflineOption);

        Option clearKeyStoreOption = new Option("c",
            "clearks",
            false,
            "Clears the gateway's SSL / TLS setup. " +
                "The gateway's SSL / TLS connector will be immediately shut down.");
        mainCommands.addOption(clearKeyStoreOption);

        Option reloadKeyStoreOption = new Option("g",
            "reloadks",
            false,
            "Reloads the gateway's SSL key store from disk. " +
                "The gateway's SSL / TLS connector will not be interrupted. " +
                "Existing connections will use the previous certificate while new connections will be served the new certificate.");
        mainCommands.addOption(reloadKeyStoreOption);

        Option exportKeyStoreOption = new Option(
                "e",
                "exportks",
                true,
                "Exports the gateway's SSL key store in PKCS12 format and saves to the specified path");
            exportKeyStoreOption.setArgName("new file path");
            mainCommands.addOption(exportKeyStoreOption);

        Option exportPrivateKeyOption = new Option(
            "f",
            "exportpk",
            true,
            "Exports the private key from the gateway's SSL key store in PEM format and saves to the specified path");
        exportPrivateKeyOption.setArgName("new file path");
        mainCommands.addOption(exportPrivateKeyOption);

        Option noCryptOption = new Option("n",
            "nocrypt",
            false,
            "Add to the export private key command to not encrypt the private key");
        optionalArguments.addOption(noCryptOption);

        // Each main command must be in the group before the group is added, because addOptionGroup
        // registers the options the group holds at that moment; modifiers are added as plain
        // options.
        optionalArguments.getOptions().forEach(allArguments::addOption);
        mainCommands.getOptions().forEach(mainCommandsOptionGroup::addOption);
        allArguments.addOptionGroup(mainCommandsOptionGroup);

        HelpFormatter formatter = new HelpFormatter();
        CommandLineParser parser = new DefaultParser();
        CommandLine line = null;
        try {
            // The directory tokens don't start with a dash, so DefaultParser keeps them as
            // leftover arguments; an unknown option or a second main command raises
            // ParseException, which prints help and exits with 1.
            line = parser.parse(allArguments, args);
        } catch (ParseException e1) {
            System.err.println("Error! " + e1.getMessage());
            printHelp(mainCommands, optionalArguments);
            System.exit(1);
        }

        // The group records the selected option by its short name, so it is matched against each
        // parsed option's getOpt(). If no main command was given, getSelected() returns null and
        // mainCommand stays null.
        Option mainCommand = Arrays.stream(line.getOptions()).filter(opt -> opt.getOpt().equals(mainCommandsOptionGroup.getSelected())).findFirst().orElse(null);

        // A main command is required; modifiers alone, such as just -y, fall through to the help
        // text and main returns normally.
        if (line.getOptions().length >= 1 && mainCommand != null) {
            // All modifiers are read up front whatever the command; -o defaults to an empty
            // string, so restoreGatewayBackup sees "" when no name is given.
            boolean overwriteOK = line.hasOption('y');
            boolean restoreDisabled = line.hasOption('d');
            boolean restoreSkipContact = line.hasOption('m');
            boolean noCrypt = line.hasOption('n');
            boolean namedRestore = line.hasOption('o');
            String restoreName = line.getOptionValue('o',"");

            assert hcu != null;
            String commandResult = null;
            try {
                // Option.getId returns the short option character as an int, so each case is a
                // character code: 104 is 'h', 97 'a', 98 'b', and so on. A new main command needs
                // both an Option in mainCommands and a case here, or it lands in default.
                int optionId = mainCommand.getId();
                switch(optionId) {

                    // Help is the only case that uses neither the instance nor the gateway, so it
                    // works even without the two directory arguments.
                    case 104:
                        printHelp(mainCommands, optionalArguments);
                        break;
                    case 97:
                        commandResult = hcu.getActivationFile(mainCommand, overwriteOK);
                        break;

                    case 98:
                        commandResult = hcu.retrieveGatewayBackup(mainCommand, overwriteOK);
                        break;

                    case 105:
                        commandResult = hcu.getInfo();
                        break;

                    case 114:
                        commandResult = hcu.restartGateway();
                        break;

                    case 107:
                        commandResult = hcu.setHttpPort(mainCommand);
                        break;

                    case 112:
                        commandResult = hcu.resetPassword();
                        break;

                    case 116:
                        commandResult = hcu.threadDump();
                        break;

                    case 117:
                        commandResult = hcu.getUnactivationFile(overwriteOK);
                        break;

                    case 115:
                        commandResult = hcu.restoreGatewayBackup(mainCommand, restoreDisabled, overwriteOK,
                            namedRestore, restoreName, restoreSkipContact);
                        break;

                    case 108:
                        commandResult = hcu.setHttpsPort(mainCommand);
                        break;

                    case 119:
                        commandResult = hcu.applyLicenseIpl(mainCommand);
                        break;

                    case 99:
                        commandResult = hcu.clearSslKeyStore();
                        break;

                    case 103:
                        commandResult = hcu.reloadSslKeyStore();
                        break;

                    case 101:
                        commandResult = hcu.exportSslKeyStore(mainCommand, overwriteOK);
                        break;

                    case 102:
                        commandResult = hcu.exportSslPrivateKey(mainCommand, overwriteOK, noCrypt);
                        break;

                    default:
                        System.out.println("Command '" + mainCommand.getOpt() + "' not found. Usage is as follows:");
                        printHelp(mainCommands, optionalArguments);
                        System.exit(1);
                }

                // A null result prints nothing. Exit status 0 follows even when the returned text
                // is a gateway error message, because only thrown exceptions reach the catch
                // below.
                if (commandResult != null) {
                    System.out.println(commandResult);
                }
                // return normally
                System.exit(0);

            } catch (Exception e) {
                // Every failure, including the exceptions the command methods throw with a
                // user-facing text, is reported by its message only, without a stack trace.
                System.err.println("Error! " + e.getMessage());
                // return with an error code
                System.exit(1);
            }

        } else {
            // didn't get a main command
            printHelp(mainCommands, optionalArguments);
        }
    }

    /**
     * The usage line, main commands and optional heading go straight to System.out through the
     * formatter first; the optional arguments are then rendered into a StringWriter and printed,
     * so they appear under that heading.
     */
    private static void printHelp(Options mainCommands, Options optionalArgs) {
        int width = 80;
        StringWriter sb = new StringWriter();
        PrintWriter writer = new PrintWriter(sb);
        FORMATTER.printHelp(width, "gwcmd <main command> <optional arguments>", "\nMain Commands (select one):", mainCommands, "\nOptional Arguments (apply as needed):");
        FORMATTER.printOptions(writer, width, optionalArgs, FORMATTER.getLeftPadding(), FORMATTER.getDescPadding());
        System.out.println(sb);
    }

    /**
     * Sends the restart request, then polls the main context state until it reads RUNNING,
     * Commissioning or FAULTED. The first poll comes after a 10 s pause and at most 30 polls run
     * 10 s apart, so the wait is bounded near 310 s; if no end state appears, an empty string is
     * returned and only the printed dots remain.
     */
    private String restartGateway() throws Exception {
        GcuClient client = getGcuClient();
        GcuRequest restartRequest = new RestartJVMRequest();
        RestartJvmResponse restartResponse = (RestartJvmResponse) client.sendRequest(restartRequest);
        // A null reply to the restart request itself means no restart was started, so no polling
        // happens.
        if (restartResponse == null) {
            throw new Exception("Gateway could not be reached, restart was not performed");
        }
        System.out.print("Waiting for Gateway restart");
        StringBuilder cmdOutput = new StringBuilder();
        Thread.sleep(10000L);
        int maxRetries = 30;
        int currentRetries = 0;
        while (currentRetries < maxRetries) {
            GcuRequest stateRequest = new GetContextStateRequest("main");
            GetContextStateResponse stateResponse = (GetContextStateResponse) client.sendRequest(stateRequest);
            // A null reply, e.g. while the gateway is down during the restart, just counts as one
            // more retry rather than a failure.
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
                // all other statuses mean the gateway is still starting, so keep checking status
            }
            // keep waiting 10 seconds between each status call
            currentRetries++;
            System.out.print(".");
            Thread.sleep(10000L);
        }
        return cmdOutput.toString();
    }

    /**
     * Builds a multi-line report from three separate queries on one client: context details, web
     * server state and main context state. A null reply to the later two just leaves out their
     * lines, so a partly responsive gateway still gives a partial report.
     */
    private String getInfo() throws Exception {
        GcuClient client = getGcuClient();
        GcuRequest request = new GetMainContextDetailsRequest();
        GetMainContextDetailsResponse versionResponse = (GetMainContextDetailsResponse) client.sendRequest(request);
        StringBuilder cmdOutput = new StringBuilder();
        // -1 marks a port as unknown; ports are printed only when positive, so a missing details
        // reply or a zero port leaves out the port lines.
        int httpPort = -1;
        int httpsPort = -1;
        if (versionResponse != null) {
            String gatewayName = versionResponse.getGatewayName();
            cmdOutput.append("Gateway Name: ").append(gatewayName);
            cmdOutput.append("\n");
            String version = versionResponse.getVersion();
            cmdOutput.append("Gateway Version: ").append(version);
            // The architecture is added in parentheses after the version only when it is
            // non-empty.
            if (versionResponse.getArch() != null && versionResponse.getArch().length() > 0) {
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
        request = new GetWebServerStateRequest();
        GetWebServerStateResponse webServerResponse = (GetWebServerStateResponse) client.sendRequest(request);
        if (webServerResponse != null) {
            boolean isStarted = webServerResponse.isWebServerStarted();
            if (isStarted) {
                cmdOutput.append("Web Server Status: RUNNING");
            } else {
                cmdOutput.append("Web Server Status: NOT RUNNING");
            }
            cmdOutput.append("\n");
        }
        request = new GetContextStateRequest("main");
        GetContextStateResponse stateResponse = (GetContextStateResponse) client.sendRequest(request);
        if (stateResponse != null) {
            cmdOutput.append("Gateway Status: ").append(stateResponse.getState());
            String stateMessage = stateResponse.getStateMessage();
            if (stateMessage != null && stateMessage.length() > 0) {
                cmdOutput.append(" - ").append(stateMessage);
            }
            cmdOutput.append("\n");
        }
        if (httpPort > 0) {
            cmdOutput.append("Http Port: ").append(httpPort).append("\n");
        }
        if (httpsPort > 0) {
            cmdOutput.append("Https Port: ").append(httpsPort).append("\n");
        }
        return cmdOutput.toString();
    }

    /**
     * Parses the new port and sends web settings whose details carry it; "8088" becomes 8088,
     * while "80a" is rejected before any gateway contact. No range check is made here, so 0 or
     * 70000 are passed on as they are.
     */
    private String setHttpPort(Option cmdLineOption) throws Exception {
        String newPortStr = cmdLineOption.getValue();
        int port;
        try {
            port = Integer.parseInt(newPortStr);
        }
        catch (NumberFormatException e) {
            throw new Exception("Value '" + newPortStr + "' is not a number");
        }
        GcuClient client = getGcuClient();
        GetWebSettingsResponse.WebServerDetails details = new GetWebSettingsResponse.WebServerDetails();
        details.setPort(port);
        GcuRequest request = new SetWebSettingsRequest(details);

        SetWebSettingsResponse response = (SetWebSettingsResponse) client.sendRequest(request);
        // Any non-null reply counts as success; its content is not inspected.
        if (response == null) {
            throw new Exception("No response from Gateway, http port is unchanged.");
        }
        return "HTTP port changed.";
    }

    /**
     * Same flow as setHttpPort, but the value is set as the SSL port of the details sent.
     */
    private String setHttpsPort(Option cmdLineOption) throws Exception {
        String newPortStr = cmdLineOption.getValue();
        int sslport;
        try {
            sslport = Integer.parseInt(newPortStr);
        }
        catch (NumberFormatException e) {
            throw new Exception("Value '" + newPortStr + "' is not a number");
        }
        GcuClient client = getGcuClient();
        GetWebSettingsResponse.WebServerDetails details = new GetWebSettingsResponse.WebServerDetails();
        details.setSslPort(sslport);

        GcuRequest request = new SetWebSettingsRequest(details);
        SetWebSettingsResponse response = (SetWebSettingsResponse) client.sendRequest(request);
        if (response == null) {
            throw new Exception("No response from Gateway, https port is unchanged.");
        }
        return "HTTPS port changed.";
    }

    /**
     * Resets the login of the main context; success is only the presence of a reply, and the
     * message tells the user a restart is still needed.
     */
    private String resetPassword() throws Exception {
        GcuClient client = getGcuClient();

        GcuRequest request = new ResetPasswordRequest("main");
        ResetPasswordResponse response = (ResetPasswordResponse) client.sendRequest(request);
        if (response == null) {
            throw new Exception("No response from Gateway, password is unchanged.");
        }
        return "Password has been reset. Gateway needs to be restarted.";
    }

    private String threadDump() throws Exception {
        GcuClient client = getGcuClient();
        GcuRequest request = new GetThreadDumpRequest();

        GetThreadDumpResponse response = (GetThreadDumpResponse) client.sendRequest(request);
        // Returns the dump text as received; main prints it to standard output.
        return response.getThreadDump();
    }

    /**
     * Sends an online unactivation request and reads the reply message by prefix: SUCCESS or a
     * null message count as done, FAIL becomes an exception with the error text, and RETURNED_FILE
     * means the activation server was unreachable, so the returned text is saved locally. Any
     * other message leaves the result null.
     */
    private String unactivateLicense(String installDir) throws Exception {
        GcuClient client = getGcuClient();
        GcuRequest request = new UnactivateLicenseRequest();
        GcuResponse response = client.sendRequest(request);
        String userMessage = null;
        if (response == null) {
            throw new Exception("No response from Gateway, license has not been unactivated.");
        }
        UnactivateLicenseResponse unactivateResponse = (UnactivateLicenseResponse) response;
        String message = unactivateResponse.getResponseMessage();
        if (message == null || message.startsWith("SUCCESS")) {
            userMessage = "Gateway license has been unactivated.";
        } else if (message.startsWith("FAIL")) {
            throw new Exception("Could not unactivate license: " + unactivateResponse.getErrorMessage());
        } else if (message.startsWith("RETURNED_FILE")) {
            final File unactivationFile = new File(installDir + File.separator + "unactivation_message.txt");
            // write the unactivation txt to local installFolder
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(unactivationFile), StandardCharsets.UTF_8)) {
                writer.write(unactivateResponse.getUnactivationText());
            }
            userMessage = "Activation server could not be reached, unactivation file was saved to " + unactivationFile.getPath();
        }
        return userMessage;
    }

    /**
     * Resolves the output path, checks the target folder and any existing file, and only then
     * requests the backup, so a refused overwrite requests none. With default "ab": "-b /tmp/"
     * gives "/tmp/ab.gwbk", "-b ." gives currentDir + "ab.gwbk", "-b nightly" gives currentDir +
     * "nightly.gwbk".
     */
    private String retrieveGatewayBackup(Option cmdLineOption, boolean overwriteOK) throws Exception {
        if (!currentDir.endsWith(File.separator)) {
            currentDir += File.separator;
        }
        GcuClient client = getGcuClient();
        GcuRequest request = new GetMainContextDetailsRequest();
        GetMainContextDetailsResponse contextResponse = (GetMainContextDetailsResponse) client.sendRequest(request);
        // The default name is a fixed prefix plus the FILE_DATE_FORMAT timestamp, with the gateway
        // name and an underscore in front when the details reply arrives; the gateway name is used
        // unmodified.
        String defaultFilename = "Ignition-backup-" + FILE_DATE_FORMAT.format(new Date());
        if (contextResponse != null) {
            String gatewayName = contextResponse.getGatewayName();
            defaultFilename = gatewayName + "_" + defaultFilename;
        }
        // getValue(default) falls back to the default name when the option carries no value.
        String newFilePath = cmdLineOption.getValue(defaultFilename);
        String userMessage = null;
        if (newFilePath.endsWith(File.separator)) {
            // if just a directory is provided, use the default filename
            newFilePath += defaultFilename;
        }
        else if (newFilePath.equals(".") || newFilePath.equals("./")) {
            // if new filename is ".", just use default filename
            newFilePath = defaultFilename;
        }
        // The extension is appended only when missing, so "nightly.gwbk" stays as is and
        // "nightly.zip" becomes "nightly.zip.gwbk".
        if (!newFilePath.endsWith(".gwbk")) {
            newFilePath += ".gwbk";
        }
        File newBackup = new File(newFilePath);
        if (!newBackup.isAbsolute()) {
            // resolve relative paths against the current dir
            newFilePath = currentDir + newFilePath;
            newBackup = new File(newFilePath);
        }

        File parentFolder = newBackup.getParentFile();

        // Failing here, before the backup request, means a bad target path never causes a backup
        // to be made.
        if (!parentFolder.exists()) {
            throw new Exception(parentFolder.getAbsolutePath() + " does not exist!");
        }
        if (!parentFolder.canWrite()) {
            throw new Exception(parentFolder.getAbsolutePath() + " does not have write permissions!");
        }
        boolean okToContinue = true;
        if (newBackup.exists()) {
            String userResponse;
            if (overwriteOK) {
                userResponse = "y";
            }
            else {
                userResponse = getInput(String.format("%s exists, overwrite? [y/n]: ", newFilePath));
            }
            if ("y".equalsIgnoreCase(userResponse)) {
                // A confirmed overwrite deletes the old file now, which also lets the existence
                // check before the move pass.
                Files.delete(newBackup.toPath());
            } else {
                userMessage = "Backup operation aborted";
                okToContinue = false;
            }
        }
        if (okToContinue) {
            GatewayBackupRequest backupRequest = new GatewayBackupRequest();
            // use a bigger timeout here since backups could be long operations
            GatewayBackupResponse response = (GatewayBackupResponse) client.sendRequest(backupRequest, 30);
            if (response == null) {
                throw new Exception("No response from Gateway, backup could not be retrieved.");
            }
            else if (response.getErrorMessage() != null) {
                // An error message in the reply is returned as the result, not thrown, so main
                // prints it with exit status 0.
                userMessage = response.getErrorMessage();
            }
            else if (!newBackup.exists()) {
                // backup was retrieved and doesn't already exist, move it to where it needs
                Path retrievedBackupPath = Path.of(response.getFilePath());
                try {
                    // REPLACE_EXISTING covers a file created at the target after the check; a
                    // failed move keeps the original exception as the cause.
                    Files.move(retrievedBackupPath, Path.of(newFilePath), StandardCopyOption.REPLACE_EXISTING);
                    userMessage = "Gateway backup saved to " + newFilePath;
                }
                catch (Exception e) {
                    throw new Exception(String.format("Could not move %s to %s", retrievedBackupPath, newFilePath), e);
                }
            }
        }
        return userMessage;
    }

    /**
     * Checks the CD-key locally, asks the gateway for an encoded offline-activation request and
     * writes it to activation_request.txt in the working directory. An invalid key returns a hint
     * with no gateway contact; unlike the backup command, the overwrite prompt comes after the
     * gateway reply.
     */
    private String getActivationFile(Option cmdLineOption, boolean overwriteOK) throws Exception {
        String userMessage = null;
        String cdKey = cmdLineOption.getValue();
        Matcher matcher = CDKEY_pattern.matcher(cdKey);
        // With the ^ and $ anchors in the pattern, find behaves as a match of the entire value.
        if (!matcher.find()) {
            userMessage = "Your CD-Key must be in the form XXX-XXX in order to be processed!";
            return userMessage;
        }
        if (!currentDir.endsWith(File.separator)) {
            currentDir += File.separator;
        }
        GcuClient client = getGcuClient();
        GcuRequest request = new OfflineActivationRequest(cdKey);
        OfflineActivationResponse response = (OfflineActivationResponse) client.sendRequest(request);
        if (response == null) {
            throw new Exception("No response from Gateway, activation_request.txt could not be retrieved.");
        }
        else if (response.getErrorMessage() != null) {
            userMessage = response.getErrorMessage();
        }
        else {
            File activationFile = new File(currentDir + "activation_request.txt");

            boolean okToContinue = true;
            if (activationFile.exists()) {
                String userResponse;
                if (overwriteOK) {
                    userResponse = "y";
                }
                else {
                    userResponse = getInput("activation_request.txt exists, overwrite? [y/n]");
                }
                if ("y".equalsIgnoreCase(userResponse)) {
                    Files.delete(activationFile.toPath());
                } else {
                    userMessage = "Offline activation request aborted";
                    okToContinue = false;
                }
            }
            if (okToContinue) {
                String encodedReq = response.getEncodedRequest();

                try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(activationFile), StandardCharsets.UTF_8)) {
                    writer.append(encodedReq);
                    userMessage = "Activation file saved to " + activationFile.getAbsolutePath();
                } catch (IOException ioe) {
                    // A write failure is folded into the returned message instead of thrown, so
                    // main still exits with status 0.
                    userMessage = "Error while trying to write activation_request.txt:" + ioe.getMessage();
                }
            }
        }

        return userMessage;
    }

    /**
     * Confirms the restore, settles an optional new gateway name, picks a logs folder and hands
     * the work to RestoreAction as a live restore or a staged file. With -y every prompt is
     * skipped and the name changes only if -o was given; an empty name keeps the one from the
     * backup.
     */
    private String restoreGatewayBackup(Option gwbkOption, boolean restoreDisabled, boolean overwriteOK,
                                        boolean nameProvided, String restoreName, boolean skipRestoreContact) throws Exception {
        String newName = "";
        if (!overwriteOK) {
            String proceedPrompt = skipRestoreContact ?
                    "Warning! All data in this Gateway will be overwritten on the next Gateway Restart!\nOK to proceed? [y/N]: " :
                    "Warning! All data in this Gateway will be overwritten! The Gateway will also restart.\nOK to proceed? [y/N]: ";
            String shouldProceed = getInput(proceedPrompt);
            // Only "y" or "Y" continues; an empty answer or anything else aborts, matching the
            // [y/N] default.
            if (!"y".equalsIgnoreCase(shouldProceed)) {
                throw new Exception("Aborting gateway backup restoration task.");
            }
        }
        if (nameProvided) {
            newName = restoreName;
        }
        else if (!overwriteOK) {
            String shouldRename = getInput("Do you want to override the gateway's name? [y/N]: ");
            if ("y".equalsIgnoreCase(shouldRename)) {
                newName = getInput("Enter new gateway name to use on restore, or leave blank to keep existing from .gwbk: ");
            }
        }
        // A name is valid only when FileUtil.stripIllegalCharacters leaves it unchanged; an empty
        // name skips the check.
        if (!newName.isEmpty() && !newName.equals(FileUtil.stripIllegalCharacters(newName))) {
            throw new Exception(String.format("'%s' is not a valid gateway name", newName));
        }

        GcuClient client = getGcuClient();
        String logsDir = "logs";
        String os = System.getProperty("os.name").toLowerCase();
        // On Linux a packaged install is recognised by an existing /var/log folder named after the
        // lower-cased gcu.service.name value; anywhere else the relative "logs" folder is passed.
        if (os.contains("linux")) {
            // check if this is a package install by looking in /var/log/ignition (or whatever the branding is)
            String brandName;
            try {
                brandName =  bundle.getString("gcu.service.name").toLowerCase();
            } catch (MissingResourceException ignored) {
                // fall back to the default service name
                brandName = "ignition";
            }
            String maybeLogDir = "/var/log/" + brandName;
            File varFolder = new File(maybeLogDir);
            if (varFolder.exists()) {
                // use /var/log instead
                logsDir = maybeLogDir;
            }
        }
        // The controller bundles the client, data folder and logs folder for RestoreAction; a null
        // result from either action is the failure signal, turned into an exception saying staged
        // or restored.
        HeadlessController controller = new HeadlessController(client, dataDir, logsDir);
        String response;
        if (skipRestoreContact) {
            response = RestoreAction.doStageRestoreFile(controller, gwbkOption.getValue(), restoreDisabled, newName);
        }
        else {
            response = RestoreAction.doRestore(controller, gwbkOption.getValue(), restoreDisabled, newName);
        }
        if (response == null) {
            throw new Exception(String.format("Failure during restore actions, backup not %s.", skipRestoreContact ? "staged" : "restored"));
        }
        return response;
    }

    /**
     * Prints the prompt without a newline and blocks for one line; Scanner.nextLine throws
     * NoSuchElementException when standard input is closed, which main reports as an error.
     */
    private String getInput(String prompt) {
        System.out.print(prompt);
        String userResponse = SCANNER.nextLine();
        return userResponse;
    }

    /**
     * Resolves the license path against the working directory, checks existence before the suffix,
     * reads the whole file into memory and sends its bytes. A missing file or a name like
     * "license.IPL", rejected by the case-sensitive suffix check, returns a message rather than
     * throwing.
     */
    private String applyLicenseIpl(Option cmdLineOption) throws Exception {
        if (!currentDir.endsWith(File.separator)) {
            currentDir += File.separator;
        }
        String iplFilePath = cmdLineOption.getValue();
        File iplFile = new File(iplFilePath);
        if (!iplFile.isAbsolute()) {
            iplFile = new File(currentDir + iplFilePath);
        }
        if (!iplFile.exists()) {
            return "license.ipl file could not be found!";
        }
        if (!iplFile.getPath().endsWith(".ipl")) {
            return "A license.ipl file must be used!";
        }
        GcuClient client = getGcuClient();

        // Copies in 1024-byte chunks until read returns -1; a 2500-byte file takes reads of 1024,
        // 1024 and 452 bytes.
        final byte[] buffer = new byte[1024];
        byte[] fileBytes;
        try (FileInputStream is = new FileInputStream(iplFile);
             ByteArrayOutputStream os = new ByteArrayOutputStream())    {
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            fileBytes = os.toByteArray();
        }

        GcuRequest request = new ApplyLicenseRequest(fileBytes);

        ApplyLicenseResponse response = (ApplyLicenseResponse) client.sendRequest(request);
        if (response == null) {
            throw new Exception("No response from Gateway, license.ipl could not be applied.");
        }
        String userMessage;
        if (response.getErrorMessage() != null) {
            userMessage = response.getErrorMessage();
        } else {
            userMessage = "Your selected license.ipl has been applied to the Gateway";
        }
        return userMessage;
    }

    /**
     * Unlike getActivationFile, the overwrite prompt comes before the gateway request, so
     * declining sends nothing to the gateway.
     */
    private String getUnactivationFile(boolean overwriteOK) throws Exception {
        String userMessage = null;
        if (!currentDir.endsWith(File.separator)) {
            currentDir += File.separator;
        }
        GcuClient client = getGcuClient();
        File unactivationFile = new File(currentDir + "unactivation_message.txt");

        boolean okToContinue = true;
        if (unactivationFile.exists()) {
            String userResponse;
            if (overwriteOK) {
                userResponse = "y";
            }
            else {
                userResponse = getInput("unactivation_message.txt exists, overwrite? [y/n] ");
            }
            if ("y".equalsIgnoreCase(userResponse)) {
                Files.delete(unactivationFile.toPath());
            } else {
                userMessage = "Offline unactivation request aborted";
                okToContinue = false;
            }
        }
        if (okToContinue) {
            GcuRequest request = new OfflineUnactivateRequest();
            OfflineUnactivateResponse response = (OfflineUnactivateResponse) client.sendRequest(request);
            if (response == null) {
                throw new Exception("No response from Gateway, unactivation_message.txt could not be retrieved.");
            }
            else if (response.getErrorMessage() != null) {
                userMessage = response.getErrorMessage();
            }
            else {
                String encodedReq = response.getUnactivationText();
                // A null text means the gateway found no license; no file is written, and a
                // confirmed old file has already been deleted by this point.
                if (response.getUnactivationText() == null) {
                    userMessage = "No license was found when trying to unactivate this Gateway";
                    return userMessage;
                }

                try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(unactivationFile), StandardCharsets.UTF_8)) {
                    writer.append(encodedReq);
                    userMessage = "Unactivation file saved to " + unactivationFile.getAbsolutePath();
                } catch (IOException ioe) {
                    userMessage = "Error while trying to write unactivation_message.txt:" + ioe.getMessage();
                }
            }
        }
        return userMessage;
    }

    /**
     * Wraps any failure to build the client in a hint naming the data folder the client is built
     * from; the original cause survives only as message text.
     */
    private GcuClient getGcuClient() throws Exception {
        try {
            GcuClient client = new GcuClient(dataDir);
            return client;
        } catch (Exception e) {
            throw new Exception("GCU client could not be established. Verify that '" + dataDir + "' " +
                "is the correct data folder. Error message: " + e.getMessage());
        }
    }

    /**
     * Shared flow for the two SSL export commands: export resolves and checks the target path,
     * handles an existing file, then sends the subclass's request with the file set and maps the
     * reply. As an inner class it uses the enclosing currentDir, getInput and getGcuClient.
     */
    private abstract class SslAssetExporter {

        final Option cmdLineOption;
        final boolean overwriteOK;

        private SslAssetExporter(Option cmdLineOption, boolean overwriteOK) {
            this.cmdLineOption = cmdLineOption;
            this.overwriteOK = overwriteOK;
        }

        abstract String getDefaultFileName();
        abstract String getExtension();
        abstract String getNoun();
        abstract ExportSslAssetRequest createRequest();

        String export() throws Exception {
            String defaultFilename = getDefaultFileName();
            // Falls back to the subclass default when the option carries no value.
            String newFilePath = cmdLineOption.getValue(defaultFilename);
            String userMessage = null;

            if (newFilePath.endsWith(File.separator)) {
                // if just a directory is provided, use the default filename
                newFilePath += defaultFilename;
            }
            else if (newFilePath.equals(".") || newFilePath.equals("./")) {
                // if new filename is ".", just use default filename
                newFilePath = defaultFilename;
            }

            String extension = getExtension();
            // Each default name already ends in its extension, so it never gets a doubled suffix;
            // a user name such as "backup" becomes "backup.pfx" for the key store.
            if (!newFilePath.endsWith(extension)) {
                newFilePath += extension;
            }

            File newExport = new File(newFilePath);
            if (!newExport.isAbsolute()) {
                // currentDir is joined without a separator check, relying on the trailing
                // separator main adds.
                newFilePath = currentDir + newFilePath;
                newExport = new File(newFilePath);
            }

            File parentFolder = newExport.getParentFile();

            if (!parentFolder.exists()) {
                throw new Exception(parentFolder.getAbsolutePath() + " does not exist!");
            }

            if (!parentFolder.canWrite()) {
                throw new Exception(parentFolder.getAbsolutePath() + " does not have write permissions!");
            }

            boolean okToContinue = true;
            if (newExport.exists()) {
                String userResponse;
                if (overwriteOK) {
                    userResponse = "y";
                }
                else {
                    userResponse = getInput(String.format("%s exists, overwrite? [y/n]: ", newFilePath));
                }

                if ("y".equalsIgnoreCase(userResponse)) {
                    Files.delete(newExport.toPath());
                }
                else {
                    userMessage = "Export operation aborted";
                    okToContinue = false;
                }
            }

            if (okToContinue) {
                GcuClient client = getGcuClient();

                ExportSslAssetRequest request = createRequest();
                // The target file travels with the request, and the request's own export method
                // writes to it, so no content is returned in the reply.
                request.setFile(newExport);

                SslKeyStoreResponse response = (SslKeyStoreResponse) client.sendRequest(request);
                if (response == null) {
                    throw new Exception("No response from Gateway, export may not have been completed.");
                }
                else if (!response.isSuccess()) {
                    // The message names the asset, the target path and the reply's exception
                    // message.
                    throw new Exception(String.format("Unable to export the %s to %s: %s",
                        getNoun(),
                        newExport,
                        response.getException().getMessage()));
                }
                else {
                    userMessage = String.format("Successfully exported the %s to %s", getNoun(), newExport);
                }
            }

            return userMessage;
        }
    }

    /**
     * When export is called with an SslManager, the key store is written through a method
     * reference that opens the request's file, so the manager decides when the stream is created.
     */
    private static class ExportSslKeyStoreRequest extends ExportSslAssetRequest {

        /**
         * A new FileOutputStream truncates any existing content at the path.
         */
        private FileOutputStream createFileOutputStream() throws FileNotFoundException {
            File file = getFile();
            return new FileOutputStream(file);        }

        @Override
        public void export(SslManager sslManager) throws Exception {
            sslManager.serializeKeyStore(this::createFileOutputStream);
        }
    }

    private static class ExportSslPrivateKeyRequest extends ExportSslAssetRequest {

        private final boolean noCrypt;

        ExportSslPrivateKeyRequest(boolean noCrypt) {
            this.noCrypt = noCrypt;
        }

        /**
         * Writes the manager's private key as UTF-8 PEM text. With noCrypt the password is null;
         * otherwise the key store password is used, or null when none is present, and that value
         * is what PemUtil receives.
         */
        @Override
        public void export(SslManager sslManager) throws Exception {
            File file = getFile();
            PrivateKey privateKey = sslManager.getPrivateKey();
            String password;
            if (noCrypt) {
                password = null;
            } else {
                password = IgnitionServer.getSslKeyStorePassword().orElse(null);
            }
            String pem = PemUtil.serializeToPem(privateKey, password);
            try (FileOutputStream os = new FileOutputStream(file)) {
                IOUtils.write(pem.getBytes(StandardCharsets.UTF_8), os);
            }
        }
    }

    /**
     * The default name is "ssl-" plus the FILE_DATE_FORMAT timestamp and ".pfx"; the request it
     * creates writes the whole key store.
     */
    private class SslKeyStoreExporter extends SslAssetExporter {

        private SslKeyStoreExporter(Option cmdLineOption, boolean overwriteOK) {
            super(cmdLineOption, overwriteOK);
        }

        @Override
        String getDefaultFileName() {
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
     * Same flow for the private key with a ".pem" default; noCrypt is only carried through to the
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

        @Override
        ExportSslPrivateKeyRequest createRequest() {
            return new ExportSslPrivateKeyRequest(noCrypt);
        }
    }

    /**
     * Each call builds a fresh exporter, so the option value and overwrite flag are bound per
     * command.
     */
    private String exportSslKeyStore(Option cmdLineOption, boolean overwriteOK) throws Exception {
        return new SslKeyStoreExporter(cmdLineOption, overwriteOK).export();
    }

    private String exportSslPrivateKey(Option cmdLineOption, boolean overwriteOK, boolean noCrypt) throws Exception {
        return new SslPrivateKeyExporter(cmdLineOption, overwriteOK, noCrypt).export();
    }

    /**
     * A null reply means no response, and an unsuccessful one is rethrown with the reply's
     * exception message. The request object is built before the client, but nothing is sent until
     * the client exists, so a bad data folder fails first.
     */
    private String clearSslKeyStore() throws Exception {
        ClearSslKeyStoreRequest request = new ClearSslKeyStoreRequest();
        GcuClient client = getGcuClient();
        SslKeyStoreResponse response = (SslKeyStoreResponse) client.sendRequest(request);
        if (response == null) {
            throw new Exception("No response from Gateway, the SSL key store may not have been cleared.");
        } else if (!response.isSuccess()) {
            throw new Exception(String.format("Unable to clear the SSL key store: %s", response.getException().getMessage()));
        }
        return("Successfully cleared the SSL key store");
    }

    /**
     * Same shape as clearSslKeyStore, with a reload request and matching messages.
     */
    private String reloadSslKeyStore() throws Exception {
        ReloadSslKeyStoreRequest request = new ReloadSslKeyStoreRequest();
        GcuClient client = getGcuClient();
        SslKeyStoreResponse response = (SslKeyStoreResponse) client.sendRequest(request);
        if (response == null) {
            throw new Exception("No response from Gateway, the SSL key store may not have been reloaded.");
        } else if (!response.isSuccess()) {
            throw new Exception(String.format("Unable to reload the SSL key store: %s", response.getException().getMessage()));
        }
        return("Successfully reloaded the SSL key store");
    }

}
