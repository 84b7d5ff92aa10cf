/*
 * Three-way choice for filter drop-downs, where Any means no restriction; toBoolean maps Any to
 * null and True and False to the matching Boolean.
 */
package com.garvozo.ignition.gateway.web.pages.config.alertconsole.status;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

import javax.annotation.Nullable;

public enum BooleanTriChoice implements Localized {
    Any, True, False;

    @Nullable
    Boolean toBoolean() {
        switch (this) {
            case Any:
                return null;
            case True:
                return true;
            case False:
                return false;
        }
        // No constant reaches this line; it only satisfies the compiler after the switch.
        throw new IllegalArgumentException(toString());
    }

    public String toString() {
        return toString(Locale.getDefault());
    }

    @Override
    public String toString(Locale l) {
        // Looks up a bundle key built from the lower-cased name, such as words.true for True.
        return BundleUtil.get().getStringLenient(l, "words." + name().toLowerCase());
    }
}
