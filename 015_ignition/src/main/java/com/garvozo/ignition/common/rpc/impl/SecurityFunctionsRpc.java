package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.rpc.RpcInterface;

import java.util.List;

/**
 * Both calls take the credentials again on every use. Nothing is returned that a later call could
 * reuse.
 */
@RpcInterface(packageId = "security")
public interface SecurityFunctionsRpc {

    /**
     * Checks if the given user/password is valid.
     *
     * @param username The username to check against. All systems.
     * @param password The password for the matching user.
     * @param loginProfileName The name of the login source, e.g. 'Default Authentication'
     */
    boolean validateUser(String username, String password, String loginProfileName) throws Exception;

    /**
     * Gets the roles a valid user is a member of.
     *
     * @param username The username for the matching user. All systems.
     * @param password The password for the matching user.
     * @param loginProfileName The name of the login source, e.g. 'Default Authentication'
     */
    List<String> getUserRoles(String username, String password, String loginProfileName) throws Exception;
}
