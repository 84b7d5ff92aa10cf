package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.common.user.PyUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceMeta;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyObject;

/**
 * Script functions for managing users, roles, schedules and holidays.
 */
@SystemLibrary(mountPath = "system.user")
public abstract class AbstractUserUtilities {
    static { BundleUtil.get().addBundle(AbstractUserUtilities.class.getSimpleName(),
        AbstractUserUtilities.class.getClassLoader(),
        AbstractUserUtilities.class.getName().replace('.', '/'));
    }

    /**
     * Get a list of the available user sources
     *
     * @return the list of the available user sources
     */
    protected abstract Collection<UserSourceMeta> getUserSourcesImpl() throws Exception;

    /**
     * Get a list of the available user sources
     *
     * @return list of python objects representing each user source
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public List<PyObject> getUserSources() throws Exception {
        // Each user source is wrapped with Py.java2py so scripts receive Python objects. The
        // returned list keeps the order in which getUserSourcesImpl iterates.
        Collection<UserSourceMeta> userSources = getUserSourcesImpl();
        List<PyObject> pyUserSources = new ArrayList<>(userSources.size());
        for (UserSourceMeta userSource : userSources) {
            PyObject pyUserSource = Py.java2py(userSource);
            pyUserSources.add(pyUserSource);
        }
        return pyUserSources;
    }

    /**
     * Get a list of all users available in the given user system.
     *
     * @param userSource the user source such as "default"
     * @return list of all available users
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public List<PyUser> getUsers(@ScriptArg("userSource") String userSource) throws Exception {
        Collection<User> users = getUsersImpl(userSource);
        // Each User is wrapped in a PyUser before being returned to scripts. An empty source gives
        // an empty list.
        List<PyUser> tx = new ArrayList<>(users.size());
        for (User u : users) {
            tx.add(new PyUser(u));
        }
        return tx;
    }

    /**
     * Get the PyUser object representing a specific user.
     *
     * @param userSource the user source such as "default"
     * @param username   the name of the user
     * @return the user object with the given username, or null if there is none
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public User getUser(@ScriptArg("userSource") String userSource, @ScriptArg("username") String username) throws
        Exception {
        User user = getUserImpl(userSource, username);
        // A missing user is passed back as null rather than raising an error. Only a found user is
        // wrapped in a PyUser.
        return user == null ? null : new PyUser(user);
    }

    /**
     * Get a user object representing an empty user. This is helpful if you want to create a new user and add them to
     * the user source, because it has the fields to fill out.
     *
     * @param userSource the user source such as "default"
     * @param username   the name of the new user
     * @return the user with the given name in the given UserSource
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public User getNewUser(@ScriptArg("userSource") String userSource, @ScriptArg("username") String username) throws
        Exception {
        // Unlike getUser, the result is returned without a PyUser wrapper.
        return getNewUserImpl(userSource, username);
    }

    /**
     * Add a user to the given user source
     *
     * @param userSource the user source such as "default"
     * @param user       the user to add
     * @return a UIResponse with information about the success/failure of the operation
     * @see UIResponse
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public UIResponse addUser(@ScriptArg("userSource") String userSource, @ScriptArg("user") User user) throws
        Exception {
        return addUserImpl(userSource, user);
    }

    /**
     * Edit the attributes of a user
     *
     * @param userSource the user source such as "default"
     * @param user       the edited user
     * @return a UIResponse of the result
     * @see UIResponse
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public UIResponse editUser(@ScriptArg("userSource") String userSource, @ScriptArg("user") User user) throws
        Exception {
        return editUserImpl(userSource, user);
    }

    /**
     * Remove a user from a user source
     *
     * @param userSource the user source such as "default"
     * @param username   the name of the user to remove
     * @return a UIResponse of the result
     * @see UIResponse
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public UIResponse removeUser(@ScriptArg("userSource") String userSource, @ScriptArg("username") String username)
        throws Exception {
        return removeUserImpl(userSource, username);
    }

    /**
     * Add a role to a user source
     *
     * @param userSource the user source such as "default"
     * @param role       the name of the role to add
     * @return a UIResponse of the result
     * @see UIResponse
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public UIResponse addRole(@ScriptArg("userSource") String userSource, @ScriptArg("role") String role) throws
        Exception {
        return addRoleImpl(userSource, role);
    }

    /**
     * Edit the name of a role in a user source
     *
     * @param userSource the user source such as "default"
     * @param oldName    role's old name
     * @param newName    role's new name
     * @return a UIResponse of the result
     * @see UIResponse
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public UIResponse editRole(@ScriptArg("userSource") String userSource, @ScriptArg("oldName") String oldName,
                               @ScriptArg("newName") String newName) throws Exception {
        return editRoleImpl(userSource, oldName, newName);
    }

    /**
     * Remove a role from a user source
     *
     * @param userSource the user source such as "default"
     * @param role       the name of the role to remove
     * @return a UIResponse of the result
     * @see UIResponse
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public UIResponse removeRole(@ScriptArg("userSource") String userSource, @ScriptArg("role") String role) throws
        Exception {
        return removeRoleImpl(userSource, role);
    }

    /**
     * Get a list of the roles available in a user source
     *
     * @param userSource the user source such as "default"
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public List<String> getRoles(@ScriptArg("userSource") String userSource) throws Exception {
        Collection<String> roles = getRolesImpl(userSource);
        // The roles are copied into a new ArrayList, so scripts get a list they can index,
        // whatever Collection type the implementation returns.
        return new ArrayList<String>(roles);
    }

    /**
     * Get a list of the available schedule names
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public List<String> getScheduleNames() throws Exception {
        Collection<String> schedules = getScheduleNamesImpl();
        // Copied into a new list for the same reason as getRoles.
        return new ArrayList<String>(schedules);
    }

    /**
     * Get the schedule object with the given name
     *
     * @param scheduleName the name of the schedule
     * @return the schedule model with the given name
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public @Nullable AbstractScheduleModel getSchedule(@ScriptArg("scheduleName") String scheduleName) throws Exception {
        // Returns null when no schedule has this name.
        return getScheduleImpl(scheduleName);
    }

    /**
     * Get all schedules
     *
     * @return a list of the schedules
     * @see AbstractScheduleModel
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public List<AbstractScheduleModel> getSchedules() throws Exception {
        Collection<AbstractScheduleModel> scheduleModels = getSchedulesImpl();
        return new ArrayList<AbstractScheduleModel>(scheduleModels);
    }

    /**
     * Remove a schedule from the project
     *
     * @param scheduleName the name of the schedule to remove
     * @return a UIResponse of the result
     * @see UIResponse
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public UIResponse removeSchedule(@ScriptArg("scheduleName") String scheduleName) throws Exception {
        return removeScheduleImpl(scheduleName);
    }

    /**
     * Edit a schedule
     *
     * @param scheduleName the name of the schedule to edit
     * @param schedule     the schedule to replace the scheduleName with
     * @return a UIResponse of the result
     * @see UIResponse
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public UIResponse editSchedule(@ScriptArg("scheduleName") String scheduleName,
                                   @ScriptArg("schedule") AbstractScheduleModel schedule) throws Exception {
        return editScheduleImpl(scheduleName, schedule);
    }

    /**
     * Add a schedule to the project
     *
     * @param schedule the schedule to add to the project
     * @return a UIResponse of the result
     * @see UIResponse
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public UIResponse addSchedule(@ScriptArg("schedule") AbstractScheduleModel schedule) throws Exception {
        return addScheduleImpl(schedule);
    }

    /**
     * Add a composite schedule model to the project, without a description
     *
     * @param name        schedule's name
     * @param scheduleOne schedule to be composed
     * @param scheduleTwo another schedule to be composed with the first
     * @return a UIResponse of the result
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    @NoHint
    public UIResponse addCompositeSchedule(@ScriptArg("name") String name,
                                           @ScriptArg("scheduleOne") String scheduleOne,
                                           @ScriptArg("scheduleTwo") String scheduleTwo) throws Exception {
        // This overload passes a null description, so addCompositeScheduleImpl must accept null
        // for that argument.
        return addCompositeScheduleImpl(name, scheduleOne, scheduleTwo, null);
    }

    /**
     * Add a composite schedule model to the project
     *
     * @param name        schedule's name
     * @param scheduleOne schedule to be composed
     * @param scheduleTwo another schedule to be composed with the first
     * @param description additional text describing the schedule
     * @return a UIResponse of the result
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public UIResponse addCompositeSchedule(@ScriptArg("name") String name,
                                           @ScriptArg("scheduleOne") String scheduleOne,
                                           @ScriptArg("scheduleTwo") String scheduleTwo,
                                           @ScriptArg("description") String description) throws Exception {
        return addCompositeScheduleImpl(name, scheduleOne, scheduleTwo, description);
    }

    /**
     * Create a schedule adjustment that can be added to a schedule.
     *
     * @param startDate   the time when the adjustment starts affecting the schedule
     * @param endDate     the time when the adjustment is no longer considered
     * @param isAvailable whether this adjustment adds or removes availability
     * @param note        an optional note about this adjustment
     * @return the schedule adjustment
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public ScheduleAdjustment createScheduleAdjustment(@ScriptArg("startDate") Date startDate,
                                                       @ScriptArg("endDate") Date endDate,
                                                       @ScriptArg("isAvailable") boolean isAvailable,
                                                       @ScriptArg("note") String note) {
        // This is built locally and not persisted. It has an effect only once it is added to a
        // schedule and that schedule is saved.
        return new ScheduleAdjustment(startDate, endDate, isAvailable, note);
    }

    /**
     * Get a list of the available holidays names
     *
     * @return a list of the holiday names
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public List<String> getHolidayNames() throws Exception {
        // Copied into a list so scripts can index it.
        return new ArrayList<String>(getHolidayNamesImpl());
    }

    /**
     * Get the holiday with the given name
     *
     * @param holidayName the name of the holiday
     * @return the holiday with the given name
     * @see HolidayModel
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public HolidayModel getHoliday(@ScriptArg("holidayName") String holidayName) throws Exception {
        return getHolidayImpl(holidayName);
    }

    /**
     * Get the holidays in a list
     *
     * @return a list of the holidays
     * @see HolidayModel
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public List<HolidayModel> getHolidays() throws Exception {
        return new ArrayList<HolidayModel>(getHolidaysImpl());
    }

    /**
     * Remove a holiday with the given name
     *
     * @param holidayName the name of the holiday
     * @return a UIResponse of the result
     * @see UIResponse
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public UIResponse removeHoliday(@ScriptArg("holidayName") String holidayName) throws Exception {
        return removeHolidayImpl(holidayName);
    }

    /**
     * Replace a holiday with the given one
     *
     * @param holidayName the name of the holiday
     * @param holiday     the new holiday to replace the old one
     * @return a UIResponse of the result
     * @see HolidayModel
     * @see UIResponse
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public UIResponse editHoliday(@ScriptArg("holidayName") String holidayName,
                                  @ScriptArg("holiday") HolidayModel holiday) throws Exception {
        return editHolidayImpl(holidayName, holiday);
    }

    /**
     * Add a holiday to the project
     *
     * @param holiday the holiday to persist
     * @return a UIResponse of the result
     * @see HolidayModel
     * @see UIResponse
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public UIResponse addHoliday(@ScriptArg("holiday") HolidayModel holiday) throws Exception {
        return addHolidayImpl(holiday);
    }

    /**
     * Check if a user is scheduled (available by schedule's rules) at the current time
     *
     * @param user a user from the user database
     * @return whether the current time is within one of the user's schedules
     * @see User
     */
    @NoHint
    public boolean isUserScheduled(@ScriptArg("user") User user) throws Exception {
        // Uses the current wall-clock time in epoch milliseconds.
        return isUserScheduledImpl(user, new Date().getTime());
    }

