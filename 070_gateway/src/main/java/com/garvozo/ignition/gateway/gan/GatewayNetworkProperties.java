/*
 * Collects the gateway network's configurable settings as static typed properties, each built from
 * a key, a value type and a default. Annotations carry the default as text, a description and
 * sometimes a lower bound. The class cannot be instantiated: callers read the constants directly
 * or resolve one by name through the two lookup methods. Those methods map a case-insensitive name
 * to an integer or boolean property and return null for any name they do not know. Not every
 * constant is reachable through a lookup, because the string, enum and several integer properties
 * have no case.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;

public class GatewayNetworkProperties {
  /**
   * The private constructor keeps this a constant holder, so nothing creates instances.
   */
  private GatewayNetworkProperties() {
  }

  /**
   * Has a default annotation but no description, unlike most of the properties that follow. The
   * annotation text and the constructor default are separate literals, so changing one means
   * changing the other.
   */
  @DefaultValue("true")
  public static final BasicProperty<Boolean> Enabled = new BasicProperty<>("enabled", Boolean.class, true);

  @Description(
      "If true, only connections that use SSL to encrypt traffic " +
          "will be allowed. This setting only applies to incoming connections.\n"
  )
  @DefaultValue("true")
  public static final BasicProperty<Boolean> RequireSSL =
      new BasicProperty<>("requireSSL", Boolean.class, true);

  @Description(
      "Enforces two-way SSL authentication. If true, you will need to install the remote machine's certificate on this machine, " +
          "in addition to manual approval of this machine's certificate on the remote machine.\n"
  )
  @DefaultValue("true")
  public static final BasicProperty<Boolean> RequireTwoWayAuth =
      new BasicProperty<>("requireTwoWayAuth", Boolean.class, true);

  /**
   * Still declared with a key and a default although its own description marks it as no longer
   * used, and neither lookup method returns it.
   */
  @Description(
      "DEPRECATED: This property has been superceded by the dataChannelQueueSize property " +
          "and the dataChannelThreadPoolMax property, and is no longer used internally.\n"
  )
  @DefaultValue("100")
  public static final BasicProperty<Integer> ReceiveQueueMax =
      new BasicProperty<>("receiveQueueMax", Integer.class, 100);

  /**
   * Deprecated like the entry above and likewise missing from the integer lookup.
   */
  @Description("DEPRECATED: This property is no longer used within the gateway network system.\n")
  @DefaultValue("60")
  public static final BasicProperty<Integer> OverloadWaitSecs =
      new BasicProperty<>("overloadWaitSecs", Integer.class, 60);

  @Description("If false, only outward connections defined on this gateway will be allowed.\n")
  @DefaultValue("true")
  public static final BasicProperty<Boolean> AllowIncoming =
      new BasicProperty<>("allowIncoming", Boolean.class, true);

  /**
   * The annotation text names the same enum constant that is passed as the real default,
   * ApprovedOnly, so renaming that constant also requires updating the string.
   */
  @Description("Dictates what connections are allowed. If set to 'Approved', " +
      "incoming connections must be approved from the Incoming Connections page.\n"
  )
  @DefaultValue("ApprovedOnly")
  public static final BasicProperty<ConnectionSecurityPolicy> SecurityPolicy =
      new BasicProperty<>("securityPolicy", ConnectionSecurityPolicy.class, ConnectionSecurityPolicy.ApprovedOnly);

  /**
   * Defaults to an empty string. As a String property it cannot be resolved through either lookup
   * method.
   */
  @Description("If connection policy is set to Specified List, " +
      "this is the comma-separated list of ${GATEWAY} names which will be allowed to connect.\n"
  )
  @DefaultValue("")
  public static final BasicProperty<String> Whitelist =
      new BasicProperty<>("whitelist", String.class, "");

  @Description(
      "The maximum number of proxy hops which could be used to reach the destination Gateway. " +
          "Any number less than or equal to zero is equivalent to no proxy hops allowed.\n"
  )
  @DefaultValue("0")
  public static final BasicProperty<Integer> AllowedProxyHops =
      new BasicProperty<>("allowedProxyHops", Integer.class, 0);

  @Description(
      "The maximum number of milliseconds that a websocket is allowed to remain idle before it is closed. " +
          "This value should always be set higher than outgoing connection ping rates to avoid premature connection termination.\n"
  )
  @DefaultValue("30000")
  @Minimum("1")
  public static final BasicProperty<Integer> WebsocketSessionIdleTimeout =
      new BasicProperty<>("websocketSessionIdleTimeout", Integer.class, 30000);

  /**
   * Has no minimum annotation, so zero stays a legal value, which its description uses to turn
   * cleaning off. It is an integer property but has no case in the integer lookup.
   */
  @Description(
      "The maximum number of hours that a gateway network temporary " +
          "file will be retained. Files older than this value will be purged. Set to 0 to disable cleaning of temporary files.\n"
  )
  @DefaultValue("24")
  public static final BasicProperty<Integer> TempFilesMaxAgeHours =
      new BasicProperty<>("tempFilesMaxAgeHours", Integer.class, 24);

  /**
   * Also has no minimum, allowing zero, while the timeout and missed-ping settings below require
   * at least 1.
   */
  @Description(
      "How often, in milliseconds, to send a ping to a remote machine. " +
          "This will allow an incoming connection's health to be monitored. Set to 0 to disable pings sent from an incoming connection.\n"
  )
  @DefaultValue("5000")
  public static final BasicProperty<Integer> IncomingPingRateMillis =
      new BasicProperty<>("incomingPingRateMillis", Integer.class, 5000);

  @Description("The maximum time, in milliseconds, allowed for a ping response. Pings that time out are counted as missed pings.\n")
  @DefaultValue("300")
  @Minimum("1")
  public static final BasicProperty<Integer> IncomingPingTimeoutMillis =
      new BasicProperty<>("incomingPingTimeoutMillis", Integer.class, 300);

  @Description("The amount of missed pings that will force an incoming connection to be considered faulted.\n")
  @DefaultValue("12")
  @Minimum("1")
  public static final BasicProperty<Integer> IncomingPingMaxMissed =
      new BasicProperty<>("incomingPingMaxMissed", Integer.class, 12);

  @Description("If enabled on a proxy gateway, this setting will intercept recurring service enumeration calls " +
      "that the proxy gateway normally passes along. If the proxy gateway already has the service enumeration information " +
      "available locally, then that information is returned directly instead of forwarding the call. " +
      "Doing so can significantly cut down on the volume of recurring service enumeration calls on a large gateway network.\n")
  @DefaultValue("false")
  public static final BasicProperty<Boolean> ProxyInterceptServiceCalls =
      new BasicProperty<>("proxyInterceptServiceCalls", Boolean.class, false);

  // Not documented
  public static final BasicProperty<Boolean> AllowJavaSerialization =
      new BasicProperty<>("allowJavaSerialization", Boolean.class, false);

  /**
   * This property and the two thread pool sizes each declare only their own minimum of 1. No
   * constraint ties the initial pool size to the maximum.
   */
  @Description("The size of the queue backing the data channel thread pool. If the queue becomes full, " +
      "new threads will be created in the data channel thread pool."
  )
  @Minimum("1")
  @DefaultValue("50")
  public static final BasicProperty<Integer> DataChannelQueueSize =
      new BasicProperty<>("dataChannelQueueSize", Integer.class, 50);

  @Description("The initial number of threads that are created for the data channel thread pool. " +
      "This thread pool is used to process incoming messages."
  )
  @Minimum("1")
  @DefaultValue("5")
  public static final BasicProperty<Integer> DataChannelThreadPoolInitialSize =
      new BasicProperty<>("dataChannelThreadPoolInitialSize", Integer.class, 5);

  @Description("The maximum number of threads that can be created by the data channel thread pool. " +
      "This thread pool is used to process incoming messages."
  )
  @Minimum("1")
  @DefaultValue("100")
  public static final BasicProperty<Integer> DataChannelThreadPoolMaxSize =
      new BasicProperty<>("dataChannelThreadPoolMaxSize", Integer.class, 100);

  @Description("The maximum number of HTTP connections that can be created in the gateway network HTTPClient connection pool.\n")
  @DefaultValue("100")
  @Minimum("1")
  public static final BasicProperty<Integer> HttpClientMaxConnections =
      new BasicProperty<>("httpClientMaxConnections", Integer.class, 100);

  /**
   * Lowercases the name before matching, so 'AllowedProxyHops' and 'allowedproxyhops' both
   * resolve. A null name throws from toLowerCase, and an unknown name returns null, which callers
   * must check.
   */
  static Property<Integer> intPropertyFromFieldName(String fieldName) {
    return switch (fieldName.toLowerCase()) {
      case "allowedproxyhops" -> AllowedProxyHops;
      case "websocketsessionidletimeout" -> WebsocketSessionIdleTimeout;
      // Matched names do not always equal the property keys. 'incomingPingRate' resolves to the
      // property keyed incomingPingRateMillis, while that key itself, lowercased to
      // 'incomingpingratemillis', falls to the default case and returns null. The same holds for
      // the timeout entry.
      case "incomingpingrate" -> IncomingPingRateMillis;
      case "incomingpingtimeout" -> IncomingPingTimeoutMillis;
      case "incomingpingmaxmissed" -> IncomingPingMaxMissed;
      case "datachannelqueuesize" -> DataChannelQueueSize;
      case "datachannelthreadpoolinitialsize" -> DataChannelThreadPoolInitialSize;
      case "datachannelthreadpoolmaxsize" -> DataChannelThreadPoolMaxSize;
      case "httpclientmaxconnections" -> HttpClientMaxConnections;
      default -> null;
    };
  }

  /**
   * Works like the integer lookup, with the same lowercasing and the same null result for unknown
   * names. Every Boolean property declared above has a case here.
   */
  static Property<Boolean> boolPropertyFromFieldName(String fieldName) {
    return switch (fieldName.toLowerCase()) {
      case "enabled" -> Enabled;
      case "requiressl" -> RequireSSL;
      case "requiretwowayauth" -> RequireTwoWayAuth;
      case "allowincoming" -> AllowIncoming;
      // Takes a short name: 'proxyIntercept' resolves to the property keyed
      // proxyInterceptServiceCalls, whereas the full key returns null.
      case "proxyintercept" -> ProxyInterceptServiceCalls;
      case "allowjavaserialization" -> AllowJavaSerialization;
      default -> null;
    };
  }
}
