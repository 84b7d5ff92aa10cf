/*
 * Holds the constants that describe the roster function's signature and default body, a test for
 * whether a roster script has any line that is not a comment, and a Builder that scripts fill one
 * user at a time. The setters stage one user's fields, add() copies them into a dictionary
 * appended to a Python list and then resets them, and build() returns that list.
 */
package com.garvozo.ignition.alarming.common.scripting;

import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

/**
 * Provides support for rosters using a calculated type definition.
 * The calculated type has a Jython function that returns a list of users to notify.
 */
public class CalculatedRoster {

    public static final String FUNCTION_NAME = "calculateRoster";
    public static final String FUNCTION_EVENT_ARG = "event";
    public static final String FUNCTION_BUILDER_ARG = "builder";
    /**
     * The parameters are declared event first, then builder, which fixes the order of the
     * function's arguments.
     */
    public static final String FUNCTION_DEF = new ExtensionFunctionDescriptor.Builder(FUNCTION_NAME)
        .param(FUNCTION_EVENT_ARG)
        .param(FUNCTION_BUILDER_ARG)
        .build()
        .buildDef();

    /**
     * Every line of this body is a tab-indented comment, so isEmpty returns true for it.
     */
    public static final String DEFAULT_FUNCTION =
        "\t#user1 = {\"username\":\"bob\", \"phone\":[\"5551234567\"]}\n" +
        "\t#user2 = {\"username\":\"joe\", \"email\":[\"joe@mycompany.com\"]}\n" +
        "\t#roster = [user1, user2]\n" +
        "\t#return roster";

    public static final String TYPE = "calculated";

    /**
     * Key under which add() stores each user's extra properties map.
     */
    public static final String EXTRA_PROPS_KEY = "extraProps";


    /**
     * @param rosterFunction to check if empty
     * @return true if the function is blank or every line is a comment, false otherwise
     */
    public static boolean isEmpty(String rosterFunction) {
        // Null, empty or whitespace-only input skips the loop and counts as empty.
        if(StringUtils.isNotBlank(rosterFunction)) {
            // split skips empty tokens, so "#a\n\n  #b" gives "#a" and "  #b" and returns true,
            // while "#a\nx" returns false at "x".
            for(String line : StringUtils.split(rosterFunction, "\n")) {
                if(!StringUtils.startsWith(StringUtils.trim(line), "#")) return false;
            }
        }

        return true;
    }


    /**
     * Staged fields describe one pending user and are reset after each add.
     */
    public static class Builder extends PyObject {

        /**
         * clear() never touches this list, so it keeps every user added so far.
         */
        private final PyList users = new PyList();

        private String username;

        private String firstname;

        private String lastname;

        private List email;

        private List phone;

        private List sms;

        private Map extraProps;


        /**
         * Calling clear() here means an add() with no setters stores empty strings and empty
         * collections instead of nulls.
         */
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

        /**
         * Each call replaces the staged list rather than appending to it; calling it with no
         * arguments stages an empty list.
         */
        public Builder email(String... email) {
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

        public Builder extraProps(Map extraProps) {
            this.extraProps = extraProps;
            return this;
        }

        /**
         * Fields not set since the last add keep the defaults from clear().
         */
        public Builder add() {
            PyDictionary user = new PyDictionary();
            user.put(User.Username.getName(), username);
            user.put(User.FirstName.getName(), firstname);
            user.put(User.LastName.getName(), lastname);
            user.put(ContactType.EMAIL.getContactType(), email);
            user.put(ContactType.PHONE.getContactType(), phone);
            user.put(ContactType.SMS.getContactType(), sms);
            user.put(EXTRA_PROPS_KEY, extraProps);

            users.add(user);
            // clear() assigns new collections instead of emptying the old ones, so the lists just
            // stored in the dictionary stay intact.
            clear();

            return this;
        }

        /**
         * Returns the live list rather than a copy, so later add() calls also appear in it.
         */
        public PyList build() {
            return users;
        }

        private void clear() {
            username = "";
            firstname = "";
            lastname = "";
            this.email = new ArrayList();
            this.phone = new ArrayList();
            this.sms = new ArrayList();
            this.extraProps = new HashMap();
        }
    }
}
