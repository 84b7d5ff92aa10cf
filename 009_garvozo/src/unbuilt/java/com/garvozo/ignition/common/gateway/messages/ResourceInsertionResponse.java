/*
 * A receiver tells the outcome apart by checking isFinished, then whether getErrorMessage or
 * getProjectsWithLockConflict is non-null, because the fields a factory leaves alone keep their
 * defaults of false and null.
 */
package com.garvozo.ignition.common.gateway.messages;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Communicates the final status of a ResourceInsertion request.
 * Each factory method sets one of projectsWithLockConflict | errorMessage | finished.
 */
public class ResourceInsertionResponse implements Serializable {

    boolean finished = false;
    String errorMessage = null;
    List<String> projectsWithLockConflict = null;

    /**
     * A null message leaves every field at its default, just like an unset response.
     */
    public static ResourceInsertionResponse error(String errorMessage) {
        ResourceInsertionResponse irr = new ResourceInsertionResponse();
        irr.errorMessage = errorMessage;
        return irr;
    }

    public static ResourceInsertionResponse locksUnavailable(String... projectsWithLockConflict) {
        ResourceInsertionResponse irr = new ResourceInsertionResponse();
        // Arrays.asList wraps the varargs array in a fixed-size list, so adding to or removing
        // from it throws; a call with no names gives an empty, non-null list.
        irr.projectsWithLockConflict = Arrays.asList(projectsWithLockConflict);
        return irr;
    }

    public static ResourceInsertionResponse finished() {
        ResourceInsertionResponse irr = new ResourceInsertionResponse();
        irr.finished = true;
        return irr;
    }

    public List<String> getProjectsWithLockConflict() {
        return projectsWithLockConflict;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isFinished() {
        return finished;
    }

}
