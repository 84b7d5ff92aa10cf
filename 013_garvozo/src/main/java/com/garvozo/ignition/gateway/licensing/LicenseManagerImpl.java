/*
 * Builds the gateway's license picture from six activation strategies and a trial manager.
 * reEvaluateLicenseStates gathers each strategy's license details and turns them, with the trial
 * state, into one EffectiveLicense. That license maps the platform (key "") and each module that
 * is not INACTIVE to a LicenseState. The constructor only creates the strategies. setup starts
 * them, and startup starts the trial, hooks strategy and trial change listeners, schedules a
 * periodic checker and runs the first evaluation. effectiveLicense is guarded by licenseStateLock
 * and listenerMap by its own monitor. Every state that changes or first appears is queued as an
 * event for per-module, platform ("") and wildcard ("*") listeners.
 */
package com.garvozo.ignition.gateway.licensing;

import com.google.common.base.Preconditions;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.licensing.ActivatedLicenseState;
import com.garvozo.ignition.common.licensing.FreeLicenseState;
import com.garvozo.ignition.common.licensing.InvalidLicenseState;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.licensing.LicenseUpdatedMessage;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecureRandomProvider;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyTokenGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.PublicJsonWebKeyTokenGsonAdapter;
import com.garvozo.ignition.gateway.licensing.activation.certificate.gson.CertificateActivationGson;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivation;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivationException;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.gson.LeasedActivationGson;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.http.LeasedActivationHttpClient;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.modules.ModuleUtil;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Besides evaluating states, the class exposes each strategy through getters and passes
 * leased-activation byte payloads straight through to the leased strategy.
 */
public class LicenseManagerImpl implements LicenseManager {

    /**
     * Name of the subdirectory under the gateway data dir that createLeasedActivationStrategy
     * resolves and hands to the leased strategy.
     */
    public static final String LEASED_ACTIVATION_DATA_DIR_NAME = "leased-activation";

    public static final String ENCODED_LEASED_ACTIVATION_AUTHORITY_PUBLIC_JWK = "eyJrdHkiOiJSU0EiLCJraWQiOiI4ZVeqQTmiNr55Rbw3DUWqHOweRVK5Of95SoAyVRJ9EPRoFXZrQSL8i8UdZdExsOaaIJMcpRroSdLOBsJ4LpBcJl8iUcI9N2b0roLSEcFwtZECQ4G4JPR1IZHPTbjcsR6ZiukGQtxEMGNeHYVqPDc6W2nnJLRDDIiuJsRjr1RmNCrUWyPzKhA8ofG1APQoJOGwTUZsKpAhHI1mTSraLvhlIBXGRDTvWi5VKUEaENGWFr6FRX3TtWBMOZMWB9HEBPhMhVIBVFMcC3CHHKI0XM3QMgxePA6ByA13SMXuORFopdTypPZhpXGBGddnJ5xtJ2B6D7EhSDC5qJ0URKe2YG4nD7EBpCPAxGB4X5ITfyPAFF4troL9N6QfBZWDVyW8sb04X9JPYmTjN9FYRQ8bBCNCqDnhOLQcudHkK0jjnRbXBJmMy0Y6HIRVCDIEJLIbTcl9Op87fETpKEE6c1HIHYVVJY9IYhq1AJCBT0JVUsVoV1AMzQbuWFfJdkvjsPTbjZanLviBVM51KUpDWf2fzC5WBGKSFApPG294mPCmSNLmMzwxJEYINcJ0";

