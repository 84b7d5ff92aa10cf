/*
 * Holds a snapshot of one gateway's status for display. The constructor takes the version,
 * address, cluster role, activity level, project state and CPU use, and reads heap usage from the
 * JVM. Status elements go into one of three columns, and each addElement re-sorts that column by
 * the element's order value. Each element holds status items, can be marked inactive to be shown
 * ghosted, and can carry active and inactive icon bytes. An item's text is taken from a resource
 * bundle key when that key exists, and otherwise from a fallback string stored when the item was
 * made.
 */
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * This is a POJO representing the stats for one Ignition Gateway.
 */
@Deprecated
public class SystemMap implements Serializable {
    private static final long serialVersionUID = 8768918554688884581L;

    /**
     * Each column stays sorted ascending by SystemMapElement order, because addElement sorts after
     * every add.
     */
    private List<SystemMapElement> rightColumn = new ArrayList<>(), leftColumn = new ArrayList<>(), centerColumn = new ArrayList<>();

    private String gatewayAddress;
    private NodeRole gatewayRole;
    private ActivityLevel gatewayActivityLevel;
    private ProjectState projState;
    private Version gatewayVersion;
    private String gatewayArch;
    
    private boolean gatewayClusterEnabled;
    private boolean isClusterConnected;
    
    /**
     * Both are read once in the constructor from the heap MemoryMXBean and are not refreshed
     * later; the max is -1 when the JVM defines no limit.
     */
    private long usedMemory, maxMemory;
    private double cpuUsage;


    public SystemMap(Version gatewayVersion, boolean gatewayClusterEnabled, String gatewayAddress, NodeRole gatewayRole, ActivityLevel gatewayActivityLevel,
        ProjectState projectState, double cpuUsage) {
        this.gatewayVersion = gatewayVersion;
        this.gatewayClusterEnabled = gatewayClusterEnabled;
        this.gatewayAddress = gatewayAddress;
        this.gatewayRole = gatewayRole;
        this.gatewayActivityLevel = gatewayActivityLevel;
        this.cpuUsage = cpuUsage;
        // Starts as true whatever the arguments; only setClusterConnected changes it.
        this.isClusterConnected = true;
        this.projState = projectState;
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		this.usedMemory = memoryBean.getHeapMemoryUsage().getUsed();
		this.maxMemory = memoryBean.getHeapMemoryUsage().getMax();
    }

    public String getGatewayAddress() {
        return gatewayAddress;
    }

    public ActivityLevel getGatewayActivityLevel() {
        return gatewayActivityLevel;
    }

    public NodeRole getGatewayClusterRole() {
        return gatewayRole;
    }
    
    /**
     * Appends and then sorts; Collections.sort is stable, so elements with equal order keep their
     * insertion order. For example, adding order 3 to a column holding orders 1 and 5 gives 1, 3,
     * 5. A null column throws NullPointerException at the switch.
     */
    public void addElement(Column column, SystemMapElement element) {
    	
    	switch(column) {
		case Center:
			centerColumn.add(element);
			Collections.sort(centerColumn);
			break;
		case Left:
			leftColumn.add(element);
			Collections.sort(leftColumn);
			break;
		case Right:
			rightColumn.add(element);
			Collections.sort(rightColumn);
			break;
		default:
			break;
    		
    	}
    	
    }
    
    /**
     * The center column is not counted. With 2 elements on the left and 4 on the right the result
     * is 4, and with both side columns empty it is 1.
     */
    public int getRows() {
        
    	// Pretend System provides one row, even though it ain't there.
    	return Math.max(1, Math.max(leftColumn.size(), rightColumn.size()));
    }
    
    public boolean isClusterConnected() {
    	return isClusterConnected;
    }
    
    public void setClusterConnected(boolean connected) {
    	isClusterConnected = connected;
    }

    public void setActivityLevel(ActivityLevel level) {
        gatewayActivityLevel = level;
    }

    public ProjectState getProjectState() {
        return projState;
    }

    public void setProjectState(ProjectState state) {
        projState = state;
    }
    
    public List<SystemMapElement> getRightColumn() {
    	return rightColumn;
    }
    
    public List<SystemMapElement> getLeftColumn() {
    	return leftColumn;
    }
    
    public List<SystemMapElement> getCenterColumn() {
    	return centerColumn;
    }
    
    public Version getGatewayVersion() {
    	return gatewayVersion;
    }
    
    public boolean getGatewayClusterEnabled() {
    	return gatewayClusterEnabled;
    }
    
    public long getUsedMemory() {
    	return usedMemory;
    }
    
    public long getMaxMemory() {
    	return maxMemory;
    }
    
    public double getCpuUsage() {
    	return cpuUsage;
    }
    
    /**
     * The constructor does not set this, so it is null until setGatewayArch is called.
     */
    public String getGatewayArch() {
    	return gatewayArch;
    }
    
    public void setGatewayArch(String arch) {
    	gatewayArch = arch;
    }

    
    /**
     * Elements sort by their order field. Active starts true, and the count helpers turn it off
     * when a count is zero.
     */
    public static class SystemMapElement implements Serializable, Comparable<SystemMapElement> {
    	private int order;
    	private String titleKey;
        private String statusPanelLink;
        private boolean linkExternal = false;
        private List<StatusItem> statusItems = new LinkedList<>();
        private boolean active = true;
        /**
         * Raw icon image bytes, filled by setIcons or the setters; null until then.
         */
        private byte[] activeIcon, inactiveIcon;
        private boolean iconVisible = true;
		
