/*
 * Gateway web panel for browsing OPC connections in a tree table and acting on single nodes. A
 * hidden root Node browses with a null id, and each Node browses its own children on demand
 * through the OPC manager, sorted by element type and then by name. The action column offers
 * subscribe, read and write for subscribable nodes and refresh for server nodes, and re-renders
 * the feedback panel after each action. Writing takes two steps: the Write link stores the node in
 * selectedNode and opens a shared modal form. The form's submit coerces the typed text to a chosen
 * or auto-detected type and writes it.
 */
package com.garvozo.ignition.gateway.web.components.quickclient;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElementType;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.opc.OpcConnection;
import com.garvozo.ignition.gateway.util.BasicWriteRequest;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.MultiLineFeedbackPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.util.ErrorMessageException;
import com.jidesoft.comparator.AlphanumComparator;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.commons.lang3.StringUtils;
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

/**
 * Browse tree of the OPC connections with actions to subscribe to, read and write nodes.
 */
public class OpcQuickClientPanel extends Panel {
    
    /**
     * Types offered in the write popup's drop-down when auto-detect is off; each is shown and
     * identified by its simple class name.
     */
    private static final List<Class<?>> WRITE_CLASSES = 
        Arrays.asList(new Class<?>[] { Boolean.class, Short.class, Integer.class, Long.class, 
            Float.class, Double.class, String.class, Date.class });
    
    MultiLineFeedbackPanel feedback;
    SubscriptionTabs subscriptions;
    TreeTable tree;
    /**
     * Node picked by the most recent Write link click; the popup's submit reads it back, so it
     * must be set before the popup is shown.
     */
    ServerNodeId selectedNode = null;
    ModalWindow writePopup;
    
    public OpcQuickClientPanel(String id) {
        super(id);
        
        feedback = new MultiLineFeedbackPanel("feedback");
        feedback.setOutputMarkupId(true);
        feedback.setOutputMarkupPlaceholderTag(true);
        add(feedback);
        
        // The popup content is built once and reused, so its form keeps one WriteCommand across
        // openings.
        writePopup = new ModalWindow("writePopup");
        writePopup.setContent(new WritePopup(writePopup.getContentId()));
        writePopup.setTitle(new StringResourceModel("OPCQuickClient.WritePopup.Title", this, Model.of(this), new Object[] {}));
        writePopup.setCssClassName("w_silver");
        writePopup.setInitialWidth(350);
        writePopup.setInitialHeight(200);
        writePopup.setUseInitialHeight(true);
        add(writePopup);
        
        // The tree is rooted at an unnamed Node whose children are the browsed top-level elements;
        // setRootLess below hides that root row.
        tree = new TreeTable("tree", new DefaultTreeModel(new Node()), 
            new IColumn[] {new BrowseTreeColumn(), new TypeColumn(getLocale()), new ActionColumn()}) {
                // Every Ajax response from the tree also re-renders the feedback panel, so
                // messages raised during tree requests, such as browse errors, reach the page.
                @Override
                public void onTargetRespond(AjaxRequestTarget target) {
                    super.onTargetRespond(target);
                    target.add(feedback);
                }
            };
        tree.setRootLess(true);
        add(tree);
        
        // Subscriptions share the same feedback panel; the Subscribe action adds nodes to
        // whichever tab is selected.
        subscriptions = new SubscriptionTabs("subscriptions", feedback);
        add(subscriptions);
    }
    
    public ServerNodeId getSelectedNode() {
        return selectedNode;
    }

    public void setSelectedNode(ServerNodeId selectedNode) {
        this.selectedNode = selectedNode;
    }
    
    /**
     * Combines the Ajax click contract with Wicket's serializable marker, so anonymous actions can
     * be kept in the page state.
     */
    private static interface ActionResponder extends IAjaxLink, IClusterable{}
    
    /**
     * Fixed-width left column that shows each node's element type as text for the locale captured
     * when the panel was built.
     */
    private static class TypeColumn extends PropertyRenderableColumn<String> {
        Locale locale;
        
        TypeColumn(Locale locale) {
            super(new ColumnLocation(ColumnLocation.Alignment.LEFT, 5, ColumnLocation.Unit.EM), "TYPE", null);
            this.locale = locale;
        }
        
        @Override
        public String getNodeValue(TreeNode node) {
            return ((Node)node).getType().toString(locale);
        }
    }
    
    /**
     * Middle column holding the expandable tree, sized proportionally (weight 1) rather than in
     * fixed units.
     */
    private static class BrowseTreeColumn extends PropertyTreeColumn<Object> {
        BrowseTreeColumn() {
            super(new ColumnLocation(ColumnLocation.Alignment.MIDDLE, 1, ColumnLocation.Unit.PROPORTIONAL), "TITLE", null);
        }
    }
    
