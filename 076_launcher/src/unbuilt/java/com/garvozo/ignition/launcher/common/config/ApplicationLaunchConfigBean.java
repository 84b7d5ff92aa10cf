/*
 * Holds one application's launch settings, read from and written to JSON by Gson under the
 * @SerializedName keys, with transient links left out. Most getters resolve a value in three
 * steps: the local field, then the same getter on the gatewayProjectInfo bean, then a hard-coded
 * default, so a client bean stores only what differs from its project. Many setters compare the
 * argument with the resolved value and return early when they match; otherwise they store it and
 * call setLastUpdated, which stamps only once a gateway project is attached. Equality and compare
 * work on toString text, and listeners can watch replacement of the gateway project bean.
 */
package com.garvozo.ignition.launcher.common.config;

import com.google.gson.annotations.SerializedName;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * An Application's runtime configuration data bean. Essentially it is the shape of a JSON document.
 */
public class ApplicationLaunchConfigBean {

	/**
	 * Each key constant is the JSON name of its field, so other code can refer to a setting by the
	 * same string Gson writes.
	 */
	public static final String WINDOW_MODE_KEY = "window.mode";
	public static final String TIMEOUT_KEY = "timeout";
	public static final String SCREEN_KEY = "screen";
	public static final String RETRIES_KEY = "retries";
	public static final String INIT_HEAP_KEY = "init.heap";
	public static final String MAX_HEAP_KEY = "max.heap";
	public static final String FALLBACK_KEY = "fallback.application";
	public static final String CUSTOM_JRE_PATH_KEY = "custom.jre.path";
    /**
     * Parent bean whose values fill in whatever this bean leaves null; transient, so it is never
     * written to JSON and has to be attached again after loading.
     */
    private transient ApplicationLaunchConfigBean gatewayProjectInfo;

    /**
     * Created lazily by getPcs, because Gson skips transient fields and leaves this one null.
     */
    private transient PropertyChangeSupport pcs;

	@SerializedName("name")
	private String name;
	@SerializedName("description")
	private String description;
	@SerializedName("main.class")
	private String mainClass;
	@SerializedName("gateway.info")
	private GatewayInfoBean gatewayInfo;
	@SerializedName(WINDOW_MODE_KEY)
	private String windowMode;
	@SerializedName(TIMEOUT_KEY)
	private Integer timeout;
	@SerializedName(SCREEN_KEY)
	private Integer screen;
	@SerializedName(RETRIES_KEY)
	private Integer retries;
	@SerializedName("image.path")
	private String imagePath;
	@SerializedName(INIT_HEAP_KEY)
	private String initHeap;
	@SerializedName(MAX_HEAP_KEY)
	private String maxHeap;
	@SerializedName("sun.java2d.d3d")
	private Boolean sunJava2dD3d;
	@SerializedName("sun.java2d.noddraw")
	private Boolean sunJava2dNoDraw;
	@SerializedName("jvm.arguments")
	private List<String> jvmArguments;
	@SerializedName("last.updated")
	private Long lastUpdated;
	@SerializedName("client.tag.overrides")
	private Map<String, String> clientTagOverrides;
	@SerializedName(FALLBACK_KEY)
	private String fallbackApplicationName = "";
	/**
	 * Starts as false, so the project lookup in isUseCustomJre is reached only when a null is
	 * assigned, for example by the second constructor from client defaults.
	 */
	@SerializedName("use.custom.jre")
	private Boolean useCustomJre = false;
	@SerializedName(CUSTOM_JRE_PATH_KEY)
	private String customJrePath = "${JAVA_HOME}/bin/java";

    /**
     * <code>transient</code>: only the fallback's name is serialized,
     * via {@link #fallbackApplicationName}.
     */
	private transient ApplicationLaunchConfigBean fallbackApplication;

