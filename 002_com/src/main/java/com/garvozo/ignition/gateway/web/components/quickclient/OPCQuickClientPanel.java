/*
 * Builds a web panel for browsing OPC servers and acting on their nodes. A rootless TreeTable of
 * lazily loaded Node objects lists browse elements with a type column and an action column:
 * subscribable nodes get Subscribe, Read and Write links, and servers get Refresh. Subscribe hands
 * the node id to the subscription tab currently selected, and Read shows the node's current value
 * as a message. Write stores the node in selectedNode and then opens a modal popup; on submit, the
 * popup's form coerces the typed text and writes it to that node. Results are reported as info or
 * error messages, and the handlers repaint the shared feedback panel so those messages show.
 */
package com.garvozo.ignition.gateway.web.components.quickclient;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.opc.BrowseElementType;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opc.SROPCServer;
import com.garvozo.ignition.gateway.util.BasicWriteRequest;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.MultiLineFeedbackPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.util.ErrorMessageException;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.wicket.Application;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.IAjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.extensions.markup.html.tree.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.tree.table.ColumnLocation;
import org.apache.wicket.extensions.markup.html.tree.table.IColumn;
import org.apache.wicket.extensions.markup.html.tree.table.IRenderable;
import org.apache.wicket.extensions.markup.html.tree.table.PropertyRenderableColumn;
import org.apache.wicket.extensions.markup.html.tree.table.PropertyTreeColumn;
import org.apache.wicket.extensions.markup.html.tree.table.TreeTable;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.StringResourceModel;
import org.apache.wicket.util.io.IClusterable;

public class OPCQuickClientPanel extends Panel {
	
	// Error/Info messages
	MultiLineFeedbackPanel feedback;
	// Subscription frames and tabs
	SubscriptionTabs subscriptions;
	// The browse tree
	TreeTable tree;
	// Node selected for writing
	ServerNodeId selectedNode = null;
	
	// Pop-up for writes
	ModalWindow writePopup;
	
	public OPCQuickClientPanel(String id) {
		super(id);
		feedback = new MultiLineFeedbackPanel("feedback");
		feedback.setOutputMarkupId(true);
		// A placeholder tag keeps the feedback panel addressable by Ajax updates even while it is
		// not visible.
		feedback.setOutputMarkupPlaceholderTag(true);
		add(feedback);
		
		writePopup = new ModalWindow("writePopup");
		writePopup.setContent(new WritePopup(writePopup.getContentId()));
		// The panel itself is passed as the substitution model for the title resource.
		writePopup.setTitle(new StringResourceModel("OPCQuickClient.WritePopup.Title", this, Model.of(this)));
		writePopup.setCssClassName("w_silver");
		writePopup.setInitialWidth(350);
		writePopup.setInitialHeight(200);
		// Keeps the popup at the 350 by 200 starting size rather than letting it size itself to
		// its content.
		writePopup.setUseInitialHeight(true);
		add(writePopup);
		
		// The root Node is a placeholder named Root with a null node id and type, and its children
		// come from a browse with that null id.
		tree = new TreeTable("tree", new DefaultTreeModel(new Node()), new IColumn[] {
			new BrowseTreeColumn(),
			new TypeColumn(getLocale()),
			new ActionColumn()
		}) {
			// Each Ajax response that updates the tree also repaints the feedback panel, so an
			// error reported while a node's children load on expansion is shown in the same
			// response.
			@Override
			public void onTargetRespond(AjaxRequestTarget target) {
				super.onTargetRespond(target);
				target.add(feedback);
			}
		};
		// Hides the placeholder root, so the top level shown is its browsed children and the
		// root's null type is never rendered by TypeColumn.
		tree.setRootLess(true);
		add(tree);
		
		// The subscription tabs are given the same feedback panel, so their messages appear in the
		// same place.
		subscriptions = new SubscriptionTabs("subscriptions", feedback);
		add(subscriptions);
	}
	
