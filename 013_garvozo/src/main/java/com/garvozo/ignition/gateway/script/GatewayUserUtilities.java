/*
 * Implements the gateway side of the user scripting functions. User and role work is delegated to
 * a user source profile, and schedule and holiday work to the gateway's schedule manager. Methods
 * that look up a user source first pass its name through wrapProjectProfile, so a blank name falls
 * back to the default project's authentication profile. Write operations build a UIResponse,
 * record lookup failures and validation problems on it as errors or warnings, and return early on
 * them. Only after those checks do they hand the change and the same response to the profile or
 * manager. Read operations return collections, models or null directly rather than a response.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.role.BasicRole;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.builtin.AbstractUserUtilities;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.PyUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceMeta;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.CompositeScheduleModel;
import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleManager;
import com.garvozo.ignition.gateway.authentication.UserSourceWrapper;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.ScheduleRpcImpl;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The top-level implementations of the system.user module. Anything that touches users, the user source, or schedules
 * is here.
 */
public class GatewayUserUtilities extends AbstractUserUtilities {

    /**
     * Gateway services used on every call; user source profiles and the schedule manager are
     * fetched from it each time rather than held in fields.
     */
    private final GatewayContext context;

    public GatewayUserUtilities(GatewayContext context) {
        this.context = context;
    }

    @Override
    protected Collection<UserSourceMeta> getUserSourcesImpl() {
        // Lists every configured user profile resource sorted by name ignoring case, so "alpha"
        // comes before "Beta". Only each resource's name, description and configured type are
        // exposed.
        return context.getUserSourceManager().getUserProfileHandler().getResources()
            .stream()
            .sorted((a, b) -> a.name().compareToIgnoreCase(b.name()))
            .map(r -> new UserSourceMeta(r.name(), r.description(), r.config().type()))
            .collect(Collectors.toList());
    }

    @Override
    protected Collection<User> getUsersImpl(String userSource) throws Exception {
        // Lookup errors from getProfile propagate to the caller here, unlike the write methods,
        // which turn an IllegalArgumentException into an error response.
        UserSourceProfile profile = context.getUserSourceManager().getProfile(wrapProjectProfile(userSource));
        return profile.getUsers();
    }

    @Override
    @Nullable
    protected User getUserImpl(String userSource, String username) throws Exception {
        String wrappedUserSource = wrapProjectProfile(userSource);
        // Resolves the profile through the gateway singleton rather than the stored context. The
        // wrapped name is passed again to getUser as the source name, and an empty result becomes
        // null.
        UserSourceWrapper profile = IgnitionGateway.get().getUserSourceManager().getProfile(wrappedUserSource);
        Optional<User> optionalUser = profile.getUser(username, wrappedUserSource, true);
        return optionalUser.orElse(null);
    }

    @Override
    protected User getNewUserImpl(String userSource, String username) {
        // Builds a user in memory only; nothing reaches the user source until it is passed to
        // addUser. The source name is stored as given, and the blank-name fallback is applied
        // later by addUserImpl.
        BasicUser user = new BasicUser(userSource, null, Collections.emptyList());
        user.set(User.Username, username);
        return new PyUser(user);
    }

    @Override
    protected UIResponse addUserImpl(String userSource, User user) throws Exception {
        UIResponse ui = new UIResponse(Locale.getDefault());

        UserSourceProfile profile;

        try {
            profile = context.getUserSourceManager().getProfile(wrapProjectProfile(userSource));
        } catch (IllegalArgumentException iae) {
            ui.error(iae.getMessage());
            return ui;
        }

        // The profile lookup runs before this check, so a bad source name is reported even when
        // the user is also null.
        if (user == null) {
            ui.error("User cannot be null");
            return ui;
        }

        // a blank profile name on the user resolves to the project's default user source
        user.setProfileName(wrapProjectProfile(user.getProfileName()));

        // The same response object is handed to addUser, so the profile's own messages end up
        // alongside any recorded here.
        ui.attempt(() -> profile.addUser(user, ui));
        return ui;
    }

