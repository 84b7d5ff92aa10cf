/*
 * Wicket panel that shows and edits one quick client subscription held by the shared
 * QuickClientSubscriptionManager instance. Its form binds the title and rate text fields to this
 * panel's own properties, so submitting runs setTitle and setRate, which push the change into the
 * manager. The subscription name is the title plus a random suffix, so renaming means moving every
 * node to a new subscription. The table fragment reloads the node list from the manager on each
 * render, which also touches the subscription and keeps it from the reaper.
 */
package com.garvozo.ignition.gateway.web.components.quickclient;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.LiveviewLink;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.RuntimeConfigurationType;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.Behavior;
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
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.validator.RangeValidator;

public class SubscriptionPanel extends Panel {
   /**
    * One generator is shared by every panel for making name suffixes.
    */
   private static Random _rand = new Random();
   String title;
   int rate;
   String suffix;
   FeedbackPanel feedback;
   SubscriptionPanel.SubscriptionTable subTable;
   LiveviewLink liveLink;
   AjaxLink refreshLink;

   public SubscriptionPanel(String id, String initialTitle, FeedbackPanel feedback) {
      super(id);
      // The default rate is 1000 ms, which passes the 100 ms minimum enforced on the rate field
      // below.
      this.rate = 1000;
      this.title = initialTitle;
      this.feedback = feedback;
      this.setOutputMarkupId(true);
      // Random hex suffix keeps subscription names of different panels apart
      this.suffix = "_" + Integer.toString(Math.abs(_rand.nextInt()), 16).toUpperCase();
      this.add(new Component[]{this.subTable = new SubscriptionPanel.SubscriptionTable("subscription-table")});
      // The CompoundPropertyModel on this panel resolves the "title" and "rate" field ids against
      // its getters and setters, so a valid submit calls setTitle and setRate.
      Form form = new Form("nameRateForm", new CompoundPropertyModel(this));
      TextField<String> nameField = new TextField("title");
      nameField.setOutputMarkupId(true).setMarkupId("rateTF");
      nameField.setRequired(true);
      form.add(new Component[]{nameField});
      TextField<Integer> rateField = new TextField("rate");
      rateField.setOutputMarkupId(true).setMarkupId("rateTF");
      // Rates below 100 ms fail validation, so setRate is never reached with them from this form.
      rateField.add(new IValidator[]{new RangeValidator(100, Integer.MAX_VALUE)});
      rateField.setRequired(true);
      form.add(new Component[]{rateField});
      form.add(new Component[]{new Button("set", new LenientResourceModel("words.set"))});
      this.add(new Component[]{form});
   }

   /**
    * Only the table is re-rendered, which makes its list model load the nodes again.
    */
   public void refresh(AjaxRequestTarget target) {
      target.add(new Component[]{this.subTable});
   }

   public String getTitle() {
      return this.title;
   }

   /**
    * Nodes are read before destroy and the title is changed before addNodes, so they are
    * re-subscribed under the new name. addNodes takes a single server per call, so nodes are
    * grouped by server name: nodes on servers A, A and B give two calls, one with two nodes and
    * one with one.
    */
   public void setTitle(String title) {
      if (!this.title.equals(title)) {
         List<ServerNodeId> nodeIds = this.getNodeIds();
         QuickClientSubscriptionManager.get().destroy(this.getSubscriptionName());
         this.title = title;
         Map<String, List<ServerNodeId>> byServerName = nodeIds.stream().collect(Collectors.groupingBy(ServerNodeId::getServerName));
         byServerName.forEach((name, nodes) -> {
            QuickClientSubscriptionManager.get().addNodes(name, this.getSubscriptionName(), this.getRate(), nodes);
         });
      }

   }

   public int getRate() {
      return this.rate;
   }

   /**
    * An unchanged rate makes no call; the manager ignores a name it holds no subscription for.
    */
   public void setRate(int rate) {
      if (this.rate != rate) {
         this.rate = rate;
         QuickClientSubscriptionManager.get().setRate(this.getSubscriptionName(), rate);
      }
   }

   /**
    * For the title "Default" and a suffix of "_FF" (from a random value of 255), the name is
    * "Default_FF".
    */
   public String getSubscriptionName() {
      return this.title + this.suffix;
   }

   /**
    * Going through getNodes, this creates an empty subscription if none exists for the current
    * name.
    */
   private List<ServerNodeId> getNodeIds() {
      List<QuickClientSubscriptionManager.QuickClientNode> nodes = QuickClientSubscriptionManager.get().getNodes(this.getSubscriptionName(), this.getRate());
      List<ServerNodeId> nodeIds = new ArrayList(nodes.size());

      for (QuickClientSubscriptionManager.QuickClientNode node : nodes) {
         nodeIds.add(node.getServerNodeId());
      }

      return nodeIds;
   }