	/**
	 * Standalone bean with its own empty gateway info; the timestamp call inside setName has no
	 * effect here because no gateway project is attached, so lastUpdated stays null.
	 */
	public ApplicationLaunchConfigBean(String name) {
		setName(name);
		gatewayInfo = new GatewayInfoBean();
	}
	/**
	 * Client bean derived from a gateway project: gateway info and main class come from the
	 * project, launch settings from the client defaults, and every other field stays null so its
	 * getter falls back to the project.
	 */
	public ApplicationLaunchConfigBean(final String ID,
									   final ApplicationLaunchConfigBean gatewayProjectInfo,
									   final GlobalLaunchConfigBean.ClientDefaults clientDefaults) {

		this.name = ID;

		// Holds the project's own gateway info instance rather than a new one, so a later
		// setGatewayInfo merges into that shared object through updateFrom.
		this.gatewayInfo = gatewayProjectInfo.getGatewayInfo();
		this.gatewayProjectInfo = gatewayProjectInfo;
		this.mainClass = gatewayProjectInfo.getMainClass();

		this.jvmArguments = clientDefaults.getJvmArguments();
		this.clientTagOverrides = clientDefaults.getClientTagOverrides();

		this.initHeap = clientDefaults.getInitHeap();
		this.maxHeap = clientDefaults.getMaxHeap();
		this.retries = clientDefaults.getRetries();
		this.timeout = clientDefaults.getTimeout();

		this.useCustomJre = clientDefaults.isUseCustomJre();
		this.customJrePath = clientDefaults.getCustomJrePath();

		// Runs after gatewayProjectInfo is assigned, which is what lets the stamp take effect.
		setLastUpdated();
	}

	public String getName() {
		return name != null ? name : "";
	}
	public void setName(final String name) {
		// Null is stored as "", so names set here are never null; the check in getName covers a
		// name left null by deserialization.
		if(name == null) {
			this.name = "";
		} else {
			this.name = name;
		}
		setLastUpdated();
	}

	public String getDescription() {
		if (description != null) {
			return description;
		} else if (gatewayProjectInfo != null && gatewayProjectInfo.getDescription() != null) {
			return gatewayProjectInfo.getDescription();
		}
		return "";
	}
	public void setDescription(String description) {
		// getDescription never returns null, so setDescription(null) passes this check and clears
		// the local value, letting the project's description show through again.
		if(getDescription().equals(description)) {
			return;
		}
		this.description = description;
		setLastUpdated();
	}

	@SuppressWarnings("unused")
	public String getGatewayAddress() {
		return gatewayInfo.getGatewayAddress();
	}
	public GatewayInfoBean getGatewayInfo() {
		return gatewayInfo;
	}
	public void setGatewayInfo(final GatewayInfoBean gatewayInfo) {
		// A null argument is ignored; the first non-null info is adopted as is, and later ones are
		// merged into the held instance with updateFrom.
		if(gatewayInfo != null) {
			if (this.gatewayInfo == null) {
				this.gatewayInfo = gatewayInfo;
			} else {
				this.gatewayInfo.updateFrom(gatewayInfo);
			}
		}
	}

	public String getWindowMode() {

		// Resolves the local value, then the gateway project's, then "window"; the same three
		// steps recur in the other inherited getters below, each with its own default.
		if (windowMode != null) {
			return windowMode;
		} else if(this.gatewayProjectInfo != null && this.gatewayProjectInfo.getWindowMode() != null){
			return this.gatewayProjectInfo.getWindowMode();
		}
		return "window";
	}
	public void setWindowMode(String mode) {
		// An argument equal to the resolved value, inherited ones included, is not stored, so the
		// field stays null and keeps following the project.
		if(getWindowMode().equals(mode)) {
			return;
		}
		// Names are normalized: "Windowed" becomes "window", "Full Screen" becomes "fullscreen",
		// null clears the local value, and any other text such as "tiled" becomes "window".
		if("window".equalsIgnoreCase(mode) || "Windowed".equalsIgnoreCase(mode)) {
			this.windowMode = "window";
		} else if("fullscreen".equalsIgnoreCase(mode) || "Full Screen".equalsIgnoreCase(mode)) {
			this.windowMode = "fullscreen";
		} else {
			if(mode == null) {
				this.windowMode = null;
			} else {
				this.windowMode = "window";
			}
		}
		setLastUpdated();
	}

	public Integer getTimeout() {
		if (timeout != null) {
			return timeout;
		} else if(this.gatewayProjectInfo != null && this.gatewayProjectInfo.getTimeout() != null){
			return this.gatewayProjectInfo.getTimeout();
		}
		// Example: with no local timeout and no project value this gives 30, and setTimeout(30)
		// then returns early without storing anything.
		return 30;
	}
	public void setTimeout(int timeout) {
		// The Integer unboxes for ==, so the comparison is numeric.
		if (getTimeout() == timeout) {
			return;
		}

		this.timeout = timeout;
		setLastUpdated();
	}

	public Integer getScreen() {
		if (screen != null) {
			return screen;
		} else if(this.gatewayProjectInfo != null && this.gatewayProjectInfo.getScreen() != null){
			return this.gatewayProjectInfo.getScreen();
		}
		return 0;
	}
	public void setScreen(int screen) {
		if (getScreen() == screen) {
			return;
		}
		this.screen = screen;
		setLastUpdated();
	}

