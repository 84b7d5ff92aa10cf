package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.BaseContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;

import java.io.IOException;

/**
 * Listener for a particular value within a tag; keeps the last reported value and notifies an
 * {@link InteractionListener} when it changes.
 */
public class TagListener implements TagChangeListener {
    private String tagPath;
    /**
     * Parsed form of tagPath; both are kept in step by the two setters.
     */
    private TagPath _tagPath;
    private InteractionListener listener;
    /**
     * Transient so the context is not serialized; it must be supplied again through startup.
     */
    private transient BaseContext context;
    private BasicTagValue value;

    /* ===CONSTRUCTORS===*/
    public TagListener(TagPath path, Object value, Quality quality) {
        // Quality given only applies when watching the Value property; for any other attribute the
        // stored value is marked good.
        this(path, new BasicTagValue(value, TagProp.Value.equals(path.getProperty()) ? quality : DataQuality.GOOD_DATA));
    }

    public TagListener(TagPath path, TagValue qv) {
        _setTagPath(path);
        this.value = new BasicTagValue(qv);
    }

    public TagListener() {
    }


    @Override
    public TagProp getTagProperty() {
        // Throws NullPointerException if no path has been set.
        return _tagPath.getProperty();
    }

    /**
     * Called by the owner of the tag manager when a tag that matches our interests has changed;
     * the stored value is updated from the tag's value or the watched attribute (or marked as
     * reference not found if the tag is missing) and the listener is notified.
     */
    @Override
    public void tagChanged(TagChangeEvent e) {
        Tag tag = e.getTag();
        if (tag == null) {
            // A missing tag yields a null value with reference-not-found quality rather than
            // keeping the last value.
            value = new BasicTagValue(null, DataQuality.REFERENCE_NOT_FOUND);
        } else {
            if (TagProp.Value.equals(_tagPath.getProperty()))
                value = new BasicTagValue(tag.getValue());
            else
                value = new BasicTagValue(tag.getAttribute(_tagPath.getProperty()));
        }

        // Listener is null before startup and after shutdown; changes then only update the stored
        // value.
        if (listener != null) {
            listener.childInteractionUpdated();
        }
    }

    /**
     * Determine if a quality status implies that there is any data that can be considered useful.
     *
     * @return boolean
     */
    private boolean isDataUsed(DataQuality quality) {
        return quality.isDataUsed();
    }

    /**
     * Start the tag listener; it subscribes to the tag path so that changes are reported to this listener.
     *
     * @param context the connection to the system requesting the listener run,
     *                     the tag manager used by this listener will be determined from context.
     * @param listener notified of any tag change events
     */
    public void startup(BaseContext context, InteractionListener listener) {
        this.context = context;
        this.listener = listener;

        // With no path set, startup records the context and listener but subscribes to nothing.
        if (_tagPath != null) {
            context.getTagManager().subscribe(_tagPath, this);
        }
    }

    /**
     * Shutdown the tag listener -- it unsubscribes from the tag and drops its listener and context.
     */
    public void shutdown() {
        // The context check lets shutdown be called without a prior startup.
        if (_tagPath != null && context != null) {
            context.getTagManager().unsubscribe(_tagPath, this);
        }
        listener = null;
        context = null;
    }

    /**
     * @return the tag path as a TagPath object
     */
    public TagPath _getTagPath() {
        return _tagPath;
    }

    /**
     * Set the path of the tag to watch
     */
    public void _setTagPath(TagPath path) {
        _tagPath = path;
        // Throws NullPointerException on a null path.
        tagPath = _tagPath.toStringFull();
    }

    public String getTagPath() {
        return tagPath;
    }

    public void setTagPath(String tagPath) {
        this.tagPath = tagPath;
        try {
            _tagPath = TagPathParser.parse(tagPath);
        } catch (IOException e) {
            // A parse failure is rethrown unchecked, and tagPath has already been set to the
            // unparsed string.
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the value containing the last reported value from the tag and its quality
     */
    public BasicTagValue getTagValue() {
        return value;
    }

    public void setTagValue(BasicTagValue value) {
        this.value = value;
    }

    /*
     * Old qualified value methods
     */
    @Deprecated
    public void setQValue(BasicTagValue btv) {
        setTagValue(btv);
    }

    @Deprecated
    public void setQValue(BasicQualifiedValue bqv) {
        setTagValue(new BasicTagValue(bqv));

    }

    @Deprecated
    public void setQValue(com.garvozo.ignition.common.opc.BasicQualifiedValue bqv) {
        setTagValue(new BasicTagValue(bqv));

    }
}
