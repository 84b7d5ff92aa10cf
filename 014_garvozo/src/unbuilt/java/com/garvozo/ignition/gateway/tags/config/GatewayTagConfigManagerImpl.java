/*
 * Builds the tag and tag group property models on demand and manages what feeds them: registered
 * property contributors and the actor factories held in a GatewayTagActorRegistry. Each get call
 * assembles a new model from scratch. Built-in properties come first, then contributors in
 * registration order, then every factory of every classification registry. Contributor
 * registration, unregistration and model generation all synchronize on this object, so a model is
 * not built while a contributor list is being changed through these methods.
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
	 * Stores wrappers rather than raw contributors, so a contributor registered twice appears, and
	 * configures the model, twice.
	 */
	private final List<SubModel> tagModelContrib = Collections.synchronizedList( new ArrayList<>() );
	private final List<SubModel> grpModelContrib = Collections.synchronizedList( new ArrayList<>() );
	private final GatewayTagActorRegistry actorRegistry = new GatewayTagActorRegistry();

	private final GatewayContext context;

	public GatewayTagConfigManagerImpl(GatewayContext context){
		this.context = context;
	}


	protected MutableConfigurationPropertyModel generateTagModel() {

		MutableConfigurationPropertyModel tagModel = new BasicMutableConfigurationPropertyModel();

		WellKnownTagProps.register(tagModel);

		// Contributors run after the built-in properties and before the actor factories, so each
		// step sees the properties added by the steps before it.
		tagModelContrib.forEach( s -> s.update(tagModel));
		actorRegistry.getClassificationRegistries().stream()
				.flatMap( cr -> cr.getFactories().stream() )
				.forEach( taf -> taf.configureTagModel(tagModel));

		return tagModel;
	}

	protected MutableConfigurationPropertyModel generateTagGroupModel() {

		MutableConfigurationPropertyModel groupModel = new BasicMutableConfigurationPropertyModel();

		CommonTagGroupProperties.register( groupModel );
		OpcTagGroupProperties.register( groupModel );

		grpModelContrib.forEach( s -> s.update(groupModel));
		actorRegistry.getClassificationRegistries().stream()
				.flatMap( cr -> cr.getFactories().stream() )
				.forEach( taf -> taf.configureTagGroupModel(groupModel));

		return groupModel;
	}


	@Override
	public ConfigurationPropertyModel getTagPropertyModel() {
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

	@Override
	public void registerActorFactory(TagActorFactory factory) {
		// The factory is already in the registry when startup runs, so a model built during
		// startup includes it.
		actorRegistry.register( factory );
		factory.startup(context);
	}


	public void unregisterActorFactory(TagActorFactory factory) {
		actorRegistry.unregister( factory );
		// Removed from the registry before shutdown, so models built afterwards no longer call
		// this factory.
		factory.shutdown();
	}

	@Override
	public TagActorRegistry getTagActorRegistry() {
		return actorRegistry;
	}

	@Override
	public void registerTagPropertyContributor(PropertyModelContributor subModel) {
		synchronized (this) {
			SubModel sm = new SubModel(subModel);
			tagModelContrib.add(sm);
		}
	}

	public void unregisterTagPropertyContributor(PropertyModelContributor subModel ) {
		synchronized (this) {
			Iterator<SubModel> itr = tagModelContrib.iterator();
			while (itr.hasNext()) {
				// Matches by identity rather than equals and removes every wrapper for that
				// contributor; an unregistered contributor leaves the list unchanged.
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
	 * Wraps one contributor; update applies it to a target model by calling configure.
	 */
	protected class SubModel {
		long lastVersion = 0;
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
