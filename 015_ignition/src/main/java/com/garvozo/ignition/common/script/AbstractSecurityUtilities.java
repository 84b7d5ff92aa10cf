/*
 * Declares two checks for subclasses to supply: validating a user's credentials against a named
 * profile, and listing that user's roles.
 */
package com.garvozo.ignition.common.script;

import java.util.List;

public abstract class AbstractSecurityUtilities {
	protected abstract boolean isValidUser(String authProfile, String username, String password) throws Exception;
	protected abstract List<String> getUserRoles(String authProfileName, String username, String password) throws Exception;
}
