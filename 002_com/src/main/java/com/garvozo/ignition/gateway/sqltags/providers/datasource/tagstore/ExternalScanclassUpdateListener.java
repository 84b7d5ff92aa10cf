/*
 * Callback for scan class changes, which arrive as a list of ScanClassInformation records, each
 * pairing an entity id and name with a ScanClassInstance.
 */
package com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore;

import com.garvozo.ignition.gateway.sqltags.model.ScanClassInstance;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;

import java.util.List;

/**
 * UpdateListener interface for scanclass properties only.
 */
public interface ExternalScanclassUpdateListener {

    /**
     * Set only through its constructor, which takes id, then name, then info.
     */
    public class ScanClassInformation {
        private ScanClassInstance info;
        private String name;
        private EntityId id;

        public ScanClassInformation(EntityId id, String name, ScanClassInstance info) {
            this.id = id;
            this.info = info;
            this.name = name;
        }

        public EntityId getId() {
            return id;
        }

        public ScanClassInstance getInfo() {
            return info;
        }

        public String getName() {
            return name;
        }
    }

    void scanclassInformationUpdated(List<ScanClassInformation> info);
}
