/*
 * Reads users and groups from an LDAP directory, Active Directory by default, and authenticates
 * users by username and password or by badge, passing other challenges to an SSO helper. Setters
 * either store filters and attribute names here or pass connection settings to the shared
 * LDAPHelper; the search-base setters also parse the arrays that searches use, and user and role
 * retrieval throw while those arrays are null. Each user search builds a fresh UserSearchHandler
 * whose role caches last only for that search. It turns each entry into a BasicUser and keeps only
 * memberOf groups that resolve under the role bases, optionally chasing nested groups. Its
 * endBatch then swaps each group DN for the group's name.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.google.common.collect.HashMultimap;
import com.garvozo.ignition.common.role.BasicRole;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.authentication.resources.ExtraLdapAttribute;
import com.garvozo.ignition.gateway.authentication.resources.LdapAttribute;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.user.AbstractUserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapReferralException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The class that actually pulls users from the LDAP source.
 */
public class ActiveDirectoryUserSource extends AbstractUserSourceProfile implements SSOCompatibleADUserSource {

    /**
     * Assigned once in the constructor with the profile name as MDC context, then shared with the
     * LDAPHelper and ExtraLdapAttributes built there.
     */
    LoggerEx log;

    // Default Search filters.
    public static final String DEFAULT_USER_SEARCH_FILTER = "(&(objectClass=user)(sAMAccountName={0}))";
    /**
     * Lists every entry whose objectClass includes user, leaving out entries that are also
     * computers.
     */
    public static final String DEFAULT_USER_LIST_FILTER = "(&(objectClass=user)(!(objectClass=computer)))";
    public static final String DEFAULT_ROLE_LIST_FILTER = "(objectClass=group)";

    /**
     * Raw configured text, kept alongside userBases; searches read only the parsed userBases
     * array.
     */
    String userSearchBase;
    String userSearchFilter = DEFAULT_USER_SEARCH_FILTER;
    String userListFilter = DEFAULT_USER_LIST_FILTER;

    String roleSearchBase;
    String roleSearchFilter = DEFAULT_ROLE_LIST_FILTER;

    /**
     * Attribute on a user entry that lists the DNs of the user's groups; findGroupsByMemberOf
     * reads it.
     */
    String userRoleAttribute = "memberOf";
    /**
     * The same kind of attribute read on group entries; nested-group chasing follows it upward.
     */
    String groupRoleAttribute = "memberOf";

    /**
     * If this is null or blank when a RoleSearchHandler is built, role names come from
     * distinguishedName instead.
     */
    String roleNameAttribute = "cn";
    /**
     * Passed to ldap.getIdFromAttribute to produce the role id; setRoleIdAttribute also registers
     * the name with the helper as binary when binary() is true.
     */
    LdapAttribute roleIdAttribute = new LdapAttribute("objectGUID", true);

    String fullNameAttribute = "name";
    String emailAttribute = "mail";
    String phoneAttribute = "telephoneNumber";
    String smsAttribute = "mobile";

    String userNameAttribute = "sAMAccountName";
    LdapAttribute userIdAttribute = new LdapAttribute("objectGUID", true);

    /**
     * When blank, badge authentication returns null at once and createUser never sets User.Badge;
     * when null, it is also left out of the requested attributes.
     */
    String badgeAttribute;
    /**
     * When blank, badge lookup lists every user through userListFilter and matches the badge in
     * memory.
     */
    String badgeSearchFilter;

    private final LDAPHelper ldap;
    private final SsoHelper authHelper;
    /**
     * Parsed by setUserSearchBase; null until that setter runs, and getUsers, getUser and badge
     * search throw an Exception while it is null.
     */
    private String[] userBases;
    /**
     * Parsed by setRoleSearchBase; getRoles throws while it is null, and getRole treats a DN as a
     * role only if it falls under one of these bases.
     */
    private String[] roleBases;
    /**
     * When true, findGroupsByMemberOf also adds every group the user's groups belong to, directly
     * or through other groups.
     */
    private boolean nestedGroups = true;

    private final ExtraLdapAttributes extraLdapAttributes;

    /**
     * Passed to RoleSearchHandler in getRoles and to LDAPHelper.isDnUnderBaseEntry; getRole's
     * per-DN lookup always builds its handler with false.
     */
    private boolean legacyNamingEnabled;