	public Integer getRetries() {
		if (retries != null) {
			return retries;
		} else if(this.gatewayProjectInfo != null && this.gatewayProjectInfo.getRetries() != null){
			return this.gatewayProjectInfo.getRetries();
		}
		// -1 is returned when neither this bean nor the project sets retries.
		return -1;
	}
	public void setRetries(int retries) {
		if (getRetries() == retries) {
			return;
		}
		this.retries = retries;
		setLastUpdated();
	}

	public Boolean getSunJava2dD3d() {
		if (sunJava2dD3d != null) {
			return sunJava2dD3d;
		} else if(this.gatewayProjectInfo != null && this.gatewayProjectInfo.getSunJava2dD3d() != null){
			return this.gatewayProjectInfo.getSunJava2dD3d();
		}
		return false;
	}
	public void setSunJava2dD3d(boolean sunJava2dD3d) {
		if (getSunJava2dD3d() == sunJava2dD3d) {
			return;
		}
		this.sunJava2dD3d = sunJava2dD3d;
		setLastUpdated();
	}

	public Boolean getSunJava2dNoDraw() {
		if (sunJava2dNoDraw != null) {
			return sunJava2dNoDraw;
		} else if(this.gatewayProjectInfo != null && this.gatewayProjectInfo.getSunJava2dNoDraw() != null){
			return this.gatewayProjectInfo.getSunJava2dNoDraw();
		}
		return false;
	}
	public void setSunJava2dNoDraw(boolean sunJava2dNoDraw) {
		if (getSunJava2dNoDraw() == sunJava2dNoDraw) {
			return;
		}
		this.sunJava2dNoDraw = sunJava2dNoDraw;
		setLastUpdated();
	}

	/**
	 * Null is ignored, so this setter cannot clear the value to restore inheritance; it stamps
	 * even when the value does not change.
	 */
	public void setUseCustomJre(Boolean useCustomJre) {
		if (useCustomJre != null) {
			this.useCustomJre = useCustomJre;
			setLastUpdated();
		}
	}
	public Boolean isUseCustomJre() {
		if (useCustomJre != null) {
			return useCustomJre;
		} else if(this.gatewayProjectInfo != null && this.gatewayProjectInfo.isUseCustomJre() != null){
			return this.gatewayProjectInfo.isUseCustomJre();
		}
		return false;
	}

	public void setCustomJrePath(String customJrePath) {
		if (customJrePath != null) {
			this.customJrePath = customJrePath;
			setLastUpdated();
		}
	}
	public String getCustomJrePath() {
		// Unlike most getters, there is no project lookup; null yields the same placeholder path
		// as the field initializer.
		if (customJrePath != null) {
			return customJrePath;
		} else {
			return "${JAVA_HOME}/bin/java";
		}
	}

	public String getInitHeap() {
		if (initHeap != null) {
			return initHeap;
		} else if(this.gatewayProjectInfo != null && this.gatewayProjectInfo.getInitHeap() != null){
			return this.gatewayProjectInfo.getInitHeap();
		}
		return "64M";
	}
	public void setInitHeap(String initHeap) {
		if(getInitHeap().equals(initHeap)) {
			return;
		}
		if (initHeap != null) {
			// Accepts digits followed by M in either case and stores the text uppercased: "512m"
			// becomes "512M", while "1G" or "512" is dropped with no error and no stamp. The
			// digits are optional, so a bare "M" matches too. Null never reaches here, so the
			// local value cannot be cleared.
			if(Pattern.compile("[\\d]*M", Pattern.CASE_INSENSITIVE).matcher(initHeap).matches()) {
				this.initHeap = initHeap.toUpperCase();
				setLastUpdated();
			}
		}
	}
	public String getMaxHeap() {
		if (maxHeap != null) {
			return maxHeap;
		} else if(this.gatewayProjectInfo != null && this.gatewayProjectInfo.getMaxHeap() != null){
			return this.gatewayProjectInfo.getMaxHeap();
		}
		return "256M";
	}
	public void setMaxHeap(String maxHeap) {
		if(getMaxHeap().equals(maxHeap)) {
			return;
		}
		if (maxHeap != null) {
			// Same rule as setInitHeap, applied to the maximum heap.
			if(Pattern.compile("[\\d]*M", Pattern.CASE_INSENSITIVE).matcher(maxHeap).matches()) {
				this.maxHeap = maxHeap.toUpperCase();
				setLastUpdated();

			}
		}
	}