    /**
     * Browse-tree node wrapping one OPC browse element; the no-argument constructor makes the
     * hidden root, with a null node id and a null type.
     */
    private static class Node extends FolderNode {
        String displayName;
        ServerNodeId node;
        BrowseElementType type;
        
        public Node() {
            super(null);
            displayName = "Root";
            node = null;
        }
        
        public Node(BaseNode parent, OPCBrowseElement element) {
            super(parent);
            this.displayName = element.getDisplayName();
            // Names over 35 characters are cut by StringUtils.abbreviate to 32 characters plus
            // "...", making 35 in total. A name starting with "[" then gets one extra "]" (36
            // characters), so the cut-off bracket is closed.
            int abbreviateMaxWidth = 35; 
            if (displayName.length() > abbreviateMaxWidth) {
                displayName = StringUtils.abbreviate(displayName, abbreviateMaxWidth);
                if (displayName.charAt(0) == '[')
                    displayName = displayName.concat("]"); // close the bracket cut off by the abbreviation
            }
            node = element.getServerNodeId();
            type = element.getElementType();
        }
        
        public BrowseElementType getType() {
            return type;
        }

        @Override
        protected void loadChildren(List<BaseNode> children) throws Exception {
            GatewayContext context = ((IgnitionWebApp)Application.get()).getContext();
            // Only server elements directly under the root are checked; parent.parent == null
            // means the parent is the root.
            if (type == BrowseElementType.SERVER && parent != null && parent.parent == null) {
                // Don't even try to browse connections that aren't connected.
                OpcConnection.State state = context.getOpcManager().getConnectionState(node.getServerName());
                // A connection in any state other than CONNECTED throws a message naming the
                // server and its state. FolderNode catches it and caches an empty child list until
                // refresh.
                if (state != OpcConnection.State.CONNECTED)
                    throw new ErrorMessageException("OPCQuickClient.BrowseStateError", node.getServerName(), state);
            }
            // For the root, node is null, so browse is called with a null id.
            List<OPCBrowseElement> elements = context.getOpcManager().browse(node);
            
            elements.stream()
                .sorted(new Comparator<OPCBrowseElement>() {
                    final AlphanumComparator c = new AlphanumComparator();
                    
                    @Override
                    public int compare(OPCBrowseElement o1, OPCBrowseElement o2) {
                        // Groups elements by element type in enum declaration order, then orders
                        // names alphanumerically within a type, so Tag2 sorts before Tag10.
                        if (o1.getElementType() == o2.getElementType()) {
                            return c.compare(o1.getDisplayName(), o2.getDisplayName());
                        } else {
                            return o1.getElementType().compareTo(o2.getElementType());
                        }
                    }
                })
                .forEach(e -> children.add(new Node(this, e)));
        }

        @Override
        public String toString() {
            return displayName;
        }

        public ServerNodeId getNodeId() {
            return node;
        }
    }
    
    /**
     * Form-backing bean for the write popup, bound by property name through CompoundPropertyModel
     * to the writeValue, typeAutoDetect and writeType fields. By default auto-detect is on and
     * Integer is preselected.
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
     * Builds each row's links: subscribable nodes get subscribe, read and write, server nodes get
     * refresh, and any other node gets an empty label.
     */
    private class ActionColumn extends AbstractColumn {
        
        ActionColumn() {
            super(new ColumnLocation(ColumnLocation.Alignment.LEFT, 5, ColumnLocation.Unit.EM), "ACTION");
        }
        
        /**
         * No lightweight renderable is supplied; cells come from the component-building overload
         * below.
         */
        @Override
        public IRenderable newCell(TreeNode node, int level) {
            return null;
        }
        
