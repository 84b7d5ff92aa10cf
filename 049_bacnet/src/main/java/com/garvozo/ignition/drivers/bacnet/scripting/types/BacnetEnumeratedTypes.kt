/*
 * Publishes the Class objects of BACnet4J's enumerated types as named, read-only fields of one
 * singleton, so code outside Kotlin can pick a type by name, for example
 * BacnetEnumeratedTypes.ObjectType. Every field is built the same way: a fully qualified class
 * literal is turned into a java.lang.Class with ::class.java and marked @JvmField. JVM callers
 * therefore see plain static fields rather than getters. Nothing changes after the object is
 * initialized, and no call or setup has to come before reading a field. Field names copy the
 * library class names exactly, capitalization included.
 */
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

object BacnetEnumeratedTypes {
    @JvmField
    val AbortReason = com.serotonin.bacnet4j.type.enumerated.AbortReason::class.java

    @JvmField
    val AccessAuthenticationFactorDisable = com.serotonin.bacnet4j.type.enumerated.AccessAuthenticationFactorDisable::class.java

    @JvmField
    val AccessCredentialDisable = com.serotonin.bacnet4j.type.enumerated.AccessCredentialDisable::class.java

    @JvmField
    val AccessCredentialDisableReason = com.serotonin.bacnet4j.type.enumerated.AccessCredentialDisableReason::class.java

    @JvmField
    val AccessEvent = com.serotonin.bacnet4j.type.enumerated.AccessEvent::class.java

    @JvmField
    val AccessPassbackMode = com.serotonin.bacnet4j.type.enumerated.AccessPassbackMode::class.java

    @JvmField
    val AccessUserType = com.serotonin.bacnet4j.type.enumerated.AccessUserType::class.java

    @JvmField
    val AccessZoneOccupancyState = com.serotonin.bacnet4j.type.enumerated.AccessZoneOccupancyState::class.java

    /**
     * The property name matches the simple class name, so a caller's BacnetEnumeratedTypes.Action
     * and the library's Action refer to the same Class object.
     */
    @JvmField
    val Action = com.serotonin.bacnet4j.type.enumerated.Action::class.java

    @JvmField
    val AuthenticationFactorType = com.serotonin.bacnet4j.type.enumerated.AuthenticationFactorType::class.java

    @JvmField
    val AuthenticationStatus = com.serotonin.bacnet4j.type.enumerated.AuthenticationStatus::class.java

    @JvmField
    val AuthorizationExemption = com.serotonin.bacnet4j.type.enumerated.AuthorizationExemption::class.java

    @JvmField
    val AuthorizationMode = com.serotonin.bacnet4j.type.enumerated.AuthorizationMode::class.java

    @JvmField
    val BackupState = com.serotonin.bacnet4j.type.enumerated.BackupState::class.java

    /**
     * The PV suffix keeps the library's capitalization. A caller writing BinaryLightingPv would
     * find no such field, because JVM field names are case-sensitive.
     */
    @JvmField
    val BinaryLightingPV = com.serotonin.bacnet4j.type.enumerated.BinaryLightingPV::class.java

    /**
     * As with the previous field, the name keeps the upper-case PV exactly as the library spells
     * it.
     */
    @JvmField
    val BinaryPV = com.serotonin.bacnet4j.type.enumerated.BinaryPV::class.java

    @JvmField
    val DeviceStatus = com.serotonin.bacnet4j.type.enumerated.DeviceStatus::class.java

    @JvmField
    val DoorAlarmState = com.serotonin.bacnet4j.type.enumerated.DoorAlarmState::class.java

    @JvmField
    val DoorSecuredStatus = com.serotonin.bacnet4j.type.enumerated.DoorSecuredStatus::class.java

    @JvmField
    val DoorStatus = com.serotonin.bacnet4j.type.enumerated.DoorStatus::class.java

    @JvmField
    val DoorValue = com.serotonin.bacnet4j.type.enumerated.DoorValue::class.java

    /**
     * Like every entry here, this holds the Class, not a unit value. Picking an individual unit is
     * left to whatever code receives the Class.
     */
    @JvmField
    val EngineeringUnits = com.serotonin.bacnet4j.type.enumerated.EngineeringUnits::class.java

    @JvmField
    val ErrorClass = com.serotonin.bacnet4j.type.enumerated.ErrorClass::class.java

    @JvmField
    val ErrorCode = com.serotonin.bacnet4j.type.enumerated.ErrorCode::class.java

    @JvmField
    val EscalatorFault = com.serotonin.bacnet4j.type.enumerated.EscalatorFault::class.java

    @JvmField
    val EscalatorMode = com.serotonin.bacnet4j.type.enumerated.EscalatorMode::class.java

    @JvmField
    val EscalatorOperationDirection = com.serotonin.bacnet4j.type.enumerated.EscalatorOperationDirection::class.java

    @JvmField
    val EventState = com.serotonin.bacnet4j.type.enumerated.EventState::class.java

    @JvmField
    val EventType = com.serotonin.bacnet4j.type.enumerated.EventType::class.java

    @JvmField
    val FaultType = com.serotonin.bacnet4j.type.enumerated.FaultType::class.java

    @JvmField
    val FileAccessMethod = com.serotonin.bacnet4j.type.enumerated.FileAccessMethod::class.java

    /**
     * The name keeps the library's all-caps IP. IpMode or IPmode would not resolve to this field.
     */
    @JvmField
    val IPMode = com.serotonin.bacnet4j.type.enumerated.IPMode::class.java

