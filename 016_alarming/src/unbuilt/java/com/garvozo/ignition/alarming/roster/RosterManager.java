/*
 * Declares operations for listing roster names, reading one roster's users, and changing rosters
 * by replacing, adding or removing users or deleting whole rosters, with each change reporting
 * through a UI callback.
 */
package com.garvozo.ignition.alarming.roster;

import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.User;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface RosterManager {

    List<String> getRosters();

    List<User> getRoster(String rosterName);

    void editRoster(String rosterName, List<User> roster, UICallback callback);

    /**
     * The annotations mark the roster name and user list as required, while the callback may be
     * null.
     */
    void addUsers(@Nonnull String rosterName, @Nonnull List<User> users, @Nullable UICallback callback);

    void removeUsers(@Nonnull String rosterName, @Nonnull List<User> users, @Nullable UICallback callback);

    void deleteRosters(List<String> rosterNames, UICallback callback);
}