	/**
	 * Set by the Write action just before the popup opens and read by the popup's submit handler,
	 * so a write goes to the node whose Write link was clicked most recently.
	 */
	public ServerNodeId getSelectedNode() {
		return selectedNode;
	}

	public void setSelectedNode(ServerNodeId selectedNode) {
		this.selectedNode = selectedNode;
	}

	/**
	 * Tree column headed TITLE with proportional weight 1, so it takes the width left by the two
	 * fixed 8em columns.
	 */
	private static class BrowseTreeColumn extends PropertyTreeColumn {
		@SuppressWarnings("unchecked")
		BrowseTreeColumn() {
			super(new ColumnLocation(ColumnLocation.Alignment.MIDDLE, 1, ColumnLocation.Unit.PROPORTIONAL), 
					"TITLE", null);
		}
	}
	
	/**
	 * Fixed 8em column showing each node's element type, localized with the locale the panel had
	 * when the tree was built, not the locale of a later request.
	 */
	private static class TypeColumn extends PropertyRenderableColumn {
		Locale locale;
		@SuppressWarnings("unchecked")
		TypeColumn(Locale locale) {
			super(new ColumnLocation(ColumnLocation.Alignment.RIGHT, 8, ColumnLocation.Unit.EM), "TYPE",null);
			this.locale = locale;
		}
		@Override
		public String getNodeValue(TreeNode node) {
			return ((Node)node).getType().toString(locale);
		}		
	}
	
	/**
	 * Tree node for one OPC browse element; FolderNode caches its children, which are fetched by
	 * browsing its node id the first time the tree asks for them.
	 */
	private static class Node extends FolderNode {
		String displayName;
		ServerNodeId node;
		BrowseElementType type;
		
		public BrowseElementType getType() {
			return type;
		}
		
		public Node() {
			super(null);
			displayName = "Root"; 
			node = null;
		}
		
		public Node(BaseNode parent, OPCBrowseElement element) {
			super(parent);
			this.displayName = element.getDisplayName(); 
			this.node = element.getServerNodeId();
			this.type = element.getElementType();
		}

		@Override
		protected void loadChildren(List<BaseNode> children) throws Exception {
			GatewayContext context = ((GatewayContext)Application.get());
			// Only a server directly under the root, whose parent has no parent, is checked for a
			// connection first; if it is not CONNECTED, the message names the server and its
			// state, FolderNode reports it, and the server shows no children until refreshed.
			if (type == BrowseElementType.SERVER && parent != null && parent.parent == null) {
				SROPCServer.State state = context.getOPCManager().getServerState(node.getServerName());
				if (state != SROPCServer.State.CONNECTED)
					throw new ErrorMessageException("OPCQuickClient.BrowseStateError", node.getServerName(), state);
			}
			
			// A null result leaves the node without children; otherwise each element becomes a
			// child Node in browse order.
			List<OPCBrowseElement> elements = context.getOPCManager().browse(node);
			if (elements != null) {
				for (OPCBrowseElement element : elements) {
					children.add(new Node(this, element));
					if(element.getElementType() == BrowseElementType.DATAVARIABLE) {

					} else if (element.getElementType() == BrowseElementType.PROPERTY) {
						
					}
				}
			}			
		}
		
		@Override
		public String toString() {
			// The browse display name, or Root for the placeholder root.
			return displayName;
		}

		public ServerNodeId getNodeId() {
			return node;
		}
	}
	
	/**
	 * Combines the link callback with Wicket's serializable marker so the anonymous responders
	 * held by the links can be stored with the page.
	 */
	private static interface ActionResponder extends IAjaxLink, IClusterable {}
	
	/**
	 * Renders a row of action links from the panel's actionlink fragment markup.
	 */
	private class Actions extends Fragment {
		
		RepeatingView view;
		
		public Actions(String id) {
			super(id, "actionlink", OPCQuickClientPanel.this);
			view = new RepeatingView("actions");
			add(view);
		}
		