        @Override
        public Component newCell(MarkupContainer parent, String id, final TreeNode treeNode, int level) {

            if (((Node)treeNode).getType().isSubscribable()) {
                Actions actions = new Actions(id);
                
                actions.addAction(new ActionResponder() { 
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        // The node goes to the currently selected subscription tab; if there is no
                        // tab, an error asks the user to add one.
                        SubscriptionPanel sub = subscriptions.getSelectedSubscriptionPanel();
                        if (sub == null) {
                            error(getString("OPCQuickClient.AddASubscription"));
                        } else {
                            sub.addNode(((Node)treeNode).getNodeId());
                            target.add(sub);
                        }
                        
                        target.add(feedback);
                    }
                }, new LenientResourceModel("OPCQuickClient.Actions.Subscribe"), new LenientResourceModel("OPCQuickClient.Actions.Subscribe.Tooltip"));
                
                actions.addAction(new ActionResponder() {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        ServerNodeId id = ((Node)treeNode).getNodeId();
                        GatewayContext context = ((IgnitionWebApp)Application.get()).getContext();
                        
                        try {
                            // Reads the single node at once. If the manager returns a null value,
                            // the message shows "--" for value, quality and time.
                            List<QualifiedValue> results = context.getOpcManager().read(Collections.singletonList(id));
                            QualifiedValue value = results.get(0);
                            
                            String v = value == null ? "--" : TypeUtilities.toString(value.getValue());
                            String q = value == null ? "--" : value.getQuality().toString();
                            // Short date with long time, in the viewer's locale.
                            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, getLocale());
                            String t = value == null ? "--" : df.format(value.getTimestamp());

                            // The node id is XML-quoted, so characters such as < in the id don't
                            // break the rendered message.
                            info(BundleUtil.get().getString(getLocale(), "OPCQuickClient.ReadInfo", new Object[] {
                                XMLUtil.quoteCharacters(id.toString()), v, q, t}));
                        } catch (Exception ex) {
                            IgnitionSession.get().error(ex);
                        }
                        
                        target.add(feedback);
                    }
                }, new LenientResourceModel("OPCQuickClient.Actions.Read"), new LenientResourceModel("OPCQuickClient.Actions.Read.Tooltip"));
                