	public List<String> getJvmArguments() {
		// An empty local list counts as unset here, unlike the null-only checks elsewhere, so
		// clearing the list brings back the project's arguments.
		if (jvmArguments != null && !jvmArguments.isEmpty()) {
			return jvmArguments;
		} else if(this.gatewayProjectInfo != null && this.gatewayProjectInfo.getJvmArguments() != null){
			return this.gatewayProjectInfo.getJvmArguments();
		}
		return Collections.emptyList();
	}
	public void setJvmArguments(List<String> jvmArguments) {
		// Returns early when the new list equals the resolved list, order and count included, so a
		// strict subset replaces the current list.
		if(getJvmArguments().equals(jvmArguments)) {
			return;
		}
		// The stamp comes before the change and happens even when a null argument has nothing to
		// clear.
		setLastUpdated();
		if(jvmArguments == null) {
			if(this.jvmArguments != null) {
				// Null empties the held list in place rather than dropping it; with the empty
				// check in getJvmArguments, that reverts to the project's arguments.
				this.jvmArguments.clear();
			}
		} else {
			this.jvmArguments = jvmArguments;
		}
	}
	public void addJvmArg(String arg) {
		// Appends to the local list only; the inherited list is not copied first, so the first add
		// hides every project argument.
		if(jvmArguments == null) {
			jvmArguments = new ArrayList<>();
		}
		setLastUpdated();
		jvmArguments.add(arg);
	}

	/**
	 * Parses out multiple arguments separated by ; and adds each one as a -D system property argument.
	 */
	public void addOverrideJvmArg(String arg) {
		if(jvmArguments == null) {
			jvmArguments = new ArrayList<>();
		}
		// Example: "a=1;b=2" adds "-Da=1" and "-Db=2", and "a=1;" adds only "-Da=1" because split
		// drops trailing empty parts; no lastUpdated stamp is made here.
		Arrays.asList(arg.split(";")).forEach(argu -> jvmArguments.add("-D" + argu));
	}

	public void setMainClass(String mainClass) {
		// The argument is dereferenced first, so it must not be null; getMainClass may return
		// null, which equals treats as different.
		if(mainClass.equals(getMainClass())) {
			return;
		}
		setLastUpdated();
		this.mainClass = mainClass;
	}
	public String getMainClass() {
		if (mainClass != null) {
			return mainClass;
		} else if(this.gatewayProjectInfo != null && this.gatewayProjectInfo.getMainClass() != null){
			return this.gatewayProjectInfo.getMainClass();
		}

		// Null when neither bean names a main class.
		return null;
	}

	public Map<String, String> getClientTagOverrides() {
		if (clientTagOverrides != null) {
			return clientTagOverrides;
		} else if(this.gatewayProjectInfo != null && this.gatewayProjectInfo.getClientTagOverrides() != null){
			return this.gatewayProjectInfo.getClientTagOverrides();
		}
		return Collections.emptyMap();
	}
	public void setClientTagOverrides(Map<String, String> clientTagOverrides) {
		// Example: on a bean with no project, passing an empty HashMap equals the empty map
		// returned by the getter, so the call returns early.
		if(getClientTagOverrides().equals(clientTagOverrides)) {
			return;
		}
		if(clientTagOverrides == null) {
			if(this.clientTagOverrides != null) {
				// Null empties the held map in place instead of replacing it.
				this.clientTagOverrides.clear();
			}
		} else {
			this.clientTagOverrides = clientTagOverrides;
		}
		setLastUpdated();
	}
	public void addClientTagOverride(String name, String value) {

		// Stamps before the checks, so a call with a null name or value still updates lastUpdated
		// while adding nothing.
		setLastUpdated();

		if(clientTagOverrides == null) {
			clientTagOverrides = new HashMap<>();
		}
		if(name != null && value != null) {
			clientTagOverrides.put(name, value);
		}
	}

