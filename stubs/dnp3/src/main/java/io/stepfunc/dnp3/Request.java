// Stand-in for io.stepfunc.dnp3.Request of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import java.util.ArrayList;
import java.util.List;
import org.joou.UByte;
import org.joou.UInteger;
import org.joou.ULong;
import org.joou.UShort;

/** The object headers of a read request, in the order they are added. */
public final class Request {
    private final List<String> headers = new ArrayList<>();

    /** A request for class 0 (static data) and the event classes that are set. */
    public static Request classRequest(boolean class0, boolean class1, boolean class2, boolean class3) {
        Request request = new Request();
        if (class1) {
            request.headers.add("g60v2 all objects");
        }
        if (class2) {
            request.headers.add("g60v3 all objects");
        }
        if (class3) {
            request.headers.add("g60v4 all objects");
        }
        if (class0) {
            request.headers.add("g60v1 all objects");
        }
        return request;
    }

    public Request addAllObjectsHeader(Variation variation) {
        headers.add(variation + " all objects");
        return this;
    }

    /** A g50v2 object: an absolute time and an interval, both in milliseconds. */
    public Request addTimeAndInterval(ULong time, UInteger intervalMs) {
        headers.add("g50v2 time=" + time + " interval=" + intervalMs + "ms");
        return this;
    }

    public Request addOneByteRangeHeader(Variation variation, UByte start, UByte stop) {
        headers.add(variation + " range " + start + ".." + stop + " (1-byte)");
        return this;
    }

    public Request addTwoByteRangeHeader(Variation variation, UShort start, UShort stop) {
        headers.add(variation + " range " + start + ".." + stop + " (2-byte)");
        return this;
    }

    @Override
    public String toString() {
        return "Request" + headers;
    }
}
