/*
 * Builds the launch descriptor for the designer application from the gateway's system properties.
 * It hands the descriptor out only for the name "designer", in any letter case, and throws
 * ApplicationNotFoundException for any other name. A fresh descriptor is built on every request,
 * so changed system properties show up on the next lookup.
 */
package com.garvozo.ignition.gateway.launch;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.RamOption;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;

import java.util.EnumSet;
import java.util.Set;

public class DesignerLaunchHandler implements LaunchHandler {
    GatewayContext context;

    public DesignerLaunchHandler(GatewayContext context) {
        this.context = context;
    }

    private LaunchDescriptor getDescriptor() {
        SystemPropertiesRecord sysProps = context.getSystemProperties();
        LaunchDescriptor d = new LaunchDescriptor(sysProps);

        //Specific properties required for Designer.
        d.setTitle(BundleUtil.get().getString("DesignerAppName"));
        Set<LaunchFlavor> flavors = EnumSet.of(LaunchFlavor.JWS_WINDOWED);
        d.setSupportedFlavors(flavors);
        d.setScopeCode("D");
        d.setInitHeapSize("64M");

        // The designer RAM setting is read as an enum, cast through Object to RamOption, and its
        // JVM string becomes the max heap size, while the initial heap stays fixed at 64M.
        d.setMaxHeapSize(((RamOption) (Object) sysProps.getEnum(SystemPropertiesRecord.DesignerRAM)).getJVMString());

        d.setLaunchHook("com.garvozo.ignition.designer.DesignerStartupHook");
        d.setAllowSSO(sysProps.getBoolean(SystemPropertiesRecord.AllowDesignerSSO));
        d.setPlatformEdition(PlatformEdition.get().toString());

        return d;
    }

    @Override
    public LaunchDescriptor getLaunchDescriptor(String name) throws ApplicationNotFoundException {
        if("designer".equalsIgnoreCase(name))
            return getDescriptor();
        else
            throw new ApplicationNotFoundException();
    }
}
