/*
 * Exposes user, role, schedule and holiday operations to scripts under the mount path given in the
 * class annotation. Each public script method forwards its arguments to a protected abstract
 * counterpart ending in Impl, which a subclass supplies. Some methods adapt the result on the way
 * back: collections become new ArrayLists, and users from getUsers and getUser are wrapped in
 * PyUser. The overloads without a date use the current time, and the Date overloads handle a null
 * date before delegating. A static initializer registers a resource bundle under the class's
 * simple name, which equals every docBundlePrefix value used here.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.user.PyUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

@PythonBuiltinLib(mountPath="system.user", scope="A")
public abstract class AbstractUserUtilities {
    static {
        // Runs once when the class is initialized, before any script method can be called. The
        // bundle path is the fully qualified class name with dots turned into slashes, for example
        // com/garvozo/ignition/common/script/builtin/AbstractUserUtilities, and it is loaded
        // through this class's own class loader.
        BundleUtil.get().addBundle(AbstractUserUtilities.class.getSimpleName(), AbstractUserUtilities.class.getClassLoader(), AbstractUserUtilities.class.getName().replace('.','/'));
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public List<PyUser> getUsers(@ScriptArg(value="userSource") String userSource) throws Exception {
        // getUsersImpl must return a non-null collection, because its size is read to presize the
        // result list.
        Collection<User> users = getUsersImpl(userSource);
        List<PyUser> tx = new ArrayList<>(users.size());
        for (User u : users) {
            // Each user is wrapped in a new PyUser, keeping the iteration order of the
            // implementation's collection.
            tx.add(new PyUser(u));
        }
        return tx;
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public User getUser(@ScriptArg(value="userSource") String userSource,
                        @ScriptArg(value="username") String username) throws Exception{
        User user = getUserImpl(userSource,username);
        // A null user from the implementation is passed back as null rather than wrapped.
        // Otherwise the PyUser wrapper is returned through the User return type.
        return user==null?null:new PyUser(user);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public User getNewUser(@ScriptArg(value="userSource") String userSource,
                           @ScriptArg(value="username") String username) throws Exception {
        // Unlike getUser, the new user from the implementation is returned as is, without a PyUser
        // wrapper.
        return getNewUserImpl(userSource,username);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public UIResponse addUser(@ScriptArg(value="userSource") String userSource,
                              @ScriptArg(value="user") User user) throws Exception {
        // The response object from the implementation is returned unchanged. The same pass-through
        // applies to the other methods returning UIResponse.
        return addUserImpl(userSource,user);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public UIResponse editUser(@ScriptArg(value="userSource") String userSource,
                               @ScriptArg(value="user") User user) throws Exception {
        return editUserImpl(userSource,user);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public UIResponse removeUser(@ScriptArg(value="userSource") String userSource,
                                 @ScriptArg(value="username") String username) throws Exception {
        return removeUserImpl(userSource,username);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public UIResponse addRole(@ScriptArg(value="userSource") String userSource,
                              @ScriptArg(value="role") String role) throws Exception {
        return addRoleImpl(userSource,role);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public UIResponse editRole(@ScriptArg(value="userSource") String userSource,
                               @ScriptArg(value="oldName") String oldName,
                               @ScriptArg(value="newName") String newName) throws Exception {
        return editRoleImpl(userSource,oldName,newName);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public UIResponse removeRole(@ScriptArg(value="userSource") String userSource,
                                 @ScriptArg(value="role") String role) throws Exception {
        return removeRoleImpl(userSource,role);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public List<String> getRoles(@ScriptArg(value="userSource") String userSource) throws Exception {
        Collection<String> roles = getRolesImpl(userSource);
        // Copies the role names into a new ArrayList, so the script receives a list separate from
        // the implementation's collection. A null collection from getRolesImpl would fail in the
        // ArrayList constructor.
        return new ArrayList<>(roles);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public List<String> getScheduleNames() throws Exception {
        Collection<String> schedules = getScheduleNamesImpl();
        return new ArrayList<>(schedules);
    }

    /**
     * May return null, because it passes through whatever getScheduleImpl returns and that method
     * is also marked nullable.
     */
    @Nullable
    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public AbstractScheduleModel getSchedule(@ScriptArg("scheduleName") String scheduleName) throws Exception {
        return getScheduleImpl(scheduleName);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public List<AbstractScheduleModel> getSchedules() throws Exception {
        Collection<AbstractScheduleModel> scheduleModels = getSchedulesImpl();
        // Same copying rule as getRoles: the schedules arrive as a fresh list, and the
        // implementation must not return null.
        return new ArrayList<>(scheduleModels);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public UIResponse removeSchedule(@ScriptArg(value="scheduleName") String scheduleName) throws Exception {
        return removeScheduleImpl(scheduleName);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public UIResponse editSchedule(@ScriptArg(value="scheduleName") String scheduleName,
                                   @ScriptArg(value="schedule") AbstractScheduleModel schedule) throws Exception {
        return editScheduleImpl(scheduleName, schedule);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public UIResponse addSchedule(@ScriptArg(value="schedule") AbstractScheduleModel schedule) throws Exception {
        return addScheduleImpl(schedule);
    }

    /**
     * This overload is marked NoHint and is not tagged ScriptFunction. It is the three-argument
     * form of the four-argument method below and fills in a null description.
     */
    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    @NoHint
    public UIResponse addCompositeSchedule(@ScriptArg(value="name") String name,
                                           @ScriptArg(value="scheduleOne") String scheduleOne,
                                           @ScriptArg(value="scheduleTwo") String scheduleTwo) throws Exception {
        return addCompositeScheduleImpl(name, scheduleOne, scheduleTwo, null);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public UIResponse addCompositeSchedule(@ScriptArg(value="name") String name,
                                           @ScriptArg(value="scheduleOne") String scheduleOne,
                                           @ScriptArg(value="scheduleTwo") String scheduleTwo,
                                           @ScriptArg(value="description") String description) throws Exception {
        return addCompositeScheduleImpl(name, scheduleOne, scheduleTwo, description);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public ScheduleAdjustment createScheduleAdjustment(@ScriptArg(value="startDate") Date startDate,
                                                       @ScriptArg(value="endDate") Date endDate,
                                                       @ScriptArg(value="isAvailable") boolean isAvailable,
                                                       @ScriptArg(value="note") String note) {
        // Builds the adjustment directly from the arguments, without calling any Impl method or
        // storing the result. The caller decides where the adjustment is used.
        return new ScheduleAdjustment(startDate, endDate, isAvailable, note);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public List<String> getHolidayNames() throws Exception {
        Collection<String> holidayNames = getHolidayNamesImpl();
        return new ArrayList<>(holidayNames);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public HolidayModel getHoliday(@ScriptArg(value="holidayName") String holidayName) throws Exception {
        return getHolidayImpl(holidayName);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public List<HolidayModel> getHolidays() throws Exception {
        // Holiday lookups follow the same pattern as schedules, and the holiday list is copied
        // into a new ArrayList.
        return new ArrayList<>(getHolidaysImpl());
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public UIResponse removeHoliday(@ScriptArg(value="holidayName") String holidayName) throws Exception {
        return removeHolidayImpl(holidayName);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public UIResponse editHoliday(@ScriptArg(value="holidayName") String holidayName,
                                  @ScriptArg(value="holiday") HolidayModel holiday) throws Exception {
        return editHolidayImpl(holidayName, holiday);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public UIResponse addHoliday(@ScriptArg(value="holiday") HolidayModel holiday) throws Exception {
        return addHolidayImpl(holiday);
    }

    /**
     * Uses the current time in epoch milliseconds. isUserScheduledImpl must not return null here,
     * because its Boolean result is unboxed to the primitive boolean return type.
     */
    @NoHint
    public boolean isUserScheduled(@ScriptArg(value="user") User user) throws Exception{
        return isUserScheduledImpl(user, new Date().getTime());
    }

    /**
     * The long date is passed straight through, in the same epoch-millisecond form that
     * Date.getTime produces. A null Boolean from the implementation would fail on unboxing here as
     * well.
     */
    @NoHint
    public boolean isUserScheduled(@ScriptArg(value="user") User user,
                                         @ScriptArg(value="date") long date) throws Exception{
        return isUserScheduledImpl(user, date);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public Boolean isUserScheduled(@ScriptArg(value="user") User user,
                                   @ScriptArg(value="date") Date date) throws Exception {
        if (date == null) {
            return false;
        }
        // For a non-null date, the date is converted to epoch milliseconds, so for example new
        // Date(0L) reaches the implementation as 0.
        return isUserScheduledImpl(user, date.getTime());
    }

    @NoHint
    public Collection<User> getScheduledUsers(@ScriptArg(value="userSource") String userSource) throws Exception {
        // With no date given, the current time in milliseconds is used.
        return getScheduledUsersImpl(userSource, new Date().getTime());
    }

    @NoHint
    public Collection<User> getScheduledUsers(@ScriptArg(value="userSource") String userSource,
                                                    @ScriptArg(value="date") long date) throws Exception {
        return getScheduledUsersImpl(userSource, date);
    }

    @ScriptFunction(docBundlePrefix="AbstractUserUtilities")
    public Collection<User> getScheduledUsers(@ScriptArg(value="userSource") String userSource,
                                                    @ScriptArg(value="date") Date date) throws Exception {
        if (date == null) {
            // A null date yields an empty list with capacity 0 and skips the implementation
            // entirely.
            return new ArrayList<>(0);
        }
        // Delegates through the long overload rather than calling getScheduledUsersImpl directly,
        // so dated calls share one path into the implementation.
        return getScheduledUsers(userSource, date.getTime());
    }

    /**
     * Subclass contract: each abstract method below receives the arguments of its public
     * counterpart unchanged. The methods that return collections must return non-null values where
     * a public method copies or sizes them.
     */
    protected abstract Collection<User> getUsersImpl(String userSource) throws Exception;
    protected abstract User getUserImpl(String userSource,String username) throws Exception;
    protected abstract User getNewUserImpl(String userSource,String username) throws Exception;
    protected abstract UIResponse addUserImpl(String userSource, User user) throws Exception;
    protected abstract UIResponse editUserImpl(String userSource, User user) throws Exception;
    protected abstract UIResponse removeUserImpl(String userSource,String username) throws Exception;
    protected abstract UIResponse addRoleImpl(String userSource, String role) throws Exception;
    protected abstract UIResponse editRoleImpl(String userSource, String oldName, String newName) throws Exception;
    protected abstract UIResponse removeRoleImpl(String userSource, String role) throws Exception;
    protected abstract Collection<String> getRolesImpl(String userSource) throws Exception;
    /**
     * Allowed to return null for a schedule it cannot supply; getSchedule forwards that null to
     * the script.
     */
    @Nullable
    protected abstract AbstractScheduleModel getScheduleImpl(String scheduleName) throws Exception;
    protected abstract Collection<AbstractScheduleModel> getSchedulesImpl() throws Exception;
    protected abstract Collection<String> getScheduleNamesImpl() throws Exception;
    protected abstract UIResponse removeScheduleImpl(String scheduleName) throws Exception;
    protected abstract UIResponse editScheduleImpl(String scheduleName, AbstractScheduleModel schedule) throws Exception;
    protected abstract UIResponse addScheduleImpl(AbstractScheduleModel schedule) throws Exception;
    /**
     * The description argument is null when the three-argument addCompositeSchedule overload is
     * used.
     */
    protected abstract UIResponse addCompositeScheduleImpl(String name, String scheduleOne, String scheduleTwo, String description) throws Exception;

    protected abstract HolidayModel getHolidayImpl(String holidayName) throws Exception;
    protected abstract Collection<String> getHolidayNamesImpl() throws Exception;
    protected abstract Collection<HolidayModel> getHolidaysImpl() throws Exception;
    protected abstract UIResponse removeHolidayImpl(String holidayName) throws Exception;
    protected abstract UIResponse editHolidayImpl(String holidayName, HolidayModel holiday) throws Exception;
    protected abstract UIResponse addHolidayImpl(HolidayModel holiday) throws Exception;

    /**
     * The date arrives as epoch milliseconds, taken from the current time, a caller's long value
     * or Date.getTime. The result is unboxed by the long and no-date overloads, so it must be
     * non-null.
     */
    protected abstract Boolean isUserScheduledImpl(User user, long date) throws Exception;
    /**
     * The date is in epoch milliseconds. A null date never reaches this method, because the Date
     * overload answers it with an empty list.
     */
    protected abstract Collection<User> getScheduledUsersImpl(String userSource, long date) throws Exception;

}
