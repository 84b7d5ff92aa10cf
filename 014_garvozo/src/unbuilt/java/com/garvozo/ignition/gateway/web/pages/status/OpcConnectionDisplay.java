/*
 * Shows the state of one OPC connection, which is looked up by server name on each model load, and
 * lets the user expand its fault. The state label maps CONNECTED to good, CONNECTING to pending
 * and anything else to bad. A problem message label starts visible and an exception trace starts
 * hidden. The show-details link, visible only while the connection is FAULTED, swaps the two and
 * switches its own text between the show and hide resources, repainting all three components
 * through Ajax.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.opc.OpcConnection;
import com.garvozo.ignition.gateway.web.components.ExceptionDisplay;
import com.garvozo.ignition.gateway.web.components.StatusLabel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

public class OpcConnectionDisplay extends Panel {

    ExceptionDisplay details;
    Label message;
    Label linkText;

    public OpcConnectionDisplay(final String id, final String serverName) {
        super(id);

        CompoundPropertyModel<OpcConnection> model = new CompoundPropertyModel<OpcConnection>(new LoadableDetachableModel<OpcConnection>() {
            @Override
            protected OpcConnection load() {
                OpcConnection server = IgnitionGateway.get().getOpcManager().getConnection(serverName);
                return server;
            }
        });
        setDefaultModel(model);

        add(new StatusLabel<OpcConnection.State>("state") {
            @Override
            protected Status getStatus(OpcConnection.State state) {
                switch(state)
                {
                    case CONNECTED:
                        return GOOD;
                    case CONNECTING:
                        return PENDING;
                    default:
                        return BAD;
                }
            }
        });

        // Bound by id to the connection's problem.message property through the compound model; the
        // placeholder tag lets Ajax show it again after it has been hidden.
        message = new Label("problem.message");
        message.setOutputMarkupId(true);
        message.setOutputMarkupPlaceholderTag(true);
        add(message);
        
        details = new ExceptionDisplay("trace", new AbstractReadOnlyModel<Throwable>()
        {
            @Override
            public Throwable getObject()
            {
                // Read on each access, so the trace reflects the fault of the connection as
                // currently loaded.
                return getModelObjectAsOpcServer().getFault();
            }
        });
        details.setVisible(false);
        details.setOutputMarkupId(true);
        details.setOutputMarkupPlaceholderTag(true);
        add(details);

        AjaxLink showHideDetails = new AjaxLink("showdetails")
        {
            public void onClick(AjaxRequestTarget target)
            {
                // Toggling both keeps them in opposite states: starting with the message shown and
                // the trace hidden, one click shows the trace and hides the message.
                message.setVisible(!message.isVisible());
                details.setVisible(!details.isVisible());
                // The text key is chosen after the toggle, so a trace that is now visible offers
                // the hide text.
                linkText.setDefaultModel(Model.of(getString(details.isVisible() ? "ErrorMessage.HideDetailsLink" : "ErrorMessage.ShowDetailsLink")));
                // Each of the three components has its output markup id set, which target.add
                // needs to repaint it.
                target.add(message);
                target.add(details);
                target.add(linkText);
            }
            
            @Override
            public boolean isVisible() {
                OpcConnection s = (OpcConnection) OpcConnectionDisplay.this.getModelObjectAsOpcServer();
                return s.getState() == OpcConnection.State.FAULTED;
            }
        };

        // linkText is assigned after the link is created but before any click can run, and onClick
        // reads it through the field.
        linkText = new Label("showdetails-text", new LenientResourceModel("ErrorMessage.ShowDetailsLink"));
        linkText.setOutputMarkupId(true);
        showHideDetails.add(linkText);
        add(showHideDetails);
    }

    protected OpcConnection getModelObjectAsOpcServer() {
        return (OpcConnection)getDefaultModelObject();
    }
}
