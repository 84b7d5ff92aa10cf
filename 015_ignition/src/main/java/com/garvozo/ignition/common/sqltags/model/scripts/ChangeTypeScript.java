/*
 * Holds one event script together with its enabled flag and the change types it reacts to. equals
 * and hashCode both use all three fields, compared null-tolerantly through Guava's Objects, so
 * equal instances hash alike.
 */
package com.garvozo.ignition.common.sqltags.model.scripts;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.EnumSet;

class ChangeTypeScript implements Serializable {

    private static final long serialVersionUID = 8133177568393444800L;

    private String script;
    private boolean enabled;
    private EnumSet<TagEventScripts.ChangeType> changeTypes;

    public ChangeTypeScript(String script, EnumSet<TagEventScripts.ChangeType> changeTypes) {
        this.script = script;
        // The given EnumSet is stored as is, not copied, so later changes made by the caller show
        // through.
        this.changeTypes = changeTypes;
        // The two-argument constructor always enables the script.
        enabled = true;
    }

    public ChangeTypeScript(String script, EnumSet<TagEventScripts.ChangeType> changeTypes, boolean enabled) {
        this.script = script;
        this.changeTypes = changeTypes;
        this.enabled = enabled;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public EnumSet<TagEventScripts.ChangeType> getChangeTypes() {
        // Returns the stored set itself, so changes to it alter this script.
        return changeTypes;
    }

    public void setChangeTypes(EnumSet<TagEventScripts.ChangeType> changeTypes) {
        this.changeTypes = changeTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ChangeTypeScript) {
            ChangeTypeScript that = (ChangeTypeScript) o;
            // The cheap flag and code checks run before the set comparison.
            if (enabled != that.enabled || !Objects.equal(this.script, that.script)) {
                return false;
            }
            return Objects.equal(this.changeTypes, that.changeTypes);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(script, enabled, changeTypes);
    }
}
