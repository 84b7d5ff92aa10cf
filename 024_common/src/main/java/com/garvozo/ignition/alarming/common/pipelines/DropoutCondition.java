package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Collection;
import java.util.Locale;

import javax.annotation.Nullable;

public enum DropoutCondition implements Localized {
    OnAck,
    OnClear,
    OnShelve;

    public String toString(Locale locale) {
        return BundleUtil.get().getStringLenient(locale, "enums.DropoutCondition." + name());
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }

    /**
     * Return whether the given alarm event meets this dropout condition.
     * @param alarmEvent the source alarm event
     * @return whether or not the condition is met by the event
     */
    public boolean drop(AlarmEvent alarmEvent) {
        // Anything other than OnClear or OnShelve, which today is only OnAck, is tested against
        // the acknowledged state.
        switch (this) {
            case OnClear:
                return alarmEvent.isCleared();
            case OnShelve:
                return alarmEvent.isShelved();
            default:
                return alarmEvent.isAcked();
        }
    }

    /**
     * True as soon as any one condition is met; a null or empty collection never drops the event.
     */
    public static boolean drop(@Nullable Collection<DropoutCondition> conditions, AlarmEvent event) {
        if (conditions != null) {
            for (DropoutCondition c : conditions) {
                if (c.drop(event)) {
                    return true;
                }
            }
        }
        return false;
    }
}
