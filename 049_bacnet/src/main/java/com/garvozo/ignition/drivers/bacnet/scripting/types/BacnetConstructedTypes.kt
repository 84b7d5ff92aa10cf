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
    val AccessRule: Class<AccessRule> = AccessRule::class.java
    @JvmField
    val AccessThreatLevel: Class<AccessThreatLevel> = AccessThreatLevel::class.java
    @JvmField
    val AccumulatorRecord: Class<AccumulatorRecord> = AccumulatorRecord::class.java
    @JvmField
    val ActionCommand: Class<ActionCommand> = ActionCommand::class.java
    @JvmField
    val ActionList: Class<ActionList> = ActionList::class.java
    @JvmField
    val Address: Class<Address> = Address::class.java
    @JvmField
    val AddressBinding: Class<AddressBinding> = AddressBinding::class.java
    @JvmField
    val AssignedAccessRights: Class<AssignedAccessRights> = AssignedAccessRights::class.java
    @JvmField
    val AssignedLandingCalls: Class<AssignedLandingCalls> = AssignedLandingCalls::class.java
    @JvmField
    val AuthenticationFactor: Class<AuthenticationFactor> = AuthenticationFactor::class.java
    @JvmField
    val AuthenticationFactorFormat: Class<AuthenticationFactorFormat> = AuthenticationFactorFormat::class.java
    @JvmField
    val AuthenticationPolicy: Class<AuthenticationPolicy> = AuthenticationPolicy::class.java
    /**
     * BACnetArray is generic, so its class literal can only be typed with a star projection.
     * Scripts get the raw class and learn the element type only from the instances they are given.
     */
    @JvmField
    val BACnetArray: Class<BACnetArray<*>> = BACnetArray::class.java
    /**
     * BaseType is exposed alongside the concrete types so scripts can test membership, for example
     * with isInstance, against the common supertype instead of checking each constructed class one
     * by one.
     */
    @JvmField
    val BaseType: Class<BaseType> = BaseType::class.java
    @JvmField
    val BDTEntry: Class<BDTEntry> = BDTEntry::class.java
    @JvmField
    val CalendarEntry: Class<CalendarEntry> = CalendarEntry::class.java
    @JvmField
    val ChannelValue: Class<ChannelValue> = ChannelValue::class.java
    /**
     * Choice is kept as its own entry, separate from the types that hold a choice value. Scripts
     * that receive one can then check for it before unwrapping the value inside.
     */
    @JvmField
    val Choice: Class<Choice> = Choice::class.java
    @JvmField
    val ChoiceOptions: Class<ChoiceOptions> = ChoiceOptions::class.java
    @JvmField
    val ClientCov: Class<ClientCov> = ClientCov::class.java
    @JvmField
    val CovMultipleSubscription: Class<CovMultipleSubscription> = CovMultipleSubscription::class.java
    @JvmField
    val CovSubscription: Class<CovSubscription> = CovSubscription::class.java
    @JvmField
    val CredentialAuthenticationFactor: Class<CredentialAuthenticationFactor> = CredentialAuthenticationFactor::class.java
    @JvmField
    val DailySchedule: Class<DailySchedule> = DailySchedule::class.java
    @JvmField
    val DateRange: Class<DateRange> = DateRange::class.java
    /**
     * This DateTime is the bacnet4j constructed type from the import above, not a Java or Kotlin
     * date class. Scripts comparing against it must use this field rather than a standard library
     * date type.
     */
    @JvmField
    val DateTime: Class<DateTime> = DateTime::class.java
    @JvmField
    val DaysOfWeek: Class<DaysOfWeek> = DaysOfWeek::class.java
    @JvmField
    val Destination: Class<Destination> = Destination::class.java
    @JvmField
    val DeviceObjectPropertyReference: Class<DeviceObjectPropertyReference> = DeviceObjectPropertyReference::class.java
    @JvmField
    val DeviceObjectPropertyValue: Class<DeviceObjectPropertyValue> = DeviceObjectPropertyValue::class.java
    @JvmField
    val DeviceObjectReference: Class<DeviceObjectReference> = DeviceObjectReference::class.java
    @JvmField
    val EventLogRecord: Class<EventLogRecord> = EventLogRecord::class.java
    @JvmField
    val EventNotificationSubscription: Class<EventNotificationSubscription> = EventNotificationSubscription::class.java
    @JvmField
    val EventTransitionBits: Class<EventTransitionBits> = EventTransitionBits::class.java
    @JvmField
    val FaultParameter: Class<FaultParameter> = FaultParameter::class.java
    @JvmField
    val FDTEntry: Class<FDTEntry> = FDTEntry::class.java
    @JvmField
    val GroupChannelValue: Class<GroupChannelValue> = GroupChannelValue::class.java
    @JvmField
    val HostAddress: Class<HostAddress> = HostAddress::class.java
    @JvmField
    val HostNPort: Class<HostNPort> = HostNPort::class.java
    @JvmField
    val KeyIdentifier: Class<KeyIdentifier> = KeyIdentifier::class.java
    @JvmField
    val LandingCallStatus: Class<LandingCallStatus> = LandingCallStatus::class.java
    @JvmField
    val LandingDoorStatus: Class<LandingDoorStatus> = LandingDoorStatus::class.java
    @JvmField
    val LiftCarCallList: Class<LiftCarCallList> = LiftCarCallList::class.java
    @JvmField
    val LightingCommand: Class<LightingCommand> = LightingCommand::class.java
    @JvmField
    val LimitEnable: Class<LimitEnable> = LimitEnable::class.java
    @JvmField
    val LogData: Class<LogData> = LogData::class.java
    @JvmField
    val LogMultipleRecord: Class<LogMultipleRecord> = LogMultipleRecord::class.java
    @JvmField
    val LogRecord: Class<LogRecord> = LogRecord::class.java
    @JvmField
    val LogStatus: Class<LogStatus> = LogStatus::class.java
    @JvmField
    val NameValue: Class<NameValue> = NameValue::class.java
    @JvmField
    val NameValueCollection: Class<NameValueCollection> = NameValueCollection::class.java
    @JvmField
    val NetworkSecurityPolicy: Class<NetworkSecurityPolicy> = NetworkSecurityPolicy::class.java
    @JvmField
    val ObjectPropertyReference: Class<ObjectPropertyReference> = ObjectPropertyReference::class.java
    @JvmField
    val ObjectPropertyValue: Class<ObjectPropertyValue> = ObjectPropertyValue::class.java
    @JvmField
    val ObjectTypesSupported: Class<ObjectTypesSupported> = ObjectTypesSupported::class.java
    @JvmField
    val OptionalBinaryPV: Class<OptionalBinaryPV> = OptionalBinaryPV::class.java
    @JvmField
    val OptionalCharacterString: Class<OptionalCharacterString> = OptionalCharacterString::class.java
    @JvmField
    val OptionalReal: Class<OptionalReal> = OptionalReal::class.java
    @JvmField
    val OptionalUnsigned: Class<OptionalUnsigned> = OptionalUnsigned::class.java
    @JvmField
    val PortPermission: Class<PortPermission> = PortPermission::class.java
    @JvmField
    val Prescale: Class<Prescale> = Prescale::class.java
    @JvmField
    val PriorityArray: Class<PriorityArray> = PriorityArray::class.java
    @JvmField
    val PriorityValue: Class<PriorityValue> = PriorityValue::class.java
    @JvmField
    val ProcessIdSelection: Class<ProcessIdSelection> = ProcessIdSelection::class.java
    @JvmField
    val PropertyAccessResult: Class<PropertyAccessResult> = PropertyAccessResult::class.java
    @JvmField
    val PropertyReference: Class<PropertyReference> = PropertyReference::class.java
    @JvmField
    val PropertyStates: Class<PropertyStates> = PropertyStates::class.java
    @JvmField
    val PropertyValue: Class<PropertyValue> = PropertyValue::class.java
    @JvmField
    val ReadAccessResult: Class<ReadAccessResult> = ReadAccessResult::class.java
    @JvmField
    val ReadAccessSpecification: Class<ReadAccessSpecification> = ReadAccessSpecification::class.java
    @JvmField
    val Recipient: Class<Recipient> = Recipient::class.java
    @JvmField
    val RecipientProcess: Class<RecipientProcess> = RecipientProcess::class.java
    @JvmField
    val ResultFlags: Class<ResultFlags> = ResultFlags::class.java
    @JvmField
    val RouterEntry: Class<RouterEntry> = RouterEntry::class.java
    @JvmField
    val Scale: Class<Scale> = Scale::class.java
    @JvmField
    val SecurityKeySet: Class<SecurityKeySet> = SecurityKeySet::class.java
    /**
     * SequenceOf is generic like BACnetArray and is exposed the same way, as a star-projected raw
     * class. The element type is not visible through this reference.
     */
    @JvmField
    val SequenceOf: Class<SequenceOf<*>> = SequenceOf::class.java
    @JvmField
    val ServicesSupported: Class<ServicesSupported> = ServicesSupported::class.java
    @JvmField
    val SetpointReference: Class<SetpointReference> = SetpointReference::class.java
    @JvmField
    val ShedLevel: Class<ShedLevel> = ShedLevel::class.java
    @JvmField
    val SpecialEvent: Class<SpecialEvent> = SpecialEvent::class.java
    @JvmField
    val StatusFlags: Class<StatusFlags> = StatusFlags::class.java
    /**
     * TimerStateChangeValue sits ahead of TimeStamp here. Its entries are sorted by case-sensitive
     * name, with an uppercase letter after "Time" ordered before the lowercase "s". BDTEntry and
     * FDTEntry are placed the same way relative to their neighbours.
     */
    @JvmField
    val TimerStateChangeValue: Class<TimerStateChangeValue> = TimerStateChangeValue::class.java
    @JvmField
    val TimeStamp: Class<TimeStamp> = TimeStamp::class.java
    @JvmField
    val TimeValue: Class<TimeValue> = TimeValue::class.java
    @JvmField
    val ValueSource: Class<ValueSource> = ValueSource::class.java
    @JvmField
    val VmacEntry: Class<VmacEntry> = VmacEntry::class.java
    @JvmField
    val VtSession: Class<VtSession> = VtSession::class.java
    @JvmField
    val WeekNDay: Class<WeekNDay> = WeekNDay::class.java
    @JvmField
    val WriteAccessSpecification: Class<WriteAccessSpecification> = WriteAccessSpecification::class.java
}