    /**
     * Check if a user is scheduled (available by schedule's rules) at a given time
     *
     * @param user a user from the user database
     * @param date date at which to check the user's schedule, as long timestamp
     * @return whether the given time is within one of the user's schedules
     * @see User
     */
    @NoHint
    public boolean isUserScheduled(@ScriptArg("user") User user, @ScriptArg("date") long date) throws Exception {
        return isUserScheduledImpl(user, date);
    }

    /**
     * Check if a user is scheduled (available by schedule's rules) at a given time
     *
     * @param user a user from the user database
     * @param date date at which to check the user's schedule, as java.util.Date
     * @return whether the given time is within one of the user's schedules; false if date is null
     * @see User
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public Boolean isUserScheduled(@ScriptArg("user") User user, @ScriptArg("date") Date date) throws Exception {
        // A null date answers false without calling the implementation. This overload returns a
        // boxed Boolean, while the long overloads return a primitive.
        if (date == null) return false;
        return isUserScheduledImpl(user, date.getTime());
    }

    /**
     * Gets the scheduled users by user source for the current time
     *
     * @param userSource the user source such as "default"
     * @return a collection of scheduled users
     * @see User
     */
    @NoHint
    public Collection<User> getScheduledUsers(@ScriptArg("userSource") String userSource) throws Exception {
        // Evaluated at the current time in epoch milliseconds.
        return getScheduledUsersImpl(userSource, new Date().getTime());
    }

