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

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * A class that manages {@link Expression} binding to tags, or properties of its
 * containing tag.  The base implementation provides two strategies of tag reference:
 * either a read-on-demand tag read, or a semi-permanent subscription through the tag manager.
 */
public abstract class TagReferenceBinder implements ExpressionParseContext {
	private static final LoggerEx logger =
		LoggerEx.newBuilder().build("tags.execution.expressionParser");
	private final FunctionFactory funcFactory;
	private final ObservablePropertySource propSource;
	private final TagPath basePath;
	private boolean throwExceptionOnParseError = false;
	private Supplier<String> defaultProvider;
	
	/**
	 * Creates a subscribing binder that resolves references which are not tag paths as properties
	 * of the given property source, and everything else as tag paths.
	 */
	public static TagReferenceBinder newTagOrPropertyBinder(ObservablePropertySource properties,
					TagPath basePath, FunctionFactory funcFactory) {
		return new SubscribedBinder(properties, funcFactory, basePath);
	}
	
	/**
	 * Creates a new subscribing binder that will always try to parse property-like references
	 * as tag paths, even if they're not fully qualified.
	 */
	public static TagReferenceBinder newSubscribedBinder(TagPath basePath, FunctionFactory funcFactory) {
		return new SubscribedBinder(funcFactory, basePath);
	}
	
	public static TagReferenceBinder newSubcribedBinder(TagPath basePath,
														FunctionFactory funcFactory) {
		return new TagReferenceBinder.SubscribedBinder(funcFactory, basePath);
	}

	public static TagReferenceBinder newReadBinder(TagPath basePath, FunctionFactory funcFactory) {
		return new ReadBinder(funcFactory, basePath);
	}
	
	public static TagReferenceBinder newReadBinder(FunctionFactory funFact, Supplier<String> defaultProvider) {
		return new ReadBinder(funFact, defaultProvider);
	}

	/**
	 * Constructor for this and subclasses, accepting some other property source to use as an
	 * alternative to the tag context.
	 */
	protected TagReferenceBinder(ObservablePropertySource propSource, FunctionFactory funcFactory, TagPath basePath) {
		this.funcFactory = funcFactory;
		this.basePath = basePath;
		this.propSource = propSource;
	}
	