                actions.addAction(new ActionResponder() {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        // Stores the node on the panel first, because the shared popup holds no
                        // node of its own and its submit reads getSelectedNode().
                        ServerNodeId id = ((Node)treeNode).getNodeId();
                        setSelectedNode(id);
                        writePopup.show(target);
                    }
                }, new LenientResourceModel("OPCQuickClient.Actions.Write"), new LenientResourceModel("OPCQuickClient.Actions.Write.Tooltip"));

                return actions;
            }
            else if (((Node)treeNode).getType() == BrowseElementType.SERVER) {
                Actions actions = new Actions(id);
                
                // Refresh drops and reloads the server's children, then notifies the tree model of
                // the structure change so the table redraws that subtree before re-rendering.
                actions.addAction(new ActionResponder() {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        ((Node) treeNode).refresh();
                        ((DefaultTreeModel)tree.getModelObject()).nodeStructureChanged(treeNode);                        
                        target.add(tree);
                        target.add(feedback);
                    }
                }, new LenientResourceModel("OPCQuickClient.Actions.Refresh"), new LenientResourceModel("OPCQuickClient.Actions.Refresh.Tooltip"));
                return actions;
            }
            
            // Other element types still need a component for the cell id, so an empty label fills
            // it.
            return new Label(id, "");
        }
    }
    
    /**
     * Fragment from the panel markup holding a repeating list of links; each addAction call
     * appends one link with its text and tooltip.
     */
    private class Actions extends Fragment {
        RepeatingView view;
        
        public Actions(String id) {
            super(id, "actionlink", OpcQuickClientPanel.this);
            add(view = new RepeatingView("actions"));
        }
        
        public void addAction(final ActionResponder action, IModel text, IModel tooltip) {
            // Each action gets a fresh child id from the repeater, and the AjaxLink only forwards
            // the click to the ActionResponder.
            WebMarkupContainer cnt = new WebMarkupContainer(view.newChildId());
            @SuppressWarnings("serial")
            AjaxLink link = new AjaxLink("link") {
                @Override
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
    
    /**
     * Write form shown in the modal. Its fields are bound to a WriteCommand, and the type
     * drop-down is enabled only while auto-detect is unchecked.
     */
    @SuppressWarnings("serial")
    private class WritePopup extends Fragment {

        CheckBox autoDetect;
        DropDownChoice<Class<?>> typeChoice;
        
        WritePopup(String id) {
            super(id, "writeFragment", OpcQuickClientPanel.this);
            Form<WriteCommand> form = new Form<WriteCommand>("form", new CompoundPropertyModel<WriteCommand>(new WriteCommand()));
            form.setOutputMarkupId(true);
            add(form);
            
            TextField<String> writeValue = new TextField<String>("writeValue");
            form.add(writeValue);
            
            autoDetect = new CheckBox("typeAutoDetect");
            autoDetect.setOutputMarkupId(true);
            autoDetect.setMarkupId("typeAutoDetect");
            form.add(autoDetect);
            // Clicking the checkbox posts its value by Ajax and re-renders the drop-down, so the
            // drop-down's enabled state follows the box at once.
            autoDetect.add(new AjaxFormComponentUpdatingBehavior("onclick") {
                @Override
                protected void onUpdate(AjaxRequestTarget target) {
                    target.add(typeChoice);
                }
            });
            
            typeChoice = new DropDownChoice<Class<?>>("writeType", WRITE_CLASSES) {
                @Override
                public boolean isEnabled() {
                    // Uses the checkbox's current input value rather than its model, coerced from
                    // text to Boolean, so the state reflects the latest Ajax post.
                    return !(Boolean) TypeUtilities.coerce(autoDetect.getValue(), Boolean.class);
                }
            };
            typeChoice.setChoiceRenderer(new IChoiceRenderer<Class<?>>() {
                @Override
                public Object getDisplayValue(Class<?> object) {
                    return object.getSimpleName();
                }

                @Override
                public String getIdValue(Class<?> object, int index) {
                    // The simple name serves as both label and option id, so java.util.Date is
                    // shown and submitted as Date; the names are distinct within WRITE_CLASSES.
                    return object.getSimpleName();
                }
            });
            typeChoice.setOutputMarkupId(true);
            form.add(typeChoice);
            
            form.add(new AjaxButton("ajaxSubmit", form) {
                @Override
                protected void onSubmit(AjaxRequestTarget target, Form form) {
                    WriteCommand cmd = (WriteCommand) form.getModelObject();
                    
                    try {
                        // The elapsed milliseconds cover the whole write, including any
                        // auto-detect read, and are reported in the success message.
                        long start = System.currentTimeMillis();
                        write(getSelectedNode(), cmd);
                        OpcQuickClientPanel.this.info(BundleUtil.get().getString(getLocale(), "OPCQuickClient.WritePopup.Success", new Object[] {cmd.getWriteValue(), getSelectedNode(), System.currentTimeMillis() - start}));
                    } catch (Exception ex) {
                        IgnitionSession.get().error(ex);
                    }
                    
                    // The value is cleared whatever the outcome, so the reused form opens empty
                    // next time; the auto-detect and type choices persist.
                    cmd.setWriteValue("");  
                    writePopup.close(target);
                    target.add(feedback);
                }
            });
        }
        
        /**
         * Converts the entered text, then writes it to one node. Each failure becomes an
         * ErrorMessageException keyed to the step that failed, and onSubmit reports it.
         */
        @SuppressWarnings("unchecked")
        private void write(ServerNodeId id, WriteCommand cmd) throws Exception {
            
            List<ServerNodeId> idArr = Arrays.asList(new ServerNodeId[] { id });
            
            Object writeVal;
            GatewayContext context = ((IgnitionWebApp)Application.get()).getContext();
            
            // Auto-detect reads the node's current value and coerces the text to that value's
            // runtime class, so a current Integer 5 turns "12" into Integer 12. A bad quality or a
            // null value stops the write, since no type can be taken from it.
            if (cmd.isTypeAutoDetect()) {
                List<QualifiedValue> results;
                
                try {
                    results = context.getOpcManager().read(idArr);
                } catch (Exception ex) {
                    throw new ErrorMessageException("OPCQuickClient.WritePopup.AutoDetectFail", ex);
                }
                
                QualifiedValue value = results.get(0);
                
                if (!value.getQuality().isGood()) {
                    throw new ErrorMessageException("OPCQuickClient.WritePopup.AutoDetectFail");
                }
                
                if (value.getValue() == null) {
                    throw new ErrorMessageException("OPCQuickClient.WritePopup.AutoDetectNull");
                }
                
                try {
                    // Only ClassCastException is turned into the coerce message here; other
                    // exceptions reach onSubmit unchanged.
                    writeVal = TypeUtilities.coerce(cmd.getWriteValue(), value.getValue().getClass());
                } catch (ClassCastException ex) {
                    throw new ErrorMessageException("OPCQuickClient.WritePopup.CoerceFailed", ex);
                }
            } else {
                try {
                    // Without auto-detect, the text is coerced to the class picked in the
                    // drop-down.
                    writeVal = TypeUtilities.coerce(cmd.getWriteValue(), cmd.getWriteType());
                } catch (ClassCastException ex) {
                    throw new ErrorMessageException("OPCQuickClient.WritePopup.CoerceFailed", ex);
                }
            }
            
            List<OPCWriteRequest> writeList = new ArrayList<OPCWriteRequest>(1);
            writeList.add(new BasicWriteRequest(id, writeVal));
            List<QualityCode> results = context.getOpcManager().write(writeList);
            // Exactly one status is expected for the one request; a null result or any other count
            // is reported along with the count.
            if (results == null || results.size() != 1) {
                throw new ErrorMessageException("OPCQuickClient.WritePopup.InvalidSize", results == null ? "null" : results.size());
            } else {
                QualityCode writeStatus = results.get(0);
                // A bad write quality is treated as an error even though the call itself returned
                // normally.
                if (!writeStatus.isGood()) {
                    throw new ErrorMessageException("OPCQuickClient.WritePopup.WriteStatusBad", writeStatus.toString());
                }
            }
        }
    }
}
