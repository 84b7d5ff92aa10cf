/*
 * Keeps the gateway's effective license by gathering license details from three activation
 * strategies, combining them with the trial state and the modules that are loaded, and resolving
 * one LicenseState per module id plus one for the platform under the empty id. All recomputation
 * runs through reEvaluateLicenseStates, which is triggered by strategy changes, trial state
 * changes, module load or removal, a periodic checker and startup itself, and which swaps the
 * effective license while holding licenseStateLock. States that changed or were added are queued
 * as notifications and delivered to listeners keyed by module id, by "" for the platform, or by
 * "*" for every id. setup starts the strategies, startup wires the triggers and runs the first
 * evaluation, and shutdown stops the trial manager.
 */
package com.garvozo.ignition.gateway.licensing;

import com.google.common.base.Preconditions;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.licensing.ActivatedLicenseState;
import com.garvozo.ignition.common.licensing.FreeLicenseState;
import com.garvozo.ignition.common.licensing.InvalidLicenseState;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecureRandomProvider;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyTokenGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.PublicJsonWebKeyTokenGsonAdapter;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.gson.LeasedActivationGson;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.http.LeasedActivationHttpClient;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleObserver;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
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

import javax.annotation.Nonnull;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;

/**
 * Readers take the current EffectiveLicense under licenseStateLock, while listeners receive
 * changes asynchronously through notificationQueue.
 */
public class LicenseManagerImpl implements LicenseManager {

    /**
     * The name of the subdirectory of the Gateway's data dir which acts as scratch space for (and holds persistent data
     * for) the "Leased" activation mode ({@link LeasedActivationStrategy}).
     */
    public static final String LEASED_ACTIVATION_DATA_DIR_NAME = "leased-activation";

    /**
     * The authority-owned public key with which leased activation tokens are verified.
     */
    public static final String ENCODED_LEASED_ACTIVATION_AUTHORITY_PUBLIC_JWK = "eyJrdHkiOiJSU0EiLCJraWQiOiI4ZT" +
        "dkNDdkYi01Njg3LTQzZTctOWU0Mi05NzBlODM2NGNlMTAiLCJ1c2UiOiJzaWciLCJhbGciOiJSUzI1NiIsIm4iOiI1V3h3bzNKYjJo" +
        "dTRIN2Z2QVF1SWJWRzlseW9JcktOVklUZXVsVUVuRDd3Y2hzRTZFVGpmSnQzd1VwQVpIQjJtMnN5djI2UDZlSXItNFVaMzNxVW" +
        "9wOWhkQmtkWXJRSVJhRl9BMTFqTXJYSi1GWW1SdWZJSEREQ0NQTUdZcDFNMEFvS0FUQVJ6LW1RUmdySG1EdV82LXEzMXEyemFi" +
        "bVBjbXFWZjlnS2hvQ0I4T1NfVVE2cE1GRHk2QV9mQ2ZSeENNdHF2M0JWdlJGRU4xdkN4S0NkWGVKRlR3cl83V0NSSjZmS1ZSQV" +
        "9tREVCbVhySXVhcjIxY1gzeVpRRGdSa2Z5SFRMTVBNSDZmWjd5Qi14bXNrYXZ0a1FKUWFGWG1EZkh5TDZIR1NLUmRoT1NUcHha" +
        "OVlLejlldWJzdEhqQzhOLW45TGxWSm9fcG5YVDVBVEdSX282eVEiLCJlIjoiQVFBQiJ9";

    /**
     * The base used to compute the URL of the leased-activation endpoint.
     */
    public static final URI LEASED_ACTIVATION_AUTHORITY_URI = URI.create("https://licensing.vendor.example/v1-activation/leased/");

    /**
     * Also handed to ConditionHelper, so condition messages and this class's own messages share
     * one logger name.
     */
    private static final LoggerEx log = new LoggerEx.Builder().build("gateway.LicenseManager");

    private final IgnitionGateway context;
    private final ModuleManagerImpl moduleManager;

    /**
     * Shared with HardwareActivationStrategy and used by every platform and module condition check
     * below.
     */
    private final ConditionHelper logHelper = new ConditionHelper(log);

    /**
     * Keys are module ids, "" for the platform or "*" for listeners of every id; each read and
     * write synchronizes on the map itself.
     */
    @GuardedBy("listenerMap")
    private final Map<String, List<LicenseStateUpdateListener>> listenerMap = new HashMap<>();

