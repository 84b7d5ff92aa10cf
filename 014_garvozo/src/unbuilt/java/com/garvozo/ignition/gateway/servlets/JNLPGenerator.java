/*
 * Builds a Java Web Start launch file as XML text. Callers create the generator, fill its fields
 * through the setters, addJar and addProperty, then call generateJNLP, which reads the fields and
 * prints the whole document to the given PrintWriter in one pass. The printed order is fixed: the
 * jnlp attributes, then the information block with title, vendor, icons and shortcuts, then
 * optional security, then resources holding one j2se entry per allowed JRE, the JARs, an optional
 * JavaFX runtime and the properties, and last the application-desc. generateJNLP changes no state,
 * so it can be called again after further setters. The nested JarFileDescriptor records one JAR's
 * path and download mode.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.XMLUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles a great deal of the boiler plate for JNLP file generation.
 */
class JNLPGenerator {
    /**
     * Default for maxPermSize, so unless that is set to null or empty, every j2se element carries
     * a -XX:MaxPermSize argument.
     */
    public static final String CLIENT_MAX_PERM_SIZE = "128m";

    String spec = "1.0+";
    String codebase; // Required
    String href; // optional. Used to override the default filename.
    String title; // Required
    String vendor;
    String homepage;
    String description;
    String icon;
    String splashIcon;
    
    boolean offlineAllowed = false;
    boolean shortcutOnline = true;
    boolean shortcutOnDesktop = true;
    boolean shortcutInMenu = true;
    String shortcutSubMenu;
    
    boolean allPermissions = true; // If true, include the all-permissions security element.

    String maxHeapSize;
    String initHeapSize;
    String maxPermSize = CLIENT_MAX_PERM_SIZE;

    /**
     * Kept in insertion order; each entry becomes one jar or nativelib element, in that order.
     */
    List<JarFileDescriptor> jarFiles; // required
    /**
     * Parallel lists: index i of each forms one property, and addProperty appends to both so their
     * sizes stay equal.
     */
    List<String> propertyNames;
    List<String> propertyValues;

    String appMainClass; // required
    /**
     * Each entry yields its own j2se element; setAllowedJREs replaces the whole array.
     */
    String[] allowedJREs = new String[]{"1.6", "1.7"};

    /**
     * Creates the lists up front so addJar and addProperty can append without null checks.
     */
    JNLPGenerator() {
        propertyNames = new ArrayList<String>();
        propertyValues = new ArrayList<String>();
        jarFiles = new ArrayList<JarFileDescriptor>();
    }

    public void generateJNLP(PrintWriter out) {
        out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.println("<!-- JNLP file for " + BundleUtil.get().getPlatformName() + " client launch -->");
        out.println("<jnlp");
        out.println("  spec=\"" + spec + "\"");

        // This assert and the later ones are checked only when the JVM runs with assertions
        // enabled.
        assert(nonEmpty(codebase));
        out.println("  codebase=\"" + codebase + "\"");

        if (nonEmpty(href))
            out.print("  href=\"" + href + "\"");

        out.println(">");


        out.println("  <information>");

        out.print("    <title>");
        out.print(XMLUtil.quoteCharacters(this.title));
        out.println("</title>");

        // The local vendor shadows the field. When the field is null or empty, the company name
        // from BundleUtil is used instead, and either value is XML-escaped.
        String vendor;
        if (nonEmpty(this.vendor) )
            vendor = XMLUtil.quoteCharacters(this.vendor);
        else {
            vendor = XMLUtil.quoteCharacters(BundleUtil.get().getCompanyName());
        }
        out.print("    <vendor>");
        out.print(vendor);
        out.println("</vendor>");

        if (nonEmpty(homepage)) {
            out.println("    <homepage href=\"" + homepage + "\"/>");
        }

        if (nonEmpty(description)) {
            out.print("    <description kind=\"short\">");
            out.print(XMLUtil.quoteCharacters(this.description));
            out.println("</description>");
        }

        // Icon names are resolved under system/images/. With no icon set, the platform logo is
        // used, so an icon element is written in both cases.
        if (nonEmpty(icon)) {
            out.println("    <icon href=\"system/images/" + icon + "\"/>");
        } else {
            out.println("    <icon href=\"web/platform_logo.png\"/>");
        }

        if (nonEmpty(splashIcon)) {
            out.println("    <icon kind=\"splash\" href=\"system/images/" + splashIcon + "\"/>");
        }

        if (this.offlineAllowed) {
            out.println("    <offline-allowed/>");
        }

        // The shortcut element is written only if at least one location is wanted; its online
        // attribute prints as true or false from shortcutOnline.
        if (shortcutOnDesktop || shortcutInMenu) {
            out.println("    <shortcut online=\"" + Boolean.toString(shortcutOnline) + "\">");
            if (shortcutOnDesktop) {
                out.println("      <desktop/>");
            }
            if (shortcutInMenu) {
                out.print("      <menu");

                if (nonEmpty(shortcutSubMenu)) {
                    out.print(" submenu=\"" + shortcutSubMenu + "\"");
                }

                out.println("/>");
            }
            out.println("    </shortcut>");
        }

        out.println("  </information>");

        // allPermissions defaults to true, so the security element appears unless
        // setAllPermissions(false) was called.
        if (allPermissions) {
            out.println("  <security><all-permissions/></security>");
        }

        out.println("  <resources>");

        // Example: with allowedJREs {"1.6","1.7"}, maxHeapSize "512m" and the default maxPermSize,
        // two j2se elements are printed, each with max-heap-size="512m" and
        // java-vm-args="-XX:MaxPermSize=128m".
        for (String jre : allowedJREs) {
            out.print("    <j2se version=\"");
            out.print(jre);
            out.print("\"");

            if (nonEmpty(initHeapSize)) {
                out.print(" initial-heap-size=\"" + initHeapSize + "\"");
            }
            if (nonEmpty(maxHeapSize)) {
                out.print(" max-heap-size=\"" + maxHeapSize + "\"");
            }
            if (nonEmpty(maxPermSize)) {
                out.print(" java-vm-args=\"-XX:MaxPermSize=" + maxPermSize + "\"");
            }

            out.println("/>");
        }

        assert(jarFiles != null) : "No JAR files specified";

        // Each descriptor's href gets a system/ prefix; nativeLib picks the nativelib tag over
        // jar, and lazy picks download="lazy" over "eager".
        for (JarFileDescriptor jarFile : jarFiles) {
            out.print("    <");
            if (jarFile.nativeLib) {
                out.print("nativelib");
            } else {
                out.print("jar");
            }

            out.print(" href=\"system/" + jarFile.getHref() + "\"");

            if (jarFile.lazy) {
                out.print(" download=\"lazy\"");
            } else {
                out.print(" download=\"eager\"");
            }
            out.println("/>");
        }

        // The JavaFX runtime entry is added only when the JVM system property ignition.enablejfx
        // equals "true" exactly; any other value, or none, leaves it out.
        if("true".equals(System.getProperty("ignition.enablejfx"))) {
            out.println( "<jfx:javafx-runtime version=\"2.1+\" " +
                         "href=\"http://javadl.sun.com/webapps/download/GetFile/javafx-latest/windows-i586/javafx2.jnlp\" />");
        }

        assert(propertyNames.size() == propertyValues.size()) : "JNLP Properties not set symmetrically.";
        // Pairs the lists by index. Example: addProperty("a", "b") prints <property name="a"
        // value="b"/>.
        for (int i = 0; i < propertyNames.size(); i ++) {
            out.println("    <property name=\"" + propertyNames.get(i) + "\" value=\"" + propertyValues.get(i) + "\"/>");
        }

        out.println("  </resources>");

        assert(nonEmpty(appMainClass));
        out.println("  <application-desc main-class=\"" + appMainClass + "\"/>");

        out.println("</jnlp>");
    }


