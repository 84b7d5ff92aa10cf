/*
 * Renders a cluster status strip that is shown only while the redundancy manager reports a role
 * other than Independent. Both labels use detachable models, so each render reads the redundancy
 * manager again and picks up role changes. The first label chooses a localized message by whether
 * this node is master. The second label is visible only on non-master nodes and fills a localized
 * link with the first master HTTP address.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.web.IgnitionSession;

import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;

public class ClusterNotificationStrip extends Panel
{

    public ClusterNotificationStrip(String id)
    {
        super(id);

        add(new Label("label", new LoadableDetachableModel<String>()
        {
            @Override
            protected String load()
            {
                RedundancyManager cluster = IgnitionGateway.get().getRedundancyManager();
                // The bundle key is ClusterNotificationStrip.MASTER on a master node and
                // ClusterNotificationStrip.MEMBER on any other node.
                return BundleUtil.get().getString(getLocale(),
                        "ClusterNotificationStrip." + (cluster.isMaster() ? "MASTER" : "MEMBER"));
            }
        }));

        Label link = new Label("link", new LoadableDetachableModel<String>()
            {
                @Override
                protected String load()
                {
                    RedundancyManager cluster = IgnitionGateway.get().getRedundancyManager();

                    HttpURL url = null;
                    try
                    {
                        List<HttpURL> list = (cluster.getAllHttpAddresses()).getMasterAddresses();

                        // Only the first master address is used, and a null or empty list leaves
                        // url null.
                        url = list != null && list.size() > 0 ? list.get(0) : null;
                    }
                    catch (IllegalStateException ex)
                    {
                        // An IllegalStateException becomes a session error message, and the link
                        // falls back to "#".
                        IgnitionSession.get().error(ex);
                    }

                    return BundleUtil.get().getString(
                            getLocale(),
                            "ClusterNotificationStrip.Link",
                            new Object[] { url == null ? "#" : url });
                }
            })
        {
            @Override
            public boolean isVisible()
            {
                return !IgnitionGateway.get().getRedundancyManager().isMaster();
            }
        };
        // With escaping off, the localized string, including the substituted URL, is emitted as
        // raw markup.
        link.setEscapeModelStrings(false);
        add(link);

        // Only the children render, so the panel's own tag is left out of the output.
        setRenderBodyOnly(true);
    }

    @Override
    public boolean isVisible()
    {
        return IgnitionGateway.get().getRedundancyManager().getCurrentState().getRole() != NodeRole.Independent;
    }
}
