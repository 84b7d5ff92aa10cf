/*
 * Renders a Wicket panel that shows log events as a table of rows, each with a severity icon or
 * letter, time, logger, message and an optional stack trace. A control strip binds severity, page
 * size and the two compaction checkboxes to this panel's fields through PropertyModels; focus,
 * exclude, paging and pause also change shared fields that the row rendering and EventFilter read.
 * An Ajax timer re-renders the table, the showing label and the hiding label every second unless
 * paused. While paused, update() does that re-render on demand instead. A download link serves the
 * bytes of a GZIP stream built per request.
 */
package com.garvozo.ignition.gateway.web.pages.config.systemconsole;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.RAFCircularBuffer;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.web.components.LightweightDropdownChoice;
import com.garvozo.ignition.gateway.web.pages.Config;
import com.garvozo.ignition.gateway.web.pages.LogViewerFullPage;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Application;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AbstractAjaxBehavior;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.ResourceLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.resource.ByteArrayResource;
import org.apache.wicket.request.resource.IResource;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;
import org.apache.wicket.util.string.Strings;
import org.apache.wicket.util.time.Duration;

/**
 * Newer version of log viewer.
 */
public class LogViewer2 extends Panel {


	/**
	 * Dropdown order for the severity filter; ALL passes every event because every level is
	 * greater or equal to it.
	 */
	private static final List<Level> LEVELS = Arrays.asList(new Level[] { Level.ALL, Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR });
	/**
	 * Page-size choices bound to rowCount, which also sets the paging offset page * rowCount.
	 */
	private static final List<Integer> ROW_COUNTS = Arrays.asList(new Integer[] { 25,  50, 75, 100, 200 });

	/**
	 * Minimum level an event needs to pass EventFilter; read through getSeverity().
	 */
	private Level severity = Level.ALL;
	private WebMarkupContainer tableHolder;
	private ListView<ILoggingEvent> table;	
	private Label pauseLabel;
	private Label showingLabel;
	private Label hidingLabel;
	AjaxLink backLink;
	private AbstractAjaxBehavior excludeBehavior;
	private AbstractAjaxBehavior focusBehavior;
	private BinaryLoggerModel loggerModel;
	
	private boolean isFullScreen = false;
	private boolean paused = false;
	private boolean shortLoggerNames = true;
	private boolean shortStacktraces = true;
	/**
	 * Rows per page, 50 by default.
	 */
	private Integer rowCount = 50;

	/**
	 * Zero-based page index; back clamps it at 0, next has no upper bound.
	 */
	private int page = 0;
	/**
	 * When non-null, EventFilter keeps only events whose logger name equals it exactly and ignores
	 * excludedLoggers.
	 */
	private String focusLogger = null;
	private  Set<String> excludedLoggers = new HashSet<String>();
	/**
	 * Keys are eventHash values, so a trace stays expanded across table rebuilds even though rows
	 * are not reused.
	 */
	private Set<Integer> expandedTraces = new HashSet<Integer>();
	

	public LogViewer2(String id) {
		this(id, false);
	}
	
	/**
	 * Full-screen mode hides the popup link and starts with full logger names and full stack
	 * traces.
	 */
	public LogViewer2(String id, boolean isFullScreen) {
		super(id);


		this.isFullScreen = isFullScreen;
		
		shortLoggerNames = !isFullScreen;
		shortStacktraces = !isFullScreen;

		// The controls are built first, but labels there that read table or loggerModel only
		// evaluate them at render time, after initLogTable has set both.
		initControlPanel();
		initLogTable();
	}

	/**
	 * Add our header items.
	 */
	@Override
	public void renderHead(IHeaderResponse response) {
		// jQuery is required because the generated onclick and pause scripts use $(...).
		response.render(JavaScriptHeaderItem.forReference(Application.get().getJavaScriptLibrarySettings().getJQueryReference()));
		// Publishes both behaviors' callback URLs as page globals so client script can call them
		// with a loggerName parameter; the behaviors must exist before rendering, which the
		// constructor guarantees.
		response.render(JavaScriptHeaderItem.forScript(String.format("var excludeCallback=\"%s\";var focusCallback=\"%s\";", 
				excludeBehavior.getCallbackUrl(),
				focusBehavior.getCallbackUrl()), null));
	}

