// Stand-in for io.stepfunc.dnp3.ReadHandler of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import java.util.List;

/** Receives the measurements of each response fragment. */
public interface ReadHandler {
    void beginFragment(ReadType readType, ResponseHeader header);

    void endFragment(ReadType readType, ResponseHeader header);

    void handleBinaryInput(HeaderInfo info, List<BinaryInput> values);

    void handleDoubleBitBinaryInput(HeaderInfo info, List<DoubleBitBinaryInput> values);

    void handleBinaryOutputStatus(HeaderInfo info, List<BinaryOutputStatus> values);

    void handleCounter(HeaderInfo info, List<Counter> values);

    void handleFrozenCounter(HeaderInfo info, List<FrozenCounter> values);

    void handleAnalogInput(HeaderInfo info, List<AnalogInput> values);

    void handleFrozenAnalogInput(HeaderInfo info, List<FrozenAnalogInput> values);

    void handleAnalogOutputStatus(HeaderInfo info, List<AnalogOutputStatus> values);

    void handleOctetString(HeaderInfo info, List<OctetString> values);
}
