/*
 * Exposes the gateway's localization manager to remote callers. Each request for a translation
 * package, translation settings or keyboard layouts is forwarded to the manager given to the
 * constructor. storeDiff is the only method marked with the translation client permission, and
 * keyboard layout changes are tagged with the user name stored in the calling session.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.i18n.LocalizationRpc;
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayoutDiff;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.i18n.translation.TranslationSettings;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.gateway.i18n.LocalizationManagerImpl;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;

public class LocalizationRpcImpl implements LocalizationRpc {

    /**
     * The single manager that every method reads from or writes to.
     */
    private final LocalizationManagerImpl localizationManager;

    public LocalizationRpcImpl(LocalizationManagerImpl localizationManager) {
        this.localizationManager = localizationManager;
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "translation")
    @Override
    public void storeDiff(TranslationPackageDiff diff) throws PushException {
        // Push failures from the manager reach the caller as PushException.
        localizationManager.applyDiff(diff);
    }

    @Override
    public TranslationPackage loadFullPackage() {
        return localizationManager.loadFullPackage();
    }

    @Override
    public void saveTranslationSettings(TranslationSettings settings) {
        localizationManager.saveTranslationSettings(settings);
    }

    @Override
    public TranslationSettings getTranslationSettings() {
        return localizationManager.getTranslationSettings();
    }

    @Override
    public void updateKeyboardLayouts(KeyboardLayoutDiff diff) throws Exception {
        // The userName session attribute is cast to String: a non-string value throws
        // ClassCastException, and a missing one is passed as null.
        localizationManager.applyKeyboardDiff(diff, (String) RpcDelegate.session().getAttribute("userName"));
    }

}