	private void initLogTable() {
		
		loggerModel = new BinaryLoggerModel();
		
		
		// Each render calls populateItem once per event in the model's list and builds a complete
		// row plus a stack-trace block.
		table = new ListView<ILoggingEvent>("table",  loggerModel) {

	    	// TODO: share this based on locale.
			DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat timeFormat;
			
			@Override
			protected void populateItem(ListItem<ILoggingEvent> item) {
			
				// Created on the first row rather than at construction so getLocale() is read from
				// the component while it renders.
				if(timeFormat == null) {
					timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM, getLocale());
				}
		
				ILoggingEvent event = item.getModelObject();
				
				Date now = new Date();
				Date ts = new Date(event.getTimeStamp());
				// Comparing yyyy-MM-dd strings decides the prefix: an event from an earlier day
				// shows as its day plus the medium time, one from today shows only the time.
				String today = dayFormat.format(now);
				String day = dayFormat.format(ts);

				final String when;
				
				// If it's not today, prefix with the day. Knock out the date if it is today.
				if(!today.equals(day)) {
					when = day + " " + timeFormat.format(ts);
				} else {
					when = timeFormat.format(ts);
				}
				
				// Replace spaces in when string with non-breaking ones so it stays on a single line.
				final String whenForceSingleLineness = when.replace(" ", "&nbsp;");
				
				// With short names, "a.b.Foo" shows as "Foo"; the title attribute below keeps the
				// full name available on hover.
				final String loggerName = shortLoggerNames ? shortenLoggerName(event.getLoggerName()) : event.getLoggerName();
				
				// Add the row structure
				WebMarkupContainer row = new WebMarkupContainer("row");
				WebMarkupContainer severityHolder = new WebMarkupContainer("severity-holder");
				severityHolder.add(new SeverityImage("severity", event.getLevel()));
				severityHolder.add(new SeverityText("severity-text", event.getLevel()));
				
				Label timeLabel = new Label("time", Model.of(whenForceSingleLineness));
				// Escaping is off so the &nbsp; entities inserted above render as spaces. The text
				// comes only from the date formatters.
				timeLabel.setEscapeModelStrings(false);
				
				Label loggerLabel = new Label("logger", Model.of(loggerName));
				loggerLabel.setOutputMarkupId(true);
				// The generated markup id is passed to the client-side hover handler so it can
				// locate this logger cell.
				loggerLabel.add(new AttributeModifier("onmouseover", 
						Model.of("LogViewer_Logger_onmouseover('" + loggerLabel.getMarkupId() + "')")));
				loggerLabel.add(new AttributeAppender("title", Model.of(event.getLoggerName())," "));
				

				
				// A null formatted message is shown as the text "null" rather than an empty cell.
				Label messageLabel = new Label("message", Model.of(event.getFormattedMessage() == null?"null":event.getFormattedMessage().toString()));
				messageLabel.setOutputMarkupId(true);
				messageLabel.setMarkupId("logmessage");
				
				
				row.add(severityHolder);
				row.add(timeLabel);
				row.add(loggerLabel);
				row.add(messageLabel);
				
				// If we have a stack trace, drop the border so the row runs into its trace
				if(event.getThrowableProxy() != null) {
					severityHolder.add(new CSSAttributeAppender("noborder"));
					timeLabel.add(new CSSAttributeAppender("noborder"));
					loggerLabel.add(new CSSAttributeAppender("noborder"));
					messageLabel.add(new CSSAttributeAppender("noborder"));
				}
				
				// Derived from logger name, raw message and timestamp, so it is stable for the
				// same event across renders; events sharing all three share one expansion state.
				final int hash = eventHash(event);
				

	
				
				WebMarkupContainer stHolder = new WebMarkupContainer("stacktrace-holder");
				// The actual label that shows the stack trace
				StacktraceLabel stacktraceLabel = new StacktraceLabel("stacktrace", hash, event.getThrowableProxy());
				stacktraceLabel.setOutputMarkupId(true);
				
				// Reads expandedTraces on each render, so the link text follows the toggle without
				// being rebuilt.
				Label stExpandText = new Label("st-expand-text", new AbstractReadOnlyModel<String>() {
					@Override
					public String getObject() {
						if(expandedTraces.contains(hash)) {
							return "less";
						}
						return "more";
					}
				});
				// Changes the text on the client immediately, before the Ajax round trip
				// completes.
				stExpandText.add(new AttributeModifier("onclick", Model.of("$(event.target).text('(refreshing...)');")));
				stExpandText.setOutputMarkupId(true);

				// Toggles this event's hash in expandedTraces.
				AjaxLink stExpandLink = new AjaxLink("st-expand-link") {
					
					public void onClick(AjaxRequestTarget target) {
						if(expandedTraces.contains(hash)) {
							expandedTraces.remove(hash);
						} else {
							expandedTraces.add(hash);
						}
						
						// While paused only the toggle text and the trace are re-rendered; when
						// running, the next timer tick rebuilds the whole table.
						if(paused) {
							target.add(stExpandText);
							target.add(stacktraceLabel);
						
						}
					};
					
				};
				
				// This holder is for the expand link
				WebMarkupContainer stExpandHolder = new WebMarkupContainer("st-expand") {
					public boolean isVisible() {
						// Only visible while stack traces are shortened.
						return shortStacktraces;
					}
				};
				stExpandHolder.add(stExpandLink);
				stExpandLink.add(stExpandText);
				
				
				stHolder.add(stacktraceLabel);
				
				stHolder.add(stExpandHolder);
				stHolder.setVisible(event.getThrowableProxy() != null);
				
				item.add(row);
				item.add(stHolder);
				
			}
			
		};
		
		
		// Rows are recreated on every render, so new events, filter changes and toggles always
		// appear.
		table.setReuseItems(false);
		