    /**
     * Decoded in createCertificateActivationStrategy as Base64, then UTF-8 text, then a
     * JsonWebKeySet, so an invalid value throws while the manager is being constructed.
     */
    private static final String ENCODED_CERTIFICATE_ACTIVATION_AUTHORITY_PUBLIC_JWKSET =
        "ewogICJrZXlzIjogWwogICAgewogICAgICAiYWxnIjogIlJTMjU2IiwKICAgICAgImUiOiAiQVFBQiIsCiAgICAgICJrZXlfb3BzIjogWwogICAgICAgICJ2ZXJpZnkiCiAgICAgIF0sCiAgICAgICJrdHkiOiAiUlNBIiwKICAgICAgIm4iOiAic3BLZDRVOERRS2dzaVRmRTJzMFBOZER1Yl9ZT0pzWmR2cFVxdWswbnl2NTRvc2NuWUZlVmpBZHpEQS0xdkhOMVlIcFRuZ3hFMEpOZ1p4STlYdFRoLWxUQzFlV2NCTm5pX2ZDdHpjWGtqMzdNNUp2LXBsNXBEeVhkdHdNOEc2aHNodmczcDN6NW11NkxxanVKMDkxQ2RLX09RS05YVkVMUnJySGxvTng2OGtwOUVDVzZJemhORUhQa0NGaVI0MW8wT3RPNUJ1LThlb0RwUnFfRDJfVmlCVHNWZ0VDemhMOXVLenQ0YWFCcHNZTDlrenJCVjlndS11MTNZdDNnaVh3Q0NEZXhyVVFmLW5fcDBnVVlUcnU1dkhabnFjcVBqM2E4NHpaVWRmWlZjb05MZTBZcXlyT0hYc3BxRkxwa05WRlN0MGR6cUctaW04R3d2TDFCa3dHaEdRIgogICAgfSwKICAgIHsKICAgICAgImFsZyI6ICJSUzI1NiIsCiAgICAgICJlIjogIkFRQUIiLAogICAgICAia2V5X29wcyI6IFsKICAgICAgICAidmVyaWZ5IgogICAgICBdLAogICAgICAia3R5IjogIlJTQSIsCiAgICAgICJuIjogIjRXQkxkT09FaVIxOFI2ODRERENaN0tEU3lJRkRyWHg2eTZMR2lHWkVXOTk3bWdOZWxjQTlMd2lVZ1lza3BURG1rbGV0U2RJTXlYWE0xSXN6OTdCT0hsWXhvWGFXLVNLN1pJUjlpVTBqNGFsNkNlUXZFUWZENDVGdHdYQVgzc2R6NGk0WXBVLVlRMDZReXhjTTc0RWhDVUtKZ3BxeG05Vlg4MW9NU2pNMGVVWW9TY2pDYk8tNmZoRXM2N29aNjMzR3JCdkNjMEpUSk9MekJ5WnlubjNTb1AzTjdZcElzaDJUaHRneVVtNXJQWUI2bm1BQmhMZWJwd1d5dHBYOURpZFJibVA4VmNJWDBva19MQ2JLa0c0cjNWM3luNWdCRHpTOUhyLTExNTJXXzJZREFMaGEtVVFrSU42bUNDY0hDdTBhWGNtblBvVFI0SW5xOEhTWGN0M3BJUSIKICAgIH0sCiAgICB7CiAgICAgICJhbGciOiAiUlMyNTYiLAogICAgICAiZSI6ICJBUUFCIiwKICAgICAgImtleV9vcHMiOiBbCiAgICAgICAgInZlcmlmeSIKICAgICAgXSwKICAgICAgImt0eSI6ICJSU0EiLAogICAgICAibiI6ICJ2OE9GLWFLa0hpbHFsRm4tY1c1dWtNMnBQOEExQ2lDMThkQWNwby1lSjdNWVdfUHVtZ2lfdDFJOWlzOHNZc1FhRDNiVlBfMEJLWWxzdDlXenROS3hLMkJIaWVCUG1tMTc4UWdVMUtRTDdWM2VYczAtcS1tNkFleGlQbnZkZUFBNVFQaHpZbEtSNHJEOGdjanQ2dEVUSS1mRjZzb1dnbm8wOHJIWW1VSm96aktMUVI5cTRjQlV4TnBPRC1qUFZUVkJmdXIzSVVtZlgwbnNjMDZoUWt1SzVaYkdmSU9kbEk5TlQ0b3RScFBienVZYWQ3S0ljbEhpWkpMNUVxTjlDV254WThqRVJtWG9PdnA5bGc4YTEyUTg4ODZvVHJHSXJ3RjdFbE9YdmJXNWxmOEl4UDN1UWtialJwTHZVcFZQSlJRNU5zdzNBOWJOLTY4MHZEcVBqUDdWUnciCiAgICB9CiAgXQp9Cg==";

    public static final URI LEASED_ACTIVATION_AUTHORITY_URI;
    static {
        // Read once at class initialisation from a system property. URI.create throws
        // IllegalArgumentException on a malformed value, which fails class loading. The same URI
        // is reused by the constructor path and by reinstateDefaultLeasedActivation.
        LEASED_ACTIVATION_AUTHORITY_URI = URI.create(SystemProps.LEASED_LICENSE_ACTIVATION_AUTHORITY_URI.getValue());
    }

    private static final LoggerEx log = new LoggerEx.Builder().build("gateway.LicenseManager");

    private final IgnitionGateway context;
    private final ModuleManagerImpl moduleManager;

    /**
     * Shared by the hardware strategy and the evaluation code below, which asks it for keyed
     * checks per module id.
     */
    private final ConditionHelper logHelper = new ConditionHelper(log);
    /**
     * Keys are a module id, "" for the platform or "*" for every id. All access synchronizes on
     * the map itself.
     */
    private final Map<String, List<LicenseStateUpdateListener>> listenerMap = new HashMap<>();
    /**
     * Runs LicenseUpdateNotification tasks on the gateway executor, so listeners are never called
     * on the thread that re-evaluated.
     */
    private final ExecutionQueue notificationQueue;

    private final HardwareActivationStrategy hardwareActivation;
    private final LeasedActivationStrategy leasedActivation;
    private final HaspActivationStrategy haspActivation;
    private final CloudActivationStrategy cloudActivation;
    private final CloudUsageActivationStrategy cloudUsageActivation;
    private final CertificateActivationStrategy certificateActivation;
    /**
     * Fixed in the constructor. Its order is the order of startup, change-listener registration,
     * detail contribution and telemetry output.
     */
    private final List<ActivationStrategy> strategies;

    /**
     * Guards reads and writes of effectiveLicense and the whole re-evaluation.
     */
    private final Object licenseStateLock = new Object();

