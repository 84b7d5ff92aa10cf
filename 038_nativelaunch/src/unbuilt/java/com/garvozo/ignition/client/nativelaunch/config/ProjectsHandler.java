package com.garvozo.ignition.client.nativelaunch.config;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The handler for the <code>projects.xml</code> data.  This class sequentially steps through
 * the xml data as it is parsed by the sax2 XML parser.
 */
public class ProjectsHandler extends DefaultHandler {

    private ProjectsConfigBean allProjects = new ProjectsConfigBean();
    private String currentField; //the character data of the current element, trimmed at its close tag
    private StringBuilder builder; //holds character data if we need to accept multiple characters before converting it to a string
    private boolean useStringBuilder = false; //flag determining if we should use the string builder

    //the override config settings on this client, and the current config bean we are reading
    private ClientOverrideBean configOverride;
    /**
     * Reused across tags: every field tag between an opening and closing designer or client tag
     * writes into whichever bean was opened last, so a field tag before either one would hit a
     * null bean.
     */
    private ClientConfigBean currentConfig;


    /**
     * Instantiates a new bean and populates it as it reads the file.
     * 
     * @param configOverride settings to override the default configuration.
     */
    public ProjectsHandler(final ClientOverrideBean configOverride) {
        this.configOverride = configOverride;
    }

    /** Gets the populated config bean. */
    public ProjectsConfigBean getPopulatedConfig() {
        return allProjects;
    }

    /** Called whenever the xml parser handler detects a chunk of character data.  The trimmed
     *  text is appended to the string builder if it is active, otherwise the raw text is appended to the current field. */
    public void characters(char[] ch, int start, int end) {
        // SAX may split one text node into several calls, so title and descr pieces are collected
        // in the builder; other fields are collected in currentField.
        if (useStringBuilder) {
            // The third argument is a length, not an end index. Each chunk is trimmed separately,
            // so whitespace at a split point is lost, e.g. "Main " + "Plant" becomes "MainPlant".
            builder.append(new String(ch, start, end).trim());
        } else {
            currentField = currentField + new String(ch, start, end);
        }
    }

