/*
 * Wicket panel that shows one quick-client subscription as a table of nodes with server, address,
 * value, quality and timestamp. It also holds a form for editing the subscription's title and
 * rate. The key used with QuickClientSubscriptionManager is the title plus a random hex suffix
 * fixed per panel, so two panels with the same title keep separate subscriptions. Form fields bind
 * by property name to the title and rate setters, which push changes to the manager. The table
 * reloads the node list from the manager on each render, and each row's remove link unsubscribes
 * that node and repaints the panel.
 */
package com.garvozo.ignition.gateway.web.components.quickclient;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.web.components.LiveviewLink;
import com.garvozo.ignition.gateway.web.components.quickclient.QuickClientSubscriptionManager.QuickClientNode;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.wicket.Application;
import org.apache.wicket.RuntimeConfigurationType;
import org.apache.wicket.Session;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.datetime.StyleDateConverter;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.util.convert.IConverter;
import org.apache.wicket.validation.validator.RangeValidator;

public class SubscriptionPanel extends Panel {	
	/**
	 * Shared by every panel instance to draw the per-panel suffix.
	 */
	private static Random _rand = new Random();

	String title;
	int rate = 1000;
	String suffix;
	
	FeedbackPanel feedback;
	SubscriptionTable subTable;
	LiveviewLink liveLink;
	AjaxLink refreshLink;
	 
	public SubscriptionPanel(String id, String initialTitle, final FeedbackPanel feedback) {
		super(id);
		
		this.title = initialTitle;
		this.feedback = feedback;
		setOutputMarkupId(true);
		
		// Example: a draw of 255 becomes "_FF", so the title "Test" gives the subscription name
		// "Test_FF".
		suffix = "_" + Integer.toString(Math.abs(_rand.nextInt()), 16).toUpperCase();        
        add(subTable = new SubscriptionTable("subscription-table"));
        
       	// The compound model binds the "title" and "rate" field ids to getTitle/setTitle and
       	// getRate/setRate on this panel, so a valid submit goes through those setters.
       	Form<SubscriptionPanel> form = new Form<SubscriptionPanel>("nameRateForm", new CompoundPropertyModel<SubscriptionPanel>(this));
       	
       	TextField<String> nameField = new TextField<String>("title");
       	nameField.setOutputMarkupId(true).setMarkupId("rateTF");
       	nameField.setRequired(true);
       	form.add(nameField);
       	
       	TextField<Integer> rateField = new TextField<Integer>("rate");
       	rateField.setOutputMarkupId(true).setMarkupId("rateTF");
       	// Rates below 100 fail validation and never reach setRate.
       	rateField.add(new RangeValidator(100, Integer.MAX_VALUE));
       	rateField.setRequired(true);
       	form.add(rateField);
       	
	   	form.add(new Button("set", new LenientResourceModel("words.set")));	   
       	add(form);
	}
	
	/**
	 * Repaints only the table, which reloads nodes from the manager.
	 */
	public void refresh(AjaxRequestTarget target) {
		target.add(subTable);
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		// A new title means a new subscription key. Node ids are read before destroy because
		// destroy clears the list; then they are re-added under the new name at the current rate.
		// With no nodes, addNodes still creates an empty subscription under the new name.
		if(!this.title.equals(title)) {
			List<ServerNodeId> nodeIds = getNodeIds();
			QuickClientSubscriptionManager.get().destroy(getSubscriptionName());
			this.title = title;
			QuickClientSubscriptionManager.get().addNodes(getSubscriptionName(), getRate(), nodeIds);
		}
	}
	
	public int getRate() {
		return rate;
	}
	
	public void setRate(int rate) {
		// Forwards only real changes; the manager ignores the rate if no subscription exists yet
		// under this name.
		if(this.rate != rate) {
			this.rate = rate;
			QuickClientSubscriptionManager.get().setRate(getSubscriptionName(), rate);
		}
	}
	
	public String getSubscriptionName() {
		return title + suffix;
	}
	
	/**
	 * Reading nodes through the manager creates and touches the subscription if it is absent.
	 */
	private List<ServerNodeId> getNodeIds() {
		List<QuickClientNode> nodes = QuickClientSubscriptionManager.get().getNodes(getSubscriptionName(), getRate());

		List<ServerNodeId> nodeIds = new ArrayList<ServerNodeId>(nodes.size());
		for(QuickClientNode node : nodes) {
			nodeIds.add(node.getServerNodeId());
		}
		
		return nodeIds;
	}
	
