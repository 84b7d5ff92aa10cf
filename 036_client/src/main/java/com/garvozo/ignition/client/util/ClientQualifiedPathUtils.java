/*
 * Turns a historical path string into a qualified path, using the client's default tag provider
 * and datasource.
 */
package com.garvozo.ignition.client.util;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.tags.model.TagProviderProps;

import org.apache.commons.lang3.StringUtils;

public class ClientQualifiedPathUtils {

    /**
     * A blank string gives null. The provider properties are fetched before the prefix check, so
     * the default provider name is used for the lookup even when it is blank.
     */
    public static QualifiedPath toPathFromHistoricalString(ClientContext cc, String histPath) {
        if (StringUtils.isBlank(histPath)) {
            return null;
        }

        QualifiedPath ret = null;

        String defaultTP = cc.getDefaultTagProviderName();
        TagProviderProps providerProps = cc.getTagManager().getProviderProperties(defaultTP);

        // For a path starting with [~], the three prefix characters are dropped and the default
        // provider is used, but only if that provider supports history. For example,
        // "[~]Line/Speed" becomes prov=default provider, tag="Line/Speed". Any other case falls
        // through to the shared converter below.
        if (histPath.startsWith("[~]") && !StringUtils.isBlank(defaultTP)) {
            if (providerProps.supportsHistory()) {
                return new QualifiedPath()
                        .extend("prov", defaultTP)
                        .extend("tag", histPath.startsWith("[") ? histPath.substring(3) : histPath);
            }
        }

        ret = QualifiedPathUtils.toPathFromHistoricalString(
                histPath, cc.getDefaultDatasourceName(), null, cc.getDefaultTagProviderName());

        return ret;
    }

    public static String toStringFromHistoricalPath(QualifiedPath path) {
        return QualifiedPathUtils.toStringFromHistoricalPath(path);
    }

}