    /**
     * Called whenever an opening <tag> appears in the xml file.  This begins the
     * process of tracking tag contents, and sets the handler up to start tracking
     * a tag's contents.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Any new element ends builder collection, so only text directly inside title or descr is
        // gathered.
        useStringBuilder = false;
        currentField = "";
        if ("designer".equals(qName)) {
            //set up the config for the designer, and apply any overrides
            currentConfig = new ClientConfigBean();
            // Overrides go in before any child tag is read, and the null checks in endElement then
            // keep the file from replacing them.
            doOverrides(currentConfig, configOverride);
        } else if ("client".equals(qName)) {
            //set up the config for a client project, and apply any overrides
            currentConfig = new ClientConfigBean();
            currentConfig.setProjectName(attributes.getValue("name"));
            doOverrides(currentConfig, configOverride);
        } else if ("title".equals(qName) || "descr".equals(qName)) {
    		builder = new StringBuilder();
    		useStringBuilder = true;
        }
    }
    
    /**
     * Called whenever we reach a </tag> indicating the end of a tag element's data.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        currentField = currentField.trim();
        
        if ("client".equals(qName)) {
        	 allProjects.getClientConfigs().add(currentConfig);
        	 
        } else if ("designer".equals(qName)) {
            allProjects.setDesignerConfig(currentConfig);
            
        } else if ("main-class".equals(qName) && currentConfig.getMainClass() == null) {
            currentConfig.setMainClass(currentField);
            
        } else if ("title".equals(qName)) {
            // Relies on startElement having made a fresh builder for this tag; an empty tag gives
            // "".
            currentConfig.setTitle(builder.toString());
            
        } else if ("descr".equals(qName)) {
            currentConfig.setDescr(builder.toString());
            
        } else if ("default-launchmode".equals(qName)) {
            currentConfig.setDefaultLaunchMode(currentField);
            
        } else if ("windowed-mode".equals(qName)) {
        	// An empty tag keeps the bean's current value; any text other than "true" in any
        	// letter case gives false.
        	if (currentField.length() > 0) 
                currentConfig.setWindowModeAvailable(Boolean.valueOf(currentField));
        	
        } else if ("fullscreen-mode".equals(qName)) {
        	if (currentField.length() > 0)
        		currentConfig.setFullscreenModeAvailable(Boolean.valueOf(currentField));
        	
        } else if ("init-heap".equals(qName) && currentConfig.getInitialHeapSize() == null) {
            currentConfig.setInitialHeapSize(currentField);
            
        } else if ("max-heap".equals(qName) && currentConfig.getMaxHeapSize() == null) {
            currentConfig.setMaxHeapSize(currentField);
            
        } else if ("jvm-args".equals(qName) && currentConfig.getJvmArgs() == null) {
            currentConfig.setJvmArgs(currentField);
            
        } else if ("screen".equals(qName)) {
            currentConfig.setScreen(currentField);
            
        } else if ("imagepath".equals(qName)) {
        	//a '0' value for imagepath leaves the image path unset
        	if (!"0".equals(currentField))
        		currentConfig.setImagepath(currentField);
        	
        } else if ("scope".equals(qName)) {
            currentConfig.setScope(currentField);
            
        } else if ("launch-ts".equals(qName)) {
            currentConfig.setLaunchTimestamp(currentField);
            
        } else if ("allowed-jres".equals(qName)) {
            currentConfig.setAllowedJREs(currentField);
            
        } else if ("sun.java2d.d3d".equals(qName) && currentConfig.getSunJava2D_D3D() == null) {
        	currentConfig.setSunJava2D_D3D(currentField);
        	
        } else if ("sun.java2d.noddraw".equals(qName) && currentConfig.getSunJava2D_NodDraw() == null) {
        	currentConfig.setSunJava2D_NodDraw(currentField);
        	
        } else if ("hidden".equals(qName)) {
        	if (currentField.length() > 0)
        		currentConfig.setHidden(Boolean.valueOf(currentField));
        }
        
        //every close tag makes us quit out of the string builder
        useStringBuilder = false;
    }
    
    /**
     * Applies any config overrides to a bean; these values take priority over the ones read from the file.
     * 
     * Overridable fields are:
     *     - mainClass
     *     - initialHeapSize
     *     - maxHeapSize
     *     - jvmArgs
     *     - sunJava2D_D3D
     *     - sunJava2D_NodDraw
     * 
     *  @param newBean the config bean being set up
     *  @param overrideBean the local override settings
     */
    private void doOverrides(final ClientConfigBean newBean, final ClientOverrideBean overrideBean) {
    	
    	// Empty override strings count as unset, so a blank local setting never masks the file
    	// value.
    	if (overrideBean.getMainClass() != null && overrideBean.getMainClass().length() > 0)
    		newBean.setMainClass(overrideBean.getMainClass());
    	
    	if (overrideBean.getInitialHeapSize() != null && overrideBean.getInitialHeapSize().length() > 0)
    		newBean.setInitialHeapSize(overrideBean.getInitialHeapSize());
    	
    	if (overrideBean.getMaxHeapSize() != null && overrideBean.getMaxHeapSize().length() > 0)
    		newBean.setMaxHeapSize(overrideBean.getMaxHeapSize());
    	
    	if (overrideBean.getJvmArgs() != null && overrideBean.getJvmArgs().length() > 0)
    		newBean.setJvmArgs(overrideBean.getJvmArgs());
    	
    	if (overrideBean.getSunJava2D_D3D() != null && overrideBean.getSunJava2D_D3D().length() > 0)
    		newBean.setSunJava2D_D3D(overrideBean.getSunJava2D_D3D());
    	
    	if (overrideBean.getSunJava2D_NodDraw() != null && overrideBean.getSunJava2D_NodDraw().length() > 0)
    		newBean.setSunJava2D_NodDraw(overrideBean.getSunJava2D_NodDraw());
    }
}
