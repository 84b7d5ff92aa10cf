/*
 * Shows task statistics for the gateway's shared execution engine and for each private engine,
 * with one EngineStatsPanel per engine. Each panel's item list is that engine's sorted task
 * owners. For each owner, an ExecutionStatsDisplay fragment lists that owner's TaskStats through a
 * TaskStatsDisplayPanel. Engines, owners and tasks are read through models that call into the
 * gateway when their value is requested. The loadable models drop their values on detach, so each
 * render shows current figures.
 */
package com.garvozo.ignition.gateway.web.pages.config.systemconsole;

import com.garvozo.ignition.common.execution.TaskStats;
import com.garvozo.ignition.common.execution.impl.BasicExecutionEngine;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.web.components.StatusPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.util.Collections;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.StringResourceModel;

public class ExecutionStats extends Panel {
	public ExecutionStats(String id) {
		super(id);
		
		// The shared engine is looked up from the gateway on every getObject rather than held as a
		// reference.
		add(new EngineStatsPanel("task-stats", 
				new LenientResourceModel("Config.System.Console.ExecutionStats.SharedHeader"),
				new AbstractReadOnlyModel<BasicExecutionEngine>() {

					@Override
					public BasicExecutionEngine getObject() {
						return IgnitionGateway.get().getExecutionManager();
					}
			}));

		// Private engines are reloaded per request; the list view builds one stats section per
		// engine.
		IModel<List<BasicExecutionEngine>> model = new LoadableDetachableModel<List<BasicExecutionEngine>>() {
			@Override
			protected List<BasicExecutionEngine> load() {
				return IgnitionGateway.get().getPrivateExecutionManagers();
			}
		};

		add(new ListView<BasicExecutionEngine>("private-engines", model) {

			protected void populateItem(ListItem<BasicExecutionEngine> item) {
				// The private header message receives the engine's toString as its parameter, so
				// each section is labelled by that string.
				item.add(new EngineStatsPanel("stats", 
						new StringResourceModel("Config.System.Console.ExecutionStats.PrivateHeader", item, null, 
								new Object[]{item.getModelObject().toString()}), item.getModel()));
			}
		});
	}
	
	private class EngineStatsPanel extends StatusPanel<String> {
		IModel<BasicExecutionEngine> engine;
		
		EngineStatsPanel(String id, IModel<String> title, IModel<BasicExecutionEngine> engine) {
			// The engine model is kept on the panel so newItemComponent can build a task model for
			// each owner from the same engine.
			super(id, title, new OwnerModel(engine));
			this.engine = engine; 
		}
		
		@Override
		protected Component newItemComponent(String id, String owner) {
			return new ExecutionStatsDisplay(id,
					new OwnerTasksModel(engine, owner));
		}
	}
	
	private class ExecutionStatsDisplay extends Fragment {
		ExecutionStatsDisplay(String id, IModel<List<TaskStats>> statsList) {
			// The fragment's markup id "task-stats-display" is looked up in ExecutionStats' own
			// markup, so it must be defined there.
			super(id, "task-stats-display", ExecutionStats.this);
			add(new ListView<TaskStats>("task-stats-list", statsList) {
				protected void populateItem(ListItem<TaskStats> item) {
					item.add(new TaskStatsDisplayPanel("task-stats-display-panel", item.getModelObject()));
				}
			});
		}
	}
	
	public static class OwnerModel extends LoadableDetachableModel<List<String>> {
		IModel<BasicExecutionEngine> engine;
		
		OwnerModel(IModel<BasicExecutionEngine> engine) {
			this.engine = engine;
		}
		
		@Override
		protected List<String> load() {
			List<String> owners = engine.getObject().getTaskOwners();
			List<String> ret = owners;
			// Owners are ordered by natural String order, giving a stable alphabetical order
			// across renders.
			Collections.sort(ret);
			return ret;
		}
	}
	
	
	public static class OwnerTasksModel extends LoadableDetachableModel<List<TaskStats>> {
		IModel<BasicExecutionEngine> engine;
		private String owner;
		
		public OwnerTasksModel(IModel<BasicExecutionEngine> engine, String owner) {
			this.engine = engine;
			this.owner = owner;
		}
		
		@Override
		protected List<TaskStats> load() {
			// Runs again after each detach; the owner string is fixed when the item component is
			// created.
			return engine.getObject().getTasks(owner);
		}
	}
}
