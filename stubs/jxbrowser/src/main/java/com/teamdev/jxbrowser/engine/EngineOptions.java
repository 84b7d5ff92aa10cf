// Stand-in for the engine's start options. Options compare equal when all their settings are,
// so launchers can keep one engine per set of options.
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * How an engine is started.
 */
public final class EngineOptions {

    private final RenderingMode renderingMode;
    private final Path userDataDir;
    private final Path chromiumDir;
    private final Language language;
    private final String licenseKey;
    private final boolean autoplayEnabled;
    private final boolean sandboxDisabled;
    private final Integer remoteDebuggingPort;
    private final Set<ProprietaryFeature> proprietaryFeatures;
    private final List<String> switches;

    private EngineOptions(Builder builder) {
        renderingMode = builder.renderingMode;
        userDataDir = builder.userDataDir;
        chromiumDir = builder.chromiumDir;
        language = builder.language;
        licenseKey = builder.licenseKey;
        autoplayEnabled = builder.autoplayEnabled;
        sandboxDisabled = builder.sandboxDisabled;
        remoteDebuggingPort = builder.remoteDebuggingPort;
        proprietaryFeatures = Set.copyOf(builder.proprietaryFeatures);
        switches = List.copyOf(builder.switches);
    }

    public static Builder newBuilder(RenderingMode renderingMode) {
        return new Builder(Objects.requireNonNull(renderingMode));
    }

    public RenderingMode renderingMode() {
        return renderingMode;
    }

    public Path userDataDir() {
        return userDataDir;
    }

    public Path chromiumDir() {
        return chromiumDir;
    }

    public Language language() {
        return language;
    }

    /**
     * @return the licence key, empty if none was given
     */
    public Optional<String> licenseKey() {
        return Optional.ofNullable(licenseKey);
    }

    public boolean isAutoplayEnabled() {
        return autoplayEnabled;
    }

    public boolean isSandboxDisabled() {
        return sandboxDisabled;
    }

    public Optional<Integer> remoteDebuggingPort() {
        return Optional.ofNullable(remoteDebuggingPort);
    }

    public Set<ProprietaryFeature> proprietaryFeatures() {
        return proprietaryFeatures;
    }

    public List<String> switches() {
        return switches;
    }

    /**
     * This stub always reports false, unlike JxBrowser, whose builder can allow file access from
     * file URLs.
     */
    public boolean isFileAccessFromFilesAllowed() {
        return false;
    }

    /**
     * This stub reports true only when the "--disable-gpu" switch was added, since its builder has
     * no separate GPU option, unlike JxBrowser's.
     */
    public boolean isGpuDisabled() {
        return switches.contains("--disable-gpu");
    }

    /**
     * This stub always reports false, unlike JxBrowser, where the builder can enable incognito
     * mode.
     */
    public boolean isIncognitoEnabled() {
        return false;
    }

    public List<String> secureOriginWhiteList() {
        return List.of();
    }

    public boolean isTouchMenuDisabled() {
        return false;
    }

    /**
     * This stub always gives empty, unlike JxBrowser, where the builder can set a user agent.
     */
    public Optional<String> userAgent() {
        return Optional.empty();
    }

    /**
     * This stub reports true only when the "--disable-web-security" switch was added, since its
     * builder has no separate option for this, unlike JxBrowser's.
     */
    public boolean isWebSecurityDisabled() {
        return switches.contains("--disable-web-security");
    }

    /**
     * This stub always gives empty, unlike JxBrowser, where the builder can set the disk cache
     * size.
     */
    public Optional<Integer> diskCacheSize() {
        return Optional.empty();
    }

    public Optional<PasswordStore> passwordStore() {
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EngineOptions that)) return false;
        return autoplayEnabled == that.autoplayEnabled && sandboxDisabled == that.sandboxDisabled
            && renderingMode == that.renderingMode && Objects.equals(userDataDir, that.userDataDir)
            && Objects.equals(chromiumDir, that.chromiumDir) && Objects.equals(language, that.language)
            && Objects.equals(licenseKey, that.licenseKey)
            && Objects.equals(remoteDebuggingPort, that.remoteDebuggingPort)
            && proprietaryFeatures.equals(that.proprietaryFeatures) && switches.equals(that.switches);
    }

    @Override
    public int hashCode() {
        return Objects.hash(renderingMode, userDataDir, chromiumDir, language, licenseKey, autoplayEnabled,
            sandboxDisabled, remoteDebuggingPort, proprietaryFeatures, switches);
    }

    /**
     * Builds engine options.
     */
    public static final class Builder {
        private final RenderingMode renderingMode;
        private Path userDataDir;
        private Path chromiumDir;
        private Language language = Language.ENGLISH_US;
        private String licenseKey;
        private boolean autoplayEnabled;
        private boolean sandboxDisabled;
        private Integer remoteDebuggingPort;
        private final Set<ProprietaryFeature> proprietaryFeatures = EnumSet.noneOf(ProprietaryFeature.class);
        private final List<String> switches = new ArrayList<>();

        private Builder(RenderingMode renderingMode) {
            this.renderingMode = renderingMode;
        }

        public Builder userDataDir(Path userDataDir) {
            this.userDataDir = Objects.requireNonNull(userDataDir);
            return this;
        }

        public Builder chromiumDir(Path chromiumDir) {
            this.chromiumDir = Objects.requireNonNull(chromiumDir);
            return this;
        }

        public Builder language(Language language) {
            this.language = Objects.requireNonNull(language);
            return this;
        }

        public Builder licenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        public Builder enableAutoplay() {
            autoplayEnabled = true;
            return this;
        }

        public Builder disableSandbox() {
            sandboxDisabled = true;
            return this;
        }

        public Builder remoteDebuggingPort(int port) {
            if (port <= 0 || port > 65535) {
                throw new IllegalArgumentException("Invalid port: " + port);
            }
            remoteDebuggingPort = port;
            return this;
        }

        public Builder enableProprietaryFeature(ProprietaryFeature feature) {
            proprietaryFeatures.add(Objects.requireNonNull(feature));
            return this;
        }

        /**
         * Adds a Chromium command line switch, e.g. "--disable-gpu".
         */
        public Builder addSwitch(String chromiumSwitch) {
            switches.add(Objects.requireNonNull(chromiumSwitch));
            return this;
        }

        public EngineOptions build() {
            return new EngineOptions(this);
        }
    }
}
