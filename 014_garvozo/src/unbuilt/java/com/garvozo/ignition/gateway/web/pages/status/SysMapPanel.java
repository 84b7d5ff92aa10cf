/*
 * Renders one box per system map in a Wicket panel, which a live-view Ajax link refreshes in
 * place. ClusterMapsModel fetches the maps from SRContext on each request, and falls back to an
 * empty list and a session error if that fails. The outer ListView fills each map with gateway
 * details and two SysMapColumn lists. Each column builds SysMapCell fragments, whose icons come
 * from SystemMapElementIcon. The feedback panel and ajaxContainer are the only parts re-rendered
 * on Ajax updates, which is why both set output markup ids.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.LiveviewLink;
import com.garvozo.ignition.gateway.web.components.LiveviewPanel;
import com.garvozo.ignition.gateway.web.components.MultiLineFeedbackPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.models.SystemMap;
import com.garvozo.ignition.gateway.web.pages.Status;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;
import com.garvozo.ignition.gateway.web.util.FirstLastCSSAttributeAppender;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.resource.DynamicImageResource;
import org.apache.wicket.request.resource.IResource;
import org.apache.wicket.util.time.Duration;

/**
 * The panel that shows the system maps.
 */
public class SysMapPanel extends LiveviewPanel {
	/**
	 * Wraps the map list so that an Ajax update can replace the whole list by re-rendering this
	 * one container.
	 */
	WebMarkupContainer ajaxContainer;

	MultiLineFeedbackPanel feedback = new MultiLineFeedbackPanel("main-feedback");
	ListView<SystemMap> maplist;

	public SysMapPanel(String id) {
		super(id, Duration.seconds(2));

		feedback.setOutputMarkupId(true);
		add(feedback);

		// On each live-view update, both the maps and the feedback are redrawn, so an error that
		// ClusterMapsModel records during the reload shows up alongside the empty result.
		add(new LiveviewLink("liveview-link") {
			@Override
			public void onAjaxUpdate(AjaxRequestTarget target) {
				target.add(ajaxContainer);
				target.add(feedback);
			}
		});
		ajaxContainer = new WebMarkupContainer("sysmap");
		ajaxContainer.setOutputMarkupId(true);
		add(ajaxContainer);

		maplist = new ListView<SystemMap>("maps", new ClusterMapsModel()) {
			@SuppressWarnings({"ConstantConditions"})
			@Override
			protected void populateItem(ListItem<SystemMap> item) {

				// Compares against the current list size, so the "last" class moves to whichever
				// map is rendered last after each reload.
				if (item.getIndex() == maplist.getList().size() - 1)
					item.add(new CSSAttributeAppender("last"));

				SystemMap map = item.getModelObject();

				// The first map is never treated as incompatible. Any later map whose project
				// state is Incompatible gets null columns, which ListView renders as empty.
				boolean incompatible = map.getProjectState() == ProjectState.Incompatible && item.getIndex() > 0;

				item.add(new SysMapColumn("leftcol",
						incompatible ? null : map.getLeftColumn()));
				item.add(new SysMapColumn("rightcol",
						incompatible ? null : map.getRightColumn()));

				item.add(new Label("gw-title", new LenientResourceModel("GatewayAppName")));

				RepeatingView details = new RepeatingView("gw-detail");
				item.add(details);

				// Builds text like the version followed by " | " and the architecture, with the
				// suffix left off when the architecture is null or empty.
				String gatewayVersionInfo = map.getGatewayVersion()
						.toString();

				String gatewayArch = map.getGatewayArch();
				if(gatewayArch != null && gatewayArch.length() > 0) {
					gatewayVersionInfo += " | " + gatewayArch;
				}

				details.add(new Label(details.newChildId(), Model.of(gatewayVersionInfo)));

				// Performance is shown for the first map always, and for any other map unless its
				// project is incompatible. This matches the rule that blanks its columns.
				if (item.getIndex() == 0 || map.getProjectState() != ProjectState.Incompatible) {
					// CPU usage is a fraction scaled to percent, and memory is bytes divided by
					// 1048576 to get megabytes. For example, 0.256 and 536870912 give "26% cpu |
					// 512mb ram".
					String perfString = String.format("%.0f%% cpu | %.0fmb ram",
							map.getCpuUsage() * 100, map.getUsedMemory() / 1048576.0);
					details.add(new Label(details.newChildId(), Model.of(perfString)));
				}

				// Cluster details are added in order: role and activity level, then a status line,
				// then the address. The status line is the incompatible project state while
				// connected, or "not connected" when disconnected.
				if (map.getGatewayClusterEnabled()) {
					details.add(new Label(details.newChildId(), Model.of(String.format("%s - %s",
							map.getGatewayClusterRole().toString(getLocale()),
							map.getGatewayActivityLevel().toString(getLocale())))));

					if (map.isClusterConnected()) {
						if (map.getProjectState() == ProjectState.Incompatible) {
							details.add(new Label(details.newChildId(),
									map.getProjectState().toString(getLocale())));
						}
					} else {
						details.add(new Label(details.newChildId(), getString("words.notconnected")));
					}

					details.add(new Label(details.newChildId(), Model.of(map.getGatewayAddress())));
				}
			}
		};

		ajaxContainer.add(maplist);
	}

