package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.opc.BrowseElement;

import java.util.List;

/**
 * Interface describing the public API for a tag manager, adding
 * system-level tag management functionality such as OPC browsing,
 * provider information and scan class management to {@link TagManagerBase}.
 */
public interface TagManager extends TagManagerBase{


    /**
     * Browse the list of available OPC servers
     *
     * @param hosts a comma-separated list of hostnames to browse. An empty string ("") indicates
     * browsing the localhost.
     * @param selectedBrowseElement the element to browse beneath
     * @return list of available OPC servers
     * @throws Exception
     */
    List<BrowseElement> browseOPC(String hosts, BrowseElement selectedBrowseElement) throws Exception;

    /**
     * Fetch the information object for all installed providers.
     * @return list of tag provider information objects
     */
    List<TagProviderMeta> getProviderInformation();


    /**
     * Get the list of driver names for a provider.
     *
     * @param name Name of provider
     * @return List of driver names
     * @throws IllegalArgumentException if the tag provider is not found
     */
    List<String> getDrivers(String name) throws IllegalArgumentException;
    
    /**
     * Get the list of scan class objects for a provider.
     * @param name of provider
     * @return List of ScanClass configuration objects
     * @throws IllegalArgumentException if the tag provider is not found
     */
    List<ScanClass> getScanClasses(String name) throws IllegalArgumentException;
    
    
    /**
     * Add the list of scan classes to the provider
     * @param name Name of the tag provider to which the scan class should be added
     * @param scanClassList List of ScanClass configuration objects that should be added to the provider
     * @throws Exception If the scan classes could not be saved
     */
    void addScanClasses(String name, List<ScanClass> scanClassList) throws Exception;
    
    /**
     * Modify an available scan class from the provider.
     * @param name Name of the tag provider in which the scan class should be modified
     * @param scanClassName the name of the scan class to be modified
     * @param scanClassPropertiesObject A modified scan class configuration object
     * @throws Exception If the scan class could not be saved
     */
    void modifyScanClass(String name, String scanClassName, ScanClass scanClassPropertiesObject) throws Exception;
    
     
    /**
     * Remove scan classes from the provider.
     * @param name Name of the tag provider from which the scan classes should be removed
     * @param scanClassNames List of scan class names that should be removed from the provider
     */
    void removeScanClasses(String name, List<String> scanClassNames);
}
