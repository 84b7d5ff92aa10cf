package com.garvozo.ignition.alarming.common.scripting;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

/**
 * Utilities for handling rosters of "calculated" type
 */
public class CalculatedRoster {

    /**
     * Function name for python that calculates rosters.
     */
    public static final String FUNCTION_NAME = "calculateRoster";

    /**
     * First argument to the calculateRoster function.  The event being acted upon.
     */
    public static final String FUNCTION_EVENT_ARG = "event";

    /**
     * Our second argument to the calculateRoster function.  A builder for rosters
     */
    public static final String FUNCTION_BUILDER_ARG = "builder";

    /**
     * Header line of the roster script, e.g. "def calculateRoster(event, builder):\n"; the user
     * body is indented under it.
     */
    public static final String FUNCTION_DEF = String.format("def %s(%s, %s):\n", FUNCTION_NAME, FUNCTION_EVENT_ARG, FUNCTION_BUILDER_ARG);

    /**
     * Every line is commented out, so isEmpty returns true for this body.
     */
    public static final String DEFAULT_FUNCTION = "\t#user1 = {\"username\":\"bob\", \"phone\":[\"5551234567\"]}\n" +
                                                  "\t#user2 = {\"username\":\"joe\", \"email\":[\"joe@mycompany.com\"]}\n" +
                                                  "\t#roster = [user1, user2]\n" +
                                                  "\t#return roster";

    public static final String TYPE = "calculated";

    /**
     * Purging lines beginning with '#', check to see if remaining lines are empty
     *
     * @param rosterFunction the roster function source
     * @return true if empty
     */
    public static boolean isEmpty(String rosterFunction) {
        // Null, empty and whitespace-only source all count as empty.
        if(StringUtils.isNotBlank(rosterFunction)) {
            // Blank lines are not returned by split, so they never make the source non-empty.
            for(String line : StringUtils.split(rosterFunction, "\n")) {
                // Lines are trimmed first, so an indented "#" still counts as a comment; the first
                // other line ends the check.
                if(StringUtils.startsWith(StringUtils.trim(line), "#")) {
                    //skip comments
                    continue;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a roster.
     * To be used via script.
     *
     * Example
     *  rosterSpec = builder.username("foo").email("<email1>").phone("<phone1>", "<phone2>").add().username("bar").email("<email2>").add().build()
     *  return rosterSpec
     *
     *  would result in a roster of:
     *   [{"username":"foo","email":["<email1>"], "phone":["<phone1>", "<phone2>"]},
     *    {"username":"bar","email":["<email2>"]}]
     */
    public static class Builder extends PyObject {
        private PyList users = new PyList();
        private String username, firstname, lastname;
        /**
         * Each of these always holds a list, empty after clear, so add never stores null for them.
         */
        private List email, phone, sms;
        private Map extraProps;

        public Builder() {
            clear();
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder firstname(String firstname) {
            this.firstname = firstname;
            return this;
        }

        public Builder lastname(String lastname) {
            this.lastname = lastname;
            return this;
        }

        public Builder email(String... email) {
            // Each call replaces the previous list for the current user rather than appending to
            // it.
            this.email = Arrays.asList(email);
            return this;
        }

        public Builder phone(String... phone) {
            this.phone = Arrays.asList(phone);
            return this;
        }

        public Builder sms(String... sms) {
            this.sms = Arrays.asList(sms);
            return this;
        }

        /**
         * Extra properties for the current user, as a map.
         */
        public Builder extraProps(Map extraProps) {
            this.extraProps = extraProps;
            return this;
        }

        public Builder add() {
            // Snapshots the pending fields as one user entry, then resets them, so fields never
            // carry over to the next user.
            PyDictionary user = new PyDictionary();
            user.put(User.Username.getName(), username);
            user.put(User.FirstName.getName(), firstname);
            user.put(User.LastName.getName(), lastname);
            user.put(ContactType.EMAIL.getContactType(), email);
            user.put(ContactType.PHONE.getContactType(), phone);
            user.put(ContactType.SMS.getContactType(), sms);
            // Stored under EXTRA_PROPS_KEY next to the standard user and contact keys.
            user.put(EXTRA_PROPS_KEY, extraProps);

            users.add(user);

            clear();
            return this;
        }

        public PyList build() {
            // Returns the live list, not a copy; users still pending and not yet passed to add are
            // left out.
            return users;
        }

        private void clear() {
            // Empty strings, not null, are the defaults for a user with no name set.
            username = "";
            firstname = "";
            lastname = "";
            email = Lists.newArrayList();
            phone = Lists.newArrayList();
            sms = Lists.newArrayList();
            extraProps = Maps.newHashMap();
        }
    }

    public static final String EXTRA_PROPS_KEY = "extraProps";
}
