/*
 * Holds one snapshot of gateway status for a system map display: version, cluster flag, address,
 * role, activity level, project state, CPU usage and heap usage. The heap figures are read from
 * the JVM's memory bean when the object is built. Status elements are added to a left or a right
 * column, and that column is re-sorted by element order on every add. Each element carries status
 * items whose text can be formatted again in another locale from a stored bundle key, an active
 * flag, and active and inactive icon bytes loaded from class resources.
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

public class SystemMap implements Serializable {
    private static final long serialVersionUID = 8768918554688884581L;

    private List<SystemMapElement> rightColumn = new ArrayList<SystemMapElement>();
    private List<SystemMapElement> leftColumn = new ArrayList<SystemMapElement>();
    private String gatewayAddress;
    private NodeRole gatewayRole;
    private ActivityLevel gatewayActivityLevel;
    private ProjectState projState;
    private Version gatewayVersion;
    /**
     * Null until setGatewayArch is called; the constructor does not set it.
     */
    private String gatewayArch;
    private boolean gatewayClusterEnabled;
    private boolean isClusterConnected;
    private long usedMemory;
    private long maxMemory;
    private double cpuUsage;

    public SystemMap(Version gatewayVersion, boolean gatewayClusterEnabled, String gatewayAddress,
                     NodeRole gatewayRole, ActivityLevel gatewayActivityLevel, ProjectState projectState, double cpuUsage) {
        super();

        this.gatewayVersion = gatewayVersion;
        this.gatewayClusterEnabled = gatewayClusterEnabled;
        this.gatewayAddress = gatewayAddress;
        this.gatewayRole = gatewayRole;
        this.gatewayActivityLevel = gatewayActivityLevel;
        this.cpuUsage = cpuUsage;
        // Starts as connected; only setClusterConnected changes it.
        this.isClusterConnected = true;
        this.projState = projectState;

        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        usedMemory = memoryBean.getHeapMemoryUsage().getUsed();
        // getMax can be -1 when the JVM reports no defined heap maximum.
        maxMemory = memoryBean.getHeapMemoryUsage().getMax();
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

    public enum Column {
        Right,
        Left
    }

    public void addElement(Column column, SystemMapElement element) {
        switch (column) {
            case Left:
                leftColumn.add(element);
                // Sorting after each add keeps the column ordered by element order;
                // Collections.sort is stable, so elements with equal orders keep their insertion
                // order.
                Collections.sort(leftColumn);
                break;
            case Right:
                rightColumn.add(element);
                Collections.sort(rightColumn);
                break;
        }
    }

    public int getRows() {
        // The larger column sets the row count, and it is never less than one: 3 left and 1 right
        // give 3, and two empty columns give 1.
        return Math.max(1, Math.max(leftColumn.size(), rightColumn.size()));
    }

    public List<SystemMapElement> getRightColumn() {
        return rightColumn;
    }

    public List<SystemMapElement> getLeftColumn() {
        return leftColumn;
    }

    public boolean isClusterConnected() {
        return isClusterConnected;
    }

    public void setActivityLevel(ActivityLevel level) {
        gatewayActivityLevel = level;
    }

    public void setProjectState(ProjectState state) {
        projState = state;
    }

    public void setClusterConnected(boolean connected) {
        isClusterConnected = connected;
    }

    public ProjectState getProjectState() {
        return projState;
    }

    /**
     * One box in a column, placed by its order and titled by a key.
     */
    public static class SystemMapElement implements Serializable, Comparable<SystemMapElement> {
        private int order;
        private String titleKey;
        private String statusPanelLink;

        /**
         * LinkedList keeps items in the order they were added.
         */
        private List<StatusItem> statusItems = new LinkedList<StatusItem>();
        /**
         * Elements start active; the count helpers below make them inactive when the count is
         * zero.
         */
        private boolean active = true;

        private byte[] activeIcon;
        private byte[] inactiveIcon;

        public SystemMapElement(int order, String titleKey, String statusPanelLink) {
            this.order = order;
            this.titleKey = titleKey;
            this.statusPanelLink = statusPanelLink;
        }
        public void addNumConnectedStatusItem(int numConnected, int total) {
            // Fewer connected than total gives a warning: 2 of 3 is Warning, 3 of 3 is Normal, and
            // 0 of 0 is Normal but marks the element inactive.
            addStatusItemf((numConnected < total ? StatusItemState.Warning : StatusItemState.Normal),
                    "SystemMap.NumConnected", numConnected, total);
            if (total == 0) {
                setActive(false);
            }
        }

        public void addNumOpenStatusItem(int numOpen) {
            addStatusItemf(StatusItemState.Normal, "SystemMap.NumOpen", numOpen);
            // Zero open items marks the element inactive, while the item itself stays Normal.
            if (numOpen == 0) {
                setActive(false);
            }
        }
        public void addStatusItemf(StatusItemState state, String bundleKey, Object... args) {
            // Text formatted now in the default locale is kept as the fallback, and the key and
            // arguments are kept so getDisplay can format the text again in another locale.
            addStatusItem(new StatusItem(
                    state,
                    BundleUtil.get().getStringLenient(
                            Locale.getDefault(),
                            bundleKey,
                            args),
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
        public int compareTo(SystemMapElement other) {
            // Ascending by order; equal orders compare as equal.
            return new Integer(order).compareTo(other.order);
        }

        public String getTitle() {
            // Returns the title key, not localized text.
            return titleKey;
        }

        public String getStatusPanelLink() {
            return statusPanelLink;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /**
         * A status line with a severity; when it is built from display text alone it has no key,
         * so getDisplay always returns that text.
         */
        public static class StatusItem implements Serializable {
            String display;
            String key;
            Object [] args;
            StatusItemState state;

            public StatusItem(StatusItemState state, String msgFallback, String messageKey, Object... messageArgs) {
                this.display = msgFallback;
                this.key = messageKey;
                this.args = messageArgs;
                this.state = state;
            }

            public StatusItem(String display, StatusItemState state) {
                this.display = display;
                this.state = state;
            }

            public String getDisplay(Locale locale) {
                // Formats from the bundle only when a key was stored and the bundle has it;
                // otherwise it returns the stored text.
                return (key != null && BundleUtil.get().isKeyPresent(key)
                        ? BundleUtil.get().getStringLenient(locale, key, args)
                        : display);
            }

            public StatusItemState getState() {
                return state;
            }
        }

        public enum StatusItemState {
            Normal,
            Warning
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

        public void setIcons(Class<?> relativeTo, String pathPattern) throws IOException {
            // The pattern receives "active" or "inactive" as its %s argument, so "icons/db_%s.png"
            // becomes "icons/db_active.png", which is looked up with the given class's
            // getResourceAsStream.
            InputStream activeInput = relativeTo.getResourceAsStream(String.format(pathPattern, "active"));
            try {
                setActiveIcon(IOUtils.toByteArray(activeInput));
            } finally {
                // Closes the stream even when reading fails; an IOException from reading still
                // reaches the caller.
                IOUtils.closeQuietly(activeInput);
            }

            InputStream inactiveInput = relativeTo.getResourceAsStream(String.format(pathPattern, "inactive"));
            try {
                setInactiveIcon(IOUtils.toByteArray(inactiveInput));
            } finally {
                IOUtils.closeQuietly(inactiveInput);
            }
        }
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

    public void setGatewayArch(String arch) {
        gatewayArch = arch;
    }

    public String getGatewayArch() {
        return gatewayArch;
    }
}
