/*
 * Wraps one user source so that its user and role lists are cached, lookups and logins can fall
 * back to a failover source named through the manager, and successful logins can be limited by the
 * user's schedule. Reads go through a user cache and a role cache, chosen once in the constructor:
 * refreshing snapshot caches when the source's cache validation timeout is zero or more, otherwise
 * pass-through caches that ask the source on every call. A failed fetch returns a shared
 * empty-list sentinel, and the getters compare against it by identity to decide whether to fail
 * over. startup and shutdown start and stop both caches, and shutdown then stops the wrapped
 * source; edits and password checks go straight to the wrapped source.
 */
package com.garvozo.ignition.gateway.authentication;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.AuthenticatorFailoverMode;
import com.garvozo.ignition.gateway.user.PasswordExpiredException;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.time.InstantSource;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * A Wrapper around a user source implementation which adds caching of users and roles, failover and schedule
 * restrictions
 */
public class UserSourceWrapper implements UserSourceProfile {

    /**
     * Lifetime of a snapshot built from a failed fetch, used instead of the cache validation
     * timeout.
     */
    private static final Duration COOL_DOWN_DURATION = Duration.ofMinutes(1);

    /**
     * Sentinels for a failed fetch, recognised by identity (==). A successful fetch always
     * collects into a new list, so even an empty result is never mistaken for these.
     */
    private static final List<Role> ROLE_FETCH_ERROR = Collections.emptyList();
    private static final List<User> USER_FETCH_ERROR = Collections.emptyList();
    
    private final UserSourceProfile profile;
    private final AuthenticatorFailoverMode failoverMode;
    /**
     * Resolves the failover by name each time it is needed.
     */
    private final UserSourceManagerImpl manager;
    /**
     * Null when none is configured; a blank name counts as none.
     */
    private final String failoverName;
    /**
     * When true, a successful primary login is refused while the user's schedule is inactive.
     */
    private final boolean scheduleRestricted;
    private final GatewayContext context;

    private final UserCache cachedUsers;
    private final RoleCache cachedRoles;

    private final LoggerEx log;

    /**
     * Wall-clock source, used only for the schedule check in authenticate.
     */
    private final InstantSource clock;
    /**
     * Tick source for snapshot timestamps and for the current time they are compared against; kept
     * separate from clock.
     */
    private final LongSupplier ticker;

    UserSourceWrapper(
        UserSourceManagerImpl manager,
        UserSourceProfile userProfile,
        boolean scheduleRestricted,
        AuthenticatorFailoverMode failoverMode,
        String failover,
        InstantSource clock,
        LongSupplier ticker) {
        
        this.manager = manager;
        this.context = manager.getGatewayContext();
        this.profile = userProfile;
        this.failoverMode = failoverMode;
        this.scheduleRestricted = scheduleRestricted;
        log = LogUtil.getSystemLogger("UserSourceManager.Wrapper");
        // Tags this wrapper's log lines with the profile name, read once here.
        log.setIdentObject(new Object() {
            public String profileName = profile.getName();
        });

        // The manager builds profiles by name while this one is being built, so the failover is
        // looked up by name when it is first needed (see failover()).
        this.failoverName = StringUtils.isBlank(failover) ? null : failover;

        this.clock = clock;
        this.ticker = ticker;
        // The cache kind is fixed here, so a later change of the timeout's sign doesn't switch it,
        // though normal snapshot lifetimes re-read the timeout each time.
        if (isCacheEnabled()) {
            cachedUsers = new UserCacheImpl();
            cachedRoles = new RoleCacheImpl();
        } else {
            cachedUsers = new PassThroughUserCache();
            cachedRoles = new PassThroughRoleCache();
        }
    }
    
    /**
     * Used when caching is off: each call asks the wrapped source, so getUsers can receive the
     * fetch-error sentinel directly from here.
     */
    private class PassThroughUserCache extends AbstractPassThroughCache<User> implements UserCache {
        @Override
        public Collection<User> get() {
            return doGetUsers();
        }
    
        @Override
        public Optional<User> get(String userName) throws Exception {
            return profile.getUser(userName);
        }
    }
    
