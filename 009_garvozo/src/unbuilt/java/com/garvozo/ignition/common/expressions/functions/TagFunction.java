/*
 * Returns the current value of the tag named by its single string argument. It gets that value
 * either by subscribing to tag changes or, in read mode, by reading the tag on each execute.
 * execute parses the path only when it changes: it unsubscribes the old path, resolves relative
 * paths against the context, then subscribes. Change events and reads both pass through
 * updateValue, which maps disabled or not-found qualities to NULL_TAG and notifies the listener
 * outside execute. connect must precede execute.
 */
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.BaseContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPathProvider;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;

import java.io.IOException;
import java.util.Arrays;

public class TagFunction extends AbstractFunction implements TagChangeListener {
    /**
     * Reported result type; Object until setType changes it.
     */
    private Class type = Object.class;
    /**
     * Shared value for unparsable paths and for disabled or missing tags.
     */
    private static TagValue NULL_TAG = new BasicTagValue(null, DataQuality.REFERENCE_NOT_FOUND);
    /**
     * Latest value, which starts null with stale quality until the first update.
     */
    private QualifiedValue qValue = new BasicTagValue(null, DataQuality.STALE);
    private BaseContext context;
    private InteractionListener updateListener;
    private TagPath tagPath;
    private String lastKnownPath = null;
    /**
     * Set for the duration of execute so that updates caused there do not notify the listener.
     */
    private boolean inExecute = false;

    /**
     * In read mode no subscription is made, and each execute reads the tag instead.
     */
    private boolean readMode = false;

    public TagFunction() {
    }

    public TagFunction(boolean useReads) {
        readMode = useReads;
    }

    public QualifiedValue execute(Expression[] args)
        throws ExpressionException {
        this.inExecute = true;
        try {
            QualifiedValue pathQV = args[0].execute();
            String path = TypeUtilities.toString(pathQV.getValue());

            // A null tagPath forces a re-parse even when the text is unchanged, for example after
            // shutdown has cleared it.
            if ((this.tagPath == null) || (this.lastKnownPath == null) || (!(this.lastKnownPath.equals(path)))) {
                this.lastKnownPath = path;

                try {
                    TagPath tp = TagPathParser.parse(path);

                    if (this.tagPath != null) {
                        if (!(this.readMode)) {
                            // The old subscription is dropped before switching paths so the old
                            // tag stops calling back.
                            this.context.getTagManager().unsubscribe(this.tagPath, this);
                        }
                        this.tagPath = null;
                    }

                    if (TagPathParser.isRelativePath(tp)) {
                        if (!(this.context instanceof TagPathProvider) ||
                            (((TagPathProvider) this.context).getPath() == null)) {
                            throw new ExpressionException(
                                String.format("Invalid relative tag path '%s'. No enclosing tag could be found.", new Object[]{tp}));
                        }

                        // A relative path is resolved against the path the context supplies; a
                        // context that is not a TagPathProvider, or that has no path, rejects it.
                        tp = TagPathParser.derelativize(tp, ((TagPathProvider) this.context).getPath());
                    }

                    this.tagPath = tp;
                    if ((this.tagPath != null) && (!(this.readMode)))
                        this.context.getTagManager().subscribe(this.tagPath, this);

                } catch (IOException e) {
                    // Clearing the last path and the subscription makes the next call retry the
                    // parse; until then the value is NULL_TAG.
                    this.lastKnownPath = null;
                    this.qValue = NULL_TAG;

                    if (this.tagPath != null) {
                        if (!(this.readMode)) {
                            this.context.getTagManager().unsubscribe(this.tagPath, this);
                        }

                        this.tagPath = null;
                    }

                    throw new ExpressionException("Illegal tag path '" + path + "' in tag() expression.");
                }
            }
            if (this.readMode && this.tagPath != null) {
                // Reads pass checkChanged as true, so a value equal to the current one leaves
                // qValue and the listener untouched.
                updateValue(this.context.getTagManager().read(Arrays.asList(new TagPath[]{this.tagPath})).get(0), true);
            }

            return this.qValue;
        } finally {
            this.inExecute = false;
        }
    }

    protected boolean validateArgType(int argNum, Class<?> type) {
        if (argNum == 0) {
            return type == String.class;
        }

        return false;
    }

    protected boolean validateNumArgs(int num) {
        return num == 1;
    }

    public Function copy() {
        return new TagFunction(this.readMode);
    }

    public void connect(BaseContext context, InteractionListener listener) {
        this.context = context;
        this.updateListener = listener;
    }

    public void disconnect() {
        this.context = null;
        this.updateListener = null;
    }

    public void shutdown() {
        // Unlike disconnect, this releases the subscription and clears tagPath, so the next
        // execute parses and subscribes again.
        if ((this.context != null) && (this.tagPath != null)) {
            this.context.getTagManager().unsubscribe(this.tagPath, this);
            this.tagPath = null;
        }
    }

    public String getArgDocString() {
        return "tagPath";
    }

    public Class<?> getType() {
        return this.type;
    }

    public void setType(Class<?> t) {
        this.type = t;
    }

    public TagProp getTagProperty() {
        return this.tagPath == null ? null : this.tagPath.getProperty();
    }

    public void tagChanged(TagChangeEvent e) {
        // Events that arrive after the path has been cleared are ignored.
        if (this.tagPath != null) {
            TagProp prop = this.tagPath.getProperty();
            updateValue(e.getTag().getAttribute(prop), false);
        }
    }

    protected void updateValue(QualifiedValue value, boolean checkChanged) {
        QualifiedValue adjusted = value;
        // Disabled or not-found tags become NULL_TAG; a null value passes through unchanged.
        if ((value != null) && ((DataQuality.DISABLED.equals(value.getQuality())) ||
            (DataQuality.NOT_FOUND.equals(value.getQuality())))) {
            adjusted = NULL_TAG;
        }

        // Change events pass checkChanged as false, so they always replace the value and may
        // notify. Reads replace it only when the two-argument equals, called with true, reports a
        // difference.
        boolean changed = !checkChanged || (this.qValue == null) || (!(this.qValue.equals(adjusted, true)));

        if (changed) {
            this.qValue = adjusted;
            if ((!(this.inExecute)) && (this.updateListener != null))
                this.updateListener.childInteractionUpdated();
        }
    }

    private boolean isDataUsed(DataQuality value) {
        return value.isDataUsed();
    }

    public Object getValue() {
        return this.qValue.getValue();
    }

    public void setValue(Object value) {
        // A locally set value is given stale quality.
        this.qValue = new BasicTagValue(value, DataQuality.STALE);
    }

    protected String getFunctionDisplayName() {
        return "tag";
    }
}
