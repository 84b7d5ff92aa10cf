/*
 * Holds the static property definitions for SMS notifications. There are five profile-level
 * properties (message, throttled message, delay between contacts, test mode, acknowledge message)
 * and one per-alarm custom message property. Each constructor fixes the key, the display-name key
 * and the value type. The static block then marks four of them as expression sources with defaults
 * from localized bundle strings, and gives test mode a false default with yes/no options.
 */
package com.garvozo.ignition.alarming.notification.sms.profile;

import com.garvozo.ignition.alarming.common.notification.BasicNotificationProfileProperty;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.BasicAlarmProperty;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties associated only with the Sms notification subsystem. Types and defaults are maintained here.
 */
public class SmsProperties {
    /**
     * Private so the class is used only for its constants and is never instantiated.
     */
    private SmsProperties() {
    }


    /***********************************************************
     * Notification Profile properties
     **********************************************************/

    public static final BasicNotificationProfileProperty<String> MESSAGE =
        new BasicNotificationProfileProperty<>(
            "message",
            "SmsNotification.Properties.Message.DisplayName",
            null,
            String.class);

    public static final BasicNotificationProfileProperty<String> THROTTLED_MESSAGE =
        new BasicNotificationProfileProperty<>(
            "throttledMessage",
                "SmsNotification.Properties.ThrottledMessage.DisplayName",
            null,
            String.class);

    /**
     * The string key differs from the constant's name; the key is the identifier the property
     * carries, not the Java field name.
     */
    public static final BasicNotificationProfileProperty<Long> TIME_BETWEEN_NOTIFICATIONS =
        new BasicNotificationProfileProperty<>(
            "delayBetweenContact",
            "SmsNotification.Properties.TimeBetweenNotifications.DisplayName",
            null,
            Long.class);

    public static final BasicNotificationProfileProperty<Boolean> TEST_MODE =
        new BasicNotificationProfileProperty<>(
            "testMode",
            "SmsNotification.Properties.TestMode.DisplayName",
            null,
            Boolean.class);

    public static final BasicNotificationProfileProperty<String> ACKNOWLEDGE_MESSAGE =
        new BasicNotificationProfileProperty<>(
            "acknowledgeMessage",
            "SmsNotification.Properties.AcknowledgeMessage.DisplayName",
            null,
            String.class);

    /**
     * Unlike the others, this is an alarm-level property with an empty-string default. Its
     * display, category and description come from bundle keys rather than from the static block.
     */
    public static final AlarmProperty<String> CUSTOM_MESSAGE =
        new BasicAlarmProperty<>(
            "CustomSmsMessage",
            String.class,
            "",
            "SmsNotification.Properties.ExtendedConfig.CustomMessage",
            "SmsNotification.Properties.ExtendedConfig.Category",
            "SmsNotification.Properties.ExtendedConfig.CustomMessage.Desc",
            true,
            false);

    static {
        MESSAGE.setExpressionSource(true);
        MESSAGE.setDefaultValue(BundleUtil.i18n("SmsNotification.Properties.Message.DefaultValue"));

        THROTTLED_MESSAGE.setExpressionSource(true);
        THROTTLED_MESSAGE.setDefaultValue(BundleUtil.i18n("SmsNotification.Properties.ThrottledMessage.DefaultValue"));

        TIME_BETWEEN_NOTIFICATIONS.setExpressionSource(true);
        ((BasicNotificationProfileProperty) TIME_BETWEEN_NOTIFICATIONS).setDefaultValue(BundleUtil.i18n("SmsNotification.Properties.TimeBetweenNotifications.DefaultValue"));

        ACKNOWLEDGE_MESSAGE.setExpressionSource(true);
        ACKNOWLEDGE_MESSAGE.setDefaultValue(BundleUtil.i18n("SmsNotification.Properties.AcknowledgeMessage.DefaultValue"));
        
        // Test mode is not an expression source. It starts false and offers only the two options
        // below.
        TEST_MODE.setDefaultValue(false);
        List<ConfigurationProperty.Option<Boolean>> options = new ArrayList<>();
        // The options map true and false to the localized "yes" and "no" labels, in that order.
        options.add(new ConfigurationProperty.Option(true, new LocalizedString("words.yes")));
        options.add(new ConfigurationProperty.Option(false, new LocalizedString("words.no")));
        TEST_MODE.setOptions(options);
    }
}
