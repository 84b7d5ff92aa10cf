package com.garvozo.ignition.drivers.bacnet.scripting.types

import com.serotonin.bacnet4j.type.enumerated.AbortReason
import com.serotonin.bacnet4j.type.enumerated.AccessAuthenticationFactorDisable
import com.serotonin.bacnet4j.type.enumerated.AccessCredentialDisable
import com.serotonin.bacnet4j.type.enumerated.AccessCredentialDisableReason
import com.serotonin.bacnet4j.type.enumerated.AccessEvent
import com.serotonin.bacnet4j.type.enumerated.AccessPassbackMode
import com.serotonin.bacnet4j.type.enumerated.AccessUserType
import com.serotonin.bacnet4j.type.enumerated.AccessZoneOccupancyState
import com.serotonin.bacnet4j.type.enumerated.Action
import com.serotonin.bacnet4j.type.enumerated.AuthenticationFactorType
import com.serotonin.bacnet4j.type.enumerated.AuthenticationStatus
import com.serotonin.bacnet4j.type.enumerated.AuthorizationExemption
import com.serotonin.bacnet4j.type.enumerated.AuthorizationMode
import com.serotonin.bacnet4j.type.enumerated.BackupState
import com.serotonin.bacnet4j.type.enumerated.BinaryLightingPV
import com.serotonin.bacnet4j.type.enumerated.BinaryPV
import com.serotonin.bacnet4j.type.enumerated.DeviceStatus
import com.serotonin.bacnet4j.type.enumerated.DoorAlarmState
import com.serotonin.bacnet4j.type.enumerated.DoorSecuredStatus
import com.serotonin.bacnet4j.type.enumerated.DoorStatus
import com.serotonin.bacnet4j.type.enumerated.DoorValue
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits
import com.serotonin.bacnet4j.type.enumerated.ErrorClass
import com.serotonin.bacnet4j.type.enumerated.ErrorCode
import com.serotonin.bacnet4j.type.enumerated.EscalatorFault
import com.serotonin.bacnet4j.type.enumerated.EscalatorMode
import com.serotonin.bacnet4j.type.enumerated.EscalatorOperationDirection
import com.serotonin.bacnet4j.type.enumerated.EventState
import com.serotonin.bacnet4j.type.enumerated.EventType
import com.serotonin.bacnet4j.type.enumerated.FaultType
import com.serotonin.bacnet4j.type.enumerated.FileAccessMethod
import com.serotonin.bacnet4j.type.enumerated.IPMode
import com.serotonin.bacnet4j.type.enumerated.LifeSafetyMode
import com.serotonin.bacnet4j.type.enumerated.LifeSafetyOperation
import com.serotonin.bacnet4j.type.enumerated.LifeSafetyState
import com.serotonin.bacnet4j.type.enumerated.LiftCarDirection
import com.serotonin.bacnet4j.type.enumerated.LiftCarDoorCommand
import com.serotonin.bacnet4j.type.enumerated.LiftCarDriveStatus
import com.serotonin.bacnet4j.type.enumerated.LiftCarMode
import com.serotonin.bacnet4j.type.enumerated.LiftFault
import com.serotonin.bacnet4j.type.enumerated.LiftGroupMode
import com.serotonin.bacnet4j.type.enumerated.LightingInProgress
import com.serotonin.bacnet4j.type.enumerated.LightingOperation
import com.serotonin.bacnet4j.type.enumerated.LightingTransition
import com.serotonin.bacnet4j.type.enumerated.LockStatus
import com.serotonin.bacnet4j.type.enumerated.LoggingType
import com.serotonin.bacnet4j.type.enumerated.Maintenance
import com.serotonin.bacnet4j.type.enumerated.MessagePriority
import com.serotonin.bacnet4j.type.enumerated.NetworkNumberQuality
import com.serotonin.bacnet4j.type.enumerated.NetworkPortCommand
import com.serotonin.bacnet4j.type.enumerated.NetworkType
import com.serotonin.bacnet4j.type.enumerated.NodeType
import com.serotonin.bacnet4j.type.enumerated.NotifyType
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.enumerated.Polarity
import com.serotonin.bacnet4j.type.enumerated.ProgramError
import com.serotonin.bacnet4j.type.enumerated.ProgramRequest
import com.serotonin.bacnet4j.type.enumerated.ProgramState
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.enumerated.ProtocolLevel
import com.serotonin.bacnet4j.type.enumerated.RejectReason
import com.serotonin.bacnet4j.type.enumerated.Relationship
import com.serotonin.bacnet4j.type.enumerated.Reliability
import com.serotonin.bacnet4j.type.enumerated.RestartReason
import com.serotonin.bacnet4j.type.enumerated.SecurityLevel
import com.serotonin.bacnet4j.type.enumerated.SecurityPolicy
import com.serotonin.bacnet4j.type.enumerated.Segmentation
import com.serotonin.bacnet4j.type.enumerated.ShedState
import com.serotonin.bacnet4j.type.enumerated.SilencedState
import com.serotonin.bacnet4j.type.enumerated.TimerState
import com.serotonin.bacnet4j.type.enumerated.TimerTransition
import com.serotonin.bacnet4j.type.enumerated.VtClass
import com.serotonin.bacnet4j.type.enumerated.WriteStatus

/**
 * Holds the java.lang.Class of each BACnet4J enumerated type, so callers can pick a type by name
 * without importing the library packages. Each property shares its name with the class it holds.
 * Inside this object the simple name on the right of ::class.java still resolves to the imported
 * class, because a property's own name is not in scope in its initializer. Renaming a property
 * changes the name callers look up, so renames must keep both sides in step.
 */
