/*
 * Builds the OPC status view from two StatusPanels: one lists the OPC servers, and the other lists
 * subscriptions sorted by name without regard to case. Each subscription shows as a
 * SubscriptionView fragment. The fragment holds a table of that subscription's nodes, 25 rows per
 * page, sorted by server name and then node id. Submitting the filter form swaps the fragment's
 * predicate. The Ajax response then re-renders the node container, the navigator and the total
 * label. The node model reloads on each request, so the new predicate takes effect on that render.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.opc.SROPCServer;
import com.garvozo.ignition.gateway.opc.SubscribableNode;
import com.garvozo.ignition.gateway.opc.SubscriptionModel.SubscriptionInfo;
import com.garvozo.ignition.gateway.web.components.StatusPanel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.ajax.markup.html.navigation.paging.AjaxPagingNavigator;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.PageableListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

public class OPCStatus extends Panel {
	public OPCStatus(String id) {
		super(id);

		add(new StatusPanel<SROPCServer>("opc-connections", "Status.OPC.Connections.Title",
			new LoadableDetachableModel<List<SROPCServer>>() {
				@Override
				protected List<SROPCServer> load() {
					return SRContext.get().getOPCManager().getServers();
				}
			}) {

			@Override
			protected Component newItemComponent(String id, SROPCServer modelObject) {
				return new OPCConnectionDisplay(id, modelObject.getName());
			}
		});


		add(new StatusPanel<SubscriptionInfo>("subscriptions", "Status.OPC.Subscriptions.Title",
			new LoadableDetachableModel<List<SubscriptionInfo>>() {
				@Override
				protected List<SubscriptionInfo> load() {
					List<SubscriptionInfo> list = SRContext.get().getOPCManager().getSubscriptions();
					Collections.sort(list, new Comparator<SubscriptionInfo>() {
						public int compare(SubscriptionInfo o1, SubscriptionInfo o2) {
							return o1.getName().compareToIgnoreCase(o2.getName());
						}
					});

					return list;
				}
			}) {

			@Override
			protected Component newItemComponent(String id, SubscriptionInfo modelObject) {
				return new SubscriptionView(id, modelObject);
			}

			@Override
			protected Component newItemNameLabel(String id, int itemIndex, SubscriptionInfo modelObject) {
				// The row label joins the name and rate. For example, a subscription "Fast" with
				// rate 1000 shows as "Fast @1000ms".
				return new Label(id, modelObject.getName() + " @" + modelObject.getRate() + "ms");
			}
		});
	}

	/**
	 * Accepts every node and serves as the "no filter" predicate. It is Serializable because it is
	 * held in a component field, and Wicket serializes components along with their page.
	 */
	private static class DefaultPredicate implements Predicate<SubscribableNode>, Serializable {
		public boolean apply(SubscribableNode node) {
			return true;
		}

	}

	/**
	 * Keeps a node only when its node id string contains the filter text. This is a case-sensitive
	 * substring match.
	 */
	private static class MyPredicate implements Predicate<SubscribableNode>, Serializable {
		private final String filterText;

		public MyPredicate(String filterText) {
			this.filterText = filterText;
		}

		public boolean apply(SubscribableNode node) {
			// Any exception along the getter chain counts as no match. A node with a null node id
			// therefore throws on toString, is filtered out, and the render does not fail.
			try {
				return node.getNodeSubscriptionDefinition().getServerNodeId().getNodeId().toString().contains(filterText);
			}catch (Exception e) {
				return false;
			}
		}
	}

	private class SubscriptionView extends Fragment {
		/**
		 * Starts out accepting all nodes. The filter submit handler replaces it, and the node
		 * model's load() reads it on every reload.
		 */
		private Predicate<SubscribableNode> filter = new DefaultPredicate();

		public SubscriptionView(String id, SubscriptionInfo subscription) {
			// The fragment's markup comes from the "subscriptionDisplay" fragment defined in
			// OPCStatus's own markup.
			super(id, "subscriptionDisplay", OPCStatus.this);

			// Only the name is kept, so each load looks the subscription up again and picks up its
			// current nodes.
			final String subName = subscription.getName();

			final WebMarkupContainer container = new WebMarkupContainer("node-container");
			// A repeater cannot be an Ajax target itself, so the list is wrapped in this
			// container, which gets a markup id that Ajax can replace.
			container.setOutputMarkupId(true);

			final PageableListView<SubscribableNode> view = new PageableListView<SubscribableNode>("nodes",
				new LoadableDetachableModel<List<SubscribableNode>>() {
					@Override
					protected List<SubscribableNode> load() {
						SubscriptionInfo subscriptionInfo = SRContext.get().getOPCManager().getSubscriptionInfo(subName);
						List<SubscribableNode> nodes = subscriptionInfo.getAllNodes();

						// Collections2.filter returns a Collection, not a List. Copying it into an
						// ArrayList gives a List that Collections.sort can reorder.
						List<SubscribableNode> filtered = new ArrayList<SubscribableNode>(Collections2.filter(nodes, filter));
						Collections.sort(filtered, NODE_COMPARATOR);
						return filtered;
					}
				}, 25) {
				@Override
				protected void populateItem(ListItem<SubscribableNode> cnt) {
					SubscribableNode node = cnt.getModelObject();
					cnt.add(new Label("address", node.getNodeSubscriptionDefinition().getServerNodeId().toString()));

					// With no value yet, the row shows "n/a" and leaves quality and timestamp
					// blank. If a value exists but holds null, the row shows the text "null".
					QualifiedValue qv = node.getLastSubscriptionValue();
					cnt.add(new Label("value", qv == null ? "n/a"
						: (qv.getValue() == null ? "null" : TypeUtilities.toString(qv.getValue()))));

					cnt.add(new Label("quality", qv == null ? "" : qv.getQuality().toString(getLocale())));
					cnt.add(new Label("timestamp", qv == null ? "" : TypeUtilities.toString(qv.getTimestamp())));
				}
			};

			container.add(view);
			add(container);

			// The navigator has a markup id so the filter handler can refresh it. Filtering
			// changes the page count.
			final AjaxPagingNavigator nav = new AjaxPagingNavigator("nav", view);
			nav.setOutputMarkupId(true);
			add(nav);

			// The count comes from the view's full model, not the rows on screen. It therefore
			// reports all filtered nodes across every page.
			final Label totalLabel = new Label("total", new AbstractReadOnlyModel<String>() {
				public String getObject() {
					List<SubscribableNode> nodes = view.getModelObject();

					return BundleUtil.get().getString(getLocale(), "Status.OPC.Subscriptions.Total", nodes.size());
				}
			});
			totalLabel.setOutputMarkupId(true);
			add(totalLabel);

			Form<String> form = new Form<String>("filter-form", new Model<String>());
			final TextField<String> filterField = new TextField<String>("filter-criteria", new Model<String>());
			form.add(filterField);

			form.add(new AjaxButton("filter-submit") {
				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					String filterText = filterField.getModelObject();
					// Null or empty text resets to the accept-all predicate. Any other text,
					// including whitespace, becomes a substring filter.
					if (filterText != null && !"".equals(filterText)) {
						filter = new MyPredicate(filterText);
					} else {
						filter = new DefaultPredicate();
					}
					// All three parts that depend on the filtered list are re-rendered together,
					// so the rows, paging and total stay in step.
					target.add(container);
					target.add(nav);
					target.add(totalLabel);
				}
			});
			add(form);
		}
	}

	/**
	 * Orders nodes by server name (case-sensitive), then by node id, with null ids placed last.
	 * For example, on the same server, "ns=1;s=x" sorts before a node with a null id (result -1).
	 */
	private static Comparator<SubscribableNode> NODE_COMPARATOR = new Comparator<SubscribableNode>() {
		public int compare(SubscribableNode o1, SubscribableNode o2) {
			int serverCmp = o1.getNodeSubscriptionDefinition().getServerNodeId().getServerName()
				.compareTo(o2.getNodeSubscriptionDefinition().getServerNodeId().getServerName());
			if (serverCmp == 0) {
				String n1 = o1.getNodeSubscriptionDefinition().getServerNodeId().getNodeId();
				String n2 = o2.getNodeSubscriptionDefinition().getServerNodeId().getNodeId();
				if (n1 == null && n2 == null) {
					return 0;
				} else if (n1 == null) {
					return 1;
				} else if (n2 == null) {
					return -1;
				} else {
					return n1.toString().compareTo(n2.toString());
				}

			} else {
				return serverCmp;
			}
		}
	};
}
