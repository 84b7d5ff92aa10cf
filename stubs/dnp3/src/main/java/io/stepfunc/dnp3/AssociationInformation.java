// Stand-in for io.stepfunc.dnp3.AssociationInformation of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import org.joou.UByte;

/** Told when the tasks of an association start, succeed or fail. */
public interface AssociationInformation {
    void taskStart(TaskType taskType, FunctionCode functionCode, UByte seq);

    void taskSuccess(TaskType taskType, FunctionCode functionCode, UByte seq);

    void taskFail(TaskType taskType, TaskError error);

    void unsolicitedResponse(boolean isDuplicate, UByte seq);
}
