/*
 * Lists logback loggers with their effective levels in a Wicket panel and changes levels through a
 * single Ajax callback instead of per-row form components. LoggerListModel takes the logger list
 * from the SLF4J-bound LoggerContext and filters it by the filterText the form sets. Each row
 * shows the compressed name, the full name as a tooltip, and the level as plain text. renderHead
 * publishes the callback URL as callbackUrl and runs LogLevelEditor_init on page load. respond
 * reads the "logger" and "level" request parameters, applies the level, repaints feedback and
 * table, and runs LogLevelEditor_init again.
 */
package com.garvozo.ignition.gateway.web.pages.config.systemconsole;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.web.components.LightweightDropdownChoice;
import com.garvozo.ignition.gateway.web.components.MultiLineFeedbackPanel;
import com.garvozo.ignition.gateway.web.models.AlteringModel;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.wicket.Application;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AbstractAjaxBehavior;
import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IChainingModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.StringResourceModel;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class LogLevelEditor2 extends Panel {
	MultiLineFeedbackPanel feedback;

	String						filterText		= "";
	String						filterTextLower	= "";
	Component					tableContainer;
	Component					filterLabel;

	ListView					list;
	/**
	 * One endpoint serves every row; each request must name its logger and level as request
	 * parameters.
	 */
	AbstractAjaxBehavior		callback;

	public LogLevelEditor2(String id) {
		super(id);

		add(feedback = new MultiLineFeedbackPanel("feedback"));
		feedback.setOutputMarkupId(true);

		final Form form = new Form("filterForm");

		// Resolved through getFilterText/setFilterText, so submitting the form also updates
		// filterTextLower.
		TextField filter = new TextField("filter", new PropertyModel(this, "filterText"));
		form.add(filter);

		form.add(new Button("set").add(new AttributeModifier("value", BundleUtil.i18n(getLocale(), "words.set"))));
		form.add(new Link("clear") {
			@Override
			public void onClick() {
				setFilterText("");
			}

			@Override
			public boolean isEnabled() {
				return !TypeUtilities.isNullOrEmpty(getFilterText());
			}
		}.add(new AttributeModifier("value", BundleUtil.i18n(getLocale(), "words.clear"))));
		add(form);

		// The panel itself is the substitution model, so the resource string can read
		// totalLoggers, displayedLoggers and filterText.
		filterLabel = new Label("filterDisplay", (IModel) new StringResourceModel("Config.System.Console.LogLevelEditor.Filtering", this, new Model(this)));
		add(filterLabel);

		list = new ListView<Logger>("loggers", new LoggerListModel()) {
			@Override
			protected void populateItem(final ListItem<Logger> item) {
				// One name model feeds both the compressed label text and the full-name title
				// attribute, so hovering shows the uncompressed name.
				PropertyModel<String> loggerNameModel = new PropertyModel(item.getModel(), "name");
				Label name = new Label("name", new AlteringModel<String, String>(loggerNameModel) {
					@Override
					protected String alter(String modelObject) {
						return compress(modelObject);
					}
				});
				name.add(new AttributeModifier("title", loggerNameModel));
				name.setOutputMarkupId(true);

				final WebMarkupContainer level = new WebMarkupContainer("levelContainer");

				// A read-only Label shows the effective level's text; nothing in this panel writes
				// through LevelModel.
				Label choice = new Label("level", new LevelModel(item.getModel()));

				level.add(choice);

				if ((item.getIndex() % 2) == 1) {
					name.add(new CSSAttributeAppender("odd"));
					level.add(new CSSAttributeAppender("odd"));
				}

				item.add(name);
				item.add(level);
			}
		};
		// Rows are rebuilt on every render, so repainting tableContainer after a change shows the
		// new level.
		list.setReuseItems(false);

		callback = new AbstractDefaultAjaxBehavior() {
			@Override
			protected void respond(AjaxRequestTarget target) {
				String loggerName = getRequest().getRequestParameters().getParameterValue("logger").toString();
				String level = getRequest().getRequestParameters().getParameterValue("level").toString();

				// LoggerContext.getLogger creates the logger if it does not exist yet.
				// Level.toLevel falls back to DEBUG for text it does not recognise.
				getLoggingContext().getLogger(loggerName).setLevel(Level.toLevel(level));
				LogLevelEditor2.this.info(BundleUtil.i18n(LogLevelEditor2.this.getLocale(), "Config.System.Console.LogLevelEditor.AlteredLevel", compress(loggerName),
						level));
				target.add(feedback);
				// Repainting the table replaces the row markup, which is why LogLevelEditor_init
				// is run again on the new markup.
				target.add(tableContainer);
				target.appendJavaScript("LogLevelEditor_init();");
			}
		};
		add(callback);

		WebMarkupContainer cnt = new WebMarkupContainer("tableContainer");
		cnt.setOutputMarkupId(true);
		cnt.add(list);
		add(cnt);

		this.tableContainer = cnt;
	}

	/**
	 * The cast holds only when SLF4J is bound to logback; any other factory throws
	 * ClassCastException. Being protected, it can be overridden to supply another context.
	 */
	protected LoggerContext getLoggingContext() {
		return (LoggerContext) LoggerFactory.getILoggerFactory();
	}

	@Override
	public void renderHead(IHeaderResponse response) {
		// jQuery is rendered before the inline script because that script calls $(document).ready.
		response.render(JavaScriptHeaderItem.forReference(Application.get().getJavaScriptLibrarySettings().getJQueryReference()));
		// Reuses the stylesheet kept in LightweightDropdownChoice's package.
		response.render(CssHeaderItem.forReference(new PackageResourceReference(LightweightDropdownChoice.class, "res/lw_dropdown_style.css")));

		// Exposes the callback URL as a page-global callbackUrl variable for script code to post
		// level changes to.
		response.render(JavaScriptHeaderItem.forScript("var callbackUrl='" + callback.getCallbackUrl() + "';" + "$(document).ready(LogLevelEditor_init);", null));
	}

	/**
	 * Total before filtering; the call forces a load first.
	 */
	public int getTotalLoggers() {
		return ((LoggerListModel) list.getModel()).getTotalLoggers();
	}

	public int getDisplayedLoggers() {
		return (int) list.getModelObject().size();
	}

	/**
	 * Empty filter keeps everything. Otherwise the compressed, lower-cased name must contain
	 * filterTextLower; for example "org.apache.wicket.Page" matches filter "WICKET".
	 */
	private boolean match(String name) {
		if (filterText == null || filterText.length() == 0) {
			return true;
		} else {
			name = compress(name).toLowerCase();
			return name.contains(filterTextLower);
		}
	}

	/**
	 * @return the filterText
	 */
	public String getFilterText() {
		return filterText;
	}

	/**
	 * @param filterText
	 *            the filterText to set
	 */
	public void setFilterText(String filterText) {
		// Normalising null to "" keeps toLowerCase safe and makes match see no filter.
		if (filterText == null) {
			filterText = "";
		}

		this.filterText = filterText;
		this.filterTextLower = filterText.toLowerCase();
	}

	/**
	 * Reports the inherited effective level when the logger has none set. Writing would set an
	 * explicit level; the chained row model is detached with it.
	 */
	private static class LevelModel implements IChainingModel<Level> {
		IModel<Logger> model;

		public LevelModel(IModel<Logger> model) {
			this.model = model;
		}

		@Override
		public Level getObject() {
			return model.getObject().getEffectiveLevel();
		}

		@Override
		public void setObject(Level object) {
			model.getObject().setLevel(object);
		}

		@Override
		public void detach() {
			model.detach();
		}

		@Override
		public IModel<?> getChainedModel() {
			return model;
		}

		@Override
		public void setChainedModel(IModel<?> model) {
			this.model = (IModel<Logger>) model;
		}
	}

	private class LoggerListModel extends LoadableDetachableModel<List<Logger>> {

		/**
		 * Set as a side effect of load to the unfiltered list size; transient, so it is not
		 * serialized.
		 */
		private transient int	total	= 0;

		@Override
		protected List<Logger> load() {
			// No sort is applied here, so rows keep the order getLoggerList returns.
			List<Logger> all = getLoggingContext().getLoggerList();
			List<Logger> list = all.stream().filter((l) -> {
				return match(l.getName());
			}).collect(Collectors.toList());

			total = all.size();
			return list;
		}

		/**
		 * getObject forces load so total is current for this request.
		 */
		public int getTotalLoggers() {
			this.getObject();
			return total;
		}

	}

	/**
	 * Prefix and short-form pairs, first match wins, so "org.apache.wicket" must precede
	 * "org.apache" to yield "wicket." rather than "apache.wicket.".
	 */
	private static final String	ABBREV[]	= { "org.apache.wicket", "wicket", "org.apache", "apache", "org.jgroups", "jgroups" };

	private String compress(String name) {
		if (name.startsWith("com.garvozo.")) {
			// 24 is the length of "com.garvozo.".
			name = name.substring(24);
		}

		// "org.jgroups.stack.X" becomes "jgroups.stack.X"; only the first matching prefix is
		// replaced.
		for (int i = 0; i < ABBREV.length; i += 2) {
			if (name.startsWith(ABBREV[i])) {
				return ABBREV[i + 1] + name.substring(ABBREV[i].length(), name.length());
			}
		}
		return name;
	}

}
