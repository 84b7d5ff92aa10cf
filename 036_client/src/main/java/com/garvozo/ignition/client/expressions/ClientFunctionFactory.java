/*
 * Registers client-side expression functions: two alarm checks, a role check and a translation
 * lookup. Every registration goes through DynamicDispatchCreatorManager, which wraps each function
 * in a ClientDynamicDispatchFunction under the same name before adding it to this factory. The
 * alarm functions poll and ask the gateway for alarm state. hasRole reads roles from the
 * connection manager or from a gateway user lookup. The translate functions read the client
 * localization manager and ask their listener to re-evaluate when the locale changes.
 */
package com.garvozo.ignition.client.expressions;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.AbstractFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.expressions.functions.AbstractPollingFunction;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.user.User;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of the FunctionFactory interface that provides various functions 
 * that are available in the client context. Many of these functions should perform
 * some sort of gateway call.
 */
public class ClientFunctionFactory extends AbstractFunctionFactory {

	/**
	 * Reads are delegated to this factory, and additions are wrapped before they reach it.
	 */
	protected ExpressionFunctionManager mgr = new DynamicDispatchCreatorManager();
	
	public ClientFunctionFactory(FunctionFactory parent) {
		super(parent);
		// Field initializers run after super(parent) returns, so mgr is already set when this call
		// uses it.
		initFunctions();
	}
	
	public ExpressionFunctionManager getManger() {
		return mgr;
	}

	protected void initFunctions() {
		// The three-argument addFunction takes no visibility flag, so these entries use the
		// factory's default visibility.
		mgr.addFunction("isAlarmActive", "Alarming", new IsAlarmActiveFunctionClient());
		mgr.addFunction("isAlarmActiveFiltered", "Alarming", new IsAlarmActiveFilteredFunctionClient());
		mgr.addFunction("hasRole", "Users", new HasRoleFunctionClient());
		// The same translation lookup is registered under three names, each with its own instance.
		// Only "translate" is flagged visible; "t" and "_" are registered with visible set to
		// false.
		mgr.addFunction("translate", "Translation", new TranslateFunction("translate"), true);
		mgr.addFunction("t", "Translation", new TranslateFunction("t"), false);
		mgr.addFunction("_", "Translation", new TranslateFunction("_"), false);
	}

	/**
	 * Implementation of the isAlarmActive function for the Client context. This
	 * version will make a gateway call to determine if the alarm is active.
	 */
	public static class IsAlarmActiveFunctionClient extends AbstractPollingFunction {

		public Class<?> getType() {
			return Boolean.class;
		}

		public String getArgDocString() {
			return "tagPath, [alarmName], [pollRate]";
		}

		protected boolean validateNumArgs(int num) {
			// Accepts one to three arguments: tagPath, then an optional alarm name and/or poll
			// rate.
			return num > 0 && num <= 3;
		}

		public Function copy() {
			return new IsAlarmActiveFunctionClient();
		}

		protected String getFunctionDisplayName() {
			return "isAlarmActive";
		}

