/*
 * Lists log4j loggers in a Wicket panel and lets an admin change each logger's level from a
 * dropdown. The filter form writes filterText. On each render LoggerListModel walks LogManager's
 * current loggers, keeps those whose compressed, lower-cased name contains the filter, and sorts
 * them by name. Each row shows the compressed name and a DropDownChoice bound through LevelModel.
 * The dropdown's Ajax change handler runs after Wicket has already pushed the chosen level into
 * the logger, then posts a feedback message. The filter label reads counts and filter text back
 * from this panel.
 */
package com.garvozo.ignition.gateway.web.pages.config.systemconsole;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.web.components.MultiLineFeedbackPanel;
import com.garvozo.ignition.gateway.web.models.AlteringModel;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.DropDownChoice;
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

@SuppressWarnings("unchecked")
public class LogLevelEditor extends Panel {
	MultiLineFeedbackPanel feedback;
	
	/**
	 * setFilterText keeps these two in step. match checks filterText for emptiness but compares
	 * names against the lower-case copy.
	 */
	String filterText="";
	String filterTextLower = "";
	Component tableContainer;
	Component filterLabel;
	
	ListView list;
	
	public LogLevelEditor(String id) {
		super(id);

		add(feedback = new MultiLineFeedbackPanel("feedback"));
		feedback.setOutputMarkupId(true);
		
		final Form form = new Form("filterForm");
		
		// Wicket's property resolution goes through getFilterText/setFilterText when they exist,
		// so a submitted filter also refreshes filterTextLower.
		TextField filter = new TextField("filter",new PropertyModel(this, "filterText"));
		form.add(filter);
				
		form.add( new Button("set").add(new AttributeModifier("value", BundleUtil.get().getString(getLocale(), "words.set"))));
		// Resets the filter so the next render lists every logger. The link is disabled while the
		// filter is already empty.
		form.add(new Link("clear") {
			public void onClick() {
				setFilterText("");
			}
			
			public boolean isEnabled() {
				return !TypeUtilities.isNullOrEmpty(getFilterText());
			}
		}.add(new AttributeModifier("value", BundleUtil.get().getString(getLocale(), "words.clear"))));
		add(form);

		// Passing this panel as the model lets the resource string substitute panel properties
		// such as totalLoggers, displayedLoggers and filterText.
		filterLabel = new Label("filterDisplay",
				(IModel) new StringResourceModel(
						"Config.System.Console.LogLevelEditor.Filtering",
						this,
						new Model(this)));
		add(filterLabel);
		
		list = new ListView<Logger>("loggers",new LoggerListModel()) {
			protected void populateItem(final ListItem<Logger> item) {
				// The row model's "name" property is shortened by compress only for display; the
				// logger itself is untouched.
				Label name = new Label("name", new AlteringModel<String,String>((IModel<String>)new PropertyModel(item.getModel(), "name")) {
					@Override
					protected String alter(String modelObject) {
						return compress(modelObject);
					}
				});;
				
				final WebMarkupContainer level = new WebMarkupContainer("levelContainer");
				
				// Choices are the fixed LEVELS list. The selection comes from the effective level,
				// so a logger with no level of its own shows the one it inherits.
				DropDownChoice<Level> choice = new DropDownChoice<Level>("level", new LevelModel(item.getModel()), new LoadableDetachableModel<List<Level>>() {
					@Override
					protected List<Level> load() {
						return LEVELS;
					}
				});
				choice.setOutputMarkupId(true);
				choice.add(new AjaxFormComponentUpdatingBehavior("change") {
					protected void onUpdate(AjaxRequestTarget target) {
						// Walks choice to levelContainer to ListItem, whose model object is this
						// row's Logger.
						String loggerName = ((Logger)getComponent().getParent().getParent().getDefaultModelObject()).getName();
						// By this point the new level has been set on the logger, so the choice's
						// model string is the level just applied.
						info(BundleUtil.get().getString(getLocale(), "Config.System.Console.LogLevelEditor.AlteredLevel", compress(loggerName), getComponent().getDefaultModelObjectAsString()));
						// Only the feedback panel is repainted; the table keeps its current
						// markup.
						target.add(feedback);
					}});
				
				level.add(choice);
				
				// Rows at index 1, 3, 5 and so on get the "odd" class on both cells, which gives
				// alternating row styling.
				if(item.getIndex()%2==1) {
					name.add(new CSSAttributeAppender("odd"));
					level.add(new CSSAttributeAppender("odd"));
				}
				
				item.add(name);
				item.add(level);
			}
		};
		

		
		WebMarkupContainer cnt = new WebMarkupContainer("tableContainer");
		cnt.setOutputMarkupId(true);
		cnt.add(list);
		add(cnt);
		
		this.tableContainer = cnt;
		
	}
	