    /**
     * The starting value has an empty state map. reEvaluateLicenseStates relies on that emptiness
     * to recognise its first run and skip the trial reset.
     */
    private EffectiveLicense effectiveLicense = new EffectiveLicense(
        LicenseDetailCollection.newBuilder().build(Collections.emptyList()),
        Collections.emptyMap(),
        null
    );

    private final TrialManager trialManager;
    /**
     * Held in a field so the very same object can be removed and re-added around resetTrial. A
     * fresh lambda or method reference is a new object and might not match on removal.
     */
    private final Consumer<LicenseState> trialStateListener = licenseState -> reEvaluateLicenseStates();

    /**
     * Only builds the trial manager, the notification queue and the strategies. Nothing is started
     * until setup and startup are called.
     */
    public LicenseManagerImpl(IgnitionGateway context, ModuleManagerImpl moduleManager) {
        this.context = context;
        this.moduleManager = moduleManager;
        this.trialManager = new TrialManager(context);
        this.notificationQueue = new ExecutionQueue(context.getExecutorService());

        this.hardwareActivation = new HardwareActivationStrategy(context, logHelper);
        this.leasedActivation = createLeasedActivationStrategy();
        this.haspActivation = new HaspActivationStrategy(context);
        this.cloudActivation = createCloudActivationStrategy();
        this.cloudUsageActivation = createCloudUsageActivationStrategy();
        this.certificateActivation = createCertificateActivationStrategy();

        // HASP first and certificate last. Details are contributed in this order on every
        // evaluation.
        this.strategies = List.of(
            haspActivation,
            hardwareActivation,
            leasedActivation,
            cloudActivation,
            cloudUsageActivation,
            certificateActivation
        );
    }

    private CertificateActivationStrategy createCertificateActivationStrategy() {
        Gson gson = CertificateActivationGson.newGson();

        // The key set is stored Base64-encoded, so it is decoded to bytes and read as UTF-8 JSON
        // before the certificate Gson parses it.
        byte[] jwksBytes = Base64.getDecoder().decode(ENCODED_CERTIFICATE_ACTIVATION_AUTHORITY_PUBLIC_JWKSET);
        JsonWebKeySet jwks = gson.fromJson(new String(jwksBytes, StandardCharsets.UTF_8), JsonWebKeySet.class);

        return CertificateActivationStrategy
            .builder()
            .setGatewayContext(context)
            .setPathToDataDir(context.getSystemManager().getDataDir().toPath())
            .setClock(Clock.systemUTC())
            .setGson(gson)
            .setAuthorityVerificationKeys(jwks)
            .build();
    }

    private CloudActivationStrategy createCloudActivationStrategy() {
        return CloudActivationStrategy
            .builder()
            .setGatewayContext(context)
            .setPathToPlatformTransientDir(context.getSystemManager().getPlatformTransientDir())
            .build();
    }

    private CloudUsageActivationStrategy createCloudUsageActivationStrategy() {
        return CloudUsageActivationStrategy
            .builder()
            .setGatewayContext(context)
            .setPathToPlatformTransientDir(context.getSystemManager().getPlatformTransientDir())
            .setTicker(System::nanoTime)
            .build();
    }

