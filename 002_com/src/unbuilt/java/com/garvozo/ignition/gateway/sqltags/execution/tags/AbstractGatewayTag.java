/*
 * Base for gateway tags that holds the wiring its subclasses share: executor, path, entity id,
 * config provider, scan class and one change listener. getAttribute answers a few properties
 * locally and sends the rest to the config provider by entity id, so setEntityId and
 * setConfigProvider should come before lookups. Registering a listener fires an event at once
 * through fireChangeEvent. compareTo orders folders before other tags, then orders by name
 * ignoring case.
 */
package com.garvozo.ignition.gateway.sqltags.execution.tags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableTag;
import com.garvozo.ignition.gateway.sqltags.model.TagExecutor;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfigProvider;

import java.util.EnumSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class AbstractGatewayTag implements ExecutableTag
{
    /**
     * Alert runtime state properties; getAttribute answers these with each property's default
     * instead of asking the config provider.
     */
    protected static final EnumSet<TagProp> RUNTIME_PROPERTIES = EnumSet.of(
        TagProp.AlertAcknowledged,
        TagProp.AlertAcknowledgedTime,
        TagProp.AlertAcknowledgeUser,
        TagProp.AlertActive,
        TagProp.AlertActiveTime,
        TagProp.AlertClearedTime,
        TagProp.AlertCurrentSeverity,
        TagProp.AlertCurrentState
    );

    /**
     * Set through setExecutor; while it is null, getTagLogger falls back to a fixed named logger.
     */
    private TagExecutor _owner;
    private TagPath tagPath;
    private EntityId entityId;
    private TagConfigProvider configProvider;
    /**
     * Filled only by configure with a non-null definition; until then getAttribute returns a value
     * holding null.
     */
    private String scanclass = null;
    protected TagChangeListener tagChangeListener = null;

    /**
     * Fields are filled later through the setters and configure.
     */
    protected AbstractGatewayTag() {


    }

    public void setExecutor(TagExecutor owner) {
        _owner = owner;
    }

    public TagExecutor getExecutor() {
        return _owner;
    }

    protected Logger getTagLogger() {
        return getExecutor() == null ? LogManager.getLogger("SQLTags.UnassignedTags") : getExecutor().getTagErrorLogger();
    }

    public void configure(Tag def) {
        if(def != null) {
            // The ScanClass attribute's value is cast to String; a null definition keeps the
            // current scan class.
            scanclass = (String)def.getAttribute(TagProp.ScanClass).getValue();
        }
    }

    public TagPath getTagPath() {
        return tagPath;
    }

    public void setTagPath(TagPath path) {
        // Keeps the result of BasicTagPath.copy rather than the caller's object.
        tagPath = BasicTagPath.copy(path);
    }

    public String getName() {
        // Requires setTagPath first; with no path this throws NullPointerException.
        return getTagPath().getItemName();
    }

    public EntityId getEntityId() {
        return entityId;
    }

    public void setEntityId(EntityId entityId) {
        this.entityId = entityId;
    }

    public void setConfigProvider(TagConfigProvider value) {
        configProvider = value;
    }

    public TagConfigProvider getConfigProvider() {
        return configProvider;
    }

    public void setTagChangeListener(TagChangeListener listener) {
        // Replacing one listener with another only logs a warning; passing null clears the
        // listener without a message.
        if( tagChangeListener != null && listener != null) {
            LogManager.getLogger(getClass()).warn(String.format(
                "Replacing an existing tag listener - previously listener will be abandoned. Tag: '%s'",getTagPath().toString()));
        }
        this.tagChangeListener = listener;
        if( listener != null) {
            // A new listener gets an event at once, with no property. A listener bound to no
            // property always passes the filter in fireChangeEvent.
            fireChangeEvent(null);
        }
    }

    /**
     * Default implementation:
     * <ul>
     *     <li>Return the scan class for TagProp.ScanClass.</li>
     *     <li>History is always reported as disabled.</li>
     *     <li>Tag Name is always the item name portion of the tag primary name.</li>
     *     <li>Return the default value for the alert runtime state properties.</li>
     *     <li>Other properties are searched for in the underlying tag config provider</li>
     * </ul>
     * @param prop tag property requested
     * @return property value or TagValue.NOT_FOUND if not found
     */
    public TagValue getAttribute(TagProp prop) {
        // ScanClass is answered from the configured field, with no provider lookup.
        if(prop.equals(TagProp.ScanClass))
            return new BasicTagValue(scanclass);
        if (prop.equals(TagProp.HistoryEnabled)) {
            return new BasicTagValue(Boolean.FALSE);
        }
        else if (prop.equals(TagProp.Name)) {
          return new BasicTagValue(getTagPath().getItemName());
        }
        else if(RUNTIME_PROPERTIES.contains(prop)) {
            // Alert runtime state is not read from the provider; each property gets its default
            // value.
            return new BasicTagValue(prop.getDefaultValue());
        }
        else if (getTagLogger() != null && getTagLogger().isTraceEnabled()) {
            // A side branch only: it checks for trace level but writes a warning, and the provider
            // lookup below still runs.
            getTagLogger().warn("Looking up tag property '" + prop.name() + "' against the config provider. " +
                "Potentially inefficient operation.");
        }
        // Without a provider the property's default value is used; a provider may return null,
        // which is handled below.
        TagValue ret = this.configProvider != null ? this.configProvider.getProperty(getEntityId(), prop) : new BasicTagValue(prop.getDefaultValue());
        // Example: a DateTime tag whose FormatString still equals the property default gets the
        // 12-hour format below; any other format string is kept.
        if (prop == TagProp.FormatString && getDataType() == DataType.DateTime && ret != null &&
          TypeUtilities.equals(ret.getValue(), TagProp.FormatString.getDefaultValue()))
        {
          // Force a user friendly format string for date tags that still use the default format.
          ret = new BasicTagValue("yyyy-MM-dd h:mm:ss aa");
        }
        // Null from the provider becomes TagValue.NOT_FOUND, so this method never returns null.
        return ret != null ? ret : TagValue.NOT_FOUND;
    }

    /**
     * Implementation detail:
     * Always tries to look up the alarm configuration in the underlying config provider.
     * @return the associated alarm configuration
     */
    public AlarmConfiguration getAlarmStates()
    {
        // Null when there is no provider, or when the provider has no definition for this entity.
        Tag def = configProvider == null ? null : configProvider.getDefinition(getEntityId());
        AlarmConfiguration ret = def == null ? null : def.getAlarmStates();
        return ret;
    }

    public TagChangeListener getTagChangeListener() {
        return tagChangeListener;
    }

    protected void fireChangeEvent(TagProp prop) {

        TagChangeEvent e = null;
        TagChangeListener l = this.tagChangeListener; // protect against reference swap outs.
        if( l != null) {
            // A listener with no property hears every change; otherwise its property must match
            // prop through TypeUtilities.equals.
            if( l.getTagProperty()==null || TypeUtilities.equals(l.getTagProperty(),prop))
            {
                e = createTagChangeEvent(prop);
                l.tagChanged(e);
            }
        }
    }

    protected TagChangeEvent createTagChangeEvent(TagProp prop) {
        // fireChangeEvent builds every event here, so a subclass can override this to return its
        // own event.
        return new TagChangeEvent(getTagPath(),this,prop);
    }

    /**
     * Default implementation sorts folders first, then by name (ignore case)
     * subclasses may override for specialized behavior
     */
    public int compareTo(Tag that) {

        // A null tag sorts after this one.
        if(that == null)
            return -1;

        if(this.getType() == TagType.Folder && that.getType() == TagType.Folder)
            return this.getName().compareToIgnoreCase(that.getName());

        // Example: folder "b" sorts before tag "A" (returns -1), while tags "alpha" and "Beta"
        // fall through to a case-insensitive compare that is negative.
        if(this.getType() == TagType.Folder && that.getType() != TagType.Folder)
            return -1;

        if(this.getType() != TagType.Folder && that.getType() == TagType.Folder)
            return 1;

        return this.getName().compareToIgnoreCase(that.getName());
    }

}
