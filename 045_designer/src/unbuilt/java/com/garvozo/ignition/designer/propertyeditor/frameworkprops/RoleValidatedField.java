package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.project.DesignerPermissionUtil;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.jidesoft.hints.ListDataIntelliHints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends the capabilities of ValidatedTextField by allowing a list of roles to be entered. As the user types, the
 * entry is validated. The validation ensures that the current user has one of the roles given in the string, and
 * allows the field to be alternatively set as "read only" by checking the current user's associated roles.
 */
public class RoleValidatedField extends ValidatedTextField {

    private User user;
    private transient ListDataIntelliHints<String> hints;
    private boolean editable = true;
    private List<String> possibleRoles = new LinkedList<>();
    private transient LoggerEx log = LogUtil.getLogger("Designer.PropertyEditor");

    /**
     * Used to filter empty strings from the string representation of the roles.
     */
    private transient Predicate<String> emptyFilter = StringUtils::isNotEmpty;

    /**
     * Used to filter out any irrelevant whitespace surrounding a role in the string representation of the roles. Keeps
     * the representation neat.
     */
    private transient Function<String, String> trimFunction = StringUtils::trim;

    /**
     * Constructs validated field.
     *
     * @param user user to use for validation of roles
     */
    public RoleValidatedField(User user) {
        super(new JTextField());

        this.user = user;

        hints = createIntelliHints();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Class specific methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Gets the contained text field. Guaranteed to be of type {@code JTextField}.
     *
     * @return the contained text field.
     */
    public JTextField getTextField() {
        return (JTextField) getActualComponent();
    }

    /**
     * Gets the hints applied to this field.
     *
     * @return the hints instance.
     */
    public ListDataIntelliHints<String> getHints() {
        return hints;
    }

    /**
     * Sets whether this field is editable to the given value. It will be enabled if {@code true}, and disabled
     * otherwise. When set to false, the field will not display any feedback regardless of data validity.
     *
     * @param editable true if this field should be editable, false otherwise.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        if (getActualComponent() != null) {
            getActualComponent().setEnabled(editable);
        }
        setFeedbackVisible(editable);
    }

    /**
     * Returns whether this field is editable.
     *
     * @return whether this field is editable.
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Similar to {@code isDataValid()}, checks whether the current entry is valid.
     * <p>
     * Unlike {@code isDataValid()}, this also checks if the field is editable.
     *
     * @return true if the current entry in the contained text field is valid.
     */
    public boolean isRoleSelectionValid() {
        return isEditable() && isDataValid();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Validation
    // This is used to validate the entry.
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected String validate(String textValue) {
        // With a user set and non-blank text, the user must hold at least one listed role. In all
        // cases every entry must be a known role from setRoleHints.
        if (StringUtils.isNotBlank(textValue) && user != null) {
            if (!userHasRole()) {
                return i18n("Permissions.PermissionsPropsPanel.MissingRole");
            }
        }
        if (!rolesValid()) {
            return i18n("Permissions.PermissionsPropsPanel.Invalid");
        }

        return null;
    }

    private boolean userHasRole() {
        Collection<String> userRoles = user.getRoles();

        // getRoles() is already trimmed and de-duplicated, and an empty list means the user has no
        // matching role.
        for (String role : getRoles()) {
            if (userRoles.contains(role)) {
                return true;
            }
        }

        return false;
    }

    private boolean rolesValid() {
        // Blank pieces such as "a,,b" or a trailing comma are allowed. Each other piece is matched
        // after trimming.
        List<String> potentialRoles = Arrays.asList(getTextField().getText().split(","));
        for (String role : potentialRoles) {
            if (StringUtils.isNotBlank(role) && !possibleRoles.contains(role.trim())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Parse the contents of this field's entry into a list of roles.
     *
     * @return the entry as a list of strings.
     */

    public List<String> getRoles() {
        JTextField textField = getTextField();

        List<String> reqRoles = new ArrayList<>();
        HashSet<String> roleSet = new HashSet<>();

        if (textField != null) {
            String fieldText = textField.getText();
            if (fieldText != null) {
                String[] roles = fieldText.split(",");
                for (String s : roles) {
                    s = s.trim();
                    // Keeps the first occurrence order while dropping duplicates and blanks. For
                    // example, " a, b ,a,," becomes [a, b].
                    if (StringUtils.isNotBlank(s) && !roleSet.contains(s)) {
                        reqRoles.add(s);
                        roleSet.add(s);
                    }
                }
            }
        }

        return reqRoles;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Hints-related methods
    ///////////////////////////////////////////////////////////////////////////

    public void setRoleHints(Collection<String> roles) {
        // A new list is built each time, and blank entries are dropped. A null input yields an
        // empty list, so every non-blank entry then fails rolesValid.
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
        // Revalidates so the current text is checked against the new role list.
        revalidate();
    }

    //Simple method to make sure that the roles are nicely formatted with each other
    public void setRoles(List<String> roles) {
        if (roles == null) {
            roles = Collections.emptyList();
        }

        // Blank entries are dropped, the rest are trimmed and joined with ", ". For example, ["a",
        // "", " b"] becomes "a, b".
        String reqRoles = StringUtils.join(
            Iterables.transform(Iterables.filter(roles, emptyFilter), trimFunction),
            ", ");
        getTextField().setText(reqRoles);
    }

    public void setup(Collection<String> possibleRoles, List<String> currentRoles) {
        // Hints must be set before the text, because setting the text triggers validation against
        // possibleRoles.
        setRoleHints(possibleRoles);
        setRoles(currentRoles);
    }

    public void setup(User user, Collection<String> possibleRoles, List<String> currentRoles) {
        setup(possibleRoles, currentRoles);

        // Editability depends on the current roles, not on the roles the user types afterward.
        boolean hasPermission = DesignerPermissionUtil.hasPermission(user, currentRoles);
        setEditable(hasPermission);
    }

    protected ListDataIntelliHints<String> createIntelliHints() {
        // The list starts as null, and setRoleHints supplies the completions later.
        return new RolesIntelliHints((JTextField) getActualComponent(), (List<String>) null);
    }

    /**
     * A subclass of ListDataIntelliHints which accepts a comma-separated list of strings and provides completion for
     * roles that start with the part of the string following the last comma. It does the same thing if the string is
     * un-changed but the caret/cursor is placed somewhere other than the far end of the string.
     */
    public static class RolesIntelliHints extends ListDataIntelliHints<String> {

        public RolesIntelliHints(JTextComponent comp, String[] roleArray) {
            super(comp, roleArray);
        }

        public RolesIntelliHints(JTextComponent comp, List<String> roleList) {
            super(comp, roleList);
            setFollowCaret(true);
        }

        /**
         * Overridden to ensure that past-context role names don't show as hints
         *
         * @param context ValidatedTextField's textProperty value
         * @return the superclass comparison result for the part of the context relative to the caret
         */
        @Override
        protected boolean compare(Object context, String s) {
            String newContext = (context == null) ? "" : context.toString();

            //Here we want to only analyze the part of the string following the last comma. No roles have commas in
            //their names, so aren't checking anything nested involving possible commas by definition and can therefore
            //ignore any previous context this object may have.
            if (StringUtils.isNotBlank(newContext) && context instanceof String) {
                String trimmed = newContext.trim();
                newContext = getStringRelativeToCaret(trimmed);
            }
            return super.compare(newContext.trim(), s);
        }

        /**
         * Called in the overridden {@code compare()} to only analyze part of the given context.
         *
         * @param contextString The context provided for comparison
         * @return contextString if there are no commas found. If there are, it will return the string relative to the
         * caret's position to determine what values to display. For example: role1,role2,rol would return "rol"
         */
        public String getStringRelativeToCaret(String contextString) {
            if (contextString != null) {

                //First, find all the indexes of commas.
                Matcher matcher = Pattern.compile(",").matcher(contextString);
                List<Integer> commaIndices = new ArrayList<>();
                while (matcher.find()) {
                    commaIndices.add(matcher.start());
                }

                //Find where the caret is in relation to the commas, only pay attention to the last commas in both directions
                if (!commaIndices.isEmpty()) {
                    // With a selection, the left end of the selection is used as the caret
                    // position.
                    int caretPos = Math.min(getTextComponent().getCaret().getDot(), getTextComponent().getCaret().getMark());
                    int lastCommaIndex = commaIndices.get(commaIndices.size() - 1);
                    int firstCommaIndex = commaIndices.get(0);

                    if (caretPos > lastCommaIndex) {//Look after end
                        // For "a,b,rol" with the caret after the last comma, this returns "rol".
                        return contextString.substring(lastCommaIndex, contextString.length()).replace(",", "").trim();
                    } else if (caretPos <= firstCommaIndex) {//Look before the beginning
                        // A caret on or before the first comma selects the first segment. For
                        // "rol,b" with the caret at 2, this returns "rol".
                        return contextString.substring(0, firstCommaIndex).trim();
                    }

                    //Loop to find where on to start/stop checking
                    for (int i = 1; i < commaIndices.size(); i++) {
                        if (caretPos <= commaIndices.get(i)) {//If it's in between the current index i and the one before it, grab what's in between
                            int inclusiveStartIndex = commaIndices.get(i - 1) + 1;
                            // The start index is clamped so it cannot run past the end of the
                            // string.
                            inclusiveStartIndex = (inclusiveStartIndex < contextString.length()) ? inclusiveStartIndex : contextString.length() - 1; //Make sure the first index is good
                            int exclusiveEndIndex = (commaIndices.get(i) + 1 < contextString.length()) ? commaIndices.get(i) + 1 : contextString.length();
                            return contextString.substring(inclusiveStartIndex, exclusiveEndIndex).replace(",", "");
                        }
                    }
                } else if (StringUtils.isNotBlank(contextString)) { //return the string if there are no commas: implies there's only role there
                    return contextString;
                }
            }

            return "";
        }

        /**
         * Given the caret's position, grab the chunk of the String we want to alter and return what the new text should
         * be (i.e. what the text area should become after accepting the hint. Based on what the caret is looking at,
         * grab only the chunk we want to change and send it back. The method called in acceptHint() will actually set
         * the text with the returned String
         *
         * @param replacement The text that replaces an existing role
         * @param source      The value within the provided ListDataIntelliHints
         * @return A String containing the given text replacement relative to its spot in the source String
         */
        public String replaceStringRelativeToCaret(String replacement, String source) {
            if (replacement != null && StringUtils.isNotBlank(source)) {
                //First, find all the indexes of commas.
                Matcher matcher = Pattern.compile(",").matcher(source);
                List<Integer> commaIndices = new ArrayList<>();
                while (matcher.find()) {
                    commaIndices.add(matcher.start());
                }

                //If there's no commas, just return the given string
                if (commaIndices.isEmpty()) {
                    return replacement;
                }

                //Find where the caret is in relation to the commas, only pay attention to the last commas in both directions
                int caretPos = Math.min(getTextComponent().getCaret().getDot(), getTextComponent().getCaret().getMark());
                int begCommaIndex = commaIndices.get(0);
                int endCommaIndex = commaIndices.get(commaIndices.size() - 1);

                if (caretPos <= begCommaIndex) {
                    // The replacement takes the place of the first segment. For example, replacing
                    // "x,b" with "admin" gives "admin,b".
                    return replacement + source.substring(begCommaIndex);
                } else if (caretPos > endCommaIndex) {
                    // A space is added after the comma. For example, "a,b,ro" becomes "a,b,
                    // admin".
                    return source.substring(0, endCommaIndex + 1)/*Include last comma*/ + " " + replacement;
                }

                //Loop to find where we need to replace the substring (this can also catch caretPos==endCommaIndex)
                for (int i = 1; i < commaIndices.size(); i++) {
                    int index1 = commaIndices.get(i);
                    int index2 = commaIndices.get(i - 1);
                    if (caretPos <= index1) {//If it's in between the current index i and the one before it, grab what's in between
                        // The middle segment between commas i-1 and i is replaced, keeping the
                        // comma that follows it. For example, "a,xx,c" with the caret in xx
                        // becomes "a, admin,c".
                        return source.substring(0, index2 + 1)/*Include comma*/ + " " + replacement + source.substring(index1);
                    }
                }
            }

            return replacement;
        }

        /**
         * Overridden since the data being set depends on the caret's position.
         *
         * @param selected String representation of the previously-available value to set the text as
         */
        @SuppressWarnings("MagicNumber")
        @Override
        public void acceptHint(Object selected) {
            if (selected == null) {
                return;
            }

            //Replace the role relative to the caret with the selected hint.
            int pos = getTextComponent().getCaretPosition();
            String newText = selected.toString();
            getTextComponent().setText(replaceStringRelativeToCaret(newText, getTextComponent().getText()));

            /*
             * Attempt to place the Caret at the end of the selected hint, or fall back to the
             * end of the text field.
             */
            String actualText = getTextComponent().getText();
            // The caret goes to the first newline after the old position, or to the end of the
            // text if there is none. In a single-line field that is usually the end.
            int separatorIndex = actualText.indexOf('\n', pos);
            getTextComponent().setCaretPosition(
                separatorIndex == -1 ? actualText.length() : separatorIndex);
        }
    }  // End: RolesIntelliHints
}  // End: RoleValidatedField