	protected TagReferenceBinder(FunctionFactory funFact, Supplier<String> defaultProvider) {
		this(null, funFact, null);
		this.defaultProvider = defaultProvider;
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
	
	/**
	 * Instantiate a bound property from the property source as an {@link Expression}.
	 */
	protected Expression instantiatePropertyExpression(Property<?> prop) {
		return new BoundPropertyExpression(propSource, (Property) RuntimeParameter.get(prop));
	}
	
	/**
	 * Instantiate a tag binding which will either be a 'read on demand' style, or
	 * a subscribing style, depending on the subclass.
	 */
	protected abstract Expression instantiateTagExpression(TagPath path, boolean isSelf);
	
	/**
	 * Determines whether a path refers to the 'this' own property of the containing tag
	 */
	protected boolean isThis(String path) {
		path = path.toLowerCase();
		// The input is already lower-cased, so "This.Value" and "[~]THIS" match as well.
		return "this".equals(path) || path.startsWith("this.")
			|| path.equalsIgnoreCase("[~]this") || path.startsWith("[~]this.");
	}
	
	protected boolean isTag(String path) {
		// Anything starting with a bracket counts as a tag path; other names are treated as
		// properties when a property source exists.
		return isThis(path) || path.startsWith("[");
	}
	/**
	 * Creates a new bound reference expression, when given a tag path or 'this' reference.
	 */
	@Override
	public Expression createBoundExpression(String path) 
			throws RuntimeException {
		if (StringUtils.isBlank(path)) {
			throw new IllegalArgumentException("Path is blank.");
		}
		
		path = path.trim();
		
		// With a property source, a reference that is not a tag is looked up as a property and
		// never goes through the tag path parser.
		if (propSource != null && !isTag(path)) {
			return instantiatePropertyExpression(TagPropertyDirectory.getInstance().locateNotNull(path));
		}
		
		boolean isSelfReference = false;
		if (isThis(path)) {
			if (basePath == null) {
				throw new IllegalArgumentException("Cannot refer to 'this' in the current context- " + 
						"containing tag not defined.");
			}
			
			isSelfReference = true;
			// The leading "this", in any case and with any "[~]" prefix, is replaced by the full
			// base path, so "this.value" and "[~]This.Value" become the containing tag's path
			// followed by the property.
			path = basePath.toStringFull() + path.substring((path.startsWith("[~]") ? 3 : 0) + 4);
		}
		
		
		TagPath parsedPath = null;
		
		try {
			// Provider source priority: the base path's source, then the default supplier,
			// otherwise an empty source.
			String source = "";
			if (basePath != null) {
				source = basePath.getSource();
			} else if (defaultProvider != null) {
				source = defaultProvider.get();
			}
			parsedPath = TagPathParser.parse(source, path);
		} catch (IOException ex) {
			// When the error is suppressed, parsedPath stays null and the reference becomes a
			// configuration-error constant below.
			if (throwExceptionOnParseError) {
				throw new RuntimeException("Invalid tag path: '" + path +"'. " + ex.getMessage(), ex);
			}
		}
		
		TagPath p = TagPathParser.derelativize(parsedPath,
				basePath == null ? null : basePath.getParentPath());
		
		if (p == null) {
			getLogger().errorf("Invalid reference '%s' in expression tag '%s'", path, basePath);
			// A bad reference does not fail the whole expression; it evaluates to null with a
			// configuration-error quality.
			return new ConstantExpression(null, QualityCode.Error_Configuration);
		}
		
		// A path that resolves to the containing tag counts as a self reference even when it was
		// written without "this".
		if (p.equals(basePath)) {
			isSelfReference = true;
		}
		
		Property<?> subProp = p.getProperty();
		
		// Only the value, quality and timestamp of the tag itself count as self references; other
		// properties of it are bound normally so that changes to them still trigger updates.
		if (isSelfReference && subProp != null
				&& !WellKnownTagProps.Value.equals(subProp)
				&& !WellKnownTagProps.Quality.equals(subProp)
				&& !WellKnownTagProps.Timestamp.equals(subProp)) {
			isSelfReference = false;
		}
		
		return instantiateTagExpression(p, isSelfReference);
	}
	
	/**
	 * Controls whether a parse error thrown from {@link TagPathParser} should be rethrown or suppressed.
	 * The default is false, which suppresses it.
	 */
	public void setThrowExceptionOnParseError(boolean throwExceptionOnParseError) {
		this.throwExceptionOnParseError = throwExceptionOnParseError;
	}
	
	/**
	 * A binder that subscribes to referenced tags; self references are read on demand.
	 */
	protected static class SubscribedBinder extends TagReferenceBinder {
		public SubscribedBinder(ObservablePropertySource propSource, FunctionFactory funcFactory, TagPath basePath) {
			super(propSource, funcFactory, basePath);
		}

		public SubscribedBinder(FunctionFactory funcFactory, TagPath basePath) {
			super(funcFactory, basePath);
		}

		/** Instantiate a new tag subscription Expression, or a read Expression for self references */
		protected Expression instantiateTagExpression(TagPath path, boolean selfRef) {
			// Self references are read on demand instead of subscribed, so a tag's own change
			// cannot drive its own re-evaluation.
			if (selfRef) {
				return new TagReadExpression(path, true);
			} else {
				return new SubscribedTagExpression(path, false);
			}
		}
	}
	
	/**
	 * Same as above, but uses read instead of a subscription.
	 */
	protected static class ReadBinder extends TagReferenceBinder {
		public ReadBinder(FunctionFactory funFact, Supplier<String> defaultProvider) {
			super(funFact, defaultProvider);
		}
		
		public ReadBinder(FunctionFactory funcFactory, TagPath basePath) {
			super(funcFactory, basePath);
		}

		@Override
		protected Expression instantiateTagExpression(TagPath path, boolean selfRef) {
			return new TagReadExpression(path, selfRef);
		}

		@Override
		public FunctionFactory getFunctionFactory() {
			// A new factory is built on every call, with "tag" overridden in read mode so that it
			// matches the read-based bindings.
			return new ReadModeTagFunctionFactory(super.getFunctionFactory());
		}
	}
	
	private static class ReadModeTagFunctionFactory extends BasicFunctionFactory {
		private ReadModeTagFunctionFactory(FunctionFactory parent) {
			super(parent);
			addFunction("tag", "", new TagFunction(true), false);
		}
	}
	
	/**
	 * Subscribing implementation for a tag expression.
	 */
	public static class SubscribedTagExpression extends AbstractExpression implements TagChangeListener {
		TagPath tagPath;
		QualifiedValue lastValue = QualifiedValue.INITIAL_VALUE.derive();
		boolean isSelfReference;
		private SecurityContext securityContext = SecurityContext.systemContext();

		public SubscribedTagExpression(TagPath path, boolean isSelfReference) {
			super();
			this.tagPath = path;
			this.isSelfReference = isSelfReference;
		}

		@Override
		public void connect(CommonContext context, InteractionListener updateListener) {
			// The caller's thread security context is captured at connect time, falling back to
			// the system context, and later reads rely on it.
			securityContext = Optional.ofNullable(SecurityContext.THREAD_LOCAL.get()).orElse(SecurityContext.systemContext());
			if (isSelfReference) {
				// If this is a self-reference through 'this' or 'this.value', then our update listener
				// won't be worthwhile.  This avoids infinite loops for some expressions (like expression tags)
				super.connect(context, null);
			} else {
				super.connect(context, updateListener);
			}
			
			// The subscription is asynchronous, so execute returns the initial value until the
			// first change event arrives.
			context.getTagManager().subscribeAsync(this.tagPath, this);
		}

		@Override
		public void disconnect() {
			// Unsubscribe runs before super.disconnect, which may clear the context this call
			// needs.
			context.getTagManager().unsubscribeAsync(this.tagPath, this);
			super.disconnect();
		}
	
		@Override
		public @NonNull QualifiedValue execute() throws ExpressionException {
			// Locking pairs with tagChanged, which replaces lastValue from the tag manager's
			// thread.
			synchronized(this) {
				return lastValue;
			}
		}
	
	
		public Class<?> getType() {
			synchronized(this) {
				if (lastValue.getValue() == null) {
					return Object.class;
				} else {
					return lastValue.getValue().getClass();
				}
			}
		}
	
		@Override
		public String getOpName() {
			return "tagReference";
		}
	
		@Override
		public void tagChanged(TagChangeEvent e) {
			synchronized(this) {
				// The value is stored with a refreshed timestamp, not the event's own timestamp.
				lastValue = BasicQualifiedValue.updateTimestamp(e.getValue());
			}
			
			// The listener is called outside the lock so that a re-evaluation triggered here can
			// call execute without holding it.
			if (updateListener != null) {
				updateListener.childInteractionUpdated();
			}
		}

		@Override
		public SecurityContext getSecurityContext() {
			return securityContext;
		}
	}


	/**
	 * An implementation for a tag expression that reads the tag on each execution.
	 */
	protected static class TagReadExpression extends AbstractExpression {
		TagPath tagPath;
		boolean isSelfReference;

		public TagReadExpression(TagPath path, boolean isSelfReference) {
			super();
			this.tagPath = path;
			this.isSelfReference = isSelfReference;
		}
		
		@Override
		public void connect(CommonContext context, InteractionListener updateListener) {
			if (isSelfReference) {
				// If this is a self-reference through 'this' or 'this.value', then our update listener
				// won't be worthwhile.  This avoids infinite loops for some expressions (like expression tags)
				super.connect(context, null);
			} else {
				super.connect(context, updateListener);
			}
		}
	
	
		@Override
		public @NonNull QualifiedValue execute() throws ExpressionException {
			// Without a context, the expression was never connected, so an error-quality value is
			// returned rather than throwing.
			if (context != null ) {
				try {
					SecurityContext sc = Optional.ofNullable(SecurityContext.THREAD_LOCAL.get()).orElse(SecurityContext.systemContext());
					// This blocks the evaluating thread for up to 30 seconds per read; a timeout,
					// interruption or failure becomes an ExpressionException.
					return BasicQualifiedValue.updateTimestamp((QualifiedValue) ((List) context.getTagManager().readAsync(Collections.singletonList(tagPath), sc).get(30, TimeUnit.SECONDS)).get(0));
				} catch (TimeoutException | InterruptedException | ExecutionException e) {
					throw new ExpressionException(String.format("Error reading tag '%s'", tagPath), e);
				}
			} else {
				// No context
				return QualityCode.Error_ExpressionEval.derive("Expression has not been started.").toValue();
			}
		}
	
		@Override
		public String getOpName() {
			return "tagRead";
		}
	}
}
