/*
 * Turns reference paths in expressions into expressions bound to tags or, when an observable
 * property source is set, bare names into tag-property expressions. createBoundExpression trims
 * the path, sends non-tag paths to the property directory, rewrites a leading "this" to the base
 * tag's full path, parses and derelativizes against the base path, decides whether it is a
 * self-reference and hands the TagPath to the subclass. SubscribedBinder subscribes and caches the
 * last value, except for self-references, which it reads. ReadBinder always reads, waiting at most
 * 30 seconds, and supplies a function factory whose "tag" function runs in read mode.
 */
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.config.ObservablePropertySource;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.RuntimeParameter;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.BasicFunctionFactory;
import com.garvozo.ignition.common.expressions.BoundPropertyExpression;
import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.TagFunction;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * ExpressionParseContext that binds references in expressions to tags, or, when a property
 * source is given, non-tag references to tag properties. Subclasses decide whether tags are
 * subscribed to or read.
 */
public abstract class TagReferenceBinder implements ExpressionParseContext {

    /**
     * One logger for all binders; subclasses can supply another through getLogger.
     */
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.expressionParser");

    FunctionFactory funcFactory;
    /**
     * When null, every path, bare names included, is treated as a tag path.
     */
    ObservablePropertySource propSource;
    /**
     * When null there is no containing tag: "this" is rejected and paths are parsed against an
     * empty source.
     */
    TagPath basePath;

    /**
     * The only factory that sets a property source, so only its binders resolve bare names as tag
     * properties; its binders always subscribe.
     */
    public static TagReferenceBinder newTagOrPropertyBinder(ObservablePropertySource properties,
                                                            TagPath basePath,
                                                            FunctionFactory funcFactory) {
        return new SubscribedBinder(properties, funcFactory, basePath);
    }

    public static TagReferenceBinder newSubcribedBinder(TagPath basePath,
                                                        FunctionFactory funcFactory) {
        return new TagReferenceBinder.SubscribedBinder(funcFactory, basePath);
    }


    /**
     * Read binders never get a property source, so every reference goes through tag-path parsing.
     */
    public static TagReferenceBinder newReadBinder(TagPath basePath,
                                                   FunctionFactory funcFactory) {
        return new TagReferenceBinder.ReadBinder(funcFactory, basePath);
    }

    protected TagReferenceBinder(ObservablePropertySource propSource, FunctionFactory funcFactory, TagPath basePath) {
        this.funcFactory = funcFactory;
        this.basePath = basePath;
        this.propSource = propSource;
    }