object BacnetEnumeratedTypes {
    @JvmField
    val AbortReason = AbortReason::class.java

    @JvmField
    val AccessAuthenticationFactorDisable = AccessAuthenticationFactorDisable::class.java

    @JvmField
    val AccessCredentialDisable = AccessCredentialDisable::class.java

    @JvmField
    val AccessCredentialDisableReason = AccessCredentialDisableReason::class.java

    @JvmField
    val AccessEvent = AccessEvent::class.java

    @JvmField
    val AccessPassbackMode = AccessPassbackMode::class.java

    @JvmField
    val AccessUserType = AccessUserType::class.java

    @JvmField
    val AccessZoneOccupancyState = AccessZoneOccupancyState::class.java

    @JvmField
    val Action = Action::class.java

    @JvmField
    val AuthenticationFactorType = AuthenticationFactorType::class.java

    @JvmField
    val AuthenticationStatus = AuthenticationStatus::class.java

    @JvmField
    val AuthorizationExemption = AuthorizationExemption::class.java

    @JvmField
    val AuthorizationMode = AuthorizationMode::class.java

    @JvmField
    val BackupState = BackupState::class.java

    @JvmField
    val BinaryLightingPV = BinaryLightingPV::class.java

    @JvmField
    val BinaryPV = BinaryPV::class.java

    @JvmField
    val DeviceStatus = DeviceStatus::class.java

    @JvmField
    val DoorAlarmState = DoorAlarmState::class.java

    @JvmField
    val DoorSecuredStatus = DoorSecuredStatus::class.java

    @JvmField
    val DoorStatus = DoorStatus::class.java

    @JvmField
    val DoorValue = DoorValue::class.java

    /**
     * EngineeringUnits follows the same pattern as every entry here: the field holds the Class
     * object itself, not an instance or a value of the enumeration. Callers that need a specific
     * member must resolve it from this class.
     */
    @JvmField
    val EngineeringUnits = EngineeringUnits::class.java

    @JvmField
    val ErrorClass = ErrorClass::class.java

    @JvmField
    val ErrorCode = ErrorCode::class.java

    @JvmField
    val EscalatorFault = EscalatorFault::class.java

    @JvmField
    val EscalatorMode = EscalatorMode::class.java

    @JvmField
    val EscalatorOperationDirection = EscalatorOperationDirection::class.java

    @JvmField
    val EventState = EventState::class.java

    @JvmField
    val EventType = EventType::class.java

    @JvmField
    val FaultType = FaultType::class.java

    @JvmField
    val FileAccessMethod = FileAccessMethod::class.java

    @JvmField
    val IPMode = IPMode::class.java

    @JvmField
    val LifeSafetyMode = LifeSafetyMode::class.java

    @JvmField
    val LifeSafetyOperation = LifeSafetyOperation::class.java

    @JvmField
    val LifeSafetyState = LifeSafetyState::class.java

    @JvmField
    val LiftCarDirection = LiftCarDirection::class.java

    @JvmField
    val LiftCarDoorCommand = LiftCarDoorCommand::class.java

    @JvmField
    val LiftCarDriveStatus = LiftCarDriveStatus::class.java

    @JvmField
    val LiftCarMode = LiftCarMode::class.java

    @JvmField
    val LiftFault = LiftFault::class.java

    @JvmField
    val LiftGroupMode = LiftGroupMode::class.java

    @JvmField
    val LightingInProgress = LightingInProgress::class.java

    @JvmField
    val LightingOperation = LightingOperation::class.java

    @JvmField
    val LightingTransition = LightingTransition::class.java

    @JvmField
    val LockStatus = LockStatus::class.java

    @JvmField
    val LoggingType = LoggingType::class.java

    @JvmField
    val Maintenance = Maintenance::class.java

    @JvmField
    val MessagePriority = MessagePriority::class.java

    @JvmField
    val NetworkNumberQuality = NetworkNumberQuality::class.java

    @JvmField
    val NetworkPortCommand = NetworkPortCommand::class.java

    @JvmField
    val NetworkType = NetworkType::class.java

    @JvmField
    val NodeType = NodeType::class.java

    @JvmField
    val NotifyType = NotifyType::class.java

    /**
     * ObjectType and PropertyIdentifier are held as classes like every other entry. Nothing in
     * this object builds or checks identifiers. The fields are initialized once when the object is
     * first accessed and never change after that.
     */
    @JvmField
    val ObjectType = ObjectType::class.java

    @JvmField
    val Polarity = Polarity::class.java

    @JvmField
    val ProgramError = ProgramError::class.java

    @JvmField
    val ProgramRequest = ProgramRequest::class.java

    @JvmField
    val ProgramState = ProgramState::class.java

    @JvmField
    val PropertyIdentifier = PropertyIdentifier::class.java

    @JvmField
    val ProtocolLevel = ProtocolLevel::class.java

    @JvmField
    val RejectReason = RejectReason::class.java

    @JvmField
    val Relationship = Relationship::class.java

    @JvmField
    val Reliability = Reliability::class.java

    @JvmField
    val RestartReason = RestartReason::class.java

    @JvmField
    val SecurityLevel = SecurityLevel::class.java

    @JvmField
    val SecurityPolicy = SecurityPolicy::class.java

    @JvmField
    val Segmentation = Segmentation::class.java

    @JvmField
    val ShedState = ShedState::class.java

    @JvmField
    val SilencedState = SilencedState::class.java

    @JvmField
    val TimerState = TimerState::class.java

    @JvmField
    val TimerTransition = TimerTransition::class.java

    @JvmField
    val VtClass = VtClass::class.java

    @JvmField
    val WriteStatus = WriteStatus::class.java
}
