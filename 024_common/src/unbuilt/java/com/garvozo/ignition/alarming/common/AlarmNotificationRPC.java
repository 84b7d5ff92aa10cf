/*
 * Calls for alarm notification: listing notification profiles and the properties of one profile,
 * listing pipelines overall or for one project, and reading, creating, editing and deleting
 * on-call rosters. The calls that change rosters take a locale and return a UIResponse. Six of the
 * nine methods declare throws Exception, so callers must handle a checked failure.
 */
package com.garvozo.ignition.alarming.common;

import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.common.rosters.RosterModel;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.user.User;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

public interface AlarmNotificationRPC {
    List<String> getNotificationProfiles();

    Collection<NotificationProfileProperty<?>> getProfileProperties(String profile) throws Exception;

    List<String> listPipelines();

    List<String> listPipelines(String projectName);

    List<String> getOnCallRosters() throws Exception;

    RosterModel getRoster(String name) throws Exception;

    UIResponse editRoster(Locale locale, String name, List<User> users) throws Exception;

    UIResponse createRoster(Locale locale, String name) throws Exception;

    UIResponse deleteRosters(Locale locale, @Nonnull List<String> names) throws Exception;
}