    protected TagReferenceBinder(FunctionFactory funcFactory, TagPath basePath) {
        this(null, funcFactory, basePath);
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    @Override
    public FunctionFactory getFunctionFactory() {
        return funcFactory;
    }

    protected Expression instantiatePropertyExpression(Property<?> prop) {
        // Reached from createBoundExpression only when propSource is non-null.
        return new BoundPropertyExpression(propSource, RuntimeParameter.get(prop));
    }


    /**
     * isSelfReference is true only for the base tag itself or its Value, Quality or Timestamp.
     */
    protected abstract Expression instantiateTagExpression(TagPath p, boolean isSelfReference);

    /**
     * Matches "this", "this.Value", "[~]this" and "[~]this.Value" in any case; "thisTag" does not
     * match because a dot must follow.
     */
    protected boolean isThis(String path) {
        String lowerPath = path.toLowerCase();
        return "this".equals(lowerPath) || lowerPath.startsWith("this.") ||
               lowerPath.equalsIgnoreCase("[~]this") ||
               lowerPath.startsWith("[~]this.");
    }

    protected boolean isTag(String path) {
        // Any path starting with '[' counts as a tag path, such as "[default]Motor/Speed"; a bare
        // "Speed" does not.
        return isThis(path) || path.startsWith("[");
    }

    @Override
    public Expression createBoundExpression(String path) throws RuntimeException {
        // The blank check comes before trimming, so null and all-whitespace paths are rejected
        // with IllegalArgumentException.
        if (StringUtils.isBlank(path))
            throw new IllegalArgumentException("Path is blank.");
        path = path.trim();
        if (propSource != null && !isTag(path)) {
            return instantiatePropertyExpression(TagPropertyDirectory.getInstance().locateNotNull(path));
        }
        boolean isSelfReference = false; // for when expressions refer to themselves
        if (isThis(path)) {
            // A self-reference needs a containing tag to be rewritten against.
            if (basePath == null)
                throw new IllegalArgumentException(
                        "Cannot refer to 'this' in the current context- containing tag not defined.");
            isSelfReference = true;
            // The lookup is case-insensitive, and so is the replacement of the leading "this",
            // so "This.Value" is rewritten too.
            path = StringUtils.replaceOnceIgnoreCase(path, "this", basePath.toStringFull());
        }
        // Relative references are derelativized against the parent path of the base tag, that is,
        // its containing folder; the result is checked for null just below.
        TagPath p = TagPathParser.derelativize(
                TagPathParser.parseSafe(basePath == null ? "" : basePath.getSource(), path),
                basePath == null ? null : basePath.getParentPath());
        // A bad reference does not fail binding; it logs and yields a constant null with
        // configuration-error quality.
        if (p == null) {
            getLogger().errorf("Invalid reference '%s' in expression tag '%s'", path, basePath);
            return new ConstantExpression(null, QualityCode.Error_Configuration);
        }
        // A path that spells out the base tag's own path counts as a self-reference even without
        // "this".
        if (p.equals(basePath))
            isSelfReference = true;
        Property<?> subProp = p.getProperty();
        // For example, "this.Quality" stays a self-reference, while "this" followed by any other
        // property is bound as an ordinary reference that notifies the listener.
        if (
                isSelfReference &&
                        subProp != null && !WellKnownTagProps.Value.equals(subProp) &&
                        !WellKnownTagProps.Quality.equals(subProp) &&
                        !WellKnownTagProps.Timestamp.equals(subProp)
            ) {
            // Only '.Quality', '.Timestamp' and '.Value' count as self-references
            isSelfReference = false;
        }
        return instantiateTagExpression(p, isSelfReference);
    }

    protected static class SubscribedBinder extends TagReferenceBinder {

        public SubscribedBinder(ObservablePropertySource propSource, FunctionFactory funcFactory, TagPath basePath) {
            super(propSource,funcFactory, basePath);
        }

        public SubscribedBinder(FunctionFactory funcFactory, TagPath basePath) {
            super(funcFactory, basePath);
        }

        @Override
        protected Expression instantiateTagExpression(TagPath p, boolean isSelfReference) {
                // Self-references are read on each execution instead of subscribed, and the true
                // flag makes the read connect without an update listener; every other reference
                // gets a subscription.
                if (isSelfReference) {
                    return new TagReadExpression(p, true);
                } else {
                    return new SubscribedTagExpression(p, isSelfReference);
                }
        }
    }

    protected static class ReadBinder extends TagReferenceBinder {

        public ReadBinder(FunctionFactory funcFactory, TagPath basePath) {
            super(funcFactory, basePath);
        }

        @Override
        protected Expression instantiateTagExpression(TagPath p, boolean isSelfReference) {
            // The flag is passed through, so a self-reference here also connects without a
            // listener.
            return new TagReadExpression(p, isSelfReference);
        }

        @Override
        public FunctionFactory getFunctionFactory() {
            // A new read-mode factory is built on each call, with the binder's own factory as its
            // parent.
            return new ReadModeTagFunctionFactory(super.getFunctionFactory());
        }
 
    }

    /**
     * customize with "tag" function that runs in read mode
     */
    private static class ReadModeTagFunctionFactory extends BasicFunctionFactory {
        private ReadModeTagFunctionFactory(FunctionFactory parent) {
            super(parent);
            // this one is registered to run the TagFunction in read mode
            this.addFunction("tag", "", new TagFunction(true), false);
        }
    }

    /**
     * Reference to a tag that subscribes to the tag and returns the latest value it received.
     * A self reference doesn't notify the update listener.
     */
    protected static class SubscribedTagExpression extends AbstractExpression implements TagChangeListener {

        TagPath tagPath;
        /**
         * Holds the initial derived value until the first change event; reads and writes of it are
         * guarded by this object's monitor.
         */
        QualifiedValue lastValue = QualifiedValue.INITIAL_VALUE.derive();
        boolean isSelfReference;

        public SubscribedTagExpression(TagPath path, boolean isSelfReference) {
            this.tagPath = path;
            this.isSelfReference = isSelfReference;
        }

        @Override
        public void connect(CommonContext context, InteractionListener updateListener) {
            if (isSelfReference) {
                // The updateListener is the tag containing this reference; listening to
                // self-updates would make the tag update itself recursively.
                super.connect(context,null);
            } else {
                super.connect(context,updateListener);
            }
            // The subscription starts after super.connect, so the context and listener are set
            // before the first tagChanged arrives.
            context.getTagManager().subscribeAsync(tagPath, this);
        }


        @Override
        public void disconnect() {
            // Uses the context stored by connect, so connect must have run, and it unsubscribes
            // before super.disconnect.
            context.getTagManager().unsubscribeAsync(tagPath, this);
            super.disconnect();
        }

        @Nonnull
        @Override
        public QualifiedValue execute() throws ExpressionException {
            synchronized(this) {
                // Returns the cached value; no tag read happens here.
                return lastValue;
            }
        }

        public Class<?> getType() {
            synchronized(this) {
                // The type follows the current cached value and can change between calls; Object
                // is returned until a non-null value arrives.
                if (lastValue.getValue() == null) {
                    return Object.class;
                }
                return lastValue.getValue().getClass();
            }
        }

        @Override
        public String getOpName() {
            return "tagReference";
        }

        @Override
        public void tagChanged(TagChangeEvent e) {
            synchronized(this) {
                // The listener is notified after the lock is released, and is null for
                // self-references, so those updates trigger nothing.
                lastValue = BasicQualifiedValue.updateTimestamp(e.getValue());
            }
            if (updateListener != null)
                updateListener.childInteractionUpdated();
        }

        @Override
        public SecurityContext getSecurityContext() {
            // Subscriptions from this expression run under the system security context.
            return SecurityContext.systemContext();
        }

    }

    /**
     * Reads the tag anew on every execute instead of keeping a subscription.
     */
    protected static class TagReadExpression extends AbstractExpression {

        TagPath tagPath;
        boolean isSelfReference;

        public TagReadExpression(TagPath path, boolean isSelfReference) {
            this.tagPath = path;
            this.isSelfReference = isSelfReference;
        }

        @Override
        public void connect(CommonContext context, InteractionListener updateListener) {
            if (isSelfReference) {
                // see SubscribedTagExpression comments
                super.connect(context, null);
            } else {
                super.connect(context, updateListener);
            }
        }

        @Nonnull
        @Override
        public QualifiedValue execute() throws ExpressionException {
            // context is set by connect; before that the result is an error-quality value with a
            // message instead of an exception.
            if (context != null) {
                try {
                    // A one-path read under the system security context, blocking up to 30
                    // seconds; the single result is taken from index 0.
                    QualifiedValue o = context.getTagManager().readAsync(
                            Collections.singletonList(tagPath),
                            SecurityContext.systemContext())
                            .get(30, TimeUnit.SECONDS)
                            .get(0);
                    return BasicQualifiedValue.updateTimestamp(o);
                } catch (TimeoutException | InterruptedException | ExecutionException e) {
                    // A timeout, interrupt or failed read all surface as ExpressionException
                    // naming the tag path.
                    throw new ExpressionException(String.format("Error reading tag '%s'", tagPath), e);
                }
            } else {
                return QualityCode.Error_ExpressionEval.derive("Expression has not been started.").toValue();
            }
        }

        @Override
        public String getOpName() {
            return "tagRead";
        }

    }

}
