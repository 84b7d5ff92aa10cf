package com.garvozo.ignition.gateway.conversion;

import com.garvozo.conversion.exchange.ImportItem;
import com.garvozo.ignition.gateway.conversion.annotated.AnnotatedImportItem;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.wicket.util.io.IClusterable;

/**
 * Marks a module as being able to handle a legacy conversion file. Modules can declare that they
 * implement this hook and respond appropriately to legacy config file conversions.
 */
public interface IConversionHandlingModule extends GatewayModuleHook {

    /**
     * Create the {@link IConversionHandler} capable of handling this module's conversion format.
     *
     * @return an {@link IConversionHandler} capable of handling the module's target format
     */
    IConversionHandler createConversionHandler();

    /**
     * Get the key of the name of the product that this conversion format relates to. This is not necessarily the
     * same as the name of the module.
     *
     * @return the product name key
     */
    String getLegacyProductNameKey();

    /**
     * Get the key of the instructions shown to a user who needs to upgrade in order to unpack this conversion set.
     *
     * @return the upgrade instructions key
     */
    String getUpgradeInstructionsKey();

    /**
     * Handler created by a conversion-handling module. It extends IClusterable, so an instance can
     * be held in a Wicket page and must stay serializable.
     */
    interface IConversionHandler extends IClusterable {
        /**
         * Reads a legacy file into an ImportItem, writing progress to the logger. Failures surface
         * as IOException or ConversionException.
         */
        ImportItem consumeFile(File file, PrintWriter logger) throws IOException, ConversionException;

        /**
         * Applies an annotated item to the gateway, writing progress to the logger.
         */
        void handleUpgrade(GatewayContext context, AnnotatedImportItem item, PrintWriter logger) throws ConversionException;
    }
}
