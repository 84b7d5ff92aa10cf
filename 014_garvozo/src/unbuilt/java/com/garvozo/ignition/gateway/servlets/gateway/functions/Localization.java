/*
 * Lets remote callers read and update the gateway's translations, regional settings and
 * translation settings by forwarding each call to the gateway-wide localization manager. The write
 * methods carry the translation ClientProtected id and the read methods carry none. The manager is
 * reached through `IgnitionGateway.get()` and receives no project argument, so results are the
 * same for every project. Translation changes arrive as diffs, while translation settings are
 * replaced whole.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.i18n.RegionalSettings;
import com.garvozo.ignition.common.i18n.RegionalSettingsDiff;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.i18n.translation.TranslationSettings;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.Collection;

import javax.servlet.http.HttpSession;

public class Localization extends AbstractGatewayFunction {

    @GatewayFunction
    @ClientProtected(id = "translation")
    public void storeDiff(GatewayContext context, HttpSession userSession, String projectUUID, TranslationPackageDiff diff) {
        // `applyDiff` is also used by `storeRegionalSettingsDiff`. Java overload resolution picks
        // the variant from the declared diff type, here TranslationPackageDiff.
        IgnitionGateway.get().getLocalizationManager().applyDiff(diff);
    }

    @GatewayFunction
    public TranslationPackage loadFullPackage(GatewayContext context, HttpSession userSession, String projectUUID) {
        // Returns the whole translation package, not a diff.
        return IgnitionGateway.get().getLocalizationManager().loadFullPackage();
    }

    @GatewayFunction
    @ClientProtected(id = "translation")
    public void storeRegionalSettingsDiff(GatewayContext context, HttpSession userSession, String projectUUID, RegionalSettingsDiff diff) {
        // The same `applyDiff` name resolves to the RegionalSettingsDiff overload.
        IgnitionGateway.get().getLocalizationManager().applyDiff(diff);
    }

    @GatewayFunction
    public Collection<RegionalSettings> loadRegionalSettings(GatewayContext context, HttpSession userSession, String projectUUID) {
        // Returns every regional settings entry the manager holds, for all locales together.
        return IgnitionGateway.get().getLocalizationManager().getRegionalSettings();
    }

    @GatewayFunction
    @ClientProtected(id = "translation")
    public void saveTranslationSettings(GatewayContext context, HttpSession userSession, String projectUUID, TranslationSettings translationSettings) {
        // Replaces the translation settings as a whole rather than merging a diff.
        IgnitionGateway.get().getLocalizationManager().saveTranslationSettings(translationSettings);
    }

    @GatewayFunction
    public TranslationSettings getTranslationSettings(GatewayContext context, HttpSession userSession, String projectUUID) {
        return IgnitionGateway.get().getLocalizationManager().getTranslationSettings();
    }

}
