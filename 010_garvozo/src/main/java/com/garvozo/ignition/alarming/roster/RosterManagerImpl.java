/*
 * Reads and edits named roster resources through a NamedResourceHandler backed by the gateway
 * configuration manager. setup registers the roster resource type, and startup and shutdown start
 * and stop the handler. getRoster turns a roster's stored entries into User objects by querying
 * each referenced user source profile once. The edit methods each build a complete new
 * RosterConfig and replace the stored one with modify(...).join(), which blocks until the change
 * completes. Most operations put the roster name under the MDC key "roster" while they run and
 * remove it afterwards.
 */
package com.garvozo.ignition.alarming.roster;

import com.garvozo.ignition.alarming.common.rosters.RosterModel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.MDC;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class RosterManagerImpl implements RosterManager {
    private final GatewayContext context;
    /**
     * Package-private and not final.
     */
    LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.RosterManager");
    private final NamedResourceHandler<RosterConfig> rosterHandler;

    public RosterManagerImpl(GatewayContext context) {
        this.context = context;
        rosterHandler = NamedResourceHandler.newBuilder(RosterConfig.META)
            .configurationManager(context.getConfigurationManager()).build();
    }

    public void setup() {
        context.getConfigurationManager().getResourceTypeMetaRegistry().register(RosterConfig.META);
    }

    public void startup() {
        rosterHandler.startup();
    }

    public void shutdown() {
        rosterHandler.shutdown();
    }

    @Override
    public List<String> getRosters() {
        return rosterHandler.getResources().stream()
            .map(DecodedResource::name)
            .collect(Collectors.toList());
    }

    /**
     * Resolves a roster's entries to users and leaves out entries that cannot be resolved. Entries
     * are grouped by profile name so each user source is queried only once. An entry with a null
     * profile, an id missing from its source, or a source whose lookup throws gets a shared
     * placeholder user, and every placeholder is removed at the end. Example: entries a@P1, b@P2
     * and c@P1 where the P2 lookup fails give a and c, and b is dropped.
     */
    @Override
    public List<User> getRoster(String name) {
        if(StringUtils.isBlank(name)) {
            log.warn("Attempt to retrieve roster for empty roster name");
            return Collections.emptyList();
        }
        // Set only after the blank-name check, so the early return above has no MDC entry to clean
        // up.
        MDC.put("roster", name);
        log.tracef("Getting roster for %s", name);
        Optional<DecodedResource<RosterConfig>> rosterOpt = rosterHandler.findResource(name);
        if(rosterOpt.isEmpty()) {
            log.warnf("Lookup for roster %s, but no roster exists with that name.", name);
            MDC.remove("roster");
            return Collections.emptyList();
        }
        DecodedResource<RosterConfig> roster = rosterOpt.get();
        List<RosterConfig.RosterEntry> entries = roster.config().getUsers();
        OperationAggregator<RosterConfig.RosterEntry, String, User> aggregator = new OperationAggregator<>();
        aggregator.put(entries, RosterConfig.RosterEntry::getProfile);
        // Single placeholder instance shared by every failed lookup, so the removal loop below can
        // strip them all with one value.
        BasicUser user = new BasicUser("", "", null, null);
        for(AggregationSet<RosterConfig.RosterEntry, String, User> set: aggregator) {
            String userSourceName = set.getKey();
            if(userSourceName == null) {
                set.setErrorResult(user);
            } else {
                try {
                    Collection<User> users = context.getUserSourceManager().getProfile(userSourceName).getUsers();
                    Map<Object, User> userMap = new HashMap<>();
                    for(User user1: users) {
                        // Keyed by user id so each entry in the group is matched without
                        // rescanning the source's user list.
                        userMap.put(user1.getId(), user1);
                    }
                    // Sized for the whole roster, which is an upper bound for any one group.
                    List<User> userList = new ArrayList<>(entries.size());
                    for(RosterConfig.RosterEntry entry: set.getValues()) {
                        User copy = userMap.get(entry.getUserId());
                        if(copy == null) {
                            copy = user;
                        }
                        userList.add(copy);
                    }
                    set.setResults(userList);
                } catch(Exception e) {
                    log.warnf("Unable to look up source users for roster %s, user source %s", name, userSourceName, e);
                    set.setErrorResult(user);
                }
            }
        }
        List<User> users = aggregator.getResults();
        // Repeats remove until contains is false, because each remove call takes out only one
        // occurrence of the placeholder.
        while(users.contains(user)) {
            users.remove(user);
        }
        MDC.remove("roster");
        return users;
    }

    /**
     * Returns null for a blank or unknown name. Otherwise it fills a model with the name, the
     * resource description and the users from getRoster, which looks the roster up a second time.
     */
    public @Nullable RosterModel getRosterModel(String name) {
        if(StringUtils.isBlank(name)) {
            log.warn("Attempt to retrieve roster for empty roster name");
            return null;
        }
        return rosterHandler.findResource(name)
            .map(resource -> {
                RosterModel rosterModel = new RosterModel();

                rosterModel.setName(name);
                rosterModel.setUsers(getRoster(name));
                rosterModel.setDescription(resource.description());

                return rosterModel;
            })
            .orElseGet(() -> {
                log.warnf("Lookup for roster %s, but no roster exists with that name.", name);

                return null;
            });
    }

    /**
     * Appends the given users as entries of the roster. An empty list only reports to ui, any null
     * element aborts before changes, and an unknown roster returns silently. Failures during the
     * update are logged, not reported to ui.
     */
    public void addUsers(@NonNull String rosterName, @NonNull List<User> users, @Nullable UICallback ui) {
        if(users.isEmpty()) {
            // Nothing to be done
            if(ui != null) {
                ui.info(BundleUtil.i18n(ui.getLocale(), "alarm.Roster.Manage.NoUsers", rosterName));
            }
            return;
        }
        if(users.stream().anyMatch(Objects::isNull)) {
            // Something's wrong, get out
            log.error(BundleUtil.i18n("alarm.Roster.Manage.NullUser", rosterName));
            if(ui != null) {
                ui.error(BundleUtil.i18n(ui.getLocale(), "alarm.Roster.Manage.NullUser", rosterName));
            }
            return;
        }
        Optional<DecodedResource<RosterConfig>> rosterOpt = rosterHandler.findResource(rosterName);
        if(rosterOpt.isEmpty()) {
            return;
        }
        DecodedResource<RosterConfig> rosterResource = rosterOpt.get();
        RosterConfig roster = rosterResource.config();
        MDC.put("roster", rosterName);
        try {
            ArrayList<String> usernames = new ArrayList<>();
            // Existing entries come first, then the new ones; distinct drops any entry equal to
            // one earlier in the stream, so adding a user already on the roster leaves one entry.
            var newRoster = new RosterConfig(
                Stream.concat(
                        roster.getUsers().stream(),
                        users.stream().map(user -> {
                            var uid = user.getId();
                            // A user with a null id throws here; the catch below logs it and
                            // nothing is modified.
                            var newEntry = new RosterConfig.RosterEntry(Objects.requireNonNull(uid), user.getProfileName());
                            // Filled as a side effect while toList consumes the stream, so it
                            // holds every requested username, including users already on the
                            // roster.
                            usernames.add(user.get(User.Username));
                            return newEntry;
                        })
                    )
                    .distinct()
                    .toList()
            );
            rosterHandler.modify(rosterResource.name(), newRoster).join();
            // Runs only after modify has completed without throwing.
            auditUpdate(rosterResource, usernames);
            if(ui != null) {
                ui.info(BundleUtil.i18n(ui.getLocale(), "alarm.Roster.Manage.Updated", rosterResource.name()));
            }
        } catch(Exception ex) {
            log.warnf("Error adding user to roster %s", rosterName, ex);
        } finally {
            MDC.remove("roster");
        }
    }

    /**
     * Writes a GatewayConfigUpdated record only when a gateway audit profile exists. The target
     * reads like "RosterConfig (typeId) - name", and the value like Users="alice, bob". Without a
     * current audit context it falls back to AuditContext.unknown(1).
     */
    private void auditUpdate (DecodedResource<RosterConfig> roster, List<String> users) {
        AuditManager auditManager = context.getAuditManager();
        AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        if(gatewayAuditProfile != null) {
            AuditContext auditContext = auditManager.getAuditContext().orElseGet(AuditContext.unknown(1));
            gatewayAuditProfile.audit(
                    auditContext
                    .toRecordBuilder()
                    .setAction(AuditAction.GatewayConfigUpdated.toString())
                    .setActionTarget(String.format("%s (%s) - %s", RosterConfig.class.getSimpleName(), RosterConfig.META.getResourceType().typeId(), roster.name()))
                    .setActionValue("Users=\"" + String.join(", ", users) + "\"")
                    .build()
            );
        }
    }

    /**
     * Rebuilds the roster without any entry that matches a given user on both id and profile name.
     * Example: removing user 7 from profile P1 keeps an entry for user 7 from profile P2.
     */
    public void removeUsers(@NonNull String rosterName, @NonNull List<User> users, @Nullable UICallback ui) {
        if(users.isEmpty()) {
            if(ui != null) {
                ui.info(BundleUtil.i18n(ui.getLocale(), "alarm.Roster.Manage.NoUsers", rosterName));
            }
            return;
        }
        Optional<DecodedResource<RosterConfig>> rosterOpt = rosterHandler.findResource(rosterName);
        if(rosterOpt.isEmpty()) {
            if(ui != null) {
                ui.error("Roster \"%s\" not found.", rosterName);
            }
            return;
        }
        DecodedResource<RosterConfig> roster = rosterOpt.get();
        MDC.put("roster", rosterName);
        try {
            ArrayList<RosterConfig.RosterEntry> newRosterEntries = new ArrayList<>();
            for(RosterConfig.RosterEntry entry: roster.config().getUsers()) {
                if(users.stream().noneMatch(user -> Objects.equals(user.getId(), entry.getUserId()) &&
                    StringUtils.equals(user.getProfileName(), entry.getProfile()))) {
                    newRosterEntries.add(entry);
                }
            }
            RosterConfig newRoster = new RosterConfig(newRosterEntries);
            rosterHandler.modify(roster.name(), newRoster).join();
        } catch(Exception ex) {
            log.warnf("Error removing user from roster %s", rosterName, ex);
        } finally {
            MDC.remove("roster");
        }
    }

    /**
     * Replaces the whole entry list with the given users, with duplicates removed. An unknown name
     * is only logged, and only PushException is caught.
     */
    public void editRoster(String name, List<User> users, UICallback ui) {

        rosterHandler
            .findResource(name)
            .ifPresentOrElse(
                resource -> {
                    try {
                        var rosterEntries = users.stream()
                            .map(user -> new RosterConfig.RosterEntry(user.getId(), user.getProfileName()))
                            .distinct()
                            .toList();

                        var updatedConfig = new RosterConfig(rosterEntries);

                        rosterHandler.modify(name, updatedConfig).join();
                    } catch(PushException e) {
                        log.error("Failed to update Roster '%s'".formatted(name), e);
                    }
                },
                () -> log.warn("Roster '%s' does not exist".formatted(name))
            );
    }

    public void createRoster(@NonNull String name, @Nullable String description) {
        createRoster(name, description, null);
    }

    /**
     * The name is stripped before checks and creation, but the MDC entry above uses the name as
     * passed. A blank name or an existing roster is reported to ui when given, otherwise logged.
     * The roster is created empty, with the description stored as its documentation. The same ui
     * is returned, so it is null when none was passed.
     */
    public @Nullable UICallback createRoster(@NonNull String name, @Nullable String description, @Nullable UICallback ui) {
        MDC.put("roster", name);
        try {
            name = name.strip();
            if(name.isBlank()) {
                String msg = BundleUtil.i18n("alarm.Roster.Manage.Create.Blank");
                if(ui != null) {
                    ui.error(msg);
                } else {
                    log.error(msg);
                }
                return ui;
            }

            log.tracef("Creating roster %s", name);
            if(rosterHandler.findResource(name).isPresent()) {
                String msg = BundleUtil.i18n("alarm.Roster.Manage.Create.Exists", name);
                if(ui != null) {
                    ui.error(msg);
                } else {
                    log.error(msg);
                }
                return ui;
            }
            try {
                rosterHandler
                    .create(name, new RosterConfig(), null, (res) -> res.setDocumentation(description))
                    .join();

                if(ui != null) {
                    ui.info(BundleUtil.i18n("alarm.Roster.Manage.Create.Success", name));
                } else {
                    log.info(BundleUtil.i18n("alarm.Roster.Manage.Create.Success", name));
                }
            } catch (Exception ex) {
                if(ui != null) {
                    ui.error(ex.getMessage());
                }
                log.error("Error creating roster", ex);
            }
            return ui;
        } finally {
            MDC.remove("roster");
        }
    }

    /**
     * Every name is checked before anything is deleted, so one unknown name aborts with no roster
     * removed. Deletes then run one at a time, so a failure partway leaves the earlier rosters
     * deleted.
     */
    public void deleteRosters(@Nullable List<String> names, @Nullable UICallback ui) {
        if(CollectionUtils.isEmpty(names)) {
            String msg = BundleUtil.i18n("alarm.Roster.Manage.Deleted.Empty");
            if(ui != null) {
                ui.error(msg);
            } else {
                log.error(msg);
            }
            return;
        }
        for(var name : names) {
            if(rosterHandler.findResource(name).isEmpty()) {
                if(ui != null) {
                    ui.error(BundleUtil.i18n("alarm.Roster.Manage.Deleted.NotFound", name));
                } else {
                    log.error(BundleUtil.i18n("alarm.Roster.Manage.Deleted.NotFound", name));
                }
                return;
            }
        }
        try {
            for(var name : names) {
                rosterHandler.delete(name).join();
            }
            // More than one name uses the plural message with the whole list; exactly one uses the
            // single message with that name.
            String msg = names.size() > 1
                ? BundleUtil.i18n("alarm.Roster.Manage.Deleted.Multiple", names)
                : BundleUtil.i18n("alarm.Roster.Manage.Deleted.Single", names.get(0));
            if(ui != null) {
                ui.info(msg);
            } else {
                log.info(msg);
            }
        } catch (Exception ex) {
            if(ui != null) {
                ui.error(ex.getMessage());
            }
            log.error("Error deleting rosters", ex);
        }
    }
}
