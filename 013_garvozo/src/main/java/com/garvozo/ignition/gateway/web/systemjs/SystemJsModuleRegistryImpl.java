/*
 * Keeps a registry of named SystemJS modules, keyed by module name in a concurrent map. The
 * constructor preloads the library and application bundles served under /res/sys/js. getModules
 * returns a list of the current values.
 */
package com.garvozo.ignition.gateway.web.systemjs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemJsModuleRegistryImpl implements SystemJsModuleRegistry {

    /**
     * Keyed by module name, so adding a second module with an existing name replaces the earlier
     * entry.
     */
    private final Map<String, SystemJsModule> modules = new ConcurrentHashMap<>();

    public SystemJsModuleRegistryImpl() {
        add("react", "/res/sys/js/react.js");
        add("react-dom", "/res/sys/js/react-dom.js");
        add("@remix-run/router", "/res/sys/js/remix-router.js");
        add("react-router", "/res/sys/js/react-router.js");
        add("react-router-dom", "/res/sys/js/react-router-dom.js");
        add("react-hook-form", "/res/sys/js/react-hook-form.js");
        add("@hookform/resolvers", "/res/sys/js/hook-form-resolvers.js");
        add("@hookform/resolvers/yup", "/res/sys/js/hook-form-yup-resolvers.js");
        add("react-redux", "/res/sys/js/react-redux.js");
        add("@reduxjs/toolkit", "/res/sys/js/redux-toolkit.js");
        add("numeral", "/res/sys/js/numeral.js");
        add("luxon", "/res/sys/js/luxon.amd.min.js");
        add("dompurify", "/res/sys/js/dompurify.js");
        add("@garvozo/ignition-lib", "/res/sys/js/IgnitionLib.js");
        add("@garvozo/ignition-web-ui", "/res/sys/js/IgnitionWebUi.js");
        add("@garvozo/ignition-gateway-lib", "/res/sys/js/IgnitionGatewayLib.js");
        add("@garvozo/ignition-icons", "/res/sys/js/ignition-icons.umd.js");
        add("@garvozo/ignition-gateway-app", "/res/sys/js/gateway/ia-gateway.js");
        add("@garvozo/ignition-alarm-ack-app", "/res/sys/js/alarm-ack/alarm-ack.js");
    }


    @Override
    public void add(SystemJsModule module) {
        modules.put(module.name(), module);
    }


    public List<SystemJsModule> getModules() {
        // Produces an unmodifiable list of the values at call time. ConcurrentHashMap defines no
        // iteration order, so the list is not in registration order.
        return modules.values().stream().toList();
    }

}
