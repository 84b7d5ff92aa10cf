package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public final class KnownGateways {

    private static final String KNOWN_GATEWAYS_FILENAME = "known-gateways.txt";
    private static final String IGNITION_KNOWN_GATEWAYS_ENV = "IGNITION_KNOWN_GATEWAYS";

    private static KnownGateways INSTANCE;

    /**
     * Gets or instantiates an instance of "known gateways" by reading the known gateways file
     *
     * @return the shared instance
     */
    private static KnownGateways get() {
        // Lazy and unsynchronized; concurrent first calls could build two instances.
        if (INSTANCE == null) {
            INSTANCE = new KnownGateways();
        }
        return INSTANCE;
    }

    /**
     * Determines if the recent gateways or the "known gateways" contain the provided gateway address
     *
     * @param gatewayAddress the gateway address to look for
     * @return {@code true} if the known gateways contains the provided gateway address
     */
    public static boolean contains(String gatewayAddress) {
        // Recent gateways are checked by exact key first; only then is the fuzzier match against
        // known entries used.
        return BaseLauncherApplication.getRecentGatewayMap().containsKey(gatewayAddress) || get().containsAddress(gatewayAddress);
    }

    public static Set<String> getAddresses() {
        return get().getValidGatewayAddresses();
    }

    public static void add(String gatewayAddress) {
        try {
            get().addGateway(gatewayAddress);
        } catch (IOException e) {
            BaseLauncher.LOGGER.errorf("Error adding known gateway", e);
        }
    }

    private final Path path;
    private final Path sharedPath;
    private final Set<String> fileKnownGateways;
    private final Set<String> knownGateways;
    private final boolean allowAllEnv;

    private KnownGateways() {
        path = Paths.get(BaseLauncher.APP_HOME, BaseLauncher.CONFIG_DIR, KNOWN_GATEWAYS_FILENAME);
        sharedPath = Paths.get(BaseLauncher.APP_HOME, "shared", KNOWN_GATEWAYS_FILENAME);
        fileKnownGateways = new HashSet<>();
        knownGateways = new HashSet<>();

        // Read the known gateways file
        try {

            // With a locked configuration no file is created, so the missing file is skipped,
            // leaving only shared and environment entries.
            if ( ! Files.exists(path) && ! BaseLauncherApplication.isLockedConfiguration() ) {
                Files.createDirectories(path.getParent());
                Files.createFile(path);
            }

            if ( Files.exists(path) ) {
                fileKnownGateways.addAll(Files.readAllLines(path));
            }
            BaseLauncher.LOGGER.debugf("Known gateways from known file: %s", fileKnownGateways);

            if ( Files.exists(sharedPath) ) {
                List<String> shared = Files.readAllLines(sharedPath);
                fileKnownGateways.addAll(shared);
                BaseLauncher.LOGGER.debugf("Known gateways from shared known file: %s", shared);
            }
        } catch (IOException e) {
            BaseLauncher.LOGGER.errorf("Error reading known gateways file", e);
        }

        // knownGateways also holds environment entries, but only fileKnownGateways is written back
        // in addGateway, so environment values never reach the file.
        knownGateways.addAll(fileKnownGateways);

        // If there's a special known gateways environment variable, add it and it's special value
        String envVariable = System.getenv(IGNITION_KNOWN_GATEWAYS_ENV);
        allowAllEnv = "all".equalsIgnoreCase(envVariable);

        if (envVariable != null && !envVariable.isEmpty()) {
            // Entries are split on commas without trimming, so " host" keeps its space; duplicate
            // entries such as "a,a" collapse into one.
            knownGateways.addAll(List.of(envVariable.split(",")));
            BaseLauncher.LOGGER.debugf("Known gateways from environment variable: %s", envVariable);
        }
    }


    private void addGateway(String gatewayAddress) throws IOException {
        fileKnownGateways.add(gatewayAddress);
        if (!BaseLauncherApplication.isLockedConfiguration()) {
            // Overwrites the file with the whole set, including lines read from the shared file;
            // new entries go to fileKnownGateways only, so containsAddress does not see them until
            // the next start.
            FileUtils.writeLines(path.toFile(), fileKnownGateways, false);
        }
    }

    private boolean containsAddress(String gatewayAddress) {
        // The "all" environment value short-circuits every check, so any address is treated as
        // known.
        return allowAllEnv || knownGateways.stream()
                .map(it -> {
                    try {
                        return new URI(it);
                    } catch (URISyntaxException e) {
                        BaseLauncher.LOGGER.warnf("Error parsing known gateway '%s' and will be skipped", it, e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .anyMatch(uri -> fairlyEquals(uri, URI.create(gatewayAddress)));
    }

    private Set<String> getValidGatewayAddresses() {
        return knownGateways.stream()
            .filter(GatewayAddress::canParse)
            .map(it -> GatewayAddress.parse(it).toString())
            .collect(Collectors.toSet());
    }

    static boolean fairlyEquals(URI matcher, URI url) {

        int matcher_port = matcher.getPort();
        int url_port = url.getPort();

        if (matcher.getScheme() != null) {
            if (!matcher.getScheme().equalsIgnoreCase(url.getScheme()))
                return false;
            if (matcher_port == -1)
                matcher_port = matcher.getScheme().equalsIgnoreCase("https") ? 443 : 80;
        }
        if (url.getScheme() != null && url_port == -1) {
            url_port = url.getScheme().equalsIgnoreCase("https") ? 443 : 80;
        }
        // A scheme-less matcher with no port leaves matcher_port at -1 and matches any port.
        if ((matcher_port != -1) && (matcher_port != url_port))
            return false;

        if (url.getHost() == null)
            return false;

        // A bare entry such as "example.com" parses with no host, only a path, so the path is used
        // as the host to match.
        if (matcher.getHost() == null)
            return isOnTld(matcher.getPath(), url.getHost());

        return isOnTld(matcher.getHost(), url.getHost());
    }

    /**
     * Counts dot-separated labels: "a.example.com" has 3 and matches the 2-label "example.com",
     * while "badexample.com" does not because it lacks the leading dot.
     */
    private static boolean isOnTld(String matcher, String target) {
        int matcherDomains = matcher.split("\\.").length;
        int targetDomains = target.split("\\.").length;

        if (matcherDomains == targetDomains) {
            return matcher.equalsIgnoreCase(target);
        } else if (matcherDomains < targetDomains) {
            // Only a real subdomain of the matcher counts, not any host sharing its suffix
            return target.endsWith("." + matcher);
        }

        // A matcher with more labels than the target can never be a suffix of it.
        return false;
    }

}