	/**
	 * Counts every logger LogManager reported, whatever the filter.
	 */
	public int getTotalLoggers() {
		return ((LoggerListModel)list.getModel()).getTotalLoggers();
	}
	
	/**
	 * Size after filtering; reading the model object triggers a load if none has happened this
	 * request.
	 */
	public int getDisplayedLoggers() {
		return (int)list.getModelObject().size();
	}

	/**
	 * Example: filter "Wick" is stored lower-cased as "wick". "org.apache.wicket.Page" compresses
	 * to "wicket.Page", which becomes "wicket.page", contains "wick", and so is kept.
	 */
	private boolean match(String name) {
		if (filterText == null || filterText.length() == 0)
			return true;
		
		name = compress(name).toLowerCase();
		return name.contains(filterTextLower);		
	}
	
	/**
	 * @return the filterText
	 */
	public String getFilterText() {
		return filterText;
	}

	/**
	 * @param filterText the filterText to set
	 */
	public void setFilterText(String filterText) {
		// Null is normalised to "", so toLowerCase never sees null and match treats the field as
		// "no filter".
		if (filterText == null) {
			filterText = "";
		}
		
		this.filterText = filterText;
		this.filterTextLower = filterText.toLowerCase();
	}

	/**
	 * Reads the effective level (inherited from ancestors when none is set) but writes an explicit
	 * level onto the logger. Chaining lets Wicket detach the row's logger model along with this
	 * one.
	 */
	static class LevelModel implements IChainingModel<Level> {
		IModel<Logger> model;
			
		public LevelModel(IModel<Logger> model) {
			this.model = model;
		}
		public Level getObject() {
			return model.getObject().getEffectiveLevel();
		}

		public void setObject(Level object) {
			model.getObject().setLevel(object);
		}
		

		public void detach() {
			model.detach();
		}
		
		public IModel<?> getChainedModel() {
			return model;
		}
		
		public void setChainedModel(IModel<?> model) {
			this.model = (IModel<Logger>) model;
		}
	}

	private class LoggerListModel extends LoadableDetachableModel<List<Logger>> {

		/**
		 * Set only as a side effect of load; transient, so it is not kept across serialization.
		 */
		private transient int total = 0;
		
		@Override
		protected List<Logger> load() {
			int t = 0;
			
			Enumeration<?> loggers = LogManager.getCurrentLoggers();
			List<Logger> list = new ArrayList();
			while (loggers.hasMoreElements()) {
				// t counts every enumerated logger before the filter is applied.
				t++;
				Logger logger = (Logger) loggers.nextElement();
				if (match(logger.getName()))
						list.add(logger);
			}
			
			total = t;

			// String.compareTo orders case-sensitively, so upper-case names sort before lower-case
			// ones.
			Collections.sort(list, new Comparator<Logger>() {
				public int compare(Logger o1, Logger o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});

			return list;
		}
		
		/**
		 * getObject forces load to run if needed, so total matches this request's list even before
		 * the ListView renders.
		 */
		public int getTotalLoggers() {
			this.getObject();
			return total;
		}
		
	}
		
	/**
	 * Pairs of prefix and short form. They are checked in order and the first match wins, so
	 * "org.apache.wicket" must come before "org.apache"; otherwise "org.apache.wicket.Page" would
	 * become "apache.wicket.Page".
	 */
	private static final String ABBREV[] = {
		"org.apache.wicket","wicket",
		"org.apache","apache",
		"org.jgroups","jgroups"
	};
	
	final String compress(String name) {
		if (name.startsWith("com.garvozo.")) {
			// 24 is the length of "com.garvozo.", so the prefix with its dot is
			// removed.
			name = name.substring(24);
		}
		
		// Steps two entries at a time. Only the first matching prefix is replaced, and the rest
		// keeps its dot: "org.jgroups.protocols" becomes "jgroups.protocols".
		for (int i = 0; i<ABBREV.length; i+=2) {
			if (name.startsWith(ABBREV[i])) 
				return ABBREV[i+1] +name.substring(ABBREV[i].length(), name.length());
		}
		
		return name;
	}

	/**
	 * Ordered from most verbose to OFF. Arrays.asList gives a fixed-size list that every row's
	 * choices model returns as the same instance.
	 */
	static final List<Level> LEVELS = Arrays.asList(new Level[] { 
			Level.ALL, Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL, Level.OFF });
}
