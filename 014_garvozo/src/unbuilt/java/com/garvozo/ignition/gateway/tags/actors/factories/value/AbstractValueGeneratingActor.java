/*
 * Base for actors that publish QualifiedValues to one listener and skip values equal to the last
 * one published. fireValueChange works under the object's lock: a null value becomes a stale
 * value, and the listener is called only when the value changed or the call is forced. setListener
 * replays the last published value to the new listener through a sentinel, and subclasses supply
 * the logger.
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
    /**
     * Matched by identity only; it tells fireValueChange to resend lastPublished and is never
     * published itself.
     */
    private static final QualifiedValue LAST_VAL_SENTINEL = new BasicQualifiedValue(null, QualityCode.Good);

    protected abstract LoggerEx getLogger();

    private QualifiedValueListener listener;
    /**
     * Replaced only by values that were actually published, or by a subclass constructor.
     */
    protected QualifiedValue lastPublished = QualifiedValue.INITIAL_VALUE.derive();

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
            // Fire change. Listener should get the last value even if it was already published.
            this.listener = listener;
            // Forced, so the new listener receives the current value even if it has not changed;
            // lastPublished is left as it is.
            fireValueChange(LAST_VAL_SENTINEL, true);
        }
    }

    /**
     * Convenience method to notify the listener of a new value. The value is published only if it is different
     * than the last published value.
     */
    protected void fireValueChange(QualifiedValue value) {
        fireValueChange(value, false);
    }

    protected void fireValueChange(QualifiedValue value, boolean force) {
        QualifiedValue publishVal = null;
        boolean changed = false;
        synchronized (this) {
            // special handling for an event on setListener(). Use the last published value, even if it's stale.
            if (value == LAST_VAL_SENTINEL) {
                publishVal = lastPublished;
            } else {
                // A null value is published as a stale value.
                publishVal = value == null ? QualifiedValue.STALE.derive() : value;

                if (force || !lastPublished.equals(publishVal, true)) {
                    lastPublished = publishVal;
                    changed = true;
                }
            }
            // The listener is called while the lock is held, so it receives values in the order
            // they were published.
            if (listener != null && (force || changed)) {
                getLogger().tracef("Firing value change '%s': Changed: %s, forced: %s, listener: %s", publishVal, changed, force, listener);
                listener.valueChanged(publishVal);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(this.getClass().getSimpleName()).append("{");
        sb.append("listener=").append(listener);
        sb.append(", lastPublished=").append(lastPublished);
        sb.append('}');
        return sb.toString();
    }
}