    private class PassThroughRoleCache extends AbstractPassThroughCache<Role> implements RoleCache {
        @Override
        public Collection<Role> get() {
            return doGetRoles();
        }
    }

    /**
     * Shared base for the two refreshing caches: each snapshot records its ticker time when built,
     * and its lifetime depends on whether the fetch failed.
     */
    private abstract class InternalAbstractCache<S extends AbstractCache.Snapshot<T>, T> extends AbstractCache<S, T> {
        abstract class AbstractSnapshot implements Snapshot<T> {

            private final long timestamp;
            private final Collection<T> data;

            AbstractSnapshot(Collection<T> data) {
                // Snapshots are built after the fetch has returned, so the lifetime is counted
                // from the end of the fetch.
                this.timestamp = ticker.getAsLong();
                this.data = data;
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }

            @Override
            public long now() {
                return ticker.getAsLong();
            }

            @Override
            public Collection<T> getData() {
                return data;
            }
        }

        class SuccessSnapshot extends AbstractSnapshot {

            SuccessSnapshot(Collection<T> data) {
                super(data);
            }

            @Override
            public Duration getTimeout() {
                // Read on every call, so a changed timeout also applies to existing snapshots;
                // e.g. 30000 gives a 30-second lifetime.
                long timeoutMillis = getCacheValidationTimeout();
                return Duration.ofMillis(timeoutMillis);
            }
        }

        class ErrorSnapshot extends AbstractSnapshot {

            ErrorSnapshot(Collection<T> data) {
                super(data);
            }

            @Override
            public Duration getTimeout() {
                return COOL_DOWN_DURATION;
            }
        }

        /**
         * The cache base gets its executors from the gateway context.
         */
        @Override
        ExecutorService getExecutorService() {
            return context.getExecutorService();
        }

        @Override
        ScheduledExecutorService getScheduledExecutorService() {
            return context.getScheduledExecutorService();
        }
    }

    /**
     * Adds a username index to a plain snapshot; timing and data are delegated unchanged.
     */
    private static class UsersSnapshot implements AbstractCache.Snapshot<User> {
        private final AbstractCache.Snapshot<User> snapshot;
        private final ListMultimap<String, User> users;

        private UsersSnapshot(AbstractCache.Snapshot<User> snapshot) {
            this.snapshot = snapshot;
            // Keys compare case-insensitively, so "Admin" and "admin" share one key, each key
            // keeping its users in the sorted order of the fetch.
            ListMultimap<String, User> usersMap =
                MultimapBuilder.treeKeys(String.CASE_INSENSITIVE_ORDER).arrayListValues().build();
            Collection<User> data = snapshot.getData();
            for (User user : data) {
                // A missing username is indexed under the empty string rather than null.
                String userName = StringUtils.defaultString(user.get(User.Username));
                usersMap.put(userName, user);
            }
            users = Multimaps.unmodifiableListMultimap(usersMap);
        }

        @Override
        public long getTimestamp() {
            return snapshot.getTimestamp();
        }

        @Override
        public Duration getTimeout() {
            return snapshot.getTimeout();
        }

        @Override
        public long now() {
            return snapshot.now();
        }

        @Override
        public Collection<User> getData() {
            return snapshot.getData();
        }
    }

    private class UserCacheImpl extends InternalAbstractCache<UsersSnapshot, User> implements UserCache {

        /**
         * Identity check against the sentinel picks a one-minute error snapshot or a normal one.
         */
        @Override
        UsersSnapshot doUpdate() {
            Collection<User> users = doGetUsers();
            Snapshot<User> snapshot;
            if (users == USER_FETCH_ERROR) {
                snapshot = new ErrorSnapshot(users);
            } else {
                snapshot = new SuccessSnapshot(users);
            }
            return new UsersSnapshot(snapshot);
        }

