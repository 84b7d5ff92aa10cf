/*
 * Produces the local path of a gateway's launchclient.jar on a JavaFX background service. The task
 * first asks the gateway for the jar's expected length and CRC. It then looks for a matching copy
 * in three local places and, if none matches, downloads one into a cache folder named by the CRC.
 * Next it verifies the jar's signature, showing progress in a modal. A verification warning may
 * ask the user through a second modal whose answer the worker thread waits for: halting yields a
 * null path, and a "remember" answer is passed to the suppress-warnings consumer. Callers chain
 * onSuccess, onSuppressUnsignedWarnings and onFailedWithErrorModal before starting the service.
 */
package com.garvozo.ignition.launcher.common.service;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.Version;
import com.garvozo.ignition.launcher.common.signverify.SignatureVerifiable;
import com.garvozo.ignition.launcher.common.signverify.SignatureVerifier;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.ui.java.signverify.JarEntryVerificationModal;
import com.garvozo.ignition.launcher.common.ui.java.signverify.SignVerifyModal;
import com.garvozo.ignition.launcher.common.utils.FileUtils;
import com.garvozo.ignition.launcher.common.utils.FxUtils;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.LaunchUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertPathValidatorException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Locates or downloads the launchclient.jar of the specified {@link #targetGateway}, verifies its signature and
 * settles any warnings detected during verification with the user. On success, the {@link Path} to the
 * launchclient.jar is produced.
 */
public class LaunchClientJarService extends Service<Path> {
    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(LaunchClientJarService.class);
    /**
     * Must match the whole launchclient-info response, for example "length=1234, crc=5678"; an
     * empty group makes Long.parseLong throw NumberFormatException, which fails the task.
     */
    private static final Pattern LENGTH_CRC_PATTERN = Pattern.compile("length=(?<length>\\d*), crc=(?<crc>\\d*)");
    /**
     * Relative to the redirected cache dir; each downloaded jar gets a subfolder named after its
     * CRC below this path.
     */
    private static final Path LAUNCH_CLIENT_CACHE = Path.of("cache", "resources", "platform", "launchclient.jar");

    private final GlobalLaunchConfigBean globalLaunchConfigBean;
    private final GatewayInfoBean targetGateway;
    private final boolean suppressLegacyUnsigned;
    private final int downloadTimeout;
    private final SignatureVerifier.Strength strength;
    private final boolean allowRemember;
    /**
     * Defaults to a no-op so the task can call it even when no consumer was registered.
     */
    private Consumer<Boolean> suppressLegacyUnsignedWarning = noOp -> {};

    /**
     * @param targetGateway           the Gateway to download the launchclient.jar from
     * @param suppressLegacyUnsigned  indicates if the old unsigned gateway warning Modal should be suppressed
     * @param fromShortcut            indicates if the Launch is being performed from a shortcut
     * @param downloadTimeout         the timeout to consider passed when attempting to download the launchclient.jar
     * @param strength                the signature verification strength
     */
    public LaunchClientJarService(
        GatewayInfoBean targetGateway,
        boolean suppressLegacyUnsigned,
        boolean fromShortcut,
        int downloadTimeout,
        SignatureVerifier.Strength strength
    ) {
        this.targetGateway = targetGateway;
        this.suppressLegacyUnsigned = suppressLegacyUnsigned;
        this.downloadTimeout = downloadTimeout;
        this.strength = strength;
        globalLaunchConfigBean = (GlobalLaunchConfigBean) BaseLauncherApplication.getLauncherConfig()
            .getGlobalLaunchConfigBean();

        // don't allow signature ceremony "remember choice" when launching from
        // a shortcut or if the config is locked
        allowRemember = !fromShortcut && !globalLaunchConfigBean.isLockConfiguration();
    }

    /**
     * The consumer receives the task's path, which is null when the user chose to halt at a
     * signature warning.
     */
    public LaunchClientJarService onSuccess(Consumer<Path> warnings) {
        setOnSucceeded(event -> warnings.accept((Path) event.getSource().getValue()));
        return this;
    }

    /**
     * This consumer is invoked with {@code true} when a user wishes to suppress unsigned warnings. Callers should
     * persist this decision.
     *
     * @param suppressLegacyUnsignedWarning consumer that will be updated as to the preferences of a user regarding
     *                                      the suppression of unsigned warnings
     * @return this
     */
    public LaunchClientJarService onSuppressUnsignedWarnings(Consumer<Boolean> suppressLegacyUnsignedWarning) {
        this.suppressLegacyUnsignedWarning = suppressLegacyUnsignedWarning;
        return this;
    }

    /**
     * Logs the task's exception under the header text and opens an ErrorModal that runs
     * onModalClosed when it closes.
     */
    public LaunchClientJarService onFailedWithErrorModal(Runnable onModalClosed) {
        setOnFailed(event -> {
            LOGGER.errorf(BaseLauncher.bundleGet("LaunchClient.Invalid.Header"), event.getSource().getException());
            new ErrorModal(
                BaseLauncher.bundleGet("LaunchClient.Invalid.Header"),
                BaseLauncher.bundleGet("LaunchClient.Invalid.Message"),
                onModalClosed,
                false
            );
        });
        return this;
    }

    @Override
    protected Task<Path> createTask() {
        return new LaunchClientJarTask();
    }

    /**
     * Display a warning modal if required and return the user's decision.
     *
     * @param warning {@link SignatureVerifiable.Warning} to interpret
     * @return {@link UserResponse} describing if the user wishes to halt launch or not
     */
    private UserResponse handleWarnings(final SignatureVerifiable.Warning warning)
        throws ExecutionException, InterruptedException {
        // Completed either directly or from a modal callback on the FX thread, and get() below
        // blocks the calling thread until then; called on the FX thread, the runLater modal could
        // never run and the wait would not end.
        CompletableFuture<UserResponse> responseFuture = new CompletableFuture<>();
        switch (warning) {
            case OLD_GATEWAY -> {
                // With suppression already on, an old unsigned gateway continues without a modal
                // and still reports CONTINUE_WITHOUT_UNSIGNED_WARNINGS, so the preference is
                // passed to the consumer again.
                if (suppressLegacyUnsigned) {
                    responseFuture.complete(UserResponse.CONTINUE_WITHOUT_UNSIGNED_WARNINGS);
                } else {
                    // The modal's first callback halts the launch; the second receives the
                    // remember flag, where true maps to CONTINUE_WITHOUT_UNSIGNED_WARNINGS, and
                    // allowRemember decides whether that option is offered.
                    Platform.runLater(() ->
                        new SignVerifyModal.NoSignature(
                            () -> responseFuture.complete(UserResponse.HALT),
                            remember -> responseFuture.complete(
                                remember
                                    ? UserResponse.CONTINUE_WITHOUT_UNSIGNED_WARNINGS
                                    : UserResponse.CONTINUE
                            ),
                            allowRemember
                        ).show(BaseLauncherApplication.getStage()));
                }
            }
            case EXPIRED_CERTIFICATE -> {
                // An expired signing certificate is only logged, and the launch continues.
                LOGGER.errorf(BaseLauncher.bundleGet("LaunchClient.Signing.Expired"));
                responseFuture.complete(UserResponse.CONTINUE);
            }
            case NONE -> responseFuture.complete(UserResponse.CONTINUE);
            // Any other warning value throws, which fails the task.
            default -> throw new IllegalStateException("Unexpected value: " + warning);
        }
        return responseFuture.get();
    }

    /**
     * The user's decision on a warning, turned into the task result in call().
     */
    private enum UserResponse {
        HALT,
        CONTINUE,
        CONTINUE_WITHOUT_UNSIGNED_WARNINGS,
    }

    private class LaunchClientJarTask extends Task<Path> {
        /**
         * Progress modal bound to this task's title and progress; null when it could not be
         * created.
         */
        private final JarEntryVerificationModal modal;

        private LaunchClientJarTask() {
            JarEntryVerificationModal mod;
            try {
                // Builds the modal through FxUtils.supplyFxFuture and waits for it, passing this
                // task's title and progress properties so the modal follows them.
                mod = FxUtils.supplyFxFuture(() -> new JarEntryVerificationModal(titleProperty(), progressProperty()))
                    .get();
            } catch (ExecutionException | InterruptedException e) {
                LOGGER.warnf("Unable to show jar signature verification modal. continuing anyway.", e);
                // Restores the interrupt flag after catching the exception, then continues without
                // a modal.
                Thread.currentThread().interrupt();
                mod = null;
            }
            this.modal = mod;
        }

        @Override
        protected Path call() throws Exception {
            try {
                updateTitle(BaseLauncher.bundleGet("LaunchClient.Download.Header"));

                // Both values are parsed before the modal is shown; a parse exception goes to the
                // catch below and fails the task.
                final GatewayAddress target = GatewayAddress.parse(targetGateway.getGatewayAddress());
                final Version version = Version.parse(targetGateway.getPlatformVersion());

                Platform.runLater(modal::show);
                // Finds or downloads the jar; download progress feeds the task progress that the
                // modal shows.
                Path launchClientJar = getLaunchClientJar(target.toString(), downloadTimeout);
                updateTitle(BaseLauncher.bundleGet("LaunchClient.Verify.Header"));
                SignatureVerifiable.Warning result = verifyLaunchClientJar(launchClientJar, version, strength);
                // The progress modal is closed before handleWarnings may open a warning modal.
                Platform.runLater(modal::close);

                // A clean verification returns the path at once, with no prompt.
                if (result == SignatureVerifiable.Warning.NONE) {
                    return launchClientJar;
                }

                // Blocks this worker thread until the user answers or the warning is settled
                // without a prompt.
                UserResponse response = handleWarnings(result);

                switch (response) {
                    case HALT -> {
                        // Returning null still ends the task as succeeded, so the onSuccess
                        // consumer receives null.
                        return null;
                    }
                    case CONTINUE -> {
                        return launchClientJar;
                    }
                    case CONTINUE_WITHOUT_UNSIGNED_WARNINGS -> {
                        // Hands the choice to the caller to persist before the path is returned.
                        suppressLegacyUnsignedWarning.accept(true);
                        return launchClientJar;
                    }
                    default -> throw new IllegalStateException("Unexpected value: " + response);
                }
            } catch (Exception any) {
                // Closes the modal on any failure and rethrows so the service moves to FAILED.
                Platform.runLater(modal::close);
                throw any;
            }
        }

        private SignatureVerifiable.Warning verifyLaunchClientJar(final Path launchClientJar,
                                                                  final Version gatewayVersion,
                                                                  final SignatureVerifier.Strength strength)
            throws SignatureVerifiable.SignatureVerifyInitializationException, CertPathValidatorException {
            // A new verifier is created for each call, with the requested strength.
            SignatureVerifiable signatureVerifiable = SignatureVerifier.from(strength);

            // Forward verification progress to the task progress shown in the modal
            DoubleProperty verifyProgress = signatureVerifiable.progressProperty();

            // Treats verifier progress as a fraction of 1.0 and copies it into task progress;
            // Task.updateProgress may be called from the worker thread.
            ChangeListener<Number> listener = (observable, oldValue, newValue) ->
                updateProgress(newValue.doubleValue(), 1.0);

            // The listener watches a binding over the verifier's progress and is removed once
            // verify returns, so later changes no longer reach this task.
            DoubleBinding binding = Bindings.createDoubleBinding(verifyProgress::doubleValue, verifyProgress);

            binding.addListener(listener);
            final SignatureVerifiable.Warning signVerifyWarning = signatureVerifiable.verify(launchClientJar.toFile(), gatewayVersion);
            binding.removeListener(listener);

            return signVerifyWarning;
        }

        /**
         * The expected size and CRC are fetched first so a local copy can be matched before any
         * download.
         */
        private Path getLaunchClientJar(String gatewayAddress, int timeoutSecs) throws IOException {
            FileUtils.FileInfo lengthAndCrc = getLaunchClientInfo(gatewayAddress, timeoutSecs);
            Optional<Path> launchClientJar = findLaunchClientJar(lengthAndCrc.length, lengthAndCrc.checksum);

            // If the LC jar is not found locally. Commence the download ceremony.
            if (launchClientJar.isEmpty()) {
                return downloadLaunchClientJar(gatewayAddress, timeoutSecs, lengthAndCrc.checksum, lengthAndCrc.length);
            }

            // we got it.
            return launchClientJar.get();
        }

        /**
         * Searches three places in order: the CRC-named resource cache folder, then
         * clientlauncher-data in the redirected cache dir, then the application home. A match in
         * either of the last two is copied into the resource cache, and the copy's path is
         * returned.
         */
        private Optional<Path> findLaunchClientJar(
            long length,
            long checksum
        ) throws IOException {
            // First check the resource cache. Used if cached by a prior download.
            Path resourceCacheDir = LaunchUtil.getRedirectedCacheDir()
                .resolve(LAUNCH_CLIENT_CACHE)
                .resolve(String.format("%016X", checksum));
            // Destination for copies found outside the resource cache; its folder name is the CRC
            // as 16 uppercase hex digits, for example CRC 255 gives 00000000000000FF.
            Path targetJar = resourceCacheDir.resolve("launchclient.jar");
            Optional<Path> launchClientJar = checkLaunchJar(resourceCacheDir, length, checksum);
            if (launchClientJar.isPresent()) {
                LOGGER.debugf("cached launchclient.jar has been found in resource cache and will be used.");
                return launchClientJar;
            }

            // Next check the adjacent clientlauncher-data directory
            launchClientJar = checkLaunchJar(
                LaunchUtil.getRedirectedCacheDir().resolve("clientlauncher-data"),
                length,
                checksum
            );
            if (launchClientJar.isPresent()) {
                LOGGER.debugf("cached launchclient.jar has been found in clientlauncher-data and will be used.");
                return Optional.of(FileUtils.copyToResourceDir(launchClientJar.get(), targetJar, checksum));
            }

            // Finally check the application home directory
            launchClientJar = checkLaunchJar(Path.of(BaseLauncher.APP_HOME), length, checksum);
            if (launchClientJar.isPresent()) {
                LOGGER.debugf("cached launchclient.jar has been found in clientlauncher-data and will be used.");
                return Optional.of(FileUtils.copyToResourceDir(launchClientJar.get(), targetJar, checksum));
            }

            // The jar couldn't be found locally, it has to be downloaded.
            return Optional.empty();
        }


        private FileUtils.FileInfo getLaunchClientInfo(String gatewayAddress, int timeoutSecs) throws IOException {
            // Fetches /system/launchclient-info with the given timeout; the last argument is
            // passed as null.
            String response = GatewayCommUtil.getGatewayRawResponse(
                gatewayAddress,
                "/system/launchclient-info",
                timeoutSecs,
                null
            );

            // Make sure we can read the launchclient.jar from the gateway response
            final Matcher lenCrcMatcher = LENGTH_CRC_PATTERN.matcher(response);
            // matches() requires the whole response to fit the pattern, so any extra text, even a
            // trailing newline, ends here with an IOException.
            if (!lenCrcMatcher.matches()) {
                throw new IOException("launchclient.jar could not be downloaded");
            }

            // For example "length=2048, crc=3735928559" yields length 2048 and checksum
            // 3735928559; the pattern admits digits only, so neither value can be negative.
            long expectedLength = Long.parseLong(lenCrcMatcher.group("length"));
            long expectedChecksum = Long.parseLong(lenCrcMatcher.group("crc"));
            LOGGER.debugf("Expected length=%d, expected CRC=%d", expectedLength, expectedChecksum);

            return new FileUtils.FileInfo(expectedLength, expectedChecksum);
        }

        /**
         * A copy counts only if both the jar and its .chk file exist, the CRC stored in the .chk
         * equals the expected one and the jar's size equals the expected length; the jar's own CRC
         * is not recomputed here.
         */
        private Optional<Path> checkLaunchJar(Path directory, long length, long checksum) throws IOException {
            final var localJar = directory.resolve("launchclient.jar");
            final var chkFile = directory.resolve("launchclient.jar.chk");
            final long existingCrc;

            if (Files.exists(localJar) && Files.exists(chkFile)) {
                existingCrc = FileUtils.readLongValue(chkFile);
                if (existingCrc == checksum && localJar.toFile().length() == length) {
                    return Optional.of(localJar.toAbsolutePath());
                }
            }
            return Optional.empty();
        }

        private Path downloadLaunchClientJar(
            final String gatewayAddress,
            final int timeoutSecs,
            final long checksum,
            final long length
        ) throws IOException {
            // Same CRC-named folder that findLaunchClientJar searches first, so a later launch
            // finds this download there.
            final Path cachePath = LaunchUtil.getRedirectedCacheDir()
                .resolve(LAUNCH_CLIENT_CACHE)
                .resolve(String.format("%016X", checksum));
            final Path cachedJarPath = cachePath.resolve("launchclient.jar");
            final Path cachedJarChkPath = cachePath.resolve("launchclient.jar.chk");
            // The download, the comparison and the .chk write all run as one action passed to
            // FileUtils.runResourceLockedAction.
            return FileUtils.runResourceLockedAction(() -> {
                // Download progress is forwarded to the task, with both counts cast to long.
                var downloadedJarInfo = GatewayCommUtil.downloadFile(
                    gatewayAddress + "/system/launchbin/launchclient.jar",
                    timeoutSecs,
                    cachedJarPath,
                    (workDone, workTotal) -> updateProgress((long) workDone, (long) workTotal));

                // The .chk is written only when both the downloaded length and CRC match the
                // gateway's values. On a mismatch the jar is deleted and an IOException fails the
                // task, and since checkLaunchJar needs the .chk, a jar without one is not picked
                // up.
                if (downloadedJarInfo.checksum == checksum && downloadedJarInfo.length == length) {
                    FileUtils.writeLongValue(cachedJarChkPath, downloadedJarInfo.checksum);
                } else {
                    Files.delete(cachedJarPath);
                    throw new IOException("Checksum mismatch when downloading launchclient.jar from gateway");
                }
                return cachedJarPath;
            });
        }
    }
}
