/*
 * Stores a tag actor's id, classification and factory, fixed at construction, along with script
 * event definitions and optional tag and tag group property models that setters fill in later. The
 * getters return the stored objects themselves, so a list passed to setScriptDefinitions stays
 * shared with whoever supplied it.
 */
package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.config.ConfigurationPropertyModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Basic implementations of the TagActors Descriptor.
 */
public class BasicTagActorDescriptor implements TagActorDescriptor {
    private final String id;
    private final ActorClassification classification;
    private final TagActorFactory factory;

    /**
     * Starts as an empty list, so getScriptEventDefinitions returns an empty list rather than null
     * until definitions are set.
     */
    private List<ScriptEventDescription> scriptDefs = new ArrayList<>();

    /**
     * Both models stay empty until their setter runs, and Optional.of throws NullPointerException
     * if that setter is given null.
     */
    private Optional<ConfigurationPropertyModel> tagModel = Optional.empty();
    private Optional<ConfigurationPropertyModel> grpModel = Optional.empty();

    public BasicTagActorDescriptor(String id, ActorClassification classification, TagActorFactory factory) {
        this.id = id;
        this.classification = classification;
        this.factory = factory;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ActorClassification getClassification() {
        return classification;
    }

    @Override
    public List<ScriptEventDescription> getScriptEventDefinitions() {
        return scriptDefs;
    }

    public void setScriptDefinitions(List<ScriptEventDescription> scriptDefs) {
        this.scriptDefs = scriptDefs;
    }

    @Override
    public TagActorFactory getFactory() {
        return factory;
    }

    @Override
    public Optional<ConfigurationPropertyModel> getTagPropertyModel() {
        return tagModel;
    }

    public void setTagPropertyModel(ConfigurationPropertyModel model) {
        this.tagModel = Optional.of(model);
    }

    @Override
    public Optional<ConfigurationPropertyModel> getTagGroupPropertyModel() {
        return grpModel;
    }

    public void setTagGroupPropertyModel(ConfigurationPropertyModel model) {
        this.grpModel = Optional.of(model);
    }
}
