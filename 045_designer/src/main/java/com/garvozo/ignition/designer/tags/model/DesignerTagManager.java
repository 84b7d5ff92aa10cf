/*
 * Declares the designer contract for registering a tag type with localized display name and
 * description.
 */
package com.garvozo.ignition.designer.tags.model;

import com.garvozo.ignition.common.i18n.LocalizedString;

public interface DesignerTagManager {

    void registerTagType(String tagTypeId, LocalizedString displayName, LocalizedString description);
}
