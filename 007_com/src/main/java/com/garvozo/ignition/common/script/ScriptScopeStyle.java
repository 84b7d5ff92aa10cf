package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.BundleUtil;

/**
 * An indicator of how to set up the script engine objects and functions such that scripts written in
 * one style or another can operate in the local scope.
 */
public enum ScriptScopeStyle {

    // The legacy style.
    Python21,
    // The newer style.
    Python25;

    @Override
    public String toString() {
        // The display text comes from the resource bundle key "enums.ScriptScopeStyle.<constant
        // name>", so renaming a constant needs a matching bundle entry.
        return BundleUtil.i18n("enums.ScriptScopeStyle." + name());
    }
}
