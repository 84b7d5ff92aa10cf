/*
 * Exposes one property of a user as a Wicket model, so a form component can read and write that
 * property on whatever user the wrapped model supplies.
 */
package com.garvozo.ignition.gateway.web.components.user;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.user.User;

import javax.annotation.Nullable;

import org.apache.wicket.model.IModel;

public class UserPropertyModel<T> implements IModel<T> {
    IModel<User> subModel;
    Property<T> property;

    public UserPropertyModel(IModel<User> subModel, Property<T> property) {
        this.subModel = subModel;
        this.property = property;
    }

    @Override
    public void detach() {
        // no-op
    }

    @Nullable
    @Override
    public T getObject() {
        // Asks the wrapped model for the user on every call, so the value always comes from the
        // user it currently holds.
        return subModel.getObject().getOrDefault(property);
    }

    @Override
    public void setObject(T object) {
        // Writes straight into that user object; nothing is saved until the owner of the user
        // persists it.
        subModel.getObject().set(property, object);
    }
}
