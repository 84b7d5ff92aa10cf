/*
 * Sends the gateway's full translation package as a Java-serialized object, gzip-compressed and
 * buffered entirely in memory. The buffering lets the response declare an exact content length and
 * a checksum header before the body is written. It answers 503 without a body unless the context
 * is RUNNING.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.util.CRC32OutputStream;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.util.io.IOUtils;

public class TranslationsDownloadServlet extends HttpServlet {


    public static final String MOUNT_PATH = "translations";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Applied before the state check, so the no-cache handling also covers the 503 path.
        GatewayUtils.noCache(resp);
        IgnitionGateway context = IgnitionGateway.get();

        ContextState state = context.getState();
        if (state != ContextState.RUNNING) {
            resp.sendError(503, "Context state is: " + state);
            return;
        }

        TranslationPackage tPackage = context.getLocalizationManager().loadFullPackage();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The checksum stream sits between the GZIP stream and the buffer, so the bytes it sees
        // are the compressed ones that will be sent.
        CRC32OutputStream crc32 = new CRC32OutputStream(baos);

        GZIPOutputStream gzip = new GZIPOutputStream(crc32);
        ObjectOutputStream oos = new ObjectOutputStream(gzip);
        oos.writeObject(tPackage);
        // Closing the chain flushes the object stream and writes the gzip trailer. Only after that
        // are the buffer size and checksum final, which is why both are read afterwards.
        IOUtils.closeQuietly(oos);

        resp.setContentLength(baos.size());

        resp.setHeader("PackageChecksum", Long.toString(crc32.getChecksum()));

        OutputStream out = resp.getOutputStream();
        baos.writeTo(out);
        out.close();
    }

}