    /**
     * Get the scheduled users at a given time
     *
     * @param userSource the user source such as "default"
     * @param date       date at which to check the user's schedule, as long timestamp
     * @return a collection of scheduled users
     * @see User
     */
    @NoHint
    public Collection<User> getScheduledUsers(@ScriptArg("userSource") String userSource,
                                              @ScriptArg("date") long date) throws Exception {
        return getScheduledUsersImpl(userSource, date);
    }

    /**
     * Gets the scheduled users by user source at time
     *
     * @param userSource the user source such as "default"
     * @param date       date at which to check the user's schedule, as a java.util.Date
     * @return collection of scheduled user; empty if date is null
     * @see User
     */
    @JythonElement(docBundlePrefix = "AbstractUserUtilities")
    public Collection<User> getScheduledUsers(@ScriptArg("userSource") String userSource,
                                              @ScriptArg("date") Date date) throws Exception {
        // A null date gives an empty list. Otherwise this delegates to the long overload, so both
        // paths share one implementation.
        if (date == null) return new ArrayList<User>(0);
        return getScheduledUsers(userSource, date.getTime());
    }

    protected abstract Collection<User> getUsersImpl(String userSource) throws Exception;

    /**
     * May return null when the user does not exist. getUser relies on this.
     */
    protected abstract User getUserImpl(String userSource, String username) throws Exception;

