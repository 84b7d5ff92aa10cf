/*
 * Read view of a string model that lower-cases what it returns and gives "" for null; writes pass
 * through unchanged and detach goes to the wrapped model.
 */
package com.garvozo.ignition.gateway.web.models;

import org.apache.wicket.model.IModel;

public class LowerCaseModel implements IModel<String> {
    IModel<String> model;

    LowerCaseModel (IModel<String> model) {
        this.model = model;
    }

    @Override
    public String getObject() {
        String s = model.getObject();
        return (s != null ? s.toLowerCase() : "");
    }

    @Override
    public void setObject(String object) {
        model.setObject(object);
    }

    @Override
    public void detach() {
        model.detach();
    }
}