    @Override
    protected UIResponse editUserImpl(String userSource, User user) throws Exception {
        UIResponse ui = new UIResponse(Locale.getDefault());

        UserSourceProfile profile;

        try {
            profile = context.getUserSourceManager().getProfile(wrapProjectProfile(userSource));
        } catch (IllegalArgumentException iae) {
            ui.error(iae.getMessage());
            return ui;
        }

        if (user == null) {
            ui.error("User cannot be null");
            return ui;
        }

        // Unlike addUserImpl, the user's own profile name is passed through unchanged.
        ui.attempt(() -> profile.alterUser(user, ui));
        return ui;
    }

    @Override
    protected UIResponse removeUserImpl(String userSource, String username) throws Exception {
        UIResponse ui = new UIResponse(Locale.getDefault());

        // Wrapping here makes the error messages below name the resolved source rather than the
        // blank input. getUserImpl wraps again, which leaves a non-blank name as it is.
        userSource = wrapProjectProfile(userSource);

        UserSourceProfile profile;

        try {
            profile = context.getUserSourceManager().getProfile(userSource);
        } catch (IllegalArgumentException iae) {
            ui.error(iae.getMessage());
            return ui;
        }

        // The user must already exist: a missing user yields an error response and removeUser is
        // never called.
        User user = getUserImpl(userSource, username);

        if (user == null) {
            ui.error("User %s not found in user source %s", username, userSource);
            return ui;
        }

        ui.attempt(() -> profile.removeUser(user, ui));
        return ui;
    }

    @Override
    protected UIResponse addRoleImpl(String userSource, String roleName) throws Exception {
        UIResponse ui = new UIResponse(Locale.getDefault());

        userSource = wrapProjectProfile(userSource);

        UserSourceProfile profile;

        try {
            profile = context.getUserSourceManager().getProfile(userSource);
        } catch (IllegalArgumentException iae) {
            ui.error(iae.getMessage());
            return ui;
        }

        // isNotEmpty rejects only null and empty names, so a whitespace-only name passes.
        // Duplicates are found ignoring case: with an existing role "Operators", adding
        // "operators" only warns and adds nothing.
        if (StringUtils.isNotEmpty(roleName)) {
            if (profile.getRoles().stream().anyMatch(r -> r.getName().equalsIgnoreCase(roleName))) {
                ui.warn("User source %s already contains role %s", userSource, roleName);
            } else {
                // The new role takes the resolved profile's own name as its source, not the
                // caller's raw input.
                BasicRole role = new BasicRole(profile.getName(), null);
                role.setName(roleName);
                ui.attempt(() -> profile.addRole(role, ui));
            }
        } else {
            ui.warn("Role name cannot be blank");
        }

        return ui;
    }

    @Override
    protected UIResponse editRoleImpl(String userSource, String oldName, String newName) throws Exception {
        UIResponse ui = new UIResponse(Locale.getDefault());

        userSource = wrapProjectProfile(userSource);

        UserSourceProfile profile;

        try {
            profile = context.getUserSourceManager().getProfile(userSource);
        } catch (IllegalArgumentException iae) {
            ui.error(iae.getMessage());
            return ui;
        }

        if (StringUtils.isNotEmpty(newName)) {
            BasicRole renamedRole;
            try {
                // Picks the first role whose name matches oldName ignoring case. A null oldName
                // matches nothing and produces the not-found warning.
                Optional<Role> optRole = profile.getRoles().stream()
                    .filter(r -> r.getName().equalsIgnoreCase(oldName))
                    .findFirst();
                if (optRole.isEmpty()) {
                    ui.warn("Role %s not found in user source %s", oldName, userSource);
                    return ui;
                }
                // The rename is applied to a copy of the matched role, and that copy is what
                // alterRole receives.
                renamedRole = BasicRole.copy(optRole.get());
                renamedRole.setName(newName);
            } catch (Exception ex) {
                ui.error(ex.getMessage());
                return ui;
            }
            ui.attempt(() -> profile.alterRole(renamedRole, ui));
        } else {
            ui.warn("New role name cannot be blank");
        }

        return ui;
    }