    @JvmField
    val LifeSafetyMode = com.serotonin.bacnet4j.type.enumerated.LifeSafetyMode::class.java

    @JvmField
    val LifeSafetyOperation = com.serotonin.bacnet4j.type.enumerated.LifeSafetyOperation::class.java

    @JvmField
    val LifeSafetyState = com.serotonin.bacnet4j.type.enumerated.LifeSafetyState::class.java

    @JvmField
    val LiftCarDirection = com.serotonin.bacnet4j.type.enumerated.LiftCarDirection::class.java

    @JvmField
    val LiftCarDoorCommand = com.serotonin.bacnet4j.type.enumerated.LiftCarDoorCommand::class.java

    @JvmField
    val LiftCarDriveStatus = com.serotonin.bacnet4j.type.enumerated.LiftCarDriveStatus::class.java

    @JvmField
    val LiftCarMode = com.serotonin.bacnet4j.type.enumerated.LiftCarMode::class.java

    @JvmField
    val LiftFault = com.serotonin.bacnet4j.type.enumerated.LiftFault::class.java

    @JvmField
    val LiftGroupMode = com.serotonin.bacnet4j.type.enumerated.LiftGroupMode::class.java

    @JvmField
    val LightingInProgress = com.serotonin.bacnet4j.type.enumerated.LightingInProgress::class.java

    @JvmField
    val LightingOperation = com.serotonin.bacnet4j.type.enumerated.LightingOperation::class.java

    @JvmField
    val LightingTransition = com.serotonin.bacnet4j.type.enumerated.LightingTransition::class.java

    @JvmField
    val LockStatus = com.serotonin.bacnet4j.type.enumerated.LockStatus::class.java

    @JvmField
    val LoggingType = com.serotonin.bacnet4j.type.enumerated.LoggingType::class.java

    @JvmField
    val Maintenance = com.serotonin.bacnet4j.type.enumerated.Maintenance::class.java

    @JvmField
    val MessagePriority = com.serotonin.bacnet4j.type.enumerated.MessagePriority::class.java

    @JvmField
    val NetworkNumberQuality = com.serotonin.bacnet4j.type.enumerated.NetworkNumberQuality::class.java

    @JvmField
    val NetworkPortCommand = com.serotonin.bacnet4j.type.enumerated.NetworkPortCommand::class.java

    @JvmField
    val NetworkType = com.serotonin.bacnet4j.type.enumerated.NetworkType::class.java

    @JvmField
    val NodeType = com.serotonin.bacnet4j.type.enumerated.NodeType::class.java

    @JvmField
    val NotifyType = com.serotonin.bacnet4j.type.enumerated.NotifyType::class.java

    /**
     * Equality against the library's own ObjectType::class.java holds whenever both come from the
     * same class loader, because the JVM keeps one Class object per loaded class.
     */
    @JvmField
    val ObjectType = com.serotonin.bacnet4j.type.enumerated.ObjectType::class.java

    @JvmField
    val Polarity = com.serotonin.bacnet4j.type.enumerated.Polarity::class.java

    @JvmField
    val ProgramError = com.serotonin.bacnet4j.type.enumerated.ProgramError::class.java

    @JvmField
    val ProgramRequest = com.serotonin.bacnet4j.type.enumerated.ProgramRequest::class.java

    @JvmField
    val ProgramState = com.serotonin.bacnet4j.type.enumerated.ProgramState::class.java

    /**
     * Exposed like the others, as a Class reference fixed at initialization. Callers cannot
     * reassign it because the field is final.
     */
    @JvmField
    val PropertyIdentifier = com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier::class.java

    @JvmField
    val ProtocolLevel = com.serotonin.bacnet4j.type.enumerated.ProtocolLevel::class.java

    @JvmField
    val RejectReason = com.serotonin.bacnet4j.type.enumerated.RejectReason::class.java

    @JvmField
    val Relationship = com.serotonin.bacnet4j.type.enumerated.Relationship::class.java

    @JvmField
    val Reliability = com.serotonin.bacnet4j.type.enumerated.Reliability::class.java

    @JvmField
    val RestartReason = com.serotonin.bacnet4j.type.enumerated.RestartReason::class.java

    @JvmField
    val SecurityLevel = com.serotonin.bacnet4j.type.enumerated.SecurityLevel::class.java

    @JvmField
    val SecurityPolicy = com.serotonin.bacnet4j.type.enumerated.SecurityPolicy::class.java

    /**
     * Fields are listed alphabetically. The order has no effect on behavior, since each
     * initializer depends only on its own class literal.
     */
    @JvmField
    val Segmentation = com.serotonin.bacnet4j.type.enumerated.Segmentation::class.java

    @JvmField
    val ShedState = com.serotonin.bacnet4j.type.enumerated.ShedState::class.java

    @JvmField
    val SilencedState = com.serotonin.bacnet4j.type.enumerated.SilencedState::class.java

    @JvmField
    val TimerState = com.serotonin.bacnet4j.type.enumerated.TimerState::class.java

    @JvmField
    val TimerTransition = com.serotonin.bacnet4j.type.enumerated.TimerTransition::class.java

    /**
     * The library spells this VtClass, with a lower-case t, and the field copies that spelling
     * exactly.
     */
    @JvmField
    val VtClass = com.serotonin.bacnet4j.type.enumerated.VtClass::class.java

    /**
     * The last entry. A type added after it, or anywhere else, becomes visible to callers only
     * once its field exists here, because callers reach types through these fields.
     */
    @JvmField
    val WriteStatus = com.serotonin.bacnet4j.type.enumerated.WriteStatus::class.java
}
