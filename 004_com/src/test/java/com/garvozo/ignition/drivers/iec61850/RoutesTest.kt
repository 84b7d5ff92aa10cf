/*
 * Captures the driver's route handlers through a proxy route group, then calls the parse handler
 * with a POST body built from bytes and checks the JSON it returns for an SCL file and for text
 * that is not XML.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.gateway.dataroutes.RequestContext
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.dataroutes.RouteHandler

import jakarta.servlet.ReadListener
import jakarta.servlet.ServletContext
import jakarta.servlet.ServletInputStream
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import java.io.ByteArrayInputStream
import java.lang.reflect.Proxy
import java.nio.file.Files

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class RoutesTest {

    /**
     * Runs once before any test, because the handlers reach native code.
     */
    companion object {
        /** The bindings call into the native library, which the driver's loader unpacks from the tmw61850 jar. */
        @JvmStatic
        @BeforeAll
        fun loadNativeLibrary() = NativeLoader.load(Files.createTempDirectory("iec61850"))
    }

    /** Mounts the driver's routes and keeps each handler under its path. */
    private val handlers = HashMap<String, RouteHandler>().also { handlers ->
        val group = proxy(RouteGroup::class.java) { _, args ->
            var handler: RouteHandler? = null
            // Declared before it is assigned because the proxy's answer returns the mounter
            // itself, so chained calls continue on it.
            lateinit var mounter: RouteGroup.RouteMounter
            // A handler call stores the handler, a mount call files it under the path passed to
            // the group call, and every call returns the mounter.
            mounter = proxy(RouteGroup.RouteMounter::class.java) { name, mArgs ->
                when (name) {
                    "handler" -> handler = mArgs!![0] as RouteHandler
                    "mount" -> handlers[args!![0] as String] = handler!!
                }
                mounter
            }
            mounter
        }
        // Mounting fills handlers as a side effect.
        mount61850Routes(group)
    }

    private fun post(path: String, body: ByteArray): JsonObject {
        val input = ByteArrayInputStream(body)
        val stream = object : ServletInputStream() {
            override fun read() = input.read()
            // Reports finished once every body byte has been read.
            override fun isFinished() = input.available() == 0
            override fun isReady() = true
            override fun setReadListener(listener: ReadListener?) = Unit
        }
        val servletContext = proxy(ServletContext::class.java) { _, _ -> null }
        // Answers only the three calls named here; every other call gets null.
        val request = proxy(HttpServletRequest::class.java) { name, _ ->
            when (name) {
                "getServletContext" -> servletContext
                "getMethod" -> "POST"
                "getInputStream" -> stream
                else -> null
            }
        }
        // The device parameter is set to Dev1 to fill the :device part of the path.
        val context = RequestContext(request, path).apply { putParameter("device", "Dev1") }
        // getValue throws if no handler was mounted under this path; the response proxy answers
        // every call with null.
        return handlers.getValue(path).handle(context, proxy(HttpServletResponse::class.java) { _, _ -> null }) as JsonObject
    }

    @Test
    fun parsingAnSclFileListsEveryConnectedIed() {
        val scd = javaClass.getResourceAsStream("/two-ieds.scd")!!.readAllBytes()
        val result = post("/61850/:device/parse", scd)

        assertEquals(true, result["success"].asBoolean)
        val ieds = result["ieds"].asJsonArray.map { it.asJsonObject }
        // Both IEDs are expected in this order, with access points S1 and S2.
        assertEquals(listOf("Relay1", "Relay2"), ieds.map { it["iedName"].asString })
        assertEquals(listOf("S1", "S2"), ieds.map { it["accessPoint"].asString })
        assertEquals("StationBus", ieds[1]["subNetworkName"].asString)

        // A body that is not XML must give success false rather than an exception from the
        // handler.
        assertEquals(false, post("/61850/:device/parse", "not xml".toByteArray())["success"].asBoolean)
    }

    /**
     * Hands every interface call to answer with the method name and arguments; the cast to T is
     * unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args)
        } as T
}
