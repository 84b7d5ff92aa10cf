/*
 * Declares the remote calls, under the "localization" package ID, for saving translation diffs,
 * loading the full translation package, reading and saving translation settings, and updating
 * keyboard layouts. Its JSON setup is written once in customizeGson and applied both to a
 * standalone GSON instance and to the RPC serializer, so both turn the same types into the same
 * JSON.
 */
package com.garvozo.ignition.common.i18n;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.i18n.keyboard.Key;
import com.garvozo.ignition.common.i18n.keyboard.KeyVariant;
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayoutDiff;
import com.garvozo.ignition.common.i18n.keyboard.StandardKey;
import com.garvozo.ignition.common.i18n.translation.BasicTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationBundle;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.i18n.translation.TranslationSettings;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.util.Locale;

@RpcInterface(packageId = "localization")
public interface LocalizationRpc {

    void storeDiff(TranslationPackageDiff diff) throws PushException;

    TranslationPackage loadFullPackage();

    void saveTranslationSettings(TranslationSettings settings);

    TranslationSettings getTranslationSettings();

    void updateKeyboardLayouts(KeyboardLayoutDiff diff) throws Exception;

    static GsonBuilder customizeGson(GsonBuilder builder) {
        // Registers custom adapters for keyboard keys, translation packages, diffs, bundles and
        // Locale. It turns off HTML escaping so characters like < and > stay literal, and writes
        // maps with complex keys as key-value arrays rather than through toString.
        return builder
            .registerTypeAdapter(Key.class, new Key.Serializer())
            .registerTypeAdapter(KeyVariant.class, new KeyVariant.Serializer())
            .registerTypeAdapter(StandardKey.class, new StandardKey.Serializer())
            .registerTypeAdapter(BasicTranslationPackage.class, new BasicTranslationPackage.JsonAdapter())
            .registerTypeAdapter(TranslationPackageDiff.class, new TranslationPackageDiff.JsonAdapter())
            .registerTypeAdapter(TranslationBundle.class, new TranslationBundle.JsonAdapter())
            .registerTypeAdapter(Locale.class, new JsonUtilities.LocaleAdapter())
            .disableHtmlEscaping()
            .enableComplexMapKeySerialization();
    }

    Gson GSON = customizeGson(
        new GsonBuilder()
    ).create();

    /**
     * The serializer runs its own builder through customizeGson, so its settings match GSON.
     */
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
        .customizeGson(LocalizationRpc::customizeGson)
        .build();
}