    // Setters
    // =============================================================================

    public void setAllowedJREs(String jreString) {
        // Splits on semicolons, so "1.6;1.7" becomes two entries and so two j2se elements. A null
        // string skips the split and takes the default below.
        String[] allowedJREs = null;
        if (jreString != null) {
            allowedJREs = jreString.split(";");
        }
        
        if (allowedJREs == null || allowedJREs.length < 1) {
            // If allowed jre's are incorrectly set, default to a 1.6+ and 1.5+ build.
            allowedJREs = new String[]{"1.6+", "1.5+"};
        }

        this.allowedJREs = allowedJREs;
    }
    
    /**
     * Appends to both lists together, which keeps the index pairing that generateJNLP relies on.
     */
    public void addProperty(String name, String value) {
        propertyNames.add(name);
        propertyValues.add(value);
    }

    public void addJar(JarFileDescriptor desc) {
        jarFiles.add(desc);
    }

    public void setAllPermissions(boolean allPermissions) {
        this.allPermissions = allPermissions;
    }

    public void setAppMainClass(String appMainClass) {
        this.appMainClass = appMainClass;
    }

    public void setCodebase(String codebase) {
        this.codebase = codebase;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setMaxHeapSize(String maxHeapSize) {
        this.maxHeapSize = maxHeapSize;
    }

    public void setOfflineAllowed(boolean offlineAllowed) {
        this.offlineAllowed = offlineAllowed;
    }

    public void setShortcutInMenu(boolean shortcutInMenu) {
        this.shortcutInMenu = shortcutInMenu;
    }

    public void setShortcutOnDesktop(boolean shortcutOnDesktop) {
        this.shortcutOnDesktop = shortcutOnDesktop;
    }

    public void setShortcutOnline(boolean shortcutOnline) {
        this.shortcutOnline = shortcutOnline;
    }

    public void setShortcutSubMenu(String shortcutSubMenu) {
        this.shortcutSubMenu = shortcutSubMenu;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public void setSplashIcon(String splashIcon) {
        this.splashIcon = splashIcon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setInitHeapSize(String initHeapSize) {
        this.initHeapSize = initHeapSize;
    }

    public void setMaxPermSize(String maxPermSize) {
        this.maxPermSize = maxPermSize;
    }

    /**
     * Treats null and zero-length strings as empty; a string of spaces counts as non-empty and is
     * printed.
     */
    private boolean nonEmpty(String s) {
        return (s != null) && (s.length() > 0);
    }
    
    
    // ==============================================================================
    // ==============================================================================

    public static class JarFileDescriptor {
        /**
         * Path that generateJNLP prefixes with system/ when writing the href attribute.
         */
        String href;
        boolean lazy = false;
        boolean nativeLib = false;

        /**
         * Shorthand for a plain JAR, with nativeLib set to false.
         */
        public JarFileDescriptor(String href, boolean lazy){
            this(href, lazy, false);
        }

        public JarFileDescriptor(String href, boolean lazy, boolean nativeLib) {
            this.href = href;
            this.lazy = lazy;
            this.nativeLib = nativeLib;
        }

        public String getHref() {
            return href;
        }
    }

}