		/**
		 * Each call adds one link in its own container under a fresh RepeatingView child id, so
		 * links appear in call order; the tooltip model becomes the link's title attribute and
		 * clicks are delegated to the responder.
		 */
		public void addAction(final ActionResponder action, IModel text, IModel tooltip) {
			WebMarkupContainer cnt = new WebMarkupContainer(view.newChildId());
			
			AjaxLink link = new AjaxLink("link") {
				public void onClick(AjaxRequestTarget target) {
					action.onClick(target);
				}
			};
			link.add(new AttributeModifier("title", tooltip));
			link.add(new Label("text", text));
			cnt.add(link);
			view.add(cnt);
		}
	}
	
	private class ActionColumn extends AbstractColumn {

		ActionColumn() {
			super(new ColumnLocation(ColumnLocation.Alignment.RIGHT, 8, ColumnLocation.Unit.EM), "ACTION");
		}
		
		/**
		 * Returning null makes the tree table build the cell as a component through the other
		 * newCell overload.
		 */
		@Override
		public IRenderable newCell(TreeNode node, int level) {
			return null;
		}
		
		/**
		 * Subscribable types get Subscribe, Read and Write links, a SERVER gets only Refresh, and
		 * any other type gets an empty label so the cell still holds a component.
		 */
		public Component newCell(MarkupContainer parent, String id, final TreeNode treeNode, int level) {
			if (((Node)treeNode).getType().isSubscribable()) {
				Actions actions = new Actions(id);
				actions.addAction(new ActionResponder() {
					@Override
					public void onClick(AjaxRequestTarget target) {
						SubscriptionPanel sub = subscriptions.getSelectedSubscriptionPanel();
						// Subscribing needs a selected subscription tab; without one the panel
						// shows an error instead.
						if (sub == null) {
							OPCQuickClientPanel.this.error(getString("OPCQuickClient.AddASubscription")); 
						}
						else {
							sub.addNode(((Node)treeNode).getNodeId());
							target.add(sub);
						}
						target.add(feedback);
					}
				}, 
				new LenientResourceModel("OPCQuickClient.Actions.Subscribe"),
				new LenientResourceModel("OPCQuickClient.Actions.Subscribe.Tooltip")); 
				
				actions.addAction(new ActionResponder() {
					@Override
					public void onClick(AjaxRequestTarget target) {
						ServerNodeId id = ((Node)treeNode).getNodeId();
						GatewayContext context = ((GatewayContext)Application.get());
						try {
							// Reads the one node, so results.get(0) is its value; a null value
							// prints -- for value, quality, quality name and time, and the
							// timestamp uses a short date and a long time in the panel's locale.
							List<QualifiedValue> results = context.getOPCManager().read(Arrays.asList(id));
							QualifiedValue value = results.get(0);
							String v = (value == null ? "--" : TypeUtilities.toString(value.getValue()));
							String q = (value == null ? "--" : value.getQuality().toString()); 
							DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, getLocale());
							String t = (value == null ? "--" : df.format(value.getTimestamp())); 
							String qualityName = (value == null ? "--" : value.getQuality().getName());
							// Message arguments in order: node id, quality name, value text,
							// quality text, formatted timestamp.
							OPCQuickClientPanel.this.info(BundleUtil.get().getString(getLocale(), "OPCQuickClient.ReadInfo", id, qualityName, v, q, t));
						}
						catch (Exception ex) {
							// A failed read is reported as a session error, not on the panel.
							SRSession.get().error(ex);
						}
						target.add(feedback);
					}
				}, 
				new LenientResourceModel("OPCQuickClient.Actions.Read"),
				new LenientResourceModel("OPCQuickClient.Actions.Read.Tooltip")); 
			
				actions.addAction(new ActionResponder() {
					@Override
					public void onClick(AjaxRequestTarget target) {
						ServerNodeId id = ((Node)treeNode).getNodeId();
						// The node is recorded first because the popup form reads selectedNode
						// only when it is submitted.
						OPCQuickClientPanel.this.setSelectedNode(id);
						writePopup.show(target);
					}
				}, 
					new LenientResourceModel("OPCQuickClient.Actions.Write"),
					new LenientResourceModel("OPCQuickClient.Actions.Write.Tooltip")); 
					
				return actions;
			}
			else if (((Node)treeNode).getType() == BrowseElementType.SERVER) {
				Actions actions = new Actions(id);
				// Refresh discards the server node's cached children and runs loadChildren again;
				// nodeStructureChanged then tells the tree model the subtree changed before the
				// tree is repainted.
				actions.addAction(new ActionResponder() {
					@Override
					public void onClick(AjaxRequestTarget target) {
						((Node)treeNode).refresh();
						((DefaultTreeModel)tree.getModelObject()).nodeStructureChanged(treeNode);
						target.add(tree);
						target.add(feedback);
					}
				}, 
				new LenientResourceModel("OPCQuickClient.Actions.Refresh"),
				new LenientResourceModel("OPCQuickClient.Actions.Refresh.Tooltip"));
				return actions;
			}
			else {
				return new Label(id, "");
			}
		}
	}
	
	/**
	 * Form bean for the write popup, bound by property name to the writeValue, typeAutoDetect and
	 * writeType components; defaults are empty text, auto-detect on and Integer as the manual
	 * type. One instance lives in the form model, so the type choices carry over between writes.
	 */
	public static class WriteCommand implements Serializable {
		String writeValue = "";
		boolean typeAutoDetect = true;
		Class<?> writeType = Integer.class;
		public String getWriteValue() {
			return writeValue;
		}
		public void setWriteValue(String writeValue) {
			this.writeValue = writeValue;
		}
		public boolean isTypeAutoDetect() {
			return typeAutoDetect;
		}
		public void setTypeAutoDetect(boolean typeAutoDetect) {
			this.typeAutoDetect = typeAutoDetect;
		}
		public Class<?> getWriteType() {
			return writeType;
		}
		public void setWriteType(Class<?> writeType) {
			this.writeType = writeType;
		}		
	}
	
	/**
	 * Types offered for manual writes; the dropdown identifies each one by its simple name, and
	 * the seven names are all distinct.
	 */
	private static final List<Class<?>> WRITE_CLASSES = Arrays.asList(new Class<?>[] {
			Short.class, Integer.class, Long.class, Float.class, Double.class, String.class, Date.class
	});
	
	private class WritePopup extends Fragment {

		CheckBox autoDetect;
		DropDownChoice<Class<?>> typeChoice;
		WritePopup(String id) {
			super(id, "writeFragment", OPCQuickClientPanel.this);
			@SuppressWarnings("unchecked")
			Form<WriteCommand> form = new Form<WriteCommand>("form", new CompoundPropertyModel<WriteCommand>(new WriteCommand()));
			form.setOutputMarkupId(true);
			add(form);
			
            TextField writeValue = new TextField("writeValue");
			form.add(writeValue);
			
            autoDetect = new CheckBox("typeAutoDetect");
            autoDetect.setOutputMarkupId(true);
            autoDetect.setMarkupId("typeAutoDetect");
            form.add(autoDetect);
            // Clicking the checkbox posts its value and repaints the dropdown, so the dropdown's
            // enabled state follows the box.
            autoDetect.add(new AjaxFormComponentUpdatingBehavior("onclick") {
				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					target.add(typeChoice);
				}
			});
            
            typeChoice = new DropDownChoice<Class<?>>("writeType", WRITE_CLASSES) {
            	@Override
            	public boolean isEnabled() {
            		// Enabled state comes from the checkbox's current raw input coerced to
            		// Boolean, so the dropdown is disabled while auto-detect is checked.
            		return !(Boolean)TypeUtilities.coerce(autoDetect.getValue(), Boolean.class);
            	}
            };
            // The simple class name, for example Integer, serves as both the shown label and the
            // submitted id.
            typeChoice.setChoiceRenderer(new IChoiceRenderer<Class<?>>() {
				@Override
				public Object getDisplayValue(Class<?> object) {
					return object.getSimpleName();
				}

				@Override
				public String getIdValue(Class<?> object, int index) {
					return object.getSimpleName();
				}
			});
            typeChoice.setOutputMarkupId(true);
            form.add(typeChoice);
			
			form.add(new AjaxButton("ajaxSubmit", form) {
				@Override
				protected void onSubmit(AjaxRequestTarget target, Form form) {
					WriteCommand cmd = (WriteCommand)form.getModelObject();
					try {
						// Milliseconds elapsed around the write go into the success message
						// together with the value and the node id.
						long start = System.currentTimeMillis();
						write(OPCQuickClientPanel.this.getSelectedNode(), cmd);
						OPCQuickClientPanel.this.info(BundleUtil.get().getString(getLocale(), "OPCQuickClient.WritePopup.Success", cmd.getWriteValue(), OPCQuickClientPanel.this.getSelectedNode(), System.currentTimeMillis() - start) );
					} 
					catch (Exception ex) {
						// Any failure, including each ErrorMessageException thrown by write,
						// becomes a session error.
						SRSession.get().error(ex);
					}
					// The text is cleared in the shared WriteCommand so the next popup opens
					// empty, whether the write succeeded or not, and the popup closes either way.
					cmd.setWriteValue("");
					writePopup.close(target);
					target.add(feedback);
				}				
			});			
		}
		
		/**
		 * Converts the typed text and writes it to one node, throwing ErrorMessageException with a
		 * resource key at each step that fails.
		 */
		private void write(ServerNodeId id, WriteCommand cmd) throws Exception {
			List<ServerNodeId> idArr = Arrays.asList(id);
			Object writeVal;
			GatewayContext context = (GatewayContext)Application.get();
			// Auto-detect reads the node first and coerces the text to the runtime class of its
			// current value; for example, a current Double 2.5 makes the text 7 be coerced to
			// Double.
			if (cmd.isTypeAutoDetect()) {
				List<QualifiedValue> results;
				try {
					results = context.getOPCManager().read(idArr);
				} 
				catch (Exception ex) {
					// A failed read and a bad-quality result both map to AutoDetectFail, but only
					// the failed read keeps its cause.
					throw new ErrorMessageException("OPCQuickClient.WritePopup.AutoDetectFail", ex);
				}
				QualifiedValue value = results.get(0);
				if (!value.getQuality().isGood())
					throw new ErrorMessageException("OPCQuickClient.WritePopup.AutoDetectFail");
				// A null current value has no class to coerce the text to.
				if (value.getValue() == null) 
					throw new ErrorMessageException("OPCQuickClient.WritePopup.AutoDetectNull");
				try {
					writeVal = TypeUtilities.coerce(cmd.getWriteValue(), value.getValue().getClass());
				}
				catch (ClassCastException ex) {
					throw new ErrorMessageException("OPCQuickClient.WritePopup.CoerceFailed", ex);
				}
			}
			else {
				try {
					writeVal = TypeUtilities.coerce(cmd.getWriteValue(), cmd.getWriteType());
				}
				catch (ClassCastException ex) {
					throw new ErrorMessageException("OPCQuickClient.WritePopup.CoerceFailed", ex);
				}
			}
			List<OPCWriteRequest> writeList = new ArrayList<OPCWriteRequest>(1);
			writeList.add(new BasicWriteRequest(id, writeVal));
			List<Quality> results = context.getOPCManager().write(writeList);
			// Exactly one Quality is expected for the single request; null or any other count
			// raises InvalidSize with null or that count.
			if (results == null || results.size() != 1)
				throw new ErrorMessageException("OPCQuickClient.WritePopup.InvalidSize", (results == null ? "null" : results.size()));
			Quality writeStatus = results.get(0);
			// A write quality that is not good raises WriteStatusBad, with the quality text in the
			// panel's locale.
			if (!writeStatus.isGood())
				throw new ErrorMessageException("OPCQuickClient.WritePopup.WriteStatusBad", writeStatus.toString(getLocale()));
		}		
	}
}
