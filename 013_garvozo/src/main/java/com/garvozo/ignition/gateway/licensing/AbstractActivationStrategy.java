package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the activation strategies: the startup/shutdown lifecycle (each subclass starts and
 * stops through onStartup/onShutdown), the change listeners that the license manager re-evaluates
 * license states with, and the licenses a strategy holds. A strategy holds no license until it
 * has read or verified one.
 */
abstract class AbstractActivationStrategy extends AbstractLifecycle implements ActivationStrategy {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.LicenseManager");

    /**
     * Copy-on-write makes fireChange iterate a snapshot. A listener added during a notification,
     * from any thread, causes no ConcurrentModificationException and is first called on the next
     * change.
     */
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();

    @Override
    public Runnable addChangeListener(Runnable changeListener) {
        // A null listener is refused here rather than failing later inside fireChange.
        changeListeners.add(Objects.requireNonNull(changeListener, "changeListener cannot be null"));
        return changeListener;
    }

    /**
     * Tells every change listener, in the order they were added, that this strategy's licenses may
     * have changed. A failing listener is logged and does not keep the others from running.
     */
    protected void fireChange() {
        for (Runnable changeListener : changeListeners) {
            try {
                changeListener.run();
            } catch (Exception e) {
                LOG.error("Error notifying license change listener", e);
            }
        }
    }

    /**
     * Every license this strategy currently holds.
     */
    public Collection<License> getLicenses() {
        // The default holds nothing, so every method below reports no license unless a subclass
        // overrides this.
        return List.of();
    }

    /**
     * The license this strategy holds, for a strategy that holds at most one: the first of
     * {@link #getLicenses()}.
     */
    public Optional<License> getLicense() {
        return getLicenses().stream().findFirst();
    }

    /**
     * The main license, where a strategy holds a main license and others beside it.
     */
    public Optional<License> getPrimaryLicense() {
        return getLicense();
    }

    /**
     * The licenses held beside the {@link #getPrimaryLicense() primary license}.
     */
    public List<License> getSecondaryLicenses() {
        // Skips the first of getLicenses, which is the primary one unless a subclass overrides
        // getPrimaryLicense. With zero or one license the result is empty.
        return getLicenses().stream().skip(1).toList();
    }

    /**
     * Activates the license in the given license file, for a strategy that activates licenses
     * from files.
     *
     * @throws UnsupportedOperationException if this strategy does not activate license files
     */
    public License activate(byte[] licenseFileBytes) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not activate license files");
    }

    /**
     * Unactivates this strategy's main license, for a strategy whose licenses can be unactivated.
     *
     * @return the unactivated license, empty if there was none
     * @throws UnsupportedOperationException if this strategy's licenses cannot be unactivated
     */
    public Optional<License> unactivate() throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not unactivate licenses");
    }

    /**
     * Unactivates the license with the given key, for a strategy whose licenses can be
     * unactivated.
     *
     * @return the unactivated license, empty if this strategy holds none with that key
     * @throws UnsupportedOperationException if this strategy's licenses cannot be unactivated
     */
    public Optional<License> unactivate(CDKey key) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not unactivate licenses");
    }

    /**
     * Whether this strategy holds a license that is in force.
     */
    public boolean isLicenseValid() {
        // By default any held license counts as valid; nothing about the license itself is checked
        // here.
        return getLicense().isPresent();
    }
}
