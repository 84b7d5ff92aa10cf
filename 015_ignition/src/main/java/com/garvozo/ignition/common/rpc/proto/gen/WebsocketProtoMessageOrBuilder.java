package com.garvozo.ignition.common.rpc.proto.gen;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by the websocket message and its builder; the has* methods say whether
 * each sub-message is set.
 */
public interface WebsocketProtoMessageOrBuilder extends MessageOrBuilder {

  /**
   * @return Whether the connectionMode field is set.
   */
  boolean hasConnectionMode();
  /**
   * @return The connectionMode.
   */
  WebsocketProtoMessage.ConnectionMode getConnectionMode();

  WebsocketProtoMessage.ConnectionModeOrBuilder getConnectionModeOrBuilder();

  /**
   * @return Whether the pushNotifications field is set.
   */
  boolean hasPushNotifications();
  /**
   * @return The pushNotifications.
   */
  WebsocketProtoMessage.PushNotifications getPushNotifications();

  WebsocketProtoMessage.PushNotificationsOrBuilder getPushNotificationsOrBuilder();

  /**
   * @return Whether the notificationsPending field is set.
   */
  boolean hasNotificationsPending();
  /**
   * @return The notificationsPending.
   */
  WebsocketProtoMessage.NotificationsPending getNotificationsPending();

  WebsocketProtoMessage.NotificationsPendingOrBuilder getNotificationsPendingOrBuilder();

  /**
   * The three sub-messages form one choice, and this reports which of them, if any, is the one
   * set.
   */
  public WebsocketProtoMessage.MessageCase getMessageCase();
}
