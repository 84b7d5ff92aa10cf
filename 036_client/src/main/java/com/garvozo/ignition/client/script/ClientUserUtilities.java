/*
 * Client-side user, role, schedule and holiday operations for scripts. Nearly every method looks
 * up the current GatewayInterface from the GatewayConnectionManager singleton on each call,
 * invokes a named "Users.*" gateway function and casts the reply to its declared type. The
 * exceptions are user sources, read through the shared users RPC instance; new users, built
 * locally; and holiday add and edit, which always throw. Calls that change data also pass the
 * client's default locale and return the gateway's UIResponse. No state is kept between calls, so
 * the methods can be called in any order.
 */
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.script.builtin.AbstractUserUtilities;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.PyUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceMeta;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.HolidayModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ClientUserUtilities extends AbstractUserUtilities
{

    /**
     * Unlike the other methods here, user sources come from the shared users RPC instance rather
     * than from a named gateway function.
     */
    protected Collection<UserSourceMeta> getUserSourcesImpl() throws Exception
    {
        return PlatformRpcInstances.USERS_RPC.getUserSources();
    }

    protected Collection<User> getUsersImpl(final String userSource) throws Exception
    {
        // The interface is fetched again on every call, so a changed gateway connection is picked
        // up without any reset.
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // The cast only checks that the reply is a Collection; element types are not checked until
        // the elements are used.
        return (Collection<User>) gi.invoke("Users.getUsers", userSource);
    }

    protected User getUserImpl(final String userSource, final String username) throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // Casting a null reply is allowed, so a missing user reaches the caller as null.
        return (User) gi.invoke("Users.getUser", userSource, username);
    }

    protected User getNewUserImpl(final String userSource, final String username) throws Exception
    {
        // Built locally without a gateway call; a null id marks a user the gateway has not yet
        // stored, and the role list starts empty.
        BasicUser user = new BasicUser(userSource, null, Collections.emptyList());
        // Only the username is set; every other field keeps the BasicUser default.
        user.set(User.Username, username);
        // The caller gets a PyUser wrapping the BasicUser, not the BasicUser itself.
        return new PyUser(user);
    }

    protected UIResponse addUserImpl(final String userSource, final User user) throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // Failures inside invoke propagate to the caller as exceptions; validation problems come
        // back inside the returned UIResponse.
        return (UIResponse) gi.invoke("Users.addUser", userSource, Locale.getDefault(), user);
    }

    protected UIResponse editUserImpl(final String userSource, final User user) throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // Editing maps to the gateway function "Users.alterUser", and the whole user object is
        // sent.
        return (UIResponse) gi.invoke("Users.alterUser", userSource, Locale.getDefault(), user);
    }

    protected UIResponse removeUserImpl(final String userSource, final String username) throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        return (UIResponse) gi.invoke("Users.removeUser", userSource, Locale.getDefault(), username);
    }

    protected UIResponse addRoleImpl(final String userSource, final String role) throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        return (UIResponse) gi.invoke("Users.addRole", userSource, Locale.getDefault(), role);
    }

    protected UIResponse editRoleImpl(String userSource, String oldName, String newName) throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // Arguments go in the order old name, then new name; swapping them would rename in the
        // opposite direction.
        return (UIResponse) gi.invoke("Users.renameRole", userSource, Locale.getDefault(), oldName, newName);
    }

    protected UIResponse removeRoleImpl(final String userSource, final String role) throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // The gateway function takes a list of roles, so the single role is wrapped in a
        // one-element list; for example, "Operators" is sent as ["Operators"].
        ArrayList<String> roles = new ArrayList<String>(Arrays.asList(role));
        return (UIResponse) gi.invoke("Users.removeRoles", userSource, Locale.getDefault(), roles);
    }

    protected Collection<String> getRolesImpl(final String userSource) throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        return (Collection<String>) gi.invoke("Users.getRoles", userSource);
    }

    @Nullable
    protected AbstractScheduleModel getScheduleImpl(final String scheduleName) throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // A null reply is returned unchanged, which the @Nullable return allows.
        return (AbstractScheduleModel) gi.invoke("Users.getScheduleModel", scheduleName);
    }

    protected Collection<AbstractScheduleModel> getSchedulesImpl() throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // This returns full schedule models, while getScheduleNamesImpl below returns only their
        // names.
        return (Collection<AbstractScheduleModel>) gi.invoke("Users.getScheduleModels");
    }

    protected Collection<String> getScheduleNamesImpl() throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        return (Collection<String>) gi.invoke("Users.getSchedules");
    }

    protected UIResponse removeScheduleImpl(final String schedule) throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // Schedule calls take no user source, so the locale is the first argument here.
        return (UIResponse) gi.invoke("Users.removeSchedule", Locale.getDefault(), schedule);
    }

    protected UIResponse editScheduleImpl(final String scheduleName, final AbstractScheduleModel schedule)
            throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        return (UIResponse) gi.invoke("Users.editSchedule", Locale.getDefault(), scheduleName, schedule);
    }

    protected UIResponse addScheduleImpl(final AbstractScheduleModel schedule) throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        return (UIResponse) gi.invoke("Users.addSchedule", Locale.getDefault(), schedule);
    }

    protected UIResponse addCompositeScheduleImpl(String name, String scheduleOne, String scheduleTwo,
                                                  String description) throws Exception
    {
        // Both component names are checked before any gateway call; for example, scheduleOne of "
        // " is blank, so an error response built with the default locale is returned. The name and
        // description are not checked here.
        if (StringUtils.isBlank(scheduleOne) || StringUtils.isBlank(scheduleTwo))
        {
            UIResponse ui = new UIResponse(Locale.getDefault());
            ui.error("Neither component schedule name may be blank or null.");
            return ui;
        }

        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        return (UIResponse) gi.invoke("Users.addCompositeSchedule", Locale.getDefault(), name, scheduleOne, scheduleTwo, description);
    }

    protected HolidayModel getHolidayImpl(final String holidayName) throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        return (HolidayModel) gi.invoke("Users.getHoliday", holidayName);
    }

    protected Collection<String> getHolidayNamesImpl() throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        return (Collection<String>) gi.invoke("Users.getHolidayNames");
    }

    protected Collection<HolidayModel> getHolidaysImpl() throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        return (Collection<HolidayModel>) gi.invoke("Users.getHolidays");
    }

    protected UIResponse removeHolidayImpl(final String holidayName) throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // As in removeRoleImpl, the single name is sent in a one-element list, here sized 1 up
        // front.
        ArrayList<String> holidays = new ArrayList<String>(1);
        holidays.add(holidayName);
        return (UIResponse) gi.invoke("Users.removeHolidays", Locale.getDefault(), holidays);
    }

    /**
     * A HolidayModel cannot be sent to the gateway: it is not serializable, and no RPC function
     * takes one. Holidays are edited in the gateway's configuration.
     */
    protected UIResponse editHolidayImpl(final String holidayName, final HolidayModel holiday) throws Exception
    {
        throw new UnsupportedOperationException("Holidays cannot be edited from a client; edit them in the Gateway configuration.");
    }

    /**
     * See {@link #editHolidayImpl}.
     */
    protected UIResponse addHolidayImpl(final HolidayModel holiday) throws Exception
    {
        throw new UnsupportedOperationException("Holidays cannot be added from a client; add them in the Gateway configuration.");
    }

    protected boolean isUserScheduledImpl(final User user, final long date) throws Exception
    {
        // A null user is reported as not scheduled, and no gateway call is made.
        if (user == null)
            return false;

        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // The reply is cast to Boolean and unboxed to the primitive return type; the date is sent
        // as a long.
        return (Boolean) gi.invoke("Users.isUserScheduled", user, date);
    }

    protected Collection<User> getScheduledUsersImpl(final String userSource, final long date) throws Exception
    {
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // The gateway applies the user source and date filtering; the returned collection is cast
        // without checking its elements.
        return (Collection<User>) gi.invoke("Users.getScheduledUsers", userSource, date);
    }

}
