/*
 * Serves schedule RPC calls against the gateway's schedule manager and decides whether a user is
 * on schedule at a given time. Lookups and scheduling checks are open to any client, while changes
 * need "user" permission and go through UIResponse.wrap. Composite creation checks both component
 * names, resolves each through getScheduleModel, and adds the pair as one new schedule. The static
 * isScheduled is shared by isUserScheduled and getScheduledUsers: a user's schedule adjustments
 * are consulted before the named schedule, and the first matching adjustment decides.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.rpc.ScheduleRpc;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.CompositeScheduleModel;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This is the local/gateway implementation of {@link ScheduleRpc}
 */
public class ScheduleRpcImpl implements ScheduleRpc {

    private final GatewayContext context;

    /**
     * Instantiates a new Schedule rpc impl.
     *
     * @param context the context
     */
    public ScheduleRpcImpl(GatewayContext context) {
        this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<String> getScheduleNames() {
        return context.getScheduleManager().getSchedules();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public @Nullable AbstractScheduleModel getScheduleModel(String scheduleName) {
        // The manager signals an unknown name with IllegalArgumentException; turning it into null
        // lets addCompositeSchedule test for absence.
        try {
            return context.getScheduleManager().getScheduleModel(scheduleName);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<AbstractScheduleModel> getScheduleModels() {
        var mgr = context.getScheduleManager();
        // Calls the manager's getScheduleModel for each name, so the list has one model per name
        // in getSchedules order.
        return mgr.getSchedules().stream()
            .map(mgr::getScheduleModel)
            .toList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse addSchedule(Locale locale, AbstractScheduleModel model) {
        return UIResponse.wrap(locale, ui -> context.getScheduleManager().addSchedule(model, ui));
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse addCompositeSchedule(Locale locale, String name, String scheduleOne, String scheduleTwo, String description) {
        // isBlank is true for null, empty and whitespace-only names, so "  " is rejected here
        // before any lookup.
        if (StringUtils.isBlank(scheduleOne) || StringUtils.isBlank(scheduleTwo)) {
            // These early errors use the JVM default locale, not the caller's, and return without
            // reaching the manager.
            var uiResponse = new UIResponse(Locale.getDefault());
            uiResponse.error("Neither component schedule name may be blank or null.");
            return uiResponse;
        }

        var scheduleModelOne = getScheduleModel(scheduleOne);
        if (scheduleModelOne == null) {
            var uiResponse = new UIResponse(Locale.getDefault());
            uiResponse.error(String.format("Schedule '%s' does not exist", scheduleOne));
            return uiResponse;
        }

        var scheduleModelTwo = getScheduleModel(scheduleTwo);
        if (scheduleModelTwo == null) {
            var uiResponse = new UIResponse(Locale.getDefault());
            uiResponse.error(String.format("Schedule '%s' does not exist", scheduleTwo));
            return uiResponse;
        }


        // scheduleOne becomes the first component and scheduleTwo the second.
        List<AbstractScheduleModel> scheduleList = Arrays.asList(scheduleModelOne, scheduleModelTwo);
        CompositeScheduleModel composite = new CompositeScheduleModel(scheduleList);
        // A null name becomes an empty string.
        composite.setName(StringUtils.defaultString(name));
        // Description is set only when it has non-whitespace text; otherwise the composite keeps
        // its own default.
        if (StringUtils.isNotBlank(description)) {
            composite.setDescription(description);
        }

        return UIResponse.wrap(locale, ui -> context.getScheduleManager().addSchedule(composite, ui));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse editSchedule(Locale locale, String originalName, AbstractScheduleModel model) {
        return UIResponse.wrap(locale, ui -> context.getScheduleManager().editSchedule(originalName, model, ui));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse removeSchedules(Locale locale, List<String> schedules) {
        return UIResponse.wrap(locale, ui -> {
            // An empty list removes nothing but still returns a response.
            for (String name : schedules) {
                context.getScheduleManager().removeSchedule(name, ui);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse removeSchedule(Locale locale, String schedule) {
        return UIResponse.wrap(locale, ui -> context.getScheduleManager().removeSchedule(schedule, ui));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public boolean isUserScheduled(
        User user,
        long date
    ) {
        return isScheduled(context, user, date);
    }

    /**
     * Returns a boxed Boolean; a null user counts as not scheduled.
     */
    public static Boolean isScheduled(
        @NonNull GatewayContext context,
        User user,
        long date) {
        if (user == null) {
            return false;
        }

        // check for adjustments
        List<ScheduleAdjustment> adjustments = user.getScheduleAdjustments();
        if (adjustments != null) {

            // The first adjustment containing the date wins: with A covering 9:00 to 17:00 as
            // unavailable and B covering 12:00 to 13:00 as available, a date at 12:30 matches A
            // first and yields false, and B is never checked.
            for (ScheduleAdjustment adjustment : adjustments) {
                if (adjustment.contains(date)) {
                    return adjustment.isAvailable();
                }
            }
        }

        // check for schedule
        String schedule = user.getOrDefault(User.Schedule);
        return context.getScheduleManager().checkSchedule(schedule, date);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<User> getScheduledUsers(
        String userSource,
        long date
    ) throws Exception {
        Collection<User> users;
        try {
            // Any failure looking up the profile or listing its users is rethrown as a
            // GatewayFunctionException carrying status 202 and the exception's text.
            UserSourceProfile profile = context.getUserSourceManager().getProfile(userSource);
            users = profile.getUsers();
        } catch (Exception ex) {
            throw new GatewayFunctionException(HttpServletResponse.SC_ACCEPTED, ex.toString());
        }

        // Keeps only users that isScheduled accepts for the same date, in the order the profile
        // returned them.
        return users.stream()
            .filter(u -> isScheduled(context, u, date))
            .toList();
    }
}
