// Stand-in for the engine's conversion of JavaScript BigInt values.
package com.teamdev.jxbrowser.frame.internal.convert;

import java.math.BigInteger;

final class BigInt {

    private BigInt() {
    }

    /**
     * @return the value, from its two's-complement big-endian bytes (none is zero)
     */
    static BigInteger toJava(com.teamdev.jxbrowser.js.internal.rpc.BigInt value) {
        byte[] bytes = value.getValue().toByteArray();
        return bytes.length == 0 ? BigInteger.ZERO : new BigInteger(bytes);
    }
}