		// Define ordering for center column items.
		public SystemMapElement(int order, String titleKey, String statusPanelLink) {
			this.order = order;
			this.titleKey = titleKey;
			this.statusPanelLink = statusPanelLink;
		}
		
		public SystemMapElement(int order, String titleKey, String statusPanelLink, boolean linkExternal) {
		    this(order, titleKey, statusPanelLink);
		    this.linkExternal = linkExternal;
		}
		
		
		/**
		 * Warning when fewer than total are connected, otherwise Normal: 2 of 3 gives Warning and
		 * 3 of 3 gives Normal. With total 0 the state is Normal, because 0 < 0 is false, but the
		 * element is still made inactive.
		 */
		public void addNumConnectedStatusItem(int numConnected, int total) {
			addStatusItemf((numConnected < total) ? StatusItemState.Warning : StatusItemState.Normal, 
					"SystemMap.NumConnected", numConnected, total);
			
			// If there are zero connected, set for gray ghosting of entire element.
			if(total == 0) {
				setActive(false);
			}
		}
		
		public void addNumOpenStatusItem(int numOpen) {
			addStatusItemf(StatusItemState.Normal, "SystemMap.NumOpen", numOpen);
			
			// If there are zero open, set for gray ghosting of entire element.
			if(numOpen == 0) {
				setActive(false);
			}
		}
		
		/**
		 * The text is resolved now in the default locale and kept as the fallback. The key and
		 * args are stored too, so getDisplay can resolve them again in the viewer's locale.
		 */
		public void addStatusItemf(StatusItemState state, String bundleKey, Object... args) {
			addStatusItem(new StatusItem(state, 
					BundleUtil.get().getStringLenient(Locale.getDefault(), bundleKey, args), 
					bundleKey, args));
		}
		public void addStatusItem(String display, StatusItemState state) {
			addStatusItem(new StatusItem(display, state));
		}
        public void addStatusItem(StatusItem statusItem) {
        	statusItems.add(statusItem);
        }
        
        public List<StatusItem> getStatusItems() {
        	return statusItems;
        }
		
		@Override
		public int compareTo(SystemMapElement o) {
			// Compares only order, so two elements with equal order compare as 0.
			return new Integer(order).compareTo(o.order);
		}

		/**
         * @return the title
         */
        public String getTitle() {
            return titleKey;
        }

        /**
         * @return the statusPanelLink
         */
        public String getStatusPanelLink() {
            return statusPanelLink;
        }

		public boolean isLinkExternal() {
		    return linkExternal;
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

        public byte[] getActiveIcon() {
            return activeIcon;
        }

        public void setActiveIcon(byte[] activeIcon) {
            this.activeIcon = activeIcon;
        }

        public byte[] getInactiveIcon() {
            return inactiveIcon;
        }

        public void setInactiveIcon(byte[] inactiveIcon) {
            this.inactiveIcon = inactiveIcon;
        }
        
        /**
         * String.format puts "active" and then "inactive" into pathPattern, so "icons/db_%s.png"
         * gives "icons/db_active.png". Paths resolve as Class.getResourceAsStream does, relative
         * to relativeTo's package. Each stream is closed in its finally block; if reading the
         * active icon throws, the inactive icon is not loaded.
         */
        public void setIcons(Class<?> relativeTo, String pathPattern) throws IOException {
            InputStream activeInput = relativeTo.getResourceAsStream(String.format(pathPattern, "active"));
            try {
                setActiveIcon(IOUtils.toByteArray(activeInput));
            } finally {
                IOUtils.closeQuietly(activeInput);
            }
            
            InputStream inactiveInput = relativeTo.getResourceAsStream(String.format(pathPattern, "inactive"));
            try {
                setInactiveIcon(IOUtils.toByteArray(inactiveInput));
            } finally {
                IOUtils.closeQuietly(inactiveInput);
            }
        }

        public boolean isIconVisible() {
            return iconVisible;
        }

        public void setIconVisible(boolean iconVisible) {
            this.iconVisible = iconVisible;
        }
        
        public static enum StatusItemState {
			Normal,
			Warning;
		}
		
		/**
		 * Keyed items, made by addStatusItemf, can be translated per locale. Plain items, made by
		 * addStatusItem(String, state), have no key and always show their stored text.
		 */
		public static class StatusItem implements Serializable {
			String display;
			String key;
			Object[] args;
			StatusItemState state;
			
			public StatusItem(StatusItemState state, String msgFallback, String messageKey, Object... messageArgs) {
				display = msgFallback;
				key = messageKey;
				args = messageArgs;
				this.state = state;
			}
			
			public StatusItem(String display, StatusItemState state) {
				this.display = display;
				this.state = state;
			}
			
			/**
			 * Bundle text is used only when the key is non-null and present in the bundle;
			 * otherwise the stored display string is returned.
			 */
			public String getDisplay(Locale locale) {
				if(key != null && BundleUtil.get().isKeyPresent(key)) {
					return BundleUtil.get().getStringLenient(locale, key, args);
				} else {
					return display;
				}
			}
			
			public StatusItemState getState() {
				return state;
			}
		}
		
		
    }
    
    /**
     * Chooses which of the three column lists addElement appends to.
     */
    public static enum Column {
    	Right,
    	Left,
    	Center;
    }
}
