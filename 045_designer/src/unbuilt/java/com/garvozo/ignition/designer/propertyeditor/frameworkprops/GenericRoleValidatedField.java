/*
 * Checks comma-separated role text against the completion list from the field's hints. It returns
 * a localized message naming the first role not in the list, or null when the text is blank, the
 * list is null or every role matches.
 */
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.user.User;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * RoleValidatedField that just does some basic validation to make sure any text entered is in the
 * acceptable role list.
 */
public class GenericRoleValidatedField extends RoleValidatedField {

	public GenericRoleValidatedField() {
		super(null);
	}

	public GenericRoleValidatedField(User user) {
		super(user);
	}

	@Override
	protected String validate(String textValue) {
		if (StringUtils.isNotBlank(textValue)) {
			String[] inputRoles = textValue.trim().split(",");
			List<String> acceptableRoles = getHints().getCompletionList();
			if (acceptableRoles != null) {
				for (String inputRole : inputRoles) {
					// Each entry is trimmed, so "a, b" matches the roles "a" and "b".
					if (!acceptableRoles.contains(inputRole.trim())) {
						return BundleUtil.get().getStringLenient("ProjectProps.Project.General.RoleNotDefined", inputRole);
					}
				}
			}
		}
		return null;
	}
}
