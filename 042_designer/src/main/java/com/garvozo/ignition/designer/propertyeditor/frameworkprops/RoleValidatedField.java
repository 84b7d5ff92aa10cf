package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.DesignerPermissionUtil;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.jidesoft.hints.ListDataIntelliHints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * Has a properly configured {@link ListDataIntelliHints} so that the user can
 * only enter roles that match the designer client's UserSource.
 */
public class RoleValidatedField extends ValidatedTextField {
    /**
     * May be null; then validate only checks that the typed roles exist in the hint list.
     */
    private final User user;
    private final transient ListDataIntelliHints<String> hints;
    private boolean editable = true;
    /**
     * Trimmed, non-blank role names from the last setRoleHints call; an empty list fails
     * validation for any non-blank entry.
     */
    private List<String> possibleRoles = new ArrayList<>();
    private final transient LoggerEx log = LogUtil.getLogger("Designer.PropertyEditor");

    /**
     * Convenience constructor
     *
     * @param user the current User for validating roles
     */
    public RoleValidatedField(User user) {
        super(new JTextField());
        this.user = user;
        // The hints wrap the inner text field, so super must have set it first.
        hints = createIntelliHints();
    }

    /**
     * @implSpec The only ever element that will be returned, so it should be cast as such
     */
    public JTextField getTextField() {
        return (JTextField) getActualComponent();
    }

    /**
     * @return The hints for this field, used for auto-completion
     */
    public ListDataIntelliHints<String> getHints() {
        return hints;
    }

    /**
     * Enables or disables the text component; the feedback icon is only shown while editable.
     *
     * @param editable true if the field should be editable
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        if (getActualComponent() != null) {
            getActualComponent().setEnabled(editable);
        }

        // The validation icon is hidden while the field cannot be edited.
        setFeedbackVisible(editable);
    }

    /**
     * @return True if the field is editable; false otherwise
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Checks for validity AND this field is editable
     *
     * @return true if the current roles are valid; false otherwise.
     */
    public boolean isRoleSelectionValid() {
        return isEditable() && isDataValid();
    }

    /**
     * Validates the text field against our list of roles
     *
     * @param textValue the text to validate
     *
     * @return an error message, or null if the roles are valid
     */
    protected String validate(String textValue) {
        if (StringUtils.isNotBlank(textValue) && user != null) {
            //with a user, the current logged in user needs to have one of the entered roles
            if (!userHasRole()) {
                return BundleUtil.i18n("Permissions.PermissionsPropsPanel.MissingRole");
            }
        }
        // In all cases the entered roles must match the names of roles from the user source to
        // which it's pointed.
        if (!rolesValid()) {
            return BundleUtil.i18n("Permissions.PermissionsPropsPanel.Invalid");
        }
        return null;
    }

    private boolean userHasRole() {
        Collection<String> userRoles = user.getRoles();
        // Matching is exact and case-sensitive against the user's roles.
        return getRoles().stream().anyMatch(userRoles::contains);
    }

