// Stand-in for com.serotonin.bacnet4j.type.error.ErrorClassAndCode of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.error;

import com.serotonin.bacnet4j.type.constructed.BaseType;
import com.serotonin.bacnet4j.type.enumerated.ErrorClass;
import com.serotonin.bacnet4j.type.enumerated.ErrorCode;
import java.util.Objects;

/** The error class and code of a BACnet error, as a read may return in place of a value. */
public class ErrorClassAndCode extends BaseType {
    private final ErrorClass errorClass;
    private final ErrorCode errorCode;

    public ErrorClassAndCode(ErrorClass errorClass, ErrorCode errorCode) {
        this.errorClass = errorClass;
        this.errorCode = errorCode;
    }

    public ErrorClass getErrorClass() {
        return errorClass;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ErrorClassAndCode x && Objects.equals(x.errorClass, errorClass) && Objects.equals(x.errorCode, errorCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(errorClass, errorCode);
    }

    @Override
    public String toString() {
        return "ErrorClassAndCode [" + "errorClass=" + errorClass + ", " + "errorCode=" + errorCode + "]";
    }
}
