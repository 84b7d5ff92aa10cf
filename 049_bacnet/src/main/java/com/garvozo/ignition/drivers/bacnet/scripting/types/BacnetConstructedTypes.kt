/*
 * Publishes the bacnet4j constructed-type classes as constants on a single Kotlin object, so
 * scripts can reach each type by its simple name. Each property holds the java.lang.Class for one
 * type and carries @JvmField, so the JVM sees a public static final field on
 * BacnetConstructedTypes rather than a getter. No instance of any BACnet type is ever created
 * here. All fields are filled together when the object is first touched, and they share no mutable
 * state. Nothing in Kotlin reads them, which is why the object carries @Suppress("unused").
 */
package com.garvozo.ignition.drivers.bacnet.scripting.types

import com.serotonin.bacnet4j.type.constructed.AccessRule
import com.serotonin.bacnet4j.type.constructed.AccessThreatLevel
import com.serotonin.bacnet4j.type.constructed.AccumulatorRecord
import com.serotonin.bacnet4j.type.constructed.ActionCommand
import com.serotonin.bacnet4j.type.constructed.ActionList
import com.serotonin.bacnet4j.type.constructed.Address
import com.serotonin.bacnet4j.type.constructed.AddressBinding
import com.serotonin.bacnet4j.type.constructed.AssignedAccessRights
import com.serotonin.bacnet4j.type.constructed.AssignedLandingCalls
import com.serotonin.bacnet4j.type.constructed.AuthenticationFactor
import com.serotonin.bacnet4j.type.constructed.AuthenticationFactorFormat
import com.serotonin.bacnet4j.type.constructed.AuthenticationPolicy
import com.serotonin.bacnet4j.type.constructed.BACnetArray
import com.serotonin.bacnet4j.type.constructed.BDTEntry
import com.serotonin.bacnet4j.type.constructed.BaseType
import com.serotonin.bacnet4j.type.constructed.CalendarEntry
import com.serotonin.bacnet4j.type.constructed.ChannelValue
import com.serotonin.bacnet4j.type.constructed.Choice
import com.serotonin.bacnet4j.type.constructed.ChoiceOptions
import com.serotonin.bacnet4j.type.constructed.ClientCov
import com.serotonin.bacnet4j.type.constructed.CovMultipleSubscription
import com.serotonin.bacnet4j.type.constructed.CovSubscription
import com.serotonin.bacnet4j.type.constructed.CredentialAuthenticationFactor
import com.serotonin.bacnet4j.type.constructed.DailySchedule
import com.serotonin.bacnet4j.type.constructed.DateRange
import com.serotonin.bacnet4j.type.constructed.DateTime
import com.serotonin.bacnet4j.type.constructed.DaysOfWeek
import com.serotonin.bacnet4j.type.constructed.Destination
import com.serotonin.bacnet4j.type.constructed.DeviceObjectPropertyReference
import com.serotonin.bacnet4j.type.constructed.DeviceObjectPropertyValue
import com.serotonin.bacnet4j.type.constructed.DeviceObjectReference
import com.serotonin.bacnet4j.type.constructed.EventLogRecord
import com.serotonin.bacnet4j.type.constructed.EventNotificationSubscription
import com.serotonin.bacnet4j.type.constructed.EventTransitionBits
import com.serotonin.bacnet4j.type.constructed.FDTEntry
import com.serotonin.bacnet4j.type.constructed.FaultParameter
import com.serotonin.bacnet4j.type.constructed.GroupChannelValue
import com.serotonin.bacnet4j.type.constructed.HostAddress
import com.serotonin.bacnet4j.type.constructed.HostNPort
import com.serotonin.bacnet4j.type.constructed.KeyIdentifier
import com.serotonin.bacnet4j.type.constructed.LandingCallStatus
import com.serotonin.bacnet4j.type.constructed.LandingDoorStatus
import com.serotonin.bacnet4j.type.constructed.LiftCarCallList
import com.serotonin.bacnet4j.type.constructed.LightingCommand
import com.serotonin.bacnet4j.type.constructed.LimitEnable
import com.serotonin.bacnet4j.type.constructed.LogData
import com.serotonin.bacnet4j.type.constructed.LogMultipleRecord
import com.serotonin.bacnet4j.type.constructed.LogRecord
import com.serotonin.bacnet4j.type.constructed.LogStatus
import com.serotonin.bacnet4j.type.constructed.NameValue
import com.serotonin.bacnet4j.type.constructed.NameValueCollection
import com.serotonin.bacnet4j.type.constructed.NetworkSecurityPolicy
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyValue
import com.serotonin.bacnet4j.type.constructed.ObjectTypesSupported
import com.serotonin.bacnet4j.type.constructed.OptionalBinaryPV
import com.serotonin.bacnet4j.type.constructed.OptionalCharacterString
import com.serotonin.bacnet4j.type.constructed.OptionalReal
import com.serotonin.bacnet4j.type.constructed.OptionalUnsigned
import com.serotonin.bacnet4j.type.constructed.PortPermission
import com.serotonin.bacnet4j.type.constructed.Prescale
import com.serotonin.bacnet4j.type.constructed.PriorityArray
import com.serotonin.bacnet4j.type.constructed.PriorityValue
import com.serotonin.bacnet4j.type.constructed.ProcessIdSelection
import com.serotonin.bacnet4j.type.constructed.PropertyAccessResult
import com.serotonin.bacnet4j.type.constructed.PropertyReference
import com.serotonin.bacnet4j.type.constructed.PropertyStates
import com.serotonin.bacnet4j.type.constructed.PropertyValue
import com.serotonin.bacnet4j.type.constructed.ReadAccessResult
import com.serotonin.bacnet4j.type.constructed.ReadAccessSpecification
import com.serotonin.bacnet4j.type.constructed.Recipient
import com.serotonin.bacnet4j.type.constructed.RecipientProcess
import com.serotonin.bacnet4j.type.constructed.ResultFlags
import com.serotonin.bacnet4j.type.constructed.RouterEntry
import com.serotonin.bacnet4j.type.constructed.Scale
import com.serotonin.bacnet4j.type.constructed.SecurityKeySet
import com.serotonin.bacnet4j.type.constructed.SequenceOf
import com.serotonin.bacnet4j.type.constructed.ServicesSupported
import com.serotonin.bacnet4j.type.constructed.SetpointReference
import com.serotonin.bacnet4j.type.constructed.ShedLevel
import com.serotonin.bacnet4j.type.constructed.SpecialEvent
import com.serotonin.bacnet4j.type.constructed.StatusFlags
import com.serotonin.bacnet4j.type.constructed.TimeStamp
import com.serotonin.bacnet4j.type.constructed.TimeValue
import com.serotonin.bacnet4j.type.constructed.TimerStateChangeValue
import com.serotonin.bacnet4j.type.constructed.ValueSource
import com.serotonin.bacnet4j.type.constructed.VmacEntry
import com.serotonin.bacnet4j.type.constructed.VtSession
import com.serotonin.bacnet4j.type.constructed.WeekNDay
import com.serotonin.bacnet4j.type.constructed.WriteAccessSpecification

