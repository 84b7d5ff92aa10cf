/*
 * Declares the configuration properties for email notifications. These are per-profile
 * notification properties (addresses, subject, message texts, recipient type, flags and retry
 * settings) and two alarm-level properties for a custom subject and message. The constructor
 * throws, so the class is used only through its constants. The static block runs once at class
 * load and completes the properties: it sets defaults, marks the subject and message texts as
 * expressions, attaches alarm-event variables, and sets the option lists for the boolean and
 * recipient type choices.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.google.common.collect.Lists;
import com.garvozo.ignition.alarming.common.notification.BasicNotificationProfileProperty;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.BasicAlarmProperty;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EmailProperties {

    /**
     * Throws even when called through reflection, so no instance can ever exist.
     */
    private EmailProperties() {
        throw new IllegalStateException("Utility class");

    }

    /**
     * Each notification property takes a name, a display-name bundle key, null and its value type.
     * Defaults and options are filled in later, in the static block.
     */
    public static final BasicNotificationProfileProperty<String> EMAIL_ADDRESS =
        new BasicNotificationProfileProperty<>(
            "emailAddress",
            "EmailNotification.Email.DisplayName",
            null,
            String.class
        );

    public static final BasicNotificationProfileProperty<String> FROM_ADDRESS =
        new BasicNotificationProfileProperty<>(
            "fromAddress",
            "EmailNotification.FromAddress.DisplayName",
            null,
            String.class
        );

    public static final BasicNotificationProfileProperty<String> SUBJECT =
        new BasicNotificationProfileProperty<>(
            "subject",
            "EmailNotification.Subject.DisplayName",
            null,
            String.class
        );

    public static final BasicNotificationProfileProperty<String> MESSAGE =
        new BasicNotificationProfileProperty<>(
            "message",
            "EmailNotification.Message.DisplayName",
            null,
            String.class
        );

    public static final BasicNotificationProfileProperty<String> THROTTLED_MESSAGE =
        new BasicNotificationProfileProperty<>(
            "throttledMessage",
            "EmailNotification.ThrottledMessage.Displayname",
            null,
            String.class
        );

    public static final BasicNotificationProfileProperty<String> RECIPIENT_TYPE =
        new BasicNotificationProfileProperty<>(
            "recipientType",
            "EmailNotification.RecipientType.DisplayName",
            null,
            String.class
        );

    public static final BasicNotificationProfileProperty<Boolean> SEND_ACK =
        new BasicNotificationProfileProperty<>(
            "sendAck",
            "EmailNotification.SendAcknowledgement.DisplayName",
            null,
            Boolean.class
        );

    public static final BasicNotificationProfileProperty<Boolean> TEST_MODE =
        new BasicNotificationProfileProperty<>(
            "testMode",
            "EmailNotification.TestMode.DisplayName",
            null,
            Boolean.class
        );

    public static final BasicNotificationProfileProperty<Integer> RETRY_COUNT =
        new BasicNotificationProfileProperty<>(
            "retryCount",
            "EmailNotification.RetryCount.DisplayName",
            null,
            Integer.class
        );

    public static final BasicNotificationProfileProperty<Integer> RETRY_DELAY =
        new BasicNotificationProfileProperty<>(
            "retryDelay",
            "EmailNotification.RetryDelay.DisplayName",
            null,
            Integer.class
        );

    /**
     * The alarm-level properties default to an empty string and carry display, category and
     * description bundle keys, followed by two boolean flags.
     */
    public static final AlarmProperty<String> CUSTOM_SUBJECT =
        new BasicAlarmProperty<>(
            "CustomEmailSubject",
            String.class,
            "",
            "EmailNotification.properties.ExtendedConfig.CustomSubject",
            "EmailNotification.properties.ExtendedConfig.Category",
            "EmailNotification.properties.ExtendedConfig.CustomSubject.Desc",
            true,
            false
        );

    public static final AlarmProperty<String> CUSTOM_MESSAGE =
        new BasicAlarmProperty<>(
            "CustomEmailMessage",
            String.class,
            "",
            "EmailNotification.properties.ExtendedConfig.CustomMessage",
            "EmailNotification.properties.ExtendedConfig.Category",
            "EmailNotification.properties.ExtendedConfig.CustomMessage.Desc",
            true,
            false
        );

    static {
        // These three descriptive properties are built only to be passed as expression variables.
        // They are attached to SUBJECT and THROTTLED_MESSAGE but not to MESSAGE.
        Property<?> count = new BasicDescriptiveProperty<>(
            "AlarmEvents.Count",
            "EmailNotification.properties.variables.AlarmEvents.Count.DisplayName",
            "EmailNotification.properties.variables.AlarmEvents.Category",
            String.class
        );

        Property<?> minPriority = new BasicDescriptiveProperty<>(
            "AlarmEvents.MinPriority",
            "EmailNotification.properties.variables.AlarmEvents.MinPriority.DisplayName",
            "EmailNotification.properties.variables.AlarmEvents.Category",
            String.class
        );

        Property<?> maxPriority = new BasicDescriptiveProperty<>(
            "AlarmEvents.MaxPriority",
            "EmailNotification.properties.variables.AlarmEvents.MaxPriority.DisplayName",
            "EmailNotification.properties.variables.AlarmEvents.Category",
            String.class
        );
        // One collection instance is shared by both properties, so a change to it affects both.
        Collection<Property<?>> eventCollectionVariables = Lists.newArrayList(count, minPriority, maxPriority);

        FROM_ADDRESS.setDefaultValue("default@example.com");
        // Marks the subject as an expression source, so its text is meant to be evaluated and not
        // sent as-is.
        SUBJECT.setExpressionSource(true);
        // Default texts come from the i18n bundle and are resolved once, when the class loads.
        SUBJECT.setDefaultValue(BundleUtil.i18n("EmailNotification.properties.Subject.DefaultValue"));
        SUBJECT.setExpressionVariables(eventCollectionVariables);

        // MESSAGE is an expression source too, but it gets no event-collection variables.
        MESSAGE.setExpressionSource(true);
        MESSAGE.setDefaultValue(BundleUtil.i18n("EmailNotification.properties.Message.DefaultValue"));

        THROTTLED_MESSAGE.setExpressionSource(true);
        THROTTLED_MESSAGE.setDefaultValue(BundleUtil.i18n("EmailNotification.properties.ThrottledMessage.DefaultValue"));
        THROTTLED_MESSAGE.setExpressionVariables(eventCollectionVariables);

        // A single true/false option list, labelled with localized words, is shared by TEST_MODE
        // and SEND_ACK.
        List<ConfigurationProperty.Option<Boolean>> options = new ArrayList<>();
        options.add(new ConfigurationProperty.Option<>(true, new LocalizedString("words.true")));
        options.add(new ConfigurationProperty.Option<>(false, new LocalizedString("words.false")));

        TEST_MODE.setDefaultValue(false);
        TEST_MODE.setOptions(options);

        SEND_ACK.setDefaultValue(true);
        SEND_ACK.setOptions(options);

        List<ConfigurationProperty.Option<String>> recipientTypes = new ArrayList<>();
        // The stored values are the strings "TO", "CC" and "BCC", and RECIPIENT_TYPE defaults to
        // "TO".
        recipientTypes.add(new ConfigurationProperty.Option<>("TO", new LocalizedString("EmailNotification.RecipientType.To")));
        recipientTypes.add(new ConfigurationProperty.Option<>("CC", new LocalizedString("EmailNotification.RecipientType.CC")));
        recipientTypes.add(new ConfigurationProperty.Option<>("BCC", new LocalizedString("EmailNotification.RecipientType.BCC")));

        RECIPIENT_TYPE.setDefaultValue("TO");
        RECIPIENT_TYPE.setOptions(recipientTypes);

        // With a default retry count of 0, no retries are configured unless a profile sets a
        // count; the delay defaults to 5.
        RETRY_COUNT.setDefaultValue(0);
        RETRY_DELAY.setDefaultValue(5);
    }

}