    @Override
    protected UIResponse removeRoleImpl(String userSource, String roleName) throws Exception {
        UIResponse ui = new UIResponse(Locale.getDefault());

        UserSourceProfile profile;

        try {
            profile = context.getUserSourceManager().getProfile(wrapProjectProfile(userSource));
        } catch (IllegalArgumentException iae) {
            ui.error(iae.getMessage());
            return ui;
        }

        if (StringUtils.isNotEmpty(roleName)) {

            Optional<Role> roleToDelete;
            try {
                // Matches ignoring case and takes the first hit, so a request for "admin" removes
                // a role stored as "Admin".
                roleToDelete = profile.getRoles().stream()
                    .filter(r -> r.getName().equalsIgnoreCase(roleName))
                    .findFirst();
                if (roleToDelete.isEmpty()) {
                    ui.warn("Role %s not found in user source %s", roleName, userSource);
                    return ui;
                }
            } catch (Exception ex) {
                ui.error(ex.getMessage());
                return ui;
            }
            // roleToDelete is known to be present here because the empty case returned above.
            ui.attempt(() -> profile.removeRole(roleToDelete.get(), ui));
        } else {
            ui.warn("Role name cannot be blank");
        }

        return ui;
    }

    @Override
    protected Collection<String> getRolesImpl(String userSource) throws Exception {
        UserSourceProfile profile = context.getUserSourceManager().getProfile(wrapProjectProfile(userSource));
        // Lookup errors propagate. Names come back in the profile's order as an unmodifiable list.
        return profile.getRoles()
            .stream()
            .map(Role::getName)
            .toList();
    }

    @Override
    @Nullable
    protected AbstractScheduleModel getScheduleImpl(String scheduleName) {
        return context.getScheduleManager().getScheduleModel(scheduleName);
    }

    @Override
    protected Collection<AbstractScheduleModel> getSchedulesImpl() {
        ScheduleManager mgr = context.getScheduleManager();
        // Each schedule name is turned into its model through the same manager, giving one entry
        // per name returned by getSchedules.
        return mgr.getSchedules().stream()
            .map(mgr::getScheduleModel)
            .collect(Collectors.toList());
    }

    @Override
    protected Collection<String> getScheduleNamesImpl() {
        return context.getScheduleManager().getSchedules();
    }

    @Override
    protected UIResponse removeScheduleImpl(String schedule) {
        // UIResponse.wrap creates the response and passes it into the manager call, which records
        // the outcome on it.
        return UIResponse.wrap(Locale.getDefault(), ui ->
            context.getScheduleManager().removeSchedule(schedule, ui));
    }

    @Override
    protected UIResponse editScheduleImpl(String scheduleName, AbstractScheduleModel schedule) {
        return UIResponse.wrap(Locale.getDefault(), ui ->
            context.getScheduleManager().editSchedule(scheduleName, schedule, ui));
    }

    @Override
    protected UIResponse addScheduleImpl(AbstractScheduleModel schedule) {
        return UIResponse.wrap(Locale.getDefault(), ui ->
            context.getScheduleManager().addSchedule(schedule, ui));
    }

