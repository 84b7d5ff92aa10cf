/*
 * Defers equality to QualifiedValue.equals and hashes the value, its quality and the value's
 * runtime class together.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.equalitydelegates;

import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.Objects;

public class QualifiedValueEqualityDelegate implements EqualityDelegate<QualifiedValue> {

    @Override
    public boolean eq(QualifiedValue foo, QualifiedValue bar) {
        if (bar == foo)
            return true;


        return foo.equals(bar);
    }

    @Override
    public int hash(QualifiedValue foo) {
        Object value = foo.getValue();
        // A null value contributes a null class as well.
        return Objects.hash(value, foo.getQuality(), (value == null) ? null : value.getClass());
    }

}
