package com.garvozo.ignition.alarming.roster;

import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.User;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public interface RosterManager {


    List<String> getRosters();


    /**
     * Returns the users in the specified roster.
     *
     * @param name the name of the roster.
     * @return the users in the specified roster.
     */
    List<User> getRoster(String name);

    /**
     * Unlike addUsers and removeUsers, these parameters carry no nullability annotations.
     */
    void editRoster(String rosterName, List<User> users, UICallback cb);

    /**
     * The roster name and users are required, but the callback may be null, as in removeUsers.
     */
    void addUsers(@NonNull String rosterName, @NonNull List<User> users, @Nullable  UICallback cb);

    void removeUsers(@NonNull String rosterName, @NonNull List<User> users, @Nullable  UICallback cb);

    void deleteRosters(List<String> rosters, UICallback cb);

}