    @SuppressWarnings("unused")
    public ActiveDirectoryUserSource(UserSourceProfileKernel kernel) {
        super(kernel);

        //noinspection ConstantConditions
        String name = getName();

        log = LoggerEx.newBuilder()
            .mdcContext("userSource", name)
            .build("UserSource.ActiveDirectory");

        // ldap is assigned before ExtraLdapAttributes, which is given this helper, is built.
        ldap = new LDAPHelper(kernel.getContext(), log);
        authHelper = new SsoHelper(this);
        extraLdapAttributes = new ExtraLdapAttributes(ldap, log);
    }

    @Override
    public void startup(UserSourceManager manager) {
        super.startup(manager);
        // Port check runs first; failure to detect the server type is logged but does not stop
        // startup.
        ldap.checkPorts();
        try {
            log.info("LDAP server type detected: " + ldap.getLdapServerType());
        } catch (Exception e) {
            log.error("Error encountered detecting LDAP server type.", e);
        }
    }

    @Override
    public @NonNull
    Collection<User> getUsers() throws Exception {
        //Throws if userBases String[] is null.
        if (userBases == null) {
            throw new Exception("Invalid configuration for user retrieval.");
        }
        // A null argument array leaves the filter without substitution; a new handler per call
        // means group lookups are not cached between calls.
        return ldap.search(userBases, userListFilter, null, new UserSearchHandler());
    }