		/**
		 * Queries the system of alarms
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			// The poll rate defaults to 1000 and the alarm name to the wildcard "*" when neither
			// is given.
			int rate = 1000;
			QualifiedValue tagQV = args[0].execute();
			String almName = "*";
			// A tag path of bad quality yields false with Uncertain quality, and no gateway call
			// is made.
			if (!tagQV.getQuality().isGood()) {
				return new BasicQualifiedValue(false, QualityCode.Uncertain);
			}

			if (args.length > 1) {
				QualifiedValue secondQV = args[1].execute();

				if (!secondQV.getQuality().isGood()) {
					return new BasicQualifiedValue(false, QualityCode.Uncertain);
				}

				// With three arguments the roles are fixed by position. With two, the second
				// argument's runtime type decides its role: ("Tags/X", 5000) sets the rate to 5000
				// and keeps "*", while ("Tags/X", "Hi") sets the alarm name to "Hi" and keeps
				// 1000. A null second argument leaves both defaults.
				if (args.length > 2) { // three args: args[1] is the alarm name,
										// args[2] is the rate
					almName = TypeUtilities.toString(secondQV.getValue());
					rate = (Integer) TypeUtilities.coerce(args[2].execute().getValue(), Integer.class);
				} else { // only 2 args, so this is either the alarm name
							// or the poll rate

					if (secondQV.getValue() != null && TypeUtilities.isNumber(secondQV.getValue().getClass())) {
						rate = TypeUtilities.toInteger(secondQV.getValue());
					} else if (secondQV.getValue() != null) {
						almName = TypeUtilities.toString(secondQV.getValue());
					}

				}
			}

			// The poll rate is reapplied on every evaluation, so a rate argument that changes
			// takes effect on the next run. The rate is not sent to the gateway.
			setPollRate(rate);

			String pathStr = TypeUtilities.toString(tagQV.getValue());
			// A null path or name is sent as an empty string, not as a wildcard.
			if (pathStr == null)
				pathStr = "";

			if (almName == null) {
				almName = "";
			}

			// Any failure in the gateway call, including the cast of its result, surfaces as an
			// ExpressionException.
			try {
				return (QualifiedValue) GatewayConnectionManager.getInstance().getGatewayInterface()
						.invoke("Alarming.isAlarmActive", new Object[] { pathStr, almName });
			} catch (Exception e) {
				throw new ExpressionException("Error retrieving alarm state from gateway.", e);
			}
		}
	}

	public static class IsAlarmActiveFilteredFunctionClient extends AbstractPollingFunction {

		public Class<?> getType() {
			return Boolean.class;
		}

		public String getArgDocString() {
			return "tagPath, alarmName, displayPath, minPriority, "
					+ "maxPriority, allowCleared, allowAcked, allowShelved, [pollrate]";
		}

		protected boolean validateNumArgs(int num) {
			// Needs exactly the eight filter arguments, plus an optional ninth poll rate.
			return (num == 8 || num == 9);
		}

		public Function copy() {
			return new IsAlarmActiveFilteredFunctionClient();
		}

		protected String getFunctionDisplayName() {
			return "isAlarmActiveFiltered";
		}

		/**
		 * Queries the system of alarms
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			// All eight arguments are evaluated on every run, even when the tag quality then
			// causes an early return.
			QualifiedValue tagQV = args[0].execute();
			QualifiedValue alarmQV = args[1].execute();
			QualifiedValue displayPathQV = args[2].execute();
			QualifiedValue minPrioQV = args[3].execute();
			QualifiedValue maxPrioQV = args[4].execute();
			QualifiedValue allowClearQV = args[5].execute();
			QualifiedValue allowAckedQV = args[6].execute();
			QualifiedValue allowShelvedQV = args[7].execute();

			String pathStr = TypeUtilities.toString(tagQV.getValue());
			String alarmName = TypeUtilities.toString(alarmQV.getValue());
			String displayPath = TypeUtilities.toString(displayPathQV.getValue());
			Integer minPrio = TypeUtilities.toInteger(minPrioQV.getValue());
			Integer maxPrio = TypeUtilities.toInteger(maxPrioQV.getValue());
			Boolean allowClear = TypeUtilities.toBool(allowClearQV.getValue());
			Boolean allowAcked = TypeUtilities.toBool(allowAckedQV.getValue());
			Boolean allowShelved = TypeUtilities.toBool(allowShelvedQV.getValue());

			int rate = 1000;
			if (args.length > 8) {
				rate = TypeUtilities.toInteger(args[8].execute().getValue());
			}

			// The rate is set before the quality check, so a bad tag path still updates polling.
			setPollRate(rate);

			// Only the tag path's quality is checked; the other arguments pass through whatever
			// their quality.
			if (!tagQV.getQuality().isGood()) {
				return new BasicQualifiedValue(false, QualityCode.Uncertain);
			}

			// Unlike isAlarmActive, a null path, alarm name or display path becomes the wildcard
			// "*" here. The priorities and flags are passed through as converted, which may be
			// null.
			if (pathStr == null) {
				pathStr = "*";
			}

			if (alarmName == null) {
				alarmName = "*";
			}

			if (displayPath == null) {
				displayPath = "*";
			}

			try {
				// The eight values go to the gateway positionally, in the same order as the
				// documented argument list.
				return (QualifiedValue) GatewayConnectionManager.getInstance().getGatewayInterface()
						.invoke("Alarming.isAlarmActiveFiltered", pathStr, alarmName, displayPath, minPrio, maxPrio,
								allowClear, allowAcked, allowShelved);
			} catch (Exception e) {
				throw new ExpressionException("Error retrieving alarm state from gateway.", e);
			}
		}
	}

	public static class HasRoleFunctionClient extends AbstractFunction {
		protected boolean validateNumArgs(int num) {
			// Accepts one to three arguments: role, then an optional username and optional user
			// source.
			return num > 0 && num <= 3;
		}

		public Class<?> getType() {
			return Boolean.class;
		}

		public String getArgDocString() {
			return "role, [username], [usersource]";
		}

		public Function copy() {
			return new HasRoleFunctionClient();
		}

		protected String getFunctionDisplayName() {
			return "hasRole";
		}

		@Override
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue argQV = args[0].execute();
			String soughtRole = TypeUtilities.toString(argQV.getValue());
			// An empty username means the current client user, as handled in getRoles().
			String username = StringUtils.EMPTY;
			String usersource = StringUtils.EMPTY;
			if (args.length > 1) {
				argQV = args[1].execute();
				username = TypeUtilities.toString(argQV.getValue());
			}
			if (args.length > 2) {
				argQV = args[2].execute();
				usersource = TypeUtilities.toString(argQV.getValue());
			}
			Collection<String> roles = getRoles(username, usersource);
			boolean hasRole = false;
			// Roles are compared case-insensitively, and the loop runs through all of them. For
			// example, roles ["Admin","Operator"] with soughtRole "admin" gives true.
			for (String role : roles) {
				hasRole |= StringUtils.equalsIgnoreCase(role, soughtRole);
			}
			try {
				return new BasicQualifiedValue(hasRole);
			} catch (Exception e) {
				throw new ExpressionException("Error retrieving role from gateway.", e);
			}
		}

		/**
		 * Fetches the role collection either from the connection manager for the current user or
		 * from the gateway for a named user.
		 */
		private Collection<String> getRoles(String username, String usersource) throws ExpressionException {
			Collection<String> roles;
			String currentUser = StringUtils.EMPTY;
			GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
			try {
				// Only an exactly empty username selects the connection manager's roles. Any other
				// name triggers a "Users.getUser" call with the user source first and the username
				// second.
				if (username.equals(currentUser)) {
					roles = GatewayConnectionManager.getInstance().getRoles();
				} else {
					User user = (User) gi.invoke("Users.getUser", usersource, username);
					roles = user.getRoles();
				}
			} catch (Exception e) {
				throw new ExpressionException("Error retrieving user from gateway.", e);
			}
			return roles;
		}
	}

