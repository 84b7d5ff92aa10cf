/*
 * A Java serialization codec that overrides the hook supplying the ObjectInputStream, so its
 * streams are built with the module manager, and it picks the stream type once from the legacy GAN
 * serialization system property.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.gateway.cluster.AliasingObjectInputStream;
import com.garvozo.ignition.gateway.cluster.ModuleObjectInputStream;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.storeforward.deprecated.AliasingClassRegistry;
import com.garvozo.metro.impl.codecs.JavaSerializationCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Deserializes with a ModuleObjectInputStream when legacy GAN serialization is enabled, and with an
 * AliasingObjectInputStream otherwise.
 */
public class ModuleSerializationCodec extends JavaSerializationCodec {

    ModuleManager moduleManager;
    boolean legacyMois = false;

    public ModuleSerializationCodec(final ModuleManager mgr) {
        moduleManager = mgr;
        // The property is read only here, so changing it later affects only codecs constructed
        // afterwards.
        legacyMois = SystemProps.GAN_LEGACY_SERIALIZATION_ENABLED.getValue();
    }

    @Override
    protected ObjectInputStream createObjectInputStream(final InputStream is) throws IOException {
        if(legacyMois) {
            ModuleObjectInputStream moiStream = new ModuleObjectInputStream(is, moduleManager);
            return moiStream;
        } else {
            // The alias class registry is fetched from its singleton each time a new stream is
            // created.
            AliasingObjectInputStream acOin = new AliasingObjectInputStream(is, moduleManager, AliasingClassRegistry.getInstance().getClassRegistry());
            return acOin;
        }
    }
}
