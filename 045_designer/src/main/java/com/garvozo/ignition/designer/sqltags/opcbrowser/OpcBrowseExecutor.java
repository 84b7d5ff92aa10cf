/*
 * Fetches the children of a browse element from a tag provider's data sources. Both factory
 * methods return a provider-backed executor, and the local-gateway one fixes the provider name to
 * "_system_". The shown browse never throws: after a failure is logged or shown, it returns an
 * empty list.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Browses OPC items through a tag provider's tag data sources.
 */
public abstract class OpcBrowseExecutor {

    public static OpcBrowseExecutor newProviderExecutor(
            final DesignerContext context, final String provider) {
        return new ProviderBrowseExecutor(context, provider);
    }

    public static OpcBrowseExecutor newLocalGatewayExecutor(final DesignerContext context) {
        return new ProviderBrowseExecutor(context, "_system_");
    }

    /**
     * Returns the elements found under root.
     */
    public abstract List<BrowseElement> browse(BrowseElement root);

    protected static class ProviderBrowseExecutor extends OpcBrowseExecutor {

        private final DesignerContext context;
        private final String provider;
        private final Logger log = Logger.getLogger("Tags.OpcBrowserExecutor");

        protected ProviderBrowseExecutor(final DesignerContext context, final String provider) {
            this.context = context;
            this.provider = provider;
        }

        @Override
        public List<BrowseElement> browse(final BrowseElement root) {
            // Blocks the calling thread for up to one minute waiting for the asynchronous browse;
            // a timeout lands in the catch below like any other failure.
            try {
                final Results<BrowseElement> res =
                        context
                                .getTagManager()
                                .browseTagDataSourcesAsync(provider, root, null)
                                .get(1, TimeUnit.MINUTES);
                // A null result, or a null result list, becomes an empty list; otherwise the
                // results are copied into a new ArrayList.
                final List<BrowseElement> resList =
                        res != null && res.getResults() != null
                                ? new ArrayList<BrowseElement>(res.getResults())
                                : Collections.<BrowseElement>emptyList();
                return resList;
            } catch (final Exception ex) {
                // A GatewayException cause with error code 305 is only logged at debug level;
                // every other failure, including a timeout, is shown to the user.
                if (ex.getCause() instanceof GatewayException
                        && ((GatewayException) ex.getCause()).getErrorCode() == 305) {
                    log.debug(ex);
                } else {
                    ErrorUtil.showError(ex);
                }
            }
            return Collections.emptyList();
        }
    }
}