        @Override
        public Optional<User> get(String userName) throws Exception {
            UsersSnapshot lastSnapshot;
            // Only the snapshot reference is read under the cache's monitor; the lookups below run
            // outside it.
            synchronized (this) {
                state.checkRunning();
                lastSnapshot = snapshot;
            }
            // With no snapshot yet, or an expired one, the wrapped source is asked directly.
            if (lastSnapshot == null || lastSnapshot.isExpired()) {
                return profile.getUser(userName);
            }
            // When names differ only by case, the first in sort order wins. A name missing from
            // the snapshot, e.g. a user added since the last refresh, is asked of the wrapped
            // source, and that answer is not added to the cache.
            Optional<User> optUser = lastSnapshot.users.get(userName).stream().findFirst();
            return optUser.isPresent() ? optUser : profile.getUser(userName);
        }
    }

    /**
     * Keeps no name index; it only chooses the snapshot lifetime from the fetch outcome.
     */
    private class RoleCacheImpl extends InternalAbstractCache<AbstractCache.Snapshot<Role>, Role>
            implements RoleCache {
    
        @Override
        Snapshot<Role> doUpdate() {
            Collection<Role> roles = doGetRoles();
            if (roles == ROLE_FETCH_ERROR) {
                return new ErrorSnapshot(roles);
            }
            return new SuccessSnapshot(roles);
        }
    }

    /**
     * The failover profile, looked up by name through the manager, or null when there is none or it
     * can't be built. A failover whose chain of failovers leads back to a profile already on the
     * chain would form a loop, so it is skipped.
     */
    private UserSourceProfile failover() {
        UserSourceWrapper failover;
        try {
            failover = failoverName == null ? null : manager.getProfile(failoverName);
        } catch (Exception e) {
            LogUtil.logOncePerMinute(log, Level.ERROR, Level.DEBUG, "Error creating authentication profile failover.", e);
            return null;
        }
        Set<String> chain = new HashSet<>();
        chain.add(getName());
        // Any name seen twice ends the walk with null. E.g. A fails over to B and B to A: the set
        // starts as {A}, B is added, then A is already present, so A gets no failover. A failover
        // named like this profile itself fails at the first step.
        for (UserSourceWrapper link = failover; link != null; link = link.nextLink()) {
            if (!chain.add(link.getName())) {
                log.debugf("Failover '%s' leads back to '%s'; it is skipped.", failoverName, link.getName());
                return null;
            }
        }
        return failover;
    }