	public ApplicationLaunchConfigBean getGatewayProjectInfo() {
        return gatewayProjectInfo;
    }
    public void setGatewayProjectInfo(ApplicationLaunchConfigBean gatewayProjectInfoArg) {
        ApplicationLaunchConfigBean old = this.gatewayProjectInfo;
        this.gatewayProjectInfo = gatewayProjectInfoArg;

        // PropertyChangeSupport skips the event when old and new are both non-null and equal, and
        // equal here means the same toString text.
        getPcs().firePropertyChange("gatewayProjectInfo", old, gatewayProjectInfoArg);
    }
    public void setFallbackApplication(ApplicationLaunchConfigBean fallbackApplication) {
		// Keeps the name in step with the object. Only the name is serialized, so after loading
		// getFallbackApplication returns null until this is called again.
		if(fallbackApplication == null) {
			this.fallbackApplication = null;
			this.fallbackApplicationName = "";
		} else {
			this.fallbackApplication = fallbackApplication;
			this.fallbackApplicationName = fallbackApplication.getName();
		}
	}
	public ApplicationLaunchConfigBean getFallbackApplication() {
		return fallbackApplication;
	}

	public String getFallbackApplicationName() {
		return fallbackApplicationName != null ? fallbackApplicationName : "";
	}
	public Long getLastUpdated() {
		return lastUpdated;
	}
	public void setLastUpdated() {
		// Only beans with a gateway project record edits, so a standalone project bean keeps
		// lastUpdated null.
		if(this.gatewayProjectInfo != null) {
			this.lastUpdated = System.currentTimeMillis();
		}
	}
	public String getImagePath() {
        if (imagePath != null) {
            return imagePath;
        } else if(this.gatewayProjectInfo != null && this.gatewayProjectInfo.getImagePath() != null){
            return this.gatewayProjectInfo.getImagePath();
        }
        return "";
    }

	public void setImagePath(String imagePath) {
		// No lastUpdated stamp here, unlike most setters.
		if(getImagePath().equals(imagePath)) {
			return;
		}
		this.imagePath = imagePath;
	}

	@Override
	public String toString() {
		// Prints raw fields, not resolved values, so inherited settings show as null; spaces
		// inside the gateway info text are doubled for indent. This text drives equals, so fields
		// left out here, such as the fallback, the JRE settings and lastUpdated, do not affect
		// equality.
		return "ApplicationInfoBean [\n" +
				" name=" + name + "\n" +
				" description=" + description + "\n" +
				" mainClass=" + mainClass + "\n" +
				" gatewayInfo=" + gatewayInfo.toString().replaceAll(" ", "  ") + "\n" +
				" windowMode=" + windowMode + "\n" +
				" timeout=" + timeout + "\n" +
				" screen=" + screen + "\n" +
				" retries=" + retries + "\n" +
				" imagePath=" + imagePath + "\n" +
				" initHeap=" + initHeap + "\n" +
				" maxHeap=" + maxHeap + "\n" +
				" sunJava2dD3d=" + sunJava2dD3d + "\n" +
				" sunJava2dNoDraw=" + sunJava2dNoDraw + "\n" +
				" jvmArguments=" + jvmArguments + "\n" +
				" clientTagOverrides=" + clientTagOverrides + "\n" +
				"]\n";
	}
	public static int compare(final ApplicationLaunchConfigBean left, final ApplicationLaunchConfigBean right) {
		// Gives 0 when equal and 1 otherwise, never a negative, so it reports equality only and
		// defines no ordering.
		return left.equals(right) ? 0 : 1;
	}
	@Override
	public boolean equals(final Object obj) {
		// Two beans are equal exactly when their toString texts match.
		return obj instanceof ApplicationLaunchConfigBean && ((ApplicationLaunchConfigBean)obj).toString().equals(toString());
	}

    public List<String> getLaunchArguments() {
	    return Collections.emptyList();
    }

	private PropertyChangeSupport getPcs() {
        if (pcs == null) {
            pcs = new PropertyChangeSupport(this);
        }
        return pcs;
    }

    public void addGatewayPropsChangeListener(PropertyChangeListener listener) {
        // Listeners are registered under the gatewayProjectInfo property only, so they hear
        // setGatewayProjectInfo and nothing else.
        getPcs().addPropertyChangeListener("gatewayProjectInfo", listener);
    }

    public void removeGatewayPropsChangeListener(PropertyChangeListener listener) {
        getPcs().removePropertyChangeListener("gatewayProjectInfo", listener);
    }

    protected String getImageFileSuffix() {
        // Matching is on lowercased text: "Windows 10" gives ".ico", "Mac OS X" gives ".icns", and
        // anything else, such as "Linux", gives ".png".
        String os = System.getProperty("os.name");
        if(os.toLowerCase().contains("windows")) {
            return ".ico";
        } else if(os.toLowerCase().contains("os x")) {
            return ".icns";
        } else {
            return ".png";
        }
    }
}
