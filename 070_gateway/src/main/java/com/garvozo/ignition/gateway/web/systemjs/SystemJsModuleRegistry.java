package com.garvozo.ignition.gateway.web.systemjs;

/**
 * A system for adding SystemJS module definition into webpages in the Gateway.
 */
public interface SystemJsModuleRegistry {

    /**
     * A one-off simple method for registering module without needing to construct a new record.
     *
     * @param moduleName part 1, the name used as the module ID.
     * @param url part 2, the link to the module to be loaded.
     */
    default SystemJsModule add(String moduleName, String url) {
        // Builds the record, registers it through the single-argument add, and returns the same
        // instance so callers can keep a reference to what was registered.
        SystemJsModule module = new SystemJsModule(moduleName, url);
        add(module);
        return module;
    }

    /**
     * Register a module for you provide for use by scripts in the webpages.
     *
     * @param module a record instance containing both information that we need for the module to be usable.
     */
    void add(SystemJsModule module);

}
