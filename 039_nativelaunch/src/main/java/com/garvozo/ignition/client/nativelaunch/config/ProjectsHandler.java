/*
 * Builds a ProjectsConfigBean from the projects XML: each client element becomes a
 * ClientConfigBean appended to the list, and the designer element becomes the designer config.
 * When a client or designer element opens, the non-empty values of the ClientOverrideBean given to
 * the constructor are copied onto the new bean first. endElement fills main class, heap sizes, JVM
 * arguments and the two java2d settings only while they are still null, so an override wins over
 * the file's value. Text is gathered per element in currentField, except title and descr, which
 * use a separate builder.
 */
package com.garvozo.ignition.client.nativelaunch.config;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler for parsing out everything in the projects.xml file. It 
 * generates a populated ProjectsConfigBean, and does override logic.
 *
 */
public class ProjectsHandler extends DefaultHandler {

	private ProjectsConfigBean allProjects = new ProjectsConfigBean();
	private String currentField;
	/**
	 * Used only while useStringBuilder is true, that is between the opening and closing title or
	 * descr tag.
	 */
	private StringBuilder builder;
	private boolean useStringBuilder = false;
	private ClientOverrideBean configOverride;
	/**
	 * Replaced at each client or designer opening tag; child values go to whichever was opened
	 * last.
	 */
	private ClientConfigBean currentConfig;
	
	public ProjectsHandler(ClientOverrideBean configOverride) {
		this.configOverride = configOverride;
	}
	
	public ProjectsConfigBean getPopulatedConfig() {
		return allProjects;
	}
	
	@Override
	public void characters(char[] ch, int start, int end) {
		// For title and descr each chunk is trimmed before appending, so spaces at chunk edges are
		// dropped; other text is kept as is and trimmed once in endElement.
		if (useStringBuilder) {
			builder.append(new String(ch, start, end).trim());
		} else {
			currentField = currentField + new String(ch, start, end);
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		
		useStringBuilder = false;
		// Each element starts with empty text, so a parent's closing tag sees only text that
		// follows its last child.
		currentField = "";
		if ("designer".equals(qName)) {
			currentConfig = new ClientConfigBean();
			// Overrides are applied before any child tags are read, which lets the null checks in
			// endElement keep them.
			doOverrides(currentConfig, configOverride);
		} else if ("client".equals(qName)) {
			currentConfig = new ClientConfigBean();
			currentConfig.setProjectName(attributes.getValue("name"));
			doOverrides(currentConfig, configOverride);
		} else if ("title".equals(qName) || "descr".equals(qName)) {
    		builder = new StringBuilder();
    		useStringBuilder = true;
    	}

	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		currentField = currentField.trim();
		if ("client".equals(qName)) { // end of one client stanza 
			allProjects.getClientConfigs().add(currentConfig);
		} else if ("designer".equals(qName)) { // end of designer stanza
			allProjects.setDesignerConfig(currentConfig);
		} else if ("main-class".equals(qName) && currentConfig.getMainClass() == null) {
			currentConfig.setMainClass(currentField);
		} else if ("title".equals(qName)) {
			currentConfig.setTitle(builder.toString());
		} else if ("descr".equals(qName)) {
			currentConfig.setDescr(builder.toString());
		} else if ("default-launchmode".equals(qName)) {
			currentConfig.setDefaultLaunchMode(currentField);
		} else if ("windowed-mode".equals(qName)) {
			// Empty text is skipped so the bean keeps its current value instead of getting false
			// from Boolean.valueOf.
			if (currentField.length() > 0) {// possibly empty string
				currentConfig.setWindowModeAvailable(Boolean.valueOf(currentField));
			}
		} else if ("fullscreen-mode".equals(qName)) {
			if (currentField.length() > 0) {// possibly empty string
				currentConfig.setFullscreenModeAvailable(Boolean.valueOf(currentField));
			}
		} else if ("init-heap".equals(qName) && currentConfig.getInitialHeapSize() == null) {
			currentConfig.setInitialHeapSize(currentField);
		} else if ("max-heap".equals(qName) && currentConfig.getMaxHeapSize() == null) {
			currentConfig.setMaxHeapSize(currentField);
		} else if ("jvm-args".equals(qName) && currentConfig.getJvmArgs() == null) {
			currentConfig.setJvmArgs(currentField);
		} else if ("screen".equals(qName)) {
			currentConfig.setScreen(currentField);
		} else if ("imagepath".equals(qName)) {
			// An empty imagepath leaves any earlier value in place.
			if (!"".equals(currentField)) {
				currentConfig.setImagepath(currentField);
			}
		} else if ("scope".equals(qName)) {
			currentConfig.setScope(currentField);
		} else if ("launch-ts".equals(qName)) {
			currentConfig.setLaunchTimestamp(currentField);
		} else if ("allowed-jres".equals(qName)) {
			currentConfig.setAllowedJres(currentField);
		} else if ("sun.java2d.d3d".equals(qName) && currentConfig.getSunJava2Dd3d() == null) {
			currentConfig.setSunJava2Dd3d(currentField);
		} else if ("sun.java2d.noddraw".equals(qName) && currentConfig.getSunJava2DnodDraw() == null) {
			currentConfig.setSunJava2DnodDraw(currentField);
		} else if ("hidden".equals(qName) && currentField.length() > 0) {
			currentConfig.setHidden(Boolean.valueOf(currentField));
		}
		
		// Reset so text between this closing tag and the next opening tag starts from empty, and
		// the flag is cleared so stray text does not go into the last title or descr builder.
		currentField = ""; // clean it up!
		useStringBuilder = false; // always reset this when processing end element
	}

	/**
	 * Copies each override field that is neither null nor empty onto the new bean; null or empty
	 * fields leave the bean's value untouched for the file to supply.
	 */
	private void doOverrides(ClientConfigBean newBean, ClientOverrideBean overrideBean) {
		
		if (overrideBean.getMainClass() != null && overrideBean.getMainClass().length() > 0) {
			newBean.setMainClass(overrideBean.getMainClass());
		}

		if (overrideBean.getInitialHeapSize() != null && overrideBean.getInitialHeapSize().length() > 0) {
			newBean.setInitialHeapSize(overrideBean.getInitialHeapSize());
		}
		
		if (overrideBean.getMaxHeapSize() != null && overrideBean.getMaxHeapSize().length() > 0) {
			newBean.setMaxHeapSize(overrideBean.getMaxHeapSize());
		}
		
		if (overrideBean.getJvmArgs() != null && overrideBean.getJvmArgs().length() > 0) {
			newBean.setJvmArgs(overrideBean.getJvmArgs());
		}

		if (overrideBean.getSunJava2Dd3D() != null && overrideBean.getSunJava2Dd3D().length() > 0) {
			newBean.setSunJava2Dd3d(overrideBean.getSunJava2Dd3D());
		}

		if (overrideBean.getSunJava2DnodDraw() != null && overrideBean.getSunJava2DnodDraw().length() > 0) {
			newBean.setSunJava2DnodDraw(overrideBean.getSunJava2DnodDraw());
		}

	}
}
