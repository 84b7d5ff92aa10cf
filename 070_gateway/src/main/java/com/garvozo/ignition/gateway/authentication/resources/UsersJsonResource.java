/*
 * Holds the users and roles of users.json and checks them as they are built. The compact
 * constructor turns null lists into empty ones and wraps the rest as unmodifiable views. It then
 * rejects duplicate usernames or role names (ignoring case), duplicate non-null user UUIDs,
 * duplicate role UUIDs, and any user role UUID that no role has. Each failure throws
 * UsersJsonResourceException.
 */
package com.garvozo.ignition.gateway.authentication.resources;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public record UsersJsonResource(
        List<InternalUserResource> users,
        List<InternalRoleResource> roles) {

    public static final String USERS_JSON = "users.json";

    public UsersJsonResource {

        if (users == null) {
            users =  Collections.emptyList();
        } else {
            // This is a view, not a copy, so later changes to the caller's list still show
            // through.
            users = Collections.unmodifiableList(users);
        }
        if (roles == null) {
            roles = Collections.emptyList();
        } else {
            roles = Collections.unmodifiableList(roles);
        }

        // Names are lowercased, so "Admin" and "admin" count as duplicates.
        List<String> userNames = users.stream().map(u -> u.username().toLowerCase()).toList();
        // Null UUIDs are dropped, so any number of users without a UUID pass the check.
        List<String> userUuids = users.stream().map(InternalUserResource::uuid).filter(Objects::nonNull).toList();
        List<String> roleNames = roles.stream().map(r -> r.rolename().toLowerCase()).toList();
        List<String> roleUuids = roles.stream().map(InternalRoleResource::uuid).toList();

        // Counting each element's frequency finds the first repeated value in list order. For
        // ["a","b","a"], "a" is reported.
        userNames.stream().filter(name -> Collections.frequency(userNames, name) > 1).findFirst().ifPresent(name -> {
            throw new UsersJsonResourceException("Duplicate user found: " + name);
        });

        userUuids.stream().filter(uuid -> Collections.frequency(userUuids, uuid) > 1).findFirst().ifPresent(uuid -> {
            throw new UsersJsonResourceException("Duplicate user UUID found: " + uuid);
        });

        roleNames.stream().filter(name -> Collections.frequency(roleNames, name) > 1).findFirst().ifPresent(name -> {
            throw new UsersJsonResourceException("Duplicate role found: " + name);
        });

        roleUuids.stream().filter(uuid -> Collections.frequency(roleUuids, uuid) > 1).findFirst().ifPresent(uuid -> {
            throw new UsersJsonResourceException("Duplicate role UUID found: " + uuid);
        });

        // A user's role UUIDs must match a defined role UUID exactly, with case counting, unlike
        // the name checks.
        users.forEach(user -> user.roles().forEach(userRoleUuid -> {
            if (roleUuids.stream().noneMatch(roleUuid -> StringUtils.equals(roleUuid, userRoleUuid))) {
                throw new UsersJsonResourceException("User " + user.username() + " has a role " + userRoleUuid + " that is not defined.");
            }
        }));
    }
}