	public static class TranslateFunction extends AbstractFunction implements LocaleListener {
		/**
		 * Reported as the display name, so each registered alias reports its own name.
		 */
		private String funcName;
		/**
		 * Captured in connect(), and null until then, so locale changes before connecting are
		 * ignored.
		 */
		private InteractionListener il;

		public TranslateFunction(String funcName) {
			this.funcName = funcName;
		}

		@Override
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue key = args[0].execute();
			String keyStr = TypeUtilities.toString(key.getValue());
			ClientLocalizationManager manager = ClientLocalizationManager.get();

			// Without a second argument, or when it evaluates to null, the client's current locale
			// is used.
			Locale locale = manager.getCurrentLocale();
			try {
				if (args.length > 1) {
					QualifiedValue l = args[1].execute();

					if (l.getValue() != null) {
						// LocaleUtils parses strings such as "en_US" into a Locale and throws
						// IllegalArgumentException on a malformed string.
						locale = LocaleUtils.toLocale(TypeUtilities.toString(l.getValue()));
					}
				}
			} catch (Exception e) {
				// an invalid language argument falls back to the current locale
			}

			// The translated text keeps the key's quality, so a bad key quality carries through to
			// the result.
			return new BasicQualifiedValue(manager.get(locale, keyStr), key.getQuality());
		}

		@Override
		public Class<?> getType() {
			return String.class;
		}

		@Override
		public String getArgDocString() {
			return "stringKey, [languageString]";
		}

		protected String getFunctionDisplayName() {
			return funcName;
		}

		@Override
		public Function copy() {
			// The copy carries only the name; it gets its own listener when it is connected.
			return new TranslateFunction(funcName);
		}

		@Override
		public void connect(CommonContext context, InteractionListener updateListener) {
			super.connect(context, updateListener);
			il = updateListener;
			// Registering with the localization manager lets localeChanged() trigger
			// re-evaluation. shutdown() removes this registration.
			ClientLocalizationManager.get().addLocaleListener(this);
		}

		@Override
		public void shutdown() {
			ClientLocalizationManager.get().removeLocaleListener(this);
		}

		@Override
		public void localeChanged(Locale newLocale) {
			if (il != null) {
				// Signalling the update listener makes the enclosing expression re-run, so the
				// text is looked up again in the new locale.
				il.childInteractionUpdated();
			}
		}
	}

	/**
	 * Adapts this factory to the ExpressionFunctionManager interface. Both addFunction overloads
	 * wrap the supplied function with its name before registering it, so every function added
	 * through mgr is a ClientDynamicDispatchFunction that already holds its target.
	 */
	protected class DynamicDispatchCreatorManager implements ExpressionFunctionManager {

		public Function getFunction(String name) {
			return ClientFunctionFactory.this.getFunction(name);
		}

		public Set<String> getFunctionNames() {
			return ClientFunctionFactory.this.getFunctionNames();
		}

		public Set<String> getCategories() {
			return ClientFunctionFactory.this.getCategories();
		}

		public Set<String> getFunctionsInCategory(String name) {
			return ClientFunctionFactory.this.getFunctionsInCategory(name);
		}

		@Override
		public void addFunction(String name, String category, Function f) throws IllegalArgumentException {
			ClientFunctionFactory.this.addFunction(name, category, new ClientDynamicDispatchFunction(name, f));
		}

		@Override
		public void addFunction(String name, String category, Function f, boolean visible)
				throws IllegalArgumentException {
			ClientFunctionFactory.this.addFunction(name, category, new ClientDynamicDispatchFunction(name, f),
					visible);
		}

		public boolean isDefined(String functionName) {
			// Defined means the factory's getFunction() returns non-null for the name.
			return getFunction(functionName) != null;
		}
	}
}