   public void addNode(ServerNodeId node) {
      QuickClientSubscriptionManager.get().addNode(node.getServerName(), this.getSubscriptionName(), this.getRate(), node);
   }

   /**
    * destroy returns how many nodes were dropped, so the message is shown only when asked for and
    * at least one node was removed.
    */
   public void removeAllNodes(boolean notify) {
      int size = QuickClientSubscriptionManager.get().destroy(this.getSubscriptionName());
      if (notify && size > 0) {
         IgnitionSession.get().info(BundleUtil.get().getString(this.getLocale(), "OPCQuickClient.UnsubscribedNodes", new Object[]{size}));
      }

   }

   private class SubscriptionTable extends Fragment {
      public SubscriptionTable(String id) {
         super(id, "table-fragment", SubscriptionPanel.this);
         this.setOutputMarkupId(true);
         this.setOutputMarkupPlaceholderTag(true);
         // The raw subscription name label is shown only when the application runs in development
         // mode.
         boolean dev = Application.get().getConfigurationType() == RuntimeConfigurationType.DEVELOPMENT;
         this.add(new Component[]{(new Label("sub_name", new PropertyModel(this, "subscriptionName"))).setVisible(dev)});
         // The list is loaded at most once per request and dropped on detach, so each render sees
         // the manager's current nodes.
         IModel<List<QuickClientSubscriptionManager.QuickClientNode>> listModel = new LoadableDetachableModel<List<QuickClientSubscriptionManager.QuickClientNode>>() {
            protected List<QuickClientSubscriptionManager.QuickClientNode> load() {
               return QuickClientSubscriptionManager.get().getNodes(SubscriptionTable.this.getSubscriptionName(), SubscriptionPanel.this.getRate());
            }
         };
         ListView<QuickClientSubscriptionManager.QuickClientNode> table = new ListView<QuickClientSubscriptionManager.QuickClientNode>("items", listModel) {
            // Wrapping each item in a CompoundPropertyModel lets label ids such as
            // "serverNodeId.serverName" and "value.quality" resolve as property paths on the row's
            // QuickClientNode.
            protected IModel<QuickClientSubscriptionManager.QuickClientNode> getListItemModel(IModel<? extends List<QuickClientSubscriptionManager.QuickClientNode>> listViewModel, int index) {
               return new CompoundPropertyModel(super.getListItemModel(listViewModel, index));
            }

            protected void populateItem(ListItem<QuickClientSubscriptionManager.QuickClientNode> item) {
               Label server = new Label("serverNodeId.serverName");
               Label address = new Label("serverNodeId.nodeId");
               Label value = new Label("value.value");
               Label quality = new Label("value.quality");
               // Date values in the timestamp column are shown with a short date and long time
               // style.
               Label timestamp = new Label("value.timestamp") {
                  public IConverter getConverter(Class type) {
                     return Date.class.isAssignableFrom(type) ? new StyleDateConverter("SL", true) : super.getConverter(type);
                  }
               };
               // Every second row, counting from index 1, gets the "odd" CSS class on each cell.
               if (item.getIndex() % 2 == 1) {
                  server.add(new Behavior[]{new CSSAttributeAppender("odd")});
                  address.add(new Behavior[]{new CSSAttributeAppender("odd")});
                  value.add(new Behavior[]{new CSSAttributeAppender("odd")});
                  quality.add(new Behavior[]{new CSSAttributeAppender("odd")});
                  timestamp.add(new Behavior[]{new CSSAttributeAppender("odd")});
               }

               item.add(new Component[]{server});
               item.add(new Component[]{address});
               item.add(new Component[]{value});
               item.add(new Component[]{quality});
               item.add(new Component[]{timestamp});
               item.add(new Component[]{new AjaxLink("remove") {
                  public void onClick(AjaxRequestTarget target) {
                     // The row index and node are read before removal, since removing by index
                     // shifts later rows and the node is still needed for the message. If the
                     // subscription was reaped, removeNode makes a new empty one and the index
                     // check skips the removal.
                     int index = ((ListItem)this.getParent()).getIndex();
                     QuickClientSubscriptionManager.QuickClientNode qcNode = (QuickClientSubscriptionManager.QuickClientNode)this.getParent().getDefaultModelObject();
                     QuickClientSubscriptionManager.get().removeNode(SubscriptionTable.this.getSubscriptionName(), SubscriptionPanel.this.getRate(), index);
                     this.info(BundleUtil.get().getString(this.getLocale(), "OPCQuickClient.UnsubscribedNode", new Object[]{qcNode.getServerNodeId()}));
                     // The whole panel and the feedback panel are re-rendered so the table and the
                     // message both update.
                     target.add(new Component[]{SubscriptionPanel.this});
                     target.add(new Component[]{SubscriptionPanel.this.feedback});
                  }
               }});
            }
         };
         this.add(new Component[]{table});
      }

      public String getSubscriptionName() {
         return SubscriptionPanel.this.getSubscriptionName();
      }
   }
}
