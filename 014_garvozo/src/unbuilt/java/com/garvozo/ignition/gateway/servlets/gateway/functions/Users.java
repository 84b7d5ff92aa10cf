/*
 * Exposes gateway functions that let clients read and change user sources, roles, users, schedules
 * and holidays. Read calls resolve a user source name (falling back to the project's auth profile
 * when the name is blank), look the profile up through the user source manager and return its
 * data, rethrowing failures as GatewayFunctionException with code 202. The role and user mutators
 * share one sequence: resolve the name, refuse the gateway system user source unless
 * AllowUserAdmin is set, fetch the profile, apply the change while reporting into a UIResponse,
 * then block on notifyUserAltered. Schedule and holiday calls delegate to the schedule manager
 * through UIResponse.wrap. The static isScheduled decides availability for both isUserScheduled
 * and getScheduledUsers.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceDesc;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.CompositeScheduleModel;
import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleManager;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SQuery;

public class Users extends AbstractGatewayFunction {

	/**
	 * @throws GatewayFunctionException if a user is trying to modify the Gateway system user source, and the
	 *                                  AllowUserAdmin system property isn't set to true.
	 */
	private static void checkForDefaultProfile(GatewayContext context, String userProfile) throws Exception {
		// The system auth profile is found by its id and compared by exact, case-sensitive
		// String.equals with the target name, so the check fires only on an exact match.
		Long gwProfileId = context.getSystemProperties().getSystemAuthProfileId();
		UserSourceProfile gwProfile = context.getUserSourceManager().getProfile(gwProfileId);
		String gwProfileName = gwProfile.getName();
		if (gwProfileName.equals(userProfile)) {
			boolean allowUserAdmin = context.getSystemProperties().getBoolean(SystemPropertiesRecord.AllowUserAdmin);
			if (!allowUserAdmin) {
				// The role and user mutators catch this exception and turn its message into a
				// UIResponse error instead of letting it propagate.
				throw new GatewayFunctionException(202,
					"You are not authorized to modify the Gateway system user source.");
			}
		}
	}

	@GatewayFunction
	public Collection<User> getUsers(GatewayContext context, HttpSession session, String projectName,
									 String userProfile) throws Exception {
		try {
			// Any exception from resolving the name, fetching the profile or reading its users is
			// rethrown as a GatewayFunctionException whose message is the original exception's
			// toString.
			userProfile = wrapProjectProfile(context, projectName, userProfile);
			UserSourceProfile profile = context.getUserSourceManager().getProfile(userProfile);
			return profile.getUsers();
		}
		catch (Exception ex) {
			throw new GatewayFunctionException(202, ex.toString());
		}
	}

	@GatewayFunction
	public Collection<ContactType> getContactTypes(GatewayContext context, HttpSession session, String projectName) {
		// Returns the gateway-wide registered contact types; the project name is not consulted.
		return context.getUserSourceManager().getRegisteredContactTypes();
	}

	@GatewayFunction
	public Collection<String> getRoles(GatewayContext context, HttpSession session, String projectName,
									   String userProfile) throws Exception {
		try {
			// Same resolve-then-fetch path as getUsers, returning the profile's role names
			// instead.
			userProfile = wrapProjectProfile(context, projectName, userProfile);
			UserSourceProfile profile = context.getUserSourceManager().getProfile(userProfile);

			return profile.getRoles();
		}
		catch (Exception ex) {
			throw new GatewayFunctionException(202, ex.toString());
		}
	}

	@GatewayFunction
	public Collection<ConfigurationProperty<?>> getUserProperties(GatewayContext context, HttpSession session, String projectName) {
		// Returns the registered user property definitions, independent of any user source.
		return context.getUserSourceManager().getRegisteredUserProperties();
	}

	@GatewayFunction
	public Collection<String> getUserSources(GatewayContext context, HttpSession session, String projectName) {
		// Reads the persisted user source profile records directly rather than asking the user
		// source manager, sorted ascending by Name, so the returned list keeps that order.
		SQuery<UserSourceProfileRecord> listAll = new SQuery<>(UserSourceProfileRecord.META)
				.ascending(UserSourceProfileRecord.Name);

		List<String> names = new ArrayList<>();
		for (UserSourceProfileRecord record : context.getPersistenceInterface().query(listAll)) {
			names.add(record.getName());
		}
		return names;
	}

	@GatewayFunction
	public boolean isUserScheduled(GatewayContext context, HttpSession session,
								   String projectName, User user, long date)
	{
		// The Boolean from isScheduled is unboxed here.
		return isScheduled(context, user, date);
	}

	/**
	 * Decides whether a user is available at the given time: adjustments are checked first and the
	 * user's schedule only when none of them covers the date.
	 */
	public static Boolean isScheduled(@Nonnull GatewayContext context, User user, long date)
	{
		if (user == null)
		{
			// A null user counts as not scheduled instead of raising an error.
			return false;
		}

		//User schedule adjustments override the schedule
		List<ScheduleAdjustment> adjustments = user.getScheduleAdjustments();
		if (adjustments != null)
		{
			// The first adjustment in list order that contains the date decides; for example with
			// [A: covers date, unavailable; B: covers date, available] the result is false and B
			// is never checked.
			for (ScheduleAdjustment adjustment : adjustments)
			{
				if (adjustment.contains(date))
				{
					return adjustment.isAvailable();
				}
			}
		}

		// With no covering adjustment, the user's Schedule property, or its default when unset, is
		// evaluated by the schedule manager at that date.
		String schedule = user.getOrDefault(User.Schedule);
		return context.getScheduleManager().checkSchedule(schedule, date);
	}

	@GatewayFunction
	public Collection<User> getScheduledUsers(GatewayContext context, HttpSession session,
									  String projectName, String userSource,
									  long date) throws Exception {
		Collection<User> users;
		try {
			// Unlike getUsers, the source name is not resolved through wrapProjectProfile, so a
			// blank name is passed to getProfile as given.
			UserSourceProfile profile = context.getUserSourceManager().getProfile(userSource);
			users = profile.getUsers();
		}
		catch (Exception ex) {
			throw new GatewayFunctionException(202, ex.toString());
		}

		// Filters through isScheduled into a new list, so null users and users outside their
		// schedule are dropped.
		return users.stream().filter(u -> isScheduled(context, u, date)).collect(Collectors.toList());
	}

	@GatewayFunction
	public Collection<String> getSchedules(GatewayContext context, HttpSession session,
									  String projectName) {
		return context.getScheduleManager().getSchedules();
	}

	@GatewayFunction
	@Nullable
	public AbstractScheduleModel getScheduleModel(GatewayContext context, HttpSession session,
												  String projectName, String scheduleName) {
		try {
			// An IllegalArgumentException from the lookup becomes null, which addCompositeSchedule
			// treats as a missing schedule.
			return context.getScheduleManager().getScheduleModel(scheduleName);
		}
		catch (IllegalArgumentException ex) {
			return null;
		}
	}

	@GatewayFunction
	public Collection<AbstractScheduleModel> getScheduleModels(GatewayContext context, HttpSession session,
															   String projectName) {
		ScheduleManager mgr = context.getScheduleManager();
		// Maps each schedule name to its model, keeping the order of getSchedules.
		return mgr.getSchedules().stream().map(mgr::getScheduleModel).collect(Collectors.toList());
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse addSchedule(GatewayContext context, HttpSession session,
								  String projectName, Locale locale,
								  AbstractScheduleModel model) {
		// The schedule manager reports the outcome into the UIResponse that wrap supplies for the
		// caller's locale.
		return UIResponse.wrap(locale, ui -> context.getScheduleManager().addSchedule(model, ui));
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse addCompositeSchedule(GatewayContext context, HttpSession session,
										   String projectName, Locale locale,
										   String name, String scheduleOne,
										   String scheduleTwo, String description) {

		// Both component names must be non-blank; the early error responses here use
		// Locale.getDefault() rather than the caller's locale.
		if (StringUtils.isBlank(scheduleOne) || StringUtils.isBlank(scheduleTwo)) {
			UIResponse uiResponse = new UIResponse(Locale.getDefault());
			uiResponse.error("Neither component schedule name may be blank or null.");
			return uiResponse;
		}

		// Each name is resolved through getScheduleModel so an unknown name yields null; the first
		// schedule is checked before the second, and only the first missing one is reported.
		AbstractScheduleModel scheduleModelOne = getScheduleModel(context, session, projectName, scheduleOne);
		if (scheduleModelOne == null) {
			UIResponse uiResponse = new UIResponse(Locale.getDefault());
			uiResponse.error(String.format("Schedule '%s' does not exist", scheduleOne));
			return uiResponse;
		}

		AbstractScheduleModel scheduleModelTwo = getScheduleModel(context, session, projectName, scheduleTwo);
		if (scheduleModelTwo == null) {
			UIResponse uiResponse = new UIResponse(Locale.getDefault());
			uiResponse.error(String.format("Schedule '%s' does not exist", scheduleTwo));
			return uiResponse;
		}

		// The composite keeps the two models in argument order; a null name becomes the empty
		// string, and the description is set only when it is not blank.
		List<AbstractScheduleModel> scheduleList = Arrays.asList(scheduleModelOne, scheduleModelTwo);
		CompositeScheduleModel composite = new CompositeScheduleModel(scheduleList);
		composite.setName(StringUtils.defaultString(name));
		if (StringUtils.isNotBlank(description)) {
			composite.setDescription(description);
		}
		return UIResponse.wrap(locale, ui -> context.getScheduleManager().addSchedule(composite, ui));
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse editSchedule(GatewayContext context, HttpSession session,
								   String projectName, Locale locale,
								   String originalName, AbstractScheduleModel model) {
		// originalName identifies the stored schedule that the given model replaces.
		return UIResponse.wrap(locale, ui -> context.getScheduleManager().editSchedule(originalName, model, ui));
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse removeSchedules(GatewayContext context, HttpSession session,
									  String projectName, Locale locale,
									  List<String> schedules) {
		return UIResponse.wrap(locale, ui -> {
			// Schedules are removed one by one in list order, all reporting into the same
			// response.
			for (String name : schedules) {
				context.getScheduleManager().removeSchedule(name, ui);
			}
		});
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse removeSchedule(GatewayContext context, HttpSession session,
									  String  projectName, Locale locale,
									  String schedule) {
		return UIResponse.wrap(locale, ui -> context.getScheduleManager().removeSchedule(schedule, ui));
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UserSourceDesc describeUserSource(GatewayContext context, HttpSession session,
									 String projectName, String userProfile) throws Exception {
		try {
			userProfile = wrapProjectProfile(context, projectName, userProfile);
			UserSourceProfile profile = context.getUserSourceManager().getProfile(userProfile);

			return new UserSourceDesc(userProfile, profile.getEditFlags());
		}
		catch (Exception ex) {
			throw new GatewayFunctionException(202, ex.toString());
		}
	}

	/**
	 * Resolves the user source name: a null, empty or whitespace-only name is replaced by the
	 * project's auth profile name, and an unknown project yields the empty string; a non-blank
	 * name is returned unchanged, for example ("Proj", "  ") gives Proj's auth profile name.
	 */
	private static String wrapProjectProfile(GatewayContext context, String projectName, String userProfile) {
		if (StringUtils.isBlank(userProfile)) {
			try {
				userProfile = context.getProjectManager().getProjectProps(projectName).getAuthProfileName();
			} catch (ProjectNotFoundException e) {
				return "";
			}
		}
		return userProfile;
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse addRole(GatewayContext context, HttpSession session,
							  String projectName, String userProfile, Locale locale, String roleName) throws Exception {
		// Messages and errors for the whole call accumulate in this response, which is returned
		// instead of throwing for expected failures.
		UIResponse ui = new UIResponse(locale);
		userProfile = wrapProjectProfile(context, projectName, userProfile);

		try {
			// The system source check runs before the profile is fetched, so a refused request
			// never touches the profile.
			checkForDefaultProfile(context, userProfile);
		}
		catch (GatewayFunctionException e) {
			ui.error(e.getMessage());
			return ui;
		}

		UserSourceProfile profile;
		try {
			// Only IllegalArgumentException from the lookup becomes an error response; other
			// exceptions propagate to the caller.
			profile = context.getUserSourceManager().getProfile(userProfile);
		}
		catch (IllegalArgumentException ex) {
			ui.error(ex.getMessage());
			return ui;
		}

		try {
			// isNotEmpty rejects only null and empty names, so a whitespace-only name reaches
			// addRole; an existing role produces a warning and nothing is added.
			if (StringUtils.isNotEmpty(roleName)) {
				if (profile.getRoles().contains(roleName)) {
					ui.warn("User source %s already contains role %s", userProfile, roleName);
				}
				else {
					profile.addRole(roleName, ui);
				}
			}
			else {
				ui.warn("Role name cannot be blank");
			}
		}
		finally {
			// Runs even when the change throws; get blocks until the notification finishes, so the
			// call returns only afterwards, and a failed notification surfaces as an
			// ExecutionException.
			Future<?> f = context.getUserSourceManager().notifyUserAltered(profile.getProfileId());
			f.get();
		}
		return ui;
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse removeRoles(GatewayContext context, HttpSession session,
							   String projectName, String userProfile, Locale locale, List<String> roles) throws Exception {
		UIResponse ui = new UIResponse(locale);
		userProfile = wrapProjectProfile(context, projectName, userProfile);

		try {
			checkForDefaultProfile(context, userProfile);
		}
		catch (GatewayFunctionException e) {
			ui.error(e.getMessage());
			return ui;
		}


		UserSourceProfile profile;
		try {
			profile = context.getUserSourceManager().getProfile(userProfile);
		}
		catch (IllegalArgumentException ex) {
			ui.error(ex.getMessage());
			return ui;
		}

		try {
			// Roles are removed in list order with no existence check here, so each removal
			// reports into the same response.
			for (String roleName : roles) {
				profile.removeRole(roleName, ui);
			}
		}
		finally {
			Future<?> f = context.getUserSourceManager().notifyUserAltered(profile.getProfileId());
			f.get();
		}
		return ui;
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse renameRole(GatewayContext context, HttpSession session,
								 String projectName, String userProfile,
								 Locale locale, String oldName, String newName) throws Exception {
		UIResponse ui = new UIResponse(locale);
		userProfile = wrapProjectProfile(context, projectName, userProfile);

		try {
			checkForDefaultProfile(context, userProfile);
		}
		catch (GatewayFunctionException e) {
			ui.error(e.getMessage());
			return ui;
		}

		UserSourceProfile profile;
		try {
			profile = context.getUserSourceManager().getProfile(userProfile);
		}
		catch (IllegalArgumentException ex) {
			ui.error(ex.getMessage());
			return ui;
		}

		try {
			// renameRole runs inside ui.attempt, and its outcome is reported through that same
			// response.
			ui.attempt(() -> profile.renameRole(oldName, newName, ui));
		}
		finally {
			Future<?> f = context.getUserSourceManager().notifyUserAltered(profile.getProfileId());
			f.get();
		}
		return ui;
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse addUser(GatewayContext context, HttpSession session,
							  String projectName, String userSource, Locale locale,
							  User user) throws Exception {
		UIResponse ui = new UIResponse(locale);
		userSource = wrapProjectProfile(context, projectName, userSource);

		try {
			checkForDefaultProfile(context, userSource);
		}
		catch (GatewayFunctionException e) {
			ui.error(e.getMessage());
			return ui;
		}

		UserSourceProfile profile;
		try {
			profile = context.getUserSourceManager().getProfile(userSource);
		}
		catch (IllegalArgumentException ex) {
			ui.error(ex.getMessage());
			return ui;
		}

		String passwordError = null;
		// Passwords are validated unless the source cannot edit passwords and none was given; a
		// source with EDIT_PASSWORD validates even a null password.
		boolean supposedToEdit = profile.getEditFlags().contains(UserSourceEditCapability.EDIT_PASSWORD);
		if (!supposedToEdit && user.get(User.Password) == null) {
			// The source can't edit passwords and none was given, so the user is added without one.
			user.remove(User.Password);
		}
		else {
			passwordError = profile.validatePassword(user, user.get(User.Password));
		}
		if (passwordError != null) {
			// The validation result is a bundle key translated through BundleUtil.i18n; when it is
			// present the user is not added and no notification is sent.
			ui.error(BundleUtil.i18n(passwordError));
		}
		else {
			try {
				ui.attempt(() -> profile.addUser(user, ui));
			}
			finally {
				// The notification is waited on only when validation passed and the add was
				// attempted.
				Future<?> f = context.getUserSourceManager().notifyUserAltered(profile.getProfileId());
				f.get();
			}
		}
		return ui;
	}

	@GatewayFunction
	public User getCurrentUser(GatewayContext context, HttpSession session,
							   String projectName)
	{
		// Returns the user only when the session's authUser attribute is a ClientReqSession.User;
		// an empty Optional or any other attribute type gives null.
		Object userSessionAttribute = session.getAttribute("authUser");

		if (userSessionAttribute instanceof ClientReqSession.User) {
			ClientReqSession.User clientUser = (ClientReqSession.User) userSessionAttribute;
			return clientUser.getUser().orElse(null);
		}
		return null;
	}

	@GatewayFunction
	public User getUser(GatewayContext context, HttpSession session,
						String projectName, String userProfile, String username) throws Exception {
		// The source is resolved the same way as in the other calls, and a failed lookup is
		// rethrown with code 202.
		userProfile = wrapProjectProfile(context, projectName, userProfile);
		UserSourceProfile profile;
		try {
			profile = context.getUserSourceManager().getProfile(userProfile);
		}
		catch (IllegalArgumentException ex) {
			throw new GatewayFunctionException(202, ex.toString());
		}

		// Linear scan returning the first user whose Username equals the argument exactly;
		// username must be non-null, and no match returns null.
		for (User user : profile.getUsers()) {
			if (username.equals(user.get(User.Username))) {
				return user;
			}
		}
		return null;
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse alterUser(GatewayContext context, HttpSession session,
								String projectName, String userProfile,
								Locale locale, User user) throws Exception {
		UIResponse ui = new UIResponse(locale);
		userProfile = wrapProjectProfile(context, projectName, userProfile);

		try {
			checkForDefaultProfile(context, userProfile);
		}
		catch (GatewayFunctionException e) {
			ui.error(e.getMessage());
			return ui;
		}

		UserSourceProfile profile;
		try {
			profile = context.getUserSourceManager().getProfile(userProfile);
		}
		catch (IllegalArgumentException ex) {
			ui.error(ex.getMessage());
			return ui;
		}

		String passwordError = null;
		// A null password is removed so alterUser leaves the stored password unchanged; any given
		// value is validated first.
		if (user.get(User.Password) == null) {
			// The password should only be changed if an actual value has been specified.
			user.remove(User.Password);
		}
		else {
			passwordError = profile.validatePassword(user, user.get(User.Password));
		}
		if (passwordError != null) {
			ui.error(BundleUtil.i18n(passwordError));
		}
		else {
			try {
				// After the alteration the session's cached user is refreshed if it is the one
				// just changed, so the session reflects the new data.
				ui.attempt(() -> profile.alterUser(user, ui));

				// now that the profile is altered, we should check again and see if this was the current user
				// being altered, in which case we should update our session info
				Object userSessionAttribute = session.getAttribute("authUser");
				if (userSessionAttribute instanceof Login.ClassicUser) {
					Login.ClassicUser classicUser = (Login.ClassicUser) userSessionAttribute;

					AuthenticatedUser sessionUser = (AuthenticatedUser) classicUser.getUser().orElse(null);

					// A match requires the same profile name, compared ignoring case, and an equal
					// user id.
					if (sessionUser != null && sessionUser.getProfileName().equalsIgnoreCase(userProfile)
							&& sessionUser.getId().equals(user.getId())) {

						if (sessionUser instanceof BasicAuthenticatedUser) {
							// The replacement keeps the original authentication timestamp, so
							// refreshing the data does not restart the login time.
							session.setAttribute("authUser",
									new Login.ClassicUser(new BasicAuthenticatedUser(user, sessionUser.getAuthenticationTimestamp())));
						} else {
							// Only fires when assertions are enabled; otherwise the session
							// attribute is left as it was.
							assert false : "Current session user isn't an authenticated user";
						}
					}
				}
			}
			finally {
				// As in the other mutators, waiting in finally means the caller sees the
				// notification complete even if the alteration threw.
				Future<?> f = context.getUserSourceManager().notifyUserAltered(profile.getProfileId());
				f.get();
			}
		}
		return ui;
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse removeUser(GatewayContext context, HttpSession session,
								 String projectName, String userProfile,
								 Locale locale,
								 String username) throws Exception {
		// getUser resolves the profile and may throw with code 202; a missing username yields an
		// error response instead of an exception.
		User user = getUser(context, session, projectName, userProfile, username);
		if (user == null) {
			UIResponse ui = new UIResponse(locale);
			ui.error("User %s not found", username);
			return ui;
		}

		// Delegates with a single-element list so the system source check and the notification
		// come from removeUsers.
		return removeUsers(context, session, projectName, userProfile, locale, Collections.singletonList(user));
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse removeUsers(GatewayContext context, HttpSession session,
								  String projectName, String userProfile,
								  Locale locale,
								  List<User> users) throws Exception {
		UIResponse ui = new UIResponse(locale);
		userProfile = wrapProjectProfile(context, projectName, userProfile);

		try {
			checkForDefaultProfile(context, userProfile);
		}
		catch (GatewayFunctionException e) {
			ui.error(e.getMessage());
			return ui;
		}

		UserSourceProfile profile;
		try {
			profile = context.getUserSourceManager().getProfile(userProfile);
		}
		catch (IllegalArgumentException ex) {
			ui.error(ex.getMessage());
			return ui;
		}

		try {
			// Users are removed in list order, each reporting into the same response.
			for (User user : users) {
				profile.removeUser(user, ui);
			}
		}
		finally {
			Future<?> f = context.getUserSourceManager().notifyUserAltered(profile.getProfileId());
			f.get();
		}
		return ui;
	}

	@Nonnull
	@GatewayFunction
	public List<HolidayModel> getHolidays(GatewayContext context, HttpSession session,
										  String projectName) {
		// Returns the holiday models held by the schedule manager.
		return context.getScheduleManager().getHolidays();
	}

	@Nullable
	@GatewayFunction
	public HolidayModel getHoliday(GatewayContext context, HttpSession session,
								   String projectName, String holidayName) {
		// Looks up one holiday by name through the schedule manager.
		return context.getScheduleManager().getHoliday(holidayName);
	}

	@Nonnull
	@GatewayFunction
	public List<String> getHolidayNames(GatewayContext context, HttpSession session,
									   String projectName) {
		// Projects each holiday to its name, keeping the order of getHolidays.
		return context.getScheduleManager().getHolidays()
				.stream().map(HolidayModel::getName)
				.collect(Collectors.toList());
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse removeHolidays(GatewayContext context, HttpSession session,
									 String  projectName, Locale locale,
									 List<String> holidays) {
		return UIResponse.wrap(locale, ui -> {
			// Holidays are removed one by one in list order into one response.
			for (String holiday : holidays) {
				context.getScheduleManager().removeHoliday(holiday, ui);
			}
		});
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse addHoliday(GatewayContext context, HttpSession session,
								 String  projectName, Locale locale,
								 HolidayModel holiday) {
		// The schedule manager reports the outcome of adding the holiday into the wrapped
		// response.
		return UIResponse.wrap(locale, ui -> context.getScheduleManager().addHoliday(holiday, ui));
	}

	@ClientProtected(id = "user")
	@GatewayFunction
	public UIResponse editHoliday(GatewayContext context, HttpSession session,
								  String projectName, Locale locale,
								  String name, HolidayModel holiday) {
		// name identifies the stored holiday that the given model replaces.
		return UIResponse.wrap(locale, ui -> context.getScheduleManager().editHoliday(name, holiday, ui));
	}
}