    private LeasedActivationStrategy createLeasedActivationStrategy() {
        Clock clock = Clock.systemUTC();

        // Starts from the protocol Gson and adds key adapters and a config adapter. The adapters
        // are asked to output symmetric material for JsonWebKey and private parts for
        // PublicJsonWebKey, so keys written by this Gson keep those parts. Pretty printing makes
        // any written JSON indented.
        Gson gson = LeasedActivationGson.newGson()
            .newBuilder()
            .registerTypeHierarchyAdapter(
                JsonWebKey.class,
                new JsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel.INCLUDE_SYMMETRIC)
            )
            .registerTypeHierarchyAdapter(
                PublicJsonWebKey.class,
                new PublicJsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE)
            )
            .registerTypeAdapter(
                LeasedActivationStrategyConfig.LeasedLicenseConfig.class,
                new LeasedActivationStrategyConfig.GsonAdapter(true)
            )
            .setPrettyPrinting()
            .create();

        // The shared secure random source goes to the leased strategy through the builder.
        SecureRandom secureRandom = SecureRandomProvider.get().getSecureRandom();
        // Leased activation files live in their own subdirectory of the data dir, named by
        // LEASED_ACTIVATION_DATA_DIR_NAME.
        Path pathToDataDir = context.getSystemManager()
            .getDataDir()
            .toPath()
            .resolve(LEASED_ACTIVATION_DATA_DIR_NAME);

        // The default transport: a fresh HttpClient pointed at the authority URI.
        // reinstateDefaultLeasedActivation builds an identical one.
        LeasedActivationHttpClient leasedActivationHttpClient = new LeasedActivationHttpClient(
            buildHttpClient(),
            LEASED_ACTIVATION_AUTHORITY_URI
        );

        // This constant is passed straight to Gson. The JsonWebKey adapters registered above
        // handle its token form, so no Base64 step happens here, unlike the certificate key set.
        // Where it does not read, no lease response can be verified (unseal fails), so no lease
        // is ever accepted and the gateway stays on its other strategies and the trial.
        PublicJsonWebKey authorityVerificationKey = null;
        // Only JsonParseException is caught. Any other runtime exception from parsing propagates
        // out of the constructor, while a parse failure leaves the key null for the builder.
        try {
            authorityVerificationKey = gson.fromJson(
                ENCODED_LEASED_ACTIVATION_AUTHORITY_PUBLIC_JWK,
                PublicJsonWebKey.class
            );
        } catch (JsonParseException e) {
            log.error("The leased activation authority key could not be read; no leased license can be activated.", e);
        }

        return LeasedActivationStrategy
            .builder()
            .setClock(clock)
            .setTicker(System::nanoTime)
            .setGatewayContext(context)
            .setGson(gson)
            .setRandom(secureRandom)
            .setLeasedActivation(leasedActivationHttpClient)
            .setPathToDataDir(pathToDataDir)
            .setAuthorityVerificationKey(authorityVerificationKey)
            .build();
    }

    /**
     * Starts every strategy. This is kept apart from startup, which registers listeners and runs
     * the first evaluation.
     */
    public void setup() {
        strategies.forEach(ActivationStrategy::startup);
    }

    public void startup() {
        // The trial manager starts before the first evaluation because evaluation reads
        // trialManager.getLicenseState().
        trialManager.startup();

        // Any strategy change triggers a full re-evaluation of the platform and every module, not
        // only the part that strategy supplies.
        strategies.forEach(strategy -> strategy.addChangeListener(this::reEvaluateLicenseStates));

        trialManager.addTrialStateListener(trialStateListener);

        // The same LICENSE_CHECK_DELAY value is passed as both the initial delay and the period,
        // in seconds. With 30, the first check runs after 30 s and then every 30 s.
        int delay = SystemProps.LICENSE_CHECK_DELAY.getValue();
        context.getExecutionManager().registerWithInitialDelay(
            "gateway",
            "license-checker",
            new LicenseChecker(),
            delay,
            TimeUnit.SECONDS,
            delay
        );

        // On this first run the old state map is empty. The trial reset is therefore skipped, and
        // every computed state shows up as only on the right and gets a notification.
        reEvaluateLicenseStates();

        // Each strategy appends its entries to one shared JsonArray, which is added to the
        // telemetry root under "licenses".
        context.getTelemetryManager().addTelemetryContributor(root -> {
            JsonArray licenses = new JsonArray();
            strategies.forEach(s -> s.contributeTelemetry(licenses));
            root.add("licenses", licenses);
        });

        // Children are supplied as suppliers, so the count and the stream both flatten the
        // strategies' current entities each time they are asked for.
        context.getEntityManager()
            .getConfigurationEntity()
            .addChild(
                "Licenses",
                builder ->
                    builder
                        .description("Licenses currently applied to this Gateway.")
                        .navigation(
                            "Platform",
                            b -> b.navAction("View Licenses", "/app/platform/system/licensing")
                        )
                        .children(
                            () -> (int) strategies.stream().flatMap(ActivationStrategy::getEntities).count(),
                            () -> strategies.stream().flatMap(ActivationStrategy::getEntities)
                        )
            );
    }

    /**
     * Only the leased strategy gets a tag setup call.
     */
    public void setupTags() {
        leasedActivation.setupTags();
    }

    /**
     * Stops the trial manager and the two strategies that get a shutdown call here.
     */
    public void shutdown() {
        trialManager.shutdown();
        leasedActivation.shutdown();
        cloudUsageActivation.shutdown();
    }

    private void reEvaluateLicenseStates() {
        // Module infos are gathered before taking licenseStateLock, so the module manager is
        // queried without holding it.
        List<ModuleInfo> modules = moduleManager.getModules()
            .stream()
            .filter(m -> m.getState() != ModuleState.INACTIVE)
            .map(GatewayModule::getInfo)
            .collect(Collectors.toList());

        // Strategy listeners, the trial listener and the checker thread can all trigger this
        // method. The lock makes each recompute and swap of effectiveLicense happen one at a time.
        synchronized (licenseStateLock) {
            LicenseDetailCollection.Builder detailCollectionBuilder = LicenseDetailCollection.newBuilder();
            strategies.forEach(strategy -> strategy.contributeLicenseDetails(detailCollectionBuilder));
            LicenseDetailCollection detailCollection = detailCollectionBuilder.build(modules);

            EffectiveLicense oldEffectiveLicense = this.effectiveLicense;
            // One builder holds the detail collection, so a second calculateLicenseStates after a
            // trial reset reuses the same details.
            EffectiveLicenseBuilder effectiveLicenseBuilder = new EffectiveLicenseBuilder(detailCollection);
            EffectiveLicense newEffectiveLicense = effectiveLicenseBuilder
                .calculateLicenseStates(modules, trialManager.getLicenseState())
                .build();

            // if nothing was in trial before and something is now, restart the trial
            // and recalculate the states against the fresh trial state.
            boolean noneInTrial = !oldEffectiveLicense.anyInTrial();
            // Guard for the first evaluation. Its old map is the empty starting one, so entering
            // trial from there does not count as a change that needs a fresh trial.
            boolean oldWasEmpty = oldEffectiveLicense.getLicenseStateMap().isEmpty();
            if (noneInTrial && !oldWasEmpty && newEffectiveLicense.anyInTrial()) {
                // Removing the listener first keeps any notice the reset sends from reaching
                // trialStateListener, which would re-enter this method while the lock is held.
                trialManager.removeTrialStateListener(trialStateListener);
                trialManager.resetTrial(true);
                trialManager.addTrialStateListener(trialStateListener);

                newEffectiveLicense = effectiveLicenseBuilder
                    .calculateLicenseStates(modules, trialManager.getLicenseState())
                    .build();
            }

            Map<String, LicenseState> oldLicenseStates = oldEffectiveLicense.getLicenseStateMap();
            Map<String, LicenseState> newLicenseStates = newEffectiveLicense.getLicenseStateMap();
            // Maps.difference compares states with equals. Equal states under the same id produce
            // no event.
            MapDifference<String, LicenseState> difference = Maps.difference(oldLicenseStates, newLicenseStates);

            // The new license is published before events are queued, so listeners that read states
            // back see at least this result.
            this.effectiveLicense = newEffectiveLicense;

            // Changed ids carry the new state. Ids present only in the old map, such as a module
            // that became INACTIVE, get no event. Events are submitted under the lock, so
            // successive evaluations submit theirs in the order their states were stored.
            difference.entriesDiffering()
                .forEach((id, diff) -> notificationQueue.submit(new LicenseUpdateNotification(id, diff.rightValue())));

            difference.entriesOnlyOnRight()
                .forEach((id, state) -> notificationQueue.submit(new LicenseUpdateNotification(id, state)));
        }
    }

    /**
     * Call calculateLicenseStates before build. Otherwise states is still null and build's
     * checkNotNull throws NullPointerException.
     */
    private class EffectiveLicenseBuilder {

        final @NonNull LicenseDetailCollection licenseDetails;
        Map<String, LicenseState> states;
        /**
         * Set only when platform evaluation throws. build passes it into the EffectiveLicense, and
         * it stays null otherwise.
         */
        EffectiveLicense.@Nullable PlatformLicenseInvalidException platformInvalid = null;

        EffectiveLicenseBuilder(@NonNull LicenseDetailCollection licenseDetails) {
            this.licenseDetails = Preconditions.checkNotNull(licenseDetails);
        }

        EffectiveLicenseBuilder calculateLicenseStates(List<ModuleInfo> modules, LicenseState trialState) {
            Map<String, LicenseState> states = new HashMap<>();
            // If platform evaluation throws, the platform falls back to the trial state and the
            // exception is kept in platformInvalid instead of propagating.
            LicenseState platformLicenseState = trialState;
            try {
                platformLicenseState = evaluatePlatformLicenseState(licenseDetails, trialState);
            } catch (EffectiveLicense.PlatformLicenseInvalidException ex) {
                platformInvalid = ex;
            }
            // The platform is always stored under the empty-string key, which
            // getPlatformLicenseState reads.
            states.put("", platformLicenseState);
            for (ModuleInfo moduleInfo : modules) {
                try {
                    states.put(
                        moduleInfo.getId(),
                        evaluateModuleLicenseState(platformLicenseState, licenseDetails, moduleInfo, trialState)
                    );
                } catch (Exception ex) {
                    // A module whose evaluation throws gets no entry at all, so getLicenseState
                    // returns null for it rather than a trial or invalid state.
                    log.errorf(
                        "Unexpected error evaluating license state for module %s",
                        moduleInfo.getId(),
                        ex
                    );
                }
            }
            this.states = states;
            return this;
        }

        /**
         * With platform details present, the checks run in order: collision, expiry, version,
         * build, then edition. The first that fails throws with its message. Without platform
         * details the trial state is returned unchanged.
         */
        private LicenseState evaluatePlatformLicenseState(
            LicenseDetailCollection detailsCollection,
            LicenseState trialState
        ) throws EffectiveLicense.PlatformLicenseInvalidException {
            Optional<LicenseDetails> platformDetails = detailsCollection.getPlatformDetails();
            if (platformDetails.isPresent()) {
                ConditionHelper.KeyedConditionHelper conditions = logHelper.forModule("", detailsCollection);

                if (
                    conditions.check(
                        "platform-collision",
                        detailsCollection.getCollisions().contains(""),
                        "Platform license collision"
                    )
                ) {
                    throw new EffectiveLicense.PlatformLicenseInvalidException(
                        "Platform license collision; only one license may contain the Ignition Platform"
                    );
                }

                if (conditions.isExpired()) {
                    throw new EffectiveLicense.PlatformLicenseInvalidException("License expired");
                }

                // Version and build limits are checked against the running platform version, not a
                // module version.
                Version version = BundleUtil.get().getPlatformVersion();
                if (conditions.isInvalidVersion(version)) {
                    throw new EffectiveLicense.PlatformLicenseInvalidException(
                        "License not valid for this version"
                    );
                }
                if (conditions.isInvalidBuild(version)) {
                    throw new EffectiveLicense.PlatformLicenseInvalidException(
                        "Minimum build requirement not met."
                    );
                }
                /*
                 * The edition named in the license must match the edition this Gateway is configured as.
                 */
                PlatformEdition editionGateway = PlatformEdition.get();
                // The license edition comes from its "edition" detail. Objects.equals below also
                // treats two null editions as matching.
                PlatformEdition editionLicense = platformDetails
                    .map(details -> PlatformEdition.from(details.getLicenseDetail("edition")))
                    .orElse(null);
                // toString renders a null edition as STANDARD, which affects only this message
                // text.
                String editionMessage = String.format(
                    "This gateway is configured as edition=%s, but the activated license is only valid for edition=%s",
                    toString(editionGateway),
                    toString(editionLicense)
                );
                if (
                    conditions.check(
                        "license-edition-mismatch",
                        !Objects.equals(editionGateway, editionLicense),
                        editionMessage
                    )
                ) {
                    throw new EffectiveLicense.PlatformLicenseInvalidException(editionMessage);
                }

                // The platform's own details serve as both the platform license and the licensed
                // details.
                return new ActivatedLicenseState(platformDetails.get(), platformDetails.get());
            } else {
                return trialState;
            }
        }

        private String toString(PlatformEdition edition) {
            return edition == null || edition == PlatformEdition.STANDARD ? "STANDARD" : edition.name();
        }

        /**
         * The first matching branch wins. A valid activation comes first, then the Edge whitelist,
         * Edge with an activated platform, free modules, Maker limits and collision, and otherwise
         * the trial state. ConditionHelper.check receives a key, the boolean condition and a
         * message, and its result picks the branch.
         */
        private LicenseState evaluateModuleLicenseState(
            LicenseState platformLicenseState,
            LicenseDetailCollection detailsCollection,
            ModuleInfo moduleInfo,
            LicenseState trialState
        ) {
            String moduleId = moduleInfo.getId();
            ConditionHelper.KeyedConditionHelper conditions = logHelper.forModule(moduleId, detailsCollection);
            Optional<LicenseDetails> moduleDetails = detailsCollection.getDetails(moduleId);
            boolean collision = detailsCollection.getCollisions().contains(moduleId);

            // Validity starts true only when the module has details, then each check can clear it.
            // For example, present but expired details give false, and the module falls through to
            // the later branches.
            boolean licenseValid = moduleDetails.isPresent();
            licenseValid &= !conditions.isExpired();
            licenseValid &= !conditions.isInvalidVersion(moduleInfo.getVersion());
            licenseValid &= !conditions.isInvalidBuild(moduleInfo.getVersion());

            boolean isEdge = PlatformEdition.isEdge();
            boolean isMaker = PlatformEdition.isMaker();
            // Module activation needs the platform to be in Activated mode. A licensed module on a
            // platform in trial does not get an ActivatedLicenseState.
            boolean isPlatformLicensed = platformLicenseState.getLicenseMode() == LicenseMode.Activated;
            if (moduleDetails.isPresent() && licenseValid && isPlatformLicensed && !collision) {
                // The platform license is taken from the platform state, and the module's own
                // details from the collection.
                return new ActivatedLicenseState(platformLicenseState.getPlatformLicense(), moduleDetails.get());
            } else if (
                conditions.check(
                    moduleId + "-edge-off-whitelist",
                    isEdge && !ModuleUtil.isEdgeWhitelist(moduleInfo),
                    BundleUtil.i18n("ModuleManager.EdgeOffWhitelist", moduleId)
                )
            ) {
                return new InvalidLicenseState(BundleUtil.i18n("ModuleManager.EdgeOffWhitelist", moduleId));
            } else if (
                conditions.check(
                    moduleId + "-edge-no-trial",
                    isEdge && isPlatformLicensed,
                    BundleUtil.i18n("ModuleManager.EdgeTrialNotAllowed", moduleId)
                )
            ) {
                return new InvalidLicenseState(BundleUtil.i18n("ModuleManager.EdgeTrialNotAllowed", moduleId));
            } else if (moduleInfo.isFree()) {
                log.tracef("Module %s is free.", moduleId);
                return FreeLicenseState.getSharedInstance();
            } else if (
                conditions.check(
                    moduleId + "-maker-incompatible",
                    (isMaker && isPlatformLicensed) || (isMaker && !moduleInfo.isMakerEditionCompatible()),
                    BundleUtil.i18n("ModuleManager.MakerIncompatible", moduleId)
                )
            ) {
                return new InvalidLicenseState(BundleUtil.i18n("ModuleManager.MakerIncompatible", moduleId));
            } else if (
                conditions.check(
                    moduleId + "-collision",
                    collision,
                    "License collision: two or more licenses provided the same module."
                )
            ) {
                // A collision yields the same trial state as the fall-through below. The check
                // still passes its own key and message to the condition helper.
                return trialState;
            }
            log.tracef("Module %s not licensed, using trial.", moduleId);
            return trialState;
        }

        /**
         * The collected states are passed on as computed, together with the details and any
         * platform failure.
         */
        EffectiveLicense build() {
            return new EffectiveLicense(
                licenseDetails,
                Preconditions.checkNotNull(states),
                platformInvalid
            );
        }
    }

    public LeasedActivationStrategy getLeasedActivation() {
        return leasedActivation;
    }

    public HardwareActivationStrategy getHardwareActivation() {
        return hardwareActivation;
    }

    public HaspActivationStrategy getHaspActivation() {
        return haspActivation;
    }

    public CloudActivationStrategy getCloudActivation() {
        return cloudActivation;
    }

    public CloudUsageActivationStrategy getCloudUsageActivation() {
        return cloudUsageActivation;
    }

    /**
     * Merges the two strategies' details into one map. Collectors.toMap rejects null values, so
     * null values become "Unknown". It throws IllegalStateException if both strategies report the
     * same key.
     */
    public Map<String, String> getCloudEnvironmentDetails() {
        return Stream
            .concat(
                getCloudActivation().getCloudEnvironmentDetails().entrySet().stream(),
                getCloudUsageActivation().getCloudEnvironmentDetails().entrySet().stream()
            )
            .collect(Collectors.toMap(Map.Entry::getKey, e -> Objects.requireNonNullElse(e.getValue(), "Unknown")));
    }

    public CertificateActivationStrategy getCertificateActivation() {
        return certificateActivation;
    }

    /**
     * Returns the platform details only while the effective license reports activated. In trial
     * this is empty even if details exist.
     */
    @Override
    public Optional<LicenseDetails> getPlatformLicense() {
        synchronized (licenseStateLock) {
            return effectiveLicense.isActivated()
                ? effectiveLicense.getLicenseDetailCollection().getPlatformDetails()
                : Optional.empty();
        }
    }

    /**
     * The license the gateway runs on: the primary license activated on this hardware, or else the
     * first license that the HASP key, certificate or cloud strategies hold. Null while the
     * gateway has no license (trial mode).
     */
    @Override
    public com.garvozo.ignition.common.licensing.License getLicense() {
        return Stream.of(hardwareActivation, haspActivation, certificateActivation, cloudActivation, cloudUsageActivation)
            .map(AbstractActivationStrategy::getPrimaryLicense)
            .flatMap(Optional::stream)
            .findFirst()
            .orElse(null);
    }

    /**
     * Returns the current immutable snapshot reference. A later evaluation replaces the field
     * rather than changing this object.
     */
    public EffectiveLicense getEffectiveLicense() {
        synchronized (licenseStateLock) {
            return this.effectiveLicense;
        }
    }

    public void resetTrial() {
        trialManager.resetTrial(false);
    }

    public void expireTrial() {
        trialManager.expireTrial();
    }

    /**
     * Reads the trial manager directly, so this is the trial state even when the platform is
     * activated.
     */
    public LicenseState getDemoLicenseState() {
        return trialManager.getLicenseState();
    }

    @Override
    public int getDemoTimeRemaining() {
        return trialManager.getDemoTimeRemaining();
    }

    @Override
    public void addLicenseStateUpdateListener(LicenseStateUpdateListener listener) {
        // "*" listeners receive every event, platform and module alike.
        addLicenseStateUpdateListener("*", listener);
    }

    @Override
    public void removeLicenseStateUpdateListener(LicenseStateUpdateListener listener) {
        removeLicenseStateUpdateListener("*", listener);
    }

    @Override
    public void addPlatformLicenseStateUpdateListener(LicenseStateUpdateListener listener) {
        // "" is the platform key used in the state map, so these listeners get only platform
        // events.
        addLicenseStateUpdateListener("", listener);
    }

    @Override
    public void removePlatformLicenseStateUpdateListener(LicenseStateUpdateListener listener) {
        removeLicenseStateUpdateListener("", listener);
    }

    /**
     * Duplicates are not filtered, so adding the same listener twice delivers each event to it
     * twice.
     */
    public void addLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        synchronized (listenerMap) {
            listenerMap.computeIfAbsent(moduleId, k -> new ArrayList<>()).add(listener);
        }
    }

    /**
     * List.remove drops a single matching entry. The key is removed once its list empties, so
     * listenerMap holds no empty lists.
     */
    public void removeLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        synchronized (listenerMap) {
            List<LicenseStateUpdateListener> listeners = listenerMap.get(moduleId);
            if (listeners != null) {
                listeners.remove(listener);
                if (listeners.isEmpty()) {
                    listenerMap.remove(moduleId);
                }
            }
        }
    }

    /**
     * True while queued notifications are still pending or running.
     */
    public boolean isNotifying() {
        return !notificationQueue.isIdle();
    }

    /**
     * Events for one id are delivered to that id's listeners first, then to the "*" listeners.
     */
    private class LicenseUpdateNotification implements Runnable {
        final LicenseStateUpdateEvent event;

        LicenseUpdateNotification(String moduleId, LicenseState licenseState) {
            // The event's source is this runnable, not the manager.
            this.event = new LicenseStateUpdateEvent(this, moduleId, licenseState);
        }

        @Override
        public void run() {
            log.tracef("New license state \"%s\": %s ", event.getModuleId(), event.getLicenseState());

            List<LicenseStateUpdateListener> listeners;
            // The listener lists are copied under the listenerMap lock and called after releasing
            // it, so listeners may add or remove listeners without a
            // ConcurrentModificationException.
            synchronized (listenerMap) {
                listeners = Stream
                    .concat(
                        listenerMap.getOrDefault(event.getModuleId(), Collections.emptyList()).stream(),
                        listenerMap.getOrDefault("*", Collections.emptyList()).stream()
                    )
                    .filter(Objects::nonNull)
                    .toList();
            }
            // One listener's exception is logged and does not stop the rest.
            listeners.forEach(listener -> {
                try {
                    listener.licenseStateUpdated(event);
                } catch (Exception ex) {
                    log.warn("Uncaught exception in license state listener.", ex);
                }
            });
            try {
                // Only the platform event, whose id is blank, is pushed to gateway sessions, after
                // local listeners have run. A failure is logged and not rethrown.
                if (StringUtils.isBlank(event.getModuleId())) {
                    context
                        .getGatewaySessionManager()
                        .sendNotification(
                            6,
                            event.getModuleId(),
                            "module-license-updated",
                            new LicenseUpdatedMessage(event.getModuleId(), event.getLicenseState()),
                            ProtoRpcSerializer.DEFAULT_INSTANCE.asPushNotificationSerializer()
                        );
                }
            } catch (Exception e) {
                log.error("Error notifying platform license state change.", e);
            }
        }
    }

    /**
     * Returns null for an id not in the current map: an unknown module, an INACTIVE one, or one
     * whose evaluation threw.
     */
    @Override
    public LicenseState getLicenseState(String moduleId) {
        synchronized (licenseStateLock) {
            return effectiveLicense.getLicenseStateMap().get(moduleId);
        }
    }

    @Override
    public LicenseState getPlatformLicenseState() {
        return getLicenseState("");
    }

    public Optional<LicenseDetails> getModuleLicense(String moduleId) {
        synchronized (licenseStateLock) {
            return effectiveLicense.getLicenseDetailCollection().getDetails(moduleId);
        }
    }

    @Override
    public boolean isActivated() {
        synchronized (licenseStateLock) {
            return effectiveLicense.isActivated();
        }
    }

    /**
     * Re-evaluates only while the gateway is RUNNING and at least 60 s have passed since the
     * effective license's update time. With an update at 12:00:00, a check at 12:00:45 does
     * nothing and one at 12:01:00 re-evaluates.
     */
    private class LicenseChecker implements Runnable {
        @Override
        public void run() {
            ZonedDateTime licensesLastUpdated;
            synchronized (licenseStateLock) {
                licensesLastUpdated = effectiveLicense.getLicenseUpdatedDate();
            }

            Duration secondsBetween = Duration.between(licensesLastUpdated.toInstant(), Instant.now());

            if (context.getState() == ContextState.RUNNING && secondsBetween.getSeconds() >= 60) {
                reEvaluateLicenseStates();
            }
        }
    }

    /**
     * Each call makes a new client with its own CookieManager, so cookies are not shared between
     * the default and reinstated transports. It uses a 30 s connect timeout and follows redirects
     * except from HTTPS to HTTP.
     */
    private HttpClient buildHttpClient() {
        return HttpClient
            .newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .cookieHandler(new CookieManager())
            .build();
    }

    /**
     * Accepts the replacement only when its runtime class name equals one fixed fully qualified
     * name, so subclasses and other implementations are rejected. It returns whether the
     * replacement was handed to the leased strategy.
     */
    public boolean replaceLeasedActivation(LeasedActivation replacement, boolean isGatewayStartup) {
        String fullClassName = replacement.getClass().getName();
        if ("com.garvozo.eam.gateway.module.agent.AgentLeasedActivation".equals(fullClassName)) {
            leasedActivation.replaceLeasedActivation(replacement, isGatewayStartup);
            return true;
        } else {
            log.error(String.format("LeasedActivation class '%s' is not allowed", fullClassName));
            return false;
        }
    }

    /**
     * Restores an HTTP transport built the same way as at construction, passing false for
     * isGatewayStartup.
     */
    public void reinstateDefaultLeasedActivation() {
        LeasedActivationHttpClient leasedActivationHttpClient = new LeasedActivationHttpClient(
            buildHttpClient(),
            LEASED_ACTIVATION_AUTHORITY_URI
        );

        leasedActivation.replaceLeasedActivation(leasedActivationHttpClient, false);
    }

    /**
     * The remote operations pass raw byte payloads straight to the leased strategy and propagate
     * its LeasedActivationException.
     */
    public byte[] createNonceForRemote(byte[] bytes) throws LeasedActivationException {
        return leasedActivation.createNonceForRemote(bytes);
    }

    public byte[] activateForRemote(byte[] bytes) throws LeasedActivationException {
        return leasedActivation.activateForRemote(bytes);
    }

    public byte[] terminateSessionForRemote(byte[] bytes) throws LeasedActivationException {
        return leasedActivation.terminateSessionForRemote(bytes);
    }
}