    @Override
    public @NonNull
    Optional<User> getUser(String userName) throws Exception {
        //Throws if userBases String[] is null.
        if (userBases == null) {
            throw new Exception("Invalid configuration for user retrieval.");
        }
        //Username substituted into filter.
        return ldap.search(userBases, userSearchFilter, new String[]{userName}, new UserSearchHandler())
            .stream()
            .filter(user -> StringUtils.equalsIgnoreCase(user.get(User.Username), userName))
            .findFirst();
    }

    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        return authHelper.authenticate(challenge);
    }

    /**
     * Wraps any lookup error in an Exception, so a connection failure surfaces as an error to the
     * caller instead of a wrong password, and no failed attempt is counted for it.
     */
    private boolean isPasswordInvalid(String uname, String pwd) throws Exception {
        try {
            return !ldap.isUserValid(uname, pwd);
        } catch (Exception ex) {
            throw new Exception("Error while authenticating through LDAP.", ex);
        }
    }


    @Override
    public AuthenticatedUser authenticateBadge(String badge, @Nullable String pwd, boolean passwordRequired)
            throws Exception {
        if (StringUtils.isBlank(badgeAttribute)) {
            LogUtil.logOncePerMinute(
                    log, Level.WARN, Level.DEBUG, "Unable to authenticate using badge: Badge Attribute is blank"
            );
            return null;
        }

        Collection<User> users;
        // With no badge filter, every user is fetched; otherwise the badge goes into {0} of
        // badgeSearchFilter and searches userBases.
        if (StringUtils.isBlank(badgeSearchFilter)) {
            users = getUsers();
        } else {
            if (userBases == null) {
                throw new Exception("Invalid configuration for user retrieval.");
            }
            users = ldap.search(
                    userBases,
                    badgeSearchFilter,
                    new String[]{badge},
                    new UserSearchHandler()
            );
        }

        // Even with a search filter, only users whose User.Badge equals the given badge, ignoring
        // case, count, so a loose filter still cannot match the wrong person.
        List<User> filteredUsers =
                users.stream().filter(user -> StringUtils.equalsIgnoreCase(badge, user.get(User.Badge))).toList();

        int count = filteredUsers.size();
        // Exactly one match is required. Two users sharing badge "1234" give an ambiguity warning
        // and null; none gives null with a trace message.
        if (count == 1) {
            User user = filteredUsers.get(0);
            String uname = user.get(User.Username);

            // Lockout is checked before any password bind, so a locked-out user gets no further
            // password attempts through this path.
            if (isLockedOut(uname)) {
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is locked out", uname));
                return null;
            }

            // With passwordRequired false the badge alone suffices and pwd is never checked.
            // Otherwise a wrong password is counted, and a true result from notifyFailedAttempt
            // means this attempt caused the lockout.
            if (passwordRequired && isPasswordInvalid(uname, pwd)) {
                if (notifyFailedAttempt(uname)) {
                    LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is now locked out", uname));
                }
                return null;
            }

            return new BasicAuthenticatedUser(user, new Date());
        } else if (count > 1) {
            // Joins with ", " and wraps the whole list once in quotes. Example: users alice and
            // bob give 'alice, bob'.
            LogUtil.logOncePerMinute(
                    log, Level.WARN, Level.DEBUG, String.format(
                            "User with badge '%s' is ambiguous - could be one of: %s",
                            badge,
                            filteredUsers.stream()
                                    .map(user -> user.get(User.Username))
                                    .collect(Collectors.joining(", ", "'", "'"))
                    )
            );
            return null;
        } else {
            log.tracef("User with badge %s LDAP search returned zero results: authentication failed.", badge);
            return null;
        }
    }

    @Override
    public AuthenticatedUser authenticateUsernamePassword(String uname, String pwd)
            throws Exception {

        // Checked first so a locked-out user causes no bind against the directory.
        if (isLockedOut(uname)) {
            LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is locked out", uname));
            return null;
        }

        LdapContext ctx = null;
        try {
            // Opens a context with the user's own credentials and makes a first request on it; a
            // credential rejection while opening or during this request is caught as
            // AuthenticationException below.
            ctx = ldap.openContext(uname, pwd);
            log.trace("Binding to LDAP...");
            ctx.getAttributes("", null);

            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // The user's groups are looked up through the user's own bound context, searching the
            // full subtree under each user base.
            List<User> retList = ldap.search(ctx,
                    userBases,
                    userSearchFilter,
                    new String[]{uname},
                    controls,
                    new UserSearchHandler()
            );

            // Takes the first result without the case-insensitive username check that getUser
            // applies.
            if (!retList.isEmpty()) {
                return new BasicAuthenticatedUser(retList.get(0), new Date());
            } else {
                log.debugf("Unable to find user \"%s\"'s groups but authentication succeeded. Returning with zero roles.",
                    uname);
                //noinspection ConstantConditions
                String profileName = getName();
                // The bind proved the password, so an authenticated user is still returned, with
                // uname passed as both middle arguments and an empty role list.
                return new BasicAuthenticatedUser(profileName, uname, uname, new ArrayList<>(0));
            }
        } catch (AuthenticationException ex) {
            log.debug(String.format("Authentication as user \"%s\" failed with AuthenticationException: %s", uname, ex.getMessage()));
            if (notifyFailedAttempt(uname)) {
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is now locked out", uname));
            }
            return null;
        } catch (NamingException ex) {
            if (ex instanceof LdapReferralException referralEx) {
                ldap.maybeLogReferralException(referralEx);
            }
            log.debug(String.format("Authentication as user \"%s\" failed with NamingException: %s", uname, ex.getMessage()));
            return null;
        } finally {
            // Runs on every path, including when openContext threw and ctx is still null.
            ldap.closeQuietly(ctx);
        }
    }

    @Override
    public User findSSOUser(String uname) throws Exception {
        // Searches with the configured search filter, returning the first entry or null when
        // nothing matches.
        List<User> users = ldap.search(userBases,
                userSearchFilter,
                new String[]{uname},
                new UserSearchHandler()
        );

        if (CollectionUtils.isNotEmpty(users)) {
            return users.get(0);
        }
        return null;
    }

    @Override
    public @NonNull Collection<Role> getRoles() throws Exception {
        if (roleBases == null) {
            throw new Exception("Invalid configuration for role retrieval.");
        }

        // Each group becomes a BasicRole keyed by this profile's name and the group's id, with its
        // display name set from the role name attribute.
        return ldap.search(roleBases, roleSearchFilter, null, new RoleSearchHandler(legacyNamingEnabled)).stream()
            .<Role>map(role -> {
                BasicRole basicRole = new BasicRole(getName(), role.id());
                basicRole.setName(role.name());
                return basicRole;
            })
            .toList();
    }


    /**
     * Writes each attribute at trace level: a single value is printed directly, and a multi-valued
     * attribute is gathered into a list so all values appear on one line.
     */
    private void traceAttributes(Attributes attr) throws NamingException {

        NamingEnumeration<? extends Attribute> ne = attr.getAll();
        while (ne.hasMore()) {
            Attribute attribute = ne.next();

            if (attribute.size() == 1) {
                log.tracef("\t%s=%s", attribute.getID(), attribute.get());
            } else {
                List<Object> all = new ArrayList<>(attribute.size());
                for (int i = 0; i < attribute.size(); i++) {
                    all.add(attribute.get(i));
                }
                log.tracef("\t%s=%s", attribute.getID(), all);
            }
        }
    }

    /**
     * Builds User objects for one search; its two caches are filled during create and reused by
     * endBatch, so each handler should serve only one search.
     */
    private class UserSearchHandler implements LDAPHelper.SearchHandler<User> {

        /**
         * Keyed by lowercased DN. A cached null marks a DN outside the role bases or not matching
         * the role filter, so containsKey, not get, tells a known miss from an unknown DN.
         */
        private final Map<String, LdapRole> roleCache;
        /**
         * Maps a group DN to its parent group DNs within the role bases; a single null entry marks
         * a group already found to have no such parents.
         */
        private final HashMultimap<String, String> groupMemberOfCache;

        // List of all attributes that the LDAP server should send back as part of a response.
        // This list already includes the name and memberOf attributes.
        private final List<String> returnedAttributes;

        UserSearchHandler() {
            roleCache = new HashMap<>();
            groupMemberOfCache = HashMultimap.create();

            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
            // optional attributes are appended.
            List<String> baseAttributes = Arrays.asList(userNameAttribute,
                    emailAttribute,
                    phoneAttribute,
                    smsAttribute,
                    fullNameAttribute,
                    userRoleAttribute,
                    userIdAttribute.name()
            );

            returnedAttributes = new ArrayList<>(baseAttributes);

            if (badgeAttribute != null) {
                returnedAttributes.add(badgeAttribute);
            }


            returnedAttributes.addAll(extraLdapAttributes.getAttributes());

        }

        /**
         * After a batch, rewrites each entry of the list returned by user.getRoles() from a group
         * DN to the group's name, reusing roleCache from create.
         */
        @Override
        public void endBatch(LdapContext ctx, List<User> users) {
            for (User user : users) {
                List<String> roles = user.getRoles();
                ListIterator<String> iter = roles.listIterator();
                while (iter.hasNext()) {
                    String roleDN = iter.next();
                    LdapRole role = null;
                    try {
                        role = getRole(ctx, roleDN);
                    } catch (Exception e) {
                        log.debug("Failed to look up role name for role.", e);
                    }

                    // The DN is left in place when the lookup fails, the group is filtered out, or
                    // it has no name.
                    if (role == null || role.name() == null) {
                        log.debug("Unable to look up role name for role: " + roleDN);
                    } else {
                        iter.set(role.name());
                    }
                }
            }
        }

        @Override
        public User create(LdapContext ctx, SearchResult result) throws Exception {
            User user = createUser(ctx, result);
            log.debugf("Successfully loaded user: \"%s\"", user);
            return user;
        }

        @Override
        public String getNoun() {
            return "user";
        }

        @Override
        public List<String> getReturnedAttributes() {
            return returnedAttributes;
        }


        /**
         * Called once per search result; reads attributes by the names configured at handler
         * construction.
         */
        private User createUser(LdapContext ctx, SearchResult result) throws Exception {

            Attributes attr = result.getAttributes();

            if (log.isTraceEnabled()) {
                log.trace("Creating user from LDAP attribute set:");
                traceAttributes(attr);
            }

            // The username is the first value of the username attribute; the user id comes from
            // the configured id attribute through the helper.
            String username = attr.get(userNameAttribute).get().toString();
            String userId = ldap.getIdFromAttribute(attr, userIdAttribute);

            List<String> groups = findGroupsByMemberOf(ctx, attr);

            List<ContactInfo> contactInfo = new ArrayList<>();
            addContactInfo(contactInfo, attr, emailAttribute, ContactType.EMAIL);
            addContactInfo(contactInfo, attr, phoneAttribute, ContactType.PHONE);
            addContactInfo(contactInfo, attr, smsAttribute, ContactType.SMS);

            // Drops the three contact types already handled above so they are not added twice;
            // every other registered type is read from an attribute named after its display name.
            Set<ContactType> contactTypes =
                getContext().getUserSourceManager()
                    .getRegisteredContactTypes();
            contactTypes.remove(ContactType.EMAIL);
            contactTypes.remove(ContactType.PHONE);
            contactTypes.remove(ContactType.SMS);

            for (ContactType contactType : contactTypes) {
                addContactInfo(contactInfo, attr, contactType.getDisplayName().toString(), contactType);
            }

            //noinspection ConstantConditions
            String profileName = getName();

            User user = new BasicUser(profileName, userId, groups)
                    .setContactInfo(contactInfo);
            user.set(User.Username, username);

            // The full name splits at its last space. Example: "Mary Ann Smith" gives first name
            // "Mary Ann" and last name "Smith"; "Cher" gives only a first name.
            Attribute name = attr.get(fullNameAttribute);
            if (name != null) {
                String nameStr = name.get().toString();
                int space = nameStr.lastIndexOf(' ');
                if (space < 0) {
                    user.set(User.FirstName, nameStr);
                } else {
                    user.set(User.FirstName, nameStr.substring(0, space));
                    user.set(User.LastName, nameStr.substring(space + 1));
                }
            }

            // The badge is read only when a badge attribute is configured, and only its first
            // value is used.
            if (StringUtils.isNotBlank(badgeAttribute)) {
                Attribute badge = attr.get(badgeAttribute);
                if (badge != null) {
                    String badgeStr = badge.get().toString();
                    user.set(User.Badge, badgeStr);
                }
            }

            // Extra configured attributes are copied onto the user last, after the standard fields
            // are set.
            extraLdapAttributes.loadProperties(user, attr);

            return user;
        }

        /**
         * Get all the groups to which the passed-in search result belongs.
         *
         * @param ctx  the naming context
         * @param attr the Attributes representing the search result.
         * @return a list of strings representing the groups to which the search result belongs.
         */
        private List<String> findGroupsByMemberOf(LdapContext ctx, Attributes attr) throws Exception {
            Attribute memberOf = attr.get(userRoleAttribute);

            List<String> groupsToReturn = new ArrayList<>();
            if (memberOf != null) {
                // Do some filtering.  Only include groups under the configured search bases
                for (int i = 0; i < memberOf.size(); i++) {
                    String groupDn = (String) memberOf.get(i);
                    // A non-null role means the DN is under a role base and its entry matches
                    // roleSearchFilter; anything else is dropped from the user's groups.
                    if (getRole(ctx, groupDn) != null) {
                        groupsToReturn.add(groupDn);
                    }
                }
            }

            // Breadth-first walk up the group tree. Example: user in A, A in B, B in C: round one
            // chases [A] and finds B, round two finds C, round three finds nothing and ends,
            // giving [A, B, C].
            if (nestedGroups) {

                Collection<String> groupsToChase = new ArrayList<>(groupsToReturn);
                Collection<String> groupsFound = new ArrayList<>();
                while (!groupsToChase.isEmpty()) {
                    groupsFound.clear();
                    for (String dn : groupsToChase) {
                        // A cached group reuses its known parents; the null marker means it has
                        // none, so nothing is added.
                        if (groupMemberOfCache.containsKey(dn)) {
                            if (!groupMemberOfCache.containsEntry(dn, null)) {
                                groupsFound.addAll(groupMemberOfCache.get(dn));
                            }
                        } else {
                            LdapRole role = getRole(ctx, dn);

                            if (role != null) {
                                List<String> groupDns = role.memberOf();
                                if (groupDns != null) {
                                    for (String groupDn : groupDns) {

                                        // Do some filtering.  Only include groups under the configured search bases
                                        if (getRole(ctx, groupDn) != null) {
                                            groupsFound.add(groupDn);
                                            groupMemberOfCache.put(dn, groupDn);
                                        }
                                    }
                                }
                            }

                            // Records that this group has no parents in the role bases, so later
                            // users in the same search skip the lookup.
                            if (!groupMemberOfCache.containsKey(dn)) {
                                groupMemberOfCache.put(dn, null);
                            }
                        }
                    }

                    groupsToChase.clear();
                    if (!groupsFound.isEmpty()) {
                        // Removing groups already returned stops cycles: if A is in B and B is in
                        // A, the second round finds A again, removes it, and the loop ends.
                        groupsFound.removeAll(groupsToReturn);
                        groupsToChase.addAll(groupsFound);
                        groupsToReturn.addAll(groupsFound);
                    }
                }
            }

            return groupsToReturn;
        }

        /**
         * Resolves one group DN to an LdapRole, or null, caching both outcomes by lowercased DN.
         */
        private LdapRole getRole(LdapContext ctx, String dn) throws Exception {

            if (dn == null) {
                return null;
            }

            // Lowercasing makes cache hits and the base check ignore DN case, so "CN=Ops,DC=x" and
            // "cn=ops,dc=x" share one entry.
            final String lowerDn = dn.toLowerCase();

            if (roleCache.containsKey(lowerDn)) {
                return roleCache.get(lowerDn);
            } else {
                // Are we under a set of configured search bases? If not, then return null
                if (Arrays.stream(roleBases).noneMatch(
                        baseEntry -> LDAPHelper.isDnUnderBaseEntry(lowerDn, baseEntry, legacyNamingEnabled))) {
                    log.debug(
                            "Not returning role for role '" + lowerDn +
                                    "' as it does not fall under any of the role search bases."
                    );
                    roleCache.put(lowerDn, null);
                    return null;
                }

                SearchControls controls = new SearchControls();
                // OBJECT_SCOPE searches only the entry at this DN, so the role is returned only
                // when that entry itself matches roleSearchFilter.
                controls.setSearchScope(SearchControls.OBJECT_SCOPE);
                List<LdapRole> fetchedRoles = ldap.search(ctx,
                        new String[]{lowerDn},
                        roleSearchFilter,
                        null,
                        controls,
                        new RoleSearchHandler(false),
                        false
                );

                LdapRole role = null;
                if (!fetchedRoles.isEmpty()) {
                    role = fetchedRoles.get(0);
                } else {
                    // We found a role that's under a configured search base but doesn't correspond to an existing
                    // role.
                    log.debug(
                            "Not returning role for role '" + lowerDn +
                                    "' as it either does not exist " + "or it does not meet the search filter."
                    );
                }
                // A null result is cached too, so a missing or filtered group is queried at most
                // once per handler.
                roleCache.put(lowerDn, role);
                return role;
            }
        }

        @Override
        public boolean legacyNamingEnabled() {
            return legacyNamingEnabled;
        }
    }

    /**
     * Adds one ContactInfo per non-null value of the attribute, so a multi-valued mail attribute
     * yields several email entries; a blank attribute name or missing attribute adds nothing.
     */
    static void addContactInfo(List<ContactInfo> contactInfo,
                               Attributes user,
                               String attribute,
                               ContactType contactType) throws NamingException {
        if (StringUtils.isNotBlank(attribute)) {
            Attribute attrValue = user.get(attribute);
            if (attrValue != null && attrValue.size() > 0) {
                for (int i = 0; i < attrValue.size(); i++) {
                    Object value = attrValue.get(i);
                    if (value != null) {
                        contactInfo.add(new ContactInfo(contactType.getContactType(), value.toString()));
                    }
                }
            }
        }
    }

    /**
     * memberOf is null when the group entry has no group-role attribute, which
     * findGroupsByMemberOf treats like having no parents.
     */
    private record LdapRole(String dn, String id, String name, List<String> memberOf) {}

    /**
     * Builds LdapRole records from group entries, for getRoles listings and single-DN lookups in
     * getRole.
     */
    private class RoleSearchHandler implements LDAPHelper.SearchHandler<LdapRole> {

        /**
         * Fallback used when the configured role name attribute is null or blank.
         */
        String nameAttribute = "distinguishedName";

        final List<String> returnedAttributes;

        final boolean legacyNamingEnabled;

        public RoleSearchHandler(boolean legacyNamingEnabled) {
            if (roleNameAttribute != null && !roleNameAttribute.trim().isEmpty()) {
                nameAttribute = roleNameAttribute.trim();
            }
            // Requests only the name, parent-group and id attributes, captured from the fields as
            // they are when this handler is built.
            returnedAttributes = Arrays.asList(nameAttribute, groupRoleAttribute, roleIdAttribute.name());
            this.legacyNamingEnabled = legacyNamingEnabled;
        }

        @Override
        public LdapRole create(LdapContext ctx, SearchResult result) throws Exception {
            Attributes attr = result.getAttributes();

            if (log.isTraceEnabled()) {
                log.trace("Creating group from LDAP attribute set:");
                traceAttributes(attr);
            }

            String roleId = ldap.getIdFromAttribute(attr, roleIdAttribute);

            // Every value of the group-role attribute is copied as a string, keeping the parent
            // DNs in the order the enumeration returns them.
            Attribute memberOfAttr = attr.get(groupRoleAttribute);
            List<String> memberOf = null;
            if (memberOfAttr != null) {
                memberOf = new ArrayList<>();
                NamingEnumeration<?> ne = memberOfAttr.getAll();
                while (ne.hasMoreElements()) {
                    memberOf.add(ne.nextElement().toString());
                }
            }
            // The full DN comes from the search result, not from any attribute, so it is present
            // even when distinguishedName is not requested.
            String dn = result.getNameInNamespace();
            String name = (String) attr.get(nameAttribute).get();

            return new LdapRole(dn, roleId, name, memberOf);
        }

        @Override
        public String getNoun() {
            return "roles";
        }

        @Override
        public List<String> getReturnedAttributes() {
            return returnedAttributes;
        }

        @Override
        public boolean legacyNamingEnabled() {
            return legacyNamingEnabled;
        }
    }

    /**
     * Set the ldap host.
     *
     * @param ldapHost Ldap host to set.
     */
    public void setLdapHost(String ldapHost) {
        ldap.setLdapHost(ldapHost);
    }

    /**
     * Set the port that the LDAP provider is running on.
     *
     * @param ldapPort Port which LDAP listens on.
     */
    public void setLdapPort(String ldapPort) {
        ldap.setLdapPort(ldapPort);
    }

    /**
     * Set the password used when connecting to the LDAP server.
     *
     * @param profilePassword Password for LDAP server.
     */
    public void setProfilePassword(SecretConfig profilePassword) {
        ldap.setProfilePassword(profilePassword);
    }

    /**
     * Username for connecting to the LDAP server
     *
     * @param profileUsername Username for LDAP server.
     */
    public void setProfileUsername(String profileUsername) {
        ldap.setProfileUsername(profileUsername);
    }

    /**
     * Set the roleSearchBase
     *
     * @param roleSearchBase Full named entry for a root of where to search for roles.
     */
    public void setRoleSearchBase(String roleSearchBase) {
        this.roleSearchBase = roleSearchBase;
        // Stores the raw string and parses it into the roleBases array that getRoles and getRole
        // use.
        roleBases = LDAPHelper.parseBasePatternString(roleSearchBase);
    }

    /**
     * Set the role search filter.
     *
     * @param roleSearchFilter filter for role search.
     */
    public void setRoleSearchFilter(String roleSearchFilter) {
        this.roleSearchFilter = roleSearchFilter;
    }

    /**
     * Set the secondary LDAP name for lookups.
     *
     * @param secondaryLdapHost Secondary LDAP name used for lookup.
     */
    public void setSecondaryLdapHost(String secondaryLdapHost) {
        ldap.setSecondaryLdapHost(secondaryLdapHost);
    }

    /**
     * Set the secondary port used to connect to the secondary LDAP server.
     *
     * @param secondaryLdapPort Port of the secondary LDAP server.
     */
    public void setSecondaryLdapPort(String secondaryLdapPort) {
        ldap.setSecondaryLdapPort(secondaryLdapPort);
    }

    /**
     * Set the username attribute.
     *
     * @param usernameAttribute Attribute that signifies the user's username.
     */
    public void setUserNameAttribute(String usernameAttribute) {
        this.userNameAttribute = usernameAttribute;
    }

    /**
     * Set the user ID attribute
     * @param userIdAttribute The user ID attribute
     */
    public void setUserIdAttribute(LdapAttribute userIdAttribute) {
        this.userIdAttribute = userIdAttribute;
        // A binary id attribute is registered with the helper by name; a non-binary one adds
        // nothing.
        if (userIdAttribute.binary()) {
            ldap.addBinaryAttributes(List.of( userIdAttribute.name()));
        }
    }

    /**
     * Set the username prefix.
     *
     * @param usernamePrefix Prefix for usernames.
     */
    public void setUsernamePrefix(String usernamePrefix) {
        ldap.setUsernamePrefix(usernamePrefix);
    }

    /**
     * Set the username suffix.
     *
     * @param usernameSuffix Suffix for usernames.
     */
    public void setUsernameSuffix(String usernameSuffix) {
        ldap.setUsernameSuffix(usernameSuffix);
    }

    /**
     * Toggle usage of prefix and suffix.
     *
     * @param usePrefixAndSuffixForGatewayUser whether or not the server is using the prefix and suffix for the
     *                                         gateway user.
     */
    public void setUsePrefixAndSuffixForGatewayUser(boolean usePrefixAndSuffixForGatewayUser) {
        ldap.setUsePrefixAndSuffixForGatewayUser(usePrefixAndSuffixForGatewayUser);
    }

    /**
     * Should the server use SSL when connecting?
     *
     * @param useSsl whether or not the server is using SSL.
     */
    public void setUseSSL(boolean useSsl) {
        ldap.setUseSSL(useSsl);
    }

    /**
     * Toggle whether anonymous authentication is allowed.
     *
     * @param anon whether anonymous authentication is allowed.
     */
    public void setAllowAnon(boolean anon) {
        ldap.setAllowAnon(anon);
    }

    /**
     * Set the security authentication type.
     *
     * @param securityAuthentication Authentication type.
     */
    public void setSecurityAuthentication(LDAPHelper.AuthType securityAuthentication) {
        ldap.setSecurityAuthentication(securityAuthentication);
    }

    /**
     * Set the security protocol type.
     *
     * @param securityProtocol Protocol type.
     */
    @SuppressWarnings("unused")
    public void setSecurityProtocol(LDAPHelper.ProtocolType securityProtocol) {
        ldap.setSecurityProtocol(securityProtocol);
    }

    /**
     * Set the connection timeout for the ldap server.
     *
     * @param connectTimeout - How long to wait for a connection attempt before giving up, in milliseconds.
     */
    public void setConnectTimeout(Long connectTimeout) {
        ldap.setConnectTimeout(connectTimeout);
    }

    /**
     * Set the read timeout for the ldap server.
     *
     * @param readTimeout - How long to wait for read operations before giving up, in milliseconds.
     */
    public void setReadTimeout(Long readTimeout) {
        ldap.setReadTimeout(readTimeout);
    }

    /**
     * Set the userSearchBase.
     *
     * @param userSearchBase full named entry for a root of where to search for users.
     */
    public void setUserSearchBase(String userSearchBase) {
        this.userSearchBase = userSearchBase;
        // Stores the raw string and parses it into the userBases array that user searches use.
        userBases = LDAPHelper.parseBasePatternString(userSearchBase);
    }

    /**
     * Set the user search filter.
     *
     * @param userSearchFilter filter for user search.
     */
    public void setUserSearchFilter(String userSearchFilter) {
        this.userSearchFilter = userSearchFilter;
    }

    /**
     * Set the user list search filter.
     *
     * @param userListFilter filter for user list search.
     */
    public void setUserListFilter(String userListFilter) {
        this.userListFilter = userListFilter;
    }

    /**
     * Set the role name attribute.
     *
     * @param roleNameAttribute - Name of the Ldap role attribute holding the role name.
     */
    public void setRoleNameAttribute(String roleNameAttribute) {
        // Read when a RoleSearchHandler is built, so a change applies to searches started
        // afterward.
        this.roleNameAttribute = roleNameAttribute;
    }

    /**
     * Sets the role ID attribute.
     */
    public void setRoleIdAttribute(LdapAttribute roleIdAttribute) {
        this.roleIdAttribute = roleIdAttribute;
        if (roleIdAttribute.binary()) {
            ldap.addBinaryAttributes(List.of(roleIdAttribute.name()));
        }
    }

    public void setFullNameAttribute(String fullNameAttribute) {
        this.fullNameAttribute = fullNameAttribute;
    }

    public void setBadgeAttribute(String badgeAttribute) {
        // Read when each UserSearchHandler is built and on each badge authentication, so it takes
        // effect on the next search.
        this.badgeAttribute = badgeAttribute;
    }

    public void setBadgeSearchFilter(String badgeSearchFilter) {
        this.badgeSearchFilter = badgeSearchFilter;
    }

    public void setExtraUserAttributes(List<ExtraLdapAttribute> extraUserAttributes) {
        extraLdapAttributes.setAttributes(extraUserAttributes);
    }

    /**
     * Name of the attribute that identifies Roles for user search result
     *
     * @param userRoleAttribute String attribute name.
     */
    public void setUserRoleAttribute(String userRoleAttribute) {
        this.userRoleAttribute = userRoleAttribute;
    }

    /**
     * Name of the attribute that identifies Roles for group search result
     *
     * @param groupRoleAttribute String attribute name.
     */
    public void setGroupRoleAttribute(String groupRoleAttribute) {
        this.groupRoleAttribute = groupRoleAttribute;
    }

    /**
     * Nested groups
     *
     * @param nestedGroups true if nested groups are enabled.
     */
    public void setNestedGroups(boolean nestedGroups) {
        // Read on each findGroupsByMemberOf call, so it applies to users created afterward.
        this.nestedGroups = nestedGroups;
    }

    public void setEmailAttribute(String emailAttribute) {
        this.emailAttribute = emailAttribute;
    }

    public void setPhoneAttribute(String phoneAttribute) {
        this.phoneAttribute = phoneAttribute;
    }

    public void setSmsAttribute(String smsAttribute) {
        this.smsAttribute = smsAttribute;
    }

    public void setPageSize(int size) {
        ldap.setPageSize(size);
    }

    public void setSSOEnabled(boolean enabled) {
        authHelper.setEnabled(enabled);
    }

    public void setSSODomain(String ssoDomain) {
        authHelper.setDomain(ssoDomain);
    }

    public void setSaslConfig(SASLConfig saslConfig) {
        ldap.setSaslConfig(saslConfig);
    }

    public void setReferral(LDAPHelper.ReferralType referral) {
        ldap.setReferral(referral);
    }

    public void setLegacyNamingEnabled(boolean legacyNamingEnabled) {
        // Applies to later getRoles calls and base checks in getRole; getRole's own role lookup
        // always passes false.
        this.legacyNamingEnabled = legacyNamingEnabled;
    }
}
