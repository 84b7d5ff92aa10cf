/*
 * Builds a Wicket panel that shows one TaskStats snapshot. Each value is read from the TaskStats
 * once, in the constructor, and held in a plain Model, so the panel shows the state at
 * construction time until it is built again. Durations are turned into text through AlteringModel
 * subclasses that call FormatUtil.formatDuration with the component locale. Dates are rendered by
 * DFLabel, whose converter formats them for the request locale.
 */
package com.garvozo.ignition.gateway.web.pages.config.systemconsole;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.execution.TaskStats;
import com.garvozo.ignition.gateway.web.components.StatMetricLabel;
import com.garvozo.ignition.gateway.web.models.AlteringModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.StringResourceModel;
import org.apache.wicket.util.convert.IConverter;

public class TaskStatsDisplayPanel extends Panel
{
	public TaskStatsDisplayPanel(String id, TaskStats ts)
	{
		super(id);

		// The task name is passed as the single substitution argument to the localized resource
		// string.
		add(new Label("task-name", new StringResourceModel("Config.System.Console.ExecutionStats.TaskStatsDisplayPanel.TaskName", this, null, new Object[] { ts.getTaskName() })));
		add(new StatMetricLabel("task-stats", ts.getStatMetric(), "Config.System.Console.ExecutionStats.TaskStatsDisplayPanel.StatNoun", "Config.System.Console.ExecutionStats.TaskStatsDisplayPanel.StatNounP"));
		add(new DFLabel("next-run", Model.of(ts.getNextRun())));
		add(new Label("last-run-duration", new AlteringModel<Long, String>(Model.of(ts.getLastRunDuration())) {
			@Override
			protected String alter(Long v)
			{
				return FormatUtil.formatDuration(getLocale(), v);
			}
		}));
		add(new DFLabel("last-run", Model.of(ts.getLastRun())));
		add(new Label("delay", new AlteringModel<Long, String>(Model.of(ts.getDelay())) {
			@Override
			protected String alter(Long v)
			{
				return FormatUtil.formatDuration(getLocale(), v);
			}
		}));
		add(new Label("running", Model.of(ts.isRunning())));
		// When no problem exists the model still holds the lenient "words.none" text, but the
		// label is hidden, so only a real problem's toString is shown.
		add(new Label("problem", Model.of(ts.getProblem() == null ? BundleUtil.get().getStringLenient("words.none") : ts.getProblem().toString())).setVisible(ts.getProblem() != null));
		// Hidden unless at least one problem was counted.
		add(new Label("problem-count", Model.of(ts.getProblemCount())).setVisible(ts.getProblemCount() > 0));
	}

	private static class DFLabel extends Label
	{
		public DFLabel(String id, IModel<?> model)
		{
			super(id, model);
		}

		/**
		 * Wicket asks the label for a converter by the model object's class. Date values get a
		 * short-date, medium-time format in the given locale, and any other type falls back to the
		 * default converter.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public <C> IConverter<C> getConverter(Class<C> type)
		{
			if (type == Date.class)
			{
				return (IConverter<C>)new IConverter() {
					@Override
					public Object convertToObject(String value, Locale locale)
					{
						// Only rendering is supported, so parsing text back into a value throws.
						throw new UnsupportedOperationException();
					}

					@Override
					public String convertToString(Object value, Locale locale)
					{
						// A new DateFormat is created on every conversion, so no formatter
						// instance is shared between calls.
						return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM, locale).format((Date)value);
					}
				};
			}
			else
				return super.getConverter(type);

		}
	}
}
