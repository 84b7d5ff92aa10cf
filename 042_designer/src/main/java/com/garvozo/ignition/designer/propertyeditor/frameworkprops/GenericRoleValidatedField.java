package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import com.garvozo.ignition.common.BundleUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GenericRoleValidatedField extends RoleValidatedField {

    public GenericRoleValidatedField() {
        super(null);
    }

    /**
     * @param textValue a comma separated list of role names
     * @return A validation message if the list contains an entry not in the completion list of the hints.
     *  Returns null if textValue is blank, if there is no completion list, or if every entry is in it.
     */
    @Override
    protected String validate(String textValue) {
        // Blank input is always accepted. Entries are trimmed before lookup, so "a, b" checks "a"
        // and "b". The first unknown entry is the one reported.
        if(StringUtils.isNotBlank(textValue)) {
            String [] inputRoles = textValue.trim().split(",");
            List<String> acceptableRoles = this.getHints().getCompletionList();
            if (acceptableRoles != null) {
                for (String inputRole : inputRoles) {
                    if (!acceptableRoles.contains(inputRole.trim())) {
                        return BundleUtil.i18n("ProjectProps.Project.General.RoleNotDefined", inputRole);
                    }
                }
            }
        }

        return null;
    }
}