    /**
     * Runs LicenseUpdateNotification tasks on the gateway executor, so listeners are called after
     * licenseStateLock has been released.
     */
    private final ExecutionQueue notificationQueue;

    private final HardwareActivationStrategy hardwareActivation;
    private final LeasedActivationStrategy leasedActivation;
    private final HaspActivationStrategy haspActivation;
    /**
     * The order hasp, hardware, leased is the order in which strategies start and contribute
     * license details.
     */
    private final List<ActivationStrategy> strategies;

    private final Object licenseStateLock = new Object();
    /**
     * Starts with an empty state map, which reEvaluateLicenseStates reads as "first evaluation" so
     * that the trial is not reset on the first run.
     */
    private EffectiveLicense effectiveLicense = new EffectiveLicense(LicenseDetailCollection
        .newBuilder()
        .build(Collections.emptyList()), Collections.emptyMap(), null);

    private final TrialManager trialManager;
    /**
     * Held in a field so that the very same reference can be removed and re-added around a trial
     * reset.
     */
    private final Consumer<LicenseState> trialStateListener = (licenseState) -> reEvaluateLicenseStates();

    /**
     * Only builds collaborators; nothing is started or registered until setup and startup are
     * called.
     */
    public LicenseManagerImpl(IgnitionGateway context, ModuleManagerImpl moduleManager) {
        this.context = context;
        this.moduleManager = moduleManager;

        this.trialManager = new TrialManager(this.context);

        this.notificationQueue = new ExecutionQueue(context.getExecutorService());

        hardwareActivation = new HardwareActivationStrategy(context, logHelper);
        leasedActivation = createLeasedActivationStrategy();
        haspActivation = new HaspActivationStrategy(context);
        // List.of gives an immutable list, so the set of strategies is fixed for the life of the
        // manager.
        strategies = List.of(haspActivation, hardwareActivation, leasedActivation);
    }

