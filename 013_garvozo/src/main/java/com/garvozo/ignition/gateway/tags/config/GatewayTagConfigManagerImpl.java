/*
 * Builds the tag and tag group property models, and holds the registry of tag actor factories.
 * Each model request builds a fresh model from scratch. It starts with the built-in properties,
 * then applies every registered contributor in registration order, then lets every factory in
 * every classification registry add its own. Contributors are wrapped in SubModel on registration
 * and removed by identity. Factory registration also starts the factory, and unregistration shuts
 * it down.
 */
package com.garvozo.ignition.gateway.tags.config;

import com.garvozo.ignition.common.config.BasicMutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.PropertyModelContributor;
import com.garvozo.ignition.common.tags.config.CommonTagGroupProperties;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.OpcTagGroupProperties;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.GatewayTagActorRegistry;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GatewayTagConfigManagerImpl implements TagConfigurationManager {

    /**
     * Contributors for the tag model, applied in the order they were added; the same contributor
     * may appear more than once.
     */
    private final List<SubModel> tagModelContrib = Collections.synchronizedList(new ArrayList<>());
    private final List<SubModel> grpModelContrib = Collections.synchronizedList(new ArrayList<>());
    private final GatewayTagActorRegistry actorRegistry = new GatewayTagActorRegistry();

    private final GatewayContext context;

    public GatewayTagConfigManagerImpl(GatewayContext context) {
        this.context = context;
    }


    /**
     * Later steps see everything earlier steps put into the model: built-in properties first, then
     * contributors, then factories.
     */
    protected MutableConfigurationPropertyModel generateTagModel() {
        MutableConfigurationPropertyModel tagModel = new BasicMutableConfigurationPropertyModel();
        WellKnownTagProps.register(tagModel);
        tagModelContrib.forEach(s -> s.update(tagModel));

        // Every factory in every classification registry gets configureTagModel, so a factory's
        // properties only show up once it is registered.
        actorRegistry.getClassificationRegistries()
                .stream()
                .flatMap(cr -> cr.getFactories().stream())
                .forEach(taf -> taf.configureTagModel(tagModel));

        return tagModel;
    }

    protected MutableConfigurationPropertyModel generateTagGroupModel() {
        MutableConfigurationPropertyModel groupModel = new BasicMutableConfigurationPropertyModel();
        CommonTagGroupProperties.register(groupModel);
        OpcTagGroupProperties.register(groupModel);
        grpModelContrib.forEach(s -> s.update(groupModel));

        // Same walk over all factories as for the tag model, but calling configureTagGroupModel.
        actorRegistry.getClassificationRegistries()
                .stream()
                .flatMap(cr -> cr.getFactories().stream())
                .forEach(taf -> taf.configureTagGroupModel(groupModel));

        return groupModel;
    }

    @Override
    public ConfigurationPropertyModel getTagPropertyModel() {
        // Locking on this keeps contributors from being added or removed while a model is being
        // built.
        synchronized (this) {
            return generateTagModel();
        }
    }

    @Override
    public ConfigurationPropertyModel getTagGroupPropertyModel() {
        synchronized (this) {
            return generateTagGroupModel();
        }
    }

    /**
     * The factory is in the registry before startup runs; on unregister it leaves the registry
     * before shutdown.
     */
    public void registerActorFactory(TagActorFactory factory) {
        actorRegistry.register(factory);
        factory.startup(context);
    }

    public void unregisterActorFactory(TagActorFactory factory) {
        actorRegistry.unregister(factory);
        factory.shutdown();
    }

    @Override
    public TagActorRegistry getTagActorRegistry() {
        return actorRegistry;
    }

    @Override
    public void registerTagPropertyContributor(PropertyModelContributor subModel) {
        synchronized (this) {
            // No duplicate check: registering the same contributor twice makes it run twice per
            // model build.
            SubModel sm = new SubModel(subModel);
            tagModelContrib.add(sm);
        }
    }

    public void unregisterTagPropertyContributor(PropertyModelContributor subModel) {
        synchronized (this) {
            // Matching uses ==, so every wrapper holding this exact instance is removed, and an
            // equal but different instance is not.
            Iterator<SubModel> itr = tagModelContrib.iterator();
            while (itr.hasNext()) {
                if (itr.next().getSubModel() == subModel) {
                    itr.remove();
                }
            }
        }
    }

    public void registerTagGroupPropertyContributor(PropertyModelContributor subModel) {
        synchronized (this) {
            SubModel sm = new SubModel(subModel);
            grpModelContrib.add(sm);
        }
    }


    public void unregisterTagGroupPropertyContributor(PropertyModelContributor subModel) {
        synchronized (this) {
            Iterator<SubModel> itr = grpModelContrib.iterator();
            while (itr.hasNext()) {
                if (itr.next().getSubModel() == subModel) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Pairs a contributor with bookkeeping; update delegates straight to the contributor's
     * configure on the target model.
     */
    protected class SubModel {

        long lastVersion = 0L;
        PropertyModelContributor contrib;

        public SubModel(PropertyModelContributor subModel) {
            contrib = subModel;
        }

        public PropertyModelContributor getSubModel() {
            return contrib;
        }

        public boolean hasChanges() {
            return true;
        }

        public void update(MutableConfigurationPropertyModel target) {
            contrib.configure(target);
        }

    }


}
