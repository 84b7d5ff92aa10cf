package com.garvozo.ignition.alarming.roster;

import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.User;

import java.util.List;

/**
 * This interface enables the alarming system to work with rosters.
 */
public interface RosterManager {

    /**
     * @return the names of all configured rosters
     */
    List<String> getRosters();

    /**
     * Get the contents of a roster
     *
     * @param rosterName the name of an existing roster
     * @return the members of that roster
     */
    List<User> getRoster(String rosterName);

    /**
     * Edit an existing roster.
     *
     * @param rosterName    the name of an existing roster
     * @param contents      the contents to replace the existing contents with
     * @param uiFeedback    gets fed any messages that the operation might generate
     */
    void editRoster(String rosterName, List<User> contents, UICallback uiFeedback);

    /**
     * Delete an existing roster.
     *
     * @param roster        the roster to delete
     * @param uiFeedback    gets fed any messages that the operation might generate
     */
    void deleteRosters(List<String> roster, UICallback uiFeedback);

}
