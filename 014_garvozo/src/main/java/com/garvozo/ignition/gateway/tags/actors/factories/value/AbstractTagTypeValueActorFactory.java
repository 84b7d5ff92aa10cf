package com.garvozo.ignition.gateway.tags.actors.factories.value;

import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Base factory that claims tags whose Value Source equals tagTypeId, compared ignoring case.
 * Factory ids take the form "value-" plus the type id, e.g. "value-expr" for type "expr".
 */
public abstract class AbstractTagTypeValueActorFactory implements TagActorFactory {
    private String tagTypeId;
    private LoggerEx logger;
    private GatewayContext context;
    /**
     * Volatile so startup and shutdown state is seen by threads other than the one that called
     * startup().
     */
    private volatile boolean isStarted = false;

    public AbstractTagTypeValueActorFactory(String tagTypeId) {
        this.tagTypeId = tagTypeId;
        this.logger = TagLoggers.EXEC_ACTORS.createSubLogger(tagTypeId);
    }

    public LoggerEx getLogger() {
        return logger;
    }

    public GatewayContext getContext() {
        return context;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public String getId() {
        return "value-" + tagTypeId;
    }

    public String getTagTypeId() {
        return tagTypeId;
    }

    /**
     * ValueSource is always monitored. Subclasses can only add to the set through
     * configureKeyProperties.
     */
    public final Set<Property<?>> getMonitoredProperties() {
        Set<Property<?>> ret = new HashSet<Property<?>>();
        ret.add(WellKnownTagProps.ValueSource);
        configureKeyProperties(ret);
        return ret;
    }

    @SuppressWarnings("unchecked")
    public <T> void getKeyPropertyValues(Set<T> values, Property<T> keyProperty) {
        if (WellKnownTagProps.ValueSource.equals(keyProperty)) {
            // The cast is unchecked. It holds only because ValueSource is a string-valued
            // property.
            values.add((T) tagTypeId);
        }
    }

    /**
     * Override this to configure your additional {@link #getMonitoredProperties()} to monitor.
     *
     * @param properties the properties to configure
     */
    protected void configureKeyProperties(Set<Property<?>> properties) {
    }

    /**
     * Implement this to execute custom model configuration
     */
    @Override
    public void configureTagModel(MutableConfigurationPropertyModel model) {
        // Restricts Value Source to this factory's single type id in the model.
        model.registerAllowedValues(WellKnownTagProps.ValueSource, Arrays.asList(tagTypeId));
    }

    /**
     * Implement this to execute custom model configuration for the factory's actors.
     */
    @Override
    public void configureTagGroupModel(MutableConfigurationPropertyModel model) {
        // no op
    }

    /**
     * Handle start up of the actors factory.  You should allocate local resources here.  Be sure to implement
     * {@link #shutdown()} for cleanup.
     */
    @Override
    public void startup(GatewayContext gwContext) {
        this.context = gwContext;
        this.isStarted = true;
    }

    /**
     * Handle shutdown of the actors factory, deallocating any local resources.
     */
    @Override
    public void shutdown() {
        this.isStarted = false;
    }

    @Override
    public ActorClassification getActorClassification() {
        return ActorClassification.VALUE;
    }

    /**
     * Are we applicable to this set of configuration properties.  By default we look at
     * the Value Source and compare it to the tagTypeId for this factory.
     *
     * @param config the tag configuration property set
     */
    public boolean isApplicable(PropertySet config) {
        // equalsIgnoreCase returns false when ValueSource is missing, so a tag with no source
        // matches no factory.
        return tagTypeId.equalsIgnoreCase(config.getOrDefault(WellKnownTagProps.ValueSource));
    }
}