    protected abstract User getNewUserImpl(String userSource, String username) throws Exception;

    protected abstract UIResponse addUserImpl(String userSource, User user) throws Exception;

    protected abstract UIResponse editUserImpl(String userSource, User user) throws Exception;

    protected abstract UIResponse removeUserImpl(String userSource, String username) throws Exception;

    protected abstract UIResponse addRoleImpl(String userSource, String role) throws Exception;

    protected abstract UIResponse editRoleImpl(String userSource, String oldName,
                                               String newName) throws Exception;

    protected abstract UIResponse removeRoleImpl(String userSource, String role) throws Exception;

    protected abstract Collection<String> getRolesImpl(String userSource) throws Exception;

    protected abstract @Nullable AbstractScheduleModel getScheduleImpl(String scheduleName) throws Exception;

    protected abstract Collection<AbstractScheduleModel> getSchedulesImpl() throws Exception;

    protected abstract Collection<String> getScheduleNamesImpl() throws Exception;

    protected abstract UIResponse removeScheduleImpl(String scheduleName) throws Exception;

    protected abstract UIResponse editScheduleImpl(String scheduleName,
                                                   AbstractScheduleModel schedule) throws Exception;

    protected abstract UIResponse addScheduleImpl(AbstractScheduleModel schedule) throws Exception;

    /**
     * description may be null when the three-argument addCompositeSchedule is used.
     */
    protected abstract UIResponse addCompositeScheduleImpl(String name,
                                                           String scheduleOne,
                                                           String scheduleTwo,
                                                           String description) throws Exception;

    protected abstract HolidayModel getHolidayImpl(String holidayName) throws Exception;

    protected abstract Collection<String> getHolidayNamesImpl() throws Exception;

    protected abstract Collection<HolidayModel> getHolidaysImpl() throws Exception;

    protected abstract UIResponse removeHolidayImpl(String holidayName) throws Exception;

    protected abstract UIResponse editHolidayImpl(String holidayName,
                                                  HolidayModel holiday) throws Exception;

    protected abstract UIResponse addHolidayImpl(HolidayModel holiday) throws Exception;

    /**
     * date is in epoch milliseconds, as produced by Date.getTime().
     */
    protected abstract boolean isUserScheduledImpl(User user, long date) throws Exception;

    protected abstract Collection<User> getScheduledUsersImpl(String userSource,
                                                              long date) throws Exception;

}