    private boolean rolesValid() {
        // Entries are trimmed before lookup, so "Admin , Ops" checks "Admin" and "Ops"; empty
        // pieces such as in "a,,b" are skipped.
        String[] potentialRoles = getTextField().getText().split(",");
        for (String role : potentialRoles) {
            if (StringUtils.isNotBlank(role) &&
                !possibleRoles.contains(role.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Trims all values coming from the text field
     *
     * @return a list of the distinct, non-blank user entered string values from the field.
     */
    public List<String> getRoles() {
        JTextField textField = getTextField();
        List<String> reqRoles = new ArrayList<>();

        // Use this to make sure we don't add the same role multiple times
        HashSet<String> roleSet = new HashSet<>();

        // A null text becomes empty, which yields an empty list.
        String fieldText = Objects.toString(textField.getText(), "");
        String[] roles = fieldText.split(",");
        for (String s : roles) {
            s = s.trim();
            // Keeps first-seen order and drops repeats exactly as typed: "a, b, a" gives [a, b],
            // but "a" and "A" both stay.
            if (StringUtils.isNotBlank(s) && !roleSet.contains(s)) {
                reqRoles.add(s);
                roleSet.add(s);
            }
        }
        return reqRoles;
    }

    /**
     * Setup auto-completion / intellihints
     *
     * @param roles the collection of possible roles for the client.
     */
    public void setRoleHints(Collection<String> roles) {
        // A fresh list is built so a null argument clears all hints instead of keeping the old
        // ones.
        possibleRoles = new ArrayList<>();
        if (roles != null) {
            for (String role : roles) {
                if (StringUtils.isNotBlank(role)) {
                    possibleRoles.add(role.trim());
                }
            }
        }

        getHints().setCompletionList(possibleRoles);
        log.debugf("Possible roles now set to %s", possibleRoles);
        // Revalidating reruns validation against the new role list.
        revalidate();
    }

    /**
     * Use to populate the field with roles
     *
     * @param roles the roles that exist currently for this area of the client
     */
    public void setRoles(List<String> roles) {

        if (roles == null) {
            getTextField().setText("");
        } else {

            // Roles are joined with ", ", so ["a"," b "] shows as "a, b"; empty entries are
            // dropped, but blank ones of spaces only are kept as empty pieces.
            String reqRoles = roles.stream()
                    .filter(StringUtils::isNotEmpty)
                    .map(StringUtils::trim)
                    .collect(Collectors.joining(", "));
            getTextField().setText(reqRoles);
        }
    }

    /**
     * A convenience method for setting up the field to have proper auto completion - and populating with
     * the current role set on the client.
     *
     * @param possibleRoles the roles valid for this client
     * @param currentRoles  the currently configured roles valid for this client
     */
    public void setup(Collection<String> possibleRoles, List<String> currentRoles) {
        setRoleHints(possibleRoles);
        setRoles(currentRoles);
    }

    /**
     * A convenience method for setting up the field to have proper auto completion - and populating with
     * the current role set on the client. ***PLUS*** enabling / disabling editing based on user permissions
     *
     * @param user          A User instance used for setting edit permissions
     * @param possibleRoles the roles valid for this client
     * @param currentRoles  the currently configured roles valid for this client
     */
    public void setup(User user, Collection<String> possibleRoles, List<String> currentRoles) {
        setup(possibleRoles, currentRoles);
        // Editing is allowed only if the given user passes the permission check against the
        // current roles.
        boolean hasPermission = DesignerPermissionUtil.hasPermission(user, currentRoles);
        setEditable(hasPermission);
    }

    /**
     * Hints that support multiple comma separated items: completion works on the item at the caret
     * and accepting a hint replaces only that item.
     */
    public static class RolesIntelliHints extends ListDataIntelliHints<String> {
        /**
         * Extends straight to super
         *
         * @param comp     the parent comp, a text field for us
         * @param roleList initial hints populated from this list
         */
        public RolesIntelliHints(JTextComponent comp, String[] roleList) {
            super(comp, roleList);
        }

        /**
         * Extends straight to super
         *
         * @param comp     the parent comp, a text field for us
         * @param roleList initial hints populated from this list
         */
        public RolesIntelliHints(JTextComponent comp, List<String> roleList) {
            // Only this constructor turns on follow-caret, the one createIntelliHints uses.
            super(comp, roleList);
            setFollowCaret(true);
        }

        /**
         * Compares the trimmed comma-separated entry at the caret against the possible string.
         *
         * @param contextString    the "fully entered" string
         * @param comparatorString the "possible" string
         *
         * @return the result of the default comparison for the entry at the caret.
         */
        @Override
        protected boolean compare(Object contextString, String comparatorString) {
            String newContext = contextString == null ? "" : contextString.toString();
            // For text, only the entry at the caret is matched, so in "a, b, ad" with the caret on
            // "ad" hints are filtered by "ad" and not the whole line.
            if (StringUtils.isNotBlank(newContext) && contextString instanceof String) {
                //replace the contextString to allow for the case for multiple comma separated results
                String trimmed = newContext.trim();
                newContext = getStringRelativeToCaret(trimmed);
            }
            return super.compare(newContext.trim(), comparatorString);
        }

        /**
         * Returns the one of the comma-separated Strings in the contextString relative to the current caret position.
         * For example, if the contextString is "value1, value2, value" and the caret is in the middle of value2, then this
         * returns "value2".
         *
         * @param contextString the text String in the JTextComponent.
         *
         * @return the one of the comma-separated Strings in the contextString relative to the current caret position.
         */
        public String getStringRelativeToCaret(String contextString) {

            String relativeString = "";
            if (contextString != null) {
                Matcher matcher = Pattern.compile(",").matcher(contextString);
                List<Integer> commaIndices = new ArrayList<>();

                //Find the indices of all of the commas
                while (matcher.find()) {
                    commaIndices.add(matcher.start());
                }

                //Find which comma region the caret is within or close to.
                if (!commaIndices.isEmpty()) {
                    // The lower end of any selection is taken as the caret, so a selection belongs
                    // to the entry where it starts.
                    int caretPos = Math.min(getTextComponent().getCaret().getDot(), getTextComponent().getCaret().getMark());
                    int lastCommaIndex = commaIndices.get(commaIndices.size() - 1);
                    int firstCommaIndex = commaIndices.get(0);
                    // A caret right on the last comma counts as the entry before it; only a
                    // position past the comma belongs to the final entry.
                    if (caretPos > lastCommaIndex) { //comparing greater than on purpose. the last comma allows for '+1' substring
                        //it's after the last comma
                        relativeString = contextString.substring(lastCommaIndex).replace(",", "").trim();
                    } else if (caretPos <= firstCommaIndex) {
                        //it's before the first comma
                        relativeString = contextString.substring(0, firstCommaIndex).trim();
                    } else {
                        for (int i = 1; i < commaIndices.size(); i++) {
                            if (caretPos <= commaIndices.get(i)) {
                                // The middle entry lies between commas i-1 and i; for "a, b, c"
                                // with the caret at 3, commas at 1 and 4 give " b", which compare
                                // trims.
                                int inclusiveStartIndex = commaIndices.get(i - 1) + 1;
                                // Clamps the start so substring never passes the end of the text.
                                inclusiveStartIndex = inclusiveStartIndex < contextString.length() ? inclusiveStartIndex : contextString.length() - 1;
                                int exclusiveEndIndex = Math.min(commaIndices.get(i) + 1, contextString.length());
                                relativeString = contextString.substring(inclusiveStartIndex, exclusiveEndIndex).replace(",", "");
                                break;
                            }
                        }
                    }
                } else if (StringUtils.isNotBlank(contextString)) {
                    //There are no commas and the field is not blank, thus it's the whole string
                    relativeString = contextString;
                }
            }
            return relativeString;
        }

        /**
         * Replaces the comma-separated entry at the caret in <tt>storedLabelStr</tt> with <tt>replacement</tt>.
         *
         * @param replacement    the String to insert
         * @param storedLabelStr the current text; if blank, only the replacement is returned
         *
         * @return the text with the entry at the caret replaced.
         */
        public String replaceStringRelativeToCaret(String replacement, String storedLabelStr) {

            if (replacement != null && StringUtils.isNotBlank(storedLabelStr)) {
                Matcher matcher = Pattern.compile(",").matcher(storedLabelStr);
                List<Integer> commaIndices = new ArrayList<>();

                //Find the indices of all of the commas
                while (matcher.find()) {
                    commaIndices.add(matcher.start());
                }

                if (commaIndices.isEmpty()) {
                    //if no commas, then we can just replace the whole String
                    return replacement;
                }
                //Find which comma region the caret is within or close to.
                int caretPos = Math.min(getTextComponent().getCaret().getDot(), getTextComponent().getCaret().getMark());
                int begCommaIndex = commaIndices.get(0);
                int endCommaIndex = commaIndices.get(commaIndices.size() - 1);
                if (caretPos <= begCommaIndex) {
                    // Keeps everything from the first comma on, so "ab, c" with the caret in "ab"
                    // becomes replacement + ", c".
                    return replacement + storedLabelStr.substring(begCommaIndex);
                } else if (caretPos > endCommaIndex) { //comparing greater than on purpose. the last comma allows for '+1' substring
                    // Keeps text up to and including the last comma, then adds a space: "a, b"
                    // becomes "a, " + replacement.
                    return storedLabelStr.substring(0, endCommaIndex + 1) + " " + replacement;
                }

                for (int i = 1; i < commaIndices.size(); i++) {
                    int start = commaIndices.get(i);
                    // Named the other way round: end is the previous comma and start the next; the
                    // entry between them is swapped, giving "a, X, c".
                    int end = commaIndices.get(i - 1);
                    if (caretPos <= start) {
                        return storedLabelStr.substring(0, end + 1) + " " + replacement + storedLabelStr.substring(start);
                    }
                }
            }
            // With no text or no commas the replacement is the whole result; a null replacement
            // returns null.
            return replacement;
        }


        /**
         * Overrides the hint behavior only, thus allowing it to maintain comma separation, rather than be
         * completely overwritten.
         *
         * @param hint the selected hint
         */
        public void acceptHint(Object hint) {
            if (hint == null) {
                return;
            }

            //re-format the hint so that it can preserve the comma separation
            int pos = getTextComponent().getCaretPosition();
            String newText = hint.toString();
            getTextComponent().setText(replaceStringRelativeToCaret(newText, getTextComponent().getText()));

            String actualText = getTextComponent().getText();
            int separatorIndex = actualText.indexOf('\n', pos);

            //put the caret at end or before the newline, whichever comes first
            getTextComponent().setCaretPosition(separatorIndex == -1 ? actualText.length() : separatorIndex);
        }
    }

    protected ListDataIntelliHints<String> createIntelliHints() {
        // The hints start with no list; the cast picks the list constructor so follow-caret is on,
        // and setRoleHints fills them later.
        return new RolesIntelliHints((JTextField) getActualComponent(), (List<String>) null);
    }
}