    /**
     * One step of the chain walk: the same lookup as failover(), but an error ends the chain
     * quietly instead of being logged.
     */
    private UserSourceWrapper nextLink() {
        try {
            return failoverName == null ? null : manager.getProfile(failoverName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The wrapped user source.
     */
    public UserSourceProfile getProfile() {
        return profile;
    }

    /**
     * Zero counts as enabled; only a negative timeout selects the pass-through caches.
     */
    boolean isCacheEnabled() {
        long cacheValidationTimeout = getCacheValidationTimeout();
        return cacheValidationTimeout >= 0;
    }

    @Nonnull
    @Override
    public Collection<User> getUsers(boolean useFailover) throws Exception {
        Collection<User> users = cachedUsers.get();

        // The failover is asked only when the fetch failed, not when it returned no users, and it
        // is called with true so it can fail over in turn.
        UserSourceProfile failover = users == USER_FETCH_ERROR && useFailover ? failover() : null;
        if (failover != null) {
            return failover.getUsers(true);
        }

        // Read-only view over the cached list.
        return Collections.unmodifiableCollection(users);
    }

    @Nonnull
    @Override
    public Optional<User> getUser(String userName) throws Exception {
        // Resolved before the lookup, so the chain check runs on every call.
        UserSourceProfile failover = failover();
        Optional<User> result;
        try {
            result = cachedUsers.get(userName);
        }
        catch(Exception e) {
            // A primary error is hidden when a failover exists; otherwise it propagates to the
            // caller.
            if(failover != null) {
                log.debug("Unexpected problem finding user in primary source, failing over to backup", e);
                return failover.getUser(userName);
            }
            else {
                throw e;
            }
        }
        // An empty answer moves on to the failover only in SOFT mode; in any other mode it is
        // final.
        if (result.isEmpty() && failover != null && failoverMode == AuthenticatorFailoverMode.SOFT) {
            return failover.getUser(userName);
        }
        return result;
    }

    @Nonnull
    @Override
    public Optional<User> getUser(String userName, String userSourceProfileName) throws Exception {
        return getUser(userName, userSourceProfileName, true);
    }

    /**
     * Like {@link #getUser(String, String)}; the failover is asked only when {@code useFailover}.
     */
    @Nonnull
    public Optional<User> getUser(String userName, String userSourceProfileName, boolean useFailover) throws Exception {
        // Outcomes: a name mismatch with no failover gives empty; a mismatch in SOFT mode goes
        // straight to the failover; a mismatch in other modes looks the user up locally but the
        // filter empties the result, unless the lookup throws, which sends it to the failover; a
        // match returns the local result, with a lookup error turned into empty.
        UserSourceProfile failover = useFailover ? failover() : null;
        //only interested in users from the explicitly named profile,
        //so check that up front.

        boolean userSourceProfileMatches = StringUtils.equalsIgnoreCase(getName(), userSourceProfileName);

        //If the profile name doesn't match and there's also no failover then we're done
        if(!userSourceProfileMatches && failover == null) {
            return Optional.empty();
        }

        //But if we have a failover and our mode is soft, then we can just
        //go straight to the failover. If they also don't have the user,
        //then we get the expected result.
        if(!userSourceProfileMatches && failoverMode == AuthenticatorFailoverMode.SOFT) {
            return failover.getUser(userName, userSourceProfileName);
        }

        try {
            //Otherwise, go to the basic method, but only keep the result
            //if it came from the intended source
            return cachedUsers.get(userName).filter(u -> userSourceProfileMatches);
        }
        catch (Exception e) {
            if(userSourceProfileMatches) {
                return Optional.empty();
            }
            else {
                //the name belongs to a different profile - ask the failover
                return failover.getUser(userName, userSourceProfileName);
            }
        }
    }

    @Nonnull
    @Override
    public Collection<Role> getRoles(boolean useFailover) throws Exception {
        Collection<Role> roles = cachedRoles.get();

        // Same rule as getUsers: only the error sentinel triggers failover.
        UserSourceProfile failover = roles == ROLE_FETCH_ERROR && useFailover ? failover() : null;
        if (failover != null) {
            return failover.getRoles(true);
        }

        return Collections.unmodifiableCollection(roles);
    }

    private Collection<User> doGetUsers() {
        try {
            // Nulls are dropped and users sorted before caching, so both the returned list and
            // same-name lookups follow USER_SORT.
            return profile
                .getUsers()
                .stream()
                .filter(Objects::nonNull)
                .sorted(USER_SORT)
                .collect(Collectors.toList());
        } catch (Exception e) {
            // Repeated failures are throttled by logOncePerMinute; the sentinel return is what
            // callers act on.
            LogUtil.logOncePerMinute(log, Level.ERROR, Level.DEBUG, "Error fetching users.", e);

            return USER_FETCH_ERROR;
        }
    }

    private Collection<Role> doGetRoles() {
        try {
            return profile
                .getRoles()
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        } catch (Exception e) {
            LogUtil.logOncePerMinute(log, Level.ERROR, Level.DEBUG, "Error fetching roles.", e);

            return ROLE_FETCH_ERROR;
        }
    }
    
    /**
     * Orders users by "First Last" when both parts are non-blank, else by username, compared
     * case-insensitively. E.g. "ann Lee" sorts before a user with no last name and username "Bob",
     * since "ann lee" < "bob".
     */
    private static final Comparator<User> USER_SORT = new Comparator<User>() {
        @Override
        public int compare(User o1, User o2) {
            String n1 = name(o1);
            String n2 = name(o2);
            return TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(n1, n2);
        }

        private String name(User u) {
            if (u == null) {
                // Not reached from doGetUsers, which drops nulls before sorting.
                return "null";
            }

            String first = u.get(User.FirstName);
            String last = u.get(User.LastName);
            if (StringUtils.isNotBlank(first) && StringUtils.isNotBlank(last)) {
                return String.format("%s %s", u.get(User.FirstName), u.get(User.LastName));
            }

            return u.get(User.Username);
        }
    };

    /**
     * Completes once both caches finish invalidating; a failure in either completes the combined
     * future exceptionally.
     */
    CompletableFuture<Void> clearCache() {
        CompletableFuture<Collection<User>> cachedUsersCompletableFuture = cachedUsers.invalidate();
        CompletableFuture<Collection<Role>> cachedRolesCompletableFuture = cachedRoles.invalidate();
        return CompletableFuture.allOf(cachedUsersCompletableFuture, cachedRolesCompletableFuture);
    }

    /**
     * Invalidates the user cache only; the future completes when it has been refreshed.
     */
    public CompletableFuture<Collection<User>> invalidateUserCache() {
        return cachedUsers.invalidate();
    }

    @Override
    public String getName() {
        return profile.getName();
    }

    @Override
    public long getCacheValidationTimeout() {
        return profile.getCacheValidationTimeout();
    }

    @Override
    public String validatePassword(User user, String password) {
        return profile.validatePassword(user, password);
    }

    /**
     * Starts both caches; the wrapped source is not started here.
     */
    @Override
    public void startup(UserSourceManager manager) {
        cachedUsers.startup();
        cachedRoles.startup();
    }

    @Override
    public void shutdown() {
        cachedUsers.shutdown();
        cachedRoles.shutdown();
        profile.shutdown();
    }

    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        // Resolved once and reused on both the SOFT path and the error path.
        UserSourceProfile failover = failover();
        try {
            log.debugf("Attempting primary authentication challenge [%s]", challenge);

            AuthenticatedUser user = profile.authenticate(challenge);

            // In SOFT mode a rejected (null) login is retried on the failover, which applies its
            // own schedule and failover rules, and its answer is returned as is. If that call
            // throws, the catch below asks the failover a second time.
            if (user == null && failover != null && failoverMode == AuthenticatorFailoverMode.SOFT) {
                log.debug("Primary authentication failed, failoverMode is SOFT. Attempting failover authentication.");

                return failover.authenticate(challenge);
            } else if (user != null) {
                // Checked against the wall clock in epoch milliseconds; an inactive schedule
                // rejects the login with null and does not try the failover.
                if (scheduleRestricted) {
                    String schedule = user.getOrDefault(User.Schedule);
                    boolean scheduleActive = context.getScheduleManager()
                        .checkSchedule(schedule, clock.instant().toEpochMilli());

                    if (!scheduleActive) {
                        log.debugf("Authentication succeeded, but schedule \"%s\" is not active.", schedule);
                        return null;
                    }
                }

                log.debugf("Primary authentication succeeded. User=%s", user);
            }

            return user;
        } catch (PasswordExpiredException ex) {
            log.debug("Password is expired.");
            throw ex;
        } catch (Exception ex) {
            // Any other error tries the failover, whose answer replaces the error; if the failover
            // also throws, the earlier exception is the one rethrown.
            if (failover != null) {
                log.debug("Primary authentication failed with error. Attempting failover.", ex);

                try {

                    return failover.authenticate(challenge);
                } catch (Exception ex2) {
                    log.debug("Failover authentication failed with error.", ex2);
                }
            } else {
                log.debug("Primary authentication failed with error.", ex);
            }

            throw ex;
        }
    }

    @Override
    public Set<UserSourceEditCapability> getEditFlags() {
        return profile.getEditFlags();
    }

    /**
     * No cache is invalidated by these edits; the cached lists change only when the caches refresh
     * or are invalidated.
     */
    @Override
    public void addRole(Role role, UICallback ui) throws Exception {
        profile.addRole(role, ui);
    }

    @Override
    public void alterRole(Role role, UICallback ui) throws Exception {
        profile.alterRole(role, ui);
    }

    @Override
    public void removeRole(Role role, UICallback ui) throws Exception {
        profile.removeRole(role, ui);
    }

    @Override
    public void addUser(User user, UICallback ui) throws Exception {
        profile.addUser(user, ui);
    }

    @Override
    public void alterUser(User user, UICallback ui) throws Exception {
        profile.alterUser(user, ui);
    }

    @Override
    public void removeUser(User user, UICallback ui) throws Exception {
        profile.removeUser(user, ui);
    }

    @Override
    public void alterPassword(User user, String oldPassword, String newPassword) throws Exception {
        profile.alterPassword(user, oldPassword, newPassword);
    }
}
