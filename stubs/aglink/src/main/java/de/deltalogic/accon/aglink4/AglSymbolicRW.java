// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** One access of a mixed symbolic read or write: its access handle, its buffer and its result. */
public class AglSymbolicRW {

    private final long accessHandle;
    private final ByteBuffer buffer;
    private final int result = 0;
    private final int sError = 0;

    public AglSymbolicRW(long accessHandle, int bufferLen) {
        this.accessHandle = accessHandle;
        this.buffer = ByteBuffer.allocate(bufferLen).order(ByteOrder.BIG_ENDIAN);
    }

    public long getAccessHandle() {
        return accessHandle;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getBufferLen() {
        return buffer.capacity();
    }

    /** The result code of this access in the last mixed call, 0 for success. */
    public int getResult() {
        return result;
    }

    public int getSError() {
        return sError;
    }
}
