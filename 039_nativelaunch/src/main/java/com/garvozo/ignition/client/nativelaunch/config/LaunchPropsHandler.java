/*
 * Turns the launch-configuration XML into one LaunchConfigBean by reacting to SAX callbacks as the
 * parser streams the document. startElement clears the text buffer, records each tab element's
 * name and class attributes as a TabBean, and sets a mode flag when a client.override or
 * other-args block opens. characters collects and trims element text, and endElement routes that
 * text by element name to the client-override bean, to the extra-argument list, or to a top-level
 * setter. The bean is filled in place, so getPopulatedConfig should be read after parsing
 * finishes.
 */
package com.garvozo.ignition.client.nativelaunch.config;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This handler is responsible for parsing the launch
 * configuration XML. It returns a populated
 * LaunchConfigBean object which represents the
 * launch-configuration file.
 *
 */
public class LaunchPropsHandler extends DefaultHandler {

	/**
	 * Holds the trimmed text gathered by characters() since the last element boundary; endElement
	 * reads whatever was last set here, so an empty element can leave an earlier element's value
	 * in place.
	 */
	private String currentField;
	private final StringBuilder textBuffer = new StringBuilder();
	/**
	 * Created with the handler and written during parsing, so parsing a second document with the
	 * same handler writes into the same bean.
	 */
	private LaunchConfigBean config = new LaunchConfigBean();
	/**
	 * True between the opening and closing client.override tags; while set, every other closing
	 * tag goes to processClientSetting instead of the top-level setters.
	 */
	private boolean clientSettingsMode = false;
	/**
	 * Same idea for other-args: while set, every closing tag inside is treated as one extra
	 * argument.
	 */
	private boolean otherArgsMode = false;
	
	public LaunchPropsHandler() {
		// no-args constructor
	}
	
	public LaunchConfigBean getPopulatedConfig() {
		return config;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		
		// Starting each element with an empty buffer keeps text from before this tag, such as
		// whitespace after a previous closing tag, out of this element's value.
		textBuffer.setLength(0);
	    if ("tab".equals(qName)) {
	        String tabName = attributes.getValue("name");
	        String tabClass = attributes.getValue("class");
	        TabBean tab = new TabBean();
	        tab.setName(tabName);
	        tab.setClassName(tabClass);
	        config.getExtraTabs().add(tab);
	    } else if ("client.override".equals(qName)) {
			clientSettingsMode = true;
		} else if ("other-args".equals(qName)) {
			otherArgsMode = true;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int end) {
		// The third SAX parameter is a length, not an end index, so this copies exactly the
		// reported characters. Chunks of one text node split across several calls are joined.
		textBuffer.append(ch, start, end);
		currentField = textBuffer.toString().trim();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		// Cleared here too so text after this closing tag starts fresh; currentField keeps its
		// value for the checks below.
		textBuffer.setLength(0);
		// Block-closing tags are tested first, and the mode flags before the top-level names, so
		// for example a screen tag inside client.override goes to processClientSetting, which
		// ignores it, rather than to setScreenIndex.
		if ("client.override".equals(qName)) {
			clientSettingsMode = false;
		} else if ("other-args".equals(qName)) {
			otherArgsMode = false; 
		} else if (clientSettingsMode) {
			processClientSetting(qName);
		} else if (otherArgsMode) {
			processOtherArg(qName);
		} else {
		    if ("gateway.addr".equals(qName)) {
	          config.setGatewayAddr(currentField, false);
	        } else if ("gateway.backup.addr".equals(qName)) {
	          config.setGatewayBackupAddr(currentField, false);
	        } else if ("gateway.fallback.addr".equals(qName)) {
	          config.setGatewayFallbackAddr(currentField, false);
	        } else if ("fallback.project".equals(qName)) {
	          config.setFallbackProject(currentField, false);
	        } else if ("timeoutsecs".equals(qName)) {
	          // Integer.valueOf throws NumberFormatException for empty or non-numeric text, which
	          // ends the parse; the same holds for retries and screen.
	          config.setTimeoutSecs(Integer.valueOf(currentField), false);
	        } else if ("retries".equals(qName)) {
	          config.setRetries(Integer.valueOf(currentField), false);
	        } else if ("multicast.addr".equals(qName)) {
	          config.setMulticastAddr(currentField);
	        } else if ("multicast.receive.port".equals(qName)) {
	          config.setMulticastReceivePort(currentField);
	        } else if ("favorites.only".equals(qName)) {
	          // Boolean.valueOf gives true only for the text true in any letter case; anything
	          // else, including empty text, gives false.
	          config.setFavoritesOnly(Boolean.valueOf(currentField));
	        } else if ("windowmode".equals(qName)) {
	          config.setWindowMode(currentField, false);
	        } else if ("screen".equals(qName)) {
	          config.setScreenIndex(Integer.valueOf(currentField), false);
	        } else if ("show.closebutton".equals(qName)) {
	          // Unlike favorites.only, only the exact text false turns this off, so empty text or
	          // False leaves it on; tempconnection and initconnect follow the same rule.
	          if ("false".equals(currentField)) {
	            config.setShowCloseButton(false, false);
	          } else {
	            config.setShowCloseButton(true, false);
	          }
	       } else if ("tempconnection".equals(qName)) {
	          if ("false".equals(currentField)) {
	            config.setTempConnection(false, false);
	          } else {
	            config.setTempConnection(true, false);
	          }
	        } else if ("disabled.shortcuts".equals(qName)) {
	          // Empty text adds nothing; entries are split on commas without trimming, so "a, b"
	          // adds "a" and then " b" with a leading space.
	          if (currentField != null && currentField.length() > 0) {
	             String[] projects = currentField.split(",");
	             for (String project : projects) {
	               config.addDisabledShortcut(project);
	             }
	          }
	        } else if ("use.system.jre".equals(qName)) {
	          // Same empty check and comma splitting as disabled.shortcuts.
	          if (currentField != null && currentField.length() > 0) {
	             String[] projects = currentField.split(",");
	             for (String project : projects) {
	               config.addUseSystemJre(project);
	             }
	          }
	        } else if ("logger".equals(qName)) {
	          config.setLogLevel(currentField);
	        } else if ("initconnect".equals(qName)) {
	          if ("false".equals(currentField)) {
	            config.setInitConnect(false, false);
	          } else {
	            config.setInitConnect(true, false);
	          }
	        }
		}
	}

	/**
	 * Handles closing tags inside client.override by writing each known setting onto the config's
	 * ClientOverrideBean; unknown names are ignored.
	 */
	private void processClientSetting(String qName) throws SAXException {
		ClientOverrideBean clientConfig = config.getClientOverrides();
		if ("init-heap".equals(qName)) {
			clientConfig.setInitialHeapSize(currentField, false);
		} else if ("max-heap".equals(qName)) {
			clientConfig.setMaxHeapSize(currentField, false);
		} else if ("sun.java2d.d3d".equals(qName)) {
			clientConfig.setSunJava2D_D3D(currentField, false);
		} else if ("sun.java2d.noddraw".equals(qName)) {
			clientConfig.setSunJava2D_NodDraw(currentField, false);
		} else if ("jvm-args".equals(qName)) {
			clientConfig.setJvmArgs(currentField, false);
		} else if ("main-class".equals(qName)) {
			clientConfig.setMainClass(currentField, false);
		}
	}

	/**
	 * Called for every closing tag inside other-args whatever its name, so each such element adds
	 * its text as one argument, in document order.
	 */
	private void processOtherArg(String qName) throws SAXException {
		config.appendOtherArg(currentField, false);
	}
	
	
}