    /**
     * Wires the leased strategy with a UTC clock, a System.nanoTime ticker, a Gson able to read
     * and write JSON Web Keys, a secure random source, its own data subdirectory, an HTTP client
     * and the key used to verify tokens.
     */
    private LeasedActivationStrategy createLeasedActivationStrategy() {
        Clock clock = Clock.systemUTC();
        // The JsonWebKey adapter writes symmetric key material and the PublicJsonWebKey adapter
        // writes private parts, and pretty printing makes the persisted files readable.
        Gson gson = LeasedActivationGson.newGson().newBuilder()
            .registerTypeHierarchyAdapter(JsonWebKey.class, new JsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel.INCLUDE_SYMMETRIC))
            .registerTypeHierarchyAdapter(PublicJsonWebKey.class, new PublicJsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE))
            .registerTypeAdapter(LeasedActivationStrategyConfig.LeasedLicenseConfig.class, new LeasedActivationStrategyConfig.GsonAdapter(true))
            .setPrettyPrinting()
            .create();
        SecureRandom random = SecureRandomProvider.get().getSecureRandom();
        // Resolves to the "leased-activation" folder inside the gateway data directory.
        Path pathToDataDir = context.getSystemManager().getDataDir().toPath().resolve(LEASED_ACTIVATION_DATA_DIR_NAME);

        // A 30 second connect timeout, NORMAL redirects (which are not followed from HTTPS to
        // HTTP) and a CookieManager that keeps cookies for as long as this client lives.
        HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .cookieHandler(new CookieManager())
            .build();

        LeasedActivationHttpClient leasedActivationHttpClient = new LeasedActivationHttpClient(httpClient, LEASED_ACTIVATION_AUTHORITY_URI);

        // Parsed with the Gson built above, so the registered PublicJsonWebKey adapter turns the
        // encoded constant into a key object.
        PublicJsonWebKey authorityVerificationKey = gson.fromJson(ENCODED_LEASED_ACTIVATION_AUTHORITY_PUBLIC_JWK, PublicJsonWebKey.class);

        return LeasedActivationStrategy.builder()
            .setClock(clock)
            .setTicker(System::nanoTime)
            .setGatewayContext(context)
            .setGson(gson)
            .setRandom(random)
            .setLeasedActivation(leasedActivationHttpClient)
            .setPathToDataDir(pathToDataDir)
            .setAuthorityVerificationKey(authorityVerificationKey)
            .build();
    }

    /**
     * Starts each strategy in list order; startup then relies on these strategies for change
     * events.
     */
    public void setup() {
        strategies.forEach(ActivationStrategy::startup);
    }

    /**
     * Registration happens before the first evaluation at the end, so any change raised during
     * startup also triggers a recomputation.
     */
    public void startup() {
        //launch the trial timer
        trialManager.startup();

        // Any strategy change leads to a full recomputation, not to an update of only the affected
        // module.
        strategies.forEach(strategy -> strategy.addChangeListener(this::reEvaluateLicenseStates));
        trialManager.addTrialStateListener(trialStateListener);

        // Only load and removal events trigger recomputation, because the set of evaluated modules
        // depends on those states.
        moduleManager.addModuleObserver(new ModuleObserver() {
            @Override
            public void moduleRemoved(GatewayModule module) {
                reEvaluateLicenseStates();
            }

            @Override
            public void moduleLoaded(GatewayModule module) {
                reEvaluateLicenseStates();
            }
        });


        // Periodically re-evaluate licenses to proc expiration dates
        int delay = Integer.getInteger("ignition.license-check-delay", 60);
        // Initial delay and period both come from the system property
        // ignition.license-check-delay, which defaults to 60 seconds; with a value of 30 the
        // checker runs every 30 seconds, but LicenseChecker still waits until 60 seconds have
        // passed since the last update.
        context.getExecutionManager().registerWithInitialDelay("gateway",
            "license-checker",
            new LicenseChecker(),
            delay,
            TimeUnit.SECONDS,
            delay);

        // Fills the state map right away, so getLicenseState returns values before any event
        // arrives.
        reEvaluateLicenseStates();
    }

    /**
     * Stops the trial manager; the strategies, the observer and the scheduled checker are not
     * touched here.
     */
    public void shutdown() {
        trialManager.shutdown();
    }

    /**
     * Recomputes the effective license whenever the state of modules or licenses changes.
     */
    private void reEvaluateLicenseStates() {
        // Only LOADED, RUNNING and FAULTED modules get a license state; modules in other states
        // are left out of the map entirely. This list is built before the lock is taken.
        List<ModuleInfo> modules = moduleManager.getModules().stream()
            .filter((m) -> m.getState() == ModuleState.LOADED ||
                m.getState() == ModuleState.RUNNING ||
                m.getState() == ModuleState.FAULTED)
            .map(GatewayModule::getInfo)
            .collect(Collectors.toList());

        // The whole computation and the swap run under one lock, so concurrent triggers are
        // serialized and readers never see a half-built state.
        synchronized (licenseStateLock) {
            LicenseDetailCollection.Builder detailCollectionBuilder = LicenseDetailCollection.newBuilder();

            // Every strategy adds into the same builder, which lets the collection record ids
            // supplied by more than one license as collisions.
            strategies.forEach(strategy -> strategy.contributeLicenseDetails(detailCollectionBuilder));

            LicenseDetailCollection detailCollection = detailCollectionBuilder.build(modules);

            // Kept so that trial detection and the difference below compare against the state that
            // was in effect before this run.
            EffectiveLicense oldEffectiveLicense = this.effectiveLicense;

            final EffectiveLicenseBuilder effectiveLicenseBuilder = new EffectiveLicenseBuilder(detailCollection);
            // Module states depend on the platform state that this call computes first.
            EffectiveLicense newEffectiveLicense = effectiveLicenseBuilder.calculateLicenseStates(modules, trialManager.getLicenseState()).build();

            // The trial is reset only when the old license had no module in trial, the old map was
            // not empty, and the new one has a module in trial.
            boolean noneInTrial = !oldEffectiveLicense.anyInTrial();
            boolean oldWasEmpty = oldEffectiveLicense.getLicenseStateMap().isEmpty();

            // if the old effective license has no trial modules, the new one does, and it's not the first
            // effective license
            if (noneInTrial && !oldWasEmpty && newEffectiveLicense.anyInTrial()) {
                // remove trial timer listener and reset trial to determine new license states
                trialManager.removeTrialStateListener(trialStateListener);
                // trialStateListener is detached during the reset, so a trial state change raised
                // by resetTrial does not start another evaluation from inside this one.
                trialManager.resetTrial();
                trialManager.addTrialStateListener(trialStateListener);

                // and recalculate
                newEffectiveLicense = effectiveLicenseBuilder
                    .calculateLicenseStates(modules, trialManager.getLicenseState()).build();
            }

            // calculate differences on the license state maps only
            Map<String, LicenseState> oldLicenseStates = oldEffectiveLicense.getLicenseStateMap();
            // Example: old {"":Activated,"m1":Activated} and new {"":Activated,"m1":trial} reset
            // the trial above and then yield one notification, for m1.
            Map<String, LicenseState> newLicenseStates = newEffectiveLicense.getLicenseStateMap();

            // Values are compared with LicenseState equals, so an equal state object rebuilt from
            // scratch counts as unchanged.
            MapDifference<String, LicenseState> difference =
                Maps.difference(oldLicenseStates, newLicenseStates);

            // assign resolved effective license state
            this.effectiveLicense = newEffectiveLicense;

            // submit a notification to change listeners for all changed or added license states
            difference.entriesDiffering().forEach((id, diff) ->
                notificationQueue.submit(new LicenseUpdateNotification(id, diff.rightValue())));

            // Ids that appear only in the old map, such as removed modules, produce no
            // notification.
            difference.entriesOnlyOnRight().forEach((id, state) ->
                notificationQueue.submit(new LicenseUpdateNotification(id, state)));
        }
    }

    /**
     * A builder, basically, used to record some intermediate state that is evaluated/calculated during the process
     * of resolving module and platform license details into a map of {@link LicenseState} objects.
     */
    private class EffectiveLicenseBuilder {

        /**
         * Required from construction; calculateLicenseStates reads it and build passes it on.
         */
        @Nonnull
        final LicenseDetailCollection licenseDetails;
        /**
         * Stays null until calculateLicenseStates runs, and build rejects a null value.
         */
        Map<String, LicenseState> states;

        /**
         * Set only when the platform evaluation throws; build hands it to EffectiveLicense.
         */
        EffectiveLicense.PlatformLicenseInvalidException platformInvalid = null;

        EffectiveLicenseBuilder(@Nonnull LicenseDetailCollection licenseDetails) {
            this.licenseDetails = Preconditions.checkNotNull(licenseDetails);
        }

        EffectiveLicenseBuilder calculateLicenseStates(List<ModuleInfo> modules, LicenseState trialState) {
            // A local map, assigned to the states field only after every module has been tried.
            final Map<String, LicenseState> states = new HashMap<>();

            // If the platform check throws, the platform falls back to the trial state and the
            // exception is kept for build.
            LicenseState platformLicenseState = trialState;
            try {
                platformLicenseState = evaluatePlatformLicenseState(licenseDetails, trialState);
            } catch (EffectiveLicense.PlatformLicenseInvalidException ex) {
                this.platformInvalid = ex;
            }

            // the platform is keyed by the empty module id
            states.put("", platformLicenseState);

            // Each module is evaluated against the already resolved platform state.
            for (ModuleInfo moduleInfo : modules) {
                try {
                    LicenseState licenseState = evaluateModuleLicenseState(
                        platformLicenseState,
                        licenseDetails,
                        moduleInfo,
                        trialState);

                    states.put(moduleInfo.getId(), licenseState);
                } catch (Exception ex) {
                    // A module whose evaluation throws is logged and left out of the map, so
                    // getLicenseState returns null for its id.
                    log.errorf("Unexpected error evaluating license state for module %s", moduleInfo.getId(), ex);
                }
            }

            this.states = states;
            return this;
        }

        /**
         * Evaluate the platform license state based on the provided collection of license details and the current trial state.
         * @throws EffectiveLicense.PlatformLicenseInvalidException - if the platform license state is invalid.
         */
        private LicenseState evaluatePlatformLicenseState(LicenseDetailCollection detailsCollection, LicenseState trialState) throws EffectiveLicense.PlatformLicenseInvalidException {
            // With no platform details the trial state is used as is, and none of the checks below
            // run.
            Optional<LicenseDetails> platformDetails = detailsCollection.getPlatformDetails();

            if (platformDetails.isPresent()) {

                // Conditions are keyed by the empty platform id; check returns whether its
                // condition holds and receives the message that explains it.
                ConditionHelper.KeyedConditionHelper conditions = logHelper.forModule("", detailsCollection);

                // The checks run in order collision, expiry, version, build and edition, and the
                // first one that fails decides the exception message.
                if (conditions.check("platform-collision",
                    detailsCollection.getCollisions().contains(""),
                    "Platform license collision")) {

                    throw new EffectiveLicense.PlatformLicenseInvalidException("Platform license collision; only one license may contain the Ignition Platform");
                }

                if (conditions.isExpired()) {
                    throw new EffectiveLicense.PlatformLicenseInvalidException("License expired");
                }

                // The version and build checks use the platform version from BundleUtil, not a
                // module version.
                Version version = BundleUtil.get().getPlatformVersion();

                if (conditions.isInvalidVersion(version)) {
                    throw new EffectiveLicense.PlatformLicenseInvalidException("License not valid for this version");
                }

                if (conditions.isInvalidBuild(version)) {
                    throw new EffectiveLicense.PlatformLicenseInvalidException("Minimum build requirement not met.");
                }

                PlatformEdition editionGateway = PlatformEdition.get();
                // The edition comes from the license detail named "edition"; it stays null only if
                // the Optional is empty.
                PlatformEdition editionLicense = platformDetails
                    .map((details) -> PlatformEdition.from(details.getLicenseDetail("edition")))
                    .orElse(null);

                // Both editions go through toString, so a null edition prints as STANDARD.
                String editionMessage =
                    String.format("This gateway is configured as edition=%s, but the activated license " +
                        "is only valid for edition=%s", toString(editionGateway), toString(editionLicense));

                if (conditions.check("license-edition-mismatch",
                    !Objects.equals(editionGateway, editionLicense),
                    editionMessage)) {

                    throw new EffectiveLicense.PlatformLicenseInvalidException(editionMessage);
                }

                // For the platform, the platform license and its own details are the same object.
                return new ActivatedLicenseState(platformDetails.get(), platformDetails.get());
            } else {
                return trialState;
            }
        }

        /**
         * Returns a printable name for this {@link PlatformEdition} that is more conspicuous for {@code STANDARD}.
         *
         * @param edition - {@code null} or {@code STANDARD} to return {@code STANDARD}
         * @return a printable name for this {@code PlatformEdition}
         */
        private String toString(PlatformEdition edition) {
            // Example: null gives "STANDARD", STANDARD gives "STANDARD", and any other edition
            // gives its enum name.
            if (edition == null || edition == PlatformEdition.STANDARD) {
                return "STANDARD";
            } else {
                return edition.name();
            }
        }

        /**
         * Use all the different pieces of license and module information to figure out this module's {@link LicenseState}.
         *
         * @param platformLicenseState - the effective license state for the platform.
         * @param detailsCollection    - the collection of all known license details, free details, etc.
         * @param moduleInfo           - the info for the module we're checking
         * @param trialState           - the current trial mode license state
         * @return the module's effective license state, given the current trial state and activation states available.
         */
        private LicenseState evaluateModuleLicenseState(LicenseState platformLicenseState,
                                                        LicenseDetailCollection detailsCollection,
                                                        ModuleInfo moduleInfo,
                                                        LicenseState trialState) {

            String moduleId = moduleInfo.getId();
            ConditionHelper.KeyedConditionHelper conditions = logHelper.forModule(moduleId, detailsCollection);
            Optional<LicenseDetails> moduleDetails = detailsCollection.getDetails(moduleId);

            // A module listed in collisions keeps its details but is never activated by the first
            // branch.
            boolean collision = detailsCollection.getCollisions().contains(moduleId);
            boolean licenseValid = moduleDetails.isPresent();

            // Using &= without short-circuit runs all three checks even after one has failed, and
            // the result already includes whether details are present.
            licenseValid &= !conditions.isExpired();
            licenseValid &= !conditions.isInvalidVersion(moduleInfo.getVersion());
            licenseValid &= !conditions.isInvalidBuild(moduleInfo.getVersion());

            boolean isEdge = PlatformEdition.isEdge();
            boolean isMaker = PlatformEdition.isMaker();
            // A module can only be Activated when the platform itself resolved to Activated mode.
            boolean isPlatformLicensed = platformLicenseState.getLicenseMode() == LicenseMode.Activated;

            // The branches are tried in order and the first match wins; a check call is only made
            // when its branch is reached.
            if (moduleDetails.isPresent() &&
                licenseValid &&
                isPlatformLicensed &&
                !collision) {

                // we've got an active platform license, a license that's valid for this specific version, and no
                // collisions with other IDs, so this is a valid license activation
                return new ActivatedLicenseState(platformLicenseState.getPlatformLicense(), moduleDetails.get());
            } else if (conditions.check(moduleId + "-edge-off-whitelist",
                isEdge && !ModuleManagerImpl.isEdgeWhitelist(moduleInfo),
                BundleUtil.i18n("ModuleManager.EdgeOffWhitelist", moduleId))) {

                // we're EDGE mode, and this module doesn't fit in the whitelist; invalid!
                return new InvalidLicenseState(BundleUtil.i18n("ModuleManager.EdgeOffWhitelist", moduleId));

            } else if (conditions.check(moduleId + "-edge-no-trial",
                isEdge && isPlatformLicensed,
                BundleUtil.i18n("ModuleManager.EdgeTrialNotAllowed", moduleId))) {

                // any other EDGE module... no trial allowed.
                return new InvalidLicenseState(BundleUtil.i18n("ModuleManager.EdgeTrialNotAllowed", moduleId));

            } else if (moduleInfo.isFree()) {

                // Free modules are reached only after the EDGE checks have passed, so EDGE rules
                // apply to free modules as well.
                log.tracef("Module %s is free.", moduleId);
                // Free!
                return FreeLicenseState.getSharedInstance();

            } else if (conditions.check(moduleId + "-maker-incompatible",
                (isMaker && isPlatformLicensed) ||
                    (isMaker && !moduleInfo.isMakerEditionCompatible()),
                BundleUtil.i18n("ModuleManager.MakerIncompatible", moduleId))) {

                // we're in MAKER mode, and this module was not designed for that

                return new InvalidLicenseState(BundleUtil.i18n("ModuleManager.MakerIncompatible", moduleId));

            } else if (conditions.check(moduleId + "-collision",
                collision,
                "License collision: two or more licenses provided the same module.")) {

                // A colliding module runs in trial rather than being marked invalid.
                return trialState;
            } else {
                // Example: a module with no details, on neither EDGE nor MAKER and not free, ends
                // here and takes the trial state.
                log.tracef("Module %s not licensed, using trial.", moduleId);
            }

            return trialState;
        }

        /**
         * Throws if calculateLicenseStates has not run, because states would still be null.
         */
        EffectiveLicense build() {
            return new EffectiveLicense(this.licenseDetails, Preconditions.checkNotNull(this.states), this.platformInvalid);
        }
    }


    /**
     * Exposes the strategy instance so callers can drive leased activation directly.
     */
    public LeasedActivationStrategy getLeasedActivation() {
        return leasedActivation;
    }

    public HardwareActivationStrategy getHardwareActivation() {
        return hardwareActivation;
    }

    public HaspActivationStrategy getHaspActivation() {
        return haspActivation;
    }

    @Override
    public Optional<LicenseDetails> getPlatformLicense() {
        // Returns platform details only when the effective license reports that it is activated;
        // otherwise it returns empty even if details exist.
        synchronized (licenseStateLock) {
            return effectiveLicense.isActivated() ?
                effectiveLicense.getLicenseDetailCollection().getPlatformDetails() :
                // state was not activated, so no platform details for this
                Optional.empty();
        }
    }

    /**
     * Returns the current object reference, which a later evaluation replaces rather than changes.
     */
    public EffectiveLicense getEffectiveLicense() {
        synchronized (licenseStateLock) {
            return effectiveLicense;
        }
    }

    /**
     * Goes straight to the trial manager; any recomputation depends on the trial manager notifying
     * trialStateListener.
     */
    public void resetTrial() {
        trialManager.resetTrial();
    }

    public void expireTrial() {
        trialManager.expireTrial();
    }

    /**
     * The raw trial state, which may differ from a module's effective state.
     */
    public LicenseState getDemoLicenseState() {
        return trialManager.getLicenseState();
    }

    @Override
    public int getDemoTimeRemaining() {
        return trialManager.getDemoTimeRemaining();
    }

    /**
     * Registers under "*", so the listener gets notifications for every id, the platform included.
     */
    @Override
    public void addLicenseStateUpdateListener(LicenseStateUpdateListener listener) {
        addLicenseStateUpdateListener("*", listener);
    }

    @Override
    public void removeLicenseStateUpdateListener(LicenseStateUpdateListener listener) {
        removeLicenseStateUpdateListener("*", listener);
    }

    /**
     * Registers under "", the key used for the platform entry in the state map.
     */
    @Override
    public void addPlatformLicenseStateUpdateListener(LicenseStateUpdateListener listener) {
        addLicenseStateUpdateListener("", listener);
    }

    @Override
    public void removePlatformLicenseStateUpdateListener(LicenseStateUpdateListener listener) {
        removeLicenseStateUpdateListener("", listener);
    }

    @Override
    public void addLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        synchronized (listenerMap) {
            // Duplicates are not checked, so adding the same listener twice makes it fire twice
            // per event.
            listenerMap.computeIfAbsent(moduleId, k -> new ArrayList<>()).add(listener);
        }
    }

    @Override
    public void removeLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        synchronized (listenerMap) {
            List<LicenseStateUpdateListener> listeners = listenerMap.get(moduleId);
            if (listeners != null) {
                // List.remove drops only the first matching entry, and the key is removed once its
                // list is empty so the map does not keep empty lists.
                listeners.remove(listener);
                if (listeners.isEmpty()) {
                    listenerMap.remove(moduleId);
                }
            }
        }
    }

    /**
     * True while notifications are queued or running.
     */
    public boolean isNotifying() {
        return !notificationQueue.isIdle();
    }

    /**
     * Carries one id and its new state; the event source is this notification object.
     */
    private class LicenseUpdateNotification implements Runnable {
        final LicenseStateUpdateEvent event;

        LicenseUpdateNotification(String moduleId, LicenseState licenseState) {
            this.event = new LicenseStateUpdateEvent(this, moduleId, licenseState);
        }

        @Override
        public void run() {
            log.tracef("New license state \"%s\": %s ", event.getModuleId(), event.getLicenseState());

            List<LicenseStateUpdateListener> listeners;
            synchronized (listenerMap) {
                // Listeners are copied under the lock and called outside it, so a listener may add
                // or remove listeners without blocking. Listeners for the id come first, then
                // those for "*".
                listeners = Stream.concat(
                    listenerMap.getOrDefault(event.getModuleId(), Collections.emptyList()).stream(),
                    listenerMap.getOrDefault("*", Collections.emptyList()).stream()
                )
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            }

            // An exception from one listener is logged and the remaining listeners are still
            // called.
            listeners.forEach(listener -> {
                try {
                    listener.licenseStateUpdated(event);
                } catch (Exception ex) {
                    log.warn("Uncaught exception in license state listener.", ex);
                }
            });
        }
    }

    @Override
    public LicenseState getLicenseState(String moduleId) {
        synchronized (licenseStateLock) {
            // Returns null for ids that have no entry, such as modules left out because of their
            // state or because their evaluation failed.
            return effectiveLicense.getLicenseStateMap().get(moduleId);
        }
    }

    @Override
    public LicenseState getPlatformLicenseState() {
        return getLicenseState("");
    }

    /**
     * Unlike getPlatformLicense, this returns details whether or not the license is activated.
     */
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
     * Recomputes periodically so that time-based conditions such as expiry are applied even
     * without other events.
     */
    private class LicenseChecker implements Runnable {
        @Override
        public void run() {
            DateTime licensesLastUpdated;

            synchronized (licenseStateLock) {
                // Only the timestamp is read under the lock; the comparison happens afterwards.
                licensesLastUpdated = effectiveLicense.getLicenseUpdatedDate();
            }

            // Example: an update 45 seconds ago gives 45 and the check is skipped; at 75 seconds
            // the license is recomputed, as long as the gateway is RUNNING.
            Seconds secondsBetween = Seconds.secondsBetween(licensesLastUpdated, DateTime.now());

            // only running check if at least 60 seconds have passed since *any* license state was updated
            if (context.getState() == ContextState.RUNNING && secondsBetween.getSeconds() >= 60) {
                reEvaluateLicenseStates();
            }
        }
    }
}