	public void addNode(ServerNodeId node) {
		QuickClientSubscriptionManager.get().addNode(getSubscriptionName(), getRate(), node);
	}
	
	public void removeAllNodes(boolean notify) {
		// The message is shown only when notify is set and at least one node was actually removed,
		// and it carries the count.
		int size = QuickClientSubscriptionManager.get().destroy(getSubscriptionName());
		
		if(notify && size > 0) {
			Session.get().info(BundleUtil.get().getString(getLocale(), "OPCQuickClient.UnsubscribedNodes", size));
		}
	}

	
	@SuppressWarnings("serial")
	private class SubscriptionTable extends Fragment {
		public SubscriptionTable(String id) {
			super(id, "table-fragment", SubscriptionPanel.this);
			
			setOutputMarkupId(true);
	        setOutputMarkupPlaceholderTag(true);

	        // The internal subscription name label is visible only in development configuration.
	        boolean dev = Application.get().getConfigurationType() == RuntimeConfigurationType.DEVELOPMENT;
	        // The "subscriptionName" property resolves to this fragment's getSubscriptionName,
	        // which delegates to the panel.
	        add(new Label("sub_name", new PropertyModel<String>(this, "subscriptionName")).setVisible(dev));
	        
			// Loads once per request and detaches afterwards, so each render sees the manager's
			// current list and keeps the subscription alive.
			IModel<List<QuickClientNode>> listModel = new LoadableDetachableModel<List<QuickClientNode>>() {
				@Override
				protected List<QuickClientNode> load() {
					return QuickClientSubscriptionManager.get().getNodes(SubscriptionTable.this.getSubscriptionName(), getRate());
				}
			};
			
		
			ListView<QuickClientNode> table = new ListView<QuickClientNode>("items", listModel) {
				@SuppressWarnings("unchecked")
				protected IModel<QuickClientNode> getListItemModel(IModel<? extends List<QuickClientNode>> listViewModel, int index) {
					// Wrapping each row's model lets label ids such as "value.quality" resolve as
					// property paths on the QuickClientNode.
					return new CompoundPropertyModel<QuickClientNode>(super.getListItemModel(listViewModel, index));
				};
				
				protected void populateItem(final ListItem<QuickClientNode> item) {
					Label server = new Label("serverNodeId.serverName");
					Label address = new Label("serverNodeId.nodeId");
					Label value = new Label("value.value");
					Label quality = new Label("value.quality");
					Label timestamp = new Label("value.timestamp") {

						// Timestamps are rendered with short date and long time, adjusted to the
						// client's time zone.
						public IConverter getConverter(Class type)
						{
							if (Date.class.isAssignableFrom(type))
							{
								return new StyleDateConverter("SL", true);
							}
              
							return super.getConverter(type);
						}
						
					};
					
					// Rows at indexes 1, 3, 5 and so on get the "odd" CSS class on every cell.
					if (item.getIndex() % 2 == 1) {
						server.add(new CSSAttributeAppender("odd"));
						address.add(new CSSAttributeAppender("odd"));
						value.add(new CSSAttributeAppender("odd"));
						quality.add(new CSSAttributeAppender("odd"));
						timestamp.add(new CSSAttributeAppender("odd"));
					}
					
					item.add(server);
					item.add(address);
					item.add(value);
					item.add(quality);
					item.add(timestamp);
					
					item.add(new AjaxLink("remove") {
						public void onClick(AjaxRequestTarget target) {
							// The manager removes by position, so the row index is passed instead
							// of the node itself.
							int index = item.getIndex();
							
							// The node is captured before removal so the message can name its id.
							QuickClientNode qcNode = (QuickClientNode)getParent().getDefaultModelObject();
							QuickClientSubscriptionManager.get().removeNode(getSubscriptionName(), getRate(), index);
							info(BundleUtil.get().getString(getLocale(), "OPCQuickClient.UnsubscribedNode", qcNode.getServerNodeId()));

							// Repaints the whole panel so the table and form reflect the removal,
							// and repaints the feedback to show the message.
							target.add(SubscriptionPanel.this);
			        		target.add(feedback);
						}
					});
				}
			};

			add(table);
		}
		
		public String getSubscriptionName() {
			return SubscriptionPanel.this.getSubscriptionName();
		}
	}

}
