/*
 * Holds the settings for one outgoing network connection as a mutable, serializable bean. Each
 * field starts with a default and has a plain getter and setter that stores whatever value is
 * given, with no range or null checks. Equality compares the connection and timing settings but
 * not the connection type or the description text.
 */
package com.garvozo.ignition.gateway.gan;

import java.io.Serializable;
import java.util.Objects;

public class GanSetupItem implements Serializable {

  /**
   * Host starts as an empty string rather than null, so two freshly created items compare equal on
   * this field.
   */
  private String host = "";
  private int port = 8060;
  private boolean enabled = true;
  private boolean enableSsl = true;
  /**
   * Unlike host and description, this starts as null. It is also left out of equals, so two items
   * that differ only here compare equal.
   */
  private String connectionType;

  private int pingRate = 1000;
  private int pingTimeout = 300;
  private int pingMaxMissed = 30;
  private int websocketTimeout = 10000;
  private int httpConnectTimeout = 10000;// Default connect timeout of 10 seconds
  private int httpReadTimeout = 60000;// Default read timeout of 1 minute

  /**
   * Also left out of equals, so editing only the description does not change how two items
   * compare.
   */
  private String description = "";
  /**
   * Send and receive thread counts both default to 5 and are compared independently in equals.
   */
  private int sendThreads = 5;
  private int receiveThreads = 5;

  /**
   * Defaults to false, so a new item opts out unless the setter is called.
   */
  private boolean allowJavaSerialization = false;

  public String getHost() {
      return host;
  }

  public void setHost(String host) {
      this.host = host;
  }

  public int getPort() {
      return port;
  }

  public void setPort(int port) {
      this.port = port;
  }

  public boolean isEnabled() {
      return enabled;
  }

  public void setEnabled(boolean enabled) {
      this.enabled = enabled;
  }

  public boolean sslEnabled() {
      return enableSsl;
  }

  public void setEnableSsl(boolean enableSsl) {
      this.enableSsl = enableSsl;
  }

  public String getConnectionType() {
      return connectionType;
  }

  public void setConnectionType(String connectionType) {
      this.connectionType = connectionType;
  }

  public int getHttpReadTimeout() {
      return httpReadTimeout;
  }

  public void setHttpReadTimeout(int httpReadTimeout) {
      this.httpReadTimeout = httpReadTimeout;
  }

  public int getHttpConnectTimeout() {
      return httpConnectTimeout;
  }

  public void setHttpConnectTimeout(int httpConnectTimeout) {
      this.httpConnectTimeout = httpConnectTimeout;
  }

  public int getWebsocketTimeout() {
      return websocketTimeout;
  }

  public void setWebsocketTimeout(int websocketTimeout) {
      this.websocketTimeout = websocketTimeout;
  }

  public int getPingMaxMissed() {
      return pingMaxMissed;
  }

  public void setPingMaxMissed(int pingMaxMissed) {
      this.pingMaxMissed = pingMaxMissed;
  }

  public int getPingTimeout() {
      return pingTimeout;
  }

  public void setPingTimeout(int pingTimeout) {
      this.pingTimeout = pingTimeout;
  }

  public int getPingRate() {
      return pingRate;
  }

  public void setPingRate(int pingRate) {
      this.pingRate = pingRate;
  }

  public String getDescription() {
      return description;
  }

  public void setDescription(String description) {
      this.description = description;
  }

  public int getSendThreads() {
      return sendThreads;
  }

  public void setSendThreads(int threads) {
      this.sendThreads = threads;
  }

  public int getReceiveThreads() {
      return receiveThreads;
  }

  public void setReceiveThreads(int threads) {
      this.receiveThreads = threads;
  }

  public boolean allowJavaSerialization() {
      return allowJavaSerialization;
  }

  public void setAllowJavaSerialization(boolean allowJavaSerialization) {
      this.allowJavaSerialization = allowJavaSerialization;
  }

  @Override
  public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null) return false;
      // Comparing exact classes instead of using instanceof means an instance of any subclass
      // never equals a plain GanSetupItem, even with identical settings.
      if (getClass() != o.getClass()) return false;

      GanSetupItem gsi = (GanSetupItem) o;

      // Objects.equals boxes the primitive fields and compares their values. For host, two null
      // hosts count as equal, while a null host against a non-null one does not.
      return (
          Objects.equals(host, gsi.getHost())
              && Objects.equals(port, gsi.getPort())
              && Objects.equals(enabled, gsi.isEnabled())
              && Objects.equals(enableSsl, gsi.sslEnabled())
              && Objects.equals(pingRate, gsi.getPingRate())
              && Objects.equals(pingTimeout, gsi.getPingTimeout())
              && Objects.equals(pingMaxMissed, gsi.getPingMaxMissed())
              && Objects.equals(websocketTimeout, gsi.getWebsocketTimeout())
              && Objects.equals(httpConnectTimeout, gsi.getHttpConnectTimeout())
              && Objects.equals(httpReadTimeout, gsi.getHttpReadTimeout())
              && Objects.equals(receiveThreads, gsi.getReceiveThreads())
              && Objects.equals(sendThreads, gsi.getSendThreads())
              && Objects.equals(allowJavaSerialization, gsi.allowJavaSerialization())
          );
  }
}
