package com.garvozo.ignition.client.launch.d13n;

import com.garvozo.ignition.security.d13n.ClassMatchers;
import com.garvozo.ignition.security.d13n.CompositeClassRejectListFilter;
import com.garvozo.ignition.security.d13n.SysOutLogger;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A 'pre-start' D13N RejectList Filter Context that has no external dependencies. Used to
 * reject deserialization of well-known-bad libraries we might happen to have on the classpath.
 */
public class BootstrapCompositeClassRejectListFilterContext implements CompositeClassRejectListFilter.Context {

    private static final SysOutLogger LOGGER = new SysOutLogger("ignition.CompositeClassRejectListFilter.debug");
    // User serialFilterFile, if present.
    private final AtomicReference<ClassMatchers> userClassMatchers = new AtomicReference<>();

    private BootstrapCompositeClassRejectListFilterContext(ClassMatchers userClassMatchers) {
        this.userClassMatchers.set(userClassMatchers);
    }

    @Override
    public CompositeClassRejectListFilter.Logger getLogger() {
        return LOGGER;
    }

    @Override
    public synchronized ClassMatchers getUserClassMatchers() {
        return userClassMatchers.get();
    }

    /**
     * Allows later-loaded code to update the user class matchers during bootstrap.
     * @param userClassRejectList A list of un-trimmed class reject list patterns.
     */
    public synchronized void setUserClassRejectList(List<String> userClassRejectList){
        // Patterns are compiled before the swap, so readers of getUserClassMatchers never see a
        // half-built matcher set.
        ClassMatchers newUserClassMatchers = ClassMatchers.fromPatterns(userClassRejectList);
        // getAndSet hands back the previous matchers so the log below can tell whether a non-empty
        // list was just cleared.
        ClassMatchers oldUserClassMatchers = userClassMatchers.getAndSet(newUserClassMatchers);

        int newUserSerialFilterCount = newUserClassMatchers.size();

        // Logs when the new list has patterns, or when it is empty but the old one was not, so
        // clearing a list is still reported while an empty-to-empty update stays silent.
        if(newUserSerialFilterCount > 0 || oldUserClassMatchers.size() > 0) {
            LOGGER.infof("User serialFilter has %d pattern(s)", newUserSerialFilterCount);
        }

        // Rendering every pattern is only done when debug output is on and there is something to
        // show.
        if(LOGGER.isDebugEnabled() && newUserSerialFilterCount > 0) {
            LOGGER.debugf("User serialFilter=%s", newUserClassMatchers.toSerialFilterPatterns(true));
        }
    }

    /**
     * Call this as early as possible to install a pre-start composite serial filter built from the user's
     * reject list file. Call setUserClassRejectList() as necessary to keep it up to date.
     */
    public static void initialize(Path pathToUserClassRejectListFile) {

        // The user list is read from the file before the context exists, so the filter is
        // installed already holding the user's patterns.
        List<String> patterns = CompositeClassRejectListFilter.readUserRejectList(LOGGER, pathToUserClassRejectListFile);
        ClassMatchers userClassMatchers = ClassMatchers.fromPatterns(patterns);
        BootstrapCompositeClassRejectListFilterContext context = new BootstrapCompositeClassRejectListFilterContext(userClassMatchers);

        // Installs the composite filter with this context; get() later relies on it being the
        // installed context.
        CompositeClassRejectListFilter.initialize(context);
    }


    /**
     * Retrieves the long-lived version of this.
     * @return the context of the installed composite filter
     */
    public static BootstrapCompositeClassRejectListFilterContext get() {
        CompositeClassRejectListFilter oif = CompositeClassRejectListFilter.get();
        CompositeClassRejectListFilter.Context oifContext = oif.getContext();
        // This cast only succeeds when initialize() on this class installed the filter; a context
        // of another type throws ClassCastException.
        return (BootstrapCompositeClassRejectListFilterContext) oifContext;
    }
}