	/**
	 * Lists one column's elements. Each cell gets first/last classes and an active or inactive
	 * class.
	 */
	private class SysMapColumn extends ListView<SystemMap.SystemMapElement> {
		SysMapColumn(String id, List<SystemMap.SystemMapElement> column) {
			super(id, Model.ofList(column));
		}

		@Override
		protected void populateItem(ListItem<SystemMap.SystemMapElement> item) {
			item.add(new FirstLastCSSAttributeAppender(item));
			item.add(new CSSAttributeAppender(item.getModelObject().isActive() ? "active" : "inactive"));
			item.add(new SysMapCell("cell", item.getModelObject()));
		}
	}

	/**
	 * Creates a cell in the system map panel.
	 */
	private class SysMapCell extends Fragment {
		protected SystemMap.SystemMapElement element;

		public SysMapCell(String id, SystemMap.SystemMapElement elm) {
			// Takes its markup from the "cell" fragment declared in SysMapPanel's own markup.
			super(id, "cell", SysMapPanel.this);

			element = elm;
			WebMarkupContainer p;

			// Either branch uses the id "navHandler", so the same markup serves a clickable cell
			// that opens that Status tab and a plain container when there is no link.
			if (!TypeUtilities.isNullOrEmpty(element.getStatusPanelLink())) {
				p = new Link<Status>("navHandler") {
					@Override
					public void onClick() {
						setResponsePage(Status.class, Status.tabParam(element.getStatusPanelLink()));
					}
				};

				p.add(new CSSAttributeAppender("nav"));
			} else {
				p = new WebMarkupContainer("navHandler");
			}

			p.add(new Image("image", new SystemMapElementIcon(element)));
			p.add(new Label("title", new LenientResourceModel(element.getTitle())));

			RepeatingView status = new RepeatingView("status-item");
			// One label per status item. Items in the Warning state also get the "cellwarning"
			// class.
			for (SystemMap.SystemMapElement.StatusItem item : element.getStatusItems()) {
				Label detail = new Label(status.newChildId(), Model.of(item.getDisplay(getLocale())));

				if (item.getState() == SystemMap.SystemMapElement.StatusItemState.Warning) {
					detail.add(new CSSAttributeAppender("cellwarning"));
				}

				status.add(detail);
			}

			p.add(status);
			p.add(new CSSAttributeAppender(elm.isActive() ? "active" : "inactive"));

			add(p);
		}
	}

	private static class SystemMapElementIcon extends DynamicImageResource {
		SystemMap.SystemMapElement elm;

		public SystemMapElementIcon(SystemMap.SystemMapElement elm) {
			this.elm = elm;
		}

		@Override
		protected byte[] getImageData(IResource.Attributes attributes) {
			// Chooses the icon bytes on every image request, from the element's active flag.
			return elm.isActive() ? elm.getActiveIcon() : elm.getInactiveIcon();
		}
	}

	private class ClusterMapsModel extends LoadableDetachableModel<List<SystemMap>> {
		@Override
		protected List<SystemMap> load() {
			try {
				return SRContext.get().getSystemMaps();
			} catch (Exception e) {
				SRSession.get().error("Unable to create system map.", e);
				Logger.getLogger(SysMapPanel.class).warn("Error getting system map.", e);
				return Collections.emptyList();
			}
		}
	}
}
