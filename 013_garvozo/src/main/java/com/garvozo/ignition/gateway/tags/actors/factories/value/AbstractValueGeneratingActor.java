/*
 * Base for actors that publish qualified values to a single listener and remember the last value
 * published. fireValueChange is the one publishing path: under the actor's lock it stores the new
 * value only when it differs from lastPublished or is forced, and calls the listener only then, so
 * repeated identical results are dropped. setListener replays the current last value to a newly
 * set listener.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.QualifiedValueListener;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ValueGeneratingActor;

public abstract class AbstractValueGeneratingActor implements ValueGeneratingActor {

    public static final QualifiedValue INITIAL_VALUE = QualifiedValue.INITIAL_VALUE.derive();

    /** Sentinel value to compare against.  No actor should ever publish this, so its a unique way of checking for updates.  **/
    private static final QualifiedValue LAST_VAL_SENTINEL = new BasicQualifiedValue(null, QualityCode.Good);

    private QualifiedValueListener listener;
    /**
     * Starts at INITIAL_VALUE, so the equality check never sees null; subclasses may assign it
     * directly.
     */
    protected QualifiedValue lastPublished = INITIAL_VALUE;

    protected abstract LoggerEx getLogger();

    protected QualifiedValue getLastPublishedValue() {
        return lastPublished;
    }

    @Override
    public ActorClassification actorClassification() {
        return ActorClassification.VALUE;
    }

    @Override
    public void setListener(QualifiedValueListener listener) {
        synchronized (this) {
            getLogger().debugf("Listener set=%s", listener);
            this.listener = listener;
            // Forced, so the new listener hears the current value even though nothing changed.
            fireValueChange(LAST_VAL_SENTINEL, true);
        }
    }

    protected boolean fireValueChange(QualifiedValue value) {
        return fireValueChange(value, false);
    }


    protected boolean fireValueChange(final QualifiedValue value, boolean force) {
        QualifiedValue publishVal;
        boolean changed = false;

        synchronized (this) {
            if (value == LAST_VAL_SENTINEL) {
                publishVal = lastPublished;
            } else {

                // A null value is published as a derived STALE value, so the listener never
                // receives null.
                publishVal = (value == null) ? QualifiedValue.STALE.derive() : value;

                if (force || !lastPublished.equals(publishVal, true)) {
                    lastPublished = publishVal;
                    changed = true;
                }
            }

            // The listener is called while the lock is still held, so notifications from different
            // threads arrive one at a time and in the order lastPublished changed.
            if (listener != null && (force || changed)) {
                getLogger().tracef("Firing value change '%s': Changed: %s, forced: %s, listener: %s",
                    publishVal,
                    changed,
                    force,
                    listener);
                listener.valueChanged(publishVal);
                return true;
            }
            return false;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("{");
        sb.append("listener=").append(listener);
        sb.append(", lastPublished=").append(lastPublished);
        sb.append('}');
        return sb.toString();
    }
}
