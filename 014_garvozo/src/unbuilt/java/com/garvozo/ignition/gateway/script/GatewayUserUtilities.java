/*
 * Implements the gateway side of the script hooks for users, roles, schedules and holidays. User
 * and role changes look up a user source profile through the context's user source manager and run
 * the change inside UIResponse.attempt. In a finally block they then call notifyUserAltered for
 * that profile and call get() on its result. Schedule and holiday calls go to the context's
 * schedule manager, and each change is wrapped in UIResponse.wrap. The change methods report a
 * profile lookup failure as an error on the response, while the read methods let it propagate to
 * the caller.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.script.builtin.AbstractUserUtilities;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.PyUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.CompositeScheduleModel;
import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.functions.Users;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.python.google.common.base.Objects;

public class GatewayUserUtilities extends AbstractUserUtilities {

    /**
     * Source of both the user source manager and the schedule manager; it is set once by the
     * constructor and read by every method.
     */
    private GatewayContext context;

    public GatewayUserUtilities(GatewayContext context) {
        this.context = context;
    }

    @Override
    protected Collection<User> getUsersImpl(String userSource) throws Exception {
        UserSourceProfile profile = context.getUserSourceManager().getProfile(userSource);
        return profile.getUsers();
    }

    @Override
    protected @Nullable User getUserImpl(String userSource, String username) throws Exception {
        UserSourceProfile profile = context.getUserSourceManager().getProfile(userSource);

        Collection<User> users = profile.getUsers();

        for (User u : users) {
            if (Objects.equal(username, u.get(User.Username))) {
                return u;
            }
        }
        return null;
    }

    /**
     * Builds an unsaved user for the given source with id -1L, an empty string list and the given
     * username, wrapped in a PyUser. Nothing is written to the profile here.
     */
    protected User getNewUserImpl(String userSource, String username) {
        BasicUser user = new BasicUser(userSource, -1L, Collections.<String>emptyList());
        user.set(User.Username, username);
        return new PyUser(user);
    }

    @Override
    protected UIResponse addUserImpl(String userSource, User user) throws Exception {
        UIResponse ui = new UIResponse(Locale.getDefault());
        UserSourceProfile profile;

        try {
            profile = context.getUserSourceManager().getProfile(userSource);
        } catch (IllegalArgumentException iae) {
            ui.error(iae.getMessage());
            return ui;
        }


        // This check runs after the profile lookup, so a bad source name is reported ahead of a
        // null user.
        if (user == null) {
            ui.error("User cannot be null");
            return ui;
        }

        try {
            ui.attempt(() -> profile.addUser(user, ui));
        } finally {
            context.getUserSourceManager().notifyUserAltered(profile.getProfileId()).get();
        }

        return ui;
    }

    @Override
    protected UIResponse editUserImpl(String userSource, User user) throws Exception {
        UIResponse ui = new UIResponse(Locale.getDefault());
        UserSourceProfile profile;

        try {
            profile = context.getUserSourceManager().getProfile(userSource);
        } catch (IllegalArgumentException iae) {
            ui.error(iae.getMessage());
            return ui;
        }


        if (user == null) {
            ui.error("User cannot be null");
            return ui;
        }

        try {
            ui.attempt(() -> profile.alterUser(user, ui));
        } finally {
            context.getUserSourceManager().notifyUserAltered(profile.getProfileId()).get();
        }

        return ui;
    }

    @Override
    protected UIResponse removeUserImpl(String userSource, String username) throws Exception {
        UIResponse ui = new UIResponse(Locale.getDefault());
        UserSourceProfile profile;
        try {
            profile = context.getUserSourceManager().getProfile(userSource);
        } catch (IllegalArgumentException iae) {
            ui.error(iae.getMessage());
            return ui;
        }

        // Needs the stored User object rather than the name, so it does a second profile lookup
        // and scan through getUserImpl. An unknown name returns an error without sending a
        // notification.
        User user = getUserImpl(userSource, username);

        if (user == null) {
            ui.error("User %s not found in user source %s", username, userSource);
            return ui;
        }

        try {
            ui.attempt(() -> profile.removeUser(user, ui));
        } finally {
            context.getUserSourceManager().notifyUserAltered(profile.getProfileId()).get();
        }

        return ui;
    }

    @Override
    protected UIResponse addRoleImpl(String userSource, String role) throws Exception {
        UIResponse ui = new UIResponse(Locale.getDefault());
        UserSourceProfile profile;

        try {
            profile = context.getUserSourceManager().getProfile(userSource);
        } catch (IllegalArgumentException iae) {
            ui.error(iae.getMessage());
            return ui;
        }

        // isNotEmpty lets a whitespace-only name such as " " through; only null or "" gets the
        // blank warning. Both rejection paths are warnings rather than errors, and neither sends a
        // notification.
        if (StringUtils.isNotEmpty(role)) {
            // A duplicate role ends in a warning, and addRole is never called for it.
            if (profile.getRoles().contains(role)) {
                ui.warn("User source %s already contains role %s", userSource, role);
            } else {
                try {
                    ui.attempt(() -> profile.addRole(role, ui));
                } finally {
                    context.getUserSourceManager().notifyUserAltered(profile.getProfileId()).get();
                }
            }
        } else {
            ui.warn("Role name cannot be blank");
        }

        return ui;
    }

    @Override
    protected UIResponse editRoleImpl(String userSource, String oldName, String newName) throws Exception {
        UIResponse ui = new UIResponse(Locale.getDefault());
        UserSourceProfile profile;

        try {
            profile = context.getUserSourceManager().getProfile(userSource);
        } catch (IllegalArgumentException iae) {
            ui.error(iae.getMessage());
            return ui;
        }

        // The existence of oldName is checked first, so an unknown oldName with a blank newName
        // yields the "not found" warning, not the blank one.
        if (profile.getRoles().contains(oldName)) {
            if (StringUtils.isNotEmpty(newName)) {
                try {
                    ui.attempt(() -> profile.renameRole(oldName, newName, ui));
                } finally {
                    context.getUserSourceManager().notifyUserAltered(profile.getProfileId()).get();
                }
            } else {
                ui.warn("New role name cannot be blank");
            }
        } else {
            ui.warn("Role %s not found in user source %s", oldName, userSource);
        }

        return ui;
    }

    @Override
    protected UIResponse removeRoleImpl(String userSource, String role) throws Exception {
        UIResponse ui = new UIResponse(Locale.getDefault());
        UserSourceProfile profile;

        try {
            profile = context.getUserSourceManager().getProfile(userSource);
        } catch (IllegalArgumentException iae) {
            ui.error(iae.getMessage());
            return ui;
        }

        // Unlike addRoleImpl, this does not check whether the role exists; that is left to
        // profile.removeRole, which reports through ui.
        if (StringUtils.isNotEmpty(role)) {
            try {
                ui.attempt(() -> profile.removeRole(role, ui));
            } finally {
                context.getUserSourceManager().notifyUserAltered(profile.getProfileId()).get();
            }
        } else {
            ui.warn("Role name cannot be blank");
        }

        return ui;
    }

    @Override
    protected Collection<String> getRolesImpl(String userSource) throws Exception {
        UserSourceProfile profile = context.getUserSourceManager().getProfile(userSource);
        return profile.getRoles();
    }

    @Override
    protected @Nullable AbstractScheduleModel getScheduleImpl(String scheduleName) {
        return context.getScheduleManager().getScheduleModel(scheduleName);
    }

    @Override
    protected Collection<AbstractScheduleModel> getSchedulesImpl() {
        ScheduleManager mgr = context.getScheduleManager();
        // Turns each schedule name from getSchedules into its model through getScheduleModel,
        // keeping the manager's order.
        return mgr.getSchedules().stream().map(mgr::getScheduleModel).collect(Collectors.toList());
    }

    @Override
    protected Collection<String> getScheduleNamesImpl() {
        return context.getScheduleManager().getSchedules();
    }

    @Override
    protected UIResponse removeScheduleImpl(String schedule) {
        // wrap supplies a fresh response to the lambda, so the schedule manager writes its
        // messages straight into the returned response.
        return UIResponse.wrap(Locale.getDefault(), ui -> context.getScheduleManager().removeSchedule(schedule, ui));
    }

    @Override
    protected UIResponse editScheduleImpl(String scheduleName, AbstractScheduleModel schedule) {
        return UIResponse.wrap(Locale.getDefault(), ui -> context.getScheduleManager().editSchedule(scheduleName, schedule, ui));
    }

    @Override
    protected UIResponse addScheduleImpl(AbstractScheduleModel schedule) {
        return UIResponse.wrap(Locale.getDefault(), ui -> context.getScheduleManager().addSchedule(schedule, ui));
    }

    @Override
    protected UIResponse addCompositeScheduleImpl(String name, String scheduleOne, String scheduleTwo, String description) throws Exception {
        //Sanity Checks
        UIResponse uiResponse;

        // isBlank rejects null, "" and whitespace alike, so scheduleOne = "  " fails here before
        // any lookup.
        if(StringUtils.isBlank(scheduleOne) || StringUtils.isBlank(scheduleTwo)){
            uiResponse = new UIResponse(Locale.getDefault());
            uiResponse.error("Neither component schedule name may be blank or null.");
            return uiResponse;
        } else {
            // Each component must resolve to an existing model. For example, with scheduleOne "A"
            // present and scheduleTwo "B" missing, the response carries "Schedule 'B' does not
            // exist" and nothing is added.
            AbstractScheduleModel scheduleModelOne = getScheduleImpl(scheduleOne);
            if(scheduleModelOne == null){
                uiResponse = new UIResponse(Locale.getDefault());
                uiResponse.error(String.format("Schedule '%s' does not exist", scheduleOne));
                return uiResponse;
            }

            AbstractScheduleModel scheduleModelTwo = getScheduleImpl(scheduleTwo);
            if(scheduleModelTwo == null){
                uiResponse = new UIResponse(Locale.getDefault());
                uiResponse.error(String.format("Schedule '%s' does not exist", scheduleTwo));
                return uiResponse;
            }

            // scheduleOne stays first in the composite's list, and the same name may be given
            // twice.
            List<AbstractScheduleModel> scheduleList = Arrays.asList(scheduleModelOne, scheduleModelTwo);

            CompositeScheduleModel composite = new CompositeScheduleModel(scheduleList);
            // defaultString turns a null name or description into "". Whether an empty name is
            // accepted is left to addSchedule.
            composite.setName(StringUtils.defaultString(name));
            composite.setDescription(StringUtils.defaultString(description));

            return UIResponse.wrap(Locale.getDefault(), ui1 -> context.getScheduleManager().addSchedule(composite, ui1));
        }
    }

    @Override
    protected HolidayModel getHolidayImpl(String holidayName) {
        return context.getScheduleManager().getHoliday(holidayName);
    }

    @Override
    protected Collection<String> getHolidayNamesImpl() {
        // Gives the holiday names in the order that getHolidays returns the models.
        return context.getScheduleManager().getHolidays().stream().map(HolidayModel::getName).collect(Collectors.toList());
    }

    @Override
    protected @Nonnull Collection<HolidayModel> getHolidaysImpl() {
        return context.getScheduleManager().getHolidays();
    }

    @Override
    protected UIResponse removeHolidayImpl(String holidayName) {
        return UIResponse.wrap(Locale.getDefault(), ui -> context.getScheduleManager().removeHoliday(holidayName, ui));
    }

    @Override
    protected UIResponse editHolidayImpl(String holidayName, HolidayModel holiday) {
        return UIResponse.wrap(Locale.getDefault(), ui -> context.getScheduleManager().editHoliday(holidayName, holiday, ui));
    }

    @Override
    protected UIResponse addHolidayImpl(HolidayModel holiday) {
        return UIResponse.wrap(Locale.getDefault(), ui -> context.getScheduleManager().addHoliday(holiday, ui));
    }

    @Override
    protected Boolean isUserScheduledImpl(User user, long date) {
        return Users.isScheduled(context, user, date);
    }

    @Override
    protected Collection<User> getScheduledUsersImpl(String userSource, long date) throws Exception {
        UserSourceProfile profile = context.getUserSourceManager().getProfile(userSource);

        // A null profile is turned into an IllegalArgumentException naming the source.
        if (profile == null) {
            throw new IllegalArgumentException(String.format("User source %s not found.", userSource));
        }

        // Keeps only the users for which Users.isScheduled is true at the given date. For example,
        // with three users of whom one is on schedule, the list has one entry.
        return profile.getUsers().stream().filter(u -> isUserScheduledImpl(u, date)).collect(Collectors.toList());
    }
}
