/*
 * Exposes one Property of a User as a Wicket model; each read and write goes to whichever user the
 * wrapped model holds at that moment, with reads using getOrDefault.
 */
package com.garvozo.ignition.gateway.web.components.user;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.user.User;

import org.apache.wicket.model.IModel;

public class UserPropertyModel<T> implements IModel<T> {

    IModel<User> subModel;
    Property<T> property;

    public UserPropertyModel(IModel<User> subModel, Property<T> property) {
        this.subModel = subModel;
        this.property = property;
    }

    public void detach() {
    }

    public T getObject() {
        return subModel.getObject().getOrDefault(property);
    }

    public void setObject(T object) {
        subModel.getObject().set(property, object);
    }
}
