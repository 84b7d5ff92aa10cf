/*
 * Provides a user source that checks passwords against an LDAP directory while taking roles,
 * contact info, schedule adjustments and other metadata from internal database records. Database
 * records are matched to directory accounts by username, ignoring case, within this profile.
 * authenticate asks LDAPHelper first and only opens a database session once the password is
 * accepted. getUsers lists either directory accounts, each merged with its internal record if one
 * exists, or only the internal users, depending on listUsersFromAD. That same flag also controls
 * which edit capabilities are offered.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import fenmevik.dataset.SQuery;
import fenmevik.utils.SException;

public class ADInternalHybridUserSource extends InternalUserSource {

    // internal only things.
    private static Property<Long> INTERNAL_ID = new BasicProperty("internal-db-id", Long.class);
    /**
     * userBases is derived from userSearchBase in setUserSearchBase and stays null until that
     * setter runs; getUsers passes it to the directory search.
     */
    String userSearchBase;
    String userBases[];
    /**
     * The default LDAP filter matches user objects but excludes computer accounts, which Active
     * Directory also classes as users.
     */
    String userListFilter = "(&(objectClass=user)(!(objectClass=computer)))";
    /**
     * Names the directory attribute that holds the login name. Its value is matched against
     * internal usernames, so both sides must use the same naming.
     */
    String userNameAttribute = "sAMAccountName";
    LDAPHelper ldap;
    boolean listUsersFromAD = false;

    /**
     * This logger is shared with the LDAPHelper built in the constructor, so directory and
     * database messages carry the same profile identity.
     */
    LoggerEx log = LogUtil.getLogger("UserSource.AD_Internal_Hybrid");

    public ADInternalHybridUserSource(GatewayContext context, long profileId, String name, long cacheTimeout) {
        super(context, profileId, name, cacheTimeout);
        // Attaches an object with a public profileName field to the logger, so log lines can be
        // told apart when several profiles run.
        log.setIdentObject(new Object() {
            public String profileName = name;
        });
        this.ldap = new LDAPHelper(log);

    }

    /**
     * Finds the internal id in three steps, cheapest first. The first step uses the id that
     * UserSearchHandler stored on listed users. The second uses the user id itself if it is
     * already a Long, as it is for internal users. Otherwise a username lookup runs. It returns
     * null when the user has no internal record; alterUser relies on that to decide whether to add
     * a record or update one.
     */
    @Override
    protected Long findUserInternalId(PersistenceSession session, User user) {
        // this should just rarely happen, but will when we save users through the guts of the users section.
        if (user.contains(INTERNAL_ID)) {
            return (Long) user.get(INTERNAL_ID);
        }

        // if for any reason the user is the id. (metadata and rename)
        if (user.getId() instanceof Long) return (Long) user.getId();


        // we were not cool enough to be cached.
        boolean closeSession =false;
        // When the caller passes no session, a private one is opened here. Because the lookup only
        // reads, that session is rolled back and closed afterwards, and a caller's session is left
        // open.
        if(session == null){
            session =context.getPersistenceInterface().getSession();
            closeSession = true;
        }

        try {
            // From here on the id must be a String username; an id of any other type fails this
            // cast.
            String username = (String) user.getId();
            InternalUserRecord record = findInternalUser(session, username);
            return record == null ? null : record.getUserId();
        } finally {
            if(closeSession) {
                session.rollback();
                session.close();
            }
        }
    }


    /**
     * A directory user gets an internal record only when metadata is first saved for them. The
     * missing id therefore sends the first save through addUser, and later saves through
     * alterUser.
     */
    @Override
    public void alterUser(User user, UICallback ui) throws Exception {

        // figure out whether this is a metadata only change
        Long id = findUserInternalId(null, user);
        if (id == null) {
            // this is a user with no internal metadata data yet.
            super.addUser(user, ui);
        } else {

            super.alterUser(user, ui);
        }
    }

    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        // This check lies outside the try below, so this exception reaches the caller unwrapped.
        if (!challenge.containsUsernameAndPassword()) {
            throw new Exception("Authentication using username and password is required.");
        }

        String uname = (String) challenge.get(User.Username);
        String pwd = (String) challenge.get(User.Password);

        log.debugf("Attempting to authenticating user \"%s\"...", uname);

        // blank passwords are rejected before asking LDAP.
        if (pwd == null || pwd.length() == 0) {
            log.warnf("Rejecting login for \"%s\": blank password not permissible.", uname);
            return null;
        }

        PersistenceSession session = null;

        try {
            boolean valid = ldap.isUserValid(uname, pwd);
            if (valid) {
                log.debugf("LDAP accepted password for user \"%s\"", uname);

                // we are valid, we will look for an internal user now.
                session = context.getPersistenceInterface().getSession();
                InternalUserRecord userRec = findInternalUser(session, uname);

                List<String> roles;
                List<ContactInfo> contactInfo;
                List<ScheduleAdjustment> scheduleAdjustments;
                boolean loadProperties = false;
                // Without an internal record the user still authenticates, but with no roles,
                // contact info or schedule adjustments, and no stored properties are loaded.
                if (userRec != null) {
                    roles = getRolesForUser(session, userRec);
                    contactInfo = getContactInfoForUser(session, userRec);
                    scheduleAdjustments = getScheduleAdjustmentsForUser(session, userRec);
                    loadProperties = true;
                } else {
                    roles = Collections.emptyList();
                    contactInfo = Collections.emptyList();
                    scheduleAdjustments = Collections.emptyList();
                }
                // The name is kept exactly as typed at login, not as it is stored in the record,
                // because the record was matched ignoring case.
                BasicAuthenticatedUser user = new BasicAuthenticatedUser(profileName, uname, uname, roles).
                        setContactInfo(contactInfo).
                        setScheduleAdjustments(scheduleAdjustments);

                if (loadProperties) {
                    loadUserProperties(userRec, user);
                    loadExtendedUserProperties(session, userRec, user);
                }
                return user;


            } else {
                log.debugf("LDAP rejected user \"%s\"", uname);
                return null;
            }


        } catch (SException ex) {
            throw new Exception("Unexpected local database exception during authentication.", ex);
        } catch (Exception ex) {
            throw new Exception("Error while authenticating through LDAP.", ex);
        } finally {
            // The session is closed without a rollback, unlike the private session in
            // findUserInternalId.
            if (session != null) {
                session.close();
            }

        }
    }


    /**
     * Restricts the search to this profile and compares lowercased names, so "JSmith" and "jsmith"
     * find the same record. If several records match, the first one returned is used. A null name
     * throws NullPointerException.
     */
    private InternalUserRecord findInternalUser(PersistenceSession session, String uname) {
        SQuery<InternalUserRecord> findUser = new SQuery<InternalUserRecord>(InternalUserRecord.META)
                .eq(InternalUserRecord.ProfileId, profileId)
                .rawPredicate("LCASE(" + InternalUserRecord.Username.getFieldName() + ") = ?",
                        (uname.toLowerCase()));

        List<InternalUserRecord> users = session.query(findUser);
        return (users.size() > 0 ? users.get(0) : null);
    }


    @Override
    public Collection<User> getUsers() {
        // In directory mode each search result is turned into a User by UserSearchHandler. Any
        // failure is logged and yields an empty list instead of an exception.
        if (listUsersFromAD) {
            try {
                return ldap.search(userBases, userListFilter, null, new UserSearchHandler());

            } catch (Exception e) {
                log.error("Error finding users.", e);
                return Collections.emptyList();
            }
        } else {
            // just use the internal users.
            return super.getUsers();
        }
    }

    /**
     * Converts one directory search result into a User. Names, roles and contacts come from the
     * internal record when one exists, and otherwise from directory attributes with defaults.
     */
    private class UserSearchHandler implements LDAPHelper.SearchHandler<User> {
        @Override
        public User create(DirContext ctx, SearchResult result) throws NamingException {


            Attributes attr = result.getAttributes();

            // get the username that we will use to match up the database record.
            String username = attr.get(userNameAttribute).get().toString();


            // we claim to have no roles, groups
            List<String> roles = Collections.emptyList();
            List<ScheduleAdjustment> scheduleAdjustments = Collections.emptyList();


            // contact info read from AD when there is no internal record.
            List<ContactInfo> contactInfo = new ArrayList<ContactInfo>(3);

            // default values.
            String firstName = null;
            String lastName = null;
            String notes = null;
            String schedule = "Always";
            String language = null;



            Attribute name = attr.get("name");
            if (name != null) {
                String nameStr = name.get().toString();
                // Splits the display name at its last space. "Mary Ann Smith" gives first name
                // "Mary Ann" and last name "Smith", while "Cher", which has no space, gives first
                // name "Cher" and a null last name.
                int space = nameStr.lastIndexOf(" ");

                if (space < 0) {
                    firstName = nameStr;
                } else {
                    firstName = nameStr.substring(0, space);
                    lastName = nameStr.substring(space + 1, nameStr.length());
                }
            }

            PersistenceSession session = null;
            User user;
            try {
                // Every search result opens and closes its own session, so listing many users runs
                // one lookup per user.
                session = context.getPersistenceInterface().getSession();
                InternalUserRecord userRec = findInternalUser(session, username);
                if (userRec != null) {
                    roles = getRolesForUser(session, userRec);
                    List<ContactInfo> contactInfos = getContactInfoForUser(session, userRec);
                    scheduleAdjustments = getScheduleAdjustmentsForUser(session, userRec);

                    // Record values replace the names parsed from the directory and the "Always"
                    // schedule default, even when the stored values are null.
                    firstName= userRec.getString(InternalUserRecord.FirstName);
                    lastName= userRec.getString(InternalUserRecord.LastName);
                    notes= userRec.getString(InternalUserRecord.Description);
                    schedule= userRec.getString(InternalUserRecord.Schedule);
                    language= userRec.getString(InternalUserRecord.Language);


                    user = new BasicUser(ADInternalHybridUserSource.this.profileName, username, roles).
                            setContactInfo(contactInfos).
                            setScheduleAdjustments(scheduleAdjustments);

                    loadExtendedUserProperties(session, userRec, user);

                    // store the internal db id
                    user.set(ADInternalHybridUserSource.INTERNAL_ID,userRec.getUserId());

                } else {

                    // grab all the contact info we can from AD!

                    ActiveDirectoryUserSource.addContactInfo(contactInfo, attr, "mail", ContactType.EMAIL);
                    // The mail, telephoneNumber and mobile attributes map to email, phone and SMS
                    // contacts.
                    ActiveDirectoryUserSource.addContactInfo(contactInfo, attr, "telephoneNumber", ContactType.PHONE);
                    ActiveDirectoryUserSource.addContactInfo(contactInfo, attr, "mobile", ContactType.SMS);


                    // Grab the other registered ContactTypes, if they happen to be in there.
                    Set<ContactType> theseAreNotInAD = context.getUserSourceManager().getRegisteredContactTypes();
                    // The three types already mapped above are removed, so they are not looked up
                    // a second time under their display names.
                    theseAreNotInAD.remove(ContactType.EMAIL);
                    theseAreNotInAD.remove(ContactType.PHONE);
                    theseAreNotInAD.remove(ContactType.SMS);
                    for (ContactType contactType : theseAreNotInAD) {
                        // Any other registered contact type is read from a directory attribute
                        // whose name is the type's display name.
                        ActiveDirectoryUserSource.addContactInfo(contactInfo, attr, contactType.getDisplayName().toString(), contactType);
                    }

                    // A user without an internal record gets empty roles and no schedule
                    // adjustments.
                    user = new BasicUser(ADInternalHybridUserSource.this.profileName, username, roles).
                            setContactInfo(contactInfo);

                }
            } finally {
                if (session != null) {
                    session.close();

                }
            }

            // if there was any metadata we will use that, otherwise we will use only filler data.
            user.set(User.Username, username);
            user.set(User.FirstName, firstName);
            user.set(User.LastName, lastName);
            user.set(User.Notes, notes);
            user.set(User.Schedule, schedule);
            user.set(User.Language, language);

            return user;
        }

        @Override
        public String getNoun() {
            return "users";
        }
    }

    @Override
    public String toString() {
        return "AD/Internal Hybrid User Source";
    }


    /**
     * Setters for stuff on the user source
     */

    public void setListUsersFromAD(boolean listUsersFromAD) {
        // This setting switches both getUsers and getEditFlags between directory and internal
        // modes.
        this.listUsersFromAD = listUsersFromAD;
    }

    /**
     * Connection, bind and security settings from here through setSecurityProtocol are only passed
     * to the LDAPHelper, which holds them; this class keeps no copy.
     */
    public void setLdapHost(String ldapHost) {
        ldap.setLdapHost(ldapHost);
    }

    public void setLdapPort(String ldapPort) {
        ldap.setLdapPort(ldapPort);
    }

    public void setSecondaryLdapHost(String secondaryLdapHost) {
        ldap.setSecondaryLdapHost(secondaryLdapHost);
    }

    public void setSecondaryLdapPort(String secondaryLdapPort) {
        ldap.setSecondaryLdapPort(secondaryLdapPort);
    }

    public void setUsernamePrefix(String usernamePrefix) {
        ldap.setUsernamePrefix(usernamePrefix);
    }

    public void setUsernameSuffix(String usernameSuffix) {
        ldap.setUsernameSuffix(usernameSuffix);
    }

    public void setProfileUsername(String profileUsername) {
        ldap.setProfileUsername(profileUsername);
    }

    public void setReadTimeout(Long readTimeOut) {
        ldap.setReadTimeout(readTimeOut);
    }

    public void setProfilePassword(String profilePassword) {
        ldap.setProfilePassword(profilePassword);
    }

    public void setUseSSL(boolean useSSL) {
        ldap.setUseSSL(useSSL);
    }

    public void setAllowAnon(boolean anon) {
        ldap.setAllowAnon(anon);
    }

    public void setSecurityAuthentication(LDAPHelper.AuthType securityAuthentication) {
        ldap.setSecurityAuthentication(securityAuthentication);
    }

    public void setSecurityProtocol(LDAPHelper.ProtocolType securityProtocol) {
        ldap.setSecurityProtocol(securityProtocol);
    }

    /**
     * Keeps the raw setting and also parses it into the base array that getUsers searches.
     */
    public void setUserSearchBase(String userSearchBase) {
        this.userSearchBase = userSearchBase;
        userBases = LDAPHelper.parseBasePatternString(userSearchBase);
    }

    public void setUserListFilter(String userListFilter) {
        this.userListFilter = userListFilter;
    }

    public void setUserNameAttribute(String userNameAttribute) {
        this.userNameAttribute = userNameAttribute;
    }

    /**
     * The page size is also held by the LDAPHelper rather than by this class.
     */
    public void setPageSize(int size) {
        ldap.setPageSize(size);
    }

    /**
     * In directory mode users come from LDAP and only their internal metadata is stored. Adding,
     * renaming and deleting users are therefore withheld, while role editing and user metadata
     * editing stay available.
     */
    @Override
    public Set<UserSourceEditCapability> getEditFlags() {
        // if we are listing from AD, then we can only alter users that have db records
        // so adding and deleting users is a no-no.
        if(!listUsersFromAD){
            return EnumSet.of(UserSourceEditCapability.ADD_ROLE, UserSourceEditCapability.RENAME_ROLE,
                    UserSourceEditCapability.DELETE_ROLE, UserSourceEditCapability.EDIT_USER_META,
                    UserSourceEditCapability.ADD_USER, UserSourceEditCapability.EDIT_USERNAME,
                    UserSourceEditCapability.DELETE_USER);
        }else{
            return EnumSet.of(UserSourceEditCapability.ADD_ROLE, UserSourceEditCapability.RENAME_ROLE,
                    UserSourceEditCapability.DELETE_ROLE, UserSourceEditCapability.EDIT_USER_META);
        }
    }
}