    @Override
    protected UIResponse addCompositeScheduleImpl(String name, String scheduleOne, String scheduleTwo, String description) throws Exception {

        // isBlank rejects null, empty and whitespace-only names, so "  " is reported before any
        // schedule lookup.
        if (StringUtils.isBlank(scheduleOne) || StringUtils.isBlank(scheduleTwo)) {
            UIResponse ui = new UIResponse(Locale.getDefault());
            ui.error("Neither component schedule name may be blank or null.");
            return ui;
        }

        // Both components must already exist. The first missing one is reported, and the composite
        // is not built.
        AbstractScheduleModel scheduleModelOne = getScheduleImpl(scheduleOne);
        if (scheduleModelOne == null) {
            UIResponse uiResponse = new UIResponse(Locale.getDefault());
            uiResponse.error(String.format("Schedule '%s' does not exist", scheduleOne));
            return uiResponse;
        }

        AbstractScheduleModel scheduleModelTwo = getScheduleImpl(scheduleTwo);
        if (scheduleModelTwo == null) {
            UIResponse uiResponse = new UIResponse(Locale.getDefault());
            uiResponse.error(String.format("Schedule '%s' does not exist", scheduleTwo));
            return uiResponse;
        }

        // The composite holds the two resolved models in argument order. A null name or
        // description is stored as an empty string.
        List<AbstractScheduleModel> scheduleList = Arrays.asList(scheduleModelOne, scheduleModelTwo);
        CompositeScheduleModel composite = new CompositeScheduleModel(scheduleList);
        composite.setName(StringUtils.defaultString(name));
        composite.setDescription(StringUtils.defaultString(description));

        // The composite is saved through the same addSchedule path as any other schedule.
        return UIResponse.wrap(Locale.getDefault(), ui1 -> context.getScheduleManager().addSchedule(composite, ui1));
    }

    @Override
    protected HolidayModel getHolidayImpl(String holidayName) {
        return context.getScheduleManager().getHoliday(holidayName);
    }

    @Override
    protected Collection<String> getHolidayNamesImpl() {
        // Names are read from the holiday models themselves, in the order the manager returns
        // them.
        return context.getScheduleManager().getHolidays().stream()
            .map(HolidayModel::getName)
            .collect(Collectors.toList());
    }

    @Override
    protected @NonNull Collection<HolidayModel> getHolidaysImpl() {
        return context.getScheduleManager().getHolidays();
    }

    @Override
    protected UIResponse removeHolidayImpl(String holidayName) {
        return UIResponse.wrap(Locale.getDefault(), ui ->
            context.getScheduleManager().removeHoliday(holidayName, ui));
    }

    @Override
    protected UIResponse editHolidayImpl(String holidayName, HolidayModel holiday) {
        return UIResponse.wrap(Locale.getDefault(), ui ->
            context.getScheduleManager().editHoliday(holidayName, holiday, ui));
    }

    @Override
    protected UIResponse addHolidayImpl(HolidayModel holiday) {
        return UIResponse.wrap(Locale.getDefault(), ui ->
            context.getScheduleManager().addHoliday(holiday, ui));
    }

    @Override
    protected boolean isUserScheduledImpl(User user, long date) {
        // The scheduling decision for one user at one timestamp is delegated to ScheduleRpcImpl
        // with this gateway context.
        return ScheduleRpcImpl.isScheduled(context, user, date);
    }

    @Override
    protected Collection<User> getScheduledUsersImpl(String userSource, long date) throws Exception {
        userSource = wrapProjectProfile(userSource);
        UserSourceProfile profile = context.getUserSourceManager().getProfile(userSource);
        // A null profile is turned into an IllegalArgumentException that names the resolved
        // source.
        if (profile == null) {
            throw new IllegalArgumentException(String.format("User source %s not found.", userSource));
        }

        // Every user in the source is tested against the same date, and only those for which
        // isUserScheduledImpl returns true are kept.
        return profile.getUsers().stream()
            .filter(u -> isUserScheduledImpl(u, date))
            .collect(Collectors.toList());
    }

    /**
     * Resolves a blank source name to the auth profile name of the default script project, passing
     * null to getProjectProps when there is no default project. A non-blank name is returned
     * unchanged. A missing project collection yields an empty string instead of an exception.
     */
    private String wrapProjectProfile(String userProfile) {
        if (StringUtils.isBlank(userProfile)) {
            try {
                userProfile = context.getProjectManager().getProjectProps(ScriptContext.getDefaultProject()
                    .orElse(null)).getAuthProfileName();
            } catch (ResourceCollectionNotFoundException e) {
                return "";
            }
        }

        return userProfile;
    }

}
