/*
 * Immutable connection, threading and addressing settings for MelsecClient, built through Builder
 * or newConfig. Builder starts from defaults (port 5001, 5000 ms connect and request timeouts, 16
 * idle seconds, lazy and persistent on, series iQR, empty local address). build checks hostname
 * and port, then fills any null executor, scheduler, event loop or wheel timer from the shared
 * instances in Melsec. The network number, PC number and destination module numbers are only
 * stored and returned here.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec;

import com.google.common.base.Preconditions;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.HashedWheelTimer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class MelsecClientConfig {

  private final String hostname;
  private final int port;
  /**
   * Empty means no local bind; MelsecClient binds only when this is non-null and non-empty.
   */
  private final String localAddress;

  /**
   * Milliseconds, handed to Netty as CONNECT_TIMEOUT_MILLIS.
   */
  private final int connectTimeout;
  private final int requestTimeout;
  /**
   * Passed to the channel state machine as its max idle seconds.
   */
  private final int maxIdleSeconds;
  private final boolean lazy;
  private final boolean persistent;

  private final ExecutorService executor;
  private final ScheduledExecutorService scheduler;
  /**
   * Event loop group the client's bootstrap registers each new channel with.
   */
  private final NioEventLoopGroup eventLoop;
  private final HashedWheelTimer wheelTimer;

  /**
   * Picks the serializer variant for every request the client encodes.
   */
  private final MelsecSeries series;
  private final short networkNumber;
  private final short pcNumber;
  private final int destinationModuleStationNumber;
  private final int destinationIoModuleNumber;

  public MelsecClientConfig(
    String hostname,
    int port,
    String localAddress,
    int connectTimeout,
    int requestTimeout,
    int maxIdleSeconds,
    boolean lazy,
    boolean persistent,
    ExecutorService executor,
    ScheduledExecutorService scheduler,
    NioEventLoopGroup eventLoop,
    HashedWheelTimer wheelTimer,
    MelsecSeries series,
    short networkNumber,
    short pcNumber,
    int destinationModuleStationNumber,
    int destinationIoModuleNumber) {
    this.hostname = hostname;
    this.port = port;
    this.localAddress = localAddress;
    this.connectTimeout = connectTimeout;
    this.requestTimeout = requestTimeout;
    this.maxIdleSeconds = maxIdleSeconds;
    this.lazy = lazy;
    this.persistent = persistent;
    this.executor = executor;
    this.scheduler = scheduler;
    this.eventLoop = eventLoop;
    this.wheelTimer = wheelTimer;
    this.series = series;
    this.networkNumber = networkNumber;
    this.pcNumber = pcNumber;
    this.destinationModuleStationNumber = destinationModuleStationNumber;
    this.destinationIoModuleNumber = destinationIoModuleNumber;
  }

  public String getHostname() {
    return hostname;
  }

  public int getPort() {
    return port;
  }

  public String getLocalAddress() {
    return localAddress;
  }

  public int getConnectTimeout() {
    return connectTimeout;
  }

  public int getRequestTimeout() {
    return requestTimeout;
  }

  public int getMaxIdleSeconds() {
    return maxIdleSeconds;
  }

  public boolean isLazy() {
    return lazy;
  }

  public boolean isPersistent() {
    return persistent;
  }

  public ExecutorService getExecutor() {
    return executor;
  }

  public ScheduledExecutorService getScheduler() {
    return scheduler;
  }

  public NioEventLoopGroup getEventLoop() {
    return eventLoop;
  }

  public HashedWheelTimer getWheelTimer() {
    return wheelTimer;
  }

  public MelsecSeries getSeries() {
    return series;
  }

  /**
   * Lets callers set up a fresh Builder in a lambda, e.g. newConfig(b -> b.setHostname(host)), and
   * returns build's result, so the same checks and defaults apply.
   */
  public static MelsecClientConfig newConfig(Consumer<Builder> builderConsumer) {
    Builder b = new Builder();
    builderConsumer.accept(b);
    return b.build();
  }

  public short getNetworkNumber() {
    return networkNumber;
  }

  public short getPcNumber() {
    return pcNumber;
  }

  public int getDestinationModuleStationNumber() {
    return destinationModuleStationNumber;
  }

  public int getDestinationIoModuleNumber() {
    return destinationIoModuleNumber;
  }

  /**
   * build writes the filled-in shared instances back into this builder's fields, so a later build
   * on the same builder reuses them.
   */
  public static class Builder implements Supplier<MelsecClientConfig> {

    private String hostname;
    private int port = 5001;
    private String localAddress = "";

    private int connectTimeout = 5000;
    private int requestTimeout = 5000;
    private int maxIdleSeconds = 16;
    private boolean lazy = true;
    private boolean persistent = true;

    private ExecutorService executor;
    private ScheduledExecutorService scheduler;
    private NioEventLoopGroup eventLoop;
    private HashedWheelTimer wheelTimer;

    private MelsecSeries series = MelsecSeries.iQR;

    /**
     * With no setter called these four numbers stay 0, the Java field default.
     */
    private short networkNumber;
    private short pcNumber;
    private int destinationModuleStationNumber;
    private int destinationIoModuleNumber;

    public Builder() {}

    public Builder setHostname(String hostname) {
      this.hostname = hostname;
      return this;
    }

    public Builder setPort(int port) {
      this.port = port;
      return this;
    }

    public Builder setLocalAddress(String localAddress) {
      this.localAddress = localAddress;
      return this;
    }

    public Builder setConnectTimeout(int connectTimeout) {
      this.connectTimeout = connectTimeout;
      return this;
    }

    public Builder setRequestTimeout(int requestTimeout) {
      this.requestTimeout = requestTimeout;
      return this;
    }

    public Builder setNetworkNumber(short networkNumber) {
      this.networkNumber = networkNumber;
      return this;
    }

    public Builder setPcNumber(short pcNumber) {
      this.pcNumber = pcNumber;
      return this;
    }

    public Builder setDestinationModuleStationNumber(int destinationModuleStationNumber) {
      this.destinationModuleStationNumber = destinationModuleStationNumber;
      return this;
    }

    public Builder setDestinationIoModuleNumber(int destinationIoModuleNumber) {
      this.destinationIoModuleNumber = destinationIoModuleNumber;
      return this;
    }

    public Builder setMaxIdleSeconds(int maxIdleSeconds) {
      this.maxIdleSeconds = maxIdleSeconds;
      return this;
    }

    public Builder setLazy(boolean lazy) {
      this.lazy = lazy;
      return this;
    }

    public Builder setPersistent(boolean persistent) {
      this.persistent = persistent;
      return this;
    }

    public Builder setExecutor(ExecutorService executor) {
      this.executor = executor;
      return this;
    }

    public Builder setScheduler(ScheduledExecutorService scheduler) {
      this.scheduler = scheduler;
      return this;
    }

    public Builder setEventLoop(NioEventLoopGroup eventLoop) {
      this.eventLoop = eventLoop;
      return this;
    }

    public Builder setWheelTimer(HashedWheelTimer wheelTimer) {
      this.wheelTimer = wheelTimer;
      return this;
    }

    public Builder setSeries(MelsecSeries series) {
      this.series = series;
      return this;
    }

    /**
     * Supplier form of build, so a Builder fits where a Supplier<MelsecClientConfig> is expected;
     * each call creates a new config.
     */
    @Override
    public MelsecClientConfig get() {
      return build();
    }

    public MelsecClientConfig build() {
      // A null hostname throws NullPointerException; a port outside 1 to 65535, such as 0 or
      // 70000, throws IllegalArgumentException with message "port".
      Preconditions.checkNotNull(hostname, "hostname");
      Preconditions.checkArgument(port > 0 && port < 65536, "port");

      // Only null resources are replaced, so instances the caller set are kept as given.
      if (executor == null) {
        executor = Melsec.sharedExecutor();
      }
      if (scheduler == null) {
        scheduler = Melsec.sharedScheduler();
      }
      if (eventLoop == null) {
        eventLoop = Melsec.sharedEventLoop();
      }
      if (wheelTimer == null) {
        wheelTimer = Melsec.sharedWheelTimer();
      }

      return new MelsecClientConfig(
        hostname,
        port,
        localAddress,
        connectTimeout,
        requestTimeout,
        maxIdleSeconds,
        lazy,
        persistent,
        executor,
        scheduler,
        eventLoop,
        wheelTimer,
        series,
        networkNumber,
        pcNumber,
        destinationModuleStationNumber,
        destinationIoModuleNumber);
    }
  }
}