		tableHolder = new WebMarkupContainer("table-holder");
		tableHolder.setOutputMarkupId(true);
		tableHolder.setMarkupId("logtableholder");
		
		// Add our timer that will update the page periodically
		tableHolder.add(new AbstractAjaxTimerBehavior(Duration.ONE_SECOND) {
			
			@Override
			protected void onTimer(AjaxRequestTarget target) {
				// Skipped while paused so the user's view stays fixed; update() handles refreshes
				// in that state.
				if(paused == false) {
					target.add(tableHolder);
					target.add(showingLabel);
					target.add(hidingLabel);
				}
			}

		});

		
		// Shown only when the model produced no rows.
		WebMarkupContainer noRows = new WebMarkupContainer("no-rows") {
			public boolean isVisible() {
				return table.getList().isEmpty();
			}
		};
		
		tableHolder.add(table);
		tableHolder.add(noRows);

		add(tableHolder);
	}

	private void initControlPanel() {

		
		// Wrapping the constant list in a detachable model keeps the dropdown's choices out of the
		// serialized page state.
		LoadableDetachableModel<List<Level>> choiceModel = new LoadableDetachableModel<List<Level>>() {
			@Override
			protected List<Level> load() {			
				return LEVELS;
			}
		};
		
		// On its choice callback the dropdown calls update, which re-renders only when paused; the
		// timer covers the running case.
		LightweightDropdownChoice<Level> lwChoice = new LightweightDropdownChoice<Level>("levelChoice", new PropertyModel(this, "severity"), choiceModel) {
			
			@Override
			protected void onChoiceCallback(AjaxRequestTarget target) {
				update(target);
			}
		};

		add(lwChoice);
		
		LoadableDetachableModel<List<Integer>> sizeModel = new LoadableDetachableModel<List<Integer>>() {
			@Override
			protected List<Integer> load() {			
				return ROW_COUNTS;
			}
		};
		
		LightweightDropdownChoice<Integer> sizeChoice = new LightweightDropdownChoice<Integer>("sizeChoice", new PropertyModel(this, "rowCount"), sizeModel) {
			
			@Override
			protected void onChoiceCallback(AjaxRequestTarget target) {
				update(target);
			}
		};

		add(sizeChoice);	
		
		CheckBox compactLoggers = new CheckBox("short-loggers", new PropertyModel(this, "shortLoggerNames"));
		// On each change the checkbox value is pushed to its field, then AjaxUpdater refreshes the
		// table if paused.
		compactLoggers.add(new AjaxUpdater("change"));
		add(compactLoggers);

		CheckBox compactStacktrace = new CheckBox("short-stacktraces", new PropertyModel(this, "shortStacktraces"));
		compactStacktrace.add(new AjaxUpdater("change"));
		add(compactStacktrace);

	
		WebMarkupContainer focusHolder = new WebMarkupContainer("focus-holder") {
			public boolean isVisible() {
				return StringUtils.isNotBlank(focusLogger);
			}
		};
		focusHolder.setOutputMarkupId(true);
		// The placeholder tag lets Ajax later show this holder even when it was first rendered
		// hidden; the same applies to excludeHolder, showingLabel, hidingLabel and backLink.
		focusHolder.setOutputMarkupPlaceholderTag(true);
		add(focusHolder);

		focusHolder.add(new Label("focus-description", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// Show the end of the logger name, at most 30 characters. If it's short then it'll be the whole string, 
				// otherwise it will just be the end of it.
				String logger = StringUtils.reverse(StringUtils.abbreviate(StringUtils.reverse(focusLogger), 30));
				// For a 40-character name the abbreviation yields "..." plus its last 27
				// characters; names of 30 characters or fewer pass through unchanged.
				return BundleUtil.get().getString(getLocale(),	"Config.System.Console.LogViewer.FocusStatus",	logger);
			}
		}));
		
		focusHolder.add(new AjaxLink("focus-clear") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				focusLogger = null;
				target.add(focusHolder);
				update(target);
			}
		});
		
		
		
		WebMarkupContainer excludeHolder = new WebMarkupContainer("exclude-holder") {
			public boolean isVisible() {
				return !excludedLoggers.isEmpty();
			}
		};
		excludeHolder.setOutputMarkupId(true);
		excludeHolder.setOutputMarkupPlaceholderTag(true);
		add(excludeHolder);
		
		
		excludeHolder.add(new Label("exclude-description", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return BundleUtil.get().getString(getLocale(),	"Config.System.Console.LogViewer.ExcludeStatus",	excludedLoggers.size());
			}
		}));
		
		excludeHolder.add(new AjaxLink("exclude-clear") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				excludedLoggers.clear();
				target.add(excludeHolder);
				update(target);
			}
		});
		
		
		excludeBehavior = new AbstractDefaultAjaxBehavior() {

			@Override
			protected void respond(AjaxRequestTarget target) {
				// The logger name comes from the request parameter supplied by the client through
				// excludeCallback.
				String loggerName = getRequest().getRequestParameters().getParameterValue("loggerName").toString();
				
				// A Set holds the names, so excluding the same logger twice still counts once in
				// the description.
				excludedLoggers.add(loggerName);
				
				// Excluding a logger always clears the focus.
				focusLogger = null;
				
				target.add(excludeHolder);
				target.add(tableHolder);
				target.add(showingLabel);
				target.add(hidingLabel);
			}
		};
		add(excludeBehavior);

		
		focusBehavior = new AbstractDefaultAjaxBehavior() {

			@Override
			protected void respond(AjaxRequestTarget target) {
				String loggerName = getRequest().getRequestParameters().getParameterValue("loggerName").toString();
				
				// Replaces any previous focus, and excludedLoggers is kept but has no effect while
				// a focus is set.
				focusLogger = loggerName;
				
				target.add(focusHolder);
				target.add(tableHolder);
				target.add(showingLabel);
				target.add(hidingLabel);
			};
				
		};
		add(focusBehavior);
		
		
		AjaxLink pauseLink = new AjaxLink("pause-link") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				// Only the label is re-rendered; the appended script sets the client-side paused
				// variable and hides #logger-controls.
				paused = !paused;
				target.add(pauseLabel);
				
				// Still need to update javascript to update itself. 
				target.appendJavaScript("paused=" + paused + ";$('#logger-controls').hide();");
			}
		};

		
		pauseLabel = new Label("pause-label", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return paused ? BundleUtil.get().getString(getLocale(), "Config.System.Console.LogViewer.Resume") : 
								BundleUtil.get().getString(getLocale(), "Config.System.Console.LogViewer.Pause");
			}
		});
		
		pauseLabel.setOutputMarkupId(true);
		pauseLink.add(pauseLabel);
		add(pauseLink);

		// A regular, non-Ajax link that navigates to the full-page viewer; hidden when already
		// full screen.
		Link popupLink = new Link("popup-link") {
			
			@Override
			public void onClick() {
				setResponsePage(new LogViewerFullPage());
			}
			
			@Override
			public boolean isVisible() {
				return !isFullScreen;
			}
		};
		add(popupLink);
		
		// Each download request calls ExportLogResource.getData to build its bytes.
		add(new ResourceLink<Void>("download-link", new ExportLogResource()));

		// Add labels for the log reader
		showingLabel = new Label("showing", new AbstractReadOnlyModel<String>() {
			@Override
			public String getObject() {
				// For page 2 with 50 rows per page and 50 rows listed, the bundle receives 100 and
				// 150.
				int start = page * rowCount;
				return BundleUtil.get().getString(getLocale(), "Config.System.Console.LogViewer.Showing", start, start + table.getList().size());
			}
		}) {
			@Override
			public boolean isVisible() {
				return table.getList().size() >0;
			}
		};
		showingLabel.setOutputMarkupId(true);
		showingLabel.setOutputMarkupPlaceholderTag(true);
		add(showingLabel);

		hidingLabel = new Label("hiding", new AbstractReadOnlyModel<String>() {
			@Override
			public String getObject() {
				// The count is the model's skipped value from its latest load.
				return BundleUtil.get().getString(getLocale(), "Config.System.Console.LogViewer.Excluding", loggerModel.getSkipped());
			}
		}) {
			@Override
			public boolean isVisible() {
				return loggerModel.getSkipped() >0;
			}
		};
		hidingLabel.setOutputMarkupId(true);
		hidingLabel.setOutputMarkupPlaceholderTag(true);
		add(hidingLabel);
		
		// Back button only showing if there's something to go back to.
		backLink = new AjaxLink("back") {
	
			@Override
			public void onClick(AjaxRequestTarget target) {
				// backLink is re-rendered as well so it hides itself once page returns to 0.
				page = Math.max(0, page - 1);
				update(target);
				target.add(backLink);
			}
			
			@Override
			public boolean isVisible() {
				return page > 0;
			}
		};
		backLink.setOutputMarkupId(true);
		backLink.setOutputMarkupPlaceholderTag(true);
		add(backLink);
		
		AjaxLink nextLink = new AjaxLink("next") {
			
			@Override
			public void onClick(AjaxRequestTarget target) {
				// backLink is added to the target so it appears after leaving page 0.
				page++;
				update(target);
				target.add(backLink);
			}
		};
		add(nextLink);	
	}
	
	/**
	 * Refreshes the table and both status labels only while paused; when running, the one-second
	 * timer already does it.
	 */
	private void update(AjaxRequestTarget target) {
		
		if(paused) {
			target.add(tableHolder);
			target.add(showingLabel);
			target.add(hidingLabel);
		}
		
	}

	/**
	 * These accessors are what the PropertyModels in initControlPanel read and write.
	 */
	public Integer getRowCount() {
		return rowCount;
	}

	public void setRowCount(Integer rowCount) {
		this.rowCount = rowCount;
	}

	public Level getSeverity() {
		return severity;
	}

	public void setSeverity(Level severity) {
		this.severity = severity;
	}

	public boolean isShortLoggerNames() {
		return shortLoggerNames;
	}

	public void setShortLoggerNames(boolean shortLoggerNames) {
		this.shortLoggerNames = shortLoggerNames;
	}

	public boolean isShortStacktraces() {
		return shortStacktraces;
	}

	public void setShortStacktraces(boolean shortStacktraces) {
		this.shortStacktraces = shortStacktraces;
	}
	
	// Utility methods
	private String shortenLoggerName(String loggerName) {
		
		// A null name, or one with no dot, is returned as is.
		if(loggerName == null || loggerName.indexOf(".") == -1) return loggerName;
		
		// Keeps the text after the last dot, so "a.b." becomes the empty string.
		return loggerName.substring(loggerName.lastIndexOf('.') + 1);
	}
	
	/**
	 * Make a hash that is dependent on the message, timestamp and logger name.
	 */
	private static int eventHash(ILoggingEvent event) {
		// Get some very unique values for this event.
		String loggerName = event.getLoggerName();
		long timestamp = event.getTimeStamp();
		Object message = event.getMessage();
			
		// Standard 31-multiplier combination: starting from 1, each field's hash is added after
		// multiplying the running result by 31.
		final int prime = 31;
		int result = 1;
		
		result = prime * result + ((loggerName == null) ? 0 : loggerName.hashCode());
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		// Folds the 64-bit timestamp into 32 bits by XORing its high and low halves.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}

	/**
	 * Logger model. Currently always loads an empty list and resets the skipped count.
	 */
	private class BinaryLoggerModel extends LoadableDetachableModel<List<? extends ILoggingEvent>> {

		/**
		 * Count of events rejected by EventFilter after the current page's start; hidingLabel
		 * shows it when positive.
		 */
		int skipped = 0; 
		
		@Override
		protected List<? extends ILoggingEvent> load() {
			
			// Reset on each load so the count reflects only the latest load.
			skipped = 0; 
			
			// Returns an immutable empty list, so the table shows the no-rows placeholder.
			return Collections.emptyList();
		}
	
		public int getSkipped() {
			return skipped;
		}
		
		/**
		 * Decides per event whether it belongs on the current page, reading severity, focus,
		 * excludes, page and rowCount from the panel.
		 */
		private class EventFilter implements RAFCircularBuffer.Filter<ILoggingEvent> {
			
			int totalCount = 0;
			int count = 0;
			
			@Override
			public boolean accept(ILoggingEvent object) {
				boolean passFilter = true;
				
				// Level test first; the logger tests below can only narrow the result further.
				passFilter &= object.getLevel().isGreaterOrEqual(getSeverity());
				
				// If we have a focus logger, filter only by that
				if(focusLogger != null) {
					// Exact match only, so a focus on a parent logger does not include its
					// children.
					passFilter &= object.getLoggerName().equals(focusLogger);
					
				} else if(excludedLoggers.isEmpty() == false) {
					// If we have any excluded loggers, filter by those too.
					passFilter &= !excludedLoggers.contains(object.getLoggerName());
				}
				
				// Passing events before the page start are counted but not returned; for page 1
				// with 50 rows, passing events 1 to 50 are dropped and the 51st is the first
				// returned.
				if(passFilter) {
					// We've added another event to the total count.
					totalCount++;
					
					// If after incrementing it we've skipped past our starting point, then increment.
					if(totalCount > page * getRowCount()) {
						count++;
						return true;
					}
					return false;
				} else {

					// Rejections are only counted once past the page start, so skipped reflects
					// events hidden from the shown page onward.
					if(totalCount > page * getRowCount())
						skipped++;
					return false;
				}
			}
			
			
			/**
			 * Signals the page is full once rowCount events have been accepted.
			 */
			public boolean finished() {
				return count >= getRowCount();
			}
			
		}
		
	}
	
	/**
	 * Refreshes the table when a checkbox changes while the viewer is paused.
	 */
	private class AjaxUpdater extends AjaxFormComponentUpdatingBehavior {

		/**
		 * The event name is the DOM event that triggers the Ajax update, such as "change".
		 */
		public AjaxUpdater(String event) {
			super(event);
		}

		@Override
		protected void onUpdate(AjaxRequestTarget target) {
		
			// Only the table is refreshed here; the showing and hiding labels are left unchanged.
			if(paused)
				target.add(tableHolder);
		}
		
	}

	/**
	 * Writes the trace as escaped lines joined by <br/>, shortened unless compaction is off or its
	 * eventHash is in expandedTraces.
	 */
	private class StacktraceLabel extends Label {
	
		int eventHash;
		
		IThrowableProxy throwable;
		
		public StacktraceLabel(String id, int eventHash, IThrowableProxy throwable) {
			super(id);
			this.eventHash = eventHash;
			this.throwable = throwable;
		}

		@Override
		public void onComponentTagBody(final MarkupStream markupStream, final ComponentTag openTag)
		{
			StringBuilder sb = new StringBuilder();
		
			if(throwable != null) {
				// Read at render time, so toggling a checkbox or the expand link changes the
				// output on the next render.
				boolean fullTrace = !shortStacktraces  || expandedTraces.contains(eventHash);
				
				// When traces are shortened and not expanded, a line is skipped if it is a frame
				// line ("\tat " or "\t... "). Every other line is escaped and shown.
				for(String s : ThrowableProxyUtil.asString(throwable).split("\r?\n")) {
					// Splitting on \r?\n handles both line-ending styles; each line is escaped
					// before being written as raw body markup.
					if(fullTrace || (!s.startsWith("\tat ")&&!s.startsWith("\t... ")))
						sb.append(Strings.escapeMarkup(s)).append("<br/>");
				}
			}
			
			// Replace the body with the stack trace
			replaceComponentTagBody(markupStream, openTag, sb.toString());

		}
	}
	
	
    /**
     * Shows a short letter in place of an icon for the lower levels.
     */
    private static class SeverityText extends Label {
        int level;

        SeverityText(String id, Level severity) {
            // The first letter of the level name in parentheses, so INFO becomes "(I)".
            super(id, Model.of("(" +severity.toString().substring(0, 1)+")"));
            this.level = severity.toInt();
            

            this.add(new AttributeAppender("title", Model.of(severity.toString())," "));
        }
        
        @Override
        public boolean isVisible() {
        	// TRACE, DEBUG and INFO show as text; the condition is the exact complement of
        	// SeverityImage.isVisible, so each row shows one of the two.
        	return this.level <= Level.INFO_INT;
        }
    }
	
    /**
     * Shows an icon for levels above INFO, with the full level name as its title.
     */
    private static class SeverityImage extends Image {

    	/**
    	 * Icons keyed by the level's integer value and loaded as package resources relative to
    	 * Config.
    	 */
    	private static final Map<Integer, ResourceReference> ICONS;
    	
    	static {
    		ICONS = new HashMap<Integer, ResourceReference>();
    		ICONS.put(Level.TRACE_INT, new PackageResourceReference(Config.class, "config/res/step_16.png"));
    		ICONS.put(Level.DEBUG_INT, new PackageResourceReference(Config.class, "config/res/bug_yellow_16.png"));
    		ICONS.put(Level.INFO_INT,  new PackageResourceReference(Config.class, "config/res/information_16.png"));
    		ICONS.put(Level.WARN_INT,  new PackageResourceReference(Config.class, "config/res/sign_warning_16.png"));
    		ICONS.put(Level.ERROR_INT, new PackageResourceReference(Config.class, "config/res/error_16.png"));
    	}
    	
        int level;

        SeverityImage(String id, Level severity) {
            // The icon is looked up by the level's integer value in ICONS.
            super(id, ICONS.get(severity.toInt()));
            this.level = severity.toInt();
            
            this.add(new AttributeAppender("title", Model.of(severity.toString())," "));
        }
        
        public boolean isVisible() {
        	// Only WARN and ERROR have a visible icon here.
        	return this.level > Level.INFO_INT;
        }
    }


	 /**
	  * Serves a fixed-name GZIP download whose bytes are built by getData on each request.
	  */
	 private static class ExportLogResource extends ByteArrayResource {

	        ExportLogResource() {
	            // A null byte array is passed because getData supplies the content per request.
	            super("application/octet-stream",
	                  null,
	                  "logs.bin.gz");
	        }

	        @Override
	        protected byte[] getData(IResource.Attributes attributes) {

	            IgnitionGateway.get();
	            try {

				long fileSize = 0;

				// Guards the cast to int below, which sizes the output buffer's initial capacity.
				if (fileSize > Integer.MAX_VALUE) {
	                    throw new RuntimeException("Log too large");
	                }
	                

	                ByteArrayOutputStream byteOut = new ByteArrayOutputStream((int) fileSize);
	                GZIPOutputStream gzip = new GZIPOutputStream(byteOut);
			// Closing writes the GZIP trailer into byteOut, so toByteArray must come after it.
			gzip.close();

			return byteOut.toByteArray();
	            } catch (IOException ex) {
	                    // Any IOException is printed and rethrown unchecked, failing the download
	                    // request.
	                    ex.printStackTrace();
	                throw new RuntimeException(ex);
	            }
	        }

	    }

}
