/*
 * Builds a fixed simulated address space by handing tags, one at a time, to the `addTag` callback
 * supplied by `AbstractSimulatorDevice`. The calls are grouped by file prefix: O0 and I1 with 8
 * entries each; S2, B3 and N7 with 10 each; T4, C5 and R6 with 10 entries that each expand into
 * several sub-fields; and F8, whose 10 entries are generated values. In total, 286 tags are added
 * in source order, each named by a slash-separated path built with `String.format`. No state is
 * kept between calls.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators

import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.RampTag
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.SineTag
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.WritableTag
import com.garvozo.xopc.driver.api.tags.DriverTag

class SlcSimulatorDevice(deviceContext: DeviceContext) : AbstractSimulatorDevice(deviceContext) {

    override fun addSimTags(addTag: (DriverTag) -> Unit) {
        // Range `0..7` is inclusive, so 8 tags. The index is also passed as a Short, so `O0/O0:5`
        // receives 5.
        for (i in 0..7) {
            val ot = String.format("O0/O0:%s", i)
            addTag(WritableTag(ot, i.toShort()))
        }
        for (i in 0..7) {
            val it = String.format("I1/I1:%s", i)
            addTag(WritableTag(it, i.toShort()))
        }
        for (i in 0..9) {
            val st = String.format("S2/S2:%s", i)
            addTag(WritableTag(st, i.toShort()))
        }
        for (i in 0..9) {
            val bt = String.format("B3/B3:%s", i)
            addTag(WritableTag(bt, i.toShort()))
        }
        // Each index adds five tags, 50 in all. For example, i=3 yields `T4/T4:3/T4:3.PRE` and
        // `.ACC` with Short 3, plus `.DN`, `.EN` and `.TT` with false.
        for (i in 0..9) {
            var pre = String.format("T4/T4:%s/T4:%s.PRE", i, i)
            addTag(WritableTag(pre, i.toShort()))
            var acc = String.format("T4/T4:%s/T4:%s.ACC", i, i)
            addTag(WritableTag(acc, i.toShort()))
            var dn = String.format("T4/T4:%s/T4:%s.DN", i, i)
            addTag(WritableTag(dn, false))
            var en = String.format("T4/T4:%s/T4:%s.EN", i, i)
            addTag(WritableTag(en, false))
            var tt = String.format("T4/T4:%s/T4:%s.TT", i, i)
            addTag(WritableTag(tt, false))
        }
        // Each index adds eight tags, 80 in all. Only PRE and ACC get the index as a Short, while
        // the six flag tags get false.
        for (i in 0..9) {
            var pre = String.format("C5/C5:%s/C5:%s.PRE", i, i)
            addTag(WritableTag(pre, i.toShort()))
            var acc = String.format("C5/C5:%s/C5:%s.ACC", i, i)
            addTag(WritableTag(acc, i.toShort()))
            var cu = String.format("C5/C5:%s/C5:%s.CU", i, i)
            addTag(WritableTag(cu, false))
            var cd = String.format("C5/C5:%s/C5:%s.CD", i, i)
            addTag(WritableTag(cd, false))
            var dn = String.format("C5/C5:%s/C5:%s.DN", i, i)
            addTag(WritableTag(dn, false))
            var ov = String.format("C5/C5:%s/C5:%s.OV", i, i)
            addTag(WritableTag(ov, false))
            var un = String.format("C5/C5:%s/C5:%s.UN", i, i)
            addTag(WritableTag(un, false))
            var ua = String.format("C5/C5:%s/C5:%s.UA", i, i)
            addTag(WritableTag(ua, false))
        }
        // Each index adds ten tags, 100 in all. Unlike T4 and C5, LEN and POS get Short 0 rather
        // than the index.
        for (i in 0..9) {
            var len = String.format("R6/R6:%s/R6:%s.LEN", i, i)
            addTag(WritableTag(len, 0.toShort()))
            var pos = String.format("R6/R6:%s/R6:%s.POS", i, i)
            addTag(WritableTag(pos, 0.toShort()))
            var en = String.format("R6/R6:%s/R6:%s.EN", i, i)
            addTag(WritableTag(en, false))
            var eu = String.format("R6/R6:%s/R6:%s.EU", i, i)
            addTag(WritableTag(eu, false))
            var dn = String.format("R6/R6:%s/R6:%s.DN", i, i)
            addTag(WritableTag(dn, false))
            var em = String.format("R6/R6:%s/R6:%s.EM", i, i)
            addTag(WritableTag(em, false))
            var er = String.format("R6/R6:%s/R6:%s.ER", i, i)
            addTag(WritableTag(er, false))
            var ul = String.format("R6/R6:%s/R6:%s.UL", i, i)
            addTag(WritableTag(ul, false))
            var `in` = String.format("R6/R6:%s/R6:%s.IN", i, i)
            addTag(WritableTag(`in`, false))
            var fd = String.format("R6/R6:%s/R6:%s.FD", i, i)
            addTag(WritableTag(fd, false))
        }
        for (i in 0..9) {
            val nt = String.format("N7/N7:%s", i)
            addTag(WritableTag(nt, 0.toShort()))
        }

        // These five sine tags differ only in the Long argument; the two Double arguments are the
        // same for all of them.
        addTag(SineTag("F8/F8:0", 1000L, 100.0, 0.0))
        addTag(SineTag("F8/F8:1", 5000L, 100.0, 0.0))
        addTag(SineTag("F8/F8:2", 10000L, 100.0, 0.0))
        addTag(SineTag("F8/F8:3", 30000L, 100.0, 0.0))
        addTag(SineTag("F8/F8:4", 60000L, 100.0, 0.0))

        // These five ramp tags vary both the Long argument and the first Double, for example
        // 10000L with 1.0 for F8:5 through 60000L with 5.0 for F8:9.
        addTag(RampTag("F8/F8:5", 10000L, 1.0, 0.0))
        addTag(RampTag("F8/F8:6", 15000L, 2.0, 0.0))
        addTag(RampTag("F8/F8:7", 20000L, 3.0, 0.0))
        addTag(RampTag("F8/F8:8", 40000L, 4.0, 0.0))
        addTag(RampTag("F8/F8:9", 60000L, 5.0, 0.0))
    }
}