/**
 * BACnet constructed type class references for Ignition scripting.
 *
 * Exposes the bacnet4j `constructed.*` types as static fields.
 */
@Suppress("unused")
object BacnetConstructedTypes {
    @JvmField
    val AccessRule: Class<AccessRule> = com.serotonin.bacnet4j.type.constructed.AccessRule::class.java
    /**
     * The property name matches the bacnet4j simple class name exactly, so the name a script
     * writes is the type's own name. Renaming a property changes what scripts must write, but not
     * which class they get.
     */
    @JvmField
    val AccessThreatLevel: Class<AccessThreatLevel> = com.serotonin.bacnet4j.type.constructed.AccessThreatLevel::class.java
    /**
     * Being a val, the field cannot be reassigned, and it holds the single loaded Class object
     * that every reader of this constant shares.
     */
    @JvmField
    val AccumulatorRecord: Class<AccumulatorRecord> = com.serotonin.bacnet4j.type.constructed.AccumulatorRecord::class.java
    @JvmField
    val ActionCommand: Class<ActionCommand> = com.serotonin.bacnet4j.type.constructed.ActionCommand::class.java
    @JvmField
    val ActionList: Class<ActionList> = com.serotonin.bacnet4j.type.constructed.ActionList::class.java
    @JvmField
    val Address: Class<Address> = com.serotonin.bacnet4j.type.constructed.Address::class.java
    @JvmField
    val AddressBinding: Class<AddressBinding> = com.serotonin.bacnet4j.type.constructed.AddressBinding::class.java
    @JvmField
    val AssignedAccessRights: Class<AssignedAccessRights> = com.serotonin.bacnet4j.type.constructed.AssignedAccessRights::class.java
    @JvmField
    val AssignedLandingCalls: Class<AssignedLandingCalls> = com.serotonin.bacnet4j.type.constructed.AssignedLandingCalls::class.java
    @JvmField
    val AuthenticationFactor: Class<AuthenticationFactor> = com.serotonin.bacnet4j.type.constructed.AuthenticationFactor::class.java
    @JvmField
    val AuthenticationFactorFormat: Class<AuthenticationFactorFormat> = com.serotonin.bacnet4j.type.constructed.AuthenticationFactorFormat::class.java
    @JvmField
    val AuthenticationPolicy: Class<AuthenticationPolicy> = com.serotonin.bacnet4j.type.constructed.AuthenticationPolicy::class.java
    /**
     * BACnetArray is generic, and a Kotlin class literal cannot carry a type argument, so the
     * declared type uses the star projection Class<BACnetArray<*>>. The field therefore gives the
     * raw class, and nothing about the element type can be read through it.
     */
    @JvmField
    val BACnetArray: Class<BACnetArray<*>> = com.serotonin.bacnet4j.type.constructed.BACnetArray::class.java
    /**
     * Fields run in alphabetical order ignoring letter case, which puts BaseType ahead of
     * BDTEntry. Each initializer stands alone, so the order matters only for reading and for where
     * a new type is slotted in.
     */
    @JvmField
    val BaseType: Class<BaseType> = com.serotonin.bacnet4j.type.constructed.BaseType::class.java
    @JvmField
    val BDTEntry: Class<BDTEntry> = com.serotonin.bacnet4j.type.constructed.BDTEntry::class.java
    @JvmField
    val CalendarEntry: Class<CalendarEntry> = com.serotonin.bacnet4j.type.constructed.CalendarEntry::class.java
    @JvmField
    val ChannelValue: Class<ChannelValue> = com.serotonin.bacnet4j.type.constructed.ChannelValue::class.java
    @JvmField
    val Choice: Class<Choice> = com.serotonin.bacnet4j.type.constructed.Choice::class.java
    @JvmField
    val ChoiceOptions: Class<ChoiceOptions> = com.serotonin.bacnet4j.type.constructed.ChoiceOptions::class.java
    @JvmField
    val ClientCov: Class<ClientCov> = com.serotonin.bacnet4j.type.constructed.ClientCov::class.java
    @JvmField
    val CovMultipleSubscription: Class<CovMultipleSubscription> = com.serotonin.bacnet4j.type.constructed.CovMultipleSubscription::class.java
    @JvmField
    val CovSubscription: Class<CovSubscription> = com.serotonin.bacnet4j.type.constructed.CovSubscription::class.java
    @JvmField
    val CredentialAuthenticationFactor: Class<CredentialAuthenticationFactor> = com.serotonin.bacnet4j.type.constructed.CredentialAuthenticationFactor::class.java
    @JvmField
    val DailySchedule: Class<DailySchedule> = com.serotonin.bacnet4j.type.constructed.DailySchedule::class.java
    @JvmField
    val DateRange: Class<DateRange> = com.serotonin.bacnet4j.type.constructed.DateRange::class.java
    @JvmField
    val DateTime: Class<DateTime> = com.serotonin.bacnet4j.type.constructed.DateTime::class.java
    @JvmField
    val DaysOfWeek: Class<DaysOfWeek> = com.serotonin.bacnet4j.type.constructed.DaysOfWeek::class.java
    @JvmField
    val Destination: Class<Destination> = com.serotonin.bacnet4j.type.constructed.Destination::class.java
    @JvmField
    val DeviceObjectPropertyReference: Class<DeviceObjectPropertyReference> = com.serotonin.bacnet4j.type.constructed.DeviceObjectPropertyReference::class.java
    @JvmField
    val DeviceObjectPropertyValue: Class<DeviceObjectPropertyValue> = com.serotonin.bacnet4j.type.constructed.DeviceObjectPropertyValue::class.java
    @JvmField
    val DeviceObjectReference: Class<DeviceObjectReference> = com.serotonin.bacnet4j.type.constructed.DeviceObjectReference::class.java
    @JvmField
    val EventLogRecord: Class<EventLogRecord> = com.serotonin.bacnet4j.type.constructed.EventLogRecord::class.java
    @JvmField
    val EventNotificationSubscription: Class<EventNotificationSubscription> = com.serotonin.bacnet4j.type.constructed.EventNotificationSubscription::class.java
    @JvmField
    val EventTransitionBits: Class<EventTransitionBits> = com.serotonin.bacnet4j.type.constructed.EventTransitionBits::class.java
    /**
     * The same case-insensitive ordering places FaultParameter before FDTEntry.
     */
    @JvmField
    val FaultParameter: Class<FaultParameter> = com.serotonin.bacnet4j.type.constructed.FaultParameter::class.java
    @JvmField
    val FDTEntry: Class<FDTEntry> = com.serotonin.bacnet4j.type.constructed.FDTEntry::class.java
    @JvmField
    val GroupChannelValue: Class<GroupChannelValue> = com.serotonin.bacnet4j.type.constructed.GroupChannelValue::class.java
    @JvmField
    val HostAddress: Class<HostAddress> = com.serotonin.bacnet4j.type.constructed.HostAddress::class.java
    @JvmField
    val HostNPort: Class<HostNPort> = com.serotonin.bacnet4j.type.constructed.HostNPort::class.java
    @JvmField
    val KeyIdentifier: Class<KeyIdentifier> = com.serotonin.bacnet4j.type.constructed.KeyIdentifier::class.java
    @JvmField
    val LandingCallStatus: Class<LandingCallStatus> = com.serotonin.bacnet4j.type.constructed.LandingCallStatus::class.java
    @JvmField
    val LandingDoorStatus: Class<LandingDoorStatus> = com.serotonin.bacnet4j.type.constructed.LandingDoorStatus::class.java
    @JvmField
    val LiftCarCallList: Class<LiftCarCallList> = com.serotonin.bacnet4j.type.constructed.LiftCarCallList::class.java
    @JvmField
    val LightingCommand: Class<LightingCommand> = com.serotonin.bacnet4j.type.constructed.LightingCommand::class.java
    @JvmField
    val LimitEnable: Class<LimitEnable> = com.serotonin.bacnet4j.type.constructed.LimitEnable::class.java
    @JvmField
    val LogData: Class<LogData> = com.serotonin.bacnet4j.type.constructed.LogData::class.java
    @JvmField
    val LogMultipleRecord: Class<LogMultipleRecord> = com.serotonin.bacnet4j.type.constructed.LogMultipleRecord::class.java
    @JvmField
    val LogRecord: Class<LogRecord> = com.serotonin.bacnet4j.type.constructed.LogRecord::class.java
    @JvmField
    val LogStatus: Class<LogStatus> = com.serotonin.bacnet4j.type.constructed.LogStatus::class.java
    /**
     * Every class literal in this object is evaluated in its one static initializer. If any listed
     * bacnet4j class cannot be loaded at run time, the first access to any field fails, not only
     * access to the missing one.
     */
    @JvmField
    val NameValue: Class<NameValue> = com.serotonin.bacnet4j.type.constructed.NameValue::class.java
    @JvmField
    val NameValueCollection: Class<NameValueCollection> = com.serotonin.bacnet4j.type.constructed.NameValueCollection::class.java
    @JvmField
    val NetworkSecurityPolicy: Class<NetworkSecurityPolicy> = com.serotonin.bacnet4j.type.constructed.NetworkSecurityPolicy::class.java
    @JvmField
    val ObjectPropertyReference: Class<ObjectPropertyReference> = com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference::class.java
    @JvmField
    val ObjectPropertyValue: Class<ObjectPropertyValue> = com.serotonin.bacnet4j.type.constructed.ObjectPropertyValue::class.java
    @JvmField
    val ObjectTypesSupported: Class<ObjectTypesSupported> = com.serotonin.bacnet4j.type.constructed.ObjectTypesSupported::class.java
    @JvmField
    val OptionalBinaryPV: Class<OptionalBinaryPV> = com.serotonin.bacnet4j.type.constructed.OptionalBinaryPV::class.java
    @JvmField
    val OptionalCharacterString: Class<OptionalCharacterString> = com.serotonin.bacnet4j.type.constructed.OptionalCharacterString::class.java
    @JvmField
    val OptionalReal: Class<OptionalReal> = com.serotonin.bacnet4j.type.constructed.OptionalReal::class.java
    @JvmField
    val OptionalUnsigned: Class<OptionalUnsigned> = com.serotonin.bacnet4j.type.constructed.OptionalUnsigned::class.java
    @JvmField
    val PortPermission: Class<PortPermission> = com.serotonin.bacnet4j.type.constructed.PortPermission::class.java
    @JvmField
    val Prescale: Class<Prescale> = com.serotonin.bacnet4j.type.constructed.Prescale::class.java
    /**
     * The explicit Class<PriorityArray> type matches what the initializer would infer. Because
     * Class is invariant, the compiler rejects an initializer that names any other class, so a
     * copy-paste slip between neighbouring fields is caught at build time.
     */
    @JvmField
    val PriorityArray: Class<PriorityArray> = com.serotonin.bacnet4j.type.constructed.PriorityArray::class.java
    @JvmField
    val PriorityValue: Class<PriorityValue> = com.serotonin.bacnet4j.type.constructed.PriorityValue::class.java
    @JvmField
    val ProcessIdSelection: Class<ProcessIdSelection> = com.serotonin.bacnet4j.type.constructed.ProcessIdSelection::class.java
    @JvmField
    val PropertyAccessResult: Class<PropertyAccessResult> = com.serotonin.bacnet4j.type.constructed.PropertyAccessResult::class.java
    @JvmField
    val PropertyReference: Class<PropertyReference> = com.serotonin.bacnet4j.type.constructed.PropertyReference::class.java
    @JvmField
    val PropertyStates: Class<PropertyStates> = com.serotonin.bacnet4j.type.constructed.PropertyStates::class.java
    /**
     * A script gets the Class object itself, not a PropertyValue. It can use it for type checks
     * such as Class.isInstance against values returned by bacnet4j, or for reflective lookup.
     * Reading the field constructs nothing.
     */
    @JvmField
    val PropertyValue: Class<PropertyValue> = com.serotonin.bacnet4j.type.constructed.PropertyValue::class.java
    @JvmField
    val ReadAccessResult: Class<ReadAccessResult> = com.serotonin.bacnet4j.type.constructed.ReadAccessResult::class.java
    @JvmField
    val ReadAccessSpecification: Class<ReadAccessSpecification> = com.serotonin.bacnet4j.type.constructed.ReadAccessSpecification::class.java
    @JvmField
    val Recipient: Class<Recipient> = com.serotonin.bacnet4j.type.constructed.Recipient::class.java
    @JvmField
    val RecipientProcess: Class<RecipientProcess> = com.serotonin.bacnet4j.type.constructed.RecipientProcess::class.java
    @JvmField
    val ResultFlags: Class<ResultFlags> = com.serotonin.bacnet4j.type.constructed.ResultFlags::class.java
    @JvmField
    val RouterEntry: Class<RouterEntry> = com.serotonin.bacnet4j.type.constructed.RouterEntry::class.java
    @JvmField
    val Scale: Class<Scale> = com.serotonin.bacnet4j.type.constructed.Scale::class.java
    @JvmField
    val SecurityKeySet: Class<SecurityKeySet> = com.serotonin.bacnet4j.type.constructed.SecurityKeySet::class.java
    /**
     * Like BACnetArray, SequenceOf is generic, so it is typed with a star projection and scripts
     * receive the raw class.
     */
    @JvmField
    val SequenceOf: Class<SequenceOf<*>> = com.serotonin.bacnet4j.type.constructed.SequenceOf::class.java
    @JvmField
    val ServicesSupported: Class<ServicesSupported> = com.serotonin.bacnet4j.type.constructed.ServicesSupported::class.java
    @JvmField
    val SetpointReference: Class<SetpointReference> = com.serotonin.bacnet4j.type.constructed.SetpointReference::class.java
    @JvmField
    val ShedLevel: Class<ShedLevel> = com.serotonin.bacnet4j.type.constructed.ShedLevel::class.java
    @JvmField
    val SpecialEvent: Class<SpecialEvent> = com.serotonin.bacnet4j.type.constructed.SpecialEvent::class.java
    @JvmField
    val StatusFlags: Class<StatusFlags> = com.serotonin.bacnet4j.type.constructed.StatusFlags::class.java
    /**
     * TimerStateChangeValue comes before TimeStamp under the case-insensitive ordering, since
     * "timer" sorts ahead of "times" at the fifth letter.
     */
    @JvmField
    val TimerStateChangeValue: Class<TimerStateChangeValue> = com.serotonin.bacnet4j.type.constructed.TimerStateChangeValue::class.java
    @JvmField
    val TimeStamp: Class<TimeStamp> = com.serotonin.bacnet4j.type.constructed.TimeStamp::class.java
    @JvmField
    val TimeValue: Class<TimeValue> = com.serotonin.bacnet4j.type.constructed.TimeValue::class.java
    @JvmField
    val ValueSource: Class<ValueSource> = com.serotonin.bacnet4j.type.constructed.ValueSource::class.java
    @JvmField
    val VmacEntry: Class<VmacEntry> = com.serotonin.bacnet4j.type.constructed.VmacEntry::class.java
    @JvmField
    val VtSession: Class<VtSession> = com.serotonin.bacnet4j.type.constructed.VtSession::class.java
    @JvmField
    val WeekNDay: Class<WeekNDay> = com.serotonin.bacnet4j.type.constructed.WeekNDay::class.java
    @JvmField
    val WriteAccessSpecification: Class<WriteAccessSpecification> = com.serotonin.bacnet4j.type.constructed.WriteAccessSpecification::class.java
}
